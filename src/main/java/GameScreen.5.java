import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: returning to the menu, resetting a battle round, advancing turns,
// painting the character and status panels, and handling dialog keys.
public final class GameScreen extends FullCanvas implements Runnable {
    public int   screenWidth = 240, screenHeight = 320;
    private Image bgImage    = null;
    private Image frameImage = null;
    /**
     * Bit layout: the low byte is the battle sub-state, 0x0f00 is the side whose turn it is, and
     * 0xf000 is the screen mode (resetRound writes 0x1000; returnToMenu and closing the title
     * write 0x3000).
     */
    private int   stateFlags;
    public static int counter  = 0;
    private int   mapPixelWidth;
    private Image[]       animationFrames = null;
    private Image         cursorImage     = null;
    private int[]         boundsBuffer    = new int[4];
    private int           animStep        = 0;
    private static int[][][] animationTable  = null;
    private static int[][] tileMap          = null;
    private Image[]        spriteImages     = null;
    private int            animTimer        = 0;
    private int            actionIndex      = 0;
    private int[][]        entries          = null;
    private byte[]         buffer           = null;
    private int            cameraX;
    private InputStream    dataStream       = null;
    private InputStream    dataStream2      = null;
    private int            phase;
    public  boolean        active           = true;
    /**
     * Indexed [side][slot]: side 0 is the party, side 1 the enemies, and side 2 a list compacted
     * in resetRound. unitCounts holds how many slots of each side are filled.
     */
    private Monster[][]    actors = null;
    private int[]         unitCounts   = new int[3];
    private int           activeFighter;
    private int           activeGroup;
    private Image         backImage    = null;
    private int           cursorX      = 0;
    private boolean       battleActive = true;
    private int           dialogState  = 0;
    private int           fadeAlpha    = 0, fadeMax = 0;
    private byte[][]      eventData = null;
    private Image         logoImage = null;
    private boolean       canEscape = false;
    private int           removeIndex = 0;
    public static boolean soundEnabled = true;
    /**
     * Passed to playMusic in resetRound and indexed by getStoredVersion().
     */
    private static int[]  levelCurve   = {0, 3, 4, 5, 6, 7, 8, 8, 8, 10, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18};
    public static byte fontStyle     = 0;
    public static long lastTick      = 0L;
    public  Image    titleBgImage;
    public  int      cursorPosition   = 0;
    public  Image[]  menuImages;
    public  int      cursorMode  = 0;
    public  Image    stateImage;
    public  Image[]  birdFrames = null;
    public  Image    titleImage = null;
    public  int      chapter    = 1, act = 1, birdX = 0,frameIndex = 0, blinkTimer = 0, animPhase = 0;
    /**
     * Bird frame sequence for the title screen; after the first pass it repeats from index 3.
     */
    public  int[]    frameMap   = {0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3};
    public  int      level, eventIndex;
    private int      dialogState2 = 0;
    private Font fontDefault;
    private int    fontHeight;
    private Monster currentEntity;

    public final void returnToMenu() {
        // dataStream is set to null afterwards whether or not close throws.
        if (dataStream != null) {
            try { dataStream.close(); } catch (Exception err) { err.printStackTrace(); }
        }
        dataStream = null;
        phase      = 3;
        showLoading("返回開始菜單...");
        clearMapData(true);
        cursorPosition = 0;
        // 0x3000 is the same mode value that handleKey sets when the title screen is dismissed.
        stateFlags = 12288;
        active     = true;
    }
    public final void resetRound() {
        // 0x1000 with the side and sub-state bits clear, so the party acts first, starting in the
        // command menu.
        stateFlags = 4096;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < unitCounts[side]; i++) {
                Monster unit;
                (unit = actors[side][i]).position   = isoToScreen(unit.spawnPos);
                unit.scale = 0;
                unit.states[0] = unit.index;
                unit.setAnimation(unit.states[0] & 1);
            }
        }

        // The enemies are dropped after the loop above has reset them, which leaves unitCounts[1]
        // at 0.
        for (int side = 0; side < unitCounts[1]; side++) {
            actors[1][side] = null;
        }
        unitCounts[1] = 0;
        // Removes the entry at removeIndex by shifting later entries left one slot and nulling the
        // freed last slot; removeIndex must be below unitCounts[2].
        if (canEscape) {
            for (int i = removeIndex; i < unitCounts[2] - 1; i++)
                actors[2][i] = actors[2][i + 1];
            actors[2][unitCounts[2] - 1] = null;
            unitCounts[2]--;
            animTimer--;
        }

        canEscape      = false;
        updateCamera();
        activeFighter = 0;
        stopMusic();
        // levelCurve has 22 entries, so getStoredVersion() must return a value from 0 to 21.
        if (soundEnabled) playMusic(levelCurve[getStoredVersion()]);
        dialogState2 = 0;
        System.gc();
    }

    public final void advanceTurn() {
        cursorMode = 0;

        int group  = 0,
            member = 0;
        // Clears the low-byte sub-state while keeping the side and mode bits.
        stateFlags &= 0xff00;
        stateFlags |= 0;
        cursorX = 0;
        // bits 0x0f00 of stateFlags select the side whose turn it is (0 = party, 0x100 = enemies)
        switch (stateFlags & 0xf00) {
            case 0:
                activeFighter++;
                group      = 0;
                member     = activeFighter;
                // Once every party member has acted, the turn passes to enemy 0, so member is
                // taken from the just-reset activeGroup.
                if (activeFighter >= unitCounts[0]) {
                    activeGroup = 0;

                    stateFlags &= 0xf0ff;
                    stateFlags |= 0x100;
                    group      = 1;
                    member     = activeGroup;
                }
                break;
            case 256:
                activeGroup++;
                group      = 1;
                member     = activeGroup;
                if (activeGroup >= unitCounts[1]) {
                    activeFighter = 0;

                    // Masking with 0xf000 drops the side bits, which hands the turn back to the
                    // party with sub-state 0.
                    stateFlags &= 0xf000;
                    stateFlags |= 0;
                    group      = 0;
                    member     = activeFighter;
                }
                break;
        }
        // skip units that are dead
        if (actors[group][member].scale == 256) {
            // Recurses once per dead unit, so at least one unit across both sides must have a
            // scale other than 256 for this to return.
            advanceTurn();
        }
    }

    public final void paintCharacters(Graphics graphics) {
        for (int side = 0; side <= 1; side++) {
            // Slot 2 is drawn first, then slot 0, then slot 1, so slot 1 ends up on top where
            // sprites overlap. Units with scale 256 are not drawn.
            if (unitCounts[side] >= 3 && actors[side][2].scale != 256) {
                switch (side) {
                    case 0:
                        actors[side][2].draw(graphics, -10, 10);
                        break;
                    case 1:
                    case 2:
                        actors[side][2].draw(graphics, -5, -5);
                        break;
                }
            }
            if (unitCounts[side] >= 1 && actors[side][0].scale != 256) {
                switch (side) {
                    case 0:
                        actors[side][0].draw(graphics, -10, 10);
                        break;
                    case 1:
                    case 2:
                        actors[side][0].draw(graphics, -5, -5);
                        break;
                }
            }
            if (unitCounts[side] >= 2 && actors[side][1].scale != 256) {
                switch (side) {
                    case 0:
                        actors[side][1].draw(graphics, -10, 10);
                        break;
                    case 1:
                    case 2:
                        actors[side][1].draw(graphics, -5, -5);
                        break;
                }
            }
        }
        if ((stateFlags & 0xf00) == 0) {
            // Only on the party's turn. Sub-state 0 is the command menu; sub-state 1 blinks the
            // marker over enemy activeGroup on every other counter tick.
            switch (stateFlags & 0xff) {
                case 0:
                    paintStatusPanel(graphics);
                    drawMenu(graphics, 5);
                    return;
                case 1:
                    Monster unit = actors[1][activeGroup];
                    if (counter % 2 == 0) {
                        graphics.drawImage(backImage, unit.position[0] + 3, unit.position[1] - unit.maxBounds[1] - backImage.getHeight() - 3 + 16, 0);
                    }
                    drawMenu(graphics, 2);
                    break;
            }
        }
    }
    public final void paintStatusPanel(Graphics graphics) {
        Monster fighter = actors[0][activeFighter];
        graphics.drawImage(backImage, fighter.position[0] + 3 + 5, fighter.position[1] - fighter.maxBounds[1] - backImage.getHeight() - 3 + 16 - 9, 0);

        graphics.setColor(16777215);
        // Four x,y pairs, one per command icon. Normal icons are at even indices of menuImages,
        // and each highlighted icon is at the odd index after its normal one.
        int[] iconPositions =
            {36, 176, 55, 186, 36, 195, 17, 186};
        for (int slot = 0; slot <= 3; slot++) {
            graphics.drawImage(menuImages[slot * 2], iconPositions[slot * 2], iconPositions[slot * 2 + 1] + 10, 0);
        }

        // cursorMode is used directly as an offset into the x,y pairs and into menuImages, so it
        // has to be even: cursorMode 2 draws the highlighted icon menuImages[3] at (55, 196).
        graphics.drawImage(menuImages[cursorMode + 1], iconPositions[cursorMode], iconPositions[cursorMode + 1] + 10, 0);

        if (stateImage == null) {
            stateImage = createImageRetry("/state.png");
        }

        graphics.setColor(10256988);

        graphics.drawImage(stateImage, 114, 185, 0);
        fighter.drawAt(graphics, 126, 216);

        graphics.setColor(16777215);
        graphics.drawString("" + fighter.states[2] + "/" + fighter.states[3], 141, 196, 0);

        graphics.setColor(65535);
        graphics.drawString("" + fighter.states[4] + "/" + fighter.states[5], 141, 189 + (fontHeight - 1) - 2 + 10, 0);
    }

    public final void handleKey(int key) {
        switch (dialogState) {
            case 1:
            case 2:
                // These are the Nokia FullCanvas codes: -1 to -4 are the arrow keys, -5 is select,
                // and -6 and -7 are the left and right soft keys. Any of them closes the dialog,
                // and the last key is kept in fadeAlpha either way.
                if (key == -6 || key == -7 || key == -3 || key == -4 || key == -1 || key == -2 || key == -5) {
                    dialogState = 0;
                }
                fadeAlpha = key;
                return;
            case 3:
            case 4:
                switch (key) {
                    case -5:
                    case -6:
                    case -7:
                        dialogState = 0;
                        // The right soft key cancels with -1; select and the left soft key leave
                        // fadeAlpha on the chosen row.
                        if (key == -7) fadeAlpha = -1;
                        return;
                    case -1:
                    // 50 and 56 are the '2' and '8' number keys, which act as up and down.
                    case 50:
                        fadeAlpha--;
                        if (fadeAlpha < 0) fadeAlpha = 0;
                        return;
                    case -2:
                    case 56:
                        fadeAlpha++;
                        if (fadeAlpha >= fadeMax) fadeAlpha = fadeMax - 1;
                        return;
                }
                return;
            case 5:
                // Only the soft keys close this page, unlike dialog 1, which also closes on the
                // arrows and select.
                if (key == -6 || key == -7) {
                    dialogState = 0;
                    return;
                } return;
            case 16:
                // Any key other than 0 dismisses the title screen.
                if (key != 0) {
                    dialogState = 0;
                    stateFlags = 12288;
                }
                break;
        }
    }

    public final void paintMenu2(Graphics graphics) {
        String spare1 = "";
        Monster unit = actors[0][activeFighter];
        switch (dialogState) {
            case 1:
            case 5:
                drawFrame(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(unit.displayName, 6, 6 + bgImage.getHeight(), 0);
                spare1 = "";
                // Only scale 0 and 256 have labels; any other value leaves the label empty.
                switch (unit.scale) {
                    case 0:
                        spare1 = "正常";
                        break;
                    case 256:
                        spare1 = "死亡";
                        break;
                }
                graphics.drawString(spare1, screenWidth - fontDefault.stringWidth(spare1) - 2, 6 + bgImage.getHeight(), 0);

                unit.drawAt(graphics, 12 + unit.maxBounds[0], (fontHeight + 10) + unit.maxBounds[1] + bgImage.getHeight());

                int leftX = (screenWidth / 3) - 10;
                int row1  = fontHeight + 6;
   // The figure after the slash is calcDamage(50, null, null, level), with the level taken from
   // states[13].
   graphics.drawString(new StringBuffer().append("經驗 ").append(unit.states[12]).append("/").append(calcDamage(50, null, null, actors[0][activeFighter].states[13])).toString(), leftX, row1 + bgImage.getHeight(), 0);
                int row2 = row1 + (fontHeight + 4);
                graphics.drawString(new StringBuffer().append("體力 ").append(unit.states[2]).append("/").append(unit.states[3]).toString(), leftX, row2 + bgImage.getHeight(), 0);
                int row3 = row2 + (fontHeight + 3);
                graphics.drawString(new StringBuffer().append("真氣 ").append(unit.states[4]).append("/").append(unit.states[5]).toString(), leftX, row3 + bgImage.getHeight(), 0);
                int row4 = row3 + (fontHeight + 3);
                graphics.drawString(new StringBuffer().append("武術 ").append(unit.states[6]).toString(), 6, row4 + bgImage.getHeight(), 0);
                int midX = screenWidth / 2;
                graphics.drawString(new StringBuffer().append("體質 ").append(unit.states[8]).toString(), midX, row4 + bgImage.getHeight(), 0);
                int row5 = row4 + (fontHeight + 3);
                graphics.drawString(new StringBuffer().append("靈力 ").append(unit.states[7]).toString(), 6, row5 + bgImage.getHeight(), 0);
                int midX2 = screenWidth / 2;
                graphics.drawString(new StringBuffer().append("吉運 ").append(unit.states[10]).toString(), midX2, row5 + bgImage.getHeight(), 0);
                int row6 = row5 + (fontHeight + 3);
                graphics.drawString(new StringBuffer().append("身法 ").append(unit.states[9]).toString(), 6, row6 + bgImage.getHeight(), 0);
                int midX3 = screenWidth / 2;
                graphics.drawString(new StringBuffer().append("等級 ").append(unit.states[13]).toString(), midX3, row6 + bgImage.getHeight(), 0);

                // Only dialog 1 shows the key hint; dialog 5 shares this page without it.
                if (dialogState == 1) {
                    graphics.drawString("左右:狀態   上下:角色", 6, screenHeight - fontHeight - 3 - frameImage.getHeight() + 2, 0);

                    graphics.drawString("返回", screenWidth - fontDefault.stringWidth("返回") - 2 - 2, screenHeight - fontHeight - 3 - frameImage.getHeight() + 2, 0);
                }
                return;
            case 2:
                int pad = 0;
                drawFrame(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(unit.displayName, 6, 6 + bgImage.getHeight(), 0);

                unit.drawAt(graphics, 12 + unit.maxBounds[0], (fontHeight + 10) + unit.maxBounds[1] + bgImage.getHeight());

                leftX = (screenWidth / 3) - 6;
                int    headIndex;
                // A negative index in states[14] to states[17] means that slot is empty and shows
                // 空; otherwise the name comes from readString table 4.
                String headName = (headIndex = unit.states[14]) >= 0 ? readString(4, headIndex) : "空";
                graphics.drawString(new StringBuffer().append("頭戴 ").append(headName).toString(), leftX, 20 + bgImage.getHeight(), 0);
                int bodyRow = 20 + (fontHeight + 5);
                int    bodyIndex;
                String bodyName = (bodyIndex = unit.states[15]) >= 0 ? readString(4, bodyIndex) : "空";
                graphics.drawString(new StringBuffer().append("身穿").append(bodyName).toString(), leftX, bodyRow + bgImage.getHeight(), 0);
                int handRow = bodyRow + (fontHeight + 5);
                int    handIndex;
                String handName = (handIndex = unit.states[16]) >= 0 ? readString(4, handIndex) : "空";
                graphics.drawString(new StringBuffer().append("手持 ").append(handName).toString(), leftX, handRow + bgImage.getHeight(), 0);
                int capeRow = handRow + (fontHeight + 5);
                int    capeIndex;
                String capeName = (capeIndex = unit.states[17]) >= 0 ? readString(4, capeIndex) : "空";
                graphics.drawString(new StringBuffer().append("佩帶 ").append(capeName).toString(), leftX, capeRow + bgImage.getHeight(), 0);

                graphics.drawString("左右:狀態   上下:角色", 6, screenHeight - fontHeight - 3 - frameImage.getHeight(), 0);

                graphics.drawString("返回", screenWidth - fontDefault.stringWidth("返回") - 2 - 2, screenHeight - fontHeight - 3 - frameImage.getHeight(), 0);
                return;
            case 3:
                int screenW = screenWidth;
                pad         = 0;
                // The skill count comes from unit.variant and the skill ids from unit.flags, so
                // flags needs at least variant entries.
                fadeMax     = unit.variant;
                int start, end;
                // At most seven rows are shown, and once fadeAlpha reaches 6 the selected row
                // stays on the seventh; with fadeAlpha 9 and fadeMax 12, rows 3 to 9 are listed.
                if (fadeAlpha >= 6) {
                    start = fadeAlpha - 6;
                } else {
                    start = 0;
                }
                if (start + 7 >= fadeMax) {
                    end = fadeMax;
                } else {
                    end = start + 7;
                }

                drawFrame(graphics, 0, 0, screenW, screenHeight / 2);
                for (int row = start; row < end; row++) {
                    if (row == fadeAlpha) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    start--;

                    // Because start is decremented before each row is drawn, row - start grows by
                    // 2 per row, so rows sit 20 px apart: the k-th visible row is drawn at y = 4 +
                    // (2k+1)*10, giving 14, 34, 54 and so on.
                    graphics.drawString(readString(2, unit.flags[row]), 16, 4 + (row - start) * 10, 0);
                }

                drawFrame(graphics, 0, screenHeight * 2 / 3, screenW, screenHeight / 3);
                int barY = screenHeight * 2 / 3;

                drawFrame(graphics, 0, barY, screenW, screenHeight / 3);
                graphics.setColor(255, 255, 255);
                // Read from the selected skill's table row: [5] is attack, [6] is magic cost, and
                // [3] is zero for a single target, otherwise all targets.
                int[] stats = readIntTable(1, unit.flags[fadeAlpha], 7, 1);

                graphics.drawString(new StringBuffer().append("攻擊力: ").append(stats[5]).append("消耗魔法: ").append(stats[6]).toString(), 6, barY + 6, 0);
                if (stats[3] == 0) graphics.drawString("單體攻擊", 6, barY + 20, 0);
                else graphics.drawString("全體攻擊", 6, barY + 20, 0);
                return;
            case 4:
                screenW = screenWidth;
                pad     = 0;
                // fadeMax is not assigned in this branch, so the list length is whatever fadeMax
                // already holds.
                if (fadeAlpha >= 6) {
                    start = fadeAlpha - 6;
                } else {
                    start = 0;
                }
                if (start + 7 >= fadeMax) {
                    end = fadeMax;
                } else {
                    end = start + 7;
                }

                drawFrame(graphics, 0, 0, screenW, screenHeight / 2);
                for (int row = start; row < end; row++) {
                    if (row == fadeAlpha) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    start--;
                    // Column 0 of an eventData row is the item id; column 1 is a count, drawn only
                    // when it is not negative.
                    graphics.drawString(readString(4, eventData[row][0]), 8, 4 + (row - start) * 10, 0);
                    if (eventData[row][1] >= 0)
                        graphics.drawString("" + eventData[row][1], screenWidth / 2 + 0 + 16, 4 + (row - start) * 10, 0);
                }

                barY = screenHeight * 2 / 3;
                drawFrame(graphics, 0, barY, screenW, screenHeight / 3);
                graphics.setColor(255, 255, 255);
                spare1 = "";
                int[] info = readIntTable(3, eventData[fadeAlpha][0], 8, 2);
                // fontStyle is static, so this setting outlasts this paint.
                fontStyle = 3;
                // Kinds 14 to 17 show attack and defence bonuses, and kind 1 shows HP and magic;
                // any other kind leaves the line empty.
                switch (info[0]) {
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        spare1 = new StringBuffer().append("攻擊:+").append(info[2]).append("防禦:+").append(info[3]).toString();
                        break;
                    case 1:
                        spare1 = new StringBuffer().append("體力:+").append(info[2]).append(" 魔法:+").append(info[3]).toString();
                        break;
                }
                graphics.drawString(spare1, 6, barY + 6, 0);

                graphics.drawString(new StringBuffer().append("價格").append(info[1]).toString(), 6, barY + 20 + 5, 0);
                break;

            case 6:
            case 7:
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 is HCENTER | VCENTER, which centres the logo on the screen.
                graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            case 9:
                return;
            case 16:
                if (birdFrames == null) {
                    birdFrames = loadImageArray("bird.img", -1, (int[][]) null);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleBgImage, 0, (screenHeight - titleBgImage.getHeight()) + chapter, 0);

                // While the bird is below screenHeight/2 - 60 (100 on a 240x320 screen), it is
                // drawn with per-frame offsets. Above that line it switches to the fixed frame 9,
                // and the title and prompt below appear.
                if (screenHeight * 2 / 3 - act + eventIndex >= screenHeight / 2 - 60) {
                    graphics.drawImage(birdFrames[frameMap[frameIndex]], 30 + birdX + level, (screenHeight * 2 / 3) - act + eventIndex, 17);
                } else {
                    graphics.drawImage(birdFrames[9], 30 + birdX, (screenHeight * 2 / 3) - act, 17);
                }
                switch (animPhase) {
                    case 2:
                        break;
                    case 0:
                        // Scrolls the background down one pixel per frame and clamps it once its
                        // top edge reaches y 0.
                        if (screenHeight - titleBgImage.getHeight() + chapter >= 0) {
                            chapter = titleBgImage.getHeight() - screenHeight;
                        } else {
                            chapter++;
                        }
                        // fall through: the bird keeps flying while the background scrolls
                    case 1:
                        // When the bird has risen 20 px past the top, it re-enters 30 px below two
                        // thirds of the screen height.
                        if (screenHeight * 2 / 3 - act <= -20) {
                            act = (screenHeight * 2 / 3) + 30;
                        } else {
                            act += 2;
                        }
                        // At the end of frameMap the index returns to 3, so entries 0 to 2 play
                        // only on the first pass.
                        if (frameIndex == frameMap.length - 1) {
                            frameIndex = 3;
                            break;
                        }
                        // act grows by 2 per frame, so act % 3 == 0 holds every third frame, and
                        // the wing frame advances at that rate.
                        if (act % 3 == 0) {
                            frameIndex++;
                            // level and eventIndex are the x and y offsets that line up each bird
                            // frame.
                            if (frameMap[frameIndex] == 3) {
                                level      = -6;
                                eventIndex = 6;
                            } else if (frameMap[frameIndex] == 0) {
                                level      = -6;
                                eventIndex = 7;
                            } else if (frameMap[frameIndex] == 4) {
                                level      = -6;
                                eventIndex = 7;
                            } else if (frameMap[frameIndex] == 5) {
                                level      = -3;
                                eventIndex = 8;
                            } else if (frameMap[frameIndex] == 6) {
                                level      = -3;
                                eventIndex = 9;
                            } else if (frameMap[frameIndex] == 7) {
                                level      = 0;
                                eventIndex = 4;
                            } else if (frameMap[frameIndex] == 8) {
                                level      = -5;
                                eventIndex = -4;
                            } else {
                                level      = 0;
                                eventIndex = 0;
                            }
                        }
                        // The bird stops moving right once it is 20 px past the right edge.
                        if (30 + birdX >= screenWidth + 20) {
                            birdX = screenWidth;
                        } else {
                            birdX += 2;
                        }
                        break;
                    default:
                        return;
                }

                if (titleImage == null) {
                    try {
                        titleImage = Image.createImage("/menu/Title240.png");
                    } catch (Exception err) { err.printStackTrace(); }
                }
                if (screenHeight * 2 / 3 - act + eventIndex <= screenHeight / 2 - 60) {
                    // Anchor 17 is HCENTER | TOP.
                    graphics.drawImage(titleImage, screenWidth >> 1, 5, 17);
                    // The prompt appears 13 frames after the title logo and then stays.
                    if (blinkTimer >= 13) {
                        blinkTimer = 13;
                        graphics.setColor(0);
                        graphics.drawString("~~按任意鍵開始~~", screenWidth >> 1, 140, 17);
                    } else {
                        blinkTimer++;
                    }
                }
                return;
        }
    }

    /**
     * Blocks until the dialog closes and returns fadeAlpha. For dialogs 1 and 2 that is the last
     * key code; for list dialogs 3 and 4 it is the selected row, or -1 when the right soft key
     * closes the list. Modes 6 to 8 paint once and return 0 at once.
     */
    public final int runMenu(int mode) {
        fadeAlpha = 0;
        dialogState = mode;
        switch (mode) {
            case 6:
            case 7:
            case 8:
                repaint();
                serviceRepaints();
                dialogState = 0;
                break;
            default:
                // Cleared before the first paint, so that paint runs with no dialog open; the loop
                // below sets mode again.
                dialogState = 0;
                repaint();
                serviceRepaints();
                // repaint until a key handler closes the dialog
                for (dialogState = mode; dialogState == mode; sleep(30)) { repaint(); serviceRepaints(); }
                break;
        }
        dialogState2 = 0;
        return fadeAlpha;
    }

}
