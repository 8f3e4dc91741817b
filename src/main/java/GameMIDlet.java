/*
 * Starts the game: the first startApp reads the MIDlet's name, version and vendor properties,
 * builds the one GameScreen and loads its settings, and every startApp then shows that screen. The
 * static instance lets the static shutdown save the settings and end the MIDlet from the game
 * loop. getStartMode chooses between a new game and the registration notice by the login flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    // 2 while the registration notice is shown.
    public static int state;
    public static int loadMode;
    // Set when hideNotify stopped the music, so showNotify restarts it.
    public static boolean musicStopped;
    private static GameMIDlet instance;
    private GameScreen screen;
    public String title;
    public String version;
    public String name;

    public void startApp() {
        // Only the first call builds the screen, so a startApp after a pause shows the same screen
        // with its state kept.
        if (screen == null) {
            instance = this;
            title = getAppProperty("MIDlet-Name");
            version = getAppProperty("MIDlet-Version");
            name = getAppProperty("MIDlet-Vendor");
            screen = new GameScreen(this);
            screen.loadSettings();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    // Called when the game loop ends after the exit menu item.
    public static void shutdown() {
        instance.screen.saveSettings();
        instance.notifyDestroyed();
    }

    // 1 starts a new game; before a login has succeeded, 0 and the registration notice.
    public int getStartMode() {
        if (GameScreen.loggedIn) {
            return 1;
        }
        state = 2;
        return 0;
    }

    public boolean isValid(String title, String version, String name) {
        return RegistrationService.login(title, version, name);
    }
}
