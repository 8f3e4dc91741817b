/*
 * Starts GameMIDlet in a headless MicroEmulator and drives its GameScreen from outside. Keys go in
 * through DisplayAccess, the screen's private fields are read and written by reflection, and the
 * game thread's stack shows which method it is in. Every wait goes through until, which polls
 * every 3 ms and fails after 15 seconds with the summary from state(). sync queues a callSerially
 * marker behind the keys sent, and key and hold rely on it. The helpers for messages, menus,
 * walking and fights are built from these waits.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import static org.junit.Assert.assertTrue;

// Runs GameMIDlet in headless MicroEmulator (records in memory) and drives its GameScreen.
class Game {
    static MIDlet midlet;
    static Display display;
    static DisplayAccess da;
    static GameScreen s;

    static void start() {
        // A 240 x 320 resizable device, with the MIDlet loaded from the test's own class path.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The screen becomes current only when startApp has run, so it is read once it appears.
        until(() -> display.getCurrent() != null);
        s = (GameScreen) display.getCurrent();
        da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // Starts the game and, once the sound box is closed, holds its loop before the next frame (as
    // hideNotify does), so that the test thread alone uses the screen.
    static void park() {
        start();
        until(() -> i("dialogMode") == 1);
        // With paused set, the loop blocks at its next frame once the box is closed; the WAITING
        // state shows that it has stopped.
        GameScreen.paused = true;
        key(-7);
        until(() -> s.gameThread.getState() == Thread.State.WAITING);
    }

    // from the start: logos, sound box (closed), title, any key, the title menu
    static void toTitleMenu() {
        until(() -> i("dialogMode") == 1);
        key(-7);
        until(() -> i("pageMode") == 16);
        key(-5);
        until(() -> i("dialogMode") == 4);
    }

    // title menu 新的歷程 -> the registration notice
    static void toNotice() {
        toTitleMenu();
        key(-5);
        // Dialog mode 15 together with stateFlags 0x9100 is the state the notice reaches.
        until(() -> i("dialogMode") == 15 && i("stateFlags") == 0x9100);
    }

    // What handleDialogKey's notice mode does after a successful login (showMessage and showLoading
    // leave dialogMode 0), on the event thread; the registration itself is never passed.
    static void login() {
        // Run through callSerially so that the fields change on the display's event thread between
        // key events, not while a key is being handled.
        display.callSerially(() -> {
            set("dialogMode", 0);
            s.titleScroll = s.birdRise = 1;
            s.birdX = s.birdFrame = s.promptDelay = s.titlePhase = s.birdOffsetX = s.birdOffsetY = 0;
            s.bigButtonImages = s.birdFrames = null;
            s.titleImage = s.titleBgImage = null;
            s.startScript(0);
        });
        sync();
    }

    // the game thread is in one of these methods
    static boolean in(String... methods) {
        for (StackTraceElement e : s.gameThread.getStackTrace()) {
            // Any frame of the stack counts, so a helper called from a named method matches too.
            if (java.util.Arrays.asList(methods).contains(e.getMethodName())) {
                return true;
            }
        }
        return false;
    }

    // a message box or a dialog page waits for a key
    static boolean waiting() {
        int f = i("dialogMode");
        // The mode alone is not enough: the thread must also be inside the method that waits for
        // the key.
        return f == 16 && in("showMessageBox") || f == 2 && in("showDialog");
    }

    // waits for a message or dialog page, closes it with select and returns its text
    static String next() {
        until(Game::waiting);
        String text = (String) get("dialogText");
        key(-5);
        // The compare is by reference, so the wait ends once dialogText holds a different String
        // object from the page just closed.
        until(() -> get("dialogText") != text);
        return text;
    }

    // a menu (showMenu) waits for a key
    static String[] menu() {
        until(() -> i("dialogMode") == 1 && in("showMenu"));
        return (String[]) get("menuItems");
    }

    // answers each message until the running script ends; returns their texts
    static java.util.List<String> story() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        while (true) {
            // Phase 3 with no script stream is taken as the script's end; a message that shows
            // first is answered, and the wait starts over.
            until(() -> waiting() || i("phase") == 3 && get("scriptStream") == null);
            if (!waiting()) {
                return texts;
            }
            texts.add(next());
        }
    }

    // attacks the first standing enemy on each party turn until the battle ends (a message shows)
    static void fight() {
        while (!waiting()) {
            // A party turn is recognised when stateFlags is exactly 0x2000 and checkBattleOver
            // returns 0.
            until(() -> waiting() || i("stateFlags") == 0x2000 && s.checkBattleOver() == 0);
            if (!waiting()) {
                // Select is held until the low byte of stateFlags turns 1, and again until it
                // leaves 1, which carries one attack through.
                hold(-5, () -> (i("stateFlags") & 0xff) == 1);
                hold(-5, () -> (i("stateFlags") & 0xff) != 1);
            }
        }
    }

    // the active party member on the map
    static Monster hero() {
        return ((Monster[][]) get("actors"))[0][i("activeFighter")];
    }

    // the tile of map cell (p, q): every shipped map is laid out on the same 16 x 16 cells
    static int[] t(int p, int q) {
        // Cell (3, 6), for example, is tile (381, 16).
        return new int[] {378 + p, 10 + q};
    }

    static boolean at(int p, int q) {
        return java.util.Arrays.equals(t(p, q), hero().tile);
    }

    static void assertAt(int p, int q) {
        org.junit.Assert.assertArrayEquals(t(p, q), hero().tile);
    }

    // walks with a key held until the hero stands on cell (p, q)
    static void walk(int key, int p, int q) {
        hold(key, () -> at(p, q));
    }

    // a unit standing on tile (x, y)
    static Monster unit(int x, int y) {
        return new Monster(s, 0, 0, x, y, 0, 0, "u", new javax.microedition.lcdui.Image[1]);
    }

    // the first item of a kind in the item table
    static int item(int kind) {
        int id = 0;
        // Item ids are scanned from 0, and the first row of table 3 whose first value is kind
        // gives the id.
        while (s.readIntTable(3, id, 8, 2)[0] != kind) {
            id++;
        }
        return id;
    }

    // a GameScreen field, private or not
    static Object get(String name) {
        try {
            // getDeclaredField finds only fields that GameScreen declares itself, not inherited
            // ones.
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // how many of an item the bag holds
    static int count(int item) {
        byte[][] bag = (byte[][]) get("itemList");
        for (int k = 0; k < i("itemCount"); k++) {
            if (bag[k][0] == item) {
                // The count is the entry's second byte, and only the first itemCount entries are
                // searched.
                return bag[k][1];
            }
        }
        return 0;
    }

    static int i(String name) {
        // Only for int fields; the cast fails on any other type.
        return (Integer) get(name);
    }

    static void set(String name, Object v) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(s, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + state());
            }
            sleep(3);
        }
    }

    // what the game was doing, for a timeout's message
    static String state() {
        String hero = "";
        try {
            // hero() throws while the actors are not set up, and the summary is then built without
            // the tile.
            hero = java.util.Arrays.toString(hero().tile);
        } catch (RuntimeException e) {
        }
        return s == null ? "" : "dialogMode " + i("dialogMode") + ", flags " + i("stateFlags") + ", phase " + i("phase") + ", hero " + hero
                + ", at " + java.util.Arrays.toString(s.gameThread.getStackTrace());
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // waits until the key events sent so far have been handled
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch counts down only once
        // those have been handled.
        display.callSerially(done::countDown);
        try {
            assertTrue(done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // a key pressed and let go
    static void key(int k) {
        da.keyPressed(k);
        // Press and release both go in before sync, so the game sees a single tap.
        da.keyReleased(k);
        sync();
    }

    // a key held down until c holds, pressed between two frames (a frame may clear the held key on
    // leaving a dialog, or drop keys while it loads music)
    static void hold(int k, BooleanSupplier c) {
        // A key pressed while updateFrame runs could be cleared or dropped by that frame.
        until(() -> !in("updateFrame"));
        da.keyPressed(k);
        until(c);
        da.keyReleased(k);
        sync();
    }
}
