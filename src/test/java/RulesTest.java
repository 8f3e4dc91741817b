/*
 * Builds battle, bag, map and script state by writing into the screen's own arrays through Game,
 * then calls one GameScreen method at a time and checks the numbers it returns or leaves behind.
 * clear() empties all three teams before each test and side() fills a team with chosen units, so
 * each test sees only the units it built. GameScreen.counter decides the damage spread and the
 * level-up result, so tests set it to pin the numbers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The battle, bag, map and script rules the game rests on, called on the game's own screen.
public class RulesTest {
    static GameScreen s;
    /**
     * Fetched again before each test; Game.get hands back the screen's own arrays, so what is
     * written here is what the called methods read.
     */
    Monster[][] actors;
    /**
     * Unit count per team 0, 1 and 2; clear() zeroes them so units left in actors by earlier tests
     * do not count.
     */
    int[] counts;

    @BeforeClass
    public static void start() {
        Game.park();
        s = Game.s;
    }

    @Before
    public void clear() {
        actors = (Monster[][]) Game.get("actors");
        counts = (int[]) Game.get("unitCounts");
        counts[0] = counts[1] = counts[2] = 0;
    }

    /**
     * Copies the units into the team's first slots and sets its count to match, then returns the
     * same array so callers can set fields on them.
     */
    Monster[] side(int team, Monster... units) {
        System.arraycopy(units, 0, actors[team], 0, units.length);
        counts[team] = units.length;
        return units;
    }

    @Test
    public void damageAndLevelUp() {
        // Mode 17 computes (atk * 2 - def) / 2 and then applies the spread, where atk and def add
        // the table values of the items worn in slots 16 and 15; for example atk 40 and def 30
        // give (80 - 30) / 2 = 25, then 25 * 9 / 10 = 22 with counter 3 or 25 * 11 / 10 = 27 with
        // counter 2.
        Monster a = Game.unit(0, 0), d = Game.unit(0, 0);
        a.states[6] = 30;
        a.states[16] = Game.item(16);
        d.states[9] = 20;
        d.states[15] = Game.item(15);
        int atk = 30 + s.readIntTable(3, a.states[16], 8, 2)[2], def = 20 + s.readIntTable(3, d.states[15], 8, 2)[3];
        // Mode 18 scales atk by power * 2 / 10 before def is subtracted; power is the sixth value
        // of table 1, row 0.
        int power = s.readIntTable(1, 0, 7, 1)[5];
        GameScreen.counter = 3; // spread 9/10
        assertEquals((atk * 2 - def) / 2 * 9 / 10, s.calcValue(17, a, d, 256));
        assertEquals((atk * power * 2 / 10 - def) / 2 * 9 / 10, s.calcValue(18, a, d, 0));
        GameScreen.counter = 2; // spread 11/10; a hit that does nothing still does 1-3
        assertEquals((atk * 2 - def) / 2 * 11 / 10, s.calcValue(17, a, d, 256));
        // A defence of 500 outweighs any attack, and the result is then the minimum hit, 3 under
        // counter 2.
        d.states[9] = 500;
        assertEquals(3, s.calcValue(17, a, d, 256));
        assertEquals(29, s.calcValue(50, null, null, 3));
        // Mode 83 reads states[13] and, with counter 1, rewrites states 6 to 10: index 6 goes from
        // 30 to 34 and indexes 7 to 10 end at 4.
        a.states[13] = 7;
        GameScreen.counter = 1;
        s.calcValue(83, a, null, 0);
        assertArrayEquals(new int[] {34, 4, 4, 4, 4}, java.util.Arrays.copyOfRange(a.states, 6, 11));
    }

    @Test
    public void bag() {
        // Emptying the bag first makes row 0 onward the test's own.
        Game.set("itemCount", 0);
        byte[][] bag = (byte[][]) Game.get("itemList");
        // A stack stops at 99, so 98 + 5 leaves 99 rather than 103; removing item 4's only unit
        // deletes its row and item 5 moves up into row 1.
        s.addItem(3, 98);
        s.addItem(3, 5);
        s.addItem(4, 1);
        s.addItem(5, 2);
        assertEquals(99, bag[0][1]);
        s.removeItem(4, 1);
        assertEquals(2, Game.i("itemCount"));
        assertArrayEquals(new byte[] {5, 2}, bag[1]);

        Monster h = side(0, Game.unit(0, 0))[0];
        h.states[2] = 10;
        h.states[3] = 100;
        h.states[4] = 99;
        h.states[5] = 100;
        // h starts with states 2 and 3 at 10 and 100 and states 4 and 5 at 99 and 100; the potion
        // raises index 2 by its table value p[2] and brings index 4 to 100, the value held in
        // index 5.
        int potion = Game.item(1), boost = Game.item(2);
        int[] p = s.readIntTable(3, potion, 8, 2), b = s.readIntTable(3, boost, 8, 2);
        // The one potion just added is used up and its row goes, so the bag is back to 2 rows.
        s.addItem(potion, 1);
        s.useItem(0, potion);
        assertEquals(10 + p[2], h.states[2]);
        assertEquals(100, h.states[4]);
        assertEquals(2, Game.i("itemCount"));
        s.addItem(boost, 1);
        // The boost's table values b[2] and b[3] end up in states 6 and 8.
        s.useItem(0, boost);
        assertEquals(b[2], h.states[6]);
        assertEquals(b[3], h.states[8]);
        // For slots 14 to 17: equipping puts the new id in states[kind], drops the new item's row
        // and returns the item worn before, 3, as row {3, 1}; removeItem(3, 99) first clears the 3
        // returned in the previous round so itemCount stays 2.
        for (int kind = 14; kind <= 17; kind++) {
            h.states[kind] = 3; // worn item 3 goes back to the bag
            s.removeItem(3, 99);
            s.addItem(Game.item(kind), 1);
            s.useItem(0, Game.item(kind));
            assertEquals(Game.item(kind), h.states[kind]);
            assertEquals(2, Game.i("itemCount"));
            assertArrayEquals(new byte[] {3, 1}, bag[1]);
        }
    }

    @Test
    public void canMoveTo() {
        // map 240 px wide: tile (231, 15) is a wall, every other cell walkable
        Game.set("mapPixelWidth", 240);
        byte[] walk = new byte[430];
        java.util.Arrays.fill(walk, (byte) 1);
        walk[85] = 0;
        Game.set("walkFlags", walk);
        // me stands on (230, 15) in team 0 and other on (230, 16) in team 2; with the last two
        // arguments 0, 0 the mover is me, whose own square is open to it.
        Monster me = Game.unit(230, 15), other = Game.unit(230, 16);
        side(0, me);
        side(2, other);
        assertTrue(s.canMoveTo(new int[] {230, 15}, 0, 0));
        // Refused: the origin, x 300 past the 240 px width, (240, 240), the wall and the square
        // other stands on.
        assertFalse(s.canMoveTo(new int[] {0, 0}, 0, 0));
        assertFalse(s.canMoveTo(new int[] {300, 5}, 0, 0));
        assertFalse(s.canMoveTo(new int[] {240, 240}, 0, 0));
        assertFalse(s.canMoveTo(new int[] {231, 15}, 0, 0));
        assertFalse(s.canMoveTo(new int[] {230, 16}, 0, 0));
        // Once other.states[1] is nonzero it no longer blocks its square; once me.states[1] is
        // nonzero the wall no longer stops me.
        other.states[1] = 1;
        assertTrue(s.canMoveTo(new int[] {230, 16}, 0, 0));
        me.states[1] = 1;
        assertTrue(s.canMoveTo(new int[] {231, 15}, 0, 0));
    }

    @Test
    public void findTriggeredRule() {
        // Every rule's second value is set to 0 before four rules are written over rows 0 to 3, so
        // the results rest on those four.
        int[][] rules = (int[][]) Game.get("battleRules");
        for (int[] r : rules) {
            r[1] = 0;
        }
        side(0, Game.unit(5, 5), Game.unit(6, 6));
        Game.set("activeFighter", 0);
        s.currentMap = 3;
        rules[0] = new int[] {7, 1, 4, 5, 5}; // on map 4 only
        rules[1] = new int[] {8, 2, 255, 0, 1}; // next to party member 1, any map
        rules[2] = new int[] {9, 1, 3, 5, 5};
        rules[3] = new int[] {6, 3, 255, 5, 5};
        // The first matching rule in array order wins: on map 3 rule 1 (map 255, any) comes before
        // rule 2 at (5, 5), giving 8; moving member 1 to x 7 lets rule 2 give 9; on map 4 rule 0
        // comes first and gives 7.
        assertEquals(8, s.findTriggeredRule());
        actors[0][1].tile[0] = 7;
        assertEquals(9, s.findTriggeredRule());
        s.currentMap = 4;
        assertEquals(7, s.findTriggeredRule());
        // With activeFighter 2 nothing fires, and once member 0 is moved to (4, 5) no rule
        // matches; -1 means none.
        Game.set("activeFighter", 2);
        assertEquals(-1, s.findTriggeredRule());
        Game.set("activeFighter", 0);
        actors[0][0].tile[0] = 4;
        assertEquals(-1, s.findTriggeredRule());
    }

    @Test
    public void checkBattleOver() {
        // Status 256 marks a fallen unit: the result is 1 once every foe is down, 2 once every
        // party member is, 2 again when both sides are down, and 0 while each side has one
        // standing.
        Monster[] party = side(0, Game.unit(0, 0), Game.unit(0, 0));
        Monster[] foes = side(1, Game.unit(0, 0), Game.unit(0, 0));
        party[0].status = foes[0].status = 256;
        assertEquals(0, s.checkBattleOver());
        foes[1].status = 256;
        assertEquals(1, s.checkBattleOver());
        party[1].status = 256;
        assertEquals(2, s.checkBattleOver());
        foes[1].status = 0;
        assertEquals(2, s.checkBattleOver());
    }

    @Test
    public void advanceTurnSkipsTheFallen() {
        side(0, Game.unit(0, 0), Game.unit(0, 0), Game.unit(0, 0))[1].status = 256;
        side(1, Game.unit(0, 0), Game.unit(0, 0))[0].status = 256;
        Game.set("stateFlags", 0x2001);
        Game.set("activeFighter", 0);
        // Party turns go from 0 to 2, skipping fallen 1, and clear the low bit; bit 0x100 then
        // marks the foes' turn at foe 1, skipping fallen 0; the next step clears it and wraps back
        // to party member 0.
        s.advanceTurn();
        assertEquals(0x2000, Game.i("stateFlags"));
        assertEquals(2, Game.i("activeFighter"));
        s.advanceTurn();
        assertEquals(0x2100, Game.i("stateFlags"));
        assertEquals(1, Game.i("activeEnemy"));
        s.advanceTurn();
        assertEquals(0x2000, Game.i("stateFlags"));
        assertEquals(0, Game.i("activeFighter"));
    }

    // a spell the caster can't pay for leaves the battle flags as they were
    @Test
    public void spellWithoutMagic() {
        // states[4] at 0 gives the caster nothing to pay with; castSpell(true) still returns 1.
        side(0, Game.unit(0, 0))[0].states[4] = 0;
        side(1, Game.unit(0, 0));
        Game.set("activeFighter", 0);
        Game.set("activeEnemy", 0);
        Game.set("actionCode", 512);
        Game.set("stateFlags", 0x2001);
        assertEquals(1, s.castSpell(true));
        assertEquals(0x2001, Game.i("stateFlags"));
    }

    // the storm's effect (mode 1) runs on a diagonal: its second row is drawn 8 px right, 8 px down
    @Test
    public void effectOnDiagonal() {
        // The other slots are switched off by a first value of 0, and slot 0 is switched off again
        // after drawing so later draws skip it.
        int[][] slots = (int[][]) Game.get("effectSlots");
        slots[0] = new int[] {2, 0, 0, 4, 4, 1, 100, 100, 100, 100, 0x22, 0};
        slots[1][0] = slots[2][0] = 0;
        // A mutable image from createImage is all white, so the pixels it covers turn white on the
        // black screen; (112, 125) is where the shifted second row is expected to land.
        Game.set("effectImage", Image.createImage(8, 8));
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        s.drawEffects(g);
        slots[0][0] = 0;
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 112, 125, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }

    // 36 sets counter 1 to 3; each guarded block (1 = its length) adds its own bit to the gold
    @Test
    public void conditionalCommands() {
        // {36, 1, 3, 0} sets counter 1 to 3; each block then tests counter 1 with an operator and
        // a value and, when the test holds, runs 49 to add 1 << i to the gold.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {36, 1, 3, 0}, 0, 4);
        int[][] tests = {{34, 2}, {34, 3}, {35, 4}, {35, 3}, {46, 3}, {46, 2}};
        for (int i = 0; i < tests.length; i++) {
            b.write(new byte[] {1, 3, 0, (byte) tests[i][0], 1, (byte) tests[i][1], 0, 49, (byte) (1 << i), 0}, 0, 10);
        }
        b.write(20);
        Game.set("gold", 0);
        Game.set("scriptStream", new ByteArrayInputStream(b.toByteArray()));
        s.runScript();
        // With counter 1 at 3, blocks 0, 2 and 4 pass: 34 holds against 2 but not 3, 35 against 4
        // but not 3, 46 against 3 but not 2, as greater-than, less-than and equal would; so gold
        // is 1 + 4 + 16 = 21.
        assertEquals(1 + 4 + 16, Game.i("gold"));
        assertEquals(3, Game.i("phase"));
    }

    // a message box fits its text from its own left edge, so the small one shows 存檔為空 whole
    @Test
    public void smallBoxText() throws Exception {
        // showSmallMessage does not return while the box is up, so it runs on its own thread;
        // setting dialogMode back to 0 lets it end and join return.
        Thread box = new Thread(() -> s.showSmallMessage("存檔為空"));
        box.start();
        Game.until(() -> Game.i("dialogMode") == 16 && Game.get("dialogText") != null);
        // One paint lays out the text; shownChars 4 means all four characters fit.
        s.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(4, Game.i("shownChars"));
        Game.set("dialogMode", 0);
        box.join();
    }
}
