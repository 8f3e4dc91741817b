import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public int screenWidth = 240;
    public int screenHeight = 320;
    private Image bgImage = null;
    private Image frameImage = null;
    private int waitTime;
    private int mapPixelWidth;
    private int mapEventCount = 0;
    private boolean canTrigger = true;
    private String message = "";
    private Image[] tileImages = null;
    private Image[] animationFrames = null;
    private int animStep = 0;
    private static int[][][] animationTable = null;
    private static int[][] tileMap = null;
    private Image[] spriteImages = null;
    private int[][] entries = null;
    private int entryCount = 0;
    private byte[] buffer = null;
    private int cameraX;
    private int cameraY;
    private InputStream dataStream = null;
    private InputStream dataStream2 = null;
    private int phase;
    public boolean active = true;
    private Image[] spriteImages2 = null;
    private Monster[][] actors = null;
    /**
     * Actor count per team. actors[team][0 .. count-1] are filled, and commands 29 and 31 keep the
     * rest null.
     */
    private int[] unitCounts = new int[3];
    private int[] bonusValues = new int[2];
    private int[][] battleGrid;
    private byte[][] slotData;
    private Image[] effectImages = null;
    private int gold = 0;
    private int[][] events = null;
    /**
     * Number of rows in use in events. Each row is 8 ints: type, team, index, then data.
     */
    private int cachedCount = 0;
    private boolean battleActive = true;
    private int[][] drawBuffers = null;
    private Image effectImage = null;
    private int[] damageLog = null;
    private static int[][] battleRules = null;
    public byte difficulty = 0;
    /**
     * Alpha sits in the top byte (0 to 15 in the fades) and the colour in the low 24 bits.
     */
    private int fadeColor = 0;
    public static boolean soundEnabled = true;
    /**
     * Music id per stored pack number, indexed 0 to 21.
     */
    private static int[] levelCurve = { 0, 3, 4, 5, 6, 7, 8, 8, 8, 10, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18 };
    public static long lastTick = 0L;
    public boolean shopOpen;
    public boolean bagOpen;
    public boolean battleWon;
    public boolean saveDone;
    public boolean dialogOpen;
    public boolean helpOpen;
    public boolean dirty;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Font font;
    private int fontHeight;
    public static byte[] byteTable = new byte[] { 127, 17, 57, 17, 20, 101 };
    public int lastPage;

    // Runs script commands from the current data stream. Commands that set runNext
    // go straight on to the next command; any other command ends this step.
    public final void runScript() {
        int skipLength = 0;
        int runNext = 1;
        // active stays false while commands run. Drawing commands raise it only around their own
        // repaints, and it is set back to true when the loop ends. Command 55, and command 188
        // when it returns to the menu, leave it false.
        this.active = false;
        scriptLoop:
        while (runNext != 0) {
            runNext = 0;
            int command;
            // Each operand is read with readLittleEndian as 1 or 2 bytes. The reads of every
            // command must match the script layout exactly, since one wrong width shifts every
            // command that follows.
            switch (command = readLittleEndian(this.dataStream, 1)) {
                case 1:
                    // length skipped by the conditional commands below
                    skipLength = readLittleEndian(this.dataStream, 2);
                    runNext = 1;
                    continue;
                case 16:
                    this.loadMap(readLittleEndian(this.dataStream, 1));
                    this.waitTime = 4096;
                    continue;
                case 17: {
                    int ruleIndex = readLittleEndian(this.dataStream, 1);
                    int valueAt1 = readLittleEndian(this.dataStream, 1);
                    int valueAt0 = readLittleEndian(this.dataStream, 1);
                    int valueAt2 = readLittleEndian(this.dataStream, 1);
                    int valueAt3 = readLittleEndian(this.dataStream, 2);
                    int valueAt4 = readLittleEndian(this.dataStream, 2);
                    int[] rule = battleRules[ruleIndex];
                    // Fields come in stream order rule[1], rule[0], rule[2], then rule[3] and
                    // rule[4] as 2-byte values.
                    rule[1] = valueAt1;
                    rule[0] = valueAt0;
                    rule[2] = valueAt2;
                    rule[3] = valueAt3;
                    rule[4] = valueAt4;
                    runNext = 1;
                    continue;
                }
                case 18: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int kind = readLittleEndian(this.dataStream, 1);
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    int style = readLittleEndian(this.dataStream, 1);
                    String name = this.readString(this.dataStream);
                    int variant = readLittleEndian(this.dataStream, 1);
                    // Actors are appended at unitCounts[team]; team must be 0, 1 or 2, the size of
                    // unitCounts.
                    this.actors[team][this.unitCounts[team]] = new Monster(this, team, kind, x, y, style, variant, name, this.spriteImages2);
                    this.unitCounts[team]++;
                    continue;
                }
                case 19: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int stateIndex = readLittleEndian(this.dataStream, 1);
                    int value = readLittleEndian(this.dataStream, 2);
                    this.actors[team][index].states[stateIndex] = value;
                    // Only state 0 is pushed to setDirection; other states are stored as they are.
                    if (stateIndex == 0) {
                        this.actors[team][index].setDirection(this.actors[team][index].states[0], true);
                    }
                    continue;
                }
                case 20:
                    if (this.dataStream2 != null) {
                        // Only one caller stream is held, so a second command 101 before this 20
                        // overwrites dataStream2.
                        this.dataStream = this.dataStream2;
                        this.dataStream2 = null;
                        continue;
                    }
                    try {
                        this.dataStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.dataStream = null;
                    // End of the outermost script: the stream is closed and cleared, and phase
                    // becomes 3.
                    this.phase = 3;
                    continue;
                case 21: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    String text = this.readString(this.dataStream);
                    Monster speaker;
                    // A team or index of 255 means the text has no speaker.
                    if (team != 255 && index != 255) {
                        speaker = this.actors[team][index];
                    } else {
                        speaker = null;
                    }
                    int offset = 0;
                    do {
                        int previousOffset = offset;
                        String previousText = text;
                        // The returned offset is taken as relative to the text just passed in. The
                        // loop ends once it reaches that text's length.
                        text = text.substring(offset);
                        // The box is two lines plus 17 px high and ends 19 px above the bottom.
                        // With a 16 px font and a 240x320 screen, it is 49 high at y = 320 - 49 -
                        // 19 = 252, and 236 wide from x = 2.
                        offset = this.showDialog(text, 2, this.screenHeight - (this.font.getHeight() * 2 + 17) + 6 + 5 - 16 - 14, this.screenWidth - 4,
                                this.font.getHeight() * 2 + 17, speaker);
                        // A lastPage of -7 opens the exit menu, and confirming it abandons the
                        // rest of this text.
                        if (this.lastPage == -7) {
                            if (this.showExitMenu()) {
                                break;
                            }
                            // show the same page again
                            offset = previousOffset;
                            text = previousText;
                        }
                        this.active = true;
                        this.repaint(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                        this.serviceRepaints();
                        this.active = false;
                    } while (offset < text.length());
                    continue;
                }
                case 22: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    // The event is appended as type 259 with team, index and x, y; cachedCount is
                    // the number of rows in use.
                    int[] event = this.events[this.cachedCount];
                    event[0] = 259;
                    event[1] = team;
                    event[2] = index;
                    event[3] = x;
                    event[4] = y;
                    this.cachedCount++;
                    continue;
                }
                case 23:
                    this.phase = 4;
                    continue;
                case 24: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int animation = readLittleEndian(this.dataStream, 1);
                    int mode = readLittleEndian(this.dataStream, 1);
                    int[] event = this.events[this.cachedCount];
                    // Mode 0 queues type 257 and any other mode 513; the animation is also set on
                    // the actor at once.
                    if (mode == 0) {
                        event[0] = 257;
                    } else {
                        event[0] = 513;
                    }
                    event[1] = team;
                    event[2] = index;
                    event[3] = animation;
                    this.actors[team][index].setAnimation(animation);
                    this.cachedCount++;
                    continue;
                }
                case 25:
                    this.bonusValues[0] = readLittleEndian(this.dataStream, 1);
                    this.bonusValues[1] = readLittleEndian(this.dataStream, 1);
                    this.updateCamera();
                    continue;
                case 26: {
                    int battleFlag = readLittleEndian(this.dataStream, 1);
                    int startX = readLittleEndian(this.dataStream, 2);
                    int startY = readLittleEndian(this.dataStream, 2);
                    if (battleFlag == 1) {
                        this.battleActive = true;
                    } else {
                        this.battleActive = false;
                    }
                    this.initLevel();
                    // The start position is stored after initLevel, so it replaces any camera
                    // position initLevel sets.
                    this.cameraX = startX;
                    this.cameraY = startY;
                    this.phase = 2;
                    continue;
                }
                case 27: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    byte flag = (byte) readLittleEndian(this.dataStream, 1);
                    Monster monster = this.actors[team][index];
                    // flags records one byte per command at index tick, so tick is the count of
                    // recorded flags. Commands 47 and 48 rely on that.
                    monster.flags[monster.tick] = flag;
                    monster.tick++;
                    runNext = 1;
                    continue;
                }
                case 28:
                    this.addEvent(readLittleEndian(this.dataStream, 1), readLittleEndian(this.dataStream, 1));
                    runNext = 1;
                    continue;
                case 29: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    // Later actors shift down one place, so their indices drop by one. Rows
                    // already queued in events still hold the old indices.
                    for (int i = index; i < this.unitCounts[team] - 1; i++) {
                        this.actors[team][i] = this.actors[team][i + 1];
                    }
                    // The freed last slot is nulled, so actors[team] past unitCounts[team] stays
                    // null.
                    this.actors[team][this.unitCounts[team] - 1] = null;
                    this.unitCounts[team]--;
                    continue;
                }
                case 30:
                    this.reduceEvent(readLittleEndian(this.dataStream, 1), readLittleEndian(this.dataStream, 1));
                    runNext = 1;
                    continue;
                case 31: {
                    int team = readLittleEndian(this.dataStream, 1);
                    for (int i = 0; i < this.unitCounts[team]; i++) {
                        this.actors[team][i] = null;
                    }
                    this.unitCounts[team] = 0;
                    continue;
                }
                case 32: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int amount = readLittleEndian(this.dataStream, 2);
                    this.damageLog[counter] += amount;
                    runNext = 1;
                    continue;
                }
                case 33: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int amount = readLittleEndian(this.dataStream, 2);
                    this.damageLog[counter] -= amount;
                    runNext = 1;
                    continue;
                }
                case 34: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int limit = readLittleEndian(this.dataStream, 2);
                    // The guarded block is skipLength bytes long. It runs only when the counter is
                    // above the limit; otherwise it is skipped.
                    if (this.damageLog[counter] <= limit) {
                        try {
                            this.dataStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 35: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int limit = readLittleEndian(this.dataStream, 2);
                    // The guarded block runs only when the counter is below the limit.
                    if (this.damageLog[counter] >= limit) {
                        try {
                            this.dataStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 36: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int value = readLittleEndian(this.dataStream, 2);
                    this.damageLog[counter] = value;
                    runNext = 1;
                    continue;
                }
                case 37: {
                    int effect = readLittleEndian(this.dataStream, 1);
                    int frameCount = readLittleEndian(this.dataStream, 1);
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    int[] screenPos = this.isoToScreen(new int[] { x, y });
                    this.effectImage = this.effectImages[effect];
                    int[] drawData = this.drawBuffers[0];
                    drawData[0] = 2;
                    drawData[1] = 0;
                    drawData[2] = frameCount;
                    // The effect image is a horizontal strip of frameCount equal frames, so
                    // frameCount must be at least 1. A 96 px strip with 4 frames gives 24 px
                    // frames.
                    drawData[3] = this.effectImage.getWidth() / frameCount;
                    drawData[4] = this.effectImage.getHeight();
                    drawData[5] = 0;
                    drawData[10] = 18;
                    drawData[6] = screenPos[0] - 6;
                    // The effect's bottom edge sits 6 px below the tile's screen point, and its
                    // left edge 6 px left of it.
                    drawData[7] = screenPos[1] + 6 - drawData[4];
                    // [8] and [9] keep the fixed place on screen while [6] moves.
                    drawData[8] = drawData[6];
                    drawData[9] = drawData[7];
                    this.active = true;
                    for (int frame = 0; frame < frameCount; frame++) {
                        this.repaint();
                        this.serviceRepaints();
                        // Each repaint moves the strip's x one frame width left: start, start -
                        // 24, start - 48 for 24 px frames.
                        drawData[6] -= drawData[3];
                    }
                    this.active = false;
                    drawData[0] = 0;
                    this.effectImage = null;
                    continue;
                }
                case 38: {
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    int sprite = readLittleEndian(this.dataStream, 1);
                    int[] entry = this.entries[this.entryCount];
                    entry[0] = x;
                    entry[1] = y;
                    entry[3] = sprite;
                    // Each sprite image is loaded once per index and reused until command 188
                    // clears it.
                    if (this.spriteImages[sprite] == null) {
                        this.spriteImages[sprite] = this.loadImage(131074, sprite);
                    }
                    this.entryCount++;
                    continue;
                }
                case 39: {
                    int removed = readLittleEndian(this.dataStream, 1);
                    for (int i = removed; i < this.entryCount - 1; i++) {
                        // Row contents are copied rather than rows moved, so every entries row
                        // stays its own array. The last row keeps stale values but lies outside
                        // entryCount.
                        System.arraycopy(this.entries[i + 1], 0, this.entries[i], 0, 4);
                    }
                    this.entryCount--;
                    continue;
                }
                case 40:
                    this.initUnitStats(readLittleEndian(this.dataStream, 1), readLittleEndian(this.dataStream, 1));
                    runNext = 1;
                    continue;
                case 41: {
                    // fade out
                    int color = this.fadeColor & 0xffffff;
                    // The alpha is the top byte of fadeColor, 0 to 15 in these fades. After
                    // command 42 it is 15, so the fade out draws 15, 12, 9, 6 and 3, then clears
                    // fadeColor.
                    int alpha = this.fadeColor >> 24;
                    this.active = true;
                    while (alpha > 1) {
                        this.fadeColor = alpha << 24 | color;
                        alpha -= 3;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    this.active = false;
                    this.fadeColor = 0;
                    continue;
                }
                case 42: {
                    // fade in to black, white or green
                    int fadeMode = readLittleEndian(this.dataStream, 1);
                    int color = 0;
                    int alpha = 0;
                    // Any other mode keeps color 0, the same as mode 0.
                    switch (fadeMode) {
                        case 0:
                            color = 0;
                            break;
                        case 1:
                            color = 16777215;
                            break;
                        case 2:
                            color = 3840;
                            break;
                        default:
                            break;
                    }
                    this.fadeColor = color;
                    this.active = true;
                    // Alpha goes 0, 3, 6, 9, 12, 15, and fadeColor is left at alpha 15 for command
                    // 41 to start from. runNext is set, so the next command runs with the screen
                    // still covered.
                    while (alpha <= 15) {
                        this.fadeColor = alpha << 24 | color;
                        alpha += 3;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    this.active = false;
                    runNext = 1;
                    continue;
                }
                case 43: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    Monster monster = this.actors[team][index];
                    monster.spawnPos[0] = x;
                    monster.spawnPos[1] = y;
                    // position is recomputed from spawnPos with isoToScreen.
                    monster.position = this.isoToScreen(monster.spawnPos);
                    continue;
                }
                case 44: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    Monster monster = this.actors[team][index];
                    monster.setDirection(monster.states[0], true);
                    // drop all pending events of this monster
                    for (int i = 0; i < this.cachedCount; i++) {
                        int[] event = this.events[i];
                        if (event[1] == team && event[2] == index) {
                            for (int j = i; j < this.cachedCount - 1; j++) {
                                System.arraycopy(this.events[j + 1], 0, this.events[j], 0, 8);
                            }
                            // The row just shifted into i has not been checked yet, so i steps
                            // back to test it. Each event row copies 8 ints.
                            i--;
                            this.cachedCount--;
                        }
                    }
                    continue;
                }
                case 45: {
                    int ruleIndex = readLittleEndian(this.dataStream, 1);
                    if (ruleIndex == 255) {
                        // 255 clears field 1 of all ten rules, so battleRules must hold at least
                        // 10 rows.
                        for (int i = 0; i < 10; i++) {
                            battleRules[i][1] = 0;
                        }
                        continue;
                    }
                    battleRules[ruleIndex][1] = 0;
                    continue;
                }
                case 46: {
                    int counter = readLittleEndian(this.dataStream, 1);
                    int value = readLittleEndian(this.dataStream, 2);
                    // The guarded block runs only when the counter equals value exactly.
                    if (this.damageLog[counter] != value) {
                        try {
                            this.dataStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 47: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int slot = readLittleEndian(this.dataStream, 1);
                    Monster monster = this.actors[team][index];
                    // States 2 to 17 and the recorded flags are copied into the slot, not shared,
                    // so later changes to the monster leave the slot as it is. States 0 and 1 are
                    // not saved.
                    System.arraycopy(monster.states, 2, this.battleGrid[slot], 2, 16);
                    this.slotData[slot] = null;
                    // With no recorded flags the slot holds null, and command 48 then sets tick to
                    // 0.
                    if (monster.tick > 0) {
                        this.slotData[slot] = new byte[monster.tick];
                        System.arraycopy(monster.flags, 0, this.slotData[slot], 0, monster.tick);
                    }
                    runNext = 1;
                    continue;
                }
                case 48: {
                    int team = readLittleEndian(this.dataStream, 1);
                    int index = readLittleEndian(this.dataStream, 1);
                    int slot = readLittleEndian(this.dataStream, 1);
                    Monster monster = this.actors[team][index];
                    // Only states 2 to 17 are restored; states 0 and 1 keep their current values.
                    System.arraycopy(this.battleGrid[slot], 2, monster.states, 2, 16);
                    if (this.slotData[slot] != null) {
                        monster.tick = this.slotData[slot].length;
                        System.arraycopy(this.slotData[slot], 0, monster.flags, 0, monster.tick);
                    } else {
                        monster.tick = 0;
                    }
                    runNext = 1;
                    continue;
                }
                case 49: {
                    int amount = readLittleEndian(this.dataStream, 2);
                    this.gold += amount;
                    runNext = 1;
                    continue;
                }
                case 50:
                    this.message = this.readString(this.dataStream);
                    this.canTrigger = false;
                    runNext = 1;
                    continue;
                case 51:
                    this.canTrigger = true;
                    this.message = "";
                    runNext = 1;
                    continue;
                case 52: {
                    int entryIndex = readLittleEndian(this.dataStream, 1);
                    int x = readLittleEndian(this.dataStream, 2);
                    int y = readLittleEndian(this.dataStream, 2);
                    int[] entry = this.entries[entryIndex];
                    entry[0] = x;
                    entry[1] = y;
                    continue;
                }
                case 53: {
                    int soundId = readLittleEndian(this.dataStream, 1);
                    System.out.println("soundID = " + soundId);
                    int currentPack = this.getStoredVersion();
                    // The track comes from levelCurve by stored pack number, which must be 0 to
                    // 21.
                    System.out.println("CurRcNo = " + currentPack + " SOUND_STORY = " + levelCurve[currentPack]);
                    if (soundEnabled) {
                        this.playMusic(levelCurve[currentPack]);
                    }
                    continue;
                }
                case 54:
                    if (soundEnabled) {
                        this.stopMusic();
                    }
                    continue;
                case 55:
                    this.showTitle(this.readString(this.dataStream));
                    // This command leaves runScript at once, with active still false.
                    this.returnToMenu();
                    return;
                case 100:
                    // The current stream is replaced by the new script; dataStream2 is kept.
                    this.dataStream = this.openResource(327939, readLittleEndian(this.dataStream, 1));
                    runNext = 1;
                    continue;
                case 101: {
                    // call a sub-script; command 20 returns to the current one
                    InputStream stream = this.openResource(327939, readLittleEndian(this.dataStream, 1));
                    this.dataStream2 = this.dataStream;
                    this.dataStream = stream;
                    runNext = 1;
                    continue;
                }
                case 188: {
                    int packNo = readLittleEndian(this.dataStream, 1);
                    System.out.println("RcNo = " + packNo);
                    // Only packs 2 and up offer to save first, and only answer 0 saves. On a
                    // 240x320 screen the box is at (30, 160) and 180 wide; with fontHeight 16 it
                    // is 48 high.
                    if (packNo >= 2 && this.showChoice(new String[] { "\u5132\u5b58\u9032\u5ea6", "\u4e0d\u5132\u5b58\u9032\u5ea6" },
                            this.screenWidth / 8, this.screenHeight / 2, this.screenWidth * 3 / 4, (this.fontHeight + 6) * 2 + 4) == 0) {
                        this.active = true;
                        if (this.save(packNo) != 0) {
                            this.showTitle("\u5b58\u6a94\u5931\u6557");
                        } else {
                            this.showTitle("\u5b58\u6a94\u6210\u529f");
                        }
                        this.active = false;
                    }
                    // Cached images from the index in byteTable[2] onward are dropped, and
                    // animationTable is cleared, before unpacking. Sprites come back through the
                    // null check in command 38.
                    for (int i = byteTable[2]; i < this.spriteImages.length; i++) {
                        this.spriteImages[i] = null;
                    }
                    animationTable = null;
                    for (int i = byteTable[1]; i < this.spriteImages2.length; i++) {
                        this.spriteImages2[i] = null;
                    }
                    this.canTrigger = true;
                    System.gc();
                    while (true) {
                        int result;
                        if ((result = this.unpackResourcePack(packNo)) == 0) {
                            // continue scriptLoop re-tests runNext, which is still 0 here, so a
                            // successful unpack ends this step instead of running the next
                            // command.
                            continue scriptLoop;
                        }
                        // Codes -1, 1 and 2 get their own message; any other failure code gets a
                        // general one.
                        switch (result) {
                            case -1:
                                this.showTitle("\u9023\u63a5\u4f3a\u670d\u5668\u5931\u6557\uff01\u8acb\u518d\u8a66\u4e00\u6b21");
                                break;
                            case 1:
                                this.showTitle("\u7db2\u8def\u4e0d\u7a69\u5b9a\uff0c\u8acb\u591a\u8a66\u5e7e\u6b21.");
                                break;
                            case 2:
                                this.showTitle("\u60a8\u7684\u624b\u6a5f\u5269\u9918\u5b58\u5132\u7a7a\u9593\u5c0f\u65bc20K,\u7121\u6cd5\u4fdd\u5b58\u8cc7\u6e90\u5305,\u8acb\u9810\u755920K\u7a7a\u9593.");
                                break;
                            default:
                                this.showTitle("\u4fdd\u5b58\u4e0b\u8f09\u8cc7\u6e90\u5305\u51fa\u932f\uff0c\u8acb\u518d\u8a66\u4e00\u6b21");
                                break;
                        }
                        // Choice 1 leaves for the menu; any other answer retries the same pack.
                        if (this.showChoice(new String[] { "\u518d\u4e0b\u8f09\u4e00\u6b21", "\u9000\u51fa\u904a\u6232" }, 31, 41, 114, 102) == 1) {
                            this.returnToMenu();
                            return;
                        }
                    }
                }
                // 189 and 190 take no operands and only end this step.
                case 189:
                case 190:
                    continue;
                default:
                    // Unknown commands end the step without reading operands, so any operand bytes
                    // are read as commands by the next call.
                    System.err.println("Unknown script command : " + command);
                    continue;
            }
        }
        this.active = true;
    }

    // Follows the key sequence 1, 9, 8, 5, 0; a final 2 then downloads the next
    // resource pack, a final 3 raises the stats of the player's units.
    public final void handleKey2(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                if (this.saveDone) {
                    this.saveDone = false;
                    this.dialogOpen = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM1:
                // 1 always starts the sequence again, from any point.
                this.shopOpen = true;
                return;
            case Canvas.KEY_NUM2:
                // After 0, dialogOpen turns into helpOpen and is acted on in the same press.
                if (this.dialogOpen) {
                    this.dialogOpen = false;
                    this.helpOpen = true;
                }
                if (this.helpOpen) {
                    int currentPack = this.getStoredVersion();
                    this.showLoading("\u4e0b\u8f09\u8cc7\u6e90\u5305" + (currentPack + 1));
                    // Downloads the pack after the stored one, then clears every sequence flag.
                    this.retryDownload(currentPack + 1);
                    this.shopOpen = false;
                    this.bagOpen = false;
                    this.battleWon = false;
                    this.saveDone = false;
                    this.dialogOpen = false;
                    this.helpOpen = false;
                    this.dirty = false;
                    return;
                }
                break;
            case Canvas.KEY_NUM3:
                if (this.dialogOpen) {
                    this.dialogOpen = false;
                    this.dirty = true;
                }
                if (this.dirty) {
                    // The flags are cleared inside the unit loop. With no team-0 units dirty stays
                    // set, and a later 3 applies the boost.
                    for (int unit = 0; unit < this.unitCounts[0]; unit++) {
                        // For each unit, states 6 to 9 gain 500 and states 2 and 3 gain 200, and
                        // one title is shown.
                        for (int stat = 6; stat < 10; stat++) {
                            this.actors[0][unit].states[stat] += 500;
                        }
                        this.actors[0][unit].states[2] += 200;
                        this.actors[0][unit].states[3] += 200;
                        this.showTitle(this.actors[0][unit].displayName + " \u63d0\u5347\u5c6c\u6027\uff01");
                        this.shopOpen = false;
                        this.bagOpen = false;
                        this.battleWon = false;
                        this.saveDone = false;
                        this.dialogOpen = false;
                        this.helpOpen = false;
                        this.dirty = false;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
                if (this.battleWon) {
                    this.battleWon = false;
                    this.saveDone = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM8:
                if (this.bagOpen) {
                    this.bagOpen = false;
                    this.battleWon = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM9:
                // Each later key advances only from the step before it. A key that does not match
                // never resets the sequence, so 1, 9, 4, 8 still counts.
                if (this.shopOpen) {
                    this.shopOpen = false;
                    this.bagOpen = true;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
