/*
 * Runs one stage of a side-scrolling fighting game drawn with MIDP Graphics. showProgress builds
 * the assets in nine steps, and after that update and render each advance and draw one frame. A
 * phase value moves the stage from the title card (4) to dialogue (2) to play (1) and then to the
 * result screen (3). During play, update steps the enemies, the camera and then the player; each
 * fighter's state lives in attrs[1] and changes through setState, apart from one direct write in
 * updateChargeLeap. Progress such as experience, level, purchases, pause and music flags sits in
 * static GameCanvas fields, which save writes out. While the shop or the SMS purchase prompt is
 * open it takes over both update and render, and onSmsResult, called back by SmsSender, applies
 * the reward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
    private boolean paused = false;
    /**
     * Static, so the count carries from one GameScreen to the next; updateDeath spends one for
     * each finished death animation, and SMS reward 1 adds three.
     */
    public static int lives = 2;
    /**
     * Set by updateShop when the chosen item is already at its limit; while true the shop cursor
     * stops moving, and drawPurchaseResult covers the shop with the notice.
     */
    public boolean purchaseNotice = false;
    /**
     * Shop row 0 to 3, wrapping at both ends; it also selects the notice text in
     * drawPurchaseResult.
     */
    public int shopIndex = 0;
    public boolean shopOpen = false;
    /**
     * Render frames spent showing the game-over text; at 20, drawGameOver returns to scene 2.
     */
    public int gameOverTimer = 0;
    /**
     * Shared store from RecordStoreManager.getInstance; save writes the seven progress ints there.
     */
    public RecordStoreManager recordStore = RecordStoreManager.getInstance();
    private World world = null;
    private ScrollBuffer[] cameras = null;
    private TileMap[] tileMaps = null;
    /**
     * Index 0 is the player (playerIndex keeps its default 0), 1 an enemy that doors spawn, 2 an
     * enemy placed only on map 0, and 3 the enemy placed from enemyStarts.
     */
    private CellSprite[] sprites = null;
    /**
     * Slot 0 comes from StageFactory.loadBlood and slot 1 from loadEffect; slot 1 is the one the
     * attack states switch on and updateSkillEffect keeps beside the player.
     */
    private CellSprite[] effectSprites = new CellSprite[2];
    /**
     * One entry per tile id 45 in the map; the entries stay null on map 0, where neither
     * updateTraps nor render touches them.
     */
    private CellSprite[] trapSprites = null;
    /**
     * A single floor sprite that checkItemPickup moves to each bonus cell in turn; render hides it
     * during blackout.
     */
    private CellSprite[] projectiles = new CellSprite[1];
    /**
     * A single board sprite that checkCoinCollision parks on the coin cell the player overlaps,
     * and switches on there.
     */
    private CellSprite[] pickupSprites = new CellSprite[1];
    /**
     * One image each for hpBonus 0, 19 and 38; drawHud draws the one that matches the current
     * bonus and draws none for any other value.
     */
    private SpriteSheet statusBar1 = null;
    private SpriteSheet statusBar2 = null;
    private SpriteSheet statusBar3 = null;
    private SpriteSheet buttonSheet = null;
    private SpriteSheet numberSheet = null;
    private Image keyboardImage = null;
    private SpriteSheet lightSheet = null;
    /**
     * Slot 0 is the background of the enemy health bar in drawHud; slot 1 holds two 28-px cells
     * drawn beside it, cell 1 for sprite 2 and cell 0 for the other enemies.
     */
    private SpriteSheet[] bloodAnims = new SpriteSheet[2];
    /**
     * One per door cell (type 3), each a copy of one prototype; updateDoors activates enabled
     * doors near the view and later closes them.
     */
    private CellSprite[] doorSprites = null;
    private Image subMenuImage = null;
    /**
     * Pixel corners of the cells loadMap found, as parallel x and y arrays; bonus y values sit 7
     * px above their cell.
     */
    private int[] bonusXs = null;
    private int[] bonusYs = null;
    private int[] coinXs = null;
    private int[] coinYs = null;
    private int[] chestXs = null;
    private int[] chestYs = null;
    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int screenHeight = GameCanvas.screenHeight;
    /**
     * While true, the camera follows the arrow keys instead of the player and render flashes a
     * frame around the view; key 1 toggles it in states 2, 4 and 13 when mapViewMode is 2.
     */
    private static boolean mapView = false;
    private int subMenuX = 0;
    private int subMenuY = 0;
    /**
     * Entry names in the map archive, indexed by map number from stageMaps and read when the class
     * loads.
     */
    private static String[] stageDataPaths = AssetLoader.listEntries("/MapData.pak");
    /**
     * Static current stage, 0 to 5, which selects a row in every per-stage table below; it must be
     * set before a GameScreen is built, and the result screen advances it.
     */
    public static int stage = 0;
    /**
     * Row-major [row][col] grids filled by loadMap, one byte per 16-px cell.
     */
    private byte[][] mapTileIds = null;
    private byte[][] mapItemIds = null;
    private byte[][] mapCellTypes = null;
    private SpriteSheet mapTilesSprites = null;
    private SpriteSheet bloodSheet = null;
    private int playerIndex;
    private int spawnX;
    private int spawnY;
    /**
     * Player start (x, y) in pixels, indexed by stage.
     */
    public static final int[][] spawnPoints = {
        {20, 190}, {20, 384}, {100, 20}, {30, 20}, {20, 190}, {464, 368}, {100, 20}
    };
    /**
     * Per stage, the (x, y) used for sprite 2 on map 0, then a flag column that setPhase reads.
     */
    public static final int[][] stageSetup = {
        {320, 190, -1}, {220, 384, -1}, {300, 20, -1}, {300, 20, -1}, {220, 190, -1},
        {164, 368, -1}, {300, 20, -1}
    };
    /**
     * Start (x, y) of sprite 3 per stage; the negative x values put it left of the map's x = 0.
     */
    public static final int[][] enemyStarts = {
        {290, 200}, {120, 35}, {-300, 120}, {-200, 20}, {-120, 190}, {-64, 368}, {-120, 20}
    };
    /**
     * Read once per GameScreen from the static stage, so stage must be set before construction.
     */
    public int enemyMaxHp = healthPerLevel[stage];
    /**
     * Enemy hit points, indexed by stage. drawHud divides health by enemyMaxHp / 54, and every
     * value here is a multiple of 54 (216 is 4 × 54), so a full bar is 54 px; a value under 54
     * would make that divisor zero.
     */
    public static final int[] healthPerLevel = {
        54, 216, 432, 864, 1728, 1728
    };
    /**
     * True from the 4100 press until the leap animation of state 18 ends.
     */
    private boolean leapStarted = false;
    /**
     * Player state to enter when the current attack ends, or -1; queueSkill fills it and each
     * skill's end clears it.
     */
    private int queuedSkill = -1;
    /**
     * Horizontal pixels per frame during jump and fall, set to 8 toward the facing side and
     * cleared on landing.
     */
    private int jumpDx = 0;
    /**
     * Player (dx, dy) steps indexed [state][frame][0 or 1]; it is not assigned in this class, and
     * updateSpecialMove mirrors dx by facing.
     */
    public static byte[][][] playerMotion = null;
    /**
     * Six (dx, dy) pairs indexed by the animation frame of state 18, so that animation must not
     * exceed six frames; together they lift the player 70 px and carry it 15 px forward.
     */
    public static final int[] leapOffsets = {
        0, 0, 0, -14, 0, -14, 0, -14, 0, -14, 15, -14
    };
    /**
     * Five (dx, dy) pairs for the frames of state 19; updateRecovery moves out by dx and back
     * again, so only dy remains, 61 px down in total.
     */
    public static final int[] recoveryOffsets = {
        0, 0, -20, 46, 0, 15, 0, 0, 0, 0
    };
    public static final int[] jumpRise = {
        0, 24, 15, 8, 4, 1
    };
    /**
     * Index of the enemy that the blood effect follows; it is only read while bloodVisible is
     * true, and updateDamageDealt sets both together, so the initial -1 is never used as an index.
     */
    private int hitTarget = -1;
    public static byte[][][] enemyMotion = null;
    /**
     * +1 or -1 depending on which side of the player the struck enemy stood; updateKnockback moves
     * 9 px per airborne frame in that direction.
     */
    private int knockbackDir = 0;
    /**
     * Raindrop positions; for splashes, x is positive on a splash's first frame and negated on its
     * second, after which updateRain removes it.
     */
    private int[] rainXs = new int[0];
    private int[] rainYs = new int[0];
    private int[] splashXs = new int[0];
    private int[] splashYs = new int[0];
    /**
     * Counts the steps of the bar animation; drawTransition adds one per render and resets it to 0
     * when no transition is running.
     */
    private int transitionTimer;
    private boolean transitionActive = false;
    /**
     * Odd values open the screen (the bars slide out) and even values close it (the bars slide in,
     * then blackout is set).
     */
    private int transitionType = 2;
    /**
     * While true, drawTransition blacks out everything drawn before the fighters, and render skips
     * the projectiles; updateHeroic clears it and starts an opening transition.
     */
    private boolean blackout = false;
    /**
     * Set by updatePlayer for states 6, 7, 15 and 16; queueSkill runs inside the enemy loop before
     * updatePlayer, so it sees the previous frame's value.
     */
    private boolean comboWindow = false;
    /**
     * True while the player stands inside the exit door's box; handleExitInput reads it.
     */
    private boolean atDoor = false;
    /**
     * Four rows; row 2 is drawn joined with the current soundLabels entry and toggles music, and
     * row 3 leaves to scene 2.
     */
    public static final String[] pauseMenuItems = {
        "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "  ", "\u8fd4\u56de\u4e3b\u83dc\u5355"
    };
    public static final String[] soundLabels = {
        "\u58f0\u97f3\uff1a \u5f00", " \u58f0\u97f3\uff1a \u5173"
    };
    private int pauseMenuIndex = 0;
    private TextPager helpText = null;
    private SpriteSheet[] borderSheets = new SpriteSheet[4];
    /**
     * While true, the pause menu shows helpText instead of the menu, and helpText takes the keys.
     */
    private boolean showingHelp = false;
    /**
     * Frame 0 to 9 of the blood animation; wrapping back to 0 hides the effect.
     */
    private int bloodFrame = 0;
    private Image doorOutsideImage = null;
    private Image moonImage = null;
    private boolean bloodVisible = false;
    /**
     * Records of seven ints: the trigger rectangle (x, y, w, h) in 16-px cells, the cell where the
     * key image is drawn, and the numberSheet region drawn on it, where 10 means nothing is drawn.
     */
    public static final int[][] introHints = {
        {15, 11, 2, 3, 16, 10, 1}
    };
    public static final int[][] stageOneHints = {
        {4, 26, 3, 1, 7, 25, 7}, {16, 28, 1, 1, 17, 24, 2}, {27, 26, 1, 1, 25, 22, 0},
        {23, 21, 1, 1, 20, 20, 3}, {23, 21, 1, 1, 19, 20, 3}, {11, 20, 1, 1, 8, 17, 0},
        {1, 1, 1, 3, 4, 4, 10}, {6, 16, 1, 1, 8, 10, 2}, {24, 9, 1, 1, 23, 5, 0}
    };
    /**
     * Frames spent on the result screen; the lines appear after 14, 21 and 28 frames, and input is
     * taken only after 28.
     */
    private int resultTimer = 0;
    private int clearScore = 0;
    private SpriteSheet subIcon = null;
    public static int openDoorCount = 0;
    public Image pressImage = null;
    /**
     * Deaths during this stage, shown on the result screen.
     */
    private int deathCount = 0;
    /**
     * Exit door cell per stage; updateDoors compares these times 16 with the door pixel corners.
     * Stage 0's column -1 gives -16, which no door at col × 16 can equal, so stage 0 has no exit
     * door.
     */
    public static final byte[][] exitDoorCells = {
        {-1, 1},
        {1, 1},
        {29, 46},
        {44, 45},
        {50, 12},
        {55, 44}
    };
    /**
     * 4 is the title card, 2 dialogue, 1 play and 3 the result screen; it starts at 4 and changes
     * only through setPhase.
     */
    private int phase = 4;
    /**
     * Two lines per stage: the first heads both the title card and the result screen, the second
     * appears only on the title card.
     */
    public static final String[][] stageTitles = {
        {"\u7b2c \u4e00 \u5e55",
            "\u5e9f    \u589f"},
        {"\u7b2c \u4e8c \u5e55",
            "\u901a    \u9053"},
        {"\u7b2c \u4e09 \u5e55",
            "\u8ff7\u5bab\u56de\u5eca"},
        {"\u7b2c \u56db \u5e55",
            "\u673a \u5173 \u5854"},
        {"\u7b2c \u4e94 \u5e55",
            "\u771f    \u76f8"},
        {"\u7b2c \u4e94 \u5e55",
            "\u8131    \u79bb"}
    };
    /**
     * Map number per stage. Stages 0 and 4 share map 0, the one map that gets no coins, bonuses,
     * trap sprites or chests, and the result screen skips stage 4.
     */
    public static final int[] stageMaps = {
        0, 1, 2, 3, 0, 4
    };
    /**
     * Per stage, pairs of a speaker code and a line to show; updateDialog reads the code's first
     * character (0 to 2) as the portrait. A stage whose list is a lone "|" starts play on the
     * first key press.
     */
    public static final String[][] stageDialogs = {
        {"0",
            "\u4e3b\u516c\uff0c\u4ed6\u8fd8\u6d3b\u7740\uff01", "1",
            "\u4ea4\u7ed9\u4f60\u4e86\uff0c\u522b\u8ba9\u6211\u5931\u671b\uff01", "0",
            "\u662f\u3002"},
        {"|"},
        {"|",
            "\u9ed1    \u624b"},
        {"|",
            "\u53d1    \u73b0"},
        {"|",
            "\u771f    \u76f8"},
        {"|",
            "\u51b3    \u6218"}
    };
    private TextPager dialogBox = null;
    /**
     * Index of the next speaker code in stageDialogs[stage]; each key press moves it on by two.
     */
    private int dialogIndex = 0;
    /**
     * Frame of dialogPortraits to draw; a code other than 0, 1 or 2 leaves it unchanged.
     */
    private int speaker = 0;
    private SpriteSheet dialogPortraits = null;
    /**
     * Three sound effects loaded in step 7: playSound(0) plays on a trap landing, 1 on a hit and 2
     * during a grab.
     */
    private MidiPlayer[] sounds = new MidiPlayer[3];
    /**
     * Experience needed to leave each level; level n is reached at levelExperience[n - 1].
     */
    private final int[] levelExperience = {
        200, 400, 800, 1600, 2400, 3600, 4800, 9600, 19200, 38400, 76800
    };
    /**
     * Health taken each frame from a struck enemy at each level; updateDamageDealt doubles it for
     * every sprite except 2.
     */
    private final int[] levelDamage = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    /**
     * Runs from 0 to 200 across one level; drawLevelInfo halves it to print a percentage.
     */
    public int expPercent = 0;
    /**
     * Starts at 40, so nothing flashes at first; a level-up resets it to 0, and while invincible
     * the lead sprite is hidden on frames where it is a multiple of 12.
     */
    public int levelUpTimer = 40;
    /**
     * Per stage, an open x range, paired with the exact y in secretZoneY, that updateSecretSpot
     * checks.
     */
    public final int[][] secretZonesX = {
        {850, 930},
        {10, 50},
        {458, 510},
        {660, 745},
        {800, 924},
        {800, 924}
    };
    public final int[] secretZoneY = {
        201, 41, 761, 745, 729, 729};
    public boolean secretSpot = false;
    /**
     * Frames of play. A death resets it to 0, and checkItemPickup leaves the player alone until it
     * passes 150; it starts at 200 and wraps from 1001 back to 200, so the grace period only
     * follows a death.
     */
    public int respawnTimer = 200;
    /**
     * Number of the open SMS prompt; it is reused for resends and decides whether cancelling
     * leaves the stage.
     */
    public int smsIndex = 0;
    public static SmsSender smsSender;
    private boolean smsActive = false;
    /**
     * 1 asks for confirmation, 2 waits while sending, and 3 shows the outcome.
     */
    private int smsState = 0;
    public TextBox smsText;
    public boolean smsSuccess = false;

    public GameScreen() {
        // The nine steps match cases 0 to 8 of showProgress.
        GameCanvas.startProgress(9);
        // Turns on logic, update and render in GameCanvas; the assets are loaded afterwards
        // through showProgress.
        GameCanvas.logicEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
    }

    /**
     * Loads one slice of the stage for each progress value so that each step stays short. The
     * order matters: step 8 reads tileMaps built in step 4 and sprites built in step 5, and step 4
     * uses the stage that also fixed enemyMaxHp at construction.
     */
    public final void showProgress() {
        switch (GameCanvas.progressValue) {
            case 0:
                return;
            case 1:
                GameCanvas.paused = false;
                statusBar1 = new SpriteSheet(AssetLoader.loadImage("/statebar1.png"), 1);
                statusBar1.addFullRegion();
                statusBar2 = new SpriteSheet(AssetLoader.loadImage("/statebar2.png"), 1);
                statusBar2.addFullRegion();
                statusBar3 = new SpriteSheet(AssetLoader.loadImage("/statebar3.png"), 1);
                statusBar3.addFullRegion();
                bloodAnims[0] = new SpriteSheet(AssetLoader.loadImage("/emblood.png"), 1);
                bloodAnims[0].addFullRegion();
                subIcon = new SpriteSheet(AssetLoader.loadImage("/subicon.png"), 2);
                subIcon.addGrid(0, 0, 24, 12, 12, 12);
                pressImage = AssetLoader.loadImage("/press.png");
                return;
            case 2:
                bloodAnims[1] = new SpriteSheet(AssetLoader.loadImage("/coin.png"), 2);
                bloodAnims[1].addGrid(0, 0, 56, 28, 28, 28);
                buttonSheet = new SpriteSheet(AssetLoader.loadImage("/button.png"), 4);
                buttonSheet.addGrid(0, 0, 48, 12, 12, 12);
                effectSprites[1] = StageFactory.loadEffect("enemy2");
                effectSprites[0] = StageFactory.loadBlood();
                numberSheet = new SpriteSheet(AssetLoader.loadImage("/number.png"), 12);
                numberSheet.addGrid(0, 0, 96, 10, 8, 10);
                return;
            case 3:
                keyboardImage = AssetLoader.loadImage("/keyboard.png");
                lightSheet = new SpriteSheet(AssetLoader.loadImage("/light.png"), 2);
                lightSheet.addGrid(0, 0, 32, 16, 16, 16);
                subMenuImage = AssetLoader.loadImage("/sbumenu.png");
                // Centres the pause panel; shift binds looser than minus, so this is (screenWidth
                // - width) >> 1, for example (240 - 160) >> 1 = 40.
                subMenuX = GameCanvas.screenWidth - subMenuImage.getWidth() >> 1;
                subMenuY = GameCanvas.screenHeight - subMenuImage.getHeight() >> 1;
                int length = borderSheets.length;
                // Loads /rect_0.png to /rect_3.png, the four border pieces that drawBorder places.
                for (int i = 0; i < length; i++) {
                    borderSheets[i] = new SpriteSheet(AssetLoader.loadImage("/rect_" + i + ".png"), 1);
                    borderSheets[i].addFullRegion();
                }
                helpText = new TextPager(15, 40, MainMenuScreen.PANEL_WIDTH, 260, 16777215, 0, 0, 0, false);
                helpText.setText("[\u6280\u80fd\u4f7f\u7528]|\u5728\u63095\u952e\u51fa\u73b0\u653b\u51fb\u52a8\u4f5c\u540c\u65f6\uff0c\u7ec4\u5408\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u4f7f\u7528\u8fde\u7eed\u6280\u80fd\u3002|[\u6e38\u620f\u64cd\u4f5c]|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u6570\u5b57\u952e1\uff1a\u5411\u5de6\u8df3|\u4e0a\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e2\uff1a\u8df3|\u6570\u5b57\u952e3\uff1a\u5411\u53f3\u8df3|\u5de6\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e4\uff1a\u5411\u5de6\u8d70|\u4e2d\u95f4\u952e\u3001\u6570\u5b57\u952e5\uff1a\u653b\u51fb|\u53f3\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e6\uff1a\u5411\u53f3\u8d70|\u4e0b\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e8\uff1a\u4e0b\u8e72|#\u53f7\u952e\uff1a\u8fdb\u5165\u5927\u95e8|");
                doorOutsideImage = AssetLoader.loadImage("/dooroutside.png");
                moonImage = AssetLoader.loadImage("/moon.png");
                bloodSheet = new SpriteSheet(AssetLoader.loadImage("/blood.png"), 10);
                bloodSheet.addGrid(0, 0, 230, 25, 23, 25);
                return;
            case 4:
                // Turns the stage into its map number before loading.
                loadMap(stageMaps[stage]);
                return;
            case 5:
                createSprites();
                return;
            case 6:
                openDoorCount = openDoorCount > stageMaps.length ? openDoorCount : stageMaps.length;
                return;
            case 7:
                dialogPortraits = new SpriteSheet(AssetLoader.loadImage("/coin.png"), 3);
                dialogPortraits.addGrid(0, 0, 84, 28, 28, 28);
                dialogBox = new TextPager(38, GameCanvas.screenHeight - 46, GameCanvas.screenWidth - 38, 60, 16777215, 0, 0, 1, false);
                // Loads /sound/0.wav to /sound/2.wav into the slots that playSound indexes.
                for (int i = 0; i < sounds.length; i++) {
                    sounds[i] = new MidiPlayer("/sound/" + i + ".wav",
                            "audio/x-wav", 1);
                }
                return;
            case 8:
                cameras = new ScrollBuffer[1];
                // The view covers the whole screen when the map is larger than it; a smaller map
                // gets a view of its own size, centred. For a 160-px wide map on a 240-px screen,
                // x = 40 and the width is 160.
                cameras[0] = new ScrollBuffer(screenWidth < tileMaps[0].getPixelWidth() ? 0
                        : (screenWidth - tileMaps[0].getPixelWidth() >> 1),
                        screenHeight < tileMaps[0].getPixelHeight() ? 0
                                : (screenHeight - tileMaps[0].getPixelHeight() >> 1),
                        screenWidth < tileMaps[0].getPixelWidth() ? screenWidth
                                : tileMaps[0].getPixelWidth(), screenHeight < tileMaps[0].getPixelHeight() ? screenHeight
                                : tileMaps[0].getPixelHeight(), 16, 16, 0, true);
                world = new World();
                world.tintEnabled = false;
                world.views = cameras;
                world.tileMaps = tileMaps;
                world.sprites = sprites;
                // Called only after views and tileMaps are set, since the view setup needs both.
                world.updateViews();
                GameCanvas.paused = false;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame. The SMS prompt and the shop each take the whole frame while open, so the
     * world does not tick behind them; otherwise music is kept playing, the level is updated, and
     * the phase decides what else runs.
     */
    public final void update() {
        if (smsActive) {
            updateSmsPrompt();
            return;
        }
        if (shopOpen) {
            updateShop();
            // On the notice, key 131072 dismisses it; updateShop has already closed the shop on
            // the same key.
            if (purchaseNotice) {
                if (GameCanvas.wasPressed(131072)) {
                    purchaseNotice = false;
                }
                return;
            }
            return;
        }
        // Copies the music flag into the main menu's sound setting each frame; with music on and
        // the game not paused, a stopped player is restarted, or the stage track is started if
        // there is no player yet.
        MainMenuScreen.soundOn = GameCanvas.musicEnabled;
        if (GameCanvas.musicEnabled && !GameCanvas.paused) {
            if (GameCanvas.midiPlayer != null) {
                if (!GameCanvas.midiPlayer.isPlaying()) {
                    GameCanvas.midiPlayer.play();
                }
            } else {
                GameCanvas.playMusic("/sound/2.mid");
            }
        }
        // Runs in every phase, so experience gained in any frame can raise the level at once.
        updateLevel();
        switch (phase) {
            case 1:
                // respawnTimer counts only unpaused frames of play and wraps to 200, keeping it
                // above the 150-frame grace limit.
                if (!paused) {
                    respawnTimer++;
                }
                if (respawnTimer > 1000) {
                    respawnTimer = 200;
                }
                if (paused) {
                    return;
                }
                // Key 131072 opens the shop during play; the shop then owns update and render
                // until the same key closes it.
                if (GameCanvas.wasPressed(131072) && !GameCanvas.paused) {
                    shopOpen = true;
                    return;
                }
                if (GameCanvas.paused) {
                    if (showingHelp) {
                        helpText.handleInput();
                        if (GameCanvas.wasPressed(131072)) {
                            showingHelp = false;
                        }
                        return;
                    }
                    if (GameCanvas.wasPressed(4096)) {
                        // Adding length - 1 steps up with wrap: from row 0 it gives (0 + 4 - 1) %
                        // 4 = 3.
                        pauseMenuIndex = (pauseMenuIndex + pauseMenuItems.length - 1) % pauseMenuItems.length;
                    }
                    if (GameCanvas.wasPressed(8192)) {
                        pauseMenuIndex = (pauseMenuIndex + pauseMenuItems.length + 1) % pauseMenuItems.length;
                    }
                    // Either 65536 or 262176 selects a row.
                    if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(262176)) {
                        switch (pauseMenuIndex) {
                            case 0:
                                GameCanvas.paused = false;
                                return;
                            case 1:
                                showingHelp = true;
                                return;
                            case 2:
                                // The choice is stored in save byte 0, 1 for off and 0 for on, and
                                // written at once.
                                if (GameCanvas.musicEnabled) {
                                    GameCanvas.musicEnabled = false;
                                    if (GameCanvas.midiPlayer != null) {
                                        GameCanvas.midiPlayer.stop();
                                    }
                                    GameCanvas.setSaveByte(0, 1);
                                    GameCanvas.writeSave();
                                    return;
                                }
                                GameCanvas.musicEnabled = true;
                                GameCanvas.midiPlayer.play();
                                GameCanvas.setSaveByte(0, 0);
                                GameCanvas.writeSave();
                                return;
                            case 3:
                                // Music stops before scene 2 is requested; the pause path then
                                // returns, so nothing else runs this frame.
                                if (GameCanvas.midiPlayer != null) {
                                    GameCanvas.midiPlayer.stop();
                                }
                                GameCanvas.requestScene(2);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                // Key 65536 pauses; the pause menu takes over on the next frame.
                if (GameCanvas.wasPressed(65536)) {
                    GameCanvas.paused = true;
                }
                // Enemies move before the camera and the player, so the player reacts to this
                // frame's enemy states.
                for (int i = 1; i < sprites.length; i++) {
                    updateEnemy(i);
                }
                updateCamera();
                updatePlayer(playerIndex);
                break;
            case 2:
                updateDialog();
                break;
            case 3:
                resultTimer++;
                // After 28 frames, 65536 continues. At unlockLevel 2 the stage advances, skipping
                // stage 4 (3 goes to 5), and scene 6 is requested; after the last stage, stage
                // resets to 0 and scene 2 is requested. Below 2 an SMS prompt opens instead: type
                // 5 from 0, whose reward sets 1, then type 9, whose reward sets 2.
                if (resultTimer > 28 && GameCanvas.wasPressed(65536)) {
                    if (GameCanvas.unlockLevel >= 2) {
                        stage++;
                        if (stage == stageMaps.length - 2) {
                            stage = stageMaps.length - 1;
                        }
                        if (stage < stageMaps.length) {
                            GameCanvas.requestScene(6);
                            return;
                        }
                        stage = 0;
                        if (GameCanvas.midiPlayer != null) {
                            GameCanvas.midiPlayer.stop();
                        }
                        GameCanvas.requestScene(2);
                        return;
                    }
                    if (GameCanvas.unlockLevel == 1) {
                        showSmsPrompt(9);
                        return;
                    }
                    showSmsPrompt(5);
                }
                return;
            case 4:
                if (GameCanvas.wasPressed(262176) || GameCanvas.wasPressed(65536)) {
                    // The stage dialogue comes first; its end starts play.
                    setPhase(2);
                    world.moveTo(0, 0, sprites[playerIndex].centerX() - (cameras[0].viewWidth >> 1),
                            sprites[playerIndex].centerY() - (cameras[0].viewHeight >> 1));
                }
                return;
            default:
                break;
        }
        // Reached only in phase 2 and in unpaused play; the title and result screens return above,
        // so the world stays still behind them.
        updateSkillEffect();
        updateDoors();
        // Map 0 has no bonus or coin cells, so the pickup checks are skipped there.
        if (stageMaps[stage] != 0) {
            checkItemPickup(playerIndex);
            checkCoinCollision(playerIndex);
        }
        updateRain();
        world.tick();
    }

    /**
     * Covers the shop with black and the text for the item already owned; anchor 65 is BASELINE |
     * HCENTER and 40 is BOTTOM | RIGHT in MIDP Graphics.
     */
    private void drawPurchaseResult(Graphics graphics) {
        if (purchaseNotice) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(255, 255, 255);
            switch (shopIndex) {
                case 0:
                    graphics.drawString("\u60a8\u5df2\u65e0\u654c", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 65);
                    break;
                case 1:
                    graphics.drawString("\u60a8\u5df2\u7ecf\u8d2d\u4e702\u6b21", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 65);
                    break;
                case 2:
                    graphics.drawString("\u60a8\u5df2\u7ecf\u8d2d\u4e702\u6b21", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 65);
                    break;
                case 3:
                    graphics.drawString("\u60a8\u5df2\u5f00\u542f\u8be5\u9879\u529f\u80fd", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 65);
                    break;
                default:
                    break;
            }
            graphics.drawString("\u65e0\u9700\u518d\u6b21\u8d2d\u4e70", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 15, 65);
            graphics.drawString("\u8fd4\u56de", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        }
    }

    /**
     * Moves the cursor and, on 65536 or 262176, either opens the SMS prompt for the next purchase
     * step or sets purchaseNotice when the item is at its limit. HP bonus 0 asks with type 3 and
     * 19 with type 7; multiplier 1 asks type 4 and 2 asks type 8. Each reward steps that same
     * value, so the second prompt follows the first purchase.
     */
    private void updateShop() {
        if (!purchaseNotice) {
            if (GameCanvas.wasPressed(4096)) {
                shopIndex--;
                if (shopIndex < 0) {
                    shopIndex = 3;
                }
            }
            if (GameCanvas.wasPressed(8192)) {
                shopIndex++;
                if (shopIndex > 3) {
                    shopIndex = 0;
                }
            }
        }
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(262176)) {
            switch (shopIndex) {
                case 0:
                    if (!GameCanvas.invincible) {
                        showSmsPrompt(2);
                        purchaseNotice = false;
                        break;
                    }
                    purchaseNotice = true;
                    break;
                case 1:
                    if (GameCanvas.hpBonus < 38) {
                        if (GameCanvas.hpBonus == 0) {
                            showSmsPrompt(3);
                        }
                        if (GameCanvas.hpBonus == 19) {
                            showSmsPrompt(7);
                        }
                        purchaseNotice = false;
                        break;
                    }
                    purchaseNotice = true;
                    break;
                case 2:
                    if (GameCanvas.expMultiplier < 3) {
                        if (GameCanvas.expMultiplier == 1) {
                            showSmsPrompt(4);
                        }
                        if (GameCanvas.expMultiplier == 2) {
                            showSmsPrompt(8);
                        }
                        purchaseNotice = false;
                        break;
                    }
                    purchaseNotice = true;
                    break;
                case 3:
                    if (GameCanvas.mapViewMode != 2) {
                        showSmsPrompt(6);
                        purchaseNotice = false;
                        break;
                    }
                    purchaseNotice = true;
                    break;
                default:
                    break;
            }
        }
        // Key 131072 leaves the shop, even while the notice is showing.
        if (GameCanvas.wasPressed(131072)) {
            shopOpen = false;
        }
    }

    /**
     * Draws the four rows at 20-px spacing, the selected one in red (16711680 is 0xFF0000) and the
     * rest in white; anchor 36 is BOTTOM | LEFT.
     */
    private void drawShop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setColor(shopIndex == 0 ? 16711680 : 16777215);
        graphics.drawString("\u8d2d\u4e70\u672c\u5173\u65e0\u654c", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 65);
        graphics.setColor(shopIndex == 1 ? 16711680 : 16777215);
        graphics.drawString("\u8d2d\u4e70HP\u4e0a\u9650", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 65);
        graphics.setColor(shopIndex == 2 ? 16711680 : 16777215);
        graphics.drawString("\u8d2d\u4e70\u7ecf\u9a8c\u63d0\u5347", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 65);
        graphics.setColor(shopIndex == 3 ? 16711680 : 16777215);
        graphics.drawString("\u5f00\u542f\u5730\u56fe\u67e5\u770b", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 65);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u8fd4\u56de", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        graphics.drawString("\u786e\u5b9a", 0, GameCanvas.screenHeight, 36);
    }

    /**
     * Draws from back to front: the tile view, map-0 scenery, hints, pickups and doors, then rain
     * or traps and chests, the transition bars, the fighters, blood and effects, then the HUD and
     * overlays. The SMS prompt and the shop replace the whole picture, and nothing is drawn while
     * purchaseNotice is set outside the shop.
     */
    public final void render(Graphics graphics) {
        if (smsActive) {
            drawSmsPrompt(graphics);
            return;
        }
        if (shopOpen) {
            drawShop(graphics);
            drawPurchaseResult(graphics);
            return;
        }
        if (!purchaseNotice) {
            GameCanvas.fillScreen(0);
            world.drawView(graphics, 0);
            if (stageMaps[stage] == 0) {
                // Map 0 scenery sits at fixed world positions; subtracting the camera offset turns
                // them into screen positions.
                graphics.drawImage(doorOutsideImage, 432 - cameras[0].offsetX, 176 - cameras[0].offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(doorOutsideImage, 16 - cameras[0].offsetX, 176 - cameras[0].offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(doorOutsideImage, 848 - cameras[0].offsetX, 176 - cameras[0].offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(moonImage, 208 - cameras[0].offsetX, 16 - cameras[0].offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (stage == 1) {
                drawStageItems(graphics, stageOneHints);
            }
            if (stage == 0) {
                drawStageItems(graphics, introHints);
            }
            world.drawAllSprites(graphics, 0, pickupSprites);
            world.drawAllSprites(graphics, 0, doorSprites);
            if (stage == 0) {
                drawRain(graphics);
            } else if (stageMaps[stage] != 0) {
                world.drawAllSprites(graphics, 0, trapSprites);
                drawChests(graphics);
            }
            // At the secret spot, the key image with number region 10 appears 20 px above the
            // screen centre.
            if (secretSpot) {
                graphics.drawImage(keyboardImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
                numberSheet.drawRegion(graphics, 10, GameCanvas.screenWidth / 2 + 3,
                        GameCanvas.screenHeight / 2 + 2 - 20);
            }
            // The bars and the blackout are drawn before the fighters, so the sprites drawn next
            // stay visible on top of them.
            drawTransition(graphics);
            world.drawSprites(graphics, 0, sprites);
            // While invincible, the lead sprite is skipped on frames where levelUpTimer is a
            // multiple of 12, which makes it blink.
            if (!GameCanvas.invincible || levelUpTimer % 12 != 0) {
                world.drawLeadSprite(graphics, 0, sprites);
            }
            drawBloodEffect(graphics, hitTarget);
            world.drawAllSprites(graphics, 0, effectSprites);
            if (!blackout) {
                world.drawAllSprites(graphics, 0, projectiles);
            }
            // The frame is drawn on 5 of every 8 ticks (remainders 3 to 7); -16711936 is
            // 0xFF00FF00.
            if (mapView && world.tickCount % 8 > 2) {
                GameCanvas.resetClip();
                graphics.setColor(-16711936);
                graphics.drawRect(cameras[0].screenX + 16, cameras[0].screenY + 16, cameras[0].viewWidth - 32, cameras[0].viewHeight - 32);
            }
            drawHud(graphics);
            graphics.setColor(16711680);
            if (GameCanvas.paused) {
                drawPauseMenu(graphics);
            }
            // The result screen covers the play view; its lines appear in turn as resultTimer
            // passes 14, 21 and 28.
            if (phase == 3) {
                GameCanvas.fillScreen(6308608);
                drawBorder(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(stageTitles[stage][0], GameCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                if (resultTimer > 14) {
                    graphics.drawString("\u6b7b\u4ea1\u6b21\u6570\uff1a" + deathCount,
                            GameCanvas.screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
                }
                if (resultTimer > 21) {
                    // Switches between 255 and 16777215 every 4 frames.
                    graphics.setColor(GameCanvas.frameCount / 4 % 2 == 0 ? 255 : 16777215);
                    if (stage == stageMaps.length - 1) {
                        graphics.drawString("\u606d\u559c\u901a\u5173!!" + clearScore,
                                GameCanvas.screenWidth >> 1, 150, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (resultTimer > 28) {
                    subIcon.drawRegion(graphics, 0, 28, GameCanvas.screenHeight - 24);
                }
            } else if (!GameCanvas.paused) {
                graphics.setColor(16711680);
                graphics.drawString("\u5f00\u542f\u79d8\u7c4d", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 8 + GameCanvas.frameCount / 2 % 2, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(pressImage, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 6 + GameCanvas.frameCount / 2 % 2, Graphics.TOP | Graphics.RIGHT);
            }
            // The title card covers everything drawn so far until a key moves the stage to
            // dialogue.
            if (phase == 4) {
                GameCanvas.fillScreen(6308608);
                drawBorder(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(stageTitles[stage][0], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 50, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(stageTitles[stage][1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                subIcon.drawRegion(graphics, 0, 28, GameCanvas.screenHeight - 24);
            }
            drawDialogBox(graphics);
            drawGameOver(graphics);
        }
    }

    /**
     * Counts render frames while lives is 0, and any frame with lives above 0 resets the count.
     * After 20 frames, music stops and scene 2 is requested. Render returns early while the SMS
     * prompt from updateDeath is open, so the count starts only after the prompt closes.
     */
    private void drawGameOver(Graphics graphics) {
        if (lives == 0 && !paused) {
            graphics.setColor(255, 0, 0);
            graphics.drawString("\u6e38\u620f\u7ed3\u675f", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            gameOverTimer++;
        } else {
            gameOverTimer = 0;
        }
        if (gameOverTimer >= 20) {
            if (GameCanvas.midiPlayer != null) {
                GameCanvas.midiPlayer.stop();
            }
            GameCanvas.requestScene(2);
        }
    }

    // Leaving the stage keeps the stage and the progress for Continue.
    public final void release() {
        save();
    }

    public final void onAction(int action) {
    }

    /**
     * The stage goes to save int 1. The seven ints go to the record store in this order:
     * experience, level, invincible flag (1 or 2), multiplier, unlock level, HP bonus and map
     * mode. That order is the stored layout, so any reader must follow it.
     */
    public final void save() {
        GameCanvas.setSaveInt(1, stage);
        int index = 0;
        int flag;
        if (GameCanvas.invincible) {
            flag = 1;
        } else {
            flag = 2;
        }
        int unlockLevel = GameCanvas.unlockLevel;
        int[] values = {GameCanvas.experience, GameCanvas.level, flag, GameCanvas.expMultiplier, unlockLevel,
                GameCanvas.hpBonus, GameCanvas.mapViewMode};
        recordStore.writeInts(values);
        GameCanvas.writeSave();
    }

    /**
     * Every stageSetup row holds -1 in column 2, so entering play always switches sprite 2 off
     * completely, including on map 0 where createSprites placed it.
     */
    public final void setPhase(int phase) {
        this.phase = phase;
        if (phase == 1 && stageSetup[stage][2] == -1) {
            sprites[2].active = false;
            sprites[2].visible = false;
            sprites[2].collidable = false;
            sprites[2].enabled = false;
        }
    }

    /**
     * With help open, it draws the bordered help page and a scroll bar; otherwise it draws the
     * menu panel with the selected row in white.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (showingHelp) {
            GameCanvas.fillScreen(6308608);
            drawBorder(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
            helpText.paint(graphics);
            graphics.setColor(16777215);
            // The thumb is drawn only when the text has more lines than fit. Its y runs from 52 at
            // topLine 0 to 239 on the last page, inside the 210-px track that starts at y 50.
            if (helpText.lines.length - helpText.visibleLines != 0) {
                graphics.drawRect(225, 50, 6, 210);
                graphics.fillRect(227, 40 + 187 * helpText.topLine / (helpText.lines.length - helpText.visibleLines) + 12, 3, 20);
            }
            subIcon.drawRegion(graphics, 1, GameCanvas.screenWidth - 28 - subIcon
                    .getRegionWidth(0), GameCanvas.screenHeight - 24);
            return;
        }
        graphics.drawImage(subMenuImage, subMenuX, subMenuY, Graphics.TOP | Graphics.LEFT);
        // Rows sit 22 px apart; row 2 is placed at the same 44-px offset but drawn with the sound
        // label appended.
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(pauseMenuIndex == i ? 16777215 : 9184806);
            if (i == 2) {
                graphics.drawString(pauseMenuItems[i] + soundLabels[GameCanvas.musicEnabled ? 0
                        : 1], GameCanvas.screenWidth >> 1, subMenuY + 10 + 44, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(pauseMenuItems[i], GameCanvas.screenWidth >> 1, subMenuY + 10 + i * 22, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * 绘制背景边框
     */
    private void drawBorder(Graphics graphics, int width, int height) {
        // Reads the piece sizes from sheets 0 to 3 (side, edge, top corner, bottom corner); the
        // right and bottom copies go through drawRegionAt with 2.
        int sideWidth = borderSheets[0].getRegionWidth(0);
        int edgeHeight = borderSheets[1].getRegionHeight(0);
        int topCornerWidth = borderSheets[2].getRegionWidth(0);
        int topCornerHeight = borderSheets[2].getRegionHeight(0);
        int bottomCornerWidth = borderSheets[3].getRegionWidth(0);
        int bottomCornerHeight = borderSheets[3].getRegionHeight(0);
        borderSheets[0].drawRegion(graphics, 0, 0, topCornerHeight);
        borderSheets[0].drawRegionAt(graphics, 0, width - sideWidth, topCornerHeight, 2);
        borderSheets[1].drawRegion(graphics, 0, bottomCornerWidth, 0);
        borderSheets[1].drawRegionAt(graphics, 0, bottomCornerWidth, height - edgeHeight, 2);
        borderSheets[2].drawRegion(graphics, 0, 0, 0);
        borderSheets[2].drawRegionAt(graphics, 0, width - topCornerWidth, 0, 2);
        borderSheets[3].drawRegion(graphics, 0, 0, height - bottomCornerHeight);
        borderSheets[3].drawRegionAt(graphics, 0, width - bottomCornerWidth, height - bottomCornerHeight, 2);
    }

    /**
     * 载入关卡数据
     *
     * @param index
     *            int 地图号
     */
    private void loadMap(int index) {
        // The map record holds a count byte and that many five-short headers, a count byte and
        // that many item ids, a cols byte and a rows byte, then four bytes per cell.
        byte[] bytes = AssetLoader.readEntry("/MapData.pak", stageDataPaths[index]);
        int pos = 0;
        // Skips the header count byte that the next line reads directly.
        pos++;
        short[][] headers = new short[bytes[0]][5];
        for (int row = 0; row < headers.length; row++) {
            for (int col = 0; col < 5; col++) {
                // Big-endian short: the high byte is masked to 0xff00 and the low byte to 0xff, so
                // a negative low byte does not sign-extend; bytes 0x01 and 0x20 give 288.
                headers[row][col] = (short) (bytes[pos++] << 8 & 0xff00 | bytes[pos++] & 0xff);
            }
        }
        // Every count and dimension is a single signed byte, so each list and each side holds at
        // most 127.
        byte[] cellIds = new byte[bytes[pos++]];
        for (int row = 0; row < cellIds.length; row++) {
            cellIds[row] = bytes[pos++];
        }
        byte cols = bytes[pos++];
        byte rows = bytes[pos++];
        mapTileIds = new byte[rows][cols];
        mapItemIds = new byte[rows][cols];
        mapCellTypes = new byte[rows][cols];
        int doorTotal = 0;
        int bonusTotal = 0;
        int trapTotal = 0;
        int coinTotal = 0;
        int chestTotal = 0;
        // The first pass only counts, so the arrays can be sized exactly; cells are read row by
        // row.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Skips the first of the cell's four bytes, which this code does not use.
                pos++;
                mapCellTypes[row][col] = bytes[pos++];
                // Item byte 0 means an empty cell (-1); any other value is a 1-based index into
                // cellIds.
                mapItemIds[row][col] = bytes[pos] == 0 ? (byte) -1
                        : cellIds[bytes[pos] - 1];
                if (index != 0 && bytes[pos] == 1) {
                    coinTotal++;
                }
                if (index != 0 && bytes[pos] == 21) {
                    chestTotal++;
                }
                pos++;
                // Tile bytes are 1-based, so 0 becomes -1.
                mapTileIds[row][col] = (byte) (bytes[pos++] - 1);
                if (mapCellTypes[row][col] == 3) {
                    doorTotal++;
                }
                if (index != 0 && mapCellTypes[row][col] == 4) {
                    bonusTotal++;
                }
                // Tile 45 is counted on every map, but trap sprites are only made for maps other
                // than 0.
                if (mapTileIds[row][col] == 45) {
                    trapTotal++;
                }
            }
        }
        trapSprites = new CellSprite[trapTotal];
        int headerCount = headers.length;
        if (index != 0) {
            mapTilesSprites = new SpriteSheet(AssetLoader.loadImage("/maptile.png"),
                    headerCount);
        }
        if (index == 0) {
            mapTilesSprites = new SpriteSheet(AssetLoader.loadImage("/map1.png"), headerCount);
        }
        for (int row = 0; row < headerCount; row++) {
            // Header columns 1 to 4 give each region's x, y, width and height; column 0 is not
            // read here.
            mapTilesSprites.addRegion(headers[row][1], headers[row][2], headers[row][3], headers[row][4]);
        }
        bonusXs = new int[bonusTotal];
        bonusYs = new int[bonusTotal];
        doorSprites = new CellSprite[doorTotal];
        int[] doorXs = new int[doorTotal];
        int[] doorYs = new int[doorTotal];
        coinXs = new int[coinTotal];
        coinYs = new int[coinTotal];
        chestXs = new int[chestTotal];
        chestYs = new int[chestTotal];
        int trapCount = 0;
        int doorCount = 0;
        int bonusCount = 0;
        int coinCount = 0;
        int chestCount = 0;
        // Door cells, and bonus cells off map 0, are reset to type 0 once their positions are
        // stored, so TileMap treats them as plain cells. The count guards keep this pass within
        // the sizes the first pass found.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (mapCellTypes[row][col] == 3) {
                    mapCellTypes[row][col] = 0;
                    if (doorCount < doorTotal) {
                        doorXs[doorCount] = col * 16;
                        doorYs[doorCount] = row * 16;
                        AssetLoader.log("door = " + col + "," + row);
                        doorCount++;
                    }
                }
                if (index != 0 && mapCellTypes[row][col] == 4) {
                    mapCellTypes[row][col] = 0;
                    if (bonusCount < bonusTotal) {
                        bonusXs[bonusCount] = col * 16;
                        bonusYs[bonusCount] = row * 16 - 7;
                        bonusCount++;
                    }
                }
                if (index != 0 && mapTileIds[row][col] == 45 && trapCount < trapTotal) {
                    trapSprites[trapCount] = StageFactory.loadFly();
                    trapSprites[trapCount].setPosition(col * 16 + 6, row * 16);
                    trapCount++;
                }
                // Coins are counted by raw byte 1 but placed by the mapped id cellIds[0]; the
                // coinCount guard stops any extra cells that map to the same id. Chests work the
                // same way with byte 21 and cellIds[20].
                if (index != 0 && mapItemIds[row][col] == cellIds[0] && coinCount < coinTotal) {
                    coinXs[coinCount] = col * 16;
                    coinYs[coinCount] = row * 16;
                    coinCount++;
                }
                if (index != 0 && mapItemIds[row][col] == cellIds[20] && chestCount < chestTotal) {
                    chestXs[chestCount] = col * 16;
                    chestYs[chestCount] = row * 16;
                    chestCount++;
                }
            }
        }
        SpriteSheet doorSheet;
        if (index != 0) {
            doorSheet = new SpriteSheet(AssetLoader.loadImage("/door.png"), 1);
        } else {
            doorSheet = new SpriteSheet(AssetLoader.loadImage("/doorout.png"), 1);
        }
        doorSheet.addFullRegion();
        // Doors start inactive with a 32 × 64 hitbox; each copy gets its own index and the pixel
        // corner of its cell.
        CellSprite doorSprite = new CellSprite(doorSheet, 0, 1, 1);
        doorSprite.setHitbox(0, 3, 0, 0, 32, 64);
        doorSprite.setFrameRect(0, 0, 0, 0);
        doorSprite.active = false;
        for (int row = 0; row < doorSprites.length; row++) {
            doorSprites[row] = doorSprite.copy();
            doorSprites[row].index = row;
            doorSprites[row].setPosition(doorXs[row], doorYs[row]);
        }
        tileMaps = new TileMap[1];
        tileMaps[0] = new TileMap(mapTilesSprites, mapTileIds, mapItemIds, mapCellTypes, 16, 16, 0, 14, 16, 4, 0);
        mapTileIds = null;
        mapCellTypes = null;
    }

    /**
     * Builds the four fighters for the current stage. The player starts with 41 plus hpBonus
     * health and every enemy with enemyMaxHp. Sprite 1 waits inactive until a door spawns it,
     * sprite 2 is placed only on map 0, and sprite 3 starts at enemyStarts.
     */
    private void createSprites() {
        sprites = new CellSprite[4];
        spawnX = spawnPoints[stage][0];
        spawnY = spawnPoints[stage][1];
        sprites[0] = StageFactory.loadActor(spawnX, spawnY);
        sprites[0].setAnim(17, 0);
        sprites[playerIndex].attrs[2] = 41 + GameCanvas.hpBonus;
        sprites[1] = StageFactory.loadEnemy(0, 0);
        sprites[1].active = false;
        sprites[1].attrs[2] = enemyMaxHp;
        sprites[2] = StageFactory.loadEnemy(-110, -110);
        sprites[2].active = false;
        sprites[2].collidable = false;
        if (stageMaps[stage] == 0) {
            sprites[2].active = true;
            sprites[2].collidable = true;
            sprites[2].setPosition(stageSetup[stage][0], stageSetup[stage][1]);
            sprites[2].attrs[2] = enemyMaxHp;
        }
        sprites[3] = StageFactory.loadEnemy(enemyStarts[stage][0], enemyStarts[stage][1]);
        sprites[3].active = true;
        sprites[3].collidable = true;
        sprites[3].visible = true;
        sprites[3].attrs[2] = enemyMaxHp;
        // The floor and board sprites are placed later, each frame, by the bonus and coin checks.
        projectiles[0] = StageFactory.loadFloor();
        pickupSprites[0] = StageFactory.loadBoard();
    }

    /**
     * 处理主角的输入与动作
     */
    private void updatePlayer(int index) {
        // Runs one player frame. Invincibility refills health every frame, and health at or below
        // 0 starts the death state from any state but 8. Input is ignored while a transition runs;
        // after that the exit key is checked, the handler for attrs[1] runs, and finally traps and
        // map bounds.
        if (GameCanvas.invincible) {
            sprites[index].attrs[2] = 41 + GameCanvas.hpBonus;
        }
        if (sprites[index].attrs[1] != 8 && sprites[index].attrs[2] <= 0) {
            setState(index, 8);
        }
        if (transitionActive) {
            return;
        }
        // Cleared each frame, so only the attack states below keep the combo window open.
        comboWindow = false;
        if (handleExitInput()) {
            return;
        }
        updateSecretSpot();
        switch (sprites[index].attrs[1]) {
            case 0:
                updateWalk(index);
                break;
            case 1:
                updateRun(index);
                break;
            case 2:
                // With mapViewMode 2, key 1 toggles the map view in states 2, 4 and 13, and the
                // state handler is skipped while the view is on, so the arrow keys only scroll.
                if (GameCanvas.mapViewMode == 2) {
                    if (GameCanvas.wasPressed(1)) {
                        mapView = !mapView;
                        return;
                    }
                    if (mapView) {
                        return;
                    }
                }
                updateCrouch(index);
                break;
            case 3:
                updateRoll(index);
                break;
            case 4:
                if (GameCanvas.mapViewMode == 2) {
                    if (GameCanvas.wasPressed(1)) {
                        mapView = !mapView;
                        return;
                    }
                    if (mapView) {
                        return;
                    }
                }
                updateStand(index);
                break;
            case 5:
                updateHurt(index);
                break;
            case 6:
                comboWindow = true;
                updateAttack(index);
                break;
            case 7:
                comboWindow = true;
                updateHeroic(index);
                break;
            case 8:
                updateDeath(index);
                break;
            case 9:
                updateDying(index);
                break;
            case 10:
                updateBurnout(index);
                break;
            case 12:
                updateSpecialMove(index);
                break;
            case 13:
                if (GameCanvas.mapViewMode == 2) {
                    if (GameCanvas.wasPressed(1)) {
                        mapView = !mapView;
                        return;
                    }
                    if (mapView) {
                        return;
                    }
                }
                updateAirControl(index);
                break;
            case 14:
                updateJump(index);
                break;
            case 15:
                comboWindow = true;
                updateSkillSpecial(index);
                break;
            case 16:
                comboWindow = true;
                updateSkillDash(index);
                break;
            case 17:
                updateFall(index);
                break;
            case 18:
                updateChargeLeap(index);
                break;
            case 19:
                updateRecovery(index);
                break;
            default:
                break;
        }
        updateTraps();
        clampToMap(index);
    }

    /**
     * Returns index when the player's layer 7 box touches that sprite's layer 1 box, otherwise -1;
     * drawHud, updateRun and the state 15 transition use it.
     */
    private int findTouchingEnemy(int index) {
        if (world.touches(playerIndex, 7, index, 1, -1)) {
            return index;
        }
        return -1;
    }

    /**
     * Pushes the player back inside the map and makes it fall (17) after crossing any edge; with a
     * 960-px map and a 20-px sprite, x is capped at 939.
     */
    private void clampToMap(int index) {
        if (sprites[index].posY < 0) {
            sprites[index].posY = 1;
            setState(index, 17);
        }
        if (sprites[index].posY > tileMaps[0].getPixelHeight()) {
            sprites[index].posY = tileMaps[0].getPixelHeight();
            setState(index, 17);
        }
        if (sprites[index].posX < 0) {
            sprites[index].posX = 1;
            setState(index, 17);
        }
        if (sprites[index].posX > tileMaps[0].getPixelWidth() - sprites[index].width) {
            sprites[index].posX = tileMaps[0].getPixelWidth() - sprites[index].width
                    - 1;
            setState(index, 17);
        }
        // Without tile 3 support, the listed states, which move on their own, carry on, and 17 is
        // among them so an ongoing fall is not restarted; every other state drops into a fall.
        if (!world.hitsTile(index, 3, 0, 1)) {
            switch (sprites[index].attrs[1]) {
                case 6:
                case 7:
                case 8:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    return;
                default:
                    setState(index, 17);
                    break;
            }
        }
    }

    /**
     * Walks 5 px per frame. timers[1] counts frames since setState: releasing the direction key
     * sets it to 100, which stops the movement, and two frames later (101, then 102) the player
     * stands. At the end of the animation the walk restarts if a direction key is still held.
     */
    private void updateWalk(int index) {
        sprites[index].timers[1]++;
        if (sprites[index].advance()) {
            sprites[index].timers[1] = 0;
            setState(index, 4);
            if (!GameCanvas.wasPressed(16400) && !GameCanvas.isHeld(16400)) {
                if (GameCanvas.wasPressed(32832) || GameCanvas.isHeld(32832)) {
                    if (sprites[index].direction == 2) {
                        sprites[index].setDirection((byte) 2);
                    }
                    setState(index, 0);
                }
            } else {
                if (sprites[index].direction == 0) {
                    sprites[index].setDirection((byte) 2);
                }
                setState(index, 0);
            }
        } else if (GameCanvas.wasPressed(16400)) {
            if (sprites[index].direction == 2) {
                setState(index, 1);
            }
        } else if (GameCanvas.wasReleased(16400)) {
            sprites[index].timers[1] = 100;
        } else if (GameCanvas.wasPressed(32832)) {
            if (sprites[index].direction == 0) {
                setState(index, 1);
            }
        } else if (GameCanvas.wasReleased(32832)) {
            sprites[index].timers[1] = 100;
        }
        if (sprites[index].timers[1] < 100) {
            world.moveSprite(index, 0, sprites[index].direction == 0 ? 5 : -5, 0);
        } else if (sprites[index].timers[1] == 102) {
            setState(index, 4);
        }
        // When tile 6 support fails while tile 1 is hit, the walk stops, and a direction key held
        // toward the edge enters state 19.
        if (!world.hitsTile(index, 6, 0, 1) && world.hitsTile(index, 1, 0, 2)) {
            setState(index, 4);
            if (GameCanvas.wasPressed(32832) || GameCanvas.isHeld(32832)
                    || GameCanvas.isHeld(16400) || GameCanvas.wasPressed(16400)) {
                sprites[index].setDirection((byte) 2);
                setState(index, 19);
            }
        }
    }

    /**
     * A direction key either turns the player or, when already facing that way, starts a roll. A
     * jump key asks to stand up; any other frame only runs the edge test below.
     */
    private void updateCrouch(int index) {
        if (GameCanvas.wasPressed(16400)) {
            if (sprites[index].direction == 0) {
                sprites[index].setDirection((byte) 2);
                return;
            }
            setState(index, 3);
            return;
        }
        if (GameCanvas.wasPressed(32832)) {
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
                return;
            }
            setState(index, 3);
            return;
        }
        if (!GameCanvas.wasPressed(4100) && !GameCanvas.wasPressed(2)
                && !GameCanvas.wasPressed(8)) {
            if (!world.hitsTile(index, 6, 0, 1) && world.hitsTile(index, 1, 0, 2)) {
                setState(index, 2);
                if (GameCanvas.wasPressed(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(16400)
                        && sprites[index].direction == 2
                        || GameCanvas.wasPressed(16400)
                        && sprites[index].direction == 2
                        || GameCanvas.wasPressed(8448)) {
                    sprites[index].setDirection((byte) 2);
                    setState(index, 19);
                }
            }
            return;
        }
        // Tries the tall box to check for headroom; if it hits tile 1, the short box is restored
        // and the crouch continues.
        sprites[index].setHitbox(1, 1, 5, 0, 15, 55);
        if (!world.hitsTile(index, 1, 0, 1)) {
            setState(index, 4);
            return;
        }
        sprites[index].setHitbox(1, 1, 5, 25, 15, 30);
    }

    /**
     * Rolls 11 px per frame and returns to crouching when the animation ends or tile 6 support is
     * lost.
     */
    private void updateRoll(int index) {
        world.moveSprite(index, 0, sprites[index].direction == 0 ? 11 : -11, 0);
        if (sprites[index].advance()) {
            setState(index, 2);
        }
        if (!world.hitsTile(index, 6, 0, 1)) {
            setState(index, 2);
            if (world.hitsTile(index, 1, 0, 2) && (GameCanvas.wasPressed(32832)
                    && sprites[index].direction == 0
                    || GameCanvas.isHeld(32832)
                    && sprites[index].direction == 0
                    || GameCanvas.isHeld(16400)
                    && sprites[index].direction == 2
                    || GameCanvas.wasPressed(16400)
                    && sprites[index].direction == 2)) {
                sprites[index].setDirection((byte) 2);
                setState(index, 19);
            }
        }
    }

    /**
     * State 4 takes new input: keys 2 and 8 jump, each first adjusting facing through
     * setDirection; 4100 jumps without turning; direction keys walk, 8448 crouches and 262176
     * attacks. Every jump sets vertSpeed to -1600, which updateFall later continues from, and
     * jumpDx to 8 toward the facing side.
     */
    private void updateStand(int index) {
        if (!world.hitsTile(index, 6, 0, 1)
                && world.hitsTile(index, 1, 0, 2)
                && (GameCanvas.wasPressed(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(16400)
                        && sprites[index].direction == 2 || GameCanvas
                            .wasPressed(16400) && sprites[index].direction == 2)) {
            setState(index, 19);
            sprites[index].setDirection((byte) 2);
            return;
        }
        if (GameCanvas.wasPressed(2)) {
            if (sprites[index].direction == 0) {
                sprites[index].setDirection((byte) 2);
            }
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(8)) {
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
            }
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(4100)) {
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(16400)
                || GameCanvas.isHeld(16400)) {
            if (sprites[index].direction == 0) {
                sprites[index].setDirection((byte) 2);
            }
            setState(index, 0);
        } else if (GameCanvas.wasPressed(32832)
                || GameCanvas.isHeld(32832)) {
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
            }
            setState(index, 0);
        } else if (GameCanvas.wasPressed(8448)) {
            setState(index, 2);
        } else if (GameCanvas.wasPressed(262176)) {
            setState(index, 6);
        }
        sprites[index].clearMotion();
    }

    /**
     * Offers the same choices as updateStand, but held keys also count, so a held jump key jumps
     * again as soon as the player enters this state.
     */
    private void updateAirControl(int index) {
        if (!world.hitsTile(index, 6, 0, 1)
                && world.hitsTile(index, 1, 0, 2)
                && (GameCanvas.wasPressed(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(32832)
                        && sprites[index].direction == 0
                        || GameCanvas.isHeld(16400)
                        && sprites[index].direction == 2 || GameCanvas
                            .wasPressed(16400) && sprites[index].direction == 2)) {
            setState(index, 19);
            sprites[index].setDirection((byte) 2);
            return;
        }
        if (GameCanvas.wasPressed(2) || GameCanvas.isHeld(2)) {
            if (sprites[index].direction == 0) {
                sprites[index].setDirection((byte) 2);
            }
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(8) || GameCanvas.isHeld(8)) {
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
            }
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(4100)
                || GameCanvas.isHeld(4100)) {
            sprites[index].vertSpeed = -1600;
            setState(index, 14);
            jumpDx = sprites[index].direction == 0 ? 8 : -8;
        } else if (GameCanvas.wasPressed(16400)
                || GameCanvas.isHeld(16400)) {
            if (sprites[index].direction == 0) {
                sprites[index].setDirection((byte) 2);
            }
            setState(index, 0);
        } else if (GameCanvas.wasPressed(32832)
                || GameCanvas.isHeld(32832)) {
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
            }
            setState(index, 0);
        } else if (GameCanvas.wasPressed(8448)) {
            setState(index, 2);
        } else if (GameCanvas.wasPressed(262176)) {
            setState(index, 6);
        }
        sprites[index].clearMotion();
    }

    /**
     * Hurt state 5 only leaves on input: a direction key walks and 8448 crouches; otherwise the
     * player stays.
     */
    private void updateHurt(int index) {
        sprites[index].clearMotion();
        if (!GameCanvas.wasPressed(16400) && !GameCanvas.isHeld(16400)) {
            if (!GameCanvas.wasPressed(32832) && !GameCanvas.isHeld(32832)) {
                if (GameCanvas.wasPressed(8448)) {
                    setState(index, 2);
                }
                return;
            }
            if (sprites[index].direction == 2) {
                sprites[index].setDirection((byte) 2);
            }
            setState(index, 0);
            return;
        }
        if (sprites[index].direction == 0) {
            sprites[index].setDirection((byte) 2);
        }
        setState(index, 0);
    }

    private void updateJump(int index) {
        // Each rising frame also moves jumpDx sideways; when the animation ends the player falls
        // if there is no tile 3 underneath and stands otherwise, and updateStepUp still runs after
        // that.
        world.moveSprite(index, 0, jumpDx, 0);
        // jumpRise is indexed by animation frame, so state 14's animation must not exceed six
        // frames. The total rise is 52 px.
        world.moveSprite(index, 0, 0, -jumpRise[sprites[index].animFrame]);
        if (sprites[index].advance()) {
            if (!world.hitsTile(index, 3, 0, 1)) {
                setState(index, 17);
                return;
            }
            setState(index, 4);
        }
        updateStepUp(index);
    }

    /**
     * When the attack animation ends, the skill queued during the combo window starts, or the
     * player stands if none was queued.
     */
    private void updateAttack(int index) {
        if (sprites[index].advance()) {
            if (queuedSkill != -1) {
                setState(index, queuedSkill);
            } else {
                setState(index, 4);
            }
        }
        if ((sprites[index].animFrame == 3 || sprites[index].animFrame == 5)
                && sprites[index].direction != effectSprites[1].direction) {
            effectSprites[1].setDirection((byte) 2);
        }
    }

    /**
     * State 15 moves on to state 7 at its end without clearing queuedSkill, so nothing new can be
     * queued until updateHeroic clears it. Frames 3 and 5 switch on the attack effect.
     */
    private void updateSkillSpecial(int index) {
        if (sprites[index].advance()) {
            setState(index, 7);
        }
        if (sprites[index].animFrame == 3 || sprites[index].animFrame == 5) {
            effectSprites[1].active = true;
            if (sprites[index].direction != effectSprites[1].direction) {
                effectSprites[1].setDirection((byte) 2);
            }
        }
        if (sprites[index].animFrame == 3 || sprites[index].animFrame == 5) {
            effectSprites[1].active = true;
            if (sprites[index].direction != effectSprites[1].direction) {
                effectSprites[1].setDirection((byte) 2);
            }
        }
    }

    /**
     * When the dash ends the player stands and the queue is cleared; frames 3 and 5 show the
     * attack effect.
     */
    private void updateSkillDash(int index) {
        if (sprites[index].advance()) {
            setState(index, 4);
            queuedSkill = -1;
        }
        if (sprites[index].animFrame == 3 || sprites[index].animFrame == 5) {
            effectSprites[1].active = true;
            if (sprites[index].direction != effectSprites[1].direction) {
                effectSprites[1].setDirection((byte) 2);
            }
        }
    }

    /**
     * If a closing transition ended in blackout, this starts the opening one (type 1) so the
     * screen clears; the skill queue is cleared as the player stands.
     */
    private void updateHeroic(int index) {
        if (sprites[index].advance()) {
            queuedSkill = -1;
            setState(index, 4);
            if (blackout) {
                transitionActive = true;
                blackout = false;
            }
            transitionType = 1;
            transitionTimer = 0;
        }
        if (sprites[index].animFrame == 3 || sprites[index].animFrame == 5) {
            effectSprites[1].active = true;
            if (sprites[index].direction != effectSprites[1].direction) {
                effectSprites[1].setDirection((byte) 2);
            }
        }
    }

    /**
     * Holds health at 0 and sinks 5 px per frame. Each finished animation costs one life; with
     * lives left, the player falls back in with full health and respawnTimer at 0, which starts
     * the grace period. At zero lives the SMS prompt of type 1 opens; its reward adds three lives
     * and its failure returns to scene 2.
     */
    private void updateDeath(int index) {
        sprites[index].attrs[2] = 0;
        sprites[index].collidable = false;
        world.moveSprite(index, 0, 0, 5);
        if (sprites[index].advance()) {
            deathCount++;
            lives--;
            if (lives > 0) {
                respawnTimer = 0;
                setState(index, 17);
                sprites[index].attrs[2] = 41 + GameCanvas.hpBonus;
                sprites[index].collidable = true;
                return;
            }
            lives = 0;
            respawnTimer = 0;
            showSmsPrompt(1);
        }
    }

    /**
     * Drains 1 health per frame, or 2 on the last stage, until the animation ends and the player
     * enters state 13; the check in updatePlayer turns health at or below 0 into death first.
     */
    private void updateDying(int index) {
        if (stage == stageMaps.length - 1) {
            sprites[index].attrs[2] -= 2;
        } else {
            sprites[index].attrs[2]--;
        }
        if (sprites[index].advance()) {
            setState(index, 13);
        }
    }

    private void updateChargeLeap(int index) {
        // Waits for 4100 to start the leap or 8448 to drop. The drop writes attrs[1] and the
        // animation directly instead of calling setState, so timers[1], the hitbox and the
        // map-view and transition flags keep their values.
        if (!leapStarted) {
            if (GameCanvas.wasPressed(4100)) {
                leapStarted = true;
            } else if (GameCanvas.wasPressed(8448)) {
                world.moveSprite(index, 0, 0, 5);
                sprites[index].attrs[1] = 17;
                sprites[index].setAnim(sprites[index].attrs[1], 0);
                jumpDx = 0;
            }
        }
        if (leapStarted) {
            if (sprites[index].advance()) {
                leapStarted = false;
                // After the leap, the player sinks 4 px at a time until it collides, then
                // crouches.
                while (!world.collides(index, 3, 1, -1, 0, 1)) {
                    world.moveSprite(index, 0, 0, 4);
                }
                setState(index, 2);
            }
            // The offsets are read after advance, so the pair belongs to the frame that has just
            // begun.
            world.moveSprite(index, 0, 0,
                    leapOffsets[sprites[index].animFrame * 2 + 1]);
            world.moveSprite(index,
                    0,
                    sprites[index].direction == 0 ? leapOffsets[sprites[index].animFrame * 2]
                            : -leapOffsets[sprites[index].animFrame * 2], 0);
        }
    }

    /**
     * Drains health like updateDying, 1 per frame or 2 on the last stage, and leaves to state 13
     * at the end of the animation.
     */
    private void updateBurnout(int index) {
        if (stage == stageMaps.length - 1) {
            sprites[index].attrs[2] -= 2;
        } else {
            sprites[index].attrs[2]--;
        }
        if (sprites[index].advance()) {
            setState(index, 13);
        }
    }

    /**
     * Moves by the playerMotion step for state 12 and the current frame, mirrored by facing; at
     * the end the queue is cleared and the player stands.
     */
    private void updateSpecialMove(int index) {
        if (sprites[index].advance()) {
            queuedSkill = -1;
            setState(index, 4);
        }
        if (sprites[index].animFrame == 3 || sprites[index].animFrame == 5) {
            effectSprites[1].active = true;
        }
        world.moveSprite(index, 0,
                sprites[index].direction == 0 ? playerMotion[sprites[index].attrs[1]][sprites[index].animFrame][0]
                        : -playerMotion[sprites[index].attrs[1]][sprites[index].animFrame][0],
                playerMotion[sprites[index].attrs[1]][sprites[index].animFrame][1]);
    }

    private void updateFall(int index) {
        // The fall animation advances once on its first frame, then holds in the air until
        // landing.
        if (sprites[index].timers[1] == 0) {
            sprites[index].advance();
        }
        sprites[index].timers[1]++;
        // Gravity adds 800 per frame up to 16000, and the move is vertSpeed / 256 px. After a
        // jump's -1600 the first frame gives -800 / 256 = -3 (still rising), the next 0, then 3, 6
        // and so on, up to 16000 / 256 = 62 px per frame.
        if (sprites[index].vertSpeed < 16000) {
            sprites[index].vertSpeed += 800;
        }
        // A true result is treated as blocked, which ends the vertical speed.
        if (world.moveSprite(index, 0, 0, sprites[index].vertSpeed / 256)) {
            sprites[index].vertSpeed = 0;
        }
        world.moveSprite(index, 0, jumpDx, 0);
        // On landing the sideways drift stops, and the rest of the fall animation plays before the
        // player stands.
        if (world.collides(index, 3, 2, 2, 0, 1)) {
            jumpDx = 0;
            if (sprites[index].advance()) {
                setState(index, 4);
            }
        }
        updateStepUp(index);
    }

    private void updateRecovery(int index) {
        // Moves out by dx, applies dy, then moves back by dx, so the sideways step only shifts
        // where the vertical move happens; facing direction 0 on frame 1 gives -20, then 46 down,
        // then +20.
        world.moveSprite(index, 0,
                sprites[index].direction == 0 ? recoveryOffsets[sprites[index].animFrame * 2]
                        : -recoveryOffsets[sprites[index].animFrame * 2], 0);
        world.moveSprite(index, 0, 0, recoveryOffsets[sprites[index].animFrame * 2 + 1]);
        world.moveSprite(index, 0,
                sprites[index].direction == 0 ? -recoveryOffsets[sprites[index].animFrame * 2]
                        : recoveryOffsets[sprites[index].animFrame * 2], 0);
        if (sprites[index].advance()) {
            updateStepUp(index);
        }
    }

    /**
     * Runs 11 px per frame; when the animation ends, the player stands, then goes back to running
     * if a direction key is held.
     */
    private void updateRun(int index) {
        if (sprites[index].advance()) {
            setState(index, 4);
            if (!GameCanvas.wasPressed(16400) && !GameCanvas.isHeld(16400)) {
                if (GameCanvas.wasPressed(32832) || GameCanvas.isHeld(32832)) {
                    if (sprites[index].direction == 2) {
                        sprites[index].setDirection((byte) 2);
                    }
                    setState(index, 1);
                }
            } else {
                if (sprites[index].direction == 0) {
                    sprites[index].setDirection((byte) 2);
                }
                setState(index, 1);
            }
        }
        world.moveSprite(index, 0, sprites[index].direction == 0 ? 11 : -11, 0);
        // The attack key, or contact with sprite 1, turns the run into the special move (12).
        if (GameCanvas.wasPressed(262176) || findTouchingEnemy(1) != -1) {
            setState(index, 12);
        }
        if (!world.hitsTile(index, 6, 0, 1)) {
            setState(index, 4);
            if (world.hitsTile(index, 1, 0, 2) && (GameCanvas.wasPressed(32832) && sprites[index].direction == 0
                    || GameCanvas.isHeld(32832) && sprites[index].direction == 0
                    || GameCanvas.isHeld(16400) && sprites[index].direction == 2
                    || GameCanvas.wasPressed(16400) && sprites[index].direction == 2)) {
                sprites[index].setDirection((byte) 2);
                setState(index, 19);
            }
        }
    }

    /**
     * When tile 4 is hit ahead, the player is pushed 16 px toward the facing side. If that move
     * reports blocked, the player rises 15 px and sinks 1 px at a time until tile 5 is hit, then
     * enters state 18; after 60 steps without tile 5 it jumps (14) instead.
     */
    private void updateStepUp(int index) {
        if (world.hitsTile(index, 4, 0, 2)) {
            if (sprites[index].direction == 0) {
                if (world.moveSprite(index, 0, 16, 0)) {
                    world.moveSprite(index, 0, 0, -15);
                    int steps = 0;
                    while (!world.hitsTile(index, 5, 0, 2)) {
                        world.moveSprite(index, 0, 0, 1);
                        if (++steps > 60) {
                            setState(index, 14);
                            return;
                        }
                    }
                    setState(index, 18);
                    return;
                }
            } else if (world.moveSprite(index, 0, -16, 0)) {
                world.moveSprite(index, 0, 0, -15);
                int steps = 0;
                while (!world.hitsTile(index, 5, 0, 2)) {
                    sprites[index].moveBy(0, 1);
                    if (++steps > 60) {
                        setState(index, 14);
                        return;
                    }
                }
                setState(index, 18);
            }
        }
    }

    private void updateCamera() {
        // In map view, held direction keys scroll 8 px per frame; the 32832 branch is last, so its
        // return skips nothing.
        if (mapView) {
            if (GameCanvas.isHeld(4100)) {
                world.scrollView(0, 0, 0, -8);
            }
            if (GameCanvas.isHeld(8448)) {
                world.scrollView(0, 0, 0, 8);
            }
            if (GameCanvas.isHeld(16400)) {
                world.scrollView(0, 0, -8, 0);
            }
            if (GameCanvas.isHeld(32832)) {
                world.scrollView(0, 0, 8, 0);
                return;
            }
        } else {
            // The view eases toward a point 40 px ahead of the player: each frame closes a sixth
            // of the x gap and half of the y gap, truncated, so a 100-px gap moves 16 px and x
            // gaps under 6 px stay.
            int dx;
            if (sprites[playerIndex].direction == 0) {
                dx = sprites[playerIndex].centerX()
                        + 40
                        - (cameras[0].offsetX + (cameras[0].viewWidth >> 1));
            } else {
                dx = sprites[playerIndex].centerX()
                        - 40
                        - (cameras[0].offsetX + (cameras[0].viewWidth >> 1));
            }
            int dy = sprites[playerIndex].centerY()
                    - (cameras[0].offsetY + (cameras[0].viewHeight >> 1));
            world.scrollView(0, 0, dx / 6, dy / 2);
        }
    }

    /**
     * Enemy state machine on attrs[1]: 0 tryAttack, 1 updateApproach, 2 updateGrab, 3
     * updateDamageDealt, 4 updateRetreat, 5 updateStrike, 6 updateKnockback. Inactive enemies are
     * skipped entirely.
     */
    private void updateEnemy(int index) {
        if (!sprites[index].active) {
            return;
        }
        // Runs once per active enemy; the -1 check in queueSkill makes later calls in the same
        // frame do nothing, and with no active enemy nothing is queued.
        queueSkill();
        switch (sprites[index].attrs[1]) {
            case 0: {
                int speed = 0;
                // Sprite 1, when facing differently from the player, moves 4 px on even frames
                // only; every other case moves 6 px each frame.
                if (index == 1
                        && sprites[playerIndex].direction != sprites[index].direction) {
                    speed = 4;
                } else {
                    speed = 6;
                }
                if (GameCanvas.frameCount % (speed == 4 ? 2 : 1) == 0) {
                    tryAttack(index, speed);
                }
                // Body contact in states 0, 1 and 5 sends the player into state 7 and the enemy
                // into state 4 with collision off.
                if (CellSprite.overlaps(sprites[index], 1, sprites[playerIndex], 1)) {
                    sprites[playerIndex].setDirection((byte) 2);
                    setState(playerIndex, 7);
                    setState(index, 4);
                    sprites[index].collidable = false;
                    // attrs[2] = -1 marks the enemy for removal; updateRetreat and updateKnockback
                    // deactivate it once their counters reach 20.
                    sprites[index].attrs[2] = -1;
                    return;
                }
                break;
            }
            case 1:
                updateApproach(index);
                if (CellSprite.overlaps(sprites[index], 1, sprites[playerIndex], 1)) {
                    sprites[playerIndex].setDirection((byte) 2);
                    setState(playerIndex, 7);
                    setState(index, 4);
                    sprites[index].collidable = false;
                    sprites[index].attrs[2] = -1;
                    return;
                }
                break;
            case 2:
                updateGrab(index);
                return;
            case 3:
                updateDamageDealt(index);
                // Experience grows by expMultiplier for every frame an enemy spends in state 3;
                // ten frames at multiplier 2 give 20.
                GameCanvas.experience += GameCanvas.expMultiplier;
                return;
            case 4:
                updateRetreat(index);
                return;
            case 5:
                updateStrike(index);
                if (CellSprite.overlaps(sprites[index], 1, sprites[playerIndex], 1)) {
                    sprites[playerIndex].setDirection((byte) 2);
                    setState(playerIndex, 7);
                    setState(index, 4);
                    sprites[index].collidable = false;
                    sprites[index].attrs[2] = -1;
                    return;
                }
                break;
            case 6:
                updateKnockback(index);
                break;
            default:
                break;
        }
    }

    /**
     * timers[0] counts airborne frames: 10 px up for the first three, then 10 px down, with 9 px
     * per frame sideways by knockbackDir. After landing, timers[1] counts landed frames, and a
     * live enemy returns to state 5 at 13. timers[0] is cleared on each exit because setState only
     * clears timers[1].
     */
    private void updateKnockback(int index) {
        sprites[index].timers[0]++;
        world.moveSprite(index, 0, 0, sprites[index].timers[0] < 4 ? -10 : 10);
        if (world.collides(index, 3, 2, 2, 0, 1)) {
            // On the first landed frame, a flight longer than nine frames marks the enemy for
            // removal.
            if (sprites[index].timers[0] > 9 && sprites[index].timers[1] == 0) {
                sprites[index].attrs[2] = -1;
            }
            if (sprites[index].advance()) {
                sprites[index].collidable = true;
            }
            sprites[index].timers[1]++;
            if (sprites[index].attrs[2] < 0) {
                sprites[index].collidable = false;
                if (sprites[index].timers[1] == 20) {
                    sprites[index].active = false;
                    setState(index, 5);
                    sprites[index].timers[0] = 0;
                    return;
                }
            } else if (sprites[index].timers[1] == 13) {
                setState(index, 5);
                sprites[index].timers[0] = 0;
                return;
            }
        } else {
            world.moveSprite(index, 0, 9 * knockbackDir, 0);
        }
    }

    /**
     * Grab state 2: sound 2 plays on animation frame 1. Until two animations complete, a player
     * whose layer 1 touches the enemy's layer 7 is held in state 9 unless hurt (5). Enemies other
     * than sprite 2 move by enemyMotion and carry the player the same way when the two face each
     * other, and let go if the player falls (17).
     */
    private void updateGrab(int index) {
        if (sprites[index].animFrame == 1) {
            playSound(2);
        }
        if (sprites[index].timers[1] < 2) {
            // At each completed animation, contact restarts the grab animation; without contact
            // the player is released to state 13.
            if (sprites[index].advance()) {
                sprites[index].timers[1]++;
                if (world.touches(playerIndex, 1, index, 7, -1)) {
                    sprites[index].setAnim(2, 0);
                    if (sprites[index].attrs[1] == 9) {
                        setState(index, 5);
                        return;
                    }
                } else {
                    setState(playerIndex, 13);
                }
                return;
            }
            if (world.touches(playerIndex, 1, index, 7, -1) && sprites[playerIndex].attrs[1] != 5) {
                setState(playerIndex, 9);
            }
            if (index != 2) {
                world.moveSprite(index, 0,
                        sprites[index].direction == 0 ? enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0]
                                : -enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0],
                        enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][1]);
                world.moveSprite(playerIndex, 0,
                        sprites[playerIndex].direction != 0 ? enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0]
                                : -enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0], 0);
                if (sprites[playerIndex].attrs[1] == 17) {
                    setState(index, 5);
                    return;
                }
            }
        } else {
            // After two completed animations, the enemy returns to state 5 and the player is
            // released.
            setState(index, 5);
            setState(playerIndex, 13);
        }
    }

    /**
     * An attacking player touching the enemy puts it straight into the hit state. An enemy on
     * screen that faces the player and reaches it with its layer 7 box starts striking (5);
     * otherwise it walks on.
     */
    private void tryAttack(int index, int speed) {
        sprites[index].clearMotion();
        if (world.touches(playerIndex, 7, index, 1, -1)) {
            switch (sprites[playerIndex].attrs[1]) {
                case 6:
                case 7:
                case 12:
                case 15:
                case 16:
                    setState(index, 3);
                    return;
                default:
                    break;
            }
        }
        if (isNearPlayer(index) && isFacingPlayer(index)
                && world.touches(index, 7, playerIndex, 1, -1)) {
            setState(index, 5);
            return;
        }
        // When tile 6 support ahead fails, || skips the move and the enemy turns; otherwise it
        // turns only when the step is blocked. The 4 px drop each frame keeps it on the ground.
        if (!world.hitsTile(index, 6, 0, 1)
                || world.moveSprite(index, 0, sprites[index].direction == 0 ? speed : -speed, 0)) {
            sprites[index].setDirection((byte) 2);
        }
        world.moveSprite(index, 0, 0, 4);
    }

    /**
     * Moves by the enemyMotion step for the current frame; a live enemy goes back to state 5 after
     * five completed animations.
     */
    private void updateRetreat(int index) {
        if (sprites[index].advance()) {
            sprites[index].timers[1]++;
            if (sprites[index].attrs[2] < 0) {
                sprites[index].active = !sprites[index].active;
                sprites[index].collidable = false;
                if (sprites[index].timers[1] == 20) {
                    sprites[index].active = false;
                    setState(index, 5);
                }
            } else if (sprites[index].timers[1] == 5) {
                setState(index, 5);
            }
        }
        world.moveSprite(index, 0,
                sprites[index].direction == 0 ? enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0]
                        : -enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][0],
                enemyMotion[sprites[index].attrs[1]][sprites[index].animFrame][1]);
    }

    /**
     * While the player is in 7, 12, 15 or 16, the enemy is hit (3) at once. Otherwise, every third
     * frame it returns to striking unless the player is attacking in state 6.
     */
    private void updateApproach(int index) {
        switch (sprites[playerIndex].attrs[1]) {
            case 7:
            case 12:
            case 15:
            case 16:
                setState(index, 3);
                return;
            default:
                sprites[index].timers[1]++;
                if (sprites[index].timers[1] >= 3) {
                    if (sprites[playerIndex].attrs[1] != 6) {
                        setState(index, 5);
                    }
                    sprites[index].timers[1] = 0;
                }
                return;
        }
    }

    /**
     * timers[1] counts to 5. When the enemy is on screen and facing the player, the fifth frame
     * grabs if the player's layer 1 touches its layer 7, sending the player to 9 if both face the
     * same way and to 5 otherwise; without contact it walks off (0). Off screen or facing away,
     * the fifth frame also returns it to 0.
     */
    private void updateStrike(int index) {
        sprites[index].timers[1]++;
        if (isNearPlayer(index) && isFacingPlayer(index)) {
            // A player in state 6 on frames with remainder 6 to 9 mod 10, or in the air (14, 17,
            // 18), sends the enemy to state 1 on contact; the airborne states always end the
            // strike for this frame.
            switch (sprites[playerIndex].attrs[1]) {
                case 6:
                    if (GameCanvas.frameCount % 10 > 5
                            && world.touches(playerIndex, 7, index, 1, -1)) {
                        setState(index, 1);
                        return;
                    }
                    break;
                case 14:
                case 17:
                case 18:
                    if (world.touches(playerIndex, 7, index, 1, -1)) {
                        setState(index, 1);
                    }
                    return;
                default:
                    break;
            }
            if (sprites[index].timers[1] == 5) {
                sprites[index].timers[1] = 0;
                if (world.touches(playerIndex, 1, index, 7, -1)) {
                    setState(index, 2);
                    if (sprites[playerIndex].direction == sprites[index].direction) {
                        setState(playerIndex, 9);
                    } else {
                        setState(playerIndex, 5);
                    }
                } else {
                    setState(index, 0);
                }
            }
        } else if (sprites[index].timers[1] == 5) {
            sprites[index].timers[1] = 0;
            setState(index, 0);
        }
        // An attacking player in contact still puts the enemy in the hit state, whatever happened
        // above.
        if (world.touches(playerIndex, 7, index, 1, -1)) {
            switch (sprites[playerIndex].attrs[1]) {
                case 6:
                case 7:
                case 12:
                case 15:
                case 16:
                    setState(index, 3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs every frame an enemy is in state 3: it shows the attack effect and blood on that enemy
     * and plays sound 1, advancing the enemy's animation on odd frames only.
     */
    private void updateDamageDealt(int target) {
        effectSprites[1].active = true;
        playSound(1);
        bloodVisible = true;
        hitTarget = target;
        if ((GameCanvas.frameCount & 1) == 1) {
            sprites[target].advance();
        }
        world.touches(playerIndex, 7, target, 1, -1);
        if (target == 2) {
            // At level 0, sprite 2 loses 1 point per frame and the others 2; at level 5 they lose
            // 6 and 12.
            sprites[target].attrs[2] -= levelDamage[GameCanvas.level];
        } else {
            sprites[target].attrs[2] -= levelDamage[GameCanvas.level] * 2;
        }
        // While the player stays in an attack state, the enemy stays in state 3 and keeps losing
        // health. Afterwards, one under 20 health facing the same way as the player gets a
        // setDirection call, then sprite 2 retreats (4) and the others are knocked back (6).
        switch (sprites[playerIndex].attrs[1]) {
            case 6:
            case 7:
            case 12:
            case 15:
            case 16:
                return;
            default:
                if (sprites[target].attrs[2] < 20 && sprites[target].direction != sprites[playerIndex].direction) {
                    sprites[target].setDirection((byte) 2);
                }
                if (target == 2) {
                    setState(target, 4);
                } else {
                    setState(target, 6);
                }
                knockbackDir = sprites[target].posX - sprites[playerIndex].posX > 0 ? 1 : -1;
                return;
        }
    }

    /**
     * 判断敌人、boss面向主角
     */
    private boolean isFacingPlayer(int index) {
        // Direction 0 faces increasing x; the result is true when the player is on the facing side
        // and less than 40 px away vertically.
        if (sprites[index].direction == 0) {
            if (Math.abs(sprites[index].posY - sprites[playerIndex].posY) < 40
                    && sprites[index].posX - sprites[playerIndex].posX < 0) {
                return true;
            }
            return false;
        }
        if (Math.abs(sprites[index].posY - sprites[playerIndex].posY) < 40
                && sprites[index].posX - sprites[playerIndex].posX > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断角色是否在屏幕范围内
     */
    private boolean isNearPlayer(int index) {
        // True when the sprite's centre is within half a screen of the camera centre on both axes.
        if (Math.abs(sprites[index].centerX() - cameras[0].getCenterX()) < GameCanvas.screenWidth >> 1
                && Math.abs(sprites[index].centerY() - cameras[0].getCenterY()) < GameCanvas.screenHeight >> 1) {
            return true;
        }
        return false;
    }

    private void drawHud(Graphics graphics) {
        // Negative health draws as 0, so the bar never runs left of x 41.
        int playerHealth = sprites[playerIndex].attrs[2] > 0 ? sprites[playerIndex].attrs[2] : 0;
        switch (GameCanvas.hpBonus) {
            case 0:
                // 状态栏
                statusBar1.drawRegion(graphics, 0, 0, 0);
                break;
            case 19:
                statusBar2.drawRegion(graphics, 0, 0, 0);
                break;
            case 38:
                statusBar3.drawRegion(graphics, 0, 0, 0);
                break;
            default:
                break;
        }
        if (playerHealth > 0) {
            // Health at 20 or less flashes between red and white on alternate frames; the 2-px
            // line gains one pixel per point, so 41 health reaches x 82.
            graphics.setColor(playerHealth > 20 ? 16711680 : GameCanvas.frameCount % 2 == 0 ? 16711680 : 16777215);
            graphics.drawLine(41, 12, 41 + playerHealth, 12);
            graphics.setColor(playerHealth > 20 ? 13500416 : GameCanvas.frameCount % 2 == 0 ? 16711680 : 16777212);
            graphics.drawLine(41, 13, 41 + playerHealth, 13);
            graphics.drawLine(41, 12, 41, 13);
        }
        // Each enemy that is on screen, active and touched by the player's layer 7 box draws its
        // bar in the same place at the bottom of the screen.
        for (int i = 1; i < 4; i++) {
            int enemyHealth = sprites[i].attrs[2] > 0 ? sprites[i].attrs[2] : 0;
            if (isNearPlayer(i) && sprites[i].active && findTouchingEnemy(i) != -1) {
                // 底部敌人血条
                int barY = GameCanvas.screenHeight - bloodAnims[0].getRegionHeight(0);
                bloodAnims[0].drawRegion(graphics, 0, 0, barY);
                bloodAnims[1].drawRegion(graphics, i == 2 ? 1 : 0, 66, barY + 3);
                if (enemyHealth > 0) {
                    graphics.setColor(enemyHealth > 20 ? 16711680
                            : GameCanvas.frameCount % 2 == 0 ? 16711680
                                    : 16777215);
                    // The length is health / (enemyMaxHp / 54), so full health is 54 px on every
                    // stage; on stage 2, 432 / 8 = 54.
                    graphics.drawLine(5, barY + 19, 5 + enemyHealth
                            / (enemyMaxHp / 54), barY + 19);
                    graphics.setColor(enemyHealth > 20 ? 13500416
                            : GameCanvas.frameCount % 2 == 0 ? 16711680
                                    : 16777212);
                    graphics.drawLine(5, barY + 20, 5 + enemyHealth
                            / (enemyMaxHp / 54), barY + 20);
                    graphics.drawLine(5, barY + 19, 6, barY + 20);
                }
            }
        }
        // The combo window shows number region 4, and a queued skill shows a region beside it (7 →
        // 7, 15 → 3, 12 → 5, otherwise 1).
        if (comboWindow) {
            numberSheet.drawRegion(graphics, 4, 43, 20);
        }
        if (queuedSkill != -1) {
            numberSheet.drawRegion(graphics, queuedSkill == 7 ? 7
                    : queuedSkill == 15 ? 3
                            : queuedSkill == 12 ? 5
                                    : 1, 61, 20);
        }
        drawLevelInfo(graphics);
    }

    /**
     * Every state change restarts timers[1] and starts the animation at frame 0. For the player,
     * states 2 and 3 use the short hitbox and all other states use the tall one; updateCrouch relies
     * on this same pair.
     */
    private void setState(int index, int state) {
        sprites[index].timers[1] = 0;
        sprites[index].attrs[1] = state;
        sprites[index].setAnim(state, 0);
        if (index == playerIndex && (state == 2 || state == 3)) {
            sprites[index].setHitbox(1, 1, 5, 25, 15, 30);
            return;
        }
        if (index == playerIndex) {
            // Any player state change other than to 2 or 3 leaves the map view.
            mapView = false;
            sprites[index].setHitbox(1, 1, 5, 0, 15, 55);
            if (state == 15) {
                // Entering state 15 while touching any enemy starts a closing transition (type 2),
                // which freezes player input until the screen is black.
                if (findTouchingEnemy(1) != -1 || findTouchingEnemy(2) != -1 || findTouchingEnemy(3) != -1) {
                    transitionActive = true;
                    transitionType = 2;
                    return;
                }
            } else {
                // Any other player state cancels a running transition.
                transitionActive = false;
            }
        }
    }

    private void updateSkillEffect() {
        // Places the attack effect 42 px to the right when the player faces direction 0 and 32 px
        // to the left otherwise, 11 px above; when its animation ends it switches off and rewinds,
        // so each activation plays once.
        effectSprites[1].setPosition(sprites[playerIndex].posX + (sprites[playerIndex].direction == 0 ? 42 : -32), sprites[playerIndex].posY - 11);
        if (effectSprites[1].advance()) {
            effectSprites[1].active = false;
            effectSprites[1].setAnim(0, 0);
        }
    }

    /**
     * 雨粒子
     */
    private void updateRain() {
        for (int i = splashXs.length - 1; i >= 0; i--) {
            if (splashXs[i] > 0) {
                splashXs[i] = -splashXs[i];
            } else {
                splashXs = AssetLoader.resizeArray(splashXs, i, -1);
                splashYs = AssetLoader.resizeArray(splashYs, i, -1);
            }
        }
        // Drops move 30 px left and 40 px down per frame; one starting at y 10 reaches 250 ≥ 248
        // on its sixth step and turns into a splash at y 144 plus randomInt(3, 10).
        for (int i = rainXs.length - 1; i >= 0; i--) {
            rainXs[i] -= 30;
            rainYs[i] += 40;
            if (rainYs[i] >= 248) {
                int length = splashXs.length;
                splashXs = AssetLoader.resizeArray(splashXs, length, 1);
                splashYs = AssetLoader.resizeArray(splashYs, length, 1);
                splashXs[length] = rainXs[i];
                splashYs[length] = 144 + AssetLoader.randomInt(3, 10);
                rainXs = AssetLoader.resizeArray(rainXs, i, -1);
                rainYs = AssetLoader.resizeArray(rainYs, i, -1);
            }
        }
        // Four new drops start each frame at random x up to 284 and y up to 20, whether or not the
        // stage draws rain.
        int length = rainXs.length;
        rainXs = AssetLoader.resizeArray(rainXs, length, 4);
        rainYs = AssetLoader.resizeArray(rainYs, length, 4);
        for (int i = 0; i < 4; i++) {
            rainXs[length + i] = AssetLoader.randomInt(0, 284);
            rainYs[length + i] = AssetLoader.randomInt(0, 20);
        }
    }

    private void drawRain(Graphics graphics) {
        graphics.setColor(10526138);
        for (int i = rainXs.length - 1; i >= 0; i--) {
            graphics.drawLine(GameCanvas.originX + rainXs[i], GameCanvas.originY + 30 + rainYs[i], GameCanvas.originX + rainXs[i] + 5,
                    GameCanvas.originY + 30 + rainYs[i] - 5);
        }
        for (int i = splashXs.length - 1; i >= 0; i--) {
            int startX;
            int offset;
            if (splashXs[i] > 0) {
                startX = splashXs[i];
                offset = 1;
            } else {
                startX = -splashXs[i];
                offset = 2;
            }
            graphics.drawArc(GameCanvas.originX + (startX - offset), GameCanvas.originY + 115 - cameras[0].offsetY
                    + splashYs[i], splashXs[i] > 0 ? 3 : 5, 2, 0, 360);
        }
    }

    /**
     * Each step moves the black half-screen bars by (screenHeight / 2) >> 3; on a 320-px screen
     * that is 20 px. Opening starts with both bars covering the screen and ends at step 8, fully
     * off screen. Closing starts with both off screen, ends at step 9 and sets blackout.
     */
    private void drawTransition(Graphics graphics) {
        if (transitionActive) {
            GameCanvas.resetClip();
            graphics.setColor(0);
            switch (transitionType) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 9:
                    graphics.fillRect(0, -(transitionTimer * (GameCanvas.screenHeight >> 1 >> 3)),
                            GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
                    graphics.fillRect(0, (GameCanvas.screenHeight >> 1) + transitionTimer
                            * (GameCanvas.screenHeight >> 1 >> 3), GameCanvas.screenWidth,
                            GameCanvas.screenHeight >> 1);
                    if (transitionTimer << 1 >= 16) {
                        transitionActive = false;
                    }
                    break;
                case 2:
                case 4:
                case 6:
                case 8:
                case 10:
                    graphics.fillRect(0, -((8 - transitionTimer) * (GameCanvas.screenHeight >> 1 >> 3)),
                            GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
                    graphics.fillRect(0, (GameCanvas.screenHeight >> 1) + (8 - transitionTimer)
                            * (GameCanvas.screenHeight >> 1 >> 3), GameCanvas.screenWidth,
                            GameCanvas.screenHeight >> 1);
                    if (transitionTimer << 1 > 16) {
                        transitionActive = false;
                        blackout = true;
                        AssetLoader.log("curTransitionTimer = " + transitionTimer);
                    }
                    break;
                default:
                    break;
            }
            transitionTimer++;
        } else {
            transitionTimer = 0;
        }
        if (blackout) {
            GameCanvas.fillScreen(0);
        }
    }

    /**
     * Cycles through ten blood frames at the hit enemy's position, offset by -11 and -9, and hides
     * the effect once the frame wraps to 0; repeated hits keep restarting it.
     */
    private void drawBloodEffect(Graphics graphics, int index) {
        if (bloodVisible) {
            bloodSheet.drawRegion(graphics, bloodFrame % 10, sprites[index].posX - cameras[0].offsetX - 11,
                    sprites[index].posY - cameras[0].offsetY - 9);
            bloodFrame = (bloodFrame + 1) % 10;
            if (bloodFrame == 0) {
                bloodVisible = false;
            }
        }
    }

    /**
     * Map 0 has no trap sprites. A ready trap that the player touches stores its y in attrs[0] as
     * the landing line and jumps 96 px up and left; it then moves 10 px down and right per frame,
     * so it lands after ten moves.
     */
    private void updateTraps() {
        if (stageMaps[stage] == 0) {
            return;
        }
        for (int i = trapSprites.length - 1; i >= 0; i--) {
            if (trapSprites[i].enabled && trapSprites[i].collidable) {
                if (trapSprites[i].active) {
                    // Landing plays sound 0 and shows animation 1, and hitting the player first
                    // sends the player to state 9; either way the trap stops being collidable and
                    // is skipped from then on.
                    if (trapSprites[i].posY >= trapSprites[i].attrs[0]) {
                        // 打到地面
                        playSound(0);
                        trapSprites[i].setAnim(1, 0);
                        trapSprites[i].collidable = false;
                        trapSprites[i].attrs[1] = 0;
                    } else {
                        trapSprites[i].attrs[1] = 2;
                        trapSprites[i].moveBy(8 + trapSprites[i].attrs[1], 8 + trapSprites[i].attrs[1]);
                        if (CellSprite.overlaps(sprites[playerIndex], 1, trapSprites[i], 1)) {
                            setState(playerIndex, 9);
                            trapSprites[i].collidable = false;
                            trapSprites[i].active = false;
                            trapSprites[i].attrs[1] = 0;
                        }
                    }
                } else if (CellSprite.overlaps(sprites[playerIndex], 1, trapSprites[i], 1)) {
                    trapSprites[i].active = true;
                    trapSprites[i].attrs[0] = trapSprites[i].posY;
                    trapSprites[i].setPosition(trapSprites[i].posX - 96, trapSprites[i].posY - 96);
                }
            }
        }
    }

    private void updateDoors() {
        for (int i = doorSprites.length - 1; i >= 0; i--) {
            // A door becomes active while sprite 1 is off screen and the door sits well inside the
            // view: with a 240 × 320 view and a 32 × 64 door, within (240 - 32 - 16) >> 1 = 96 px
            // horizontally and (320 - 64 - 16) >> 1 = 120 px vertically of the centre.
            if (!isNearPlayer(1) && doorSprites[i].enabled
                    && Math.abs(doorSprites[i].centerY() - cameras[0].getCenterY()) < cameras[0].viewHeight
                    - doorSprites[i].height - 16 >> 1
                    && Math.abs(doorSprites[i].centerX() - cameras[0].getCenterX()) < cameras[0].viewWidth
                    - doorSprites[i].width - 16 >> 1) {
                doorSprites[i].active = true;
            }
            // While the player stands in a door's box, narrowed by 15 px horizontally, the whole
            // scan stops for this frame. Doors later in the backwards loop are not stepped. atDoor
            // tells whether that door is the stage's exit door.
            if (doorSprites[i].active && Math.abs(doorSprites[i].centerX() - sprites[playerIndex].centerX()) < (doorSprites[i].width + sprites[playerIndex].width >> 1) - 15
                    && Math.abs(doorSprites[i].centerY() - sprites[playerIndex].centerY()) < doorSprites[i].height + sprites[playerIndex].height >> 1) {
                atDoor = doorSprites[i].posX == exitDoorCells[stage][0] * 16 && doorSprites[i].posY == exitDoorCells[stage][1] * 16;
                return;
            }
            atDoor = false;
            // 出口门不刷怪
            if (doorSprites[i].active && (doorSprites[i].posX - exitDoorCells[stage][0] * 16 != 0
                    || doorSprites[i].posY - exitDoorCells[stage][1] * 16 != 0)) {
                // Counts frames for each active door other than the exit: at 3 it tries to spawn
                // sprite 1, at 6 it may close, and higher counts do nothing.
                doorSprites[i].stepCounter++;
                switch (doorSprites[i].stepCounter) {
                    case 3:
                        if (!isNearPlayer(1) && !atDoor) {
                            if (sprites[1].posX - sprites[playerIndex].posX > 0 && sprites[1].direction == 0) {
                                sprites[1].setDirection((byte) 2);
                            }
                            if (sprites[1].posX - sprites[playerIndex].posX < 0 && sprites[1].direction == 2) {
                                sprites[1].setDirection((byte) 2);
                            }
                            // Sprite 1 is placed at the door with full health in state 5, after
                            // setDirection calls for whichever case has it facing away from the
                            // player along x.
                            setState(1, 5);
                            sprites[1].attrs[2] = enemyMaxHp;
                            sprites[1].collidable = true;
                            sprites[1].setPosition(doorSprites[i].posX, doorSprites[i].posY);
                            int steps = 0;
                            // A spawn that overlaps the player, sprite 2 or sprite 3 is switched
                            // off again, yet the door's count still reaches the closing step at 6.
                            if (CellSprite.overlaps(sprites[playerIndex], 1, sprites[1], 1)) {
                                sprites[1].collidable = false;
                                sprites[1].active = false;
                                break;
                            }
                            if (CellSprite.overlaps(sprites[2], 1, sprites[1], 1)) {
                                sprites[1].collidable = false;
                                sprites[1].active = false;
                                break;
                            }
                            if (CellSprite.overlaps(sprites[3], 1, sprites[1], 1)) {
                                sprites[1].collidable = false;
                                sprites[1].active = false;
                                break;
                            }
                            sprites[1].active = true;
                            // Lowers sprite 1 one pixel at a time, at most 41 times, until it
                            // stands on tile 3.
                            do {
                                if (world.hitsTile(1, 3, 0, 1)) {
                                    break;
                                }
                                world.moveSprite(1, 0, 0, 1);
                            } while (++steps <= 40);
                            break;
                        }
                        // With sprite 1 on screen, the count restarts and the scan ends for this
                        // frame, so the door waits until that enemy leaves the view.
                        doorSprites[i].stepCounter = 0;
                        return;
                    case 6:
                        // At 6, doors on stages other than 0 close after one use. On stage 0 only
                        // doors whose index is above openDoorCount close, and showProgress raises that
                        // count to at least stageMaps.length.
                        if (stage != 0) {
                            doorSprites[i].enabled = false;
                            doorSprites[i].active = false;
                            break;
                        }
                        if (i > openDoorCount) {
                            doorSprites[i].enabled = false;
                            doorSprites[i].active = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * In the standing state, key 1024 at the exit door ends the stage (phase 3); at the secret
     * spot it does the same and also clears invincibility. A true result makes updatePlayer skip
     * the rest of the frame.
     */
    private boolean handleExitInput() {
        if (atDoor && sprites[playerIndex].attrs[1] == 4 && GameCanvas.wasPressed(1024)) {
            setPhase(3);
            return true;
        }
        if (secretSpot && sprites[playerIndex].attrs[1] == 4 && GameCanvas.wasPressed(1024)) {
            setPhase(3);
            GameCanvas.invincible = false;
            return true;
        }
        return false;
    }

    /**
     * Moves the floor sprite to each bonus cell, starting from the last. The first cell whose box
     * overlaps the active board ends the scan, and it kills the player (state 8) if the player is
     * collidable, overlaps the floor's layer 0 box, is past the 150-frame grace and is not
     * invincible. It runs before checkCoinCollision, so it sees the board where the previous frame
     * left it.
     */
    private void checkItemPickup(int index) {
        projectiles[0].clearMotion();
        for (int i = bonusXs.length - 1; i >= 0; i--) {
            projectiles[0].setPosition(bonusXs[i], bonusYs[i]);
            // 木板碰撞
            if (pickupSprites[0].active && Math.abs(projectiles[0].centerX() - pickupSprites[0].centerX()) < projectiles[0].width
                    + pickupSprites[0].width >> 1
                    && Math.abs(projectiles[0].centerY() - pickupSprites[0].centerY()) < projectiles[0].height
                    + pickupSprites[0].height >> 1) {
                if (sprites[index].collidable && CellSprite.overlaps(sprites[index], 1, projectiles[0], 0)
                        && respawnTimer > 150 && !GameCanvas.invincible) {
                    setState(index, 8);
                }
                return;
            }
        }
    }

    /**
     * During the combo window the first matching press wins: 16400 queues 15, 32832 queues 12,
     * 8448 queues 7 and 4100 queues 16.
     */
    private void queueSkill() {
        if (comboWindow && queuedSkill == -1) {
            if (GameCanvas.wasPressed(16400)) {
                queuedSkill = 15;
                return;
            }
            if (GameCanvas.wasPressed(32832)) {
                queuedSkill = 12;
                return;
            }
            if (GameCanvas.wasPressed(8448)) {
                queuedSkill = 7;
                return;
            }
            if (GameCanvas.wasPressed(4100)) {
                queuedSkill = 16;
            }
        }
    }

    /**
     * Walks the coins from the last; the first one whose box overlaps the player's parks the board
     * there, switches it on and stops. When none overlaps, the board ends up parked, inactive, on
     * coin 0.
     */
    private void checkCoinCollision(int index) {
        for (int i = coinXs.length - 1; i >= 0; i--) {
            pickupSprites[0].setPosition(coinXs[i], coinYs[i]);
            if (Math.abs(pickupSprites[0].centerX() - sprites[index].centerX()) < pickupSprites[0].width
                    + sprites[index].width >> 1
                    && Math.abs(pickupSprites[0].centerY() - sprites[index].centerY()) < pickupSprites[0].height
                    + sprites[index].height >> 1) {
                pickupSprites[0].active = true;
                return;
            }
            pickupSprites[0].active = false;
        }
    }

    /**
     * A chest's 16 × 16 cell is drawn only when it overlaps the screen-sized rectangle at the
     * camera offset, and its light frame alternates every 6 frames.
     */
    private void drawChests(Graphics graphics) {
        for (int i = chestXs.length - 1; i >= 0; i--) {
            if (AssetLoader.overlapsRect(chestXs[i], chestYs[i], 16, 16, cameras[0].offsetX, cameras[0].offsetY, screenWidth, screenHeight)) {
                lightSheet.drawRegion(graphics, GameCanvas.frameCount / 6 % 2, chestXs[i] - cameras[0].offsetX, chestYs[i] - cameras[0].offsetY);
            }
        }
    }

    /**
     * 画地图附加物
     */
    private void drawStageItems(Graphics graphics, int[][] stageDataRecords) {
        int length = stageDataRecords.length;
        for (int i = 0; i < length; i++) {
            if (CellSprite.overlapsRect(sprites[playerIndex], 1, stageDataRecords[i][0] * 16, stageDataRecords[i][1] * 16, stageDataRecords[i][2] * 16, stageDataRecords[i][3] * 16)) {
                int drawX = stageDataRecords[i][4] * 16 - cameras[0].offsetX;
                int drawY = stageDataRecords[i][5] * 16 - cameras[0].offsetY;
                if (stageDataRecords[i][6] != 10) {
                    graphics.drawImage(keyboardImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    numberSheet.drawRegion(graphics, stageDataRecords[i][6], drawX + 3, drawY + 2);
                }
            }
        }
    }

    /**
     * Shown only in phase 2: a 50-px black strip at the bottom with the speaker's portrait, the
     * paged text and a bobbing prompt.
     */
    private void drawDialogBox(Graphics graphics) {
        if (phase != 2) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.screenHeight - 50, GameCanvas.screenWidth, 50);
        // speaker selects one of the three frames of dialogPortraits.
        dialogPortraits.drawRegion(graphics, speaker, 4, GameCanvas.screenHeight - 45);
        dialogBox.paint(graphics);
        graphics.drawImage(pressImage, 3, GameCanvas.screenHeight - 6 + GameCanvas.frameCount / 2 % 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 剧情
     */
    private void updateDialog() {
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(32) || GameCanvas.wasPressed(262144)) {
            if (dialogIndex >= stageDialogs[stage].length - 1) {
                setPhase(1);
                return;
            }
            if (stageDialogs[stage][dialogIndex].charAt(0) == '0') {
                speaker = 0;
            } else if (stageDialogs[stage][dialogIndex].charAt(0) == '1') {
                speaker = 1;
            } else if (stageDialogs[stage][dialogIndex].charAt(0) == '2') {
                speaker = 2;
            }
            dialogIndex++;
            dialogBox.setText(stageDialogs[stage][dialogIndex]);
            dialogIndex++;
        }
    }

    /**
     * 播放音效
     */
    private void playSound(int sound) {
        // Plays nothing with music off or for an index past the three sounds, and never restarts a
        // sound that is still playing.
        if (!GameCanvas.musicEnabled) {
            return;
        }
        if (sounds == null) {
            return;
        }
        if (sound >= sounds.length) {
            return;
        }
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[sound].isPlaying()) {
                return;
            }
        }
        sounds[sound].play();
    }

    /**
     * 升级
     */
    private void updateLevel() {
        // At most one level is gained per frame, and none at the last index, which keeps
        // levelExperience[level] and levelDamage[level] in range, since both tables have 11
        // entries.
        if (GameCanvas.level < levelExperience.length - 1 && GameCanvas.experience >= levelExperience[GameCanvas.level]) {
            GameCanvas.level++;
            levelUpTimer = 0;
        }
        // Above level 0, the value is the progress into the current level in steps of 1/200 of its
        // range. At level 1 with 300 experience, (300 - 200) / ((400 - 200) / 200) = 100, printed
        // as 50%. The smallest gap in the table is 200, so the divisor is never zero.
        if (GameCanvas.level > 0) {
            // 经验百分比
            expPercent = (GameCanvas.experience - levelExperience[GameCanvas.level - 1]) / ((levelExperience[GameCanvas.level] - levelExperience[GameCanvas.level - 1]) / 200);
            return;
        }
        // At level 0 the range is 0 to 200, so experience itself is the value.
        expPercent = GameCanvas.experience;
    }

    /**
     * Prints level and expPercent / 2 as a percentage, then advances levelUpTimer. For 40 frames
     * after a level-up the text flashes red and green on alternate frames; past 1000 the timer
     * wraps back to 40.
     */
    private void drawLevelInfo(Graphics graphics) {
        graphics.setColor(164, 177, 253);
        graphics.drawString(" LV:" + GameCanvas.level + "  EXP:" + expPercent / 2 + "%", 0, 35, 0);
        levelUpTimer++;
        if (levelUpTimer > 1000) {
            levelUpTimer = 40;
        }
        if (levelUpTimer < 40) {
            graphics.setColor(levelUpTimer % 2 == 0 ? 16711680 : 65280);
            graphics.drawString("LEVEL  UP", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private void updateSecretSpot() {
        // x must be strictly inside the stage's range and y exactly equal; on stage 0, standing at
        // x 900 with y 201 shows the key hint and lets 1024 end the stage.
        if (secretZonesX[stage][0] < sprites[playerIndex].posX && sprites[playerIndex].posX < secretZonesX[stage][1] && sprites[playerIndex].posY == secretZoneY[stage]) {
            secretSpot = true;
            return;
        }
        secretSpot = false;
    }

    /**
     * Failing the lives prompt (1) or the first unlock prompt (5) leaves for scene 2 at once.
     */
    private static void onSmsFailed(int smsType) {
        if (smsType == 1 || smsType == 5) {
            if (GameCanvas.midiPlayer != null) {
                GameCanvas.midiPlayer.stop();
            }
            GameCanvas.requestScene(2);
        }
    }

    /**
     * Reward codes match the prompts opened in this class: 1 adds three lives, 2 sets
     * invincibility, 3 and 7 add 19 to the HP bonus and refill health, 4 and 8 raise the
     * experience multiplier, 5 and 9 set the unlock level to 1 and then 2, and 6 sets map view
     * mode 2.
     */
    private void applySmsReward(int reward) {
        switch (reward) {
            case 1:
                lives += 3;
                return;
            case 2:
                GameCanvas.invincible = true;
                return;
            case 3:
            case 7:
                GameCanvas.hpBonus += 19;
                sprites[playerIndex].attrs[2] = 41 + GameCanvas.hpBonus;
                return;
            case 4:
            case 8:
                GameCanvas.expMultiplier++;
                return;
            case 5:
                GameCanvas.unlockLevel = 1;
                return;
            case 6:
                GameCanvas.mapViewMode = 2;
                return;
            case 9:
                GameCanvas.unlockLevel = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shows section smsIndex - 1 of the text between the "sms:" and "smsEnd" markers in /sms.ps,
     * followed by a confirmation question, and opens the prompt in state 1 with a new SmsSender
     * that reports through onSmsResult. The same 1-based number is later passed to send.
     */
    private void showSmsPrompt(int smsIndex) {
        String smsScript;
        String[] sections = AssetLoader.splitBetween(smsScript = AssetLoader.readText("/sms.ps"), "sms:", "smsEnd");
        smsSender = null;
        smsText = null;
        smsText = new TextBox(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20);
        smsText.color = 0;
        smsText.setText(new StringBuffer().append(sections[smsIndex - 1]).append("\u662f\u5426\u786e\u5b9a\u53d1\u9001\uff1f").toString());
        smsSender = new SmsSender(GameMIDlet.instance);
        smsSender.listener = this;
        this.smsIndex = smsIndex;
        smsActive = true;
        smsState = 1;
    }

    /**
     * White screen with black text; anchors 68 (BASELINE | LEFT) and 72 (BASELINE | RIGHT) put the
     * two choices in the bottom corners, and 17 is TOP | HCENTER.
     */
    private void drawSmsPrompt(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        switch (smsState) {
            case 1:
                smsText.paint(graphics);
                graphics.drawString("\u662f", 5, GameCanvas.screenHeight - 5, 68);// "是"左下角
                graphics.drawString("\u5426", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 72);// "否"右下角
                return;
            case 2:
                graphics.drawString("sms sending ...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                return;
            case 3:
                if (smsSuccess) {
                    graphics.drawString("\u53d1\u9001\u6210\u529f", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);// 发送成功
                    graphics.drawString("\u786e\u5b9a", 5, GameCanvas.screenHeight - 5, 68);// 确定
                    return;
                }
                graphics.drawString("\u53d1\u9001\u5931\u8d25\uff0c", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);// 发送失败，
                graphics.drawString("\u662f\u5426\u91cd\u53d1\uff1f", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 25, 17);// 是否重发？
                graphics.drawString("\u662f", 5, GameCanvas.screenHeight - 5, 68);
                graphics.drawString("\u5426", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 72);
                break;
            default:
                break;
        }
    }

    /**
     * In state 1, 65536 sends and 131072 cancels; cancelling the stage-unlock prompts 5 and 9 also
     * returns to scene 2. Key 4100 sets scrollMode to -1 and 8448 sets it to -2 for that frame,
     * and any other frame sets it to 0. State 2 waits for onSmsResult.
     */
    private void updateSmsPrompt() {
        switch (smsState) {
            case 1:
                if (GameCanvas.wasPressed(65536)) {// ok
                    smsState = 2;
                    smsSender.send(smsIndex);
                    return;
                }
                if (GameCanvas.wasPressed(131072)) {// cancel
                    smsActive = false;
                    if (smsIndex != 5 && smsIndex != 9) {
                        break;
                    }
                    GameCanvas.requestScene(2);
                    return;
                }
                if (GameCanvas.wasPressed(4100)) {
                    smsText.scrollMode = -1;
                    return;
                }
                if (GameCanvas.wasPressed(8448)) {
                    smsText.scrollMode = -2;
                    return;
                }
                smsText.scrollMode = 0;
                return;
            // On success, 65536 closes the prompt; after a failure, 65536 sends again and 131072
            // closes it, leaving the stage for prompts 5 and 9 as in state 1.
            case 3:
                if (smsSuccess) {
                    if (GameCanvas.wasPressed(65536)) {
                        smsActive = false;
                        return;
                    }
                    break;
                }
                if (GameCanvas.wasPressed(65536)) {
                    smsState = 2;
                    smsSender.send(smsIndex);
                    return;
                }
                if (GameCanvas.wasPressed(131072)) {
                    smsActive = false;
                    if (smsIndex != 5 && smsIndex != 9) {
                        break;
                    }
                    GameCanvas.requestScene(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the reward on success and runs the failure handling otherwise; either way the prompt
     * moves to state 3 to show the outcome.
     */
    public final void onSmsResult(boolean success, int smsType) {
        this.smsSuccess = success;
        if (success) {
            applySmsReward(smsType);
        } else {
            onSmsFailed(smsType);
        }
        smsState = 3;
    }
}
