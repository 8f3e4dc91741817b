import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
    //螢幕的寬度
    public int screenWidth = 240;
    public int screenHeight = 320;
    private Image frameImage = null;
    /**
     * Holds 0x5000 (20480) or 0x3000 (12288) for the full-screen menus, which paint a black
     * background and skip the backdrop; 0x3000 is the value set when returning to the title menu.
     */
    private int stateFlags;
    public static int counter = 0;
    private boolean refreshPending = true;
    private Image[] tileImages = null;
    private Image[] animationFrames = null;
    private Image cursorImage = null;
    private int animStep = 0;
    private static int[][][] animationTable = null;
    private Image[] spriteImages = null;
    private InputStream dataStream = null;
    private InputStream dataStream2 = null;
    private Image[] spriteImages2 = null;
    private Monster[][] actors = null;
    private int[] unitCounts = new int[3];
    private int activeFighter = 0;
    private byte[][] slotData;
    private Image backImage = null;
    private Image effectImage = null;
    private int dialogState = 0;
    private Image logoImage = null;
    public GameMIDlet midlet = null;
    public static boolean canUpdate = true;
    public Image titleBgImage;
    public boolean exitRequested = false;
    public int cursorPosition = 0;
    public Image[] birdFrames = null;
    public Image titleImage = null;
    public int chapter = 1;
    public int act = 1;
    public int birdX = 0;
    public int frameIndex = 0;
    public int blinkTimer = 0;
    public int animPhase = 0;
    public int level;
    public int eventIndex;
    public static boolean loggedIn = false; //登陸
    public int scrollOffset;
    public Image noticeImage;
    public Image[] bigButtonImages;
    public Image footerLogo;
    public Image bannerImage;
    private int fadeDelay;
    private int lastKey;
    private String goldLabel;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private String[] menuItems;
    private int choiceCount;
    private int choiceResult;
    private Font font;
    private int fontHeight;
    private boolean menuOpen;
    private boolean confirmEnabled;
    private String[] choiceItems;
    private Monster currentEntity;
    private int battleTurn;
    public static byte[] byteTable =
    {
        127, 17, 57, 17, 20, 101
    };
    public int lastPage;

    /**
     * Releases cached sprites and counts, then retries the unpack until it returns 0 or the player
     * picks the second option to leave.
     */
    public final void retryDownload(int pack) //重試下載
    {
        // Entries below the index taken from byteTable are kept; only the rest are released before
        // the reload.
        for (int i = byteTable[2]; i < spriteImages.length; i++)
            spriteImages[i] = null;
        animationTable = null;
        for (int i = byteTable[1]; i < spriteImages2.length; i++)
            spriteImages2[i] = null;
        refreshPending = true;
        unitCounts[0] = 0;
        unitCounts[2] = 0;
        unitCounts[1] = 0;
        // Collect now so the freed images are reclaimed before the pack is unpacked.
        System.gc();
        while (true)
        {
            int result;
            // A result of 0 means success and goes straight on to resource 101; any other result
            // shows a message and asks again.
            if ((result = unpackResourcePack(pack)) == 0)
            {
                openResource(101);
                return;
            }
            switch (result)
            {
                case 1: // '\001'
                    showTitle("沒有新的資源包了，正在更新中.");
                    break;
                case 2: // '\002'
                    showTitle("您的手機剩餘存儲空間小於20K,無法保存資源包,請預留20K空間.");
                    break;
                case -1: // '\377'
                    showTitle("連接伺服器失敗！請再試一次");
                    break;
                default:
                    // Unlisted codes show result / 10, so 53 shows as 5.
                    showTitle("保存下載資源失敗" + result / 10);
                    break;
            }
            // Only choice 1 leaves the loop; any other answer downloads again.
            switch (showChoice(new String[]
            {
                "再下載一次", "退出遊戲"
            }, 31, 41, 114, 102))
            {
                case 1: // '\001'
                    returnToMenu();
                    return;
            }
        }
    }

    /**
     * fadeDelay selects which dialog owns the keys; setting it to 0 closes that dialog and
     * releases the loop waiting on it. -1/-2 are the Nokia up/down arrows, -6/-7 the soft keys, -5
     * the select key, and 50/56 the '2'/'8' keypad codes.
     */
    public final void handleKey3(int key)
    {
        lastKey = key;
        switch (fadeDelay)
        {
            case 1: // '\001'
            case 4: // '\004'
                switch (lastKey)
                {
                    case -7: // 'ù'
                        // The right soft key cancels with -1, but not while the menu is marked
                        // open or in mode 4; under 0x5000 it always cancels.
                        if (!menuOpen && fadeDelay != 4 && stateFlags != 20480)
                        {
                            fadeDelay = 0;
                            choiceResult = -1;
                        }
                        if (stateFlags == 20480)
                        {
                            fadeDelay = 0;
                            choiceResult = -1;
                            return;
                        }
                        break;
                    case -6: // 'ú'
                    case -5: // 'û'
                        // Select closes the dialog and keeps choiceResult as the answer.
                        GameMIDlet.state = 0;
                        fadeDelay = 0;
                        return;
                    case -2: // 'þ'
                    case 56: // '8'
                        // Moving down from the last item wraps to 0, and moving up from 0 wraps to
                        // choiceCount - 1.
                        choiceResult++;
                        if (choiceResult >= choiceCount)
                            choiceResult = 0;
                        // With confirmEnabled, every move closes the dialog at once so the caller
                        // sees each change.
                        if (confirmEnabled)
                        {
                            fadeDelay = 0;
                            return;
                        }
                        break;
                    case -1: // '\377'
                    case 50: // '2'
                        choiceResult--;
                        if (choiceResult < 0)
                            choiceResult = choiceCount - 1;
                        if (confirmEnabled)
                        {
                            fadeDelay = 0;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 2: // '\002'
                if (lastKey == 6 || lastKey == -2 || lastKey == 7 || lastKey == -5)
                {
                    fadeDelay = 0;
                    lastPage = lastKey;
                    return;
                }
                break;
            case 15: // '\017'
                switch (lastKey)
                {
                    case -7: // 'ù'
                        exitRequested = true;
                        canUpdate = false;
                        break;
                    case -6: // 'ú'
                    case -5: // 'û'
                        // The login check runs before the waiting message is shown.
                        loggedIn = midlet.isValid(midlet.title, midlet.version, midlet.name);
                        showMessage("登陸中請等待.........");

                        if (loggedIn)
                        {
                            showProgress("註冊成功!");
                            pauseBriefly();

                            //到此註冊成功
                            if (cursorPosition == 1)
                            {
                                chapter = 1;
                                act = 1;
                                birdX = 0;
                                frameIndex = 0;
                                blinkTimer = 0;
                                animPhase = 0;
                                level = 0;
                                eventIndex = 0;
                                bigButtonImages = null;
                                birdFrames = null;
                                titleImage = null;
                                titleBgImage = null;
                                System.gc();

                                this.openResource(0);
                                return;
                            }
                            if (cursorPosition == 2)
                            {
                                showProgress("註冊成功!");
                                pauseBriefly();
                                this.scrollOffset = 0;
                                this.fadeDelay = 4;
                                // Back to the title menu: mode 4 with flags 0x3000 (12288).
                                this.stateFlags = 0x3000;
                                return;
                            }
                            break;
                        }
                        showProgress("登陸失敗,請重新登陸");
                        pauseBriefly();
                        scrollOffset = 0;
                        return;
                    case -2: // 'þ'
                        // Down scrolls 10 pixels at a time toward -(noticeHeight - 20); once the
                        // offset is at or past that bound it is pinned there. With a 500-pixel
                        // image the bound is -480.
                        if (scrollOffset <= -noticeImage.getHeight() + 20)
                        {
                            scrollOffset = -noticeImage.getHeight() + 20;
                            return;
                        }
                        scrollOffset -= 10;
                        return;
                    case -1: // '\377'
                        // Up stops at 0, the top of the notice.
                        if (scrollOffset >= 0)
                        {
                            scrollOffset = 0;
                            return;
                        }
                        scrollOffset += 10;
                        return;
                    default:
                        break;
                }
                break;
            case 16: // '\020'
                if (lastKey == -6 || lastKey == -2 || lastKey == -7 || lastKey == -5)
                {
                    fadeDelay = 0;
                    lastPage = lastKey;
                    return;
                }
                break;
            case 22:
                switch (lastKey)
                {
                    case -7: // 'ù'
                        fadeDelay = 0;
                        return;
                    case -2: // 'þ'
                    case 56: // '8'
                        // Here choiceResult is the first visible line; it stays within 0 to length
                        // - 1 and does not wrap.
                        if (choiceResult < choiceItems.length - 1)
                        {
                            choiceResult++;
                            return;
                        }
                        break;
                    case -1: // '\377'
                    case 50: // '2'
                        if (choiceResult > 0)
                        {
                            choiceResult--;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 25: // '\031'
                if (lastKey == 6 || lastKey == -2 || lastKey == -7 || lastKey == -5)
                {
                    fadeDelay = 4;
                    stateFlags = 0x3000;
                    return;
                }
                break;
            default:
                return;
        }
    }

    public final void paint2(Graphics graphics)
    {
        // Mode 0 means no dialog, so nothing is drawn over the screen.
        if (fadeDelay == 0)
            return;
        switch (fadeDelay)
        {
            case 1: // '\001'
                if (stateFlags == 20480 || stateFlags == 12288)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                // Rows are 18 pixels apart, starting 8 pixels inside the box.
                for (int i = 0; i < choiceCount; i++)
                {
                    if (i == choiceResult)
                        graphics.setColor(255, 255, 0);
                    else
                        graphics.setColor(255, 255, 255);
                    graphics.drawString(menuItems[i], boxX + 8, boxY + 8 + i * 18, Graphics.TOP | Graphics.LEFT);
                }
                if (goldLabel != null)
                {
                    drawFrame(graphics, screenWidth / 2 - 8 - 9, 25, screenWidth / 2 + 8, fontHeight + 16);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(goldLabel, screenWidth / 2 - 2 - 9, 30, Graphics.TOP | Graphics.LEFT);
                }
                if (!menuOpen)
                {
                    if (confirmEnabled)
                    {
                        if (stateFlags != 20480 && stateFlags != 12288)
                        {
                            drawSoftKeys(graphics, "切換", "確認", 0xffff00);
                            return;
                        }
                        graphics.drawString("切換", 2, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("確認", screenWidth - 45, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    drawSoftKeys(graphics, "選擇", "返回", 0xffffff);
                    return;
                }
                drawSoftKeys(graphics, "選擇", null, 0xffffff);
                return;
            case 2: // '\002'
                drawDialog(graphics);
                return;
            // Mode 3 paints nothing; showMenu2 uses it for one repaint before switching to mode 4.
            case 3: // '\003'
                return;
            case 4: // '\004'
                try
                {
                    if (titleImage == null)
                        titleImage = Image.createImage("/Title240.png");
                    if (bigButtonImages == null)
                    {
                        bigButtonImages = new Image[2];
                        bigButtonImages[0] = Image.createImage("/big1.png");
                        bigButtonImages[1] = Image.createImage("/big2.png");
                    }
                    if (titleBgImage == null)
                        titleBgImage = Image.createImage("/titleBg.png");
                    if (footerLogo == null)
                        footerLogo = Image.createImage("/softstar240.png");
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                // Mode 4 always resets the box to 44,100 and 80x80.
                boxX = 44;
                boxY = 100;
                boxWidth = 80;
                boxHeight = 80;
                int xx = 0;

                // This writes 20 into chapter, which every other reader of chapter will then see;
                // it is used here as a vertical offset.
                chapter = 20;
                graphics.drawImage(titleBgImage, xx, screenHeight - titleBgImage.getHeight() + chapter, Graphics.TOP | Graphics.LEFT);
                int l2 = screenWidth >> 1;
                // Anchor 17 is HCENTER|TOP, and 20 below is TOP|LEFT.
                graphics.drawImage(titleImage, l2, 5, 17);              //"標題"
                int dx = 75;
                int dy = 149;
                int yy2 = screenHeight - titleBgImage.getHeight() + chapter + dy;
                int w = 86;
                //先畫整組按鈕，再只在選中那一格畫亮版
                graphics.setClip(dx, yy2, w, 110);
                graphics.drawImage(bigButtonImages[0], dx, yy2, 20);
                // Buttons are 22-pixel rows in a 110-pixel strip; the bright image is clipped to
                // the selected row only, so choiceResult 2 lights the row starting at yy2 + 44.
                graphics.setClip(dx, yy2 + 22 * choiceResult, w, 22);
                graphics.drawImage(bigButtonImages[1], dx, yy2, 20);
                // Restore the full clip so the logo and later drawing are not cut to the button
                // row.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Anchor 33 is HCENTER|BOTTOM.
                graphics.drawImage(footerLogo, screenWidth >> 1, screenHeight - 5, 33);
                return;
            case 15: // '\017'
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (GameMIDlet.state == 2)
                {
                    // The bottom 30 pixels stay clear for the soft-key labels.
                    graphics.setClip(0, 0, screenWidth, screenHeight - 30);
                    if (noticeImage == null)
                    {
                        noticeImage = loadImageSafe("/word240.png");
                        System.out.println("creatimgae!!!");
                    }
                    graphics.drawImage(noticeImage, 0, 30, 0);

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("確認", 2, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("離開", screenWidth - font.stringWidth("返回") - 5, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 16: // '\020'
                drawPanel(graphics);
                return;
            case 22: // '\026'
                int i1 = 0;
                int k1 = 4;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffff00);
                // Draws from choiceResult down with 4 pixels between lines, and stops before the
                // last font row, which the soft keys use.
                for (int j1 = choiceResult; j1 < choiceItems.length; j1++)
                {
                    graphics.drawString(choiceItems[j1], 4, k1, Graphics.TOP | Graphics.LEFT);
                    k1 += fontHeight + 4;
                    if (k1 + fontHeight < screenHeight - fontHeight - i1)
                        continue;
                    break;
                }
                drawSoftKeys(graphics, "上/上翻 下/下翻", "返回", 0xffffff);
                return;
            case 25: // '\031'
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanel(graphics);
                break;
            default:
                return;
        }
    }

    /**
     * Draws goldLabel word-wrapped into the box with a one-pixel black shadow; battleTurn ends up
     * as the number of characters that fit.
     */
    private void drawDialog(Graphics graphics)
    {
        // With a box 80 high and a 14-pixel font, (80 - 8) / 18 gives 4 lines.
        int maxLines = (boxHeight - 8) / (font.getHeight() + 4);
        int i1 = 0; //已使用過的字串長度
        int j1 = goldLabel.length(); //需要印出的字串長度
        int k1 = boxX + 5; //顯示框的 x軸為左上的位置再加5
        int l1 = boxY + 5 + 10; //顯示框的y軸位置加5再加10
        drawFooter(graphics);
        // A portrait, when set, pushes the text 15 pixels right.
        if (currentEntity != null)
        {
            currentEntity.drawAt(graphics, boxX + 10 + 1, boxY + 26 + 10 - 20 + 20 + 10);
            k1 += 15; //有特寫畫面，所以字串初始顯示的x軸必須再加15
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < maxLines; i++)
        {
            int k2 = 0;
            int l2 = 0;
            //如果要印出的字串長度沒有超過整個需顯示的邊界
            for (; i1 + l2 < j1 && (k2 += font.charWidth(goldLabel.charAt(i1 + l2))) < boxWidth - k1 - 5; l2++)
                ;
            // Black first, offset one pixel, then white on top, to form the shadow.
            graphics.setColor(0);
            graphics.drawString(goldLabel.substring(i1, i1 + l2), k1 + 1 + 2, l1 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(goldLabel.substring(i1, i1 + l2), k1 + 2, l1, Graphics.TOP | Graphics.LEFT);
            i1 += l2;
            l1 += font.getHeight();
        }
        battleTurn = i1; //記錄已顯示到的字串長度
    }

    /**
     * Needs frameImage already loaded, since the mirrored copy is placed by its size.
     */
    private void drawFooter(Graphics graphics)
    {
        if (bannerImage == null)
            bannerImage = loadImageSafe("/8.png");
        drawBackdrop(graphics);
        // Anchor 36 is BOTTOM|LEFT.
        graphics.drawImage(bannerImage, 0, screenHeight, 36);
        DirectGraphics dgr = DirectUtils.getDirectGraphics(graphics);
        // The same banner, mirrored with Nokia DirectGraphics, fills the right side.
        dgr.drawImage(bannerImage, frameImage.getWidth(), screenHeight - frameImage.getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Same wrapping as drawDialog, but with no shadow and with lines spaced fontHeight + 4 apart.
     */
    private void drawPanel(Graphics graphics)
    {
        int maxLines = (boxHeight - 8) / (font.getHeight() + 4);
        int i1 = 0; //已使用過的字串長度
        int j1 = goldLabel.length(); //需要印出的字串長度
        int k1 = boxX + 5; //顯示框的 x軸為左上的位置再加5
        int l1 = boxY + 5; //顯示框的y軸位置加5
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        if (currentEntity != null)
        {
            currentEntity.drawAt(graphics, boxX + 10, boxY + 26);
            k1 += 15; //有特寫畫面，所以字串初始顯示的x軸必須再加15
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < maxLines; i++)
        {
            int k2 = 0;
            int l2 = 0;
            //如果要印出的字串長度沒有超過整個需顯示的邊界
            for (; i1 + l2 < j1 && (k2 += font.charWidth(goldLabel.charAt(i1 + l2))) < boxWidth - k1; l2++)
                ;
            graphics.drawString(goldLabel.substring(i1, i1 + l2), k1, l1, Graphics.TOP | Graphics.LEFT);
            i1 += l2;
            l1 += font.getHeight() + 4;
        }
        battleTurn = i1; //記錄已顯示到的字串長度
    }

    //繪製底色加三層邊線的框
    private void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // Parts of the border lines that lie outside the box are cut off by this clip. The later
        // layers overdraw the earlier ones.
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x734708);
        graphics.fillRect(x + 4 - 2, y + 4 - 2, width - 8 + 4, height - 8 + 4);

        graphics.setColor(0x5C3806);
        graphics.drawLine(x + 0 - 1 - 1, y + 4 - 1 - 1, x + width - 0 - 1 + 1 + 1, y + 4 - 1 - 1);
        graphics.drawLine(x + 0 - 1 - 1, y + height - 5 + 1 + 1, x + width - 0 - 1 + 1 + 1, y + height - 5 + 1 + 1);
        graphics.drawLine(x + 4 - 1 - 1, y + 0 - 1 - 1, x + 4 - 1 - 1, y + height - 0 - 1 + 1 + 1);
        graphics.drawLine(x + width - 5 + 1 + 1, y + 0 + 1 + 1, x + width - 5 + 1 + 1, y + height - 0 - 1 + 1 + 1);

        graphics.setColor(0xFFD579);
        graphics.drawLine(x + 0 + 1 - 1, y + 2 - 1, x + width - 0 - 1 - 1, y + 2 - 1);
        graphics.drawLine(x + 0 + 1, y + height - 3 + 1, x + width - 0 - 1 - 1, y + height - 3 + 1);
        graphics.drawLine(x + 2 - 1, y + 0, x + 2 - 1, y + height - 0 - 1);
        graphics.drawLine(x + width - 3 + 1, y + 0 - 1, x + width - 3 + 1, y + height - 0 - 1 + 1);

        graphics.setColor(0x9E6E34);
        graphics.drawLine(x + 0, y, x + width - 0 - 1, y);
        graphics.drawLine(x + 0, y + height - 1, x + width - 0 - 1, y + height - 1);
        graphics.drawLine(x, y + 0, x, y + height - 0 - 1);
        graphics.drawLine(x + width - 1, y + 0, x + width - 1, y + height - 0 - 1);
        // This resets the clip to the whole screen, so any clip the caller had set is lost.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawSoftKeys(Graphics graphics, String leftText, String rightText, int textColor)
    {
        // The backdrop is repainted except in modes and states that fill the screen themselves.
        if (fadeDelay != 4 && fadeDelay != 22 && stateFlags != 20480 && stateFlags != 12288 && dialogState != 4 && dialogState != 3 && dialogState != 2 && dialogState != 5 && fadeDelay != 15 && fadeDelay != 25)
        {
            drawBackdrop(graphics);
        }
        graphics.setColor(textColor);
        if (leftText != null)
        {
            if (fadeDelay == 4 || fadeDelay == 22)
            {
                // At the bottom edge: screenHeight - fontHeight - 1.
                graphics.drawString(leftText, 5, screenHeight - fontHeight - 3 + 7 - 5, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                //先畫黑色描邊再畫文字
                graphics.setColor(0);
                graphics.drawString(leftText, 13, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(leftText, 11, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(leftText, 12, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 1 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(leftText, 12, screenHeight - fontHeight - 3 + 7 - 45 - 50 - 1 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(textColor);
                graphics.drawString(leftText, 12, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (rightText != null)
        {
            if (fadeDelay == 4 || fadeDelay == 22 || dialogState == 4 || dialogState == 3)
            {
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 5, screenHeight - fontHeight - 3 + 7 - 5, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.setColor(0);
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 10 - 2 + 1, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 10 - 2 - 1, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 10 - 2, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 1 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 10 - 2, screenHeight - fontHeight - 3 + 7 - 45 - 50 - 1 + 10, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(textColor);
                graphics.drawString(rightText, screenWidth - font.stringWidth(rightText) - 10 - 2, screenHeight - fontHeight - 3 + 7 - 45 - 50 + 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Blocks until the key handler moves fadeDelay off 4. Key events must be able to arrive while
     * this runs, so it must not be called from the thread that delivers them.
     */
    private int showMenu2(String[] items)
    {
        menuItems = items;
        choiceCount = menuItems.length;
        choiceResult = 0;
        fadeDelay = 3;
        repaint();
        serviceRepaints();
        // Setting 4 after the forced repaint makes the next paint lay out the menu box.
        fadeDelay = 4;
        //等待按鍵處理結束選單
        while (fadeDelay == 4)
        {
            repaint();
            serviceRepaints();
            sleep(30);
        }
        lastKey = 0;
        menuItems = null;
        return choiceResult;
    }

    /**
     * An interrupt is ignored, so the sleep may end early.
     */
    private static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Stops at end of stream or once length bytes have arrived. Errors are swallowed, so the
     * buffer may be only partly filled.
     */
    private void readFully(InputStream is, byte b[], int offset, int length)
    {
        int count = 0;
        try
        {
            int bytesRead;
            while ((bytesRead = is.read(b, offset + count, length - count)) != -1)
            {
                count += bytesRead;
                if (count >= length)
                    break;
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Low byte first: the bytes 0x34, 0x12 read with bytes = 2 give 0x1234. Returns -1 on an
     * exception.
     */
    public final int readLittleEndian(InputStream is, int bytes)
    {
        byte buffer[] = new byte[bytes];
        int retval = 0;
        try
        {
            is.read(buffer, 0, bytes);
            retval = buffer[0] & 0xff;
            for (int i = 1; i < bytes; i++)
                retval += buffer[i] << 8 * i;
            return retval;
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

    /**
     * Returns -1 on end of stream or any error.
     */
    public final int readBigEndianInt(InputStream is)    //從串流中讀取4bytes 大端 轉成int
    {
        DataInputStream dis = new DataInputStream(is);
        try
        {
            return dis.readInt();
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

    /**
     * First byte is the most significant: {0x01, 0x02} gives 258. A null array gives -1 and an
     * empty one gives 0.
     */
    public static final int bytesToInt(byte bytes[])
    {
        if (bytes == null)
            return -1;
        int i = 0;
        for (int j = 0; j < bytes.length; j++)
        {
            int k = bytes[j] & 0xff;
            int l = 8 * (bytes.length - j - 1);
            i += k << l;
        }

        return i;
    }

    /**
     * readUTF reads a 2-byte big-endian length and then modified UTF-8. Returns null on failure.
     */
    public final String readString(InputStream is)   //讀取字串長度，再讀取那麼多bytes轉成string
    {
        DataInputStream dis = new DataInputStream(is);
        try
        {
            return dis.readUTF();
        }
        catch (Exception exception)
        {
        }
        return null;
    }

    /**
     * Reads the id-th 4-byte offset from a table at the current position and skips to that offset,
     * measured from the table start. For id 3 it skips 12 bytes and reads bytes 12-15, which
     * leaves the stream at 16; an offset of 100 then skips 84 more.
     */
    public final void skipSection(InputStream is, int id)
    {
        try
        {
            is.skip(id * 4);
            int n1 = readBigEndianInt(is);
            is.skip(n1 - id * 4 - 4);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Layout: a count byte, then entries made of a 1-byte id, a 2-byte little-endian length and
     * the body. The stream stops just before the matching body, or after all entries if the id is
     * absent.
     */
    public final void seekEntry(InputStream is, int id)
    {
        int n = readLittleEndian(is, 1);
        for (int i2 = 0; i2 < n; i2++)
        {
            int id2 = readLittleEndian(is, 1);
            int n2 = readLittleEndian(is, 2);
            if (id == id2)
                break;
            try
            {
                is.skip(n2);
            }
            catch (Exception exception)
            {
            }
        }
    }
}
