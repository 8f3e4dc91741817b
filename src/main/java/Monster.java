/*
 * Holds one actor's stats, tile and screen point, spells and sprite frame, and draws that frame
 * from its kind's sprite sheet. The constructor loads the sheet into the shared image cache on
 * first use and measures a frame from it. create fills in an enemy from data tables 5 and 6. move,
 * setDirection and setAnimation set the facing and the animation row, nextFrame steps the column,
 * and drawAt cuts the frame out by those two indexes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An actor of GameScreen: party members (actors[0]), enemies (actors[1]) and map actors
// (actors[2]).
// Sprite: the kind's image is 4 x 4 equal frames; row = animation (0 back view, 1 front view,
// 2 battle, 3 action), column = frame (0 at rest). The figure faces left and is mirrored for
// facings 2 and 3; the bottom centre of a frame is the actor's point.
public final class Monster {

    // 0 facing, 1 pass-through, 2/3 HP/max, 4/5 MP/max, 6 attack, 7 spirit, 8 body, 9 agility,
    // 10 luck, 11 drop item (-1 none), 12 exp, 13 level, 14-17 equipment (-1 empty)
    public int[] states = new int[18];
    // tile position
    public int[] tile = new int[2];
    // screen point of tile; battle places it directly
    public int[] position;
    // frame extents round position: left, top, right, bottom
    public int[] extents = new int[4];
    // 256 = out of the fight
    public int status = 0;
    // facing kept over a battle
    public int savedFacing;
    public int animIndex;
    public int frameIndex;
    // sprite kind
    public int typeId;
    public String displayName;
    // text of a talking map actor
    public String label;
    // spell count; a map actor's kind (0 battle, 1 talk, 2 shop)
    public int spellCount;
    // spell ids
    public byte[] spells = new byte[16];
    // waypoint walked to
    public int waypointIndex = 0;
    public int[][] waypoints = new int[4][2];
    // battle actor: monster ids (255 ends the list)
    public int[] monsterIds;
    // battle actor: battle camera
    public int[] battleCamera;
    // shop actor: item ids
    public byte[] shopItems;
    private GameScreen screen;
    private Image image;

    public Monster(GameScreen screen, int team, int kind, int x, int y, int facing, int variant, String name, Image[] images) {
        this.screen = screen;
        typeId = kind;
        tile[0] = x;
        tile[1] = y;
        position = screen.isoToScreen(tile);
        spellCount = variant;
        displayName = name;
        // image group 1 (image.pak entry 1; kinds from firstStoredIndex[1] on come from the pack)
        if (images[kind] == null) {
            images[kind] = screen.loadPakImage(65537, kind);
        }
        image = images[kind];
        // A 96-pixel-wide sheet gives frames 24 wide, 12 to each side; an odd width puts the extra
        // pixel on the right. extents[3] stays 0, so the point sits at the frame's bottom.
        int w = image.getWidth() / 4;
        extents[0] = w / 2;
        extents[1] = image.getHeight() / 4;
        extents[2] = w - w / 2;
        // -1 marks no drop and four empty equipment slots; the array's zeros would otherwise name
        // item 0.
        states[11] = -1;
        for (int i = 14; i < 18; i++) {
            states[i] = -1;
        }
        setDirection(facing, true);
    }

    // an enemy from table 5 (14 two-byte values: kind, states 6-13, spell count, 4 spells) and
    // its name from table 6
    public static Monster create(int id, GameScreen screen, Image[] images) {
        // Row values 1-8 go to states 6-13, so row[6] lands in states[11], the drop item; row[9]
        // is the spell count and row[10] onward the spells.
        int[] row = screen.readIntTable(5, id, 28, 2);
        // Facing 3 mirrors the figure, and with animation it shows the front-view row.
        Monster monster = new Monster(screen, 1, row[0], 0, 0, 3, row[9], screen.readString(6, id), images);
        System.arraycopy(row, 1, monster.states, 6, 8);
        for (int i = 0; i < monster.spellCount; i++) {
            monster.spells[i] = (byte) row[10 + i];
        }
        return monster;
    }

    public void draw(Graphics g, int camX, int camY) {
        drawAt(g, position[0] - camX + 3, position[1] - camY + 16);
    }

    // The clip is set to the screen first: drawActor leaves it round the actor drawn before, and
    // the callers draw on after this.
    public void drawAt(Graphics g, int x, int y) {
        int w = extents[0] + extents[2];
        int h = extents[1] + extents[3];
        g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
        // frameIndex % 4 lets the 4 set by setAnimation draw column 0, the rest frame.
        g.drawRegion(image, frameIndex % 4 * w, animIndex * h, w, h, states[0] >= 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - extents[0], y - extents[1], 0);
    }

    // one tile: 0 y-1, 1 x+1, 2 x-1, 3 y+1
    public void move(int dir) {
        switch (dir) {
            case 0:
                tile[1]--;
                break;
            case 1:
                tile[0]++;
                break;
            case 2:
                tile[0]--;
                break;
            case 3:
                tile[1]++;
                break;
        }
        // The screen point is recomputed from the new tile, and the position array is replaced
        // rather than changed in place.
        position = screen.isoToScreen(tile);
        states[0] = dir;
        // Directions 0 and 2 use the back-view row, and directions 1 and 3 use the front-view row.
        animIndex = dir & 1;
        nextFrame();
    }

    public void stopMoving() {
        frameIndex = 0;
    }

    public int nextFrame() {
        frameIndex = (frameIndex + 1) % 4;
        return frameIndex;
    }

    // Starts at 4: drawn as frame 0 but not 0, so an animation event plays frames 1-3 and ends
    // when nextFrame wraps to 0.
    public void setAnimation(int n) {
        animIndex = n;
        frameIndex = 4;
    }

    public void setDirection(int dir, boolean animate) {
        states[0] = dir;
        if (animate) {
            setAnimation(dir & 1);
        }
    }
}
