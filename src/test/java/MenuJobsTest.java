/*
 * Drives one shared game through key presses and reads its fields back through Game, so the tests
 * run in name order and each starts where the last one left the screen. k_menu puts on the hat
 * that l_saveLoad expects to see again after loading. The helpers menu, pick and item turn a row
 * number or an item id into the presses that reach it, waiting on the screen's own fields before
 * pressing.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The in-game menu, save and load, the key sequence and the pause in one game started behind the
// registration check (script 0 played through first).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The one screen every test works on, taken from Game once the story has started.
     */
    static GameScreen s;

    @BeforeClass
    public static void start() {
        // Each step builds on the one before, so these calls must stay in this order.
        Game.start();
        s = Game.s;
        Game.toNotice();
        Game.login();
        Game.story();
    }

    static int i(String f) {
        return Game.i(f);
    }

    // opens the in-game menu with the left soft key and picks row n
    static void menu(int n) {
        // Holding until showMenu is set means pick starts only once the menu is really open.
        Game.hold(-6, () -> Game.in("showMenu"));
        pick(n);
    }

    /**
     * The cursor is taken to start on row 0, so row n costs n down presses before -5 picks it;
     * pick(2) presses down twice.
     */
    static void pick(int n) {
        Game.menu();
        for (int k = 0; k < n; k++) {
            Game.key(-2);
        }
        Game.key(-5);
    }

    // picks the bag row of an item in the open item list
    static void item(int id) {
        // The item must be in the bag: the scan stops only on a row whose first byte is id,
        // pressing down once per row it passes, so an item in row 3 takes three presses.
        Game.until(() -> i("pageMode") == 4);
        byte[][] bag = (byte[][]) Game.get("itemList");
        for (int k = 0; bag[k][0] != id; k++) {
            Game.key(-2);
        }
        Game.key(-5);
    }

    // left soft key: the gold; 狀態 (two pages, fighters cycle); 仙術; 物品 use and equip
    @Test
    public void k_menu() {
        // Walks the 狀態 pages, 仙術 and 物品 in turn, backing out with -7 between them; the hat it
        // leaves worn is checked again in l_saveLoad.
        Monster hero = Game.hero();
        menu(0);
        // Row 0 opens the first status page (pageMode 1); -4 turns to the second page and down
        // moves on to the next fighter.
        Game.until(() -> i("pageMode") == 1);
        Game.key(-4);
        Game.until(() -> i("pageMode") == 2);
        Game.key(-2);
        Game.until(() -> i("activeFighter") == 1 && i("pageMode") == 2);
        // Closing with the left soft key falls back to the gold box, and the shown fighter is back
        // at 0.
        Game.key(-6);
        Game.menu();
        assertEquals("金錢 " + i("gold"), Game.get("dialogText"));
        assertEquals(0, i("activeFighter"));
        pick(1);
        assertEquals(hero.displayName, Game.menu()[0]);
        Game.key(-5);
        Game.until(() -> i("pageMode") == 3);
        assertEquals(hero.spellCount, i("listLength"));
        Game.key(-7);
        // Ids come from Game.item by kind, so the test holds whatever items the data has; potions
        // is the count before use.
        int potion = Game.item(1), hat = Game.item(14), potions = Game.count(potion);
        pick(2);
        pick(0);
        item(potion);
        pick(0);
        assertTrue(Game.next().startsWith("體力增加"));
        Game.until(() -> i("pageMode") == 4);
        // Using the potion takes exactly one from its bag row.
        assertEquals(potions - 1, Game.count(potion));
        Game.key(-7);
        pick(2);
        pick(1);
        item(hat);
        pick(0);
        assertEquals("裝備成功", Game.next());
        // hero.states[14] holds the id of the item worn in slot 14, the slot this equip fills.
        Game.until(() -> hero.states[14] == hat);
        Game.until(() -> i("pageMode") == 4);
        Game.key(-7);
        Game.menu();
        Game.key(-7);
    }

    // 系統 -> 讀取進度 on an empty store, 存儲進度, then 讀取進度 brings the saved game back
    @Test
    public void l_saveLoad() throws Exception {
        // Runs after k_menu, so the party stands at (3, 6) wearing the hat; store rc must still be
        // empty for the first load to fail.
        Game.assertAt(3, 6);
        menu(3);
        pick(1);
        assertEquals("存檔為空", Game.next().trim());
        pick(0);
        assertEquals("存儲成功!", Game.next());
        // Opening with false throws if the save never created rc; one save leaves exactly one
        // record.
        RecordStore rc = RecordStore.openRecordStore("rc", false);
        assertEquals(1, rc.getNumRecords());
        rc.closeRecordStore();
        Game.menu();
        Game.key(-7);
        Game.menu();
        Game.key(-7);
        // Walking off to (5, 6) makes the load visible: the restored game puts the party back at
        // (3, 6).
        Game.walk(-2, 5, 6);
        menu(3);
        pick(1);
        Game.until(() -> Game.at(3, 6) && i("stateFlags") == 0x1000 && !Game.in("showGameMenu"));
        assertEquals(Game.item(14), Game.hero().states[14]); // worn since k_menu
    }

    // 1 9 8 5 0 then 3 raises the party's stats; then 2 installs the next pack and runs its script 101
    @Test
    public void m_keySequence() {
        Monster hero = Game.hero();
        int atk = hero.states[6], hp = hero.states[3];
        // Each digit is held until the screen sets the flag for the digits so far, code1 through
        // code19850.
        code();
        // Key 51 is the number key 3 (MIDP number keys run 48 to 57); after the sequence it adds
        // 500 to states[6] and 200 to states[3], read beforehand as atk and hp.
        Game.hold(51, Game::waiting);
        assertEquals(hero.displayName + " 提升屬性！", Game.next());
        Game.next();
        assertEquals(atk + 500, hero.states[6]);
        assertEquals(hp + 200, hero.states[3]);
        // The sequence is entered afresh before 50, the number key 2, which loads pack 1 and is
        // held until phase reads 1.
        code();
        Game.hold(50, () -> i("phase") == 1);
        assertEquals("第1章：新的地方。", Game.story().get(0));
        assertEquals(1, s.getStoredPack());
        assertEquals(20, s.currentMap);
        // Game.hero() is read again after the move to map 20, and its attack still carries the
        // +500.
        assertEquals(atk + 500, Game.hero().states[6]);
    }

    /**
     * Keys 49, 57, 56, 53 and 48 are the digits 1, 9, 8, 5 and 0.
     */
    static void code() {
        Game.hold(49, () -> s.code1);
        Game.hold(57, () -> s.code19);
        Game.hold(56, () -> s.code198);
        Game.hold(53, () -> s.code1985);
        Game.hold(48, () -> s.code19850);
    }

    // the phone hides the game: the loop waits and the music stops; shown again, both resume
    @Test
    public void n_pause() {
        int track = i("currentMusic");
        assertEquals(Player.STARTED, ((Player) Game.get("musicPlayer")).getState());
        // hideNotify and showNotify are run on the display's event thread through callSerially,
        // with Game.sync() after each so the asserts see their effect.
        Game.display.callSerially(s::hideNotify);
        Game.sync();
        assertNull(Game.get("musicPlayer"));
        // With the thread WAITING the counter must not move over 200 ms; its moving again after
        // showNotify proves the loop resumed.
        Game.until(() -> s.gameThread.getState() == Thread.State.WAITING);
        int c = GameScreen.counter;
        Game.sleep(200);
        assertEquals(c, GameScreen.counter);
        Game.display.callSerially(s::showNotify);
        Game.sync();
        assertEquals(Player.STARTED, ((Player) Game.get("musicPlayer")).getState());
        // The track that was playing comes back, not the title track.
        assertEquals(track, i("currentMusic"));
        Game.until(() -> GameScreen.counter > c);
    }
}
