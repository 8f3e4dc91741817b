/*
 * Starts one game and follows it from the logos through the title menu, pressing keys through Game
 * and waiting on the screen's fields before each check. The tests share that game and run in name
 * order, j1 to j4, each starting where the last left off; j2 turns sound off and back on, which is
 * why j4 finds 1 saved in store s, and j4 must come last because quitting ends the MIDlet.
 * title(n) reaches a title-menu row by counting down presses from the top.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.junit.runners.MethodSorters;

// The logos, title, sound box, help and leaving, in the order a player meets them; the last one ends
// the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        Game.start();
        s = Game.s;
    }

    // logos, the sound box, the title with the bird and its prompt, any key -> the title menu
    @Test
    public void j1_start() {
        // The logo must appear before the sound box, and it has been dropped by the time the box
        // shows.
        Game.until(() -> Game.get("logoImage") != null);
        Game.until(() -> Game.i("dialogMode") == 1);
        assertEquals(20480, Game.i("stateFlags"));
        assertNull(Game.get("logoImage"));
        assertEquals("音樂開關: 開啟", ((String[]) Game.get("menuItems"))[0]);
        Game.key(-7);
        Game.until(() -> Game.i("pageMode") == 16);
        // promptDelay at 13 and birdX above 0 show the title animation has run; key 50, the number
        // key 2, serves as any key.
        Game.until(() -> s.promptDelay == 13);
        assertTrue(s.birdX > 0);
        Game.key(50);
        Game.until(() -> Game.i("dialogMode") == 4);
        assertEquals(5, ((String[]) Game.get("menuItems")).length);
        assertEquals(12288, Game.i("stateFlags"));
    }

    // title menu 聲音設置; up or the left soft key toggles, the right soft key closes
    @Test
    public void j2_sound() {
        title(3);
        // Up turns the music off; closing with sound off leaves no player, while turning it back
        // on with the left soft key and closing starts track 0.
        Game.until(() -> Game.i("dialogMode") == 1);
        Game.key(-1);
        Game.until(() -> Game.i("dialogMode") == 1 && "音樂開關: 關閉".equals(((String[]) Game.get("menuItems"))[0]));
        assertFalse(GameScreen.soundEnabled);
        Game.key(-7);
        Game.until(() -> Game.i("dialogMode") == 4);
        assertNull(Game.get("musicPlayer"));
        title(3);
        Game.until(() -> Game.i("dialogMode") == 1);
        Game.key(-6);
        Game.until(() -> Game.i("dialogMode") == 1 && GameScreen.soundEnabled);
        Game.key(-7);
        Game.until(() -> Game.i("dialogMode") == 4);
        assertEquals(Player.STARTED, ((Player) Game.get("musicPlayer")).getState());
        assertEquals(0, Game.i("currentMusic"));
    }

    // title menu 遊戲幫助 scrolls with down / up, the right soft key goes back
    @Test
    public void j3_help() {
        title(2);
        Game.until(() -> Game.i("dialogMode") == 22);
        // Two downs and one up leave the scroll at 1, which choiceResult reports.
        assertTrue(((String[]) Game.get("helpLines")).length > 20);
        Game.key(-2);
        Game.key(-2);
        Game.key(-1);
        assertEquals(1, Game.i("choiceResult"));
        Game.key(-7);
        Game.until(() -> Game.i("dialogMode") == 4);
    }

    // title menu 退出遊戲 ends the MIDlet, which keeps the sound setting in store "s"
    @Test
    public void j4_leave() throws Exception {
        title(4);
        // The game thread ending and a different current MIDlet show the exit went through; record
        // 1 of store s holds 1 because j2 left sound on.
        Game.until(() -> !s.gameThread.isAlive());
        Game.until(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        RecordStore rs = RecordStore.openRecordStore("s", false);
        assertArrayEquals(new byte[] {1}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    // picks row n of the title menu
    static void title(int n) {
        // The cursor opens on row 0, so n down presses must leave choiceResult at n before -5
        // picks the row.
        Game.until(() -> Game.i("dialogMode") == 4);
        for (int i = 0; i < n; i++) {
            Game.key(-2);
        }
        assertEquals(n, Game.i("choiceResult"));
        Game.key(-5);
    }
}
