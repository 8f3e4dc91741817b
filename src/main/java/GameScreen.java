/*
 * Runs a tile-based isometric role-playing game on a full-screen canvas. A background thread calls
 * updateFrame every frameInterval milliseconds, and both updateFrame and paint branch on the
 * screen mode kept in the high nibble of stateFlags: map, battle, main menu, logo, options and
 * title. Map and battle logic share the actors table, item list, gold and camera, and a byte-coded
 * script interpreter in runScript drives story scenes by changing that same state before handing
 * control back through phase. Menus, dialogs and pages block: they set dialogMode or pageMode,
 * then repaint in a loop on the game thread until keyPressed, arriving on the event thread, clears
 * the mode. Maps, scripts, images and tables come from bundled pak files or from a resource pack
 * unpacked into the "down" record store. Progress is saved to the "rc" store and the sound setting
 * to "s".
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.lcdui.Canvas;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

//遊戲畫面
// Main game canvas: holds the screen state, runs the game loop and dispatches painting and keys.
public final class GameScreen extends FullCanvas implements Runnable {

    //螢幕的寬跟高
    //螢幕的寬度
    public int screenWidth = 240;
    /**
     * Set to 320 again in the constructor. Many draw calls below use fixed pixel positions, such
     * as the border lines from y 22 to 295, instead of deriving them from this value.
     */
    public int screenHeight = 320;
    /**
     * Image from /2.png. drawFrame draws it at the top-left and again mirrored from half the
     * screen width. paintPage places its text rows below this image's height.
     */
    private Image bgImage = null;
    /**
     * Image from /3.png. drawFrame draws it along the bottom edge and again mirrored to its right,
     * and the key hint rows of paintPage sit just above its height.
     */
    private Image frameImage = null;
    // high nibble (0xf000) selects the current screen
    //狀態旗標 (低位元組: 戰鬥中的操作階段 0:選指令 1:選目標 2:攻擊中)
    /**
     * Bit layout: the low byte is the battle sub-state, 0x0f00 is the side whose turn it is, and
     * 0xf000 is the screen mode (endBattle writes 0x1000; returnToMenu and closing the title
     * write 0x3000).
     */
    private int stateFlags;
    // frame counter
    public static int counter = 0;
    private boolean refreshPending = true;
    /**
     * loadMap sets this to the first 16-bit map field times 24. canMoveTo, the coordinate
     * conversions and updateCamera all read it, and updateCamera treats it as a pixel limit.
     */
    private int mapPixelWidth;
    /**
     * loadMap sets this to the second 16-bit map field times 12. updateCamera clamps cameraY
     * against it, and loadMap uses it to size walkFlags.
     */
    private int mapPixelHeight;
    /**
     * One row per exit cell, filled by loadMap: [0] and [1] are the tile position, [2] the target
     * map id, [3] the row of the arrival exit in the target map, and [4] the direction of the step
     * taken after arriving.
     */
    private int[][] exits = null;
    /**
     * Number of rows in exits. checkExits loops only up to this count.
     */
    private int exitCount = 0;
    /**
     * Script command 50 sets this false and command 51 sets it true. While it is false, stepping
     * on an exit pushes the hero back and shows exitMessage instead of changing map.
     */
    private boolean exitsOpen = true;
    /**
     * Text shown by checkExits at a closed exit. It is written to the save and read back by load.
     */
    private String exitMessage = "";
    /**
     * Eleven tileset images preloaded by the constructor. loadMap only copies references from here
     * into mapTiles, so a map change never reloads them.
     */
    private Image[] tileImages = null;
    /**
     * Two slots chosen per map. Slot 0 is drawn once per visible cell by drawTiles, and slot 1 is
     * repeated across backgroundBuffer by buildMapBuffer; a null slot is skipped.
     */
    private Image[] mapTiles = null;
    // off-screen buffer, 48px wider and 24px taller than the screen
    private Image backgroundBuffer = null;
    /**
     * Tile bounds read by loadMap as min x, min y, max x and max y. drawTiles draws only cells
     * whose corners fall inside them.
     */
    private int[] tileBounds = new int[4];
    /**
     * RGB colour read by loadMap. buildMapBuffer fills the whole buffer with it before tiling
     * mapTiles[1].
     */
    private int backgroundColor = 0;
    /**
     * For each map object, a list of parts {x, y, DirectGraphics transform, sprite index}. It is
     * null when no map is loaded, and drawObjects then draws nothing.
     */
    private static int[][][] objectParts = null;
    /**
     * For each map object, [0] and [1] hold the depth keys of its anchor and [2] and [3] those
     * keys minus its size. drawActor redraws an object over an actor whose keys fall inside that
     * range.
     */
    private static int[][] objectBounds = null;
    /**
     * 180 slots indexed by sprite id, loaded on demand by loadMap, load and script command 38.
     * Slots from firstStoredIndex[2] on are released whenever the resource pack changes.
     */
    private Image[] spriteImages = null;
    /**
     * Number of side-2 actors that came from the map file itself. save writes only side-2 actors
     * past this count, because loading the map recreates the others.
     */
    private int mapActorCount = 0;
    /**
     * Number of live rows in mapItems. pickUpItems decrements it as items are taken.
     */
    private int mapItemCount = 0;
    /**
     * Pick-up items on the map: [0] and [1] hold the tile position and [2] the item id.
     */
    private int[][] mapItems = null;
    /**
     * Markers placed by script command 38: [0] and [1] hold the pixel position and [3] the sprite
     * index. drawObjects draws the first markCount rows after the objects and actors.
     */
    private int[][] marks = null;
    private int markCount = 0;
    /**
     * One byte per map cell, 1 where walking is allowed. loadMap unpacks it from a bit field and
     * canMoveTo indexes it.
     */
    private byte[] walkFlags = null;
    /**
     * Pixel offset of the view into the map. Every map draw subtracts it, and updateCamera keeps
     * it inside the map.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Stream of the script being run, or null outside scripts. runScript reads each command and
     * its operands directly from it.
     */
    private InputStream scriptStream = null;
    /**
     * Script to resume when command 20 ends a sub-script that command 101 started.
     */
    private InputStream callerStream = null;
    /**
     * Script phase. 1 means a script is running, and updateFrame calls runScript instead of the
     * mode handlers. 2 marks a battle started by a script. 3 is free play. 4 means the script
     * waits on blocking events until updateEvents sets it back to 1.
     */
    private int phase;
    /**
     * paint draws the map or battle scene only while this is true. Map loading, saving, loading
     * and script steps clear it so that half-built state is not drawn.
     */
    public boolean active = true;
    /**
     * When false, updateFrame skips handleInput, so the player cannot act even in free play.
     */
    public boolean autoTick = true;
    /**
     * 35 animation image slots shared by every Monster through its constructor. Slots from
     * firstStoredIndex[1] on are released when the pack changes.
     */
    private Image[] actorImages = null;
    // [0] = player side, [1] = enemy side, [2] = extra slots
    //[0]:我方角色 [1]:怪物
    /**
     * Indexed [side][slot]: side 0 is the party, side 1 the enemies, and side 2 a list compacted
     * in endBattle. unitCounts holds how many slots of each side are filled.
     */
    private Monster[][] actors = null;
    //戰鬥人數
    private int[] unitCounts = new int[3];
    //當前player的編號
    private int activeFighter = 0;
    //當前選擇的對象(要打誰)
    private int activeEnemy = 0;
    // type and index of the actor the camera follows
    private int[] cameraTarget = new int[2];
    /**
     * Four slots of 18 stats that script command 47 copies from a unit and command 48 copies back.
     * Only indexes 2 to 17 are copied. The slots are saved and loaded with the game.
     */
    private int[][] savedStates;
    /**
     * Spell lists matching savedStates. A null slot means no spells were recorded, and save writes
     * it as length 0.
     */
    private byte[][] savedSpells;
    /**
     * Nine spell effect sheets, loaded by the constructor from pak 0, entry 4. castSpell and
     * script command 37 pick one into effectImage.
     */
    private Image[] effectImages = null;
    //現在的錢
    private int gold = 0;
    //物品列表
    private byte[][] itemList = null;
    //物品數量
    private int itemCount = 0;
    /**
     * Five rows of eight ints, of which the first eventCount are in use. In [0] the low byte is
     * the kind (1 plays an animation, 3 walks to a tile), and in the high byte 256 makes the
     * script wait while 512 repeats the animation. [1] and [2] are the side and slot; [3] and [4]
     * are the target tile or the animation.
     */
    private int[][] events = null;
    /**
     * Number of event rows in use. Commands 22 and 24 append at this index, and removals shift
     * later rows down.
     */
    private int eventCount = 0;
    /**
     * Arrow image drawn above the selected enemy, and above the fighter whose command is being
     * chosen.
     */
    private Image battleCursor = null;
    //目前選擇的指令
    private int commandIndex = 0;
    /**
     * Set by script command 26. When true, a lost battle returns to the main menu; otherwise play
     * returns to the script as it does after a win.
     */
    private boolean lossEndsGame = true;
    // 256 = act in place, 512 | direction = move
    //選擇的行動 (256:攻擊, 512|仙術編號)
    private int actionCode = 0;
    //傷害數字顯示用資料
    private int[][] effectSlots = null;
    /**
     * Sheet that drawEffects draws for type-2 slots. It is set while a spell or command 37 plays
     * and cleared after.
     */
    private Image effectImage = null;
    /**
     * Page drawn by paintPage and keyed by handlePageKey; 0 means no page. showPage sets it and
     * waits until a key handler clears it.
     */
    private int pageMode = 0;
    /**
     * Result of the open page: the last key for pages 1 and 2, and the highlighted row for list
     * pages 3 and 4.
     */
    private int pageResult = 0;
    //選單要顯示的物品數量
    private int listLength = 0;
    //選單要顯示的物品列表
    private byte[][] listItems = null;
    /**
     * Logo shown by pages 6 and 7. It is cleared after the logo sequence to free memory.
     */
    private Image logoImage = null;
    /**
     * Five counters changed and tested by script commands 32 to 36 and 46. clearMapData(true) and
     * load reset them.
     */
    private int[] scriptCounters = null;
    // 10 rules: [0]=event id, [1]=condition type, [2]=map (255 = any), [3],[4]=condition arguments
    private static int[][] battleRules = null;
    /**
     * Id of the loaded map. A battle rule whose map field is not 255 applies only when it matches
     * this value.
     */
    public byte currentMap = 0;
    // ARGB; the alpha byte gives the strength of the screen fade
    private int fadeColor = 0;
    //有沒有要打逃跑選項
    private boolean canEscape = false;
    /**
     * Slot in actors[2] of the map actor that started the current random battle. endBattle removes
     * that actor when canEscape is set.
     */
    private int removeIndex = 0;
    //要不要音樂
    public static boolean soundEnabled = true;
    // music track per pack
    /**
     * Passed to playMusic in endBattle and indexed by getStoredPack().
     */
    private static int[] packMusic = {0, 3, 4, 5, 6, 7, 8, 8, 8, 10, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18};
    /**
     * Lines that showHelp draws one per row, opened from the main menu and from the in-game system
     * menu.
     */
    private static final String[] helpText = {
            "遊戲描述：", "經典RPG遊戲移植手機平", "台,2008全新改版，完美", "再現震撼人心的遊戲內容。", "  ", "遊戲規則：", "根據劇情，完成任務，",
            "戰勝怪物。", "  ", "操作指南：", "向右上移動     3/上", "向左上移動     1/左", "向左下移動     7/下",
            "向右下移動     9/右", "菜單           左軟鍵", "上移功能表選擇    2/上", "下移功能表選擇    8/下",
            "返回/退出      右軟鍵", "確認    左軟鍵/中心鍵", "對話/查詢：    中心鍵", " ", "開發商：青木", "發行商：青木",
            "客服電話：         ", "02-12345678 ", "EMAIL：           ", "service@studio.example", " "};
    /**
     * Owning application, used for the display, the start mode and the registration check.
     */
    public GameMIDlet midlet = null;
    /**
     * Thread running run(); the constructor starts it last.
     */
    public Thread gameThread = null;
    //3:遊戲選單 (畫返回鍵)
    public static byte softKeyMode = 0;
    /**
     * Time of the last updateFrame. run compares the clock with it so that frames are at least
     * frameInterval apart.
     */
    public static long lastTick = 0L;
    public static long currentTime = 0L;
    /**
     * Milliseconds since lastTick, as measured on the last pass of the loop.
     */
    public long elapsedTime = 0L;
    /**
     * Frames counted in the current wall-clock second. It is reset to 1 when the second changes.
     */
    public int fpsCounter = 0;
    public long lastSecond = 0L;
    /**
     * Condition of run's inner loop. It is set false together with exitRequested when the game
     * quits.
     */
    public static boolean canUpdate = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run waits on this object.
     */
    public static boolean paused = false;
    // milliseconds per frame
    public static long frameInterval = 60L;
    /**
     * Title background, loaded lazily and dropped when a game starts to free memory.
     */
    public Image titleBgImage;
    /**
     * Ends the outer loop of run, which then calls GameMIDlet.shutdown.
     */
    public boolean exitRequested = false;
    /**
     * Main-menu choice waiting on registration: 1 for a new game, 2 for returning to the menu.
     * handleDialogKey reads it after a successful login.
     */
    public int cursorPosition = 0;
    /**
     * Start mode from the midlet. 1 starts a new game at once; any other value shows the
     * registration notice first.
     */
    public int loadResult = 0;
    /**
     * Battle command icons, loaded once by startBattle from /menu.img. Even indexes are the plain
     * icons and odd indexes the highlighted ones.
     */
    public Image[] menuImages;
    //指令游標位置
    public int commandIcon = 0;
    /**
     * Stats background for the battle panel, loaded on first use.
     */
    public Image stateImage;
    /**
     * Bird animation frames from bird.img, loaded on the first title paint.
     */
    public Image[] birdFrames = null;
    /**
     * Title logo. It is released when a game starts and loaded again when a menu needs it.
     */
    public Image titleImage = null;
    /**
     * Vertical offset of the title background. Title phase 0 raises it each frame.
     */
    public int titleScroll = 1;
    /**
     * Height in pixels that the bird has climbed from two thirds down the screen. It grows by 2
     * per title frame.
     */
    public int birdRise = 1;
    /**
     * Horizontal drift of the bird, 2 px per frame until it passes the right edge.
     */
    public int birdX = 0;
    /**
     * Index into birdFrameOrder of the current wing frame.
     */
    public int birdFrame = 0;
    /**
     * Frames waited before the start prompt appears. It is held at 13 once reached.
     */
    public int promptDelay = 0;
    /**
     * Title animation stage: 0 scrolls the background and moves the bird, 1 moves only the bird,
     * and 2 stops both.
     */
    public int titlePhase = 0;
    // maps a sprite frame index to the frame image
    public int[] birdFrameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3};
    /**
     * Per-frame drawing offsets for the bird, chosen in paintPage from the current wing frame.
     */
    public int birdOffsetX;
    public int birdOffsetY;
    public boolean menuOpen;
    /**
     * Progress flags for the key sequence in handleCodeKey. Each is set when the next key of the
     * sequence arrives and cleared when the sequence moves on or completes.
     */
    public boolean code1;
    public boolean code19;
    public boolean code198;
    public boolean code1985;
    public boolean code19850;
    public boolean codePack;
    public boolean codeBoost;
    /**
     * Result of the midlet's registration check, shared by every instance.
     */
    public static boolean loggedIn = false;
    //登陸
    public int scrollOffset;
    /**
     * Notice text image for dialog mode 15, loaded on first paint.
     */
    public Image noticeImage;
    /**
     * Main-menu button strips: [0] shows all buttons plain and [1] all highlighted. paintDialog
     * clips [1] to the chosen row.
     */
    public Image[] bigButtonImages;
    /**
     * Footer image centred at the bottom of the main menu.
     */
    public Image footerLogo;
    /**
     * Banner drawn across the bottom of text dialogs by drawFooter.
     */
    public Image bannerImage;
    /**
     * Which dialog owns the keys and the top paint layer. 0 is none, 1 a list menu, 2 a text
     * dialog, 3 and 4 the button menu, 15 the registration notice, 16 and 25 text panels, and 22
     * the help screen.
     */
    private int dialogMode;
    //按下的按鍵
    private int lastKey;
    //金錢顯示文字
    private String dialogText;
    /**
     * Position and size of the current menu or text box. The show methods set them before they
     * block.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Rows of the open list or button menu, cleared when it closes.
     */
    private String[] menuItems;
    /**
     * Row count of menuItems. Up and down wrap around it in list menus.
     */
    private int choiceCount;
    /**
     * Highlighted row of the open menu, or -1 once it is cancelled. The help screen uses it as its
     * first visible line.
     */
    private int choiceResult;
    //選單用字型
    private Font font;
    //字型高
    private int fontHeight;
    //選單是否開啟
    private boolean exitMenuOpen;
    /**
     * True while showSoundSettings has its menu open. Each up or down then closes the menu at
     * once, and the menu draws its toggle key labels.
     */
    private boolean soundBoxOpen;
    /**
     * Lines of the open help screen.
     */
    private String[] helpLines;
    /**
     * Monster drawn beside the text of the open dialog, or null for none.
     */
    private Monster portrait;
    /**
     * Number of characters of dialogText that fitted in the box at the last paint. showDialog
     * returns it so that callers can page through long text, and paint also tests it to choose the
     * key bar.
     */
    private int shownChars;
    /**
     * Current MIDI player. Each playMusic call replaces it.
     */
    private Player musicPlayer;
    /**
     * Track last started, which restoreMusic starts again.
     */
    private int currentMusic;
    // first record-store entry index for each resource group
    public static byte[] firstStoredIndex = {127, 17, 57, 17, 20, 101};
    /**
     * Key that closed the last text dialog. Command 21 checks it for -7, the right soft key.
     */
    public int dialogKey;
    /**
     * Bundled pack files, indexed by bits 8 to 15 of a resource id.
     */
    private final String[] pakPaths;
    /**
     * Whole data-table entry, loaded once. readIntTable and readString read the item, skill and
     * name tables from it.
     */
    private static byte[] dataBlock = null;
    /**
     * Set while playMusic builds a player. keyPressed ignores keys while it is set.
     */
    private boolean inputLocked;
    /**
     * Collects a note each time loadImageArray fails to create an image.
     */
    public StringBuffer errorLog;

    /**
     * Loads the font, tables and images needed before the first frame and sizes the actor, event,
     * effect and inventory arrays. The game thread starts last, so run sees every field already
     * set.
     */
    public GameScreen(GameMIDlet midlet) {
        birdOffsetX = 0;
        birdOffsetY = 0;
        menuOpen = false;
        code1 = false;
        code19 = false;
        code198 = false;
        code19850 = false;
        codePack = false;
        codeBoost = false;
        // Must be set before any loadPakImage call below, because openResource indexes it for
        // bundled entries.
        pakPaths = new String[]{
                "/image.pak", "/data.pak"
        };
        inputLocked = false;
        errorLog = new StringBuffer();
        screenWidth = 240;
        screenHeight = 320;
        this.midlet = midlet;
        exitMenuOpen = false;
        soundBoxOpen = false;
        // The font fixes fontHeight, from which every box and menu height below is computed.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        dialogMode = 0;

        loadPakImage(4, 0);

        // 260 is 0x104: pak 1 (/data.pak), entry 4. The whole entry is kept so that table lookups
        // never reopen the pack.
        dataBlock = readResourceEntry(260);

        this.spriteImages = new Image[180];
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }

        // preload the tilesets
        tileImages = new Image[11];
        // Each tileset load is guarded on its own, so a failing image leaves only its own slot
        // null and the rest still load.
        for (int i = 0; i < tileImages.length; i++) {
            System.out.println("landPACK = " + i);
            try {
                tileImages[i] = loadPakImage(3, i);
            } catch (Exception e) {
            }
        }
        System.out.println("all landPACK 2222");

        // Filled by each loadMap from tileImages, with one slot per tile layer.
        mapTiles = new Image[2];

        this.actorImages = new Image[35];
        for (int i = 0; i < actorImages.length; i++) {
            actorImages[i] = null;
        }

        // Capacity per side: 8 party members, 8 enemies and 16 map actors. Script command 18,
        // startBattle setup and loadMap add actors at unitCounts without resizing these arrays.
        actors = new Monster[3][];
        actors[0] = new Monster[8];
        actors[1] = new Monster[8];
        actors[2] = new Monster[16];
        activeFighter = 0;
        // The event rows, effect slots, battle rules, markers, inventory rows and counters are
        // allocated once here and reused. Map and game resets only clear counts or fields.
        this.events = new int[5][8];
        eventCount = 0;
        this.effectSlots = new int[3][12];
        battleRules = new int[10][5];
        this.marks = new int[8][4];
        this.itemList = new byte[150][2];
        this.scriptCounters = new int[5];

        loadPakImage(5, 1);
        // resourceId 5 is pak 0, entry 5; image 2 of that entry is the battle selection arrow.
        this.battleCursor = loadPakImage(5, 2);
        if (bgImage == null) {
            bgImage = loadImageFile("/2.png");
        }
        if (frameImage == null) {
            frameImage = loadImageFile("/3.png");
        }

        // All nine effect sheets are loaded up front so that castSpell never loads images during a
        // battle.
        effectImages = new Image[9];
        for (int i = 0; i < effectImages.length; i++) {
            effectImages[i] = loadPakImage(4, i);
        }

        // One tile larger than the screen in each direction, so drawBackground can shift it by up
        // to a tile and still cover the screen.
        this.backgroundBuffer = Image.createImage(screenWidth + 48, screenHeight + 24);
        savedStates = new int[4][18];
        savedSpells = new byte[4][];
        // start with the logo screen
        stateFlags = 16384;
        // Title images are loaded here and again lazily by paintDialog, because starting a game
        // sets them to null.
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
            if (footerLogo == null) {
                footerLogo = Image.createImage("/softstar240.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Started only after every field above is set, because run calls updateFrame at once.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called on the event thread after each repaint. It draws the scene for the current mode, then
     * the fade, then the page, soft key, effect and dialog layers, in that order, so a dialog is
     * painted over everything else.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        if (active) {
            // Only map mode (0x1000) and battle mode (0x2000) draw a scene here. The menu, logo
            // and title modes are drawn entirely by the page and dialog layers below.
            int activeState = stateFlags & 0xf000;
            switch (activeState) {
                case 4096:
                    drawTiles(g);
                    drawObjects(g, true);
                    // In free play (phase 3) bar 4 is used, except that bar 1 replaces it when
                    // shownChars is 2 and the box starts above y 169. While a script runs, bar 0
                    // draws only the frame.
                    if (phase == 3) {
                        if (shownChars == 2 && boxY < 169) {
                            drawKeyBar(g, 1);
                        } else {
                            drawKeyBar(g, 4);
                        }
                    } else {
                        drawKeyBar(g, 0);
                    }
                    break;
                case 8192:
                    drawTiles(g);
                    drawObjects(g, false);
                    paintBattle(g);
                    // Sub-state 0, choosing a command, shows bar 5. Choosing a target or animating
                    // shows bar 2.
                    switch (stateFlags & 0xff) {
                        case 0:
                            drawKeyBar(g, 5);
                            break;
                        default:
                            drawKeyBar(g, 2);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Fade strength comes from the alpha byte. 0 draws nothing; in fillDithered, 15 gives
            // a solid fill and 3 gives one dot every 6 px.
            int alpha = (fadeColor >> 24) & 0xff;
            if (alpha > 0) {
                int baseRgb = fadeColor & 0xffffff;
                fillDithered(g, 0, 0, screenWidth, screenHeight, 0xff000000 | baseRgb, alpha);
            }
        }

        // The scene drawing leaves varied clips behind, so the overlay layers start from a
        // full-screen clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        paintPage(g);
        paintBackKey(g);
        drawEffects(g);
        paintDialog(g);
    }

    // while input is locked, key presses are ignored
    public final void keyPressed(int keyCode) {
        if (this.inputLocked) {
            return;
        }

        // handleDialogKey also stores every key in lastKey, which the game thread polls each
        // frame, so keys reach map and battle input even when no dialog is open.
        handleDialogKey(keyCode);
        handlePageKey(keyCode);

        // handlePageKey runs first and still sees softKeyMode 3. Only the soft keys (-6, -7) and the
        // centre key (-5) reset it; the 5 key passes the outer test but not the inner one, so it
        // leaves softKeyMode at 3.
        if (softKeyMode == 3) {
            if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                if (softKeyMode == 3) {
                    if (keyCode == -7 || keyCode == -5 || keyCode == -6) {
                        softKeyMode = 0;
                    }
                }
            }
        }
    }

    /**
     * handleInput reads lastKey each frame, so a held direction keeps moving the hero until this
     * clears it.
     */
    public final void keyReleased(int keyCode) {
        lastKey = 0;
    }

    // game loop: one updateFrame() every frameInterval milliseconds while running
    public final void run() {
        while (!exitRequested) {
            while (canUpdate) {
                try {
                    synchronized (this) {
                        // The loop waits on this object while paused, and showNotify calls
                        // notifyAll to wake it.
                        while (paused) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
                // When less than frameInterval has passed, the thread sleeps the remainder. With
                // 60 ms and 25 ms elapsed it sleeps 35 ms, then updates on the next pass.
                currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - lastTick;
                if (elapsedTime >= frameInterval) {
                    lastTick = currentTime;
                    updateFrame();
                    // Counts frames per wall-clock second, starting the count again when the
                    // second changes.
                    if (lastSecond != System.currentTimeMillis() / 1000L) {
                        lastSecond = System.currentTimeMillis() / 1000L;
                        fpsCounter = 1;
                    }
                    fpsCounter++;
                } else {
                    try {
                        Thread.sleep(frameInterval - elapsedTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (exitRequested) {
            GameMIDlet.shutdown();
        }
    }

    /**
     * Pauses the loop when the canvas is hidden. Music stops only if this canvas is the current
     * display, and GameMIDlet.musicStopped tells showNotify to restart it.
     */
    public final void hideNotify() {
        paused = true;
        if (Display.getDisplay(midlet).getCurrent() == this) {
            if (soundEnabled) {
                stopMusic();
            }
            GameMIDlet.musicStopped = true;
        }
    }

    /**
     * Resumes the loop and restarts the music that hideNotify stopped.
     */
    public final void showNotify() {
        paused = false;
        try {
            synchronized (this) {
                notifyAll();
            }
        } catch (Exception e) {
        }
        if (GameMIDlet.musicStopped) {
            restoreMusic();
            GameMIDlet.musicStopped = false;
        }
    }

    /**
     * Starts currentMusic again from its beginning.
     */
    public final void restoreMusic() {
        if (soundEnabled) {
            playMusic(currentMusic);
        }
    }

    /**
     * One game tick, run on the game thread. A running script takes the whole tick; otherwise the
     * mode handler runs, followed by input. Several handlers block inside menus, so one tick can
     * last until the player closes them.
     */
    public final void updateFrame() {
        if (phase == 1) {
            updateCamera();
            runScript();
        } else {
            // Map mode runs its updates in a fixed order: triggers, events, actors, item pick-up,
            // then camera. The camera comes last so it follows the moves made this tick.
            switch (stateFlags & 0xf000) {
                case 4096:
                    {
                        int eventId;
                        // A met battle rule starts its event in place of checkExits for this
                        // frame; the other map updates still run.
                        if ((eventId = findTriggeredRule()) >= 0) {
                            startScript(eventId);
                        } else {
                            checkExits();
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

            // Input is read only when stateFlags has no side bits. In battle this means the
            // party's turn; endBattle's map mode has none set.
            if (autoTick && (stateFlags & 0xf00) == 0) {
                handleInput();
            }
        }

        // serviceRepaints waits for paint to finish, so each tick's state is drawn before counter
        // moves on.
        repaint();
        serviceRepaints();
        counter++;
    }

    /**
     * Routes the polled lastKey. Map keys are used only in free play (phase 3) and battle keys
     * whenever battle is shown, while handleCodeKey sees every key in either mode and in the
     * others.
     */
    public final void handleInput() {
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
        handleCodeKey(lastKey);
    }

    // picks the first active fighter and lets the current enemy cast a spell or attack
    public final void runEnemyTurn() {
        if ((stateFlags & 0xf000) != 8192) {
            return;
        }
        // The enemy's target is the first party member whose status is not 256. If every member is
        // down, activeFighter keeps its old value.
        for (int i = 0; i < unitCounts[0]; i++) {
            if (actors[0][i].status != 256) {
                activeFighter = i;
                break;
            }
        }
        Monster enemy;
        // spellCount > 0 is tested first, so the modulo never divides by zero. An enemy with
        // spells casts only on even frames and attacks on odd ones; for example counter 10 with
        // 4 spells casts spell 2.
        if ((enemy = actors[1][activeEnemy]).spellCount > 0 && counter % 2 == 0) {
            actionCode = 512;
            int step = counter % enemy.spellCount;
            actionCode |= enemy.spells[step];
            // When castSpell reports 1 (too little MP), the enemy attacks instead.
            if (castSpell(false) == 1) {
                actionCode = 256;
                attack(false);
            }
        } else {
            actionCode = 256;
            attack(false);
        }
        // advanceTurn runs on every branch, after actionCode has been set.
        advanceTurn();
    }

    // 2 when every unit of side 0 is out, 1 when every unit of side 1 is out, else 0
    public final int checkBattleOver() {
        int i;
        // The party is checked first, so when both sides are out at once the result is 2, a loss.
        // With no party members the empty loop leaves i at 0, which equals the count, and also
        // returns 2.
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
        // Rules are tested in index order and the first match wins. A rule whose type is 0 matches
        // nothing; this is how command 45 and clearMapData turn rules off.
        if (activeFighter < unitCounts[0]) {
            Monster fighter = actors[0][activeFighter];
            for (int i = 0; i < 10; i++) {
                int[] rule;
                if ((rule = battleRules[i])[2] == 255 || currentMap == rule[2]) {
                    switch (rule[1]) {
                        case 1:
                            // fighter stands on the given cell
                            if (fighter.tile[0] == rule[3] && fighter.tile[1] == rule[4]) {
                                return rule[0];
                            }
                            break;
                        case 2:
                            {
                                // fighter is next to the given unit
                                Monster other = actors[rule[3]][rule[4]];
                                // Adjacency includes diagonals, since both tile differences may be
                                // 1. Standing on the other unit's own tile also matches.
                                int dx = Math.abs(fighter.tile[0] - other.tile[0]);
                                int dy = Math.abs(fighter.tile[1] - other.tile[1]);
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

    /**
     * Runs in mode 0x5000, reached after the logos. Closing the sound menu there moves on to the
     * title mode.
     */
    public final void showOptions() {
        showSoundSettings();
    }

    /**
     * Title mode 0x6000. showPage(16) animates the title until handlePageKey sees any key and
     * switches to the main menu mode 0x3000.
     */
    public final void showTitleBackground() {
        if (titleBgImage == null) {
            titleBgImage = loadImageFile("/titleBg.png");
        }
        showPage(16);
    }

    /**
     * Each logo is shown for about 1.3 s per showPage call: pages 6 to 8 paint once and return,
     * and sleep keeps the image up. The sequence ends by switching to the options mode 0x5000.
     */
    public final void playLogoSequence() {
        sleep(5);
        logoImage = loadImageFile("/logo1.png");
        showPage(6);
        sleep(1300);
        showPage(6);
        sleep(1300);
        logoImage = loadImageFile("/logo2.png");
        showPage(7);
        sleep(1300);
        showPage(8);
        sleep(1300);
        logoImage = null;
        System.gc();
        stateFlags = 20480;
    }

    /**
     * Holds the game thread for two seconds so the message just painted stays readable.
     */
    private void waitForLoading() {
        try {
            Thread.sleep(2000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Entered each tick in mode 0x3000. It resets play state and music, then loops on the button
     * menu until a choice starts a game, loads one or quits. Help, sound settings and a failed
     * load go back to the menu loop.
     */
    public final void showMainMenu() {
        loadPakImage(5, 9);
        loadPakImage(5, 10);
        loadPakImage(5, 8);
        // Clears exits, fade, saved stats, turn pointers, actor counts and camera target, so a new
        // or loaded game starts from a blank state.
        exitsOpen = true;
        exitCount = 0;
        exits = null;
        fadeColor = 0;
        savedStates = new int[4][18];
        eventCount = 0;
        activeFighter = 0;
        activeEnemy = 0;
        phase = 3;
        cameraX = 0;
        cameraY = 0;
        unitCounts[0] = 0;
        unitCounts[1] = 0;
        unitCounts[2] = 0;
        cameraTarget[0] = 0;
        cameraTarget[1] = 0;
        if (soundEnabled) {
            playMusic(0);
        }
        String[] menu = {"新的歷程", "舊的回憶", "遊戲幫助", "聲音設置", "退出遊戲"};
        int i = 0;
        while (true) {
            switch (showButtonMenu(menu)) {
                case 0:
                    // Start mode 1 starts script 0 at once after dropping the title images. Any
                    // other mode shows the registration notice, and handleDialogKey resumes
                    // according to cursorPosition after login.
                    loadResult = midlet.getStartMode();
                    showMessage("載入中...");
                    waitForLoading();
                    if (loadResult == 1) {
                        titleScroll = 1;
                        birdRise = 1;
                        birdX = 0;
                        birdFrame = 0;
                        promptDelay = 0;
                        titlePhase = 0;
                        birdOffsetX = 0;
                        birdOffsetY = 0;
                        bigButtonImages = null;
                        birdFrames = null;
                        titleImage = null;
                        titleBgImage = null;
                        System.gc();
                        startScript(0);
                        return;
                    }
                    // 37120 is 0x9100. No case of updateFrame or paint handles it, and its 0x0100
                    // side bit keeps handleInput off, so only dialog 15 draws and takes keys.
                    stateFlags = 37120;
                    dialogMode = 15;
                    cursorPosition = 1;
                    return;
                case 1:
                    showMessage("載入中...");
                    waitForLoading();
                    GameMIDlet.loadMode = 1;
                    if (GameMIDlet.loadMode == 1) {
                        System.gc();
                        // load returns 0 on success, and the loaded state has already chosen the
                        // mode. -1 and 1 show a message and go back to the menu.
                        switch (load()) {
                            case -1:
                                {
                                    showSmallMessage(" 讀進度失敗!");
                                    loadPakImage(5, 9);
                                    loadPakImage(5, 10);
                                    loadPakImage(5, 8);
                                    continue;
                                }
                            case 1:
                                {
                                    showSmallMessage("存檔為空");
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
                    dialogMode = 15;
                    cursorPosition = 2;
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
                    // Both flags end run's loops, and run then shuts the midlet down.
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
            soundBoxOpen = true;
            // In this one-row menu, select, the left soft key, up and down all close it with row
            // 0, which toggles sound and reopens the menu. Only the right soft key returns -1 and
            // leaves.
            int result = showMenu(items, screenWidth / 8, screenHeight / 2, screenWidth * 3 / 4, fontHeight + 16);
            soundBoxOpen = false;
            if (result == -1) {
                // Leaving the options screen moves on to the title animation mode.
                if (stateFlags == 20480) {
                    stateFlags = 24576;
                }
                if (!soundEnabled) {
                    stopMusic();
                    return;
                }
                // Outside the main menu and title states, the pack's track plays, so getStoredPack
                // must return 0 to 21 to index packMusic. Low-byte bits are masked off, but any
                // 0x0f00 bits make the test fail.
                if ((stateFlags & 0xff00) != 12288 && (stateFlags & 0xff00) != 24576) {
                    playMusic(packMusic[getStoredPack()]);
                    return;
                }
                playMusic(0);
                System.out.println("play music!");
                return;
            }
            soundEnabled = !soundEnabled;
        }
    }


//戰鬥結束時結算經驗值、金錢與物品
  public final void updateBattle()
  {
    //回合結束
    if ((this.stateFlags & 0xF00) == 256) {
      // Side bits 0x100 mean the enemy's turn. runEnemyTurn acts and advances the turn within this
      // one tick, and then a win or loss is settled.
      runEnemyTurn();
    }
//看看有沒有人死亡
    switch (checkBattleOver()) {
    case 1:  //贏
      if (soundEnabled)
        playMusic(2);
      // Experience is the sum over enemies of calcValue 33, a fifth of each enemy's states[8], or
      // 1 to 3 when that is zero. Every party member receives the whole sum.
      int expTotal = 0; //該次戰鬥總共獲得的經驗值
      for (int u = 0; u < this.unitCounts[1]; u++) {
        expTotal += calcValue(33, this.actors[1][u], null, 0);  //op 33 有關get怪物經驗值
      }
      showLargeMessage("戰鬥勝利 每人獲得" + expTotal + "經驗值");
      for (int slot = 0; slot < this.unitCounts[0]; slot++) {
        this.actors[0][slot].states[12] += expTotal;  //繼續累計經過值 以便升級
        // The threshold is 8 + 7 × level, so a level-3 member needs 29. Experience is reset to 0
        // after a level-up, so one battle raises a member by at most one level.
        if (this.actors[0][slot].states[12] >= calcValue(50, null, null, this.actors[0][slot].states[13])) { //op50有關確認是否有等級的足夠經驗值可以升級
          this.actors[0][slot].states[13] += 1;  //升1級
          // calcValue 83 adds 1 + level/3 + counter % 2 to each of states 6 to 10, using the level
          // just raised.
          calcValue(83, this.actors[0][slot], null, 0);  //升級時的數值變化
          showLargeMessage(this.actors[0][slot].displayName + " 升級到 " + this.actors[0][slot].states[13]);
          this.actors[0][slot].states[12] = 0;  //回歸暫時經驗值掉最初
          // Recomputes max HP and MP from the raised stats and refills both.
          initUnitStats(0, slot);  //重算同伴的數值
        }
      }
      int goldGained = 0;
      int dropFound = 0;
      String itemText = null;
      for (int drop = 0; drop < this.unitCounts[1]; drop++) {
        // Gold is half of each enemy's states[8], summed, and each enemy gives at least 1 to 3.
        goldGained += calcValue(34, this.actors[1][drop], null, 0);
      }
      showLargeMessage("獲得金錢 " + goldGained);
      String dropText = " 獲得物品:    ";
      for (int drop = 0; drop < this.unitCounts[1]; drop++) {
        if (this.actors[1][drop].states[11] >= 0) {  //有掉落物品才做
          addItem(this.actors[1][drop].states[11], 1);
          itemText = readString(4, this.actors[1][drop].states[11]);
          dropText = dropText + itemText + "  ";
          dropFound = 1;
        }
      }
      if (dropFound == 0)
        dropText = dropText + "無";
      showLargeMessage(dropText);
      this.gold += goldGained;
      for (int slot = 0; slot < this.unitCounts[0]; slot++) {
        Monster fighter = this.actors[0][slot];
        // Each member regains a tenth of max HP and of max MP, clamped to the maximum. A max of 95
        // gives 9.
        int healHp = fighter.states[3] / 10;
        int healMp = fighter.states[5] / 10;
        fighter.states[2] += healHp;
        fighter.states[4] += healMp;
        if (fighter.states[2] > fighter.states[3])
          fighter.states[2] = fighter.states[3];
        if (fighter.states[4] <= fighter.states[5]) continue;
        fighter.states[4] = fighter.states[5];
      }
      // endBattle clears the enemies and returns to map mode before the phase change below.
      endBattle();
      // Win and loss both move phase 2 to 1; only a loss with lossEndsGame set ends the game
      // instead.
      if (this.phase != 2) break;
      this.phase = 1; break;
    case 2:  //輸
      endBattle();
      if (this.lossEndsGame) {
        showLargeMessage("戰鬥失敗,重新開始遊戲");
        // returnToMenu closes any script and resets to the main menu mode.
        returnToMenu();
      }
      else {
        if (this.phase != 2) break;
        this.phase = 1;
      }break;
    default:
    }
  }

//依按鍵移動目前角色，不能走時還原位置
  public final void handleMapInput()
  {
    // Runs each free-play tick with the held key. It moves the current hero one step or opens the
    // exit or game menu; with no party there is nothing to move.
    if (this.unitCounts[0] < 1) {
      return;
    }
    Monster unit = this.actors[0][this.activeFighter];
    int[] savedPos = new int[2];
    int[] savedTile = new int[2];
    // Both position and tile are saved because move() may change either; both are restored
    // when canMoveTo rejects the new spot.
    System.arraycopy(unit.position, 0, savedPos, 0, 2);
    System.arraycopy(unit.tile, 0, savedTile, 0, 2);
    // Any key that is neither a direction nor a soft key, including no key, stops the walk
    // animation and returns before the walk test.
    switch (this.lastKey)
    {
    case -7:
      showExitMenu();
      return;
    case -6:
      showGameMenu();
      return;
    default:
      unit.stopMoving();
      return;
    // The FullCanvas arrow codes -1 to -4 share cases with the keypad digits 1, 3, 7 and 9.
    case -4:
    case Canvas.KEY_NUM9:
      unit.move(3);
      break;
    case -3:
    case Canvas.KEY_NUM1:
      unit.move(0);
      break;
    case -2:
    case Canvas.KEY_NUM7:
      unit.move(1);
      break;
    case -1:
    case Canvas.KEY_NUM3:
      unit.move(2);
    }
    // canMoveTo checks the new tile. On refusal both saved arrays are written back, so the hero
    // stays in place.
    if (canMoveTo(unit.tile, 0, this.activeFighter)) return;
    System.arraycopy(savedPos, 0, unit.position, 0, 2);
    System.arraycopy(savedTile, 0, unit.tile, 0, 2);
  }

  /**
   * Field menu opened by the left soft key. It repeats until cancelled or the last entry is
   * chosen, and the money line is set into dialogText on each pass because showMenu clears it on
   * close.
   */
  public final void showGameMenu()
  {
    String[] menuNames = { "狀態", "仙術", "物品", "系統", "返回" };
    while (true) {
      this.dialogText = ("金錢 " + this.gold);
      int choice;
          // The height fits the five rows plus one: 4 + (fontHeight + 2) × 6.
          if ((choice = showMenu(menuNames, 11, 24, this.font.stringWidth(menuNames[0]) + 16, 4 + (this.fontHeight + 2) * (menuNames.length + 1))) == -1) return;
      
      if (choice == 4) return;
      
      int result;
      switch (choice) {
      case 0: { //狀態
        result = 0;
        // Status browsing changes activeFighter because the pages draw actors[0][activeFighter];
        // the earlier value is restored afterwards.
        int savedFighter = this.activeFighter;
        boolean forward = true;
        while ((result != -6) && (result != -7))
        {
          // Pages 1 and 2 return their closing key. Left or right flips between the stats and
          // equipment pages, up or down moves to the next member with wrap-around, and a soft key
          // ends browsing.
          if (forward) result = showPage(1); else {
            result = showPage(2);
          }
          switch (result) {
          case -4:
          case -3:  //右,左
            forward = !forward;
            break;
          case -2:
          case -1:  //下,上
            this.activeFighter += 1;
            if (this.activeFighter >= this.unitCounts[0])
              this.activeFighter = 0;
          }
        }
        this.activeFighter = savedFighter;
        break;
      }
      case 1: { //仙術
        String[] fighterNames = new String[this.unitCounts[0]];
        int savedFighter = this.activeFighter;
        for (int f = 0; f < this.unitCounts[0]; f++) {
          fighterNames[f] = this.actors[0][f].displayName;
        }
        // Lists the party names. Picking one opens its spell page, and -1 on cancel skips it.
        if (((result = showMenu(fighterNames, this.screenWidth / 16 + 8, this.screenHeight / 16 + 8, this.screenWidth / 2, 12 + (this.fontHeight + 8) * fighterNames.length)) >= 0)) {
          this.activeFighter = result;
          softKeyMode = 3;
          if (this.actors[0][result].spellCount <= 0)
            showLargeMessage(this.actors[0][result].displayName + "未學任何仙術");
          else {
            showPage(3);
          }
        }
        this.activeFighter = savedFighter;
        break;
      }
      case 2: //物品
        showItemMenu(); break;
      case 3: //系統
        String[] saveMenu = { "存儲進度", "讀取進度", "新遊戲", "離開遊戲", "遊戲幫助", "聲音設置" };
        while ((result = showMenu(saveMenu, 11, 24, this.font.stringWidth(saveMenu[0]) + 16, 4 + (this.fontHeight + 3) * (saveMenu.length + 1))) != -1)
        {
          if (result == 6) break;
          switch (result) {
          case 0:
            showLoading("正在存儲...");
            // -1 as the slot header tells load to reload the map itself.
            result = save(-1);
            softKeyMode = 3;
            switch (result) {
            case -1:
              showSmallMessage("存儲失敗!");
              break;
            case 1:
              showSmallMessage("存儲空間已滿！");
              break;
            case 0: showLargeMessage("存儲成功!");
            }
            break;
          case 1:  //讀取進度
            // 0 means the save was loaded and play continues, so the menu closes.
            if ((result = load()) == 0) {
              return;
            }
            switch (result) {
            case -1:
              showLargeMessage(" 讀取進度失敗!");
              break;
            case 1: showLargeMessage(" 存檔為空");
            }
            break;
          case 2:
            // returnToMenu resets everything. startScript(0) then sets phase 1, which makes the
            // next tick run script 0 instead of the main menu.
            returnToMenu();
            startScript(0);
            return;
          case 3:
            returnToMenu();
            return;
          case 4:
            showHelp(helpText);
            break;
          case 5:
            showSoundSettings();
          }
        }
      }
    }
  }

  /**
   * Draws the Return label while softKeyMode is 3, as it is while a message box is up.
   */
  public final void paintBackKey(Graphics g)
  {
    switch (softKeyMode) {
    case 3:
      drawSoftKeys(g, null, "返回", 16777215);
      break;
    default:
      break;
    }
  }

  /**
   * Returns true only when the player chose to quit, and returnToMenu has already run by then.
   * Choosing to return resets the battle command cursor.
   */
  public final boolean showExitMenu()
  {
    String[] exitOptions = { "返回遊戲", "退出遊戲" };
    // exitMenuOpen stops the right soft key from cancelling and hides the Return label. showMenu
    // clears it on close.
    this.exitMenuOpen = true;
    switch (showMenu(exitOptions, this.screenWidth / 16 - 1, this.screenHeight / 16 + 10, this.screenWidth / 2, 8 + (this.fontHeight + 8) * exitOptions.length)) {
    case 0:
      this.commandIcon = 0;
      this.commandIndex = 0; break;
    case 1:
      returnToMenu();
      return true;
    default:
      break;
    }
      return false;
  }


  //調出 道具/裝備 選單
  public final void showItemMenu()
  {
    // Picks between using and equipping, then loops over the item page and a party member list.
    // Each pick is applied through useItem until the page is cancelled or the inventory is empty.
    String[] eqOptions = { "使用", "裝備" };
    int mode;
    // Mode 0 uses an item and mode 1 equips one; -1 cancels.
    if ((mode = showMenu(eqOptions, this.screenWidth / 4, this.screenHeight / 4, 48, 48)) == -1) {
      return;
    }
    int count = 0;
    int[] fighters = new int[this.unitCounts[0]];
    for (int u = 0; u < this.unitCounts[0]; u++) {
      // Fallen members (status 256) are left out of the target list, so pick indexes fighters, not
      // actors.
      if (this.actors[0][u].status == 256) continue;
      fighters[count] = u;
      count++;
    }
    String[] names = new String[count];
    for (int u = 0; u < count; u++) {
      names[u] = this.actors[0][fighters[u]].displayName;
    }
    // Loops until the item page is cancelled, so several items can be handled in one visit; an
    // empty inventory ends it.
    while (true) {
      if (this.itemCount <= 0) {
        softKeyMode = 3;
        showLargeMessage("現在還沒有物品");
        return;
      }
      // listItems and listLength point at the inventory only while showPage(4) draws it, then are
      // cleared.
      this.listItems = this.itemList;
      this.listLength = this.itemCount;
      int itemIndex = showPage(4);
      this.listItems = null;
      if (itemIndex == -1) return;
      int pick;
      // Cancelling the member list goes back to the item page instead of leaving.
      if ((pick = showMenu(names, 16, 16, this.screenWidth / 2, 8 + names.length * (this.fontHeight + 8))) == -1) continue;
      int slot = fighters[pick];
      // Item table rows are eight bytes read as four 16-bit values: kind, price and two effect
      // values.
      int[] itemData = readIntTable(3, this.itemList[itemIndex][0], 8, 2);
      int itemType = itemData[0];
      switch (mode) {
      case 0:
        switch (itemType) {
        case 1: //藥水,回血道具
          useItem(slot, this.itemList[itemIndex][0]);
          softKeyMode = 3;
          showLargeMessage("體力增加" + itemData[2] + " 魔法增加 " + itemData[3]);
          break;
        case 2:
          useItem(slot, this.itemList[itemIndex][0]);
          break;
        default:
          softKeyMode = 3;
          showLargeMessage("該物品不能使用");
        }
        break;
      default:
        // Kinds 14 to 17 are the four equipment slots. useItem stores the item in the states entry
        // of that index.
        if ((itemType < 14) || (itemType > 17)) {
          softKeyMode = 3;
          showLargeMessage("該物品不能裝備");
        }
        else {
        //裝備體力武器...等等
          softKeyMode = 3;
          showLargeMessage("裝備成功");
          useItem(slot, this.itemList[itemIndex][0]);
        }
      }
    }
  }

  //執行玩家勾選的動作
  public final void handleBattleInput()
  {
    // Reads lastKey on the party's turn. In sub-state 0 the arrows pick a command and select or
    // the left soft key runs it. In sub-state 1 the arrows pick a target and the same keys perform
    // the chosen action.
    switch (this.stateFlags & 0xFF)  //戰鬥中的操作階段
    {
      case 0:  //0:選擇指令
        switch (this.lastKey)
        {
        case -7:
          this.commandIcon = 0;
          this.commandIndex = 0;
          showExitMenu();
          break;
        case -6:
        case -5:
          switch (this.commandIndex) {
            case 0:  //攻擊
              // Keeps the mode and side bits and sets sub-state 1, target choice.
              this.stateFlags &= 65280;
              this.stateFlags |= 1;
              // The default target is the first enemy whose status is not 256.
              for (int i = 0; i < this.unitCounts[1]; i++) {
                if (this.actors[1][i].status != 256) {
                  this.activeEnemy = i;
                  break;
                }
              }
              // 256 in the high byte means a plain attack, and sub-state 1 dispatches on it.
              this.actionCode = 256;
              break;
            case 1: //仙術
              if (this.actors[0][this.activeFighter].spellCount <= 0) {
                softKeyMode = 3;
                showLargeMessage(this.actors[0][this.activeFighter].displayName + "還未學任何仙術");
              } else {
                softKeyMode = 3;
                int spell;
                if ((spell = showPage(3)) == -1) break;
                byte spellId = this.actors[0][this.activeFighter].spells[spell];
                this.stateFlags &= 65280;
                this.stateFlags |= 1;
                for (int i = 0; i < this.unitCounts[1]; i++) {
                  if (this.actors[1][i].status != 256) {
                    this.activeEnemy = i;
                    break;
                  }
                }
                // The spell id goes in the low byte; castSpell reads it back with actionCode &
                // 0xFF.
                this.actionCode = (512 | spellId);
              }
              break;
            case 2:
              String[] statusNames = null;
              if (!this.canEscape)
                statusNames = new String[] { "狀態", "待命" };
              else {
                statusNames = new String[] { "狀態", "逃跑" };
              }
              // The third command opens a small menu: the status page, then either wait or escape
              // depending on canEscape.
              switch (showMenu(statusNames, this.screenWidth / 64 + 25, this.screenHeight / 32 + 25, this.screenWidth / 3, 16 + this.fontHeight * 2)) {
              case 0:
                softKeyMode = 3;
                showPage(5); break;
              case 1:
                if (!this.canEscape) {
                  // Waiting passes the turn without acting.
                  advanceTurn(); break;
                }
                // Escape ends the battle at once, and endBattle also removes the map actor that
                // started it.
                endBattle();
              }

              break;
            case 3: //物品
              showItemMenu();
            }

          // lastKey stays set until the key is released while handleInput runs every tick, so
          // clearing it here stops the command from repeating.
          this.lastKey = 0;
          break;
        // The arrows move the cursor: up to attack, left to spell, down to status, right to item.
        // commandIcon is the even offset of that icon in paintStatusPanel.
        case -4:
          this.commandIndex = 3;
          this.commandIcon = 2;
          break;
        case -3:
          this.commandIndex = 1;
          this.commandIcon = 6;
          break;
        case -2:
          this.commandIcon = 4;
          this.commandIndex = 2; break;
        case -1:
          this.commandIndex = 0;
          this.commandIcon = 0;
        }

        break;
      
      case 1: //1:選擇目標
        int prev = this.activeEnemy;
        switch (this.lastKey) {
        // The right soft key goes back to the command menu.
        case -7:
          this.stateFlags &= 65280;
          this.stateFlags |= 0; break;
        case -6:
        case -5:
          switch (this.actionCode & 0xFF00) {
          case 256:
            attack(true); break;
          case 512:
            // castSpell returns 1 when MP is short. The turn then stays with this fighter at the
            // command menu.
            if (castSpell(true) != 1) break;
            softKeyMode = 3;
            showLargeMessage("魔法值不夠,不能使用該魔法");
            this.stateFlags &= 65280;
            this.stateFlags |= 0;
            this.commandIndex = 0;
            return;
          }

          // Passes the turn to the next unit after a completed action.
          advanceTurn(); break;
        case -4:
          // Targets are laid out with slot 0 in the middle, slot 1 to one side and slot 2 to the
          // other. The keys move between neighbours whose status is not 256.
          switch (this.activeEnemy) {
          case 0:
            if ((this.unitCounts[1] >= 3) && (this.actors[1][2].status != 256))
              this.activeEnemy = 2; break;
          case 1:
            if (this.actors[1][0].status != 256) {
              this.activeEnemy = 0;
              break;
            }
            if ((this.unitCounts[1] >= 2) && (this.actors[1][2].status != 256))
              this.activeEnemy = 2;
          }

          break;
        case -3:
          switch (this.activeEnemy) {
          case 0:
            if ((this.unitCounts[1] >= 2) && (this.actors[1][1].status != 256))
              this.activeEnemy = 1; break;
          case 2:
            if (this.actors[1][0].status != 256) {
              this.activeEnemy = 0;
              break;
            }
            if ((this.unitCounts[1] >= 2) && (this.actors[1][1].status != 256))
              this.activeEnemy = 1;
          }

          break;
        }
        // Undoes a move to a slot past the enemy count.
        if (this.activeEnemy >= this.unitCounts[1]) {
          this.activeEnemy = prev;
        }
      }
  }

  /**
   * Plays an attack by moving the attacker beside its target, running its animation and then
   * applying calcValue 17 damage. It returns 0 in every case.
   */
  public final int attack(boolean isPlayer)
  {
    int savedFlags = this.stateFlags;
    // 65280 is 0xFF00, so this keeps the high byte that updateBattle tests and replaces only the
    // low-byte phase with 2 while the attack animates; the end restores the earlier flags.
    this.stateFlags &= 65280;
    this.stateFlags |= 2;
    Monster attacker;
    Monster defender;
    if (isPlayer)
    {
      attacker = this.actors[0][this.activeFighter];
      defender = this.actors[1][this.activeEnemy];
    }
    else {
      attacker = this.actors[1][this.activeEnemy];
      defender = this.actors[0][this.activeFighter];
    }
    int savedX = attacker.position[0];
    int savedY = attacker.position[1];
    if (isPlayer)
    {
      // The player attacker steps 16 pixels past the defender's extents[2] edge and 16 down,
      // while an enemy attacker goes to the opposite side; it is put back after
      // nextFrame returns 0.
      attacker.position[0] = (defender.position[0] + defender.extents[2] + 16);
      attacker.position[1] = (defender.position[1] + 16);
    }
    else {
      attacker.position[0] = (defender.position[0] - defender.extents[0] - 16);
      attacker.position[1] = (defender.position[1] - 16);
    }
    
    this.repaint();
    this.serviceRepaints();
    sleep(50);
    // nextFrame returns 0 once the animation cycle ends. Each frame stays on screen for about 50
    // ms.
    while (attacker.nextFrame() != 0) {
      repaint();
      serviceRepaints();
      sleep(50);
    }
    attacker.position[0] = savedX;
    attacker.position[1] = savedY;
    // Damage is (2 × attack - defence)/2, scaled by 90%, 100% or 110% from counter. Attack 20,
    // defence 10 and counter % 3 == 1 give 15.
    int damage = calcValue(17, attacker, defender, 256);
    shakeUnit(defender);
    showDamage(defender, damage, 16711680);
    defender.states[2] -= damage;
    // A defeated unit keeps 1 HP and gets status 256; every target and party loop here skips units
    // whose status is 256.
    if (defender.states[2] <= 0) {
      defender.states[2] = 1;
      defender.status = 256;
    }
    this.stateFlags = savedFlags;
    return 0;
  }

  
  /**
   * Jiggles the target 3 px left and right four times with one repaint each: x 100 becomes 97,
   * 103, 97, 103 and then 100 again.
   */
  public final void shakeUnit(Monster target)
  {
    int dir = -1;
    int startX = target.position[0];
    for (int step = 0; step < 4; step++) {
      target.position[0] = (startX + 3 * dir);
      dir = -dir;
      repaint();
      serviceRepaints();
    }
    target.position[0] = startX;
  }

  /**
   * Floats the number up 8 px from just above the target's head over eight repaints, then hides
   * it.
   */
  public final void showDamage(Monster target, int value, int color)
  {
    // Slot 0 of effectSlots is the damage popup: [0] visible flag, [2] and [3] position, [4]
    // number, [5] color.
    int[] drawArgs = effectSlots[0];
    drawArgs[0] = 1;
    drawArgs[1] = 0;
    drawArgs[2] = target.position[0];
    drawArgs[3] = (target.position[1] - target.extents[1] - 6);
    drawArgs[4] = value;
    drawArgs[5] = color;
    for (int frame = 0; frame < 8; frame++) {
      repaint();
      serviceRepaints();
      drawArgs[3] -= 1;
      sleep(10);
    }
    drawArgs[0] = 0;
  }

  /*
   * Performs a full attack sequence, including animations, visual effects, and damage application.
   * 
   * @param playerTurn True if the player is attacking, false if the AI is attacking.
   * 
   * @return 0 if the attack was successfully performed, 1 if the attacker did not have enough energy.
   */
  public final int castSpell(boolean playerTurn)
  {
    // Sign of the diagonal slide in motion 1: -1 for the party's spells and 1 for enemy spells.
    int direction = 0;

    int skillId = this.actionCode & 0xFF;
    final int savedFlags = this.stateFlags;
    // Keeps only bits 8..15 of the current flags and sets mode 2 for the duration of the attack.
    // The saved value is written back on both returns.
    this.stateFlags &= 65280;
    this.stateFlags |= 2;
    Monster target;
    Monster unit;
    int targetSide;
    if (playerTurn)
    {
      unit = this.actors[0][this.activeFighter];
      target = this.actors[1][this.activeEnemy];
      targetSide = 1;
    }
    else
    {
      unit = this.actors[1][this.activeEnemy];
      target = this.actors[0][this.activeFighter];
      targetSide = 0;
    }

    // Skill row of seven byte values: [0] effect sheet, [1] motion in the high byte and drawing
    // pattern in the low byte, [2] grid, [3] 0 for one target and any other value for all, [4]
    // frame count, [5] power, [6] MP cost.
    final int[] skillDetails = this.readIntTable(1, skillId, 7, 1);
    // The MP check comes before any cost or animation, so a refused spell changes nothing except
    // the restored flags.
    if (unit.states[4] < skillDetails[6])
    {
      this.stateFlags = savedFlags;
      return 1;
    }
    unit.states[4] -= skillDetails[6];
    this.effectImage = this.effectImages[skillDetails[0]];
    // One frame advance starts the caster's pose before the effect plays.
    unit.nextFrame();
    this.repaint();
    this.serviceRepaints();
    if (skillDetails[3] == 0)
    {
      final int[] effect = this.effectSlots[0];
      effect[0] = 2;
      effect[1] = 0;
      effect[2] = skillDetails[4];
      // Frame width is the sheet width divided by the frame count: a 240-px sheet with 5 frames
      // gives 48.
      effect[3] = this.effectImage.getWidth() / skillDetails[4];
      effect[4] = this.effectImage.getHeight();
      effect[5] = skillDetails[1];
      effect[10] = skillDetails[2];
      switch (skillDetails[1] & 0xFF00)
      {
        case 0:
          // Centres one frame horizontally on the target and places its top extents[1] above the
          // target's position.
          effect[6] = target.position[0] - effect[3] / 2;
          effect[7] = target.position[1] - target.extents[1];
          effect[8] = effect[6];
          effect[9] = effect[7];
          // The clip stays at effect[8] while the sheet moves left by one frame per step, so each
          // repaint shows the next frame.
          for (int j = 0; j < skillDetails[4]; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            effect[6] -= effect[3];
            sleep(2);
          }
          break;
        // Motion 1 slides the effect diagonally by 4 px per repaint for 8 repaints, 32 px in all:
        // toward the upper left for the party, toward the lower right for enemies.
        case 1:
          if (playerTurn)
          {
            effect[6] = target.position[0];
            effect[7] = target.position[1];
            direction = -1;
          }
          else
          {
            effect[6] = target.position[0] - 48;
            effect[7] = target.position[1] - 48;
            direction = 1;
          }
          effect[8] = effect[6];
          effect[9] = effect[7];
          for (int k = 0; k < 8; ++k)
          {
            this.repaint();
            this.serviceRepaints();
            effect[6] += direction * 4;
            effect[7] += direction * 4;
            effect[8] += direction * 4;
            effect[9] += direction * 4;
          }
          break;
        // Motion 2 drops the effect from 24 px above the target, 4 px per repaint.
        case 2:
          effect[6] = target.position[0] - effect[3] / 2;
          effect[7] = target.position[1] - 24;
          effect[8] = effect[6];
          effect[9] = effect[7];
          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            effect[7] += 4;
            effect[9] += 4;
          }
          break;
      }

      // Spell damage scales attack by power/5 before defence is taken off. Attack 20, power 15 and
      // defence 10 give (60 - 10)/2 = 25 at the middle random factor.
      int damage = this.calcValue(18, unit, target, skillId);
      this.shakeUnit(target);
      // showDamage reuses effect slot 0, so it overwrites the finished effect entry and clears it.
      this.showDamage(target, damage, 37119);
      target.states[2] -= damage;
      // A defeated unit keeps 1 HP and is marked with status 256. Area attacks skip units carrying
      // that mark.
      if (target.states[2] <= 0)
      {
        target.states[2] = 1;
        target.status = 256;
      }
    }
    else
    {
      // Area skills give each unit slot j its own effectSlots row. effectSlots therefore needs at
      // least unitCounts[targetSide] rows.
      for (int j = 0; j < this.unitCounts[targetSide]; ++j)
      {

        if (this.actors[targetSide][j].status == 256)
        {
          continue;
        }
        final int[] effect = this.effectSlots[j];
        effect[0] = 2;
        effect[1] = 0;
        effect[2] = skillDetails[4];
        effect[3] = this.effectImage.getWidth() / skillDetails[4];
        effect[4] = this.effectImage.getHeight();
        effect[5] = skillDetails[1];
        effect[10] = skillDetails[2];
      }

      switch (skillDetails[1] & 0xFF00)
      {
        case 0:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.effectSlots[j];
            final Monster other = this.actors[targetSide][j];
            effect[6] = other.position[0] - effect[3] / 2;
            effect[7] = other.position[1] - other.extents[1];
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < skillDetails[4]; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.effectSlots[u];
              effect[6] -= effect[3];
            }

            sleep(2);
          }
          break;
        case 1:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.effectSlots[j];
            final Monster other = this.actors[targetSide][j];
            if (playerTurn)
            {
              effect[6] = other.position[0];
              effect[7] = other.position[1];
              direction = -1;
            }
            else
            {
              effect[6] = other.position[0] - 48;
              effect[7] = other.position[1] - 48;
              direction = 1;
            }
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.effectSlots[u];
              effect[6] += direction * 4;
              effect[7] += direction * 4;
              effect[8] += direction * 4;
              effect[9] += direction * 4;
            }
          }
          break;
        case 2:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.effectSlots[j];
            final Monster other = this.actors[targetSide][j];
            effect[6] = other.position[0] - effect[3] / 2;
            effect[7] = other.position[1] - 24;
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.effectSlots[u];
              effect[7] += 4;
              effect[9] += 4;
            }
          }
          break;
      }

      // drawEffects reads only three slots, so clearing those three hides every effect it can
      // draw.
      for (int j = 0; j < 3; ++j)
      {
        this.effectSlots[j][0] = 0;
      }

      for (int j = 0; j < this.unitCounts[targetSide]; ++j)
      {

        Monster enemy;
        if ((enemy = this.actors[targetSide][j]).status == 256)
        {
          continue;
        }
        // Each target gets its own damage roll, after all the effects have played.
        final int damage = this.calcValue(18, unit, enemy, skillId);
        this.shakeUnit(enemy);
        this.showDamage(enemy, damage, 37119);
        enemy.states[2] -= damage;
        if (enemy.states[2] <= 0)
        {
          enemy.states[2] = 1;
          enemy.status = 256;
        }
      }
    }
    // Lets the caster's animation run to its end before returning.
    while (unit.nextFrame() != 0)
    {
    }
    this.stateFlags = savedFlags;
    this.effectImage = null;
    return 0;
  }

  /**
   * Derives stats and rolls by type: 1 and 2 give max HP and MP, 3 and 4 attack and defence
   * including equipment, 17 and 18 attack and spell damage, 33 and 34 experience and gold drops,
   * 50 the level threshold, and 83 applies level-up gains.
   */
  public final int calcValue(final int type, final Monster unit, final Monster defender, final int value)
  {
    // The frame counter is the only source of variation, so two calls in the same tick get the
    // same factor.
    final int counter = GameScreen.counter;
    int result = 0;
    switch (type)
    {
      case 1:
        // Max HP is states[8] × 4, so 25 gives 100.
        result = unit.states[8] * 4;
        break;
      case 2:
        // Max MP is states[7] × 3.
        result = unit.states[7] * 3;
        break;
      case 3:
        result = unit.states[6];
        // Attack adds column 2 of each equipped item's row; -1 marks an empty slot.
        for (int slot = 14; slot <= 17; ++slot)
        {
          if (unit.states[slot] != -1)
          {
            result += this.readIntTable(3, unit.states[slot], 8, 2)[2];
          }
        }
        break;
      case 4:
        // Defence adds column 3 of each equipped item's row.
        result = unit.states[9];
        for (int slot = 14; slot <= 17; ++slot)
        {
          if (unit.states[slot] != -1)
          {
            result += this.readIntTable(3, unit.states[slot], 8, 2)[3];
          }
        }
        break;
      case 17:
        result = (this.calcValue(3, unit, null, 0) * 2 - this.calcValue(4, defender, null, 0)) / 2 * (counter % 3 + 9) / 10;
        break;
      case 18:
      {
        final int[] skill = this.readIntTable(1, value, 7, 1);
        result = (this.calcValue(3, unit, null, 0) * skill[5] * 2 / 10 - this.calcValue(4, defender, null, 0)) / 2 * (counter % 3 + 9) / 10;
        break;
      }
      case 33:
        result = unit.states[8] / 5;
        break;
      case 34:
        result = unit.states[8] / 2;
        break;
      case 50:
        // Experience needed for the next level: 8 at level 0 and 29 at level 3.
        result = 8 + value * 7;
        break;
      case 83:
        result = unit.states[13];
        for (int slot = 6; slot <= 10; ++slot)
        {
          // Applies the gain directly to states 6 to 10, and the result is the level.
          unit.states[slot] += 1 + result / 3 + counter % 2;
        }

        break;
      default:
        break;
    }
    // Every result of 0 or less, damage included, becomes a value from 1 to 3, so a hit never does
    // zero.
    if (result <= 0)
    {
      result = counter % 3 + 1;
    }
    return result;
  }

  /**
   * Recomputes max HP (states[3]) and max MP (states[5]) from the base stats and refills current
   * HP and MP to those maximums.
   */
  public final void initUnitStats(final int side, final int index)
  {
    final Monster unit;
    (unit = this.actors[side][index]).states[3] = this.calcValue(1, unit, null, 0);
    unit.states[5] = this.calcValue(2, unit, null, 0);
    unit.states[2] = unit.states[3];
    unit.states[4] = unit.states[5];
  }

  /**
   * Draws the map floor: the scrolled background buffer, then mapTiles[0] at each visible diamond
   * cell inside tileBounds.
   */
  public final void drawTiles(final Graphics g)
  {
    if (this.mapTiles == null)
    {
      return;
    }
    
    int row = 0;
    drawBackground(g);
    if (this.mapTiles[0] == null) {
      return;
    }
    
    int[] topLeft = new int[2];
    int[] bottomRight = new int[2];
    
    // Rows are 12 px apart, and the 48-px tiles shift by half a tile on alternate rows, which
    // gives the diamond grid. The start positions follow the camera modulo one tile so the grid
    // scrolls smoothly.
    for (int screenY = 16 - this.cameraY % 24 - 12; screenY <= 252; screenY += 12)
    {
      for (int screenX = 3 - this.cameraX % 48 - row % 2 * 48 / 2; screenX <= 252; screenX += 48)
      {
        // Converts the tile's top and bottom corners, 24 px apart, to tile coordinates for the
        // bounds test.
        screenToIsoInto(screenX + 24 + this.cameraX - 3, screenY + this.cameraY - 16, topLeft);
        screenToIsoInto(screenX + 24 + this.cameraX - 3, screenY + 24 + this.cameraY - 16, bottomRight);
        // Only tiles whose top and bottom corners both map inside tileBounds are drawn. loadMap
        // raises the stored maxima by one before they are used here.
        if (topLeft[0] >= this.tileBounds[0] && topLeft[1] >= this.tileBounds[1] && bottomRight[0] <= this.tileBounds[2] && bottomRight[1] <= this.tileBounds[3])
        {
          // The 5-px lift matches the one in drawObject, which keeps floor and objects aligned.
          g.drawImage(this.mapTiles[0], screenX, screenY - 5, 0);
        }
      }
      row++;
    }
  }

  /**
   * Clears to black, then draws the prebuilt buffer shifted by the camera within one tile. cameraX
   * 100 puts it at x = 3 - 4 = -1.
   */
  public final void drawBackground(final Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    if (this.backgroundBuffer != null)
    {
      g.drawImage(this.backgroundBuffer, 3 - this.cameraX % 48, 16 - this.cameraY % 24, 0);
    }
  }

  /**
   * Builds the repeating floor pattern into backgroundBuffer once per map, so drawBackground needs
   * just one draw per frame.
   */
  public final void buildMapBuffer()
  {
    if (this.mapTiles == null)
    {
      return;
    }
    int row = 0;
    showLoading("裝載地圖中6%");
    Graphics g;
    (g = this.backgroundBuffer.getGraphics()).setColor(this.backgroundColor);
    g.setClip(0, 0, this.backgroundBuffer.getWidth(), this.backgroundBuffer.getHeight());
    g.fillRect(0, 0, this.backgroundBuffer.getWidth(), this.backgroundBuffer.getHeight());
    showLoading("裝載地圖中8%");
    // Starts one row above the buffer and runs one tile past each edge, so the staggered tiles
    // also cover the corners.
    for (int screenY = -12; screenY < this.backgroundBuffer.getHeight() + 24; screenY += 12)
    {
      for (int screenX = -row % 2 * 48 / 2; screenX < this.backgroundBuffer.getWidth() + 48; screenX += 48)
      {
        if (this.mapTiles[1] != null)
        {
          g.drawImage(this.mapTiles[1], screenX, screenY, 0);
        }
      }
      row++;
    }
    showLoading("裝載地圖中9%");
  }

  /**
   * Releases per-map data. With clearAll it also wipes the party, enemies, inventory, counters,
   * rules and gold, as needed for a return to the menu.
   */
  public final void clearMapData(final boolean clearAll)
  {
    this.walkFlags = null;
    GameScreen.objectParts = null;


    this.markCount = 0;
    this.mapActorCount = 0;
    this.mapItemCount = 0;
    this.mapItems = null;


    if(clearAll) {
      // Sprite slots below firstStoredIndex[2] stay cached; only the slots from there on are
      // released.
      for (int i = firstStoredIndex[2]; i < this.spriteImages.length; ++i)
      {
        this.spriteImages[i] = null;
      }
    }

    for (int i = 0; i < this.unitCounts[2]; ++i)
    {
      this.actors[2][i] = null;
    }

    this.unitCounts[2] = 0;
    for (int j = 0; j < 5; ++j)
    {
      // Kind 0 marks an event row as empty.
      this.events[j][0] = 0;
    }
    this.eventCount = 0;

    if (clearAll)
    {
      for (int i = 0; i < this.unitCounts[0]; ++i)
      {
        this.actors[0][i] = null;
      }
      this.unitCounts[0] = 0;

      for (int i = 0; i < this.unitCounts[1]; ++i)
      {
        this.actors[1][i] = null;
      }
      this.unitCounts[1] = 0;

      for (int i = firstStoredIndex[1]; i < this.actorImages.length; ++i)
      {
        this.actorImages[i] = null;
      }
      this.itemCount = 0;

      for (int k = 0; k < 5; ++k)
      {
        this.scriptCounters[k] = 0;
      }
      for (int l = 0; l < 10; ++l)
      {
        // Type 0 disables a rule for findTriggeredRule.
        GameScreen.battleRules[l][1] = 0;
      }
      this.gold = 0;
    }
    System.gc();
  }

  /**
   * Reads a map entry in a fixed order: size, dimensions, exits, bounds, background, tiles,
   * objects, walk bits, actors and items. Each read starts where the previous one ended, so the
   * fields must stay in this order.
   */
  public final void loadMap(final int mapId)
  {
    showLoading("裝載地圖中1%.........");
    this.currentMap = (byte)mapId;
    // Clears only per-map data, so the party and inventory survive the map change.
    clearMapData(false);


    // 262402 is 0x040102: group 4, pak 1, entry 2. Map ids at or past firstStoredIndex[4] come
    // from the unpacked pack and are decompressed first.
    InputStream inputStream = openResource(262402, mapId);

    // The size field is read to move past it and is only printed.
    final int mapSize = readBigEndianInt(inputStream);
    System.out.println("MapSize = " + mapSize);
    this.mapPixelWidth = readLittleEndian(inputStream, 2) * 24;
    this.mapPixelHeight = readLittleEndian(inputStream, 2) * 24 / 2;

    this.exitCount = readLittleEndian(inputStream, 1);
    this.exits = new int[this.exitCount][5];
    for (int i = 0; i < this.exitCount; ++i)
    {
      this.exits[i][0] = readLittleEndian(inputStream, 2);
      this.exits[i][1] = readLittleEndian(inputStream, 2);
      this.exits[i][2] = readLittleEndian(inputStream, 1);
      this.exits[i][3] = readLittleEndian(inputStream, 1);
      this.exits[i][4] = readLittleEndian(inputStream, 1);
    }
    for (int i = 0; i < this.tileBounds.length; ++i)
    {
      this.tileBounds[i] = readLittleEndian(inputStream, 2);
    }
    // Raising the maxima by one makes drawTiles's <= tests also accept the corner one past the
    // stored maximum.
    this.tileBounds[2]++;
    this.tileBounds[3]++;
    this.backgroundColor = readLittleEndian(inputStream, 4);
    // One byte per mapTiles slot: 255 leaves the slot empty, and any other value indexes
    // tileImages. The array length decides how many bytes are read.
    for (int i = 0; i < this.mapTiles.length; ++i)
    {
      int imageIndex;
      if ((imageIndex = readLittleEndian(inputStream, 1)) == 255)
      {
        this.mapTiles[i] = null;
      }
      else
      {
        this.mapTiles[i] = this.tileImages[imageIndex];
      }
    }
    showLoading("裝載地圖中5%");
    // Must follow the frame and colour fields, because buildMapBuffer draws mapTiles[1]
    // over backgroundColor.
    buildMapBuffer();
    showLoading("裝載地圖中10%");
    System.out.println("Load Map 10%");
    final int objectCount = readLittleEndian(inputStream, 1);
    System.out.println("Load Map 11%");
    GameScreen.objectParts = new int[objectCount][][];
    GameScreen.objectBounds = new int[objectCount][4];
    // Marks which sprite ids this map's objects use, so that only those are loaded below.
    final byte[] usedSprites = new byte[180];
    for (int i = 0; i < 180; ++i)
    {
      usedSprites[i] = 0;
    }
    for (int i = 0; i < objectCount; ++i)
    {
      // The anchor's pixel position. It becomes the same depth keys drawObjects computes for
      // actors: (60, 20) gives -10 and 50.
      int x = readLittleEndian(inputStream, 2);
      int y = readLittleEndian(inputStream, 2);

      // convert to isometric coordinates
      GameScreen.objectBounds[i][0] = (y * 2 - x) / 2;  // X
      GameScreen.objectBounds[i][1] = (y * 2 + x) / 2;  // Y

      // read raw size values
      int extentX = readLittleEndian(inputStream, 1);   // may be signed
      int extentY = readLittleEndian(inputStream, 1);   // may be signed

      // convert to unsigned 0..255 if needed
      if (extentX < 0)
      {
        extentX += 256;
      }
      if (extentY < 0)
      {
        extentY += 256;
      }
      // Lower ends of the object's depth range; drawActor tests actors against them.
      GameScreen.objectBounds[i][2] = GameScreen.objectBounds[i][0] - extentX;
      GameScreen.objectBounds[i][3] = GameScreen.objectBounds[i][1] - extentY;

      final int partCount = readLittleEndian(inputStream, 1);
      GameScreen.objectParts[i] = new int[partCount][4];
      for (int k = 0; k < partCount; ++k)
      {
        // read raw Δx / Δy values
        int offX = readLittleEndian(inputStream, 1);   // may be signed
        int offY = readLittleEndian(inputStream, 1);   // may be signed

        // convert to signed −128..127 if needed
        if (offX > Byte.MAX_VALUE)
        {
          // A byte of 200 becomes -56, so parts can sit left of or above the anchor.
          offX -= 256;
        }
        if (offY > Byte.MAX_VALUE)
        {
          offY -= 256;
        }
        GameScreen.objectParts[i][k][0] = x + offX;
        GameScreen.objectParts[i][k][1] = y + offY;

        final int direction = readLittleEndian(inputStream, 1);
        final int spriteId = readLittleEndian(inputStream, 1);
        GameScreen.objectParts[i][k][3] = spriteId;
        usedSprites[spriteId] = 1;

        // Maps the stored direction code to a DirectGraphics transform; 90, 180 and 270 are its
        // rotation constants. A code above 5 leaves 0, which is no transform.
        switch (direction)
        {
          case 0:
            GameScreen.objectParts[i][k][2] = 0;
            break;
          case 1:
            GameScreen.objectParts[i][k][2] = DirectGraphics.FLIP_HORIZONTAL;
            break;
          case 2:
            GameScreen.objectParts[i][k][2] = DirectGraphics.FLIP_VERTICAL;
            break;
          case 3:
            GameScreen.objectParts[i][k][2] = 90;
            break;
          case 4:
            GameScreen.objectParts[i][k][2] = 180;
            break;
          case 5:
            GameScreen.objectParts[i][k][2] = 270;
            break;
        }

      }
    }
    System.out.println("Load Map 25%");
    showLoading("裝載地圖中25%.........");
    for (int i = 0; i < 180; ++i)
    {
      if (usedSprites[i] == 1 && this.spriteImages[i] == null)
      {
        // 131074 is 0x020002: group 2, pak 0, entry 2.
        this.spriteImages[i] = loadPakImage(131074, i);
      }
    }

    System.out.println("Load 25% is ok");
    System.out.println("Load 45%");
    System.gc();
    showLoading("裝載地圖中60%.........");


    // one flag per cell, packed eight to a byte in the stream
    int bitCount;
    int packedLength;
    // Cell count from the map size, rounded up to whole bytes. Height 240 and width 480 give 20 ×
    // 41 + 20 = 840 cells, packed in 105 bytes.
    if ((bitCount = this.mapPixelHeight / 12 * (this.mapPixelWidth / 12 + 1) + this.mapPixelWidth / 24) % 8 == 0)
    {
      packedLength = bitCount >> 3;
    }
    else
    {
      packedLength = (bitCount >> 3) + 1;
    }

    this.walkFlags = new byte[bitCount];
    byte[] packedBits = new byte[packedLength];
    try
    {
      readFully(inputStream, packedBits, 0, packedLength);
      for (int i = 0; i < bitCount; ++i)
      {
        // Cell i is bit i % 8 of byte i / 8, lowest bit first.
        this.walkFlags[i] = (byte)(((packedBits[i >> 3] >> i % 8 & 0x1) == 0x1) ? 1 : 0);
      }

      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }


    System.gc();



    showLoading("裝載地圖中78%..........");

    // This count sets both mapActorCount and unitCounts[2]. actors[2] must have room for that many
    // entries.
    final int actorCount = readLittleEndian(inputStream, 1);
    this.mapActorCount = actorCount;
    // Rectangle corners: 0 and 2 come from the file and 1 and 3 are built from them, giving a
    // four-point patrol loop.
    final int[][] corners = new int[4][2];
    this.unitCounts[2] = actorCount;


    System.out.println("Load Map 80%");
    for (int i = 0; i < actorCount; ++i)
    {
      final int actorKind = readLittleEndian(inputStream, 1);

      corners[0][0] = readLittleEndian(inputStream, 2);
      corners[0][1] = readLittleEndian(inputStream, 2);
      corners[2][0] = readLittleEndian(inputStream, 2);
      corners[2][1] = readLittleEndian(inputStream, 2);

      corners[1][0] = corners[0][0];
      corners[1][1] = corners[2][1];
      corners[3][0] = corners[2][0];
      corners[3][1] = corners[0][1];

      final int facing = readLittleEndian(inputStream, 1);
      final int typeId = readLittleEndian(inputStream, 1);
      // For map actors, spellCount holds the actor kind, which moveActors switches on: 0 is a
      // battle trigger, 1 a talker and 2 a shop.
      final Monster unit;
      (unit = new Monster(this, 2, typeId, corners[0][0], corners[0][1], facing, 0, "", this.actorImages)).spellCount = actorKind;
      for (int k = 0; k < 4; ++k)
      {
        for (int l = 0; l < 2; ++l)
        {
          unit.waypoints[k][l] = corners[k][l];
        }
      }
      switch (actorKind)
      {
        case 0:
          // Up to three monster ids, plus the camera position for the battle the actor starts.
          unit.monsterIds = new int[3];
          for (int j = 0; j < 3; ++j)
          {
            unit.monsterIds[j] = readLittleEndian(inputStream, 1);
          }
          unit.battleCamera = new int[2];
          unit.battleCamera[0] = readLittleEndian(inputStream, 2);
          unit.battleCamera[1] = readLittleEndian(inputStream, 2);
          break;
        case 1:
          unit.label = readString(inputStream);
          break;
        case 2:
        {
          final int byteCount = readLittleEndian(inputStream, 1);
          unit.shopItems = new byte[byteCount];
          for (int j = 0; j < byteCount; ++j)
          {
            unit.shopItems[j] = (byte)readLittleEndian(inputStream, 1);
          }
          break;
        }
      }
      this.actors[2][i] = unit;
    }
    System.gc();
    showLoading("裝載地圖中90%.........");
    this.mapItemCount = readLittleEndian(inputStream, 1);
    // Three ints per item: tile x, tile y and item id.
    this.mapItems = new int[this.mapItemCount][3];
    for (int i = 0; i < this.mapItemCount; ++i)
    {
      this.mapItems[i][0] = readLittleEndian(inputStream, 2);
      this.mapItems[i][1] = readLittleEndian(inputStream, 2);
      this.mapItems[i][2] = readLittleEndian(inputStream, 1);
    }
    showLoading("裝載地圖中100%..........");
    try
    {
      inputStream.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    System.out.println("Load Map 100%");
    System.gc();
  }
	

	
    /**
     * Draws every map object. When front is true it then draws every actor in depth order with
     * overlapping objects redrawn over it, and it finishes with the script markers.
     */
    public final void drawObjects( Graphics g, boolean front )
    {
        if(objectParts==null) return;
        // All objects are drawn first, and drawActor then repaints overlapping object parts on top
        // of each actor inside the actor's clip.
        for (int i=0; i<objectParts.length; i++)   drawObject (i, g);

        // draw the actors sorted by depth
        if( front )
        {
        	int count = unitCounts[0]+unitCounts[1]+unitCounts[2];
            int[] keys1 = new int[ count ];
            int[] keys2 = new int[ count ];
            int[] types = new int[ count ];
            int[] indices = new int[ count ];            
            int k = 0;
            for( int i = 0;i<actors.length;i++ )
            {
            	for( int j = 0;j<unitCounts[i]; j++ )
            	{
            		// Depth keys for an isometric position are (2y - x)/2 and (2y + x)/2. For
            		// example, position (40, 30) gives 10 and 50. Actors are drawn in ascending
            		// order of the first key.
            		keys1[k] = ( (actors[i][j].position[1]<<1 )-actors[i][j].position[0] )>>1;
                    keys2[k] = ( ( actors[i][j].position[1]<<1 ) + actors[i][j].position[0] )>>1;
                    types[k] = i;
                    indices[k] = j;
                    k++;
            	}
            }
            
            // The bubble sort swaps only on a strict comparison, so actors with equal keys keep
            // their side and slot order. keys2 moves with each entry but is never compared.
            for( int ii = 0; ii < count; ii++ )
                for( int j = count - 2; j >= ii; j-- )
                {
                    if( keys1[ j + 1 ] < keys1[ j ] )
                    {
                        int tmp = keys1[ j + 1 ];
                        keys1[ j + 1 ] = keys1[ j ];
                        keys1[ j ] = tmp;
                        
                        tmp = keys2[ j + 1 ];
                        keys2[ j + 1 ] = keys2[ j ];
                        keys2[ j ] = tmp;
                        
                        tmp = types[ j + 1 ];
                        types[ j + 1 ] = types[ j ];
                        types[ j ] = tmp;
                        
                        tmp = indices[ j + 1 ];
                        indices[ j + 1 ] = indices[ j ];
                        indices[ j ] = tmp;
                    }
                }
            
            for( int j = 0;j< count;j++ )
            {
                drawActor (g, actors[types[j]][indices[j]] , keys1[j], keys2[j]);
            }

            
        }
        
		// draws the items placed on the map
		g.setClip(0, 0, screenWidth, screenHeight);
        for(int i=0;i<markCount;i++)
		{
        	int drawX;
        	int drawY;
			int[] mark = marks[i];
			
			if( isOnScreen( mark ) ){
				drawX = mark[0]-this.cameraX+ 3;
				drawY = mark[1]-this.cameraY + 16;
				g.drawImage(spriteImages[mark[3]], drawX, drawY, 0);
			}
		}
    }
    

    

    /**
     * Skips hidden actors (states[1] == 1) and draws the actor. Then, clipped to the actor's box,
     * it redraws each object whose depth range contains the actor's keys, so objects in front
     * cover it.
     */
    public final void drawActor( Graphics g, Monster actor ,int sort1, int sort2 )
    {
    	if( actor.states[1] == 1 ) return;
    	actor.draw(g, cameraX, cameraY);
    	g.setClip(
    			actor.position[0]-(this.cameraX)+3-actor.extents[0],
				actor.position[1]-(this.cameraY)+16- actor.extents[1], 
    			actor.extents[0]+actor.extents[2], actor.extents[1]+actor.extents[3] );
    	// redraw the layers that overlap the actor
    	for ( int i = 0; i < objectParts.length; i++ ) {
        	// The lower bounds get an 8-unit margin.
        	if (sort1<objectBounds[i][0]+1 && sort2<objectBounds[i][1]+1 && sort1>objectBounds[i][2]-8 && sort2>objectBounds[i][3]-8){
        		this.drawObject(i, g);
        	}
    	}
    }

    
    /**
     * Draws the screen chrome: the top background, the bottom frame and three coloured border
     * lines down each side.
     */
    public final void drawFrame( Graphics g )
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );

        // drawing the background
        dg.drawImage(bgImage, 0, 0, 0, 0);
        dg.drawImage(bgImage, screenWidth / 2, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
        
        // drawing the frame
        g.drawImage(frameImage, 0, screenHeight -frameImage.getHeight() , 0);        
        dg.drawImage( frameImage, frameImage.getWidth(), screenHeight -frameImage.getHeight(),  0, DirectGraphics.FLIP_HORIZONTAL );

        // drawing the side borders
        g.setColor( 0x9C6B31 );
       	g.drawLine(0, 22, 0, 295);
       	g.drawLine(screenWidth-1, 22, screenWidth-1, 295);
        
        g.setColor( 0xFFD67B );
       	g.drawLine(1, 22, 1, 295);
       	g.drawLine(screenWidth-2, 22, screenWidth-2, 295);
        
        g.setColor( 0xFFA531 );
       	g.drawLine(2, 22, 2, 250);
       	g.drawLine(screenWidth-3, 22, screenWidth-3, 250);
    }
    

    
    /**
     * Draws the frame, then the soft key labels of the numbered bar. Bars 1 to 6 each pair a left
     * and a right label, and any other number draws no labels.
     */
    public final void drawKeyBar( Graphics g, int keys )
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
        drawFrame(g);
        // Labels are left out while a dialog has text shown or a page is open.
        if( shownChars != 0 ) return;
        if( this.pageMode != 0 ) return;
        g.setColor( 0xFFFFFF );
        
        g.setClip(0, 0, screenWidth, screenHeight);
        switch(keys)
        {
        	case 1:
        		drawSoftKeys(g, "\u78ba\u5b9a", null, 0x00FFFFFF);
        		break;
        	case 2:
        		drawSoftKeys(g, "\u78ba\u5b9a", "\u8fd4\u56de", 0x00FFFFFF);
        		break;
        	case 3:
        		drawSoftKeys(g, "\u83dc\u55ae", null, 0x00FFFFFF);
        		break;
        	case 4:
        		drawSoftKeys(g, "\u83dc\u55ae", "\u9000\u51fa", 0x00FFFFFF);
        		break;
        	case 5:
        		drawSoftKeys(g, "\u78ba\u5b9a", "\u9000\u51fa", 0x00FFFFFF);
        		break;
        	case 6:
        		drawSoftKeys(g, null, "\u8fd4\u56de", 0x00FFFFFF);
        		break;
        }
    }
        
    /**
     * Draws the visible parts of one object with their transforms, lifted 5 px like the floor
     * tiles.
     */
    public final void drawObject( int layer, Graphics g )
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );
        int [][] parts = objectParts[layer];
        
        for( int i = 0; i < objectParts[layer].length; i++ )
        {
            if( isOnScreen( parts[i] ) )
            {
            	dg.drawImage( spriteImages[parts[i][3]], parts[i][0] - cameraX + 3, parts[i][1] - cameraY + 16 - 5, 0, parts[i][2] );
            }
        }
    }
    
    /**
     * True when the part, widened by 20 px and by its sprite's size, overlaps the 212 by 213 px
     * view. row[3] must name a loaded sprite.
     */
    public final boolean isOnScreen( int[] row )
    {
        if(    row[0]-cameraX + 20 >=-spriteImages[row[3]].getWidth()
        		&& row[0]-cameraX - 20 <=  212
        		&& row[1]-cameraY + 20 >=-spriteImages[row[3]].getHeight()
        		&& row[1]-cameraY - 20 <=  213
        ) {
            return true;
        }
        return false;
    }

    

    /**
     * Returns true when the tile is walkable and no other visible actor stands on it, or when the
     * moving actor's states[1] is nonzero and the tile is on the walk map. Tiles off the walk map
     * are refused.
     */
    public final boolean canMoveTo( int[] tile, int team, int index )
    {
		// index of the grid position in the walkability map
		int row = tile[0] + tile[1] + 1 - mapPixelWidth;
		int col = tile[1] - (row >> 1);
		int offset = (row * (mapPixelWidth / 24) + (row >> 1) + col) << 0;
       
		if( row < 0 || col < 0 || offset >= walkFlags.length ) {
        	return false;
        }

		boolean walkable = ( walkFlags[offset]==1 );
		int[] occupant = findActorAt( tile, team, index );

        // A walkable tile with no occupant is enough.
        if( walkable && occupant == null ) {
        	return true;
        }
        // An actor whose states[1] is nonzero passes anything in range, and findActorAt likewise
        // ignores such actors as blockers.
        if( actors[team][index].states[1] != 0 )  { return true; }
        return false;
    }
    

    /**
     * Returns {side, slot} of the first other actor with states[1] == 0 standing on the tile, or
     * null if there is none.
     */
    public final int[] findActorAt( int[] tile, int team, int index )
    {
    	
        for( int i = 0; i < actors.length; i++ )
        {
        	for (int j=0; j<unitCounts[i]; j++)
        	{
        		if( ( i != team || j != index ) && actors[i][j].states[1] == 0 )
        			if( actors[i][j].tile[0] == tile[0] && actors[i][j].tile[1] == tile[1] )  return new int[]{i,j};
        	}
        }
        return null;
    }
    
    /**
     * Centres the followed actor at (116, 111) in the view and clamps the camera to the map for a
     * 232 by 223 view. A target slot past its side's count puts the camera at (0, 0).
     */
    public final void updateCamera()
    {
        if (cameraTarget[1] >= unitCounts[cameraTarget[0]] )
        {
            cameraX = 0;
            cameraY = 0;
            return;
        }
        Monster followed = actors[cameraTarget[0]][ cameraTarget[1] ];
        cameraX = followed.position[0]  - 116;
        cameraY = followed.position[1]  - 111;
        
        // Example: on a map 480 px wide with the actor at x 400, 400 - 116 = 284 exceeds 480 - 232
        // = 248, so cameraX becomes 248.
        if( cameraX < 0 || mapPixelWidth < 232 ) cameraX = 0;
        else
            if( cameraX > mapPixelWidth - 232 ) cameraX = mapPixelWidth - 232;
        if(cameraY  < 0 || mapPixelHeight < 223)     cameraY = 0;
        else
            if( cameraY > mapPixelHeight - 223 )
                cameraY = mapPixelHeight - 223;
    }
    
    /**
     * Advances each pending script event by one step per tick and removes finished ones. When no
     * blocking event remains, a waiting script (phase 4) resumes.
     */
    public final void updateEvents()
    {
        Monster target = null;
        int[] event = null;
        boolean wait = false;
        for( int i = 0; i < eventCount; i++ )
        {
        	boolean remove = false;
        	event = this.events[i];
        	
        	target = actors[event[1] ][ event[2] ];
        	if( target == null) {
        		continue;
        	}
        	switch( event[0] & 0xFF ){ 
        		case 1:
        			// Kind 1 plays an animation until it comes back to frame 0, then restores the
        			// facing pose; flag 512 keeps it looping.
        			if( target.frameIndex!=0 || ( event[0] & 0xFF00 ) == 512 ) {
        				target.nextFrame();
        			}
        			else{
        				remove = true;
        				target.setAnimation( (target.states[0] & 1) );
        			}
        			break;
        		case 3:
        			// Kind 3 walks one step per tick toward tile [3],[4], fixing x before y, and
        			// finishes on arrival.
        			int direction = 0;
        			if( target.tile[0] < event[3] ) direction = 1;
        			else if( target.tile[0] > event[3] ) direction = 2;
        			else if( target.tile[1] < event[4] ) direction = 3;
        			else if( target.tile[1] > event[4] ) {
        				direction = 0;
        			}
        			else{
           				remove = true;
        				break;
        			}
        			target.move( direction);
        			break;
        	}
        	if( remove  ){
        		// Removed rows are closed up by copying, and i steps back so the shifted row is
        		// handled this tick.
        		for( int j = i; j < eventCount - 1; j++ ) System.arraycopy( events[ j + 1 ], 0, events[ j ], 0, 8 );
        		eventCount--;
        		i--;
        	}
        	else{
        		if( ( event[0] & 0xFF00 ) == 256 ) {
        			wait = true;
        		}
        	}
        }
        
        if( !wait ) {
        	if( phase == 4 ) {
        		phase = 1;
        	}
        }
    }

    /**
     * Runs every map actor for one tick. An actor next to the hero reacts as a battle, a talker or
     * a shop, and an actor that keeps going walks its patrol.
     */
    public final void moveActors()
    {
    	int direction = 0;
    	
    	int[] savedPosition = new int[2];
    	int[] savedTile = new int[2];
    	Monster hero = null;
    	
    	
       if(activeFighter >= unitCounts[0])
    	   return;
        
    	hero  = actors[0][ activeFighter ];
    	
    	for (int i=0; i<unitCounts[2]; i++)
    	{
    		Monster npc = actors[2][i];
    		// Distance counts steps along the grid, so only the four neighbours and the hero's own
    		// tile count as next to it.
    		int distance = Math.abs( hero.tile[0] - npc.tile[0] ) + Math.abs( hero.tile[1] - npc.tile[1] );
    		       		
        	if( distance<=1 )
        	{
        		switch (npc.spellCount)
        		{
        		case 0:
        			// start a battle against the listed monsters
        			if(npc.monsterIds[0] >= 0)
        			{
        				// Painting stops while the enemies are created and the battle is set up.
        				this.active=false;
            			int j = 0;
	            		unitCounts[1]=0;
            			// An id of -1 or 255 ends the list early.
            			while (j<3 && npc.monsterIds[j]!=-1 && npc.monsterIds[j]!=255) {
            				Monster newMon = Monster.create(npc.monsterIds[j], this, this.actorImages);
	        				actors[1][j]=newMon;
	        				unitCounts[1]++;
	        				initUnitStats(1, j);       					
	        				j++;
	        			}
	        			// canEscape both allows escaping and tells endBattle to remove this actor
	        			// afterwards.
	        			canEscape=true;
	        			this.removeIndex = i;
	        			// startBattle resets the camera to 0, so the NPC's battleCamera camera must be
	        			// set after it.
	        			this.startBattle();
	        			this.cameraX = npc.battleCamera[0];
	        			this.cameraY = npc.battleCamera[1];
	        			this.active = true;
            			// At most one battle starts per tick, and the remaining actors wait.
            			return;
        			}
        			break;
        		case 1:
        			// Talkers and shops respond only to select or the left soft key.
        			if (this.lastKey == -6 || this.lastKey == -5)
        			{
	        			int shown = 0;
	        			String msg = npc.label;
	        			
	        			do
	        			{
        					// Pages through the label: showDialog returns how many characters
        					// fitted, and the loop continues from there until the rest fits.
        					msg = msg.substring(shown);
	        			}while( (shown = this.showDialog(msg, 2, screenHeight - 40 - 16 - 14, screenWidth - 4, 45, npc) ) < msg.length());
        			}
        			break;
        		case 2:
        			// shop: buy or sell
        			if (this.lastKey == -6 || this.lastKey == -5)
        			{
	        			// A two-row buy or sell menu; -1 cancels.
	        			int chosen = this.showMenu(new String[] {"\u8cb7", "\u8ce3"}, this.screenWidth / 3, this.screenHeight / 3, 32, 48);
	        			if (chosen == -1)
	        				break;
	        			
	        			if (chosen == 0)
	        			{
	        				byte[] stock = npc.shopItems;
	        				listItems = new byte[stock.length][2];
	        				this.listLength = stock.length;
	        				for (int k = 0; k<this.listLength; k++)
	        				{
	        					listItems[k][0] = stock[k];
	        					// A count of -1 hides the count column on the item page.
	        					listItems[k][1] = -1;
	        				}
	        				
	        				
	        				int selected = 0;
	        				while((selected = this.showPage(4))!=-1)
	        				{
								int[] itemInfo = readIntTable(3,  listItems[selected][0], 8, 2);
								// Column 1 of an item row is its price. When gold is short, a
								// message is shown and the list comes back.
								if (this.gold < itemInfo[1])
								{ 
	        						softKeyMode = 3;
									this.showLargeMessage("\u5c0d\u4e0d\u8d77\uff0c\u9322\u4e0d\u5920\uff01");
						        	continue;
								}
								else
								{
									this.gold -= itemInfo[1];
								}
								
	        					this.addItem(listItems[selected][0],1);
								softKeyMode = 3;
	        					this.showLargeMessage("\u7372\u5f97\u7269\u54c1 "+this.readString(4, listItems[selected][0]));
	        				}
	        			}
	        			else
	        			{
	        				while (true)
	        				{
	        					if (this.itemCount <= 0)
	        					{
	        						softKeyMode = 3;
	        						this.showLargeMessage("\u73fe\u5728\u6c92\u6709\u4efb\u4f55\u7269\u54c1\u53ef\u4ee5\u8ce3");
	        						return;
	        					}
	        					
	        					// listItems is pointed at itemList again on each pass because
	        					// selling changes the list and itemCount.
	        					this.listItems = this.itemList;
	        					this.listLength = this.itemCount;
	        					
	        					
								int selected = 0;
	        					if ( (selected = this.showPage(4))==-1)
	        						break;
								int[] itemInfo = readIntTable(3,  listItems[selected][0], 8, 2);
	        					// Items sell for half their price, rounded down: 25 gives 12.
	        					this.gold += itemInfo[1] / 2;
	        					this.removeItem(listItems[selected][0], 1);
	        					
	        				}
	        			}
	        			
	        			// Once the shop closes, the list no longer points at its stock.
	        			listItems = null;
	        			return;
        			}
        			break;
        		}
        	}
        	
          // walk along the waypoints
          if( npc.waypoints[0][0] != npc.waypoints[2][0] || npc.waypoints[0][1] != npc.waypoints[2][1] )
            {
            	// The actor heads for its current waypoint, fixing x before y. Reaching it
            	// advances the index, wrapping after 4, and skips moving this tick.
            	int[] waypoint = npc.waypoints[npc.waypointIndex];
            	if( npc.tile[0] < (waypoint[0]) ) {
            		direction = 1;
            	}
            	else
            		if( npc.tile[0] > (waypoint[0]) ) direction = 2;
            		else
            			if( npc.tile[1] < (waypoint[1]) ) direction = 3;
            			else
            				if( npc.tile[1] > (waypoint[1]) ) direction = 0;
            				else{
            					npc.waypointIndex++;
            					if( npc.waypointIndex >= 4 ) npc.waypointIndex = 0;
            					continue;
            				}
            	System.arraycopy( npc.position, 0, savedPosition, 0, 2 );
            	System.arraycopy( npc.tile, 0, savedTile, 0, 2 );
            	npc.move( direction);
            	// A blocked step is undone, and the waypoint stays, so the actor tries again next
            	// tick.
            	if( !this.canMoveTo( npc.tile, 2, i ) ){
            		System.arraycopy( savedPosition, 0, npc.position, 0, 2 );
            		System.arraycopy( savedTile, 0, npc.tile, 0, 2 );
            	}
            }
    	}
    	
    }
    
    /**
     * On select or the left soft key, takes every map item next to the hero, adds it to the
     * inventory and removes it from mapItems.
     */
    public final void pickUpItems()
    {
    	if (this.lastKey != -6 && this.lastKey != -5)
    		return;
        Monster hero = null;
        //find the hero
        if( activeFighter >= unitCounts[0] ){
        	return;
        }
        else hero = actors[0][activeFighter];
        
        for( int i = 0; i < mapItemCount; i++ )
        {
        	int[] drop = mapItems[i];
        	int distance = Math.abs( hero.tile[0] - drop[0] ) + Math.abs( hero.tile[1] - drop[1] );
        	if( distance<=1 && drop[2] >= 0)
        	{
        		softKeyMode = 3;
        		this.showLargeMessage("\u627e\u5230\u7269\u54c1:"+this.readString(4, drop[2]));
                addItem(drop[2],1);
                for( int j = i; j < mapItemCount - 1; j++ ) {
                	System.arraycopy( mapItems[ j + 1 ], 0, mapItems[ j ], 0, 3 );
                }
                // The last row is cleared after the shift so the list keeps mapItemCount live rows.
                mapItems[mapItemCount - 1 ] = null;
                mapItemCount--;
            }
        }
    }
    
    /**
     * Tests the hero's tile against each exit. An open exit loads its target map and places the
     * hero beside the arrival exit; a closed one pushes the hero back and shows a message.
     */
    public final void checkExits()
    {
       if(activeFighter >= unitCounts[0] ) {
    	   return;
       }
       else
       { 
    	   Monster hero = actors[0][activeFighter]; 
           for( int i = 0; i < exitCount; i++ )
           {
               int[] exit = exits[i];
               if( exit[0] == hero.tile[0] && exit[1] == hero.tile[1] ) //map trigger
               {
                  	// With exitsOpen false, the hero steps one square opposite to the facing in
                  	// states[0], turns toward that step and gets the message.
                  	if (this.exitsOpen == false)
                       	{
                       		// exit closed: step back and show the message
                       		int shown = 0;
	               			int direction = 0;
	               			// The push goes one tile opposite to the facing: facing 0 raises tile
	               			// y by one and turns the hero to 3.
	               			switch (hero.states[0])
	               			{
	               			case 0:
	               				direction = 3;
	               				hero.tile[1]++;
	               				break;
	               			case 1:
	               				direction = 2;
	               				hero.tile[0]--;
	               				break;
	               			case 2:
	               				direction = 1;
	               				hero.tile[0]++;
	               				break;
	               			case 3:
	               				direction = 0;
	               				hero.tile[1]--;
	               				break;
	               			}
	               			
	               			hero.setDirection( direction,true);
	               			// The screen position is recomputed from the new tile.
	               			hero.position = isoToScreen(hero.tile);
	               			
	     	               	String msg = this.exitMessage;
	    	       			
	    	        		do
	    	    			{
	        					msg = msg.substring(shown);
	    	    			}while( (shown = this.showDialog(msg, 2, screenHeight - 40 - 16 - 14, screenWidth - 4, 40, null) ) < msg.length());
	               			
                       		return;
                       	}
                    
                    int mapId = exit[2];
                    int exitRow = exit[3];
                    int direction = exit[4];
                    // Painting stops while the map loads.
                    this.active = false;
                    // loadMap replaces exits, so siteId indexes the new map's rows.
                    loadMap( mapId  );
                    hero.tile[0] = exits[exitRow][0];
                    hero.tile[1] = exits[exitRow][1];
                    // The hero lands one tile off the arrival exit in the given direction, so the
                    // next tick does not trigger that exit again.
                    switch (direction)
                    {
                    case 0:
	       				hero.tile[1]--;
                    	break;
                    case 1:
	       				hero.tile[0]++;
                    	break;
                    case 2:
	       				hero.tile[0]--;
                    	break;
                    case 3:
	       				hero.tile[1]++;
                    	break;
                    }
                    hero.position = isoToScreen(hero.tile);
                    hero.setDirection(direction, true);
                    this.active =  true;
                    // Stops scanning, because exits now holds the new map's rows.
                    break;
               }
           }
       } 
    }
    
    // buffer layout: [0] type, [1] frame counter
    // type 1 (text): [2] x, [3] y, [4] number, [5] color
    // type 2 (effect): [3] clip width, [4] clip height, [5] variant, [6] [7] image position,
    // [8] [9] clip position, [10] columns in the low 4 bits, rows above them
    
    public final void drawEffects( Graphics g )
    {
        // Draws up to three effect slots and adds one to the frame counter of each slot drawn.
        for( int slot = 0; slot < 3; slot++ )
        {
            int[] effect = effectSlots[ slot ];
            if( effect[0] == 0 ) continue;
            
            switch( effect[0] )
            {
	            case 1:
	            	int x = effect[2];
	            	int y = effect[3];
	            	int number = effect[4];
	            	int color = effect[5];
	            	
	            	g.setColor(color);
	            	g.drawString(""+number, x, y, 0);
	            	break;
	            case 2:
	            	int variant = effect[5];
	            	// Grid byte: the low 4 bits give columns and the rest rows. Command 37 passes
	            	// 18, one row of two columns.
	            	int columns = effect[10]&15;
	            	int rows = effect[10]>>4;
	        		int imageX = effect[6];
	        		int imageY = effect[7];
	        		int clipX = effect[8];
	        		int clipY = effect[9];
	        		int w = effect[3];
	        		int h = effect[4];

	            	switch( variant & 0xFF )
	            	{
	            		case 0:
	            		case 2:
	            			// Patterns 0 and 2 draw columns/2 mirrored pairs per row, stepping 8
	            			// px outward and 8 px up per row. The clip shows one frame of the
	            			// sliding sheet.
	            			for( int r = 0; r < rows; r++ )
	            				for( int c = 0; c < columns/2; c++ )
	            				{
	            					g.setClip(clipX - r%2*2 + c*8 + 3, clipY - r*8 + 16, w, h);
	            					g.drawImage( effectImage, imageX - r%2*2 + c*8 + 3, imageY - r*8 + 16, 0 );
	            					g.setClip(clipX + r%2*2 - c*8 + 3, clipY - r*8 + 16, w, h);
	            					g.drawImage( effectImage, imageX + r%2*2 - c*8 + 3, imageY - r*8 + 16, 0 );
	            				}
	            			break;
	            		case 1:
	            			// Pattern 1 draws the pairs along the two diagonals, 5 px apart per
	            			// column.
	            			for( int r = 0; r < rows; r++ )
	            				for( int c = 0; c < columns/2; c++ )
	            				{
	            					g.setClip(clipX + c*5 + r*8 + 3, clipY - c*5 + r*8 + 16, w, h);
	            					g.drawImage( effectImage, imageX + c*5 + r*8 + 3, imageY - c*5 + r*8 + 16, 0 );
	            					g.setClip(clipX - c*5 + r*8 + 3, clipY + c*5 + r*8 + 16, w, h);
	            					g.drawImage( effectImage, imageX - c*5 + r*8 + 3, imageY + c*5 + r*8 + 16, 0 );
	            				}
	            			break;
	            	}
	            	g.setClip(0, 0, screenWidth, screenHeight);
            		break;
            }
            effect[1]++;
        }
    }
 
	/**
	 * Switches to battle mode, turns every unit to its battle facing and pose, remembers its
	 * facing for endBattle, and lays both sides out at fixed screen spots.
	 */
	public final void startBattle()
    {
        stateFlags = 8192;
        if (this.menuImages == null)
        	this.menuImages = loadImageArray( "/menu.img", -1, null );
        
        for (int i=0; i<unitCounts[1]; i++)
        {
        	actors[1][i].savedFacing = actors[1][i].states[0];
        	actors[1][i].setDirection(3,false);
        	actors[1][i].setAnimation( 2 );
        }
        for (int i=0; i<unitCounts[0]; i++)
        {
        	actors[0][i].savedFacing = actors[0][i].states[0];
        	actors[0][i].setDirection(0,false);
        	actors[0][i].setAnimation( 2 );
        }
        
        // Side 0 uses scale 7 and side 1 scale 14, so party slot 0 sits at (168, 157) and enemy
        // slot 0 at (85, 77). Slots 1 and 2 move 27 px and 19 px diagonally either way.
        int targetX = 0;
		int targetY = 0;
		// the second side is placed at half the distance
		int scale = 7;
        
        for (int side = 0; side<=1; side++ )
        {
        	for (int i=0; i<unitCounts[side]; i++)
        	{
            	switch (i)
            	{
            		case 0: targetX =0; targetY=0; break;
            		case 1: targetX =-1; targetY=1; break;
            		case 2: targetX =1; targetY=-1; break;
            	}
            	actors[side][i].position[0] = 1160 / scale + targetX*27 + 3;
        		actors[side][i].position[1] = 1115 / scale + targetY*19 + 16 - 18;
        	}
        	scale += scale;
        }
        
		// Battle positions are screen coordinates, so the camera is zeroed here; callers may set
		// it afterwards.
		cameraX = 0;
		cameraY = 0;
        
        if( GameScreen.soundEnabled )
        {
        	this.playMusic( 1 );
        }
    }

    // Returning to the menu, ending a battle, advancing turns, painting the battle and status
    // panels, and handling page keys.
    public final void returnToMenu() {
        // scriptStream is set to null afterwards whether or not close throws.
        if (scriptStream != null) {
            try { scriptStream.close(); } catch (Exception err) { err.printStackTrace(); }
        }
        scriptStream = null;
        // Phase 3 keeps updateFrame from calling runScript again.
        phase      = 3;
        showLoading("返回開始菜單...");
        // clearAll drops the party, enemies, items, counters and gold, so the next game starts
        // empty.
        clearMapData(true);
        cursorPosition = 0;
        // 0x3000 is the same mode value that handlePageKey sets when the title screen is dismissed.
        stateFlags = 12288;
        active     = true;
    }
    /**
     * Leaves battle for map mode. Units go back to their tile positions, facings and standing
     * poses, the enemies are cleared, and the map's music starts.
     */
    public final void endBattle() {
        stateFlags = 4096;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < unitCounts[side]; i++) {
                Monster unit;
                (unit = actors[side][i]).position   = isoToScreen(unit.tile);
                // Status 256 is cleared, so members who fell in battle stand again on the map.
                unit.status = 0;
                unit.states[0] = unit.savedFacing;
                unit.setAnimation(unit.states[0] & 1);
            }
        }

        for (int side = 0; side < unitCounts[1]; side++) {
            actors[1][side] = null;
        }
        unitCounts[1] = 0;
        // canEscape is set only by map battle triggers, and those actors are removed so the same
        // battle does not start again.
        if (canEscape) {
            for (int i = removeIndex; i < unitCounts[2] - 1; i++)
                actors[2][i] = actors[2][i + 1];
            actors[2][unitCounts[2] - 1] = null;
            unitCounts[2]--;
            mapActorCount--;
        }

        canEscape      = false;
        updateCamera();
        activeFighter = 0;
        stopMusic();
        // packMusic has 22 entries, so getStoredPack() must return a value from 0 to 21.
        if (soundEnabled) playMusic(packMusic[getStoredPack()]);
        // Clears the key that ended the battle so it does not also act on the map.
        lastKey = 0;
        System.gc();
    }

    /**
     * Moves the turn to the next unit, through the party, then the enemies, then back to the
     * party; units whose status is 256 are skipped by recursion.
     */
    public final void advanceTurn() {
        commandIcon = 0;

        int group  = 0,
            member = 0;
        // Sub-state goes back to 0 so the next unit starts at command choice.
        stateFlags &= 0xff00;
        stateFlags |= 0;
        commandIndex = 0;
        // bits 0x0f00 of stateFlags select the side whose turn it is (0 = party, 0x100 = enemies)
        switch (stateFlags & 0xf00) {
            case 0:
                activeFighter++;
                group      = 0;
                member     = activeFighter;
                // Once every party member has acted, the turn passes to enemy 0, so member is
                // taken from the just-reset activeEnemy.
                if (activeFighter >= unitCounts[0]) {
                    activeEnemy = 0;

                    // Clears the side bits and sets 0x100, the enemy side.
                    stateFlags &= 0xf0ff;
                    stateFlags |= 0x100;
                    group      = 1;
                    member     = activeEnemy;
                }
                break;
            case 256:
                activeEnemy++;
                group      = 1;
                member     = activeEnemy;
                if (activeEnemy >= unitCounts[1]) {
                    activeFighter = 0;

                    // 0xf000 keeps only the mode bits, clearing both side and sub-state.
                    stateFlags &= 0xf000;
                    stateFlags |= 0;
                    group      = 0;
                    member     = activeFighter;
                }
                break;
        }
        // skip units that are dead
        if (actors[group][member].status == 256) {
            // Recurses once per dead unit, so at least one unit across both sides must have a
            // status other than 256 for this to return.
            advanceTurn();
        }
    }

    /**
     * Draws both sides over the map, then, on the party's turn, the command panel or the blinking
     * target arrow.
     */
    public final void paintBattle(Graphics graphics) {
        for (int side = 0; side <= 1; side++) {
            // Slot 2 is drawn first, then slot 0, then slot 1, so slot 1 ends up on top where
            // sprites overlap. Units with status 256 are not drawn.
            if (unitCounts[side] >= 3 && actors[side][2].status != 256) {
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
            if (unitCounts[side] >= 1 && actors[side][0].status != 256) {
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
            if (unitCounts[side] >= 2 && actors[side][1].status != 256) {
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
            // marker over enemy activeEnemy on every other counter tick.
            switch (stateFlags & 0xff) {
                case 0:
                    paintStatusPanel(graphics);
                    drawKeyBar(graphics, 5);
                    return;
                case 1:
                    Monster unit = actors[1][activeEnemy];
                    if (counter % 2 == 0) {
                        graphics.drawImage(battleCursor, unit.position[0] + 3, unit.position[1] - unit.extents[1] - battleCursor.getHeight() - 3 + 16, 0);
                    }
                    drawKeyBar(graphics, 2);
                    break;
            }
        }
    }
    /**
     * Draws the command ring with the chosen icon highlighted, the active fighter's portrait, and
     * that fighter's HP and MP.
     */
    public final void paintStatusPanel(Graphics graphics) {
        Monster fighter = actors[0][activeFighter];
        // The arrow above the active fighter marks whose command is being chosen.
        graphics.drawImage(battleCursor, fighter.position[0] + 3 + 5, fighter.position[1] - fighter.extents[1] - battleCursor.getHeight() - 3 + 16 - 9, 0);

        graphics.setColor(16777215);
        int[] iconPositions =
            {36, 176, 55, 186, 36, 195, 17, 186};
        // The even images are the plain icons, drawn at the four ring positions top, right, bottom
        // and left.
        for (int slot = 0; slot <= 3; slot++) {
            graphics.drawImage(menuImages[slot * 2], iconPositions[slot * 2], iconPositions[slot * 2 + 1] + 10, 0);
        }

        // commandIcon is used directly as an offset into the x,y pairs and into menuImages, so it
        // has to be even: commandIcon 2 draws the highlighted icon menuImages[3] at (55, 196).
        graphics.drawImage(menuImages[commandIcon + 1], iconPositions[commandIcon], iconPositions[commandIcon + 1] + 10, 0);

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

    /**
     * Handles keys for the open page and clears pageMode when the page should close, which
     * releases showPage.
     */
    public final void handlePageKey(int key) {
        switch (pageMode) {
            case 1:
            case 2:
                // These are the Nokia FullCanvas codes: -1 to -4 are the arrow keys, -5 is select,
                // and -6 and -7 are the left and right soft keys. Any of them closes the page,
                // and the last key is kept in pageResult either way.
                if (key == -6 || key == -7 || key == -3 || key == -4 || key == -1 || key == -2 || key == -5) {
                    pageMode = 0;
                }
                pageResult = key;
                return;
            case 3:
            case 4:
                switch (key) {
                    case -5:
                    case -6:
                    case -7:
                        pageMode = 0;
                        // The right soft key cancels with -1; select and the left soft key leave
                        // pageResult on the chosen row.
                        if (key == -7) pageResult = -1;
                        return;
                    case -1:
                    // The 2 and 8 number keys act as up and down.
                    case Canvas.KEY_NUM2:
                        pageResult--;
                        if (pageResult < 0) pageResult = 0;
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        pageResult++;
                        if (pageResult >= listLength) pageResult = listLength - 1;
                        return;
                }
                return;
            case 5:
                // Only the soft keys close this page, unlike page 1, which also closes on the
                // arrows and select.
                if (key == -6 || key == -7) {
                    pageMode = 0;
                    return;
                } return;
            // Any nonzero key on the title animation switches to the main menu mode.
            case 16:
                if (key != 0) {
                    pageMode = 0;
                    stateFlags = 12288;
                }
                break;
        }
    }

    /**
     * Draws the open page over the scene: status pages 1 and 5, equipment page 2, spell list 3,
     * item list 4, logos 6 and 7, and the title animation 16.
     */
    public final void paintPage(Graphics graphics) {
        String label = "";
        Monster unit = actors[0][activeFighter];
        switch (pageMode) {
            case 1:
            case 5:
                drawFrame(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(unit.displayName, 6, 6 + bgImage.getHeight(), 0);
                label = "";
                // Only status 0 and 256 have labels; any other value leaves the label empty.
                switch (unit.status) {
                    case 0:
                        label = "正常";
                        break;
                    case 256:
                        label = "死亡";
                        break;
                }
                graphics.drawString(label, screenWidth - font.stringWidth(label) - 2, 6 + bgImage.getHeight(), 0);

                unit.drawAt(graphics, 12 + unit.extents[0], (fontHeight + 10) + unit.extents[1] + bgImage.getHeight());

                // The stat rows below step by fontHeight plus 3 or 4 px, starting under the top
                // image.
                int leftX = (screenWidth / 3) - 10;
                int row1  = fontHeight + 6;
   // The figure after the slash is calcValue(50, null, null, level), with the level taken from
   // states[13].
   graphics.drawString(new StringBuffer().append("經驗 ").append(unit.states[12]).append("/").append(calcValue(50, null, null, actors[0][activeFighter].states[13])).toString(), leftX, row1 + bgImage.getHeight(), 0);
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
                graphics.drawString(new StringBuffer().append("吉運 ").append(unit.states[10]).toString(), midX, row5 + bgImage.getHeight(), 0);
                int row6 = row5 + (fontHeight + 3);
                graphics.drawString(new StringBuffer().append("身法 ").append(unit.states[9]).toString(), 6, row6 + bgImage.getHeight(), 0);
                graphics.drawString(new StringBuffer().append("等級 ").append(unit.states[13]).toString(), midX, row6 + bgImage.getHeight(), 0);

                // Only page 1 shows the key hint; page 5 shares this page without it.
                if (pageMode == 1) {
                    graphics.drawString("左右:狀態   上下:角色", 6, screenHeight - fontHeight - 3 - frameImage.getHeight() + 2, 0);

                    graphics.drawString("返回", screenWidth - font.stringWidth("返回") - 2 - 2, screenHeight - fontHeight - 3 - frameImage.getHeight() + 2, 0);
                }
                return;
            case 2:
                drawFrame(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(unit.displayName, 6, 6 + bgImage.getHeight(), 0);

                unit.drawAt(graphics, 12 + unit.extents[0], (fontHeight + 10) + unit.extents[1] + bgImage.getHeight());

                leftX = (screenWidth / 3) - 6;
                int    headIndex;
                // Equipment slots are states 14 to 17, and a negative value shows the empty label.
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

                graphics.drawString("返回", screenWidth - font.stringWidth("返回") - 2 - 2, screenHeight - fontHeight - 3 - frameImage.getHeight(), 0);
                return;
            case 3:
                // The skill count comes from unit.spellCount and the skill ids from unit.spells, so
                // spells needs at least spellCount entries.
                listLength     = unit.spellCount;
                int start, end;
                // At most seven rows are shown, and once pageResult reaches 6 the selected row
                // stays on the seventh; with pageResult 9 and listLength 12, rows 3 to 9 are listed.
                if (pageResult >= 6) {
                    start = pageResult - 6;
                } else {
                    start = 0;
                }
                if (start + 7 >= listLength) {
                    end = listLength;
                } else {
                    end = start + 7;
                }

                drawFrame(graphics, 0, 0, screenWidth, screenHeight / 2);
                // start drops by one each row, so the gap (row - start) grows by 2 per row and
                // rows land at y 14, 34, 54 and so on.
                for (int row = start; row < end; row++) {
                    if (row == pageResult) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    start--;

                    graphics.drawString(readString(2, unit.spells[row]), 16, 4 + (row - start) * 10, 0);
                }

                drawFrame(graphics, 0, screenHeight * 2 / 3, screenWidth, screenHeight / 3);
                int barY = screenHeight * 2 / 3;

                drawFrame(graphics, 0, barY, screenWidth, screenHeight / 3);
                graphics.setColor(255, 255, 255);
                // Details of the highlighted spell: power [5], MP cost [6], and [3] for one or all
                // targets.
                int[] stats = readIntTable(1, unit.spells[pageResult], 7, 1);

                graphics.drawString(new StringBuffer().append("攻擊力: ").append(stats[5]).append("消耗魔法: ").append(stats[6]).toString(), 6, barY + 6, 0);
                if (stats[3] == 0) graphics.drawString("單體攻擊", 6, barY + 20, 0);
                else graphics.drawString("全體攻擊", 6, barY + 20, 0);
                return;
            case 4:
                // listLength is not assigned in this branch, so the list length is whatever listLength
                // already holds.
                if (pageResult >= 6) {
                    start = pageResult - 6;
                } else {
                    start = 0;
                }
                if (start + 7 >= listLength) {
                    end = listLength;
                } else {
                    end = start + 7;
                }

                drawFrame(graphics, 0, 0, screenWidth, screenHeight / 2);
                for (int row = start; row < end; row++) {
                    if (row == pageResult) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    start--;
                    // Column 0 of an listItems row is the item id; column 1 is a count, drawn only
                    // when it is not negative.
                    graphics.drawString(readString(4, listItems[row][0]), 8, 4 + (row - start) * 10, 0);
                    if (listItems[row][1] >= 0)
                        graphics.drawString("" + listItems[row][1], screenWidth / 2 + 0 + 16, 4 + (row - start) * 10, 0);
                }

                barY = screenHeight * 2 / 3;
                drawFrame(graphics, 0, barY, screenWidth, screenHeight / 3);
                graphics.setColor(255, 255, 255);
                label = "";
                // Details of the highlighted item. Kinds 14 to 17 show attack and defence, kind 1
                // shows HP and MP, and the price comes from column 1.
                int[] info = readIntTable(3, listItems[pageResult][0], 8, 2);
                // softKeyMode is static, so this setting outlasts this paint.
                softKeyMode = 3;
                switch (info[0]) {
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        label = new StringBuffer().append("攻擊:+").append(info[2]).append("防禦:+").append(info[3]).toString();
                        break;
                    case 1:
                        label = new StringBuffer().append("體力:+").append(info[2]).append(" 魔法:+").append(info[3]).toString();
                        break;
                }
                graphics.drawString(label, 6, barY + 6, 0);

                graphics.drawString(new StringBuffer().append("價格").append(info[1]).toString(), 6, barY + 20 + 5, 0);
                break;

            case 6:
            case 7:
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is centred on a white screen.
                graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 9:
                return;
            case 16:
                if (birdFrames == null) {
                    birdFrames = loadImageArray("bird.img", -1, null);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleBgImage, 0, (screenHeight - titleBgImage.getHeight()) + titleScroll, 0);

                // The bird is drawn with its frame offsets until it climbs to 60 px above
                // mid-screen, and past that as frame 9 with no offsets.
                if (screenHeight * 2 / 3 - birdRise + birdOffsetY >= screenHeight / 2 - 60) {
                    graphics.drawImage(birdFrames[birdFrameOrder[birdFrame]], 30 + birdX + birdOffsetX, (screenHeight * 2 / 3) - birdRise + birdOffsetY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(birdFrames[9], 30 + birdX, (screenHeight * 2 / 3) - birdRise, Graphics.HCENTER | Graphics.TOP);
                }
                switch (titlePhase) {
                    case 2:
                        break;
                    case 0:
                        if (screenHeight - titleBgImage.getHeight() + titleScroll >= 0) {
                            titleScroll = titleBgImage.getHeight() - screenHeight;
                        } else {
                            titleScroll++;
                        }
                        // fall through: the bird keeps flying while the background scrolls
                    case 1:
                        // Once the bird has risen 20 px past the top, it is held 30 px above the
                        // top, as birdX below holds it past the right edge.
                        if (screenHeight * 2 / 3 - birdRise <= -20) {
                            birdRise = (screenHeight * 2 / 3) + 30;
                        } else {
                            birdRise += 2;
                        }
                        // At the end of birdFrameOrder the index returns to 3, so entries 0 to 2 play
                        // only on the first pass.
                        if (birdFrame == birdFrameOrder.length - 1) {
                            birdFrame = 3;
                            break;
                        }
                        // birdRise grows by 2 per frame, so birdRise % 3 == 0 holds every third frame, and
                        // the wing frame advances at that rate.
                        if (birdRise % 3 == 0) {
                            birdFrame++;
                            // birdOffsetX and birdOffsetY are the x and y offsets that line up each bird
                            // frame.
                            if (birdFrameOrder[birdFrame] == 3) {
                                birdOffsetX      = -6;
                                birdOffsetY = 6;
                            } else if (birdFrameOrder[birdFrame] == 0) {
                                birdOffsetX      = -6;
                                birdOffsetY = 7;
                            } else if (birdFrameOrder[birdFrame] == 4) {
                                birdOffsetX      = -6;
                                birdOffsetY = 7;
                            } else if (birdFrameOrder[birdFrame] == 5) {
                                birdOffsetX      = -3;
                                birdOffsetY = 8;
                            } else if (birdFrameOrder[birdFrame] == 6) {
                                birdOffsetX      = -3;
                                birdOffsetY = 9;
                            } else if (birdFrameOrder[birdFrame] == 7) {
                                birdOffsetX      = 0;
                                birdOffsetY = 4;
                            } else if (birdFrameOrder[birdFrame] == 8) {
                                birdOffsetX      = -5;
                                birdOffsetY = -4;
                            } else {
                                birdOffsetX      = 0;
                                birdOffsetY = 0;
                            }
                        }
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
                // The title logo appears once the bird passes that line, and the start prompt 13
                // frames later.
                if (screenHeight * 2 / 3 - birdRise + birdOffsetY <= screenHeight / 2 - 60) {
                    graphics.drawImage(titleImage, screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    if (promptDelay >= 13) {
                        promptDelay = 13;
                        graphics.setColor(0);
                        graphics.drawString("~~按任意鍵開始~~", screenWidth >> 1, 140, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        promptDelay++;
                    }
                }
                return;
        }
    }

    /**
     * Blocks until the page closes and returns pageResult. For pages 1 and 2 that is the last
     * key code; for list pages 3 and 4 it is the selected row, or -1 when the right soft key
     * closes the list. Modes 6 to 8 paint once and return 0 at once.
     */
    public final int showPage(int mode) {
        // pageResult starts at 0, the first row, for the list pages.
        pageResult = 0;
        pageMode = mode;
        switch (mode) {
            case 6:
            case 7:
            case 8:
                repaint();
                serviceRepaints();
                pageMode = 0;
                break;
            default:
                // Cleared before the first paint, so that paint runs with no page open; the loop
                // below sets mode again.
                pageMode = 0;
                repaint();
                serviceRepaints();
                // repaint until a key handler closes the page
                for (pageMode = mode; pageMode == mode; sleep(30)) { repaint(); serviceRepaints(); }
                break;
        }
        // The closing key is cleared so game input does not act on it too.
        lastKey = 0;
        return pageResult;
    }


  /**
   * Returns 0 when saved, 1 when the store has too little room, and -1 on any other failure.
   * Fields written as a byte or short only round-trip within that type's range.
   */
  public final int save(int slot) {
    // Painting stops while the record is built.
    active = false;
    int status;
    RecordStore store = null;
    try {
      // A single record holds the whole save.
      store = RecordStore.openRecordStore("rc", true);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The first int is the slot header. -1 from the menu makes load rebuild the map itself,
      // while a pack number from command 188 makes load start script 101 instead.
      DataOutputStream dataOut;
      (dataOut = new DataOutputStream(out)).writeInt(slot);
      // The pack number in use, so that load can install the same pack again.
      dataOut.writeByte(getStoredPack());
      dataOut.writeByte(currentMap);
      for (int row = 0; row < 10; row++) {
        for (int col = 0; col < 5; col++) {
          dataOut.writeInt(battleRules[row][col]);
        }
      }
      dataOut.writeBoolean(this.exitsOpen);
      dataOut.writeUTF(exitMessage);
      dataOut.writeByte(markCount);
      // Markers are written as 16-bit positions and a byte sprite id.
      for (int row = 0; row < markCount; row++) {
        dataOut.writeShort(marks[row][0]);
        dataOut.writeShort(marks[row][1]);
        dataOut.writeByte(marks[row][3]);
      }
      for (int row = 0; row < 5; row++) {
        dataOut.writeInt(scriptCounters[row]);
      }
      for (int row = 0; row <= 2; row++) {
        int start;
        if (row == 2) {
          // Row 2 is saved from index `mapActorCount` on, so its first `mapActorCount` units stay out of
          // the record. `load` restores the rest behind them.
          dataOut.writeByte(unitCounts[2] - mapActorCount);
          start = mapActorCount;
        } else {
          dataOut.writeByte(unitCounts[row]);
          start = 0;
        }
        for (int col = start; col < unitCounts[row]; col++) {
          Monster unit = actors[row][col];
          dataOut.writeByte(unit.typeId);
          dataOut.writeByte(unit.animIndex);
          dataOut.writeUTF(unit.displayName);
          dataOut.writeShort(unit.tile[0]);
          dataOut.writeShort(unit.tile[1]);
          dataOut.writeInt(unit.status);
          // All 18 states are written as 16-bit values.
          for (int k = 0; k < 18; k++) {
            dataOut.writeShort(unit.states[k]);
          }
          dataOut.writeByte(unit.spellCount);
          for (int k = 0; k < unit.spellCount; k++) {
            dataOut.writeByte(unit.spells[k]);
          }
        }
      }
      for (int row = 0; row < 4; row++) {
        for (int col = 0; col < 18; col++) {
          dataOut.writeShort(savedStates[row][col]);
        }
        if (savedSpells[row] != null) {
          dataOut.writeByte(savedSpells[row].length);
          for (int col = 0; col < savedSpells[row].length; col++) {
            dataOut.writeByte(savedSpells[row][col]);
          }
        } else {
          dataOut.writeByte(0);
        }
      }
      dataOut.writeByte(cameraTarget[0]);
      dataOut.writeByte(cameraTarget[1]);
      dataOut.writeInt(itemCount);
      for (int row = 0; row < itemCount; row++) {
        dataOut.writeByte(itemList[row][0]);
        dataOut.writeByte(itemList[row][1]);
      }
      dataOut.writeInt(gold);
      byte[] data;
      // The record must be strictly smaller than the free space beside the old save, otherwise 1
      // is returned and the old save stays.
      if ((data = out.toByteArray()).length < store.getSizeAvailable()) {
        // The store is deleted and recreated so the new save is record 1, which is the record load
        // reads.
        if (store.getNumRecords() > 0) {
          store.closeRecordStore();
          RecordStore.deleteRecordStore("rc");
          store = RecordStore.openRecordStore("rc", true);
        }
        store.addRecord(data, 0, data.length);
        status = 0;
      } else {
        status = 1;
      }
      dataOut.close();
      out.close();
      store.closeRecordStore();
      store = null;
    } catch (RecordStoreFullException e) {
      status = 1;
    } catch (Exception e) {
      status = -1;
    }
    // A failure leaves the store open, and an open store can't be deleted by the next save.
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    System.gc();
    active = true;
    return status;
  }

  /**
   * Restores the state written by save. It returns 0 when loaded, 1 when there is no save, and -1
   * when reading or installing the pack fails.
   */
  public final int load() {
    active = false;
    int result;
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("rc", true)).getNumRecords() <= 0) {
        result = 1;
        store.closeRecordStore();
      } else {
        byte[] record = readRecord(store, 1);
        ByteArrayInputStream recordIn = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(recordIn);
        store.closeRecordStore();
        int header = in.readInt();
        // Pack number the save was made with.
        int version = in.readByte();
        // a positive header takes the place of the stored version byte
        if (header > 0) {
          version = header;
        }
        // When the save needs a different resource pack, it is unpacked first. The sprite caches
        // past `firstStoredIndex[2]` and `firstStoredIndex[1]` and the animation table are then cleared so they
        // reload from it.
        if (version >= 1 && version != getStoredPack()) {
          showLargeMessage("\u5b58\u6a94\u6240\u5728\u7684\u8cc7\u6e90\u5305\u9700\u8981\u91cd\u65b0\u4e0b\u8f09");
          if (unpackResourcePack(version) != 0) {
            showLargeMessage("\u4e0b\u8f09\u4ee5\u524d\u8cc7\u6e90\u5305\u5931\u6557,\u8acb\u518d\u4e0b\u4e00\u6b21.");
            active = true;
            return -1;
          }
          for (int idx = firstStoredIndex[2]; idx < spriteImages.length; idx++) {
            spriteImages[idx] = null;
          }
          objectParts = null;
          for (int idx = firstStoredIndex[1]; idx < actorImages.length; idx++) {
            actorImages[idx] = null;
          }
          this.exitsOpen = true;
        }
        currentMap = in.readByte();
        if (header == -1) {
          // A menu save (-1) reloads its map here; other saves leave map loading to script 101.
          loadMap(currentMap);
        }
        for (int idx = 0; idx < 10; idx++) {
          for (int sub = 0; sub < 5; sub++) {
            battleRules[idx][sub] = in.readInt();
          }
        }
        this.exitsOpen = in.readBoolean();
        exitMessage = in.readUTF();
        markCount = in.readByte();
        for (int idx = 0; idx < markCount; idx++) {
          marks[idx][0] = in.readShort();
          marks[idx][1] = in.readShort();
          marks[idx][3] = in.readByte();
          // Marker sprites are loaded here if they are not cached.
          if (spriteImages[marks[idx][3]] == null) {
            spriteImages[marks[idx][3]] = loadPakImage(131074, marks[idx][3]);
          }
        }
        for (int idx = 0; idx < 5; idx++) {
          scriptCounters[idx] = in.readInt();
        }
        int[] values = new int[2];
        for (int idx = 0; idx <= 2; idx++) {
          unitCounts[idx] = in.readByte();
          for (int sub = 0; sub < unitCounts[idx]; sub++) {
            byte team = in.readByte();
            byte anim = in.readByte();
            String name = in.readUTF();
            values[0] = in.readShort();
            values[1] = in.readShort();
            // Each unit is rebuilt at its saved tile facing 1, and its saved status and 18 states
            // then replace the defaults.
            Monster target;
            (target = new Monster(this, idx, team, values[0], values[1], 1, 0, name, actorImages)).status = in.readInt();
            for (int k = 0; k < 18; k++) {
              target.states[k] = in.readShort();
            }
            byte count = in.readByte();
            target.spellCount = count;
            for (int k = 0; k < count; k++) {
              target.spells[k] = in.readByte();
            }
            // A header of 17 skips restoring the saved animation.
            if (header != 17) {
              target.setAnimation(anim);
            }
            if (idx == 2) {
              // Row 2 units are placed after the `mapActorCount` slots that were not saved. The count
              // is then raised to include those slots.
              actors[idx][mapActorCount + sub] = target;
            } else {
              actors[idx][sub] = target;
            }
          }
          if (idx == 2) {
            unitCounts[2] += mapActorCount;
          }
        }
        for (int idx = 0; idx < 4; idx++) {
          for (int sub = 0; sub < 18; sub++) {
            savedStates[idx][sub] = in.readShort();
          }
          byte length;
          if ((length = in.readByte()) > 0) {
            savedSpells[idx] = new byte[length];
            for (int sub = 0; sub < savedSpells[idx].length; sub++) {
              savedSpells[idx][sub] = in.readByte();
            }
          } else {
            savedSpells[idx] = null;
          }
        }
        cameraTarget[0] = in.readByte();
        cameraTarget[1] = in.readByte();
        itemCount = in.readInt();
        for (int idx = 0; idx < itemCount; idx++) {
          itemList[idx][0] = in.readByte();
          itemList[idx][1] = in.readByte();
        }
        gold = in.readInt();
        // Menu saves resume on the map; other saves run script 101 to rebuild the scene.
        if (header == -1) {
          stateFlags = 4096;
        } else {
          startScript(101);
        }
        result = 0;
        if (soundEnabled) {
          // `getStoredPack()` must stay within 0..21, the length of `packMusic`.
          playMusic(packMusic[getStoredPack()]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      result = -1;
    }
    System.gc();
    active = true;
    return result;
  }

  // --- Item list ---
  public final void addItem(int item, int amount) {
    // An existing stack grows by amount up to 99, and an item with no stack is appended as a new
    // row. A stack of 95 plus 10 becomes 99.
    int idx = 0;
    while (idx < itemCount) {
      if (itemList[idx][0] != item) {
        idx++;
        continue;
      }
      if (itemList[idx][1] + amount <= 99) {
        itemList[idx][1] += amount;
      } else {
        itemList[idx][1] = 99;
      }
      break;
    }
    // idx equals itemCount only when no stack matched.
    if (idx == itemCount && itemCount <= 150) {
      // Id and count are stored as bytes.
      itemList[itemCount][0] = (byte) item;
      itemList[itemCount][1] = (byte) amount;
      itemCount++;
    }
  }

  /**
   * `effect[0]` picks the kind of effect. One `item` is consumed whatever the kind.
   */
  public final void useItem(int member, int item) {
    Monster target = actors[0][member];
    int[] effect;
    switch ((effect = readIntTable(3, item, 8, 2))[0]) {
    case 1:
      // Kind 1 restores HP by [2] and MP by [3], each clamped to its maximum.
      target.states[2] += effect[2];
      target.states[4] += effect[3];
      if (target.states[2] > target.states[3]) {
        target.states[2] = target.states[3];
      }
      if (target.states[4] > target.states[5]) {
        target.states[4] = target.states[5];
      }
      break;
    case 2:
      // Kind 2 raises states[6] by [2] and states[8] by [3] for good.
      target.states[6] += effect[2];
      target.states[8] += effect[3];
      break;
    case 14:
    case 15:
    case 16:
    case 17:
      // For kinds 14 to 17, `effect[0]` is itself a `states` slot. A previous non-negative
      // occupant goes back to the item list before `item` takes the slot.
      if (target.states[effect[0]] >= 0) {
        addItem(target.states[effect[0]], 1);
      }
      target.states[effect[0]] = item;
      break;
    default:
      break;
    }
    removeItem(item, 1);
  }

  /**
   * When an entry drops to zero it is removed and later entries shift down one, keeping their
   * order. The shift reads row `itemCount`, so one row past the count must exist.
   */
  public final void removeItem(int item, int amount) {
    int idx = 0;
    while (idx < itemCount) {
      if (itemList[idx][0] != item) {
        idx++;
        continue;
      }
      // Subtracts from the first matching stack; a stack still above zero stays in place.
      itemList[idx][1] -= amount;
      if (itemList[idx][1] <= 0) {
        itemList[idx][1] = 0;
        for (int j = idx; j < itemCount; j++) {
          itemList[j][0] = itemList[j + 1][0];
          itemList[j][1] = itemList[j + 1][1];
        }
        itemCount--;
        return;
      }
      break;
    }
  }

  // --- Resource loading ---
  public final void startScript(int index) {
    // Opens script index and sets phase 1, so the next tick runs it. 327939 is 0x050103: group 5,
    // pak 1, entry 3.
    try {
      scriptStream = openResource(327939, index);
      // A newly started script has no caller.
      callerStream = null;
      phase = 1;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

    // Runs script commands from the current data stream. Commands that set runNext
    // go straight on to the next command; any other command ends this step.
    public final void runScript() {
        int skipLength = 0;
        int runNext = 1;
        // The scene is not painted during a step, and commands that animate set active true around
        // their own repaints.
        this.active = false;
        scriptLoop:
        while (runNext != 0) {
            runNext = 0;
            int command;
            // Each command reads its operands from the same stream, so operand sizes must match
            // the data exactly.
            switch (command = readLittleEndian(this.scriptStream, 1)) {
                case 1:
                    // length skipped by the conditional commands below
                    skipLength = readLittleEndian(this.scriptStream, 2);
                    runNext = 1;
                    continue;
                case 16:
                    // Loading a map ends the step, so the new map is drawn before the script
                    // continues.
                    this.loadMap(readLittleEndian(this.scriptStream, 1));
                    this.stateFlags = 4096;
                    continue;
                case 17: {
                    // The operands come in a different order from the fields: type, then event id,
                    // map and two 16-bit arguments.
                    int ruleIndex = readLittleEndian(this.scriptStream, 1);
                    int valueAt1 = readLittleEndian(this.scriptStream, 1);
                    int valueAt0 = readLittleEndian(this.scriptStream, 1);
                    int valueAt2 = readLittleEndian(this.scriptStream, 1);
                    int valueAt3 = readLittleEndian(this.scriptStream, 2);
                    int valueAt4 = readLittleEndian(this.scriptStream, 2);
                    int[] rule = battleRules[ruleIndex];
                    rule[1] = valueAt1;
                    rule[0] = valueAt0;
                    rule[2] = valueAt2;
                    rule[3] = valueAt3;
                    rule[4] = valueAt4;
                    runNext = 1;
                    continue;
                }
                case 18: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int kind = readLittleEndian(this.scriptStream, 1);
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    int facing = readLittleEndian(this.scriptStream, 1);
                    String name = this.readString(this.scriptStream);
                    int variant = readLittleEndian(this.scriptStream, 1);
                    // Adds an actor of the given kind at tile (x, y) in the next free slot of its
                    // side.
                    this.actors[team][this.unitCounts[team]] = new Monster(this, team, kind, x, y, facing, variant, name, this.actorImages);
                    this.unitCounts[team]++;
                    continue;
                }
                case 19: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int stateIndex = readLittleEndian(this.scriptStream, 1);
                    int value = readLittleEndian(this.scriptStream, 2);
                    this.actors[team][index].states[stateIndex] = value;
                    // Setting state 0 also turns the actor to that facing.
                    if (stateIndex == 0) {
                        this.actors[team][index].setDirection(this.actors[team][index].states[0], true);
                    }
                    continue;
                }
                case 20:
                    if (this.callerStream != null) {
                        // Only one caller stream is held, so a second command 101 before this 20
                        // overwrites callerStream.
                        this.scriptStream = this.callerStream;
                        this.callerStream = null;
                        continue;
                    }
                    try {
                        this.scriptStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.scriptStream = null;
                    // Ends the script and gives control back to the player.
                    this.phase = 3;
                    continue;
                case 21: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    String text = this.readString(this.scriptStream);
                    Monster speaker;
                    if (team != 255 && index != 255) {
                        speaker = this.actors[team][index];
                    } else {
                        speaker = null;
                    }
                    int offset = 0;
                    do {
                        int previousOffset = offset;
                        String previousText = text;
                        text = text.substring(offset);
                        // The box is two text lines plus 17 px high, placed near the bottom of the
                        // screen.
                        offset = this.showDialog(text, 2, this.screenHeight - (this.font.getHeight() * 2 + 17) + 6 + 5 - 16 - 14, this.screenWidth - 4,
                                this.font.getHeight() * 2 + 17, speaker);
                        // A dialogKey of -7 opens the exit menu, and confirming it abandons the
                        // rest of this text.
                        if (this.dialogKey == -7) {
                            if (this.showExitMenu()) {
                                break;
                            }
                            // show the same page again
                            offset = previousOffset;
                            text = previousText;
                        }
                        // active is set true only to repaint the box area after each page.
                        this.active = true;
                        this.repaint(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                        this.serviceRepaints();
                        this.active = false;
                    } while (offset < text.length());
                    continue;
                }
                case 22: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    // The event is appended as type 259 with team, index and x, y; eventCount is
                    // the number of rows in use.
                    int[] event = this.events[this.eventCount];
                    // 259 is 0x103, kind 3 (walk) with the 256 wait flag, so a later command 23
                    // holds the script until the actor arrives.
                    event[0] = 259;
                    event[1] = team;
                    event[2] = index;
                    event[3] = x;
                    event[4] = y;
                    this.eventCount++;
                    continue;
                }
                case 23:
                    // Phase 4 pauses the script until updateEvents finds no waiting event.
                    this.phase = 4;
                    continue;
                case 24: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int animation = readLittleEndian(this.scriptStream, 1);
                    int mode = readLittleEndian(this.scriptStream, 1);
                    int[] event = this.events[this.eventCount];
                    if (mode == 0) {
                        // 257 plays the animation once and makes the script wait; 513 loops it
                        // without waiting.
                        event[0] = 257;
                    } else {
                        event[0] = 513;
                    }
                    event[1] = team;
                    event[2] = index;
                    event[3] = animation;
                    this.actors[team][index].setAnimation(animation);
                    this.eventCount++;
                    continue;
                }
                case 25:
                    this.cameraTarget[0] = readLittleEndian(this.scriptStream, 1);
                    this.cameraTarget[1] = readLittleEndian(this.scriptStream, 1);
                    this.updateCamera();
                    continue;
                case 26: {
                    // 1 makes a lost battle end the game.
                    int battleFlag = readLittleEndian(this.scriptStream, 1);
                    int startX = readLittleEndian(this.scriptStream, 2);
                    int startY = readLittleEndian(this.scriptStream, 2);
                    if (battleFlag == 1) {
                        this.lossEndsGame = true;
                    } else {
                        this.lossEndsGame = false;
                    }
                    this.startBattle();
                    // The start position is stored after startBattle, so it replaces any camera
                    // position startBattle sets.
                    this.cameraX = startX;
                    this.cameraY = startY;
                    // Phase 2 marks a script battle, and updateBattle moves it back to 1 when the
                    // battle ends.
                    this.phase = 2;
                    continue;
                }
                case 27: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    byte spell = (byte) readLittleEndian(this.scriptStream, 1);
                    Monster monster = this.actors[team][index];
                    // spells records one byte per command at index spellCount, so spellCount is
                    // the count of recorded spells. Commands 47 and 48 rely on that.
                    monster.spells[monster.spellCount] = spell;
                    monster.spellCount++;
                    runNext = 1;
                    continue;
                }
                case 28:
                    // Java evaluates arguments left to right, so the id byte is read before the
                    // count byte.
                    this.addItem(readLittleEndian(this.scriptStream, 1), readLittleEndian(this.scriptStream, 1));
                    runNext = 1;
                    continue;
                case 29: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    // Removes one actor by shifting later slots down.
                    for (int i = index; i < this.unitCounts[team] - 1; i++) {
                        this.actors[team][i] = this.actors[team][i + 1];
                    }
                    this.actors[team][this.unitCounts[team] - 1] = null;
                    this.unitCounts[team]--;
                    continue;
                }
                case 30:
                    this.removeItem(readLittleEndian(this.scriptStream, 1), readLittleEndian(this.scriptStream, 1));
                    runNext = 1;
                    continue;
                case 31: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    for (int i = 0; i < this.unitCounts[team]; i++) {
                        this.actors[team][i] = null;
                    }
                    this.unitCounts[team] = 0;
                    continue;
                }
                case 32: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int amount = readLittleEndian(this.scriptStream, 2);
                    this.scriptCounters[counter] += amount;
                    runNext = 1;
                    continue;
                }
                case 33: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int amount = readLittleEndian(this.scriptStream, 2);
                    this.scriptCounters[counter] -= amount;
                    runNext = 1;
                    continue;
                }
                case 34: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int limit = readLittleEndian(this.scriptStream, 2);
                    // Skips the next skipLength bytes when the counter is at most limit, so the
                    // block runs only when it is greater: counter 5 with limit 3 runs it.
                    if (this.scriptCounters[counter] <= limit) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 35: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int limit = readLittleEndian(this.scriptStream, 2);
                    // Skips when the counter is at least limit, so the block runs only when it is
                    // lower.
                    if (this.scriptCounters[counter] >= limit) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 36: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int value = readLittleEndian(this.scriptStream, 2);
                    this.scriptCounters[counter] = value;
                    runNext = 1;
                    continue;
                }
                case 37: {
                    int effect = readLittleEndian(this.scriptStream, 1);
                    int frameCount = readLittleEndian(this.scriptStream, 1);
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    // The effect plays at the screen point of tile (x, y).
                    int[] screenPos = this.isoToScreen(new int[] { x, y });
                    this.effectImage = this.effectImages[effect];
                    int[] drawData = this.effectSlots[0];
                    drawData[0] = 2;
                    drawData[1] = 0;
                    drawData[2] = frameCount;
                    drawData[3] = this.effectImage.getWidth() / frameCount;
                    drawData[4] = this.effectImage.getHeight();
                    drawData[5] = 0;
                    drawData[10] = 18;
                    drawData[6] = screenPos[0] - 6;
                    drawData[7] = screenPos[1] + 6 - drawData[4];
                    drawData[8] = drawData[6];
                    drawData[9] = drawData[7];
                    this.active = true;
                    for (int frame = 0; frame < frameCount; frame++) {
                        this.repaint();
                        this.serviceRepaints();
                        // Each repaint shows the next frame, so the whole sheet plays once across
                        // frameCount repaints.
                        drawData[6] -= drawData[3];
                    }
                    this.active = false;
                    drawData[0] = 0;
                    this.effectImage = null;
                    continue;
                }
                case 38: {
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    int sprite = readLittleEndian(this.scriptStream, 1);
                    // Appends a marker at markCount; its sprite loads on first use.
                    int[] entry = this.marks[this.markCount];
                    entry[0] = x;
                    entry[1] = y;
                    entry[3] = sprite;
                    if (this.spriteImages[sprite] == null) {
                        this.spriteImages[sprite] = this.loadPakImage(131074, sprite);
                    }
                    this.markCount++;
                    continue;
                }
                case 39: {
                    int removed = readLittleEndian(this.scriptStream, 1);
                    for (int i = removed; i < this.markCount - 1; i++) {
                        // Row contents are copied rather than rows moved, so every marks row
                        // stays its own array. The last row keeps stale values but lies outside
                        // markCount.
                        System.arraycopy(this.marks[i + 1], 0, this.marks[i], 0, 4);
                    }
                    this.markCount--;
                    continue;
                }
                case 40:
                    this.initUnitStats(readLittleEndian(this.scriptStream, 1), readLittleEndian(this.scriptStream, 1));
                    runNext = 1;
                    continue;
                case 41: {
                    // fade out
                    int color = this.fadeColor & 0xffffff;
                    // Starting from the current alpha, each repaint lowers it by 3: 15, 12, 9, 6,
                    // 3. The fade is then cleared.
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
                    int fadeMode = readLittleEndian(this.scriptStream, 1);
                    int color = 0;
                    int alpha = 0;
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
                    // Alpha climbs through 0, 3, 6, 9, 12 and 15 over six repaints. At 15
                    // fillDithered fills solid, and the colour stays until command 41.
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
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    Monster monster = this.actors[team][index];
                    // Puts an actor straight onto a tile without walking.
                    monster.tile[0] = x;
                    monster.tile[1] = y;
                    // position is recomputed from tile with isoToScreen.
                    monster.position = this.isoToScreen(monster.tile);
                    continue;
                }
                case 44: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    Monster monster = this.actors[team][index];
                    // Resets the actor's pose to its facing before its events are dropped.
                    monster.setDirection(monster.states[0], true);
                    // drop all pending events of this monster
                    for (int i = 0; i < this.eventCount; i++) {
                        int[] event = this.events[i];
                        if (event[1] == team && event[2] == index) {
                            for (int j = i; j < this.eventCount - 1; j++) {
                                System.arraycopy(this.events[j + 1], 0, this.events[j], 0, 8);
                            }
                            i--;
                            this.eventCount--;
                        }
                    }
                    continue;
                }
                case 45: {
                    int ruleIndex = readLittleEndian(this.scriptStream, 1);
                    if (ruleIndex == 255) {
                        for (int i = 0; i < 10; i++) {
                            battleRules[i][1] = 0;
                        }
                        continue;
                    }
                    battleRules[ruleIndex][1] = 0;
                    continue;
                }
                case 46: {
                    int counter = readLittleEndian(this.scriptStream, 1);
                    int value = readLittleEndian(this.scriptStream, 2);
                    // Skips unless the counter equals value, so the block runs only on a match.
                    if (this.scriptCounters[counter] != value) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runNext = 1;
                    continue;
                }
                case 47: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int slot = readLittleEndian(this.scriptStream, 1);
                    Monster monster = this.actors[team][index];
                    // States 2 to 17 and the recorded spells are copied into the slot, not shared,
                    // so later changes to the monster leave the slot as it is. States 0 and 1 are
                    // not saved.
                    System.arraycopy(monster.states, 2, this.savedStates[slot], 2, 16);
                    this.savedSpells[slot] = null;
                    // With no recorded spells the slot holds null, and command 48 then sets
                    // spellCount to 0.
                    if (monster.spellCount > 0) {
                        this.savedSpells[slot] = new byte[monster.spellCount];
                        System.arraycopy(monster.spells, 0, this.savedSpells[slot], 0, monster.spellCount);
                    }
                    runNext = 1;
                    continue;
                }
                case 48: {
                    int team = readLittleEndian(this.scriptStream, 1);
                    int index = readLittleEndian(this.scriptStream, 1);
                    int slot = readLittleEndian(this.scriptStream, 1);
                    Monster monster = this.actors[team][index];
                    // Restores states 2 to 17, while the actor keeps its own facing and state 1.
                    System.arraycopy(this.savedStates[slot], 2, monster.states, 2, 16);
                    if (this.savedSpells[slot] != null) {
                        monster.spellCount = this.savedSpells[slot].length;
                        System.arraycopy(this.savedSpells[slot], 0, monster.spells, 0, monster.spellCount);
                    } else {
                        monster.spellCount = 0;
                    }
                    runNext = 1;
                    continue;
                }
                case 49: {
                    int amount = readLittleEndian(this.scriptStream, 2);
                    this.gold += amount;
                    runNext = 1;
                    continue;
                }
                case 50:
                    // Locks exits with a message until command 51.
                    this.exitMessage = this.readString(this.scriptStream);
                    this.exitsOpen = false;
                    runNext = 1;
                    continue;
                case 51:
                    this.exitsOpen = true;
                    this.exitMessage = "";
                    runNext = 1;
                    continue;
                case 52: {
                    int entryIndex = readLittleEndian(this.scriptStream, 1);
                    int x = readLittleEndian(this.scriptStream, 2);
                    int y = readLittleEndian(this.scriptStream, 2);
                    // Moves an existing marker, which is drawn only if its index is below
                    // markCount.
                    int[] entry = this.marks[entryIndex];
                    entry[0] = x;
                    entry[1] = y;
                    continue;
                }
                case 53: {
                    int soundId = readLittleEndian(this.scriptStream, 1);
                    System.out.println("soundID = " + soundId);
                    int currentPack = this.getStoredPack();
                    // The track comes from packMusic by stored pack number, which must be 0 to
                    // 21.
                    System.out.println("CurRcNo = " + currentPack + " SOUND_STORY = " + packMusic[currentPack]);
                    if (soundEnabled) {
                        this.playMusic(packMusic[currentPack]);
                    }
                    continue;
                }
                case 54:
                    if (soundEnabled) {
                        this.stopMusic();
                    }
                    continue;
                case 55:
                    // Shows a final message and returns to the menu.
                    this.showLargeMessage(this.readString(this.scriptStream));
                    this.returnToMenu();
                    return;
                case 100:
                    // The current stream is replaced by the new script; callerStream is kept.
                    this.scriptStream = this.openResource(327939, readLittleEndian(this.scriptStream, 1));
                    runNext = 1;
                    continue;
                case 101: {
                    // call a sub-script; command 20 returns to the current one
                    InputStream stream = this.openResource(327939, readLittleEndian(this.scriptStream, 1));
                    this.callerStream = this.scriptStream;
                    this.scriptStream = stream;
                    runNext = 1;
                    continue;
                }
                case 188: {
                    int packNo = readLittleEndian(this.scriptStream, 1);
                    System.out.println("RcNo = " + packNo);
                    // Packs 2 and up offer a save first, and the save stores packNo as its header.
                    if (packNo >= 2 && this.showMenu(new String[] { "\u5132\u5b58\u9032\u5ea6", "\u4e0d\u5132\u5b58\u9032\u5ea6" },
                            this.screenWidth / 8, this.screenHeight / 2, this.screenWidth * 3 / 4, (this.fontHeight + 6) * 2 + 4) == 0) {
                        this.active = true;
                        if (this.save(packNo) != 0) {
                            this.showLargeMessage("\u5b58\u6a94\u5931\u6557");
                        } else {
                            this.showLargeMessage("\u5b58\u6a94\u6210\u529f");
                        }
                        this.active = false;
                    }
                    // Cached images from the index in firstStoredIndex[2] onward are dropped, and
                    // objectParts is cleared, before unpacking. Sprites come back through the
                    // null check in command 38.
                    for (int i = firstStoredIndex[2]; i < this.spriteImages.length; i++) {
                        this.spriteImages[i] = null;
                    }
                    objectParts = null;
                    for (int i = firstStoredIndex[1]; i < this.actorImages.length; i++) {
                        this.actorImages[i] = null;
                    }
                    this.exitsOpen = true;
                    System.gc();
                    while (true) {
                        int result;
                        if ((result = this.unpackResourcePack(packNo)) == 0) {
                            // continue scriptLoop re-tests runNext, which is 0 at this point, so
                            // the step ends after a successful install.
                            continue scriptLoop;
                        }
                        switch (result) {
                            case -1:
                                this.showLargeMessage("\u9023\u63a5\u4f3a\u670d\u5668\u5931\u6557\uff01\u8acb\u518d\u8a66\u4e00\u6b21");
                                break;
                            case 1:
                                this.showLargeMessage("\u7db2\u8def\u4e0d\u7a69\u5b9a\uff0c\u8acb\u591a\u8a66\u5e7e\u6b21.");
                                break;
                            case 2:
                                this.showLargeMessage("\u60a8\u7684\u624b\u6a5f\u5269\u9918\u5b58\u5132\u7a7a\u9593\u5c0f\u65bc20K,\u7121\u6cd5\u4fdd\u5b58\u8cc7\u6e90\u5305,\u8acb\u9810\u755920K\u7a7a\u9593.");
                                break;
                            default:
                                this.showLargeMessage("\u4fdd\u5b58\u4e0b\u8f09\u8cc7\u6e90\u5305\u51fa\u932f\uff0c\u8acb\u518d\u8a66\u4e00\u6b21");
                                break;
                        }
                        // Choosing to retry repeats the install, and quitting returns to the menu.
                        if (this.showMenu(new String[] { "\u518d\u4e0b\u8f09\u4e00\u6b21", "\u9000\u51fa\u904a\u6232" }, 31, 41, 114, 102) == 1) {
                            this.returnToMenu();
                            return;
                        }
                    }
                }
                case 189:
                case 190:
                    continue;
                default:
                    // An unknown command is logged and ends the step.
                    System.err.println("Unknown script command : " + command);
                    continue;
            }
        }
        this.active = true;
    }

    // Follows the key sequence 1, 9, 8, 5, 0; a final 2 then downloads the next
    // resource pack, a final 3 raises the stats of the player's units.
    public final void handleCodeKey(int keyCode) {
        // Example: keys 1, 9, 8, 5, 0 set code1, code19, code198, code1985 and code19850 in turn,
        // each clearing the one before, and a final 3 then applies the boost.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                if (this.code1985) {
                    this.code1985 = false;
                    this.code19850 = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM1:
                // Key 1 restarts the sequence at any point.
                this.code1 = true;
                return;
            case Canvas.KEY_NUM2:
                // After 0, code19850 turns into codePack and is acted on in the same press.
                if (this.code19850) {
                    this.code19850 = false;
                    this.codePack = true;
                }
                if (this.codePack) {
                    int currentPack = this.getStoredPack();
                    this.showLoading("\u4e0b\u8f09\u8cc7\u6e90\u5305" + (currentPack + 1));
                    // Installs the next pack and starts its script.
                    this.retryDownload(currentPack + 1);
                    this.code1 = false;
                    this.code19 = false;
                    this.code198 = false;
                    this.code1985 = false;
                    this.code19850 = false;
                    this.codePack = false;
                    this.codeBoost = false;
                    return;
                }
                break;
            case Canvas.KEY_NUM3:
                if (this.code19850) {
                    this.code19850 = false;
                    this.codeBoost = true;
                }
                if (this.codeBoost) {
                    // The flags are cleared inside the unit loop. With no team-0 units codeBoost stays
                    // set, and a later 3 applies the boost.
                    for (int unit = 0; unit < this.unitCounts[0]; unit++) {
                        for (int stat = 6; stat < 10; stat++) {
                            this.actors[0][unit].states[stat] += 500;
                        }
                        this.actors[0][unit].states[2] += 200;
                        this.actors[0][unit].states[3] += 200;
                        this.showLargeMessage(this.actors[0][unit].displayName + " \u63d0\u5347\u5c6c\u6027\uff01");
                        this.code1 = false;
                        this.code19 = false;
                        this.code198 = false;
                        this.code1985 = false;
                        this.code19850 = false;
                        this.codePack = false;
                        this.codeBoost = false;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
                if (this.code198) {
                    this.code198 = false;
                    this.code1985 = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM8:
                if (this.code19) {
                    this.code19 = false;
                    this.code198 = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM9:
                if (this.code1) {
                    this.code1 = false;
                    this.code19 = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Installs pack and starts script 101. On failure it shows the reason and asks whether to
     * retry or quit.
     */
    public final void retryDownload(int pack) //重試下載
    {
        // Entries below the index taken from firstStoredIndex are kept; only the rest are released before
        // the reload.
        for (int i = firstStoredIndex[2]; i < spriteImages.length; i++)
            spriteImages[i] = null;
        objectParts = null;
        for (int i = firstStoredIndex[1]; i < actorImages.length; i++)
            actorImages[i] = null;
        refreshPending = true;
        // All sides are emptied, and script 101 rebuilds them.
        unitCounts[0] = 0;
        unitCounts[2] = 0;
        unitCounts[1] = 0;
        System.gc();
        while (true)
        {
            int result;
            if ((result = unpackResourcePack(pack)) == 0)
            {
                startScript(101);
                return;
            }
            switch (result)
            {
                case 1:
                    showLargeMessage("沒有新的資源包了，正在更新中.");
                    break;
                case 2:
                    showLargeMessage("您的手機剩餘存儲空間小於20K,無法保存資源包,請預留20K空間.");
                    break;
                case -1:
                    showLargeMessage("連接伺服器失敗！請再試一次");
                    break;
                default:
                    // Other codes are -10 times the number of records copied before the failure,
                    // so -30 shows -3.
                    showLargeMessage("保存下載資源失敗" + result / 10);
                    break;
            }
            switch (showMenu(new String[]
            {
                "再下載一次", "退出遊戲"
            }, 31, 41, 114, 102))
            {
                case 1:
                    returnToMenu();
                    return;
            }
        }
    }

    /**
     * dialogMode selects which dialog owns the keys; setting it to 0 closes that dialog and
     * releases the loop waiting on it. -1/-2 are the Nokia up/down arrows, -6/-7 the soft keys, -5
     * the select key; the 2 and 8 number keys act as up and down.
     */
    public final void handleDialogKey(int key)
    {
        // Every key is recorded first, whatever dialog is open.
        lastKey = key;
        switch (dialogMode)
        {
            case 1:
            case 4:
                switch (lastKey)
                {
                    case -7:
                        // The right soft key cancels a list menu unless the exit menu is open or
                        // the button menu is up. On the options screen it always cancels.
                        if (!exitMenuOpen && dialogMode != 4 && stateFlags != 20480)
                        {
                            dialogMode = 0;
                            choiceResult = -1;
                        }
                        if (stateFlags == 20480)
                        {
                            dialogMode = 0;
                            choiceResult = -1;
                            return;
                        }
                        break;
                    case -6:
                    case -5:
                        GameMIDlet.state = 0;
                        // Select or the left soft key closes the menu, keeping the highlighted row
                        // as the result.
                        dialogMode = 0;
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        choiceResult++;
                        if (choiceResult >= choiceCount)
                            choiceResult = 0;
                        // With soundBoxOpen, every move closes the dialog at once so the caller
                        // sees each change.
                        if (soundBoxOpen)
                        {
                            dialogMode = 0;
                            return;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        choiceResult--;
                        if (choiceResult < 0)
                            choiceResult = choiceCount - 1;
                        if (soundBoxOpen)
                        {
                            dialogMode = 0;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                // A text dialog closes on select, a soft key or down, and it remembers the key.
                if (lastKey == -6 || lastKey == -2 || lastKey == -7 || lastKey == -5)
                {
                    dialogMode = 0;
                    dialogKey = lastKey;
                    return;
                }
                break;
            case 15:
                switch (lastKey)
                {
                    // On the notice, the right soft key quits the game.
                    case -7:
                        exitRequested = true;
                        canUpdate = false;
                        break;
                    case -6:
                    case -5:
                        // Select runs the midlet's registration check. Success continues to the
                        // chosen start, and failure returns to the notice.
                        loggedIn = midlet.isValid(midlet.title, midlet.version, midlet.name);
                        showMessage("登陸中請等待.........");

                        if (loggedIn)
                        {
                            showLoading("註冊成功!");
                            waitForLoading();

                            //到此註冊成功
                            if (cursorPosition == 1)
                            {
                                titleScroll = 1;
                                birdRise = 1;
                                birdX = 0;
                                birdFrame = 0;
                                promptDelay = 0;
                                titlePhase = 0;
                                birdOffsetX = 0;
                                birdOffsetY = 0;
                                bigButtonImages = null;
                                birdFrames = null;
                                titleImage = null;
                                titleBgImage = null;
                                System.gc();

                                this.startScript(0);
                                return;
                            }
                            if (cursorPosition == 2)
                            {
                                showLoading("註冊成功!");
                                waitForLoading();
                                this.scrollOffset = 0;
                                // Returns to the button menu in main menu mode.
                                this.dialogMode = 4;
                                this.stateFlags = 0x3000;
                                return;
                            }
                            break;
                        }
                        showLoading("登陸失敗,請重新登陸");
                        waitForLoading();
                        scrollOffset = 0;
                        dialogMode = 15;
                        return;
                    case -2:
                        // Scrolls the notice 10 px per press, between 0 and 20 px short of its
                        // full height.
                        if (scrollOffset <= -noticeImage.getHeight() + 20)
                        {
                            scrollOffset = -noticeImage.getHeight() + 20;
                            return;
                        }
                        scrollOffset -= 10;
                        return;
                    case -1:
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
            case 16:
                if (lastKey == -6 || lastKey == -2 || lastKey == -7 || lastKey == -5)
                {
                    dialogMode = 0;
                    dialogKey = lastKey;
                    return;
                }
                break;
            case 22:
                switch (lastKey)
                {
                    case -7:
                        dialogMode = 0;
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Help scrolls one line per press and stays within the list.
                        if (choiceResult < helpLines.length - 1)
                        {
                            choiceResult++;
                            return;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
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
            case 25:
                if (lastKey == -6 || lastKey == -2 || lastKey == -7 || lastKey == -5)
                {
                    // The panel closes to the main button menu.
                    dialogMode = 4;
                    stateFlags = 0x3000;
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Draws the open dialog, last in paint and above pages and effects.
     */
    public final void paintDialog(Graphics graphics)
    {
        if (dialogMode == 0)
            return;
        switch (dialogMode)
        {
            case 1:
                // The options and main menu modes have no scene behind the menu, so the screen is
                // cleared first.
                if (stateFlags == 20480 || stateFlags == 12288)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                for (int i = 0; i < choiceCount; i++)
                {
                    if (i == choiceResult)
                        graphics.setColor(255, 255, 0);
                    else
                        graphics.setColor(255, 255, 255);
                    // Rows are 18 px apart, with the highlighted row in yellow.
                    graphics.drawString(menuItems[i], boxX + 8, boxY + 8 + i * 18, Graphics.TOP | Graphics.LEFT);
                }
                if (dialogText != null)
                {
                    // In a list menu dialogText is the money line from showGameMenu, shown in its
                    // own box.
                    drawFrame(graphics, screenWidth / 2 - 8 - 9, 25, screenWidth / 2 + 8, fontHeight + 16);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(dialogText, screenWidth / 2 - 2 - 9, 30, Graphics.TOP | Graphics.LEFT);
                }
                if (!exitMenuOpen)
                {
                    if (soundBoxOpen)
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
            case 2:
                drawDialog(graphics);
                return;
            // Mode 3 paints nothing; showButtonMenu uses it for one repaint before switching to mode 4.
            case 3:
                return;
            case 4:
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
                boxX = 44;
                boxY = 100;
                boxWidth = 80;
                boxHeight = 80;

                // This writes 20 into titleScroll, which every other reader of titleScroll will then see;
                // it is used here as a vertical offset.
                titleScroll = 20;
                graphics.drawImage(titleBgImage, 0, screenHeight - titleBgImage.getHeight() + titleScroll, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(titleImage, screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);              //"標題"
                int buttonsX = 75;
                int buttonsY = screenHeight - titleBgImage.getHeight() + titleScroll + 149;
                int buttonsWidth = 86;
                //先畫整組按鈕，再只在選中那一格畫亮版
                graphics.setClip(buttonsX, buttonsY, buttonsWidth, 110);
                graphics.drawImage(bigButtonImages[0], buttonsX, buttonsY, Graphics.TOP | Graphics.LEFT);
                // Buttons are 22-pixel rows in a 110-pixel strip; the bright image is clipped to
                // the selected row only, so choiceResult 2 lights the row starting at buttonsY + 44.
                graphics.setClip(buttonsX, buttonsY + 22 * choiceResult, buttonsWidth, 22);
                graphics.drawImage(bigButtonImages[1], buttonsX, buttonsY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(footerLogo, screenWidth >> 1, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (GameMIDlet.state == 2)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight - 30);
                    if (noticeImage == null)
                    {
                        noticeImage = loadImageFile("/word240.png");
                        System.out.println("creatimgae!!!");
                    }
                    graphics.drawImage(noticeImage, 0, 30 + scrollOffset, 0);

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("確認", 2, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("離開", screenWidth - font.stringWidth("返回") - 5, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 16:
                drawPanel(graphics);
                return;
            case 22:
                // Lines run from the top visible one until the next would reach the soft key row.
                int lineY = 4;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffff00);
                for (int line = choiceResult; line < helpLines.length; line++)
                {
                    graphics.drawString(helpLines[line], 4, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += fontHeight + 4;
                    if (lineY + fontHeight < screenHeight - fontHeight)
                        continue;
                    break;
                }
                drawSoftKeys(graphics, "上/上翻 下/下翻", "返回", 0xffffff);
                return;
            case 25:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanel(graphics);
                break;
            default:
                return;
        }
    }

    /**
     * Draws dialogText word-wrapped into the box with a one-pixel black shadow; shownChars ends up
     * as the number of characters that fit.
     */
    private void drawDialog(Graphics graphics)
    {
        // Lines that fit in the box: a box 2 × 16 + 17 = 49 px high with a 16-px font gives (49 -
        // 8)/20 = 2 lines.
        int maxLines = (boxHeight - 8) / (font.getHeight() + 4);
        int start = 0; //已使用過的字串長度
        int length = dialogText.length(); //需要印出的字串長度
        int textX = boxX + 5; //顯示框的 x軸為左上的位置再加5
        int textY = boxY + 5 + 10; //顯示框的y軸位置加5再加10
        drawFooter(graphics);
        if (portrait != null)
        {
            portrait.drawAt(graphics, boxX + 10 + 1, boxY + 26 + 10 - 20 + 20 + 10);
            textX += 15; //有特寫畫面，所以字串初始顯示的x軸必須再加15
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < maxLines; i++)
        {
            // Characters are added while their total width stays under the space left before the
            // box's right margin.
            int width = 0;
            int count = 0;
            //如果要印出的字串長度沒有超過整個需顯示的邊界
            for (; start + count < length && (width += font.charWidth(dialogText.charAt(start + count))) < boxWidth - textX - 5; count++)
                ;
            graphics.setColor(0);
            // A black copy one pixel down and right goes first, then the white text on top.
            graphics.drawString(dialogText.substring(start, start + count), textX + 1 + 2, textY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(dialogText.substring(start, start + count), textX + 2, textY, Graphics.TOP | Graphics.LEFT);
            start += count;
            textY += font.getHeight();
        }
        shownChars = start; //記錄已顯示到的字串長度
    }

    /**
     * Draws the frame and the banner across the bottom, with its second half mirrored.
     */
    private void drawFooter(Graphics graphics)
    {
        if (bannerImage == null)
            bannerImage = loadImageFile("/8.png");
        drawFrame(graphics);
        graphics.drawImage(bannerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawImage(bannerImage, frameImage.getWidth(), screenHeight - frameImage.getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Works like drawDialog but inside a framed box, with no shadow and 4 px more space between
     * lines.
     */
    private void drawPanel(Graphics graphics)
    {
        int maxLines = (boxHeight - 8) / (font.getHeight() + 4);
        int start = 0; //已使用過的字串長度
        int length = dialogText.length(); //需要印出的字串長度
        int textX = boxX + 5; //顯示框的 x軸為左上的位置再加5
        int textY = boxY + 5; //顯示框的y軸位置加5
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        if (portrait != null)
        {
            portrait.drawAt(graphics, boxX + 10, boxY + 26);
            textX += 15; //有特寫畫面，所以字串初始顯示的x軸必須再加15
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < maxLines; i++)
        {
            int width = 0;
            int count = 0;
            //如果要印出的字串長度沒有超過整個需顯示的邊界
            for (; start + count < length && (width += font.charWidth(dialogText.charAt(start + count))) < boxX + boxWidth - textX - 5; count++)
                ;
            graphics.drawString(dialogText.substring(start, start + count), textX, textY, Graphics.TOP | Graphics.LEFT);
            start += count;
            textY += font.getHeight() + 4;
        }
        shownChars = start; //記錄已顯示到的字串長度
    }

    //繪製底色加三層邊線的框
    private void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // All drawing is clipped to the box, and the clip is reset to the full screen at the end.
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the left and right key labels in textColor. Outside the listed menus and pages the
     * frame is drawn first and the labels get a black outline from four copies offset by 1 px.
     */
    public final void drawSoftKeys(Graphics graphics, String leftText, String rightText, int textColor)
    {
        if (dialogMode != 4 && dialogMode != 22 && stateFlags != 20480 && stateFlags != 12288 && pageMode != 4 && pageMode != 3 && pageMode != 2 && pageMode != 5 && dialogMode != 15 && dialogMode != 25)
        {
            drawFrame(graphics);
        }
        graphics.setColor(textColor);
        if (leftText != null)
        {
            if (dialogMode == 4 || dialogMode == 22)
            {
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
            // Menus and list pages draw plain labels at the bottom corners.
            if (dialogMode == 4 || dialogMode == 22 || pageMode == 4 || pageMode == 3)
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
     * Blocks until the key handler moves dialogMode off 4. Key events must be able to arrive while
     * this runs, so it must not be called from the thread that delivers them.
     */
    private int showButtonMenu(String[] items)
    {
        menuItems = items;
        choiceCount = menuItems.length;
        choiceResult = 0;
        // Mode 3 draws nothing for one repaint, and then mode 4 draws the buttons.
        dialogMode = 3;
        repaint();
        serviceRepaints();
        dialogMode = 4;
        //等待按鍵處理結束選單
        while (dialogMode == 4)
        {
            repaint();
            serviceRepaints();
            sleep(30);
        }
        // Clears the closing key before returning.
        lastKey = 0;
        menuItems = null;
        return choiceResult;
    }

    /**
     * Sleeps the calling thread and ignores interruption.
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
     * Reads until length bytes have arrived or the stream ends. A short read leaves the rest of
     * the buffer as it was and reports nothing.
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
     * Combines bytes low first: 0x34, 0x12 gives 4660. Only the lowest byte is masked, so a high
     * byte above 127 makes the value negative: 0xFF, 0xFF gives -1. It returns -1 on an exception.
     */
    public final int readLittleEndian(InputStream is, int bytes)
    {
        byte buffer[] = new byte[bytes];
        int value = 0;
        try
        {
            is.read(buffer, 0, bytes);
            value = buffer[0] & 0xff;
            for (int i = 1; i < bytes; i++)
                value += buffer[i] << 8 * i;
            return value;
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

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
     * Big-endian, with each byte taken as unsigned: {0, 0, 1, 2} gives 258. A null array gives -1.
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
     * Positions the stream at section id of an offset table at the stream's start. For id 3 it
     * skips 12 bytes, reads an offset of 400, then skips 384 more, ending at byte 400.
     */
    public final void skipSection(InputStream is, int id)
    {
        try
        {
            is.skip(id * 4);
            int offset = readBigEndianInt(is);
            is.skip(offset - id * 4 - 4);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Walks a count-prefixed list of entries, each an id byte and a 16-bit length, and stops just
     * after the header of the entry whose id matches. If none matches, the stream ends up past
     * every entry.
     */
    public final void seekEntry(InputStream is, int id)
    {
        int count = readLittleEndian(is, 1);
        for (int i = 0; i < count; i++)
        {
            int entryId = readLittleEndian(is, 1);
            int length = readLittleEndian(is, 2);
            if (id == entryId)
                break;
            try
            {
                is.skip(length);
            }
            catch (Exception exception)
            {
            }
        }
    }

  static
  {
    counter = 0;
  }

  // Opens the entry either from the unpacked record store or from a bundled pack file
  public final InputStream openResource(int resourceId, int index)
  {
    InputStream stream = null;
    // Bits 16-23 of resourceId pick a group, bits 8-15 a pack file and bits 0-7 an entry in it.
    // Indexes at or past the group's value in firstStoredIndex are read from record number "group" of the
    // "down" store, which unpackResourcePack fills.
    if (index >= firstStoredIndex[resourceId >> 16 & 0xff])
    {
      stream = openRecordStream(resourceId >> 16 & 0xff);
      // Script indexes stay absolute; other indexes become relative to the first stored index of
      // their group.
      if (resourceId != 327939)
      {
        index -= firstStoredIndex[resourceId >> 16];
      }
      if (resourceId == 262402 || resourceId == 327939)
      {
        // A compressed entry starts with a 16-bit count n. The next n + 2 bytes, which begin with
        // the unpacked length, go to decompress.
        int packedLength = readLittleEndian(stream, 2) + 2;
        byte[] packed = new byte[packedLength];
        try
        {
          stream.read(packed, 0, packedLength);
          stream.close();
        }
        catch (Exception e)
        {
        }
        byte[] unpacked = decompress(packed);
        System.gc();
        stream = new ByteArrayInputStream(unpacked);
        System.gc();
      }
    }
    else
    {
      try
      {
        stream = getClass().getResourceAsStream(pakPaths[resourceId >> 8 & 0xff]);
      }
      catch (Exception e)
      {
      }
      // Finds the entry for the pack's group and skips its 4-byte length.
      seekEntry(stream, resourceId & 0xff);
      readBigEndianInt(stream);
    }
    // Scripts are located through an offset table; other resources are a list of entries numbered
    // from 1.
    switch (resourceId)
    {
      case 327939:
        skipSection(stream, index);
        break;
      default:
        seekEntry(stream, index + 1);
        break;
    }
    return stream;
  }

  /**
   * Copies a record in full, or returns null if it cannot be read.
   */
  public final byte[] readRecord(RecordStore store, int recordId)
  {
    int offset = 0;
    byte[] data;
    try
    {
      int recordSize = store.getRecordSize(recordId);
      data = new byte[recordSize];
      int read;
      while ((read = store.getRecord(recordId, data, offset)) != -1 && (offset += read) < recordSize)
      {
      }
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }

  /**
   * The entry holds a 4-byte length followed by the encoded image bytes. It returns null if the
   * image cannot be made.
   */
  public final Image loadPakImage(int resourceId, int index)
  {
    Image image = null;
    InputStream stream = openResource(resourceId, index);
    int length = readBigEndianInt(stream);
    System.out.println("imageIndex = " + index);
    System.out.println("length = " + length);
    byte[] data = new byte[length];
    try
    {
      readFully(stream, data, 0, length);
      image = Image.createImage(data, 0, length);
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println("EXception getimage!!!!==" + e);
    }
    return image;
  }

  /**
   * Returns record recordId of the "down" store as a stream, or null on failure.
   */
  public final InputStream openRecordStream(int recordId)
  {
    ByteArrayInputStream stream = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore("down", true);
      int recordSize = store.getRecordSize(recordId);
      stream = new ByteArrayInputStream(readRecord(store, recordId), 0, recordSize);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return stream;
  }

  /**
   * Positions a stream over data at entry, the same way seekEntry does for pack files.
   */
  public final InputStream openBlock(byte[] data, int entry)
  {
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    seekEntry(stream, entry);
    return stream;
  }

  /**
   * Reads one whole entry of a bundled pack into memory: a 4-byte length, then that many bytes.
   */
  public final byte[] readResourceEntry(int resourceId)
  {
    byte[] data = null;
    try
    {
      InputStream stream = getClass().getResourceAsStream(pakPaths[resourceId >> 8 & 0xff]);
      seekEntry(stream, resourceId & 0xff);
      int length = readBigEndianInt(stream);
      data = new byte[length];
      readFully(stream, data, 0, length);
      stream.close();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  // Id of the pack currently unpacked into the record store, 0 if none, -1 on error
  public final int getStoredPack()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("down", true);
      byte packId;
      // Record 6 holds the pack id, and unpackResourcePack writes it last.
      if (store.getNumRecords() < 6)
      {
        packId = 0;
      }
      else
      {
        packId = readRecord(store, 6)[0];
      }
      store.closeRecordStore();
      return packId;
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * Reads a bundled file whole, one byte at a time, and returns null if the file is missing or the
   * read fails.
   */
  public final byte[] readResource(String path)
  {
    byte[] data = null;
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      if (in != null)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = in.read()) != -1)
        {
          out.write(value);
        }
        data = out.toByteArray();
        out.close();
        in.close();
      }
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }

  /**
   * Copies length bytes starting at offset into a new array.
   */
  private byte[] subArray(byte[] data, int offset, int length)
  {
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++)
    {
      result[i] = data[offset + i];
    }
    return result;
  }

  // Unpacks a bundled resource pack into the "down" record store
  public final int unpackResourcePack(int packId)
  {
    RecordStore store = null;
    // Also returns 0 when the pack is already installed.
    if (getStoredPack() == packId)
    {
      return 0;
    }
    // Packs are bundled as files named by the pack id with the .src4 extension.
    byte[] data = readResource("/" + packId + ".src4");
    if (data == null)
    {
      return -1;
    }
    // A file under 5120 bytes returns 1.
    if (data.length < 5120)
    {
      return 1;
    }
    showLoading("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u5305....");
    int result = 0;
    boolean storeOpen = false;
    try
    {
      // The store is deleted and recreated so the records are numbered 1 to 5 in order.
      store = RecordStore.openRecordStore("down", true);
      store.closeRecordStore();
      RecordStore.deleteRecordStore("down");
      store = RecordStore.openRecordStore("down", true);
      storeOpen = true;
      // the header holds the offset of each record; each record starts with its length
      for (int i = 0; i < 5; i++)
      {
        showLoading("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u5305" + i + "/" + 6 + "....");
        // Header bytes 4 to 23 hold the big-endian offsets of records 1 to 5, and each record
        // begins with its 4-byte length.
        int offset = bytesToInt(subArray(data, (i + 1) * 4, 4));
        int length = bytesToInt(subArray(data, offset, 4));
        offset += 4;
        store.addRecord(data, offset, length);
        result++;
      }
      showLoading("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u53056/6....");
      // This runs only after all five records are copied, because it overwrites header byte 0. The
      // id goes in last as record 6, so an interrupted install leaves fewer than 6 records and
      // getStoredPack reports no pack.
      data[0] = (byte)packId;
      store.addRecord(data, 0, 1);
      store.closeRecordStore();
      storeOpen = false;
      result = 0;
    }
    catch (RecordStoreFullException e)
    {
      // 2 reports a full store.
      result = 2;
    }
    catch (Exception e)
    {
      result = -result * 10;
    }
    if (storeOpen)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
    System.gc();
    return result;
  }

  /**
   * Paints one text panel and returns at once; the text stays on screen until the next repaint.
   */
  public final void showLoading(String text)
  {
    dialogMode = 16;
    dialogText = text;
    boxX = screenWidth / 20;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 9 / 10;
    boxHeight = fontHeight + 12;
    portrait = null;
    repaint();
    serviceRepaints();
    dialogMode = 0;
    lastKey = 0;
    dialogText = null;
  }

  /**
   * Works like showLoading but paints in dialog mode 15.
   */
  public final void showMessage(String text)
  {
    dialogMode = 15;
    dialogText = text;
    boxX = screenWidth / 10;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 4 / 5;
    boxHeight = fontHeight + 12;
    portrait = null;
    repaint();
    serviceRepaints();
    dialogMode = 0;
    lastKey = 0;
    dialogText = null;
  }

  public final void showNotice(String text)
  {
    dialogMode = 25;
    dialogText = text;
    boxX = screenWidth / 10;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 4 / 5;
    boxHeight = fontHeight + 12;
    portrait = null;
    // Unlike showLoading and showMessage, dialogMode stays 25, so the notice stays up until other
    // code changes it.
    repaint();
    serviceRepaints();
  }

  /**
   * Blocks while the help screen is open and returns the final top line.
   */
  public final int showHelp(String[] items)
  {
    helpLines = items;
    choiceResult = 0;
    dialogMode = 22;
    while (dialogMode == 22)
    {
      repaint();
      serviceRepaints();
      sleep(30);
    }
    helpLines = null;
    lastKey = 0;
    return choiceResult;
  }

  // Pixel position to isometric tile position
  public final int[] screenToTile(int[] point)
  {
    int[] tile = new int[2];
    // This is the inverse of isoToScreen, with tiles 24 px wide and 12 px tall. With mapPixelWidth 10,
    // tile (3,5) maps to (144,-12) and back. Integer division truncates toward zero, so a negative
    // numerator rounds up rather than down.
    tile[0] = ((point[1] << 1) - point[0] + mapPixelWidth * 24) / 24;
    tile[1] = ((point[1] << 1) + point[0]) / 24;
    return tile;
  }

  /**
   * Same as screenToTile but writes into tile, so the drawTiles loop does not allocate.
   */
  public final void screenToIsoInto(int x, int y, int[] tile)
  {
    tile[0] = ((y << 1) - x + mapPixelWidth * 24) / 24;
    tile[1] = ((y << 1) + x) / 24;
  }

  // Isometric tile position to pixel position
  public final int[] isoToScreen(int[] tile)
  {
    // Inverse of screenToTile. Tile (10, 0) with mapPixelWidth 10 lands at (0, 0).
    int[] point = new int[2];
    point[0] = 12 * (mapPixelWidth + tile[1] - tile[0]);
    point[1] = 6 * (tile[0] + tile[1] - mapPixelWidth);
    return point;
  }

  // Fills the area solid, or with a dot grid whose spacing shrinks as density grows
  public final void fillDithered(Graphics g, int x, int y, int width, int height, int color, int density)
  {
    // Density 15 gives step 0 and a solid fill. Density 6 gives step 5, one dot every 5 px.
    int step = (16 - density) / 2;
    g.setColor(color);
    g.setClip(x, y, width, height);
    if (step <= 1)
    {
      g.fillRect(x, y, width, height);
      return;
    }
    for (int px = x; px < x + width; px += step)
    {
      for (int py = y; py < y + height; py += step)
      {
        g.drawLine(px, py, px, py);
      }
    }
  }

  /**
   * Reads one row of a fixed-width table. After the 4-byte length it skips row × rowBytes bytes
   * and reads rowBytes/valueBytes values, so (3, item, 8, 2) gives the four 16-bit values of an
   * item.
   */
  public final int[] readIntTable(int entry, int row, int rowBytes, int valueBytes)
  {
    int[] values = null;
    InputStream stream = openBlock(dataBlock, entry);
    readBigEndianInt(stream);
    try
    {
      values = new int[rowBytes / valueBytes];
      stream.skip(row * rowBytes);
      for (int i = 0; i < rowBytes / valueBytes; i++)
      {
        values[i] = readLittleEndian(stream, valueBytes);
      }
      stream.close();
    }
    catch (Exception e)
    {
    }
    return values;
  }

  /**
   * Skips index strings of the entry and returns the next one, or null on failure.
   */
  public final String readString(int entry, int index)
  {
    String text = null;
    InputStream stream = openBlock(dataBlock, entry);
    readBigEndianInt(stream);
    try
    {
      for (int i = 0; i < index; i++)
      {
        readString(stream);
      }
      text = readString(stream);
      stream.close();
    }
    catch (Exception e)
    {
    }
    return text;
  }

  // Reads count bits, lowest first; position holds {byte index, bit index}
  public final int readBits(byte[] data, int[] position, int count)
  {
    // Example: byte 0b00000110 read from bit 1 with count 2 gives 3.
    int value = 0;
    for (int i = 0; i < count; i++)
    {
      value |= (data[position[0]] >> position[1] & 1) << i;
      position[1]++;
      if (position[1] >= 8)
      {
        position[0]++;
        position[1] = 0;
      }
    }
    return value;
  }

  // Each token is a flag bit followed by a literal byte, or by a 4-bit length and a 12-bit offset
  public final byte[] decompress(byte[] packed)
  {
    int[] position = new int[2];
    int outPos = 0;
    // The first two bytes give the unpacked length, and 32 spare bytes take copies that run past
    // it.
    int length = packed[0] & 0xff | packed[1] << 8;
    byte[] out = new byte[length + 32];
    position[0] += 2;
    while (outPos < length)
    {
      if (readBits(packed, position, 1) == 0)
      {
        out[outPos] = (byte)readBits(packed, position, 8);
        outPos++;
        continue;
      }
      // A copy runs 2 to 17 bytes.
      int copyLength = readBits(packed, position, 4) + 2;
      int offset = readBits(packed, position, 12);
      // Within the first 4095 output bytes offsets are absolute; beyond that they count from
      // outPos - 4095.
      if (outPos <= 4095)
      {
        System.arraycopy(out, offset, out, outPos, copyLength);
      }
      else
      {
        System.arraycopy(out, outPos - 4095 + offset, out, outPos, copyLength);
      }
      outPos += copyLength;
    }
    return out;
  }

  public final int showDialog(String text, int x, int y, int width, int height, Monster entity)
  {
    dialogText = text;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    portrait = entity;
    dialogMode = 2;
    // Blocks until dialogMode leaves 2 and then returns shownChars as set elsewhere.
    while (dialogMode == 2)
    {
      repaint();
      serviceRepaints();
      sleep(30);
    }
    dialogText = null;
    lastKey = 0;
    return shownChars;
  }

  /**
   * Blocks until a key closes dialog mode 16: select, a soft key or down.
   */
  public final int showMessageBox(String text, int x, int y, int width, int height, Monster entity)
  {
    dialogText = text;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    portrait = entity;
    dialogMode = 16;
    while (dialogMode == 16)
    {
      repaint();
      serviceRepaints();
      sleep(30);
    }
    dialogText = null;
    lastKey = 0;
    return shownChars;
  }

  /**
   * Three text lines high, centred a little above the middle of the screen.
   */
  public final int showLargeMessage(String text)
  {
    showMessageBox(text, screenWidth / 16, screenHeight / 2 - screenHeight / 12, screenWidth * 7 / 8, (font.getHeight() + 8) * 3, null);
    return 0;
  }

  /**
   * A single line, 106 px wide, centred across the screen.
   */
  public final int showSmallMessage(String text)
  {
    showMessageBox(text, screenWidth / 2 - 53, screenHeight / 2 - screenHeight / 12, 106, font.getHeight() + 12, null);
    return 0;
  }

  /**
   * Blocks until a key closes the list and returns the chosen row or -1. The first paint happens
   * before dialogMode is set.
   */
  public final int showMenu(String[] items, int x, int y, int width, int height)
  {
    menuItems = items;
    choiceCount = menuItems.length;
    choiceResult = 0;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    repaint();
    serviceRepaints();
    dialogMode = 1;
    while (dialogMode == 1)
    {
      repaint();
      serviceRepaints();
      sleep(30);
    }
    menuItems = null;
    dialogText = null;
    // Resets exitMenuOpen, so each exit menu has to set it again.
    exitMenuOpen = false;
    lastKey = 0;
    return choiceResult;
  }

  /**
   * 261 is 0x105: pak 1, entry 5, holding one MIDI file per track. Track 2 plays once and the
   * other tracks loop.
   */
  public final void playMusic(int track)
  {
    inputLocked = true;
    try
    {
      InputStream stream = openResource(261, track);
      readBigEndianInt(stream);
      if (musicPlayer != null)
      {
        stopMusic();
      }
      musicPlayer = Manager.createPlayer(stream, "audio/midi");
      musicPlayer.realize();
      if (track == 2)
      {
        musicPlayer.setLoopCount(1);
      }
      else
      {
        musicPlayer.setLoopCount(-1);
      }
      VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
      // Sets the player to full volume.
      control.setLevel(100);
      musicPlayer.start();
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println("Sound :" + e.toString());
    }
    // currentMusic is updated even when playing fails, so restoreMusic tries the same track again.
    currentMusic = track;
    inputLocked = false;
  }

  /**
   * Stops and closes the current player, then drops it.
   */
  public final void stopMusic()
  {
    if (musicPlayer != null)
    {
      try
      {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        System.gc();
      }
      catch (Exception e)
      {
      }
      System.gc();
    }
  }

  /**
   * Reads the sound flag from store "s". With no record, soundEnabled is left unchanged.
   */
  public final void loadSettings()
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("s", true);
      if (recordStore.getNumRecords() > 0)
      {
        byte[] b = recordStore.getRecord(1);
        if (b != null)
        {
          soundEnabled = b[0] == 1;
        }
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Writes the sound flag as record 1 of store "s".
   */
  public final void saveSettings()
  {
    try
    {
      byte[] record = new byte[1];
      if (soundEnabled)
      {
        record[0] = 1;
      }
      else
      {
        record[0] = 0;
      }
      RecordStore recordStore = RecordStore.openRecordStore("s", true);
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(record, 0, record.length);
      }
      else
      {
        recordStore.setRecord(1, record, 0, record.length);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }
  
  
  /**
   * Tries up to 10 times and returns null if every try fails.
   */
  public final Image createImageRetry(String path)
  {
    Image image = null;
    int retryCount = 10;
    while (image == null && retryCount > 0)
    {
        retryCount--;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("createwrong !wrong");
        }
    }
    return image;
  }
  
  // Loads every image of the file when loadIndex is -1, otherwise only the one at loadIndex
  public final Image[] loadImageArray(String resourcePath, int loadIndex, int[][] frameInfo)
  {
    Image[] imageArray = null;
    try
    {
      DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
      // File format: an image count, then for each image a 4-byte length followed by its bytes.
      int count = inputStream.readInt();
      imageArray = new Image[count];
      for (int i = 0; i < count; i++)
      {
        int totalBytes = inputStream.readInt();
        if (loadIndex == -1)
        {
          byte[] byteBuffer = new byte[totalBytes];
          inputStream.readFully(byteBuffer);
          if (frameInfo == null)
          {
            imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            for (int retryCount = 10; imageArray[i] == null && retryCount > 0; retryCount--)
            {
              imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            }
            if (imageArray[i] == null)
            {
              if (errorLog == null)
              {
                errorLog = new StringBuffer();
              }
              errorLog.append("--creat img error");
            }
          }
        }
        else if (i != loadIndex)
        {
          inputStream.skipBytes(totalBytes);
        }
        else if (i == loadIndex)
        {
          byte[] byteBuffer = new byte[totalBytes];
          inputStream.readFully(byteBuffer);
          if (frameInfo == null)
          {
            imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            int retryCount = 10;
            while (imageArray[i] == null && retryCount > 0)
            {
              imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
              retryCount--;
              Thread.yield();
              Thread.sleep(100L);
            }
            if (imageArray[i] == null && errorLog != null)
            {
              errorLog.append("--creat img error");
            }
          }
        }
      }
      inputStream.close();
      System.out.println("}");
    }
    catch (Exception e)
    {
      // After an error, the images made so far are returned.
      return imageArray;
    } finally
    {
      System.gc();
    }
    return imageArray;
  }

  /**
   * Returns null when the bytes do not form a valid image.
   */
  public final Image createImageFromBytes(byte[] imageData, int offset, int length)
  {
    Image image = null;
    try
    {
      image = Image.createImage(imageData, offset, length);
    }
    catch (Exception e)
    {
    }
    return image;
  }


  /**
   * Retries in the same way as createImageRetry.
   */
  public final Image loadImageFile(String resourcePath)
  {
    Image image = null;
    int retryCount = 10;
    while (image == null && retryCount > 0)
    {
        retryCount--;
        try {
            image = Image.createImage(resourcePath);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("createwrong !wrong");
        }
    }
    return image;
  }
}
