/*
 * Plays the story through the real game loop, one step per test in name order, so each test starts
 * where the one before left the hero and a failure upsets the tests after it. Keys are sent and
 * state is read through Game. The tests check the registration refusal, the opening script,
 * walking and blocking, talk, the shop, picking up items, rule events, exits, a battle with its
 * rewards, and the move to the second pack with its save.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The story, the map, talk, shop, items, rules, exits, battle and the next pack in one game, in the
// order the shipped story meets them: each test goes on from where the one before left the hero.
// Cells (p, q) as in tools/make_data.py.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        Game.start();
        s = Game.s;
    }

    static int i(String f) {
        return Game.i(f);
    }

    static int[] counts() {
        return (int[]) Game.get("unitCounts");
    }

    static Monster[][] actors() {
        return (Monster[][]) Game.get("actors");
    }

    // 新的歷程 -> the notice scrolls; confirm asks the registration, which refuses: the notice again
    @Test
    public void a_registration() {
        Game.toNotice();
        assertEquals(2, GameMIDlet.state);
        // Key -2 scrolls the notice by 10 pixels; select then tries the login, which fails here
        // and puts the notice back at its top.
        Game.key(-2);
        assertEquals(-10, s.scrollOffset);
        Game.key(-5);
        assertFalse(GameScreen.loggedIn);
        assertEquals(15, i("dialogMode"));
        assertEquals(0, s.scrollOffset);
        assertEquals(0x9100, i("stateFlags"));
    }

    // script 0 behind the check: party, stats, spells, items, gold, map, dialogs, walk, rules
    @Test
    public void b_story() {
        // login skips the registration and starts script 0 on the event thread.
        Game.login();
        Game.until(() -> Game.waiting());
        Monster guide = actors()[2][2];
        assertSame(guide, Game.get("portrait"));
        List<String> texts = Game.story();
        assertTrue(texts.indexOf("好，我這就出發。") >= 2); // the guide's text took pages
        // The texts come in order, so the last one shows the script ran to its end.
        assertEquals("先去看看下方的黃色標記。", texts.get(texts.size() - 1));
        Monster[][] a = actors();
        assertEquals(2, counts()[0]);
        assertEquals("阿明", a[0][0].displayName);
        assertEquals(80, a[0][0].states[3]);
        assertEquals(1, a[0][1].spellCount);
        assertEquals(100, i("gold"));
        assertEquals(6, i("itemCount"));
        // After the script the hero stands at cell (3, 6), two map actors and one mark are placed,
        // battleRules[1][1] is 2, and stateFlags 0x1000 is the map mode.
        Game.assertAt(3, 6);
        assertEquals(2, counts()[2]);
        assertEquals(1, i("markCount"));
        assertEquals(2, ((int[][]) Game.get("battleRules"))[1][1]);
        assertEquals(0x1000, i("stateFlags"));
        assertEquals(0, i("fadeColor"));
    }

    // arrows and 1/3/7/9 walk the iso grid; walls and actors block; the camera follows; NPCs patrol
    @Test
    public void c_walk() {
        Monster talker = actors()[2][0];
        int[] from = talker.tile.clone();
        Game.walk(-3, 3, 5);
        int c = GameScreen.counter;
        // The counter check keeps -2 down for over eight frames, so the hero would have passed x 8
        // had the wall not stopped it.
        Game.hold(-2, () -> GameScreen.counter > c + 8);
        Game.assertAt(7, 5); // the wall at (8, 5)
        // The camera's x keeps the hero's screen point 116 pixels right of the camera's left edge.
        assertEquals(Game.hero().position[0] - 116, i("cameraX"));
        // 57 is the '9' key, one of the diagonal keys.
        Game.walk(57, 7, 6);
        Game.walk(-2, 10, 6);
        Game.walk(-3, 10, 3);
        int c2 = GameScreen.counter;
        // Four frames of pushing against the shop keeper leave the hero where it stands.
        Game.hold(-2, () -> GameScreen.counter > c2 + 4);
        Game.assertAt(10, 3); // the shop keeper at (11, 3)
        assertFalse(Arrays.equals(from, talker.tile)); // the talker patrols
    }

    // select next to the talking NPC shows its text in pages
    @Test
    public void d_talk() {
        Game.walk(-4, 10, 13);
        Game.walk(-1, 4, 13);
        Game.walk(-3, 4, 11);
        Monster talker = actors()[2][0];
        Game.hold(-5, Game::waiting);
        assertSame(talker, Game.get("portrait"));
        String text = "";
        // Pages are joined until they cover label's length; equality then shows that no text was
        // lost or changed.
        while (text.length() < talker.label.length()) {
            text += Game.next();
        }
        assertEquals(talker.label, text);
    }

    // select next to the shop: buy while the gold lasts ("對不起，錢不夠！"), sell at half price
    @Test
    public void e_shop() {
        Game.walk(-4, 4, 13);
        Game.walk(-2, 10, 13);
        Game.walk(-3, 10, 3);
        Monster shop = actors()[2][1];
        int row = 0;
        // The shop row found is the one whose item kind is 16; its id and price come from table 3.
        while (s.readIntTable(3, shop.shopItems[row], 8, 2)[0] != 16) {
            row++;
        }
        int sword = shop.shopItems[row], price = s.readIntTable(3, sword, 8, 2)[1], gold = i("gold");
        Game.hold(-5, () -> Game.in("showMenu"));
        assertEquals("買", Game.menu()[0]);
        Game.key(-5);
        // Both buys use the same row: the first pays price and adds the item, the second is
        // refused, so gold reads gold - price both times.
        for (int n = 0; n < 2; n++) {
            Game.until(() -> i("pageMode") == 4);
            for (int k = 0; k < row; k++) {
                Game.key(-2);
            }
            Game.key(-5);
            assertEquals(n == 0 ? "獲得物品 " + s.readString(4, sword) : "對不起，錢不夠！", Game.next());
            assertEquals(gold - price, i("gold"));
        }
        Game.until(() -> i("pageMode") == 4);
        Game.key(-7);
        int had = Game.count(sword);
        Game.hold(-5, () -> Game.in("showMenu"));
        Game.menu();
        // The second menu entry is the one that sells.
        Game.key(-2);
        Game.key(-5);
        Game.until(() -> i("pageMode") == 4);
        byte[][] bag = (byte[][]) Game.get("itemList");
        // One down press is sent for each bag entry before the item's.
        for (int k = 0; bag[k][0] != sword; k++) {
            Game.key(-2);
        }
        Game.key(-5);
        Game.until(() -> i("pageMode") == 4);
        Game.key(-7);
        // Selling returns half the price rounded down, so a price of 15 gives back 7.
        assertEquals(gold - price + price / 2, i("gold"));
        assertEquals(had - 1, Game.count(sword));
    }

    // select next to an item on the map: "找到物品:" and the item in the bag
    @Test
    public void f_pickUp() {
        Game.walk(-4, 10, 13);
        Game.walk(-1, 3, 13);
        Game.walk(-3, 3, 11);
        // The first map item's third value is its item id; collecting it leaves no map items.
        int item = ((int[][]) Game.get("mapItems"))[0][2], had = Game.count(item);
        Game.hold(-5, Game::waiting);
        assertEquals("找到物品:" + s.readString(4, item), Game.next());
        Game.until(() -> Game.count(item) == had + 1);
        assertEquals(0, i("mapItemCount"));
    }

    // a script 17 rule: the hero on its cell runs its script (here one that starts a battle)
    @Test
    public void g_ruleEvent() {
        int[] rule = ((int[][]) Game.get("battleRules"))[0].clone();
        assertEquals(1, rule[1]);
        Game.walk(-4, 3, 13);
        Game.walk(-2, 12, 13);
        Game.walk(-3, 12, 12);
        // rule[3] and rule[4] give the tile the hero must stand on, and rule[1] drops from 1 to 0
        // once the rule fires.
        assertArrayEquals(new int[] {rule[3], rule[4]}, Game.hero().tile);
        assertEquals("有妖怪！", Game.next());
        assertEquals(0, ((int[][]) Game.get("battleRules"))[0][1]);
        // The test waits for battle mode 0x2000 and phase 2 before fight starts attacking.
        Game.until(() -> i("stateFlags") == 0x2000 && i("phase") == 2); // script 26
        Game.fight();
        List<String> texts = Game.story();
        assertTrue(texts.contains("打贏了！"));
        assertEquals(0x1000, i("stateFlags"));
    }

    // stepping on an exit loads the next map, the hero beside its exit; after script 50 the
    // exit is closed: the hero steps back and its text shows
    @Test
    public void h_exits() {
        Game.walk(-2, 15, 12);
        Game.walk(-3, 15, 8);
        // Stepping onto the exit at (15, 8) loads map 1 with the hero at (1, 8), facing 1.
        Game.until(() -> s.currentMap == 1 && Game.at(1, 8));
        assertEquals(1, Game.hero().states[0]);
        Game.walk(-3, 1, 3);
        Game.walk(-2, 11, 3); // next to 小紅: rule 1 runs script 2, which closes the exits
        Game.until(Game::waiting);
        assertSame(actors()[0][1], Game.get("portrait"));
        Game.story();
        assertFalse((Boolean) Game.get("exitsOpen"));
        // With exitsOpen false, the hero is put back at (1, 8) and exitMessage shows as the next
        // message.
        Game.walk(-1, 1, 3);
        Game.walk(-4, 1, 8);
        Game.walk(-1, 0, 8);
        assertEquals(Game.get("exitMessage"), Game.next());
        Game.assertAt(1, 8);
        assertEquals(1, s.currentMap);
    }

    // next to a battle NPC: status, attack, spell, the enemies' turns; the win gives exp (a
    // level up here), gold, the drops and a tenth healed, and the NPC is gone
    @Test
    public void i_battle() {
        Monster hero = Game.hero(), ally = actors()[0][1], npc = actors()[2][0];
        assertEquals(0, npc.spellCount);
        // Experience is set one short of calcValue for the current level, so this battle's reward
        // brings a level up.
        hero.states[12] = s.calcValue(50, null, null, hero.states[13]) - 1; // as if from earlier battles
        // Table 5 value 6 is the drop item, the one create copies to states[11].
        int npcs = counts()[2], level = hero.states[13], gold = i("gold"), drop = s.readIntTable(5, npc.monsterIds[0], 28, 2)[6], had = Game.count(drop);
        Game.walk(-2, 7, 8);
        Game.until(() -> i("stateFlags") == 0x2000);
        Monster[] foes = {actors()[1][0], actors()[1][1]};
        assertEquals(s.readString(6, npc.monsterIds[1]), foes[1].displayName);
        Game.hold(-2, () -> i("commandIndex") == 2);
        Game.hold(-5, () -> Game.in("showMenu"));
        assertEquals("逃跑", Game.menu()[1]);
        // Select on the menu's first entry opens page mode 5, which -6 leaves; -1 then goes back
        // to command 0.
        Game.key(-5);
        Game.until(() -> i("pageMode") == 5);
        Game.key(-6);
        Game.hold(-1, () -> i("commandIndex") == 0);
        int hp = foes[0].states[2];
        // Select is held until the low byte of stateFlags is 1 and then while it stays 1, so the
        // attack plays out.
        Game.hold(-5, () -> (i("stateFlags") & 0xff) == 1);
        Game.hold(-5, () -> (i("stateFlags") & 0xff) != 1);
        Game.until(() -> i("activeFighter") == 1 && i("stateFlags") == 0x2000);
        assertTrue(foes[0].states[2] < hp);
        // The spell's cost is value 6 of its row in table 1; page 3 lists the spells, and select
        // casts the first.
        int mp = ally.states[4], cost = s.readIntTable(1, ally.spells[0], 7, 1)[6], party = hero.states[2] + ally.states[2];
        Game.hold(-3, () -> i("commandIndex") == 1);
        Game.hold(-5, () -> i("pageMode") == 3);
        Game.key(-5);
        Game.until(() -> (i("stateFlags") & 0xff) == 1);
        Game.hold(-5, () -> (i("stateFlags") & 0xff) != 1);
        Game.until(() -> ally.states[4] == mp - cost);
        Game.fight();
        assertTrue(hero.states[2] + ally.states[2] < party);
        int allyHp = ally.states[2];
        // Each foe gives states[8] / 5 exp and states[8] / 2 gold, rounded down, so a foe with 30
        // gives 6 exp and 15 gold.
        int exp = foes[0].states[8] / 5 + foes[1].states[8] / 5;
        assertEquals("戰鬥勝利 每人獲得" + exp + "經驗值", Game.next());
        assertEquals(hero.displayName + " 升級到 " + (level + 1), Game.next());
        assertEquals("獲得金錢 " + (foes[0].states[8] / 2 + foes[1].states[8] / 2), Game.next());
        Game.next();
        Game.until(() -> i("stateFlags") == 0x1000);
        assertEquals(0, hero.states[12]);
        assertEquals(gold + foes[0].states[8] / 2 + foes[1].states[8] / 2, i("gold"));
        assertEquals(had + 1, Game.count(drop));
        // The ally heals a tenth of max HP, capped at max, so 50 of 80 goes to 58.
        assertEquals(Math.min(allyHp + ally.states[3] / 10, ally.states[3]), ally.states[2]);
        // The beaten battle NPC is removed from the map actors.
        Game.until(() -> counts()[2] == npcs - 1);
    }

    // rule 2 runs script 188: it offers to save, installs /2.src4 into store "down" and
    // goes on with the pack's script 101 on the pack's map, sprites and NPC
    @Test
    public void j_pack() throws Exception {
        int level = Game.hero().states[13];
        Game.walk(-4, 7, 12);
        Game.walk(-2, 12, 12);
        // The first message is answered, and then the save offer's menu appears.
        Game.next();
        assertEquals("儲存進度", Game.menu()[0]);
        Game.key(-5);
        assertEquals("存檔成功", Game.next());
        assertEquals("第2章：新的地方。", Game.story().get(0));
        assertEquals(2, s.getStoredPack());
        // The pack's script puts the hero on map 20 with the level kept; sprite 57 is loaded, and
        // the first map actor has kind 17.
        assertEquals(20, s.currentMap);
        assertEquals(level, Game.hero().states[13]);
        assertNotNull(((javax.microedition.lcdui.Image[]) Game.get("spriteImages"))[57]);
        assertEquals(17, actors()[2][0].typeId);
        javax.microedition.rms.RecordStore rc = javax.microedition.rms.RecordStore.openRecordStore("rc", false);
        // The save record's first int is 2, the same as getStoredPack.
        assertEquals(2, new java.io.DataInputStream(new java.io.ByteArrayInputStream(rc.getRecord(1))).readInt());
        rc.closeRecordStore();
    }
}
