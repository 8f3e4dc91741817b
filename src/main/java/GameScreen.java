import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: holds the screen state, runs the game loop and dispatches painting and keys.
public final class GameScreen extends FullCanvas implements Runnable {

    public int screenWidth = 240;
    public int screenHeight = 320;
    private Image bgImage = null;
    private Image frameImage = null;
    // high nibble (0xf000) selects the current screen
    private int stateFlags;
    // frame counter
    public static int counter = 0;
    private int mapOffsetX;
    private int mapOffsetY;
    private int[][] mapData = (int[][]) null;
    private int mapEventCount = 0;
    private boolean canTrigger = true;
    private String message = "";
    private Image[] tileImages = null;
    private Image[] animationFrames = null;
    // off-screen buffer, 48px wider and 24px taller than the screen
    private Image cursorImage = null;
    private int[] boundsBuffer = new int[4];
    private int animStep = 0;
    private static int[][][] animationTable = (int[][][]) null;
    private static int[][] tileMap = (int[][]) null;
    private Image[] spriteImages = null;
    private int animTimer = 0;
    private int animFrame = 0;
    private int[][] spriteData = (int[][]) null;
    private int[][] entries = (int[][]) null;
    private int entryCount = 0;
    private byte[] mapBytes = null;
    private int cameraX;
    private int cameraY;
    private InputStream dataStream = null;
    private InputStream dataStream2 = null;
    private int phase;
    public boolean active = true;
    public boolean autoTick = true;
    private Image[] spriteImages2 = null;
    // [0] = player side, [1] = enemy side, [2] = extra slots
    private Monster[][] actors = (Monster[][]) null;
    private int[] unitCounts = new int[3];
    private int activeFighter = 0;
    private int activeGroup = 0;
    private int[] bonusValues = new int[2];
    private int[][] battleGrid;
    private byte[][] slotData;
    private Image[] effectImages = null;
    private int effectFrame = 0;
    private byte[][] eventList = (byte[][]) null;
    private int eventListCount = 0;
    private int[][] events = (int[][]) null;
    private int eventCount = 0;
    private Image effectImage = null;
    private int effectTimer = 0;
    private boolean battleActive = true;
    // 256 = act in place, 512 | direction = move
    private int actionCode = 0;
    private int[][] drawBuffers = (int[][]) null;
    private Image backImage = null;
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogLine = 0;
    private byte[][] scriptData = (byte[][]) null;
    private Image logoImage = null;
    private int[] damageLog = null;
    // 10 rules: [0]=event id, [1]=condition type, [2]=difficulty (255 = any), [3],[4]=condition arguments
    private static int[][] battleRules = (int[][]) null;
    public byte difficulty = 0;
    // ARGB; the alpha byte gives the strength of the screen fade
    private int fadeColor = 0;
    private boolean canEscape = false;
    private int fadeStep = 0;
    public static boolean soundEnabled = true;
    // music track per chapter
    private static int[] levelCurve = {0, 3, 4, 5, 6, 7, 8, 8, 8, 10, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18};
    private static final String[] helpText = {
            "遊戲描述：", "經典RPG遊戲移植手機平", "台,2008全新改版，完美", "再現震撼人心的遊戲內容。", "  ", "遊戲規則：", "根據劇情，完成任務，",
            "戰勝怪物。", "  ", "操作指南：", "向右上移動     3/上", "向左上移動     1/左", "向左下移動     7/下",
            "向右下移動     9/右", "菜單           左軟鍵", "上移功能表選擇    2/上", "下移功能表選擇    8/下",
            "返回/退出      右軟鍵", "確認    左軟鍵/中心鍵", "對話/查詢：    中心鍵", " ", "開發商：青木", "發行商：青木",
            "客服電話：         ", "02-12345678 ", "EMAIL：           ", "service@studio.example", " "};
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public static byte fontStyle = 0;
    public static long lastTick = 0L;
    public static long currentTime = 0L;
    public long elapsedTime = 0L;
    public int fpsCounter = 0;
    public long lastSecond = 0L;
    public static boolean canUpdate = true;
    public static boolean paused = false;
    // milliseconds per frame
    public static long frameInterval = 60L;
    public Image titleBgImage;
    public boolean exitRequested = false;
    public int selectedIndex = 0;
    public int loadResult = 0;
    public Image[] menuImages;
    public int menuInputState = 0;
    public Image backgroundImage;
    public Image[] titleFrames = null;
    public Image titleImage = null;
    public int sceneId = 1;
    public int sceneStep = 1;
    public int plotIndex = 0;
    public int plotStep = 0;
    public int plotFlags = 0;
    public int plotCounter = 0;
    // maps a sprite frame index to the frame image
    public int[] frameMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3};
    public int eventFlags;
    public int eventStep;
    public boolean menuOpen;
    public boolean shopOpen;
    public boolean bagOpen;
    public boolean battleWon;
    public boolean dialogOpen;
    public boolean helpOpen;
    public boolean dirty;
    public static boolean loggedIn = false;
    public int level;
    public Image stateImage;
    public Image[] bigButtonImages;
    public Image companyLogoImage;
    public Image bannerImage;
    private int fadeDelay;
    private int heldKey;
    private String messageText;
    private int boxX;
    private int unitX;
    private int boxWidth;
    private int boxHeight;
    private String[] choiceItems;
    private int choiceCount;
    private int choiceResult;
    private Font font;
    private int fontHeight;
    private boolean confirmEnabled;
    private boolean choiceBoxOpen;
    private String[] menuItems;
    private Monster currentEntity;
    private int battleTurn;
    private Player musicPlayer;
    private int currentMusic;
    public static byte[] byteTable = {127, 17, 57, 17, 20, 101};
    private final String[] pakPaths;
    private static byte[] dataBlock = null;
    public int eventIndex;
    private boolean inputLocked;
    public StringBuffer errorLog;

    public GameScreen(GameMIDlet midlet) {
        int[] fl = new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2};
        eventFlags = 0;
        eventStep = 0;
        menuOpen = false;
        shopOpen = false;
        bagOpen = false;
        battleWon = false;
        dialogOpen = false;
        helpOpen = false;
        dirty = false;
        int[] ah = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
        pakPaths = new String[]{
                "/image.pak", "/data.pak"
        };
        inputLocked = false;
        String[] titles = {"仙劍鮮正傳", "劍客多野史", "奇貨藏舊鋪", "佚名聞新榜", "傳說鋪詞曲", "一唱成詠歎"};
        errorLog = new StringBuffer();
        screenWidth = 240;
        screenHeight = 320;
        this.midlet = midlet;
        confirmEnabled = false;
        choiceBoxOpen = false;
        this.font = Font.getFont(0, 0, 8);
        this.fontHeight = this.font.getHeight();
        fadeDelay = 0;

        loadPakImage(4, 0);

        dataBlock = loadPakBytes(260);

        this.spriteImages = new Image[180];
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }

        // preload the tilesets
        tileImages = new Image[11];
        // A failed tileset load is swallowed and leaves that slot null.
        for (int i = 0; i < tileImages.length; i++) {
            System.out.println("landPACK = " + i);
            try {
                tileImages[i] = loadPakImage(3, i);
            } catch (Exception e) {
            }
        }
        System.out.println("all landPACK 2222");

        animationFrames = new Image[2];

        this.spriteImages2 = new Image[35];
        for (int i = 0; i < spriteImages2.length; i++) {
            spriteImages2[i] = null;
        }

        actors = new Monster[3][];
        actors[0] = new Monster[8];
        actors[1] = new Monster[8];
        actors[2] = new Monster[16];
        activeFighter = 0;
        this.events = new int[5][8];
        eventCount = 0;
        this.drawBuffers = new int[3][12];
        battleRules = new int[10][5];
        this.entries = new int[8][4];
        this.eventList = new byte[150][2];
        this.damageLog = new int[5];

        loadPakImage(5, 1);
        this.effectImage = loadPakImage(5, 2);
        if (bgImage == null) {
            bgImage = loadImageFile("/2.png");
        }
        if (frameImage == null) {
            frameImage = loadImageFile("/3.png");
        }

        effectImages = new Image[9];
        for (int i = 0; i < effectImages.length; i++) {
            effectImages[i] = loadPakImage(4, i);
        }

        // With the 240x320 screen this buffer is 288x344 pixels, so screenWidth and screenHeight
        // must already hold their values here.
        this.cursorImage = Image.createImage(screenWidth + 48, screenHeight + 24);
        battleGrid = new int[4][18];
        slotData = new byte[4][];
        // start with the logo screen
        stateFlags = 16384;
        // One try covers all four loads, so a failure skips every image after it; each then stays
        // null until a later null check reloads it.
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/Title240.png");
            }
            if (bigButtonImages == null) {
                bigButtonImages = new Image[2];
                bigButtonImages[0] = Image.createImage("/big1.png");
                bigButtonImages[1] = Image.createImage("/big2.png");
            }
            if (titleBgImage == null) {
                titleBgImage = Image.createImage("/titleBg.png");
            }
            if (companyLogoImage == null) {
                companyLogoImage = Image.createImage("/softstar240.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The thread starts last because its loop calls updateFrame at once and reads the fields
        // set above.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (active) {
            int activeState = stateFlags & 0xf000;
            switch (activeState) {
                case 4096:
                    drawTiles(g);
                    drawActors(g, true);
                    if (phase == 3) {
                        if (battleTurn == 2 && unitX < 169) {
                            drawMenu(g, 1);
                        } else {
                            drawMenu(g, 4);
                        }
                    } else {
                        drawMenu(g, 0);
                    }
                    break;
                case 8192:
                    drawTiles(g);
                    drawActors(g, false);
                    drawBattleUnits(g);
                    switch (stateFlags & 0xff) {
                        case 0:
                            drawMenu(g, 5);
                            break;
                        default:
                            drawMenu(g, 2);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The top byte of fadeColor is the fade strength; for example 0x80000000 gives alpha
            // 128 over black, and 0 skips the fade.
            int alpha = (fadeColor >> 24) & 0xff;
            if (alpha > 0) {
                int baseRgb = fadeColor & 0xffffff;
                fillDitherRect(g, 0, 0, screenWidth, screenHeight, 0xff000000 | baseRgb, alpha);
            }
        }

        // The clip is reset to the full screen because the drawing above may narrow it; the
        // overlays below are drawn even while active is false.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawScreenBuffer(g);
        drawStatusPanel(g);
        drawEffects(g);
        drawOverlay(g);
    }

    // while input is locked, key presses are ignored
    public final void keyPressed(int keyCode) {
        if (this.inputLocked) {
            return;
        }

        setHeldKey(keyCode);
        handleKey(keyCode);

        // handleKey runs first and still sees fontStyle 3. Only the soft keys (-6, -7) and the
        // centre key (-5) reset it; 53 (the 5 key) passes the outer test but not the inner one, so
        // it leaves fontStyle at 3.
        if (fontStyle == 3) {
            if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53) {
                if (fontStyle == 3) {
                    if (keyCode == -7 || keyCode == -5 || keyCode == -6) {
                        fontStyle = 0;
                    }
                }
            }
        }
    }

    public final void keyReleased(int param1) {
        // Releasing any key clears the held key, whichever key was released.
        heldKey = 0;
    }

    // game loop: one updateFrame() every frameInterval milliseconds while running
    public final void run() {
        while (!exitRequested) {
            while (canUpdate) {
                try {
                    synchronized (this) {
                        // hideNotify sets paused; showNotify clears it and calls notifyAll, which
                        // ends this wait.
                        while (paused) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
                currentTime = System.currentTimeMillis();
                // lastTick starts at 0, so the first check always passes and the first frame runs
                // at once.
                elapsedTime = currentTime - lastTick;
                if (elapsedTime >= frameInterval) {
                    // lastTick is taken before the update, so the update's own time counts toward
                    // the interval; with 60 ms, a check 40 ms after the last tick sleeps 20 ms.
                    lastTick = currentTime;
                    updateFrame();
                    // fpsCounter restarts whenever the wall-clock second changes.
                    if (lastSecond != System.currentTimeMillis() / 1000L) {
                        lastSecond = System.currentTimeMillis() / 1000L;
                        fpsCounter = 1;
                    }
                    fpsCounter++;
                } else {
                    try {
                        Thread.sleep(frameInterval - elapsedTime);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        // Only the exit menu item sets exitRequested, and it also clears canUpdate, so both loops
        // end and shutdown runs.
        if (exitRequested) {
            GameMIDlet.shutdown();
        }
    }

    public final void hideNotify() {
        paused = true;
        // Music is stopped and the flag set only when this canvas is on screen; showNotify uses
        // the flag to resume the track and then clears it.
        if (Display.getDisplay(midlet).getCurrent() == this) {
            if (soundEnabled) {
                stopMusic();
            }
            GameMIDlet.initialized = true;
        }
    }

    public final void showNotify() {
        // paused is cleared before notifyAll, so the woken loop does not wait again.
        paused = false;
        try {
            synchronized (this) {
                notifyAll();
            }
        } catch (Exception e) {
        }
        if (GameMIDlet.initialized) {
            restoreMusic();
            GameMIDlet.initialized = false;
        }
    }

    public final void restoreMusic() {
        if (soundEnabled) {
            playMusic(currentMusic);
        }
    }

    public final void updateFrame() {
        // In phase 1 the screen state is ignored; only the camera and the script advance.
        if (phase == 1) {
            updateCamera();
            runScript();
        } else {
            switch (stateFlags & 0xf000) {
                case 4096:
                    {
                        int eventId;
                        // A met battle rule starts its event in place of updateTriggers for this
                        // frame; the other map updates still run.
                        if ((eventId = findTriggeredRule()) >= 0) {
                            startEvent(eventId);
                        } else {
                            updateTriggers();
                        }
                        updateEvents();
                        moveActors();
                        pickUpItems();
                        updateCamera();
                        break;
                    }
                case 8192:
                    updateBattle();
                    break;
                case 12288:
                    showMainMenu();
                    break;
                case 16384:
                    playLogoSequence();
                    break;
                case 20480:
                    showOptions();
                    break;
                case 24576:
                    showTitleBackground();
                    break;
                default:
                    break;
            }

            // Input is handled only when autoTick is set and bits 0xf00 are clear; state 37120
            // (0x9100) skips it.
            if (autoTick && (stateFlags & 0xf00) == 0) {
                updateScene();
            }
        }

        repaint();
        // serviceRepaints returns only after the pending paint is done, so each frame is drawn
        // before counter advances.
        serviceRepaints();
        counter++;
    }

    public final void updateScene() {
        switch (stateFlags & 0xf000) {
            case 4096:
                if (phase == 3) {
                    handleMapInput();
                }
                break;
            case 8192:
                handleBattleInput();
                break;
            default:
                break;
        }
        handleHeldKey(heldKey);
    }

    // picks the first active fighter and lets the current enemy move along its path or act
    public final void runEnemyTurn() {
        if ((stateFlags & 0xf000) != 8192) {
            return;
        }
        // This picks the first side-0 unit that is not out (status 256); if all are out,
        // activeFighter keeps its old value.
        for (int i = 0; i < unitCounts[0]; i++) {
            if (actors[0][i].status != 256) {
                activeFighter = i;
                break;
            }
        }
        Monster enemy;
        // pathLength > 0 is tested first, so the modulo never divides by zero. An enemy with a
        // path moves only on even frames and acts in place on odd ones; for example counter 10
        // with pathLength 4 takes path step 2.
        if ((enemy = actors[1][activeGroup]).pathLength > 0 && counter % 2 == 0) {
            actionCode = 512;
            int step = counter % enemy.pathLength;
            actionCode |= enemy.path[step];
            // When tryMove reports 1, the enemy acts in place instead of moving.
            if (tryMove(false) == 1) {
                actionCode = 256;
                chooseAction(false);
            }
        } else {
            actionCode = 256;
            chooseAction(false);
        }
        // applyAction runs on every branch, after actionCode has been set.
        applyAction();
    }

    // 2 when every unit of side 0 is out, 1 when every unit of side 1 is out, else 0
    public final int checkBattleOver() {
        // The loop stops at the first unit that is not out, so reaching the count means all are
        // out. An empty side counts as all out, and side 0 is checked first, so 2 wins when both
        // sides are out.
        int i;
        for (i = 0; i < unitCounts[0] && actors[0][i].status == 256; i++) {
        }
        if (i == unitCounts[0]) {
            return 2;
        }
        int j;
        for (j = 0; j < unitCounts[1] && actors[1][j].status == 256; j++) {
        }
        if (j == unitCounts[1]) {
            return 1;
        }
        return 0;
    }

    // returns the event id of the first rule met by the active fighter, or -1
    public final int findTriggeredRule() {
        // With no valid active fighter, no rule can fire.
        if (activeFighter < unitCounts[0]) {
            Monster fighter = actors[0][activeFighter];
            // Rules are checked in order, so the first match wins. A type other than 1 or 2 never
            // fires.
            for (int i = 0; i < 10; i++) {
                int[] rule;
                if ((rule = battleRules[i])[2] == 255 || difficulty == rule[2]) {
                    switch (rule[1]) {
                        case 1:
                            // fighter stands on the given cell
                            if (fighter.position[0] == rule[3] && fighter.position[1] == rule[4]) {
                                return rule[0];
                            }
                            break;
                        case 2:
                            {
                                // fighter is next to the given unit
                                Monster other = actors[rule[3]][rule[4]];
                                int dx = Math.abs(fighter.position[0] - other.position[0]);
                                int dy = Math.abs(fighter.position[1] - other.position[1]);
                                // Diagonal cells and the same cell count as adjacent; (3,4) and
                                // (4,5) give dx = dy = 1 and match.
                                if (dx <= 1 && dy <= 1) {
                                    return rule[0];
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    public final void showOptions() {
        showSoundSettings();
    }

    public final void showTitleBackground() {
        if (titleBgImage == null) {
            titleBgImage = loadImageFile("/titleBg.png");
        }
        showScreen(16);
    }

    public final void playLogoSequence() {
        delay(5);
        logoImage = loadImageFile("/logo1.png");
        showScreen(6);
        delay(1300);
        showScreen(6);
        delay(1300);
        logoImage = loadImageFile("/logo2.png");
        showScreen(7);
        delay(1300);
        showScreen(8);
        delay(1300);
        logoImage = null;
        System.gc();
        // After the logos the options screen is shown; closing it moves on to the title
        // background.
        stateFlags = 20480;
    }

    private void waitForLoading() {
        try {
            // This sleeps on the game thread, so no frame is updated for those two seconds.
            Thread.sleep(2000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void showMainMenu() {
        loadPakImage(5, 9);
        loadPakImage(5, 10);
        loadPakImage(5, 8);
        // Map and battle state is cleared on each visit to the menu so that a new or loaded game
        // starts fresh.
        canTrigger = true;
        mapEventCount = 0;
        mapData = (int[][]) null;
        fadeColor = 0;
        battleGrid = new int[4][18];
        eventCount = 0;
        activeFighter = 0;
        activeGroup = 0;
        phase = 3;
        cameraX = 0;
        cameraY = 0;
        unitCounts[0] = 0;
        unitCounts[1] = 0;
        unitCounts[2] = 0;
        bonusValues[0] = 0;
        bonusValues[1] = 0;
        if (soundEnabled) {
            playMusic(0);
        }
        String[] menu = {"新的歷程", "舊的回憶", "遊戲幫助", "聲音設置", "退出遊戲"};
        int i = 0;
        while (true) {
            int choice;
            switch (choice = runMenu(menu)) {
                case 0:
                    loadResult = midlet.getStartMode();
                    showMessage("載入中...");
                    waitForLoading();
                    // A start mode of 1 begins a new game at event 0. The title images are dropped
                    // first to free memory; titleBgImage is reloaded if the title background is
                    // shown again.
                    if (loadResult == 1) {
                        sceneId = 1;
                        sceneStep = 1;
                        plotIndex = 0;
                        plotStep = 0;
                        plotFlags = 0;
                        plotCounter = 0;
                        eventFlags = 0;
                        eventStep = 0;
                        bigButtonImages = null;
                        titleFrames = null;
                        titleImage = null;
                        titleBgImage = null;
                        System.gc();
                        startEvent(0);
                        return;
                    }
                    // Any other start mode switches to state 0x9100 with a fade delay of 15.
                    stateFlags = 37120;
                    fadeDelay = 15;
                    selectedIndex = 1;
                    return;
                case 1:
                    showMessage("載入中...");
                    waitForLoading();
                    GameMIDlet.loadMode = 1;
                    if (GameMIDlet.loadMode == 1) {
                        System.gc();
                        int loaded;
                        // -1 means the load failed and 1 means the save is empty; both reload the
                        // menu images and show the menu again, and any other result leaves the
                        // menu.
                        switch (loaded = loadGame()) {
                            case -1:
                                {
                                    showAlert(" 讀進度失敗!");
                                    loadPakImage(5, 9);
                                    loadPakImage(5, 10);
                                    loadPakImage(5, 8);
                                    continue;
                                }
                            case 1:
                                {
                                    showAlert("存檔為空");
                                    loadPakImage(5, 9);
                                    loadPakImage(5, 10);
                                    loadPakImage(5, 8);
                                    continue;
                                }
                            default:
                                return;
                        }
                    }
                    stateFlags = 37120;
                    fadeDelay = 15;
                    selectedIndex = 2;
                    return;
                case 2:
                    {
                        showHelp(helpText);
                        continue;
                    }
                case 3:
                    showSoundSettings();
                    continue;
                case 4:
                    // canUpdate is also cleared so the inner loop of run ends.
                    exitRequested = true;
                    canUpdate = false;
                    return;
                default:
                    continue;
            }
        }
    }

    // toggles music until the box is closed, then starts or stops the matching track
    public final void showSoundSettings() {
        while (true) {
            String[] items = new String[1];
            if (soundEnabled) {
                items[0] = "音樂開關: 開啟";
            } else {
                items[0] = "音樂開關: 關閉";
            }
            choiceBoxOpen = true;
            // The box sits at x = 240/8 = 30 and y = 160, is 180 wide and is one text line plus 16
            // pixels tall.
            int result = showChoiceBox(items, screenWidth / 8, screenHeight / 2, screenWidth * 3 / 4, fontHeight + 16);
            choiceBoxOpen = false;
            if (result == -1) {
                // Only when this is entered from the options state does closing it move on to the
                // title background. The state changes before the music check, so that path plays
                // track 0.
                if (stateFlags == 20480) {
                    stateFlags = 24576;
                }
                if (!soundEnabled) {
                    stopMusic();
                    return;
                }
                // Outside the main menu and title states, the chapter's track plays, so getChapter
                // must return 0 to 21 to index levelCurve. Low-byte bits are masked off, but any
                // 0x0f00 bits make the test fail.
                if ((stateFlags & 0xff00) != 12288 && (stateFlags & 0xff00) != 24576) {
                    playMusic(levelCurve[getChapter()]);
                    return;
                }
                playMusic(0);
                System.out.println("play music!");
                return;
            }
            // Any result other than -1 flips the setting, and the loop redraws the label.
            soundEnabled = !soundEnabled;
        }
    }
}
