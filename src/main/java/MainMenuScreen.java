/*
 * Runs the main menu scene: the constructor loads sprites, text and music while the canvas's
 * update, render and logic switches are off, then update reads keys and render draws according to
 * menuState. Both route screen changes through changeScene, which also copies the seven saved ints
 * into GameCanvas and GameScreen statics before requesting another scene or setting the exit flag.
 * render calls drawFlash, which steps a ten-step glow animation and sets iconLayer. Because the
 * icons are drawn before drawFlash runs, each frame shows the layer chosen on the previous frame.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen implements Scene {
    // 画面宽度-30
    public static final int PANEL_WIDTH = GameCanvas.screenWidth - 30;

    // 本界面帧计数
    public int frameTick = 0;
    // 标题图标闪烁序列
    public int[] FLASH_SEQUENCE = {0, 0, 0, 1, 1, 1};

    // 存档(菜单界面)
    public RecordStoreManager saveRecord = RecordStoreManager.getInstance();

    // 图标动画数组
    private SpriteSheet[] menuIcons = new SpriteSheet[7];

    // 边框图块
    private SpriteSheet[] borderSheets = new SpriteSheet[4];

    // 是否正在播放闪光动画
    private boolean menuFlashing;

    // 是否开启声音,声音开启且为 false 时加载后立即播放音乐
    public static boolean soundOn = false, NEEDPLAY = true;

    // 关于信息文本,主菜单状态
    private String aboutText = "游戏名称：猎魔者|公司名称：示例工作室|联系电话：10000000000|网站地址：contact@studio.example|游戏版本：1.0.0";
    /**
     * Current screen: 0 main list, 2 sound toggle, 3 help text, 4 about text; 1 and 5 make render
     * draw nothing. Only changeScene assigns it, always to its argument.
     */
    private int menuState;

    // 子图标动画
    private SpriteSheet subIcon;

    // 选中项
    private int selectedIndex;

    // 帮助文本框
    private TextPager helpPanel;

    // 标题图标横坐标
    private static final int TITLE_ICON_X = GameCanvas.screenWidth / 2 - 86;

    // MIDI播放器
    private MidiPlayer midiPlayer;

    /**
     * Lines read between the about markers of the menu script; loadResources joins them with '|'
     * into aboutText, the same separator the help text uses.
     */
    public String[] aboutLines;

    public MainMenuScreen() {
        // All three switches stay false until loading finishes; together with the counter reset
        // below, render's every-20-frames flash check counts from this scene's start.
        GameCanvas.updateEnabled = GameCanvas.renderEnabled = GameCanvas.logicEnabled = false;
        // 重置画面计数器
        GameCanvas.frameCount = 0;
        // 加载资源
        loadResources();
        GameCanvas.logicEnabled = GameCanvas.updateEnabled = GameCanvas.renderEnabled = true;
    }

    /**
     * 加载资源
     */
    public void loadResources() {
        String scriptText = AssetLoader.readText("/sys/m.ps");
        aboutLines = AssetLoader.splitBetween(scriptText, "aboutus:", "aboutusEnd");
        // aboutLines[0] is read unconditionally, so the script must hold at least one line between
        // the two markers; the rest are appended after '|' separators.
        aboutText = aboutLines[0];
        for (int i = 1; i < aboutLines.length; i++) {
            aboutText += "|";
            aboutText += aboutLines[i];
        }
        // 菜单动画
        int len = menuIcons.length;
        for (int i = 0; i < len; i++) {
            // Loads /menu0.png to /menu6.png as one-region sheets: render picks 0 or 1 and 4 or 5
            // by iconLayer, 2 or 3 by FLASH_SEQUENCE, and always draws 6.
            menuIcons[i] = new SpriteSheet(AssetLoader.loadImage("/menu" + i + ".png"), 1);
            menuIcons[i].addFullRegion();
        }
        // 外框
        len = borderSheets.length;
        for (int i = 0; i < len; i++) {
            borderSheets[i] = new SpriteSheet(AssetLoader.loadImage("/rect_" + i + ".png"), 1);
            borderSheets[i].addFullRegion();
        }
        // 闪烁
        flashSprites[0] = new SpriteSheet(AssetLoader.loadImage("/menu_flash0.png"), 3);
        // A 180-pixel strip cut into 60-pixel cells gives three cells, matching the capacity of 3;
        // drawFlash uses cells 0 to 2.
        flashSprites[0].addGrid(0, 0, 180, 59, 60, 59);

        flashSprites[1] = new SpriteSheet(AssetLoader.loadImage("/menu_flash1.png"), 4);
        // 200 / 50 gives four cells for capacity 4; drawFlash plays cells 0,1,2,3,2,1,0 from this
        // sheet.
        flashSprites[1].addGrid(0, 0, 200, 104, 50, 104);
        // 菜单项
        itemSprites[0] = new SpriteSheet(AssetLoader.loadImage("/menu_item0.png"), 6);
        // 126 / 21 gives six rows, one per menu entry; the smaller sheet below gives six rows from
        // 96 / 16.
        itemSprites[0].addGrid(0, 0, 90, 126, 90, 21);

        itemSprites[1] = new SpriteSheet(AssetLoader.loadImage("/menu_item1.png"), 6);
        itemSprites[1].addGrid(0, 0, 65, 96, 65, 16);
        // 窗口初始化
        helpPanel = new TextPager(15, 40, PANEL_WIDTH, 260, 0xffffff, 0, 0, 0, false);
        // 子图标动画
        subIcon = new SpriteSheet(AssetLoader.loadImage("/subicon.png"), 2);
        // 24 / 12 gives two cells: cell 0 is drawn bottom-left on the sound screen and cell 1
        // bottom-right on screens 2 to 4.
        subIcon.addGrid(0, 0, 24, 12, 12, 12);
        // 媒体
        midiPlayer = new MidiPlayer("/sound/1.mid", "audio/midi", -1);

        // A stage above 0 preselects entry 1, so confirm on the main list goes to changeScene(1)
        // instead of a new game.
        if (GameScreen.stage > 0) // 如果存在之前关卡信息
        {
            selectedIndex = 1;
        }

        // With the defaults soundOn false and NEEDPLAY true, nothing plays here; both flags must
        // be changed beforehand for music to start from this method.
        if (soundOn && !NEEDPLAY) {
            midiPlayer.play();
        }
    }

    /**
     * 更新菜单状态
     */
    public void update() {
        // Copied on every update so the canvas music flag follows toggles made on the sound
        // screen.
        GameCanvas.musicEnabled = soundOn;
        // 处理返回按钮
        if (menuState != 0 && GameCanvas.wasPressed(131072)) {
            // menuState is not 0 here, so case 0 of changeScene skips the new-game setup and only
            // returns to the list.
            changeScene(0);
            return;
        }
        switch (menuState) {
            // 主界面
            case 0: {
                // 按上键，选中文本上移
                if (GameCanvas.wasPressed(4100)) {
                    // Adding 5 modulo 6 steps back one with wraparound: 0 becomes 5, 3 becomes 2.
                    selectedIndex = (selectedIndex + 5) % 6;
                } // 按下键，选中文本下移
                else if (GameCanvas.wasPressed(8448)) {
                    // Adding 7 modulo 6 steps forward one with wraparound: 5 becomes 0, 2 becomes
                    // 3.
                    selectedIndex = (selectedIndex + 7) % 6;
                } // 确认键
                else if (GameCanvas.wasPressed(327712)) {
                    // The entry number becomes the new state; entry 0 starts a new game at once
                    // because menuState is still 0 inside changeScene.
                    changeScene(selectedIndex);
                }
                break;
            }
            // 声音界面
            case 2: {
                if (GameCanvas.wasPressed(327712)) {
                    // Save byte 0 records 1 for off and 0 for on and is written immediately.
                    // Turning off drops the player and turning on builds a fresh one, so
                    // midiPlayer is null after sound is switched off here.
                    if (soundOn) {
                        soundOn = false;
                        midiPlayer.stop();
                        midiPlayer = null;
                        GameCanvas.setSaveByte(0, 1);
                        GameCanvas.writeSave();
                    } else {
                        soundOn = true;
                        midiPlayer = new MidiPlayer("/sound/1.mid", "audio/midi", -1);
                        midiPlayer.play();
                        GameCanvas.setSaveByte(0, 0);
                        GameCanvas.writeSave();
                    }
                }
                break;
            }
            // 帮助界面，关于界面
            case 3:
            case 4:
                // Help and about only forward keys to the pager, which moves the topLine that
                // render's scrollbar reads.
                helpPanel.handleInput();
                break;
        }
    }

    /**
     * 渲染菜单画面
     */
    public void render(Graphics g) {
        // Counts every call, including states that draw nothing, and drives the title's
        // FLASH_SEQUENCE cycle.
        frameTick++;
        int len;
        int textX;
        int textY;
        // States 1 and 5 follow a request for another scene or for exit, so the menu draws nothing
        // more.
        if (menuState == 5 || menuState == 1) {
            return;
        }
        // 菜单图标
        menuIcons[0 + iconLayer].drawRegion(g, 0, 0, 0);
        menuIcons[4 + iconLayer].drawRegion(g, 0, 46, 168);
        menuIcons[6].drawRegion(g, 0, 17, 210);

        // Setting the flag while a flash runs does not restart it; drawFlash carries on from
        // flashState and clears the flag at step 9.
        if (GameCanvas.frameCount % 20 == 0) {
            menuFlashing = true;
        }

        if (menuFlashing) {
            drawFlash(g, 13, 5, 34, 17);
        }

        switch (menuState) {
            case 0:  // 主菜单
                len = FLASH_SEQUENCE.length;
                // frameTick % 6 indexes 0,0,0,1,1,1, so the title alternates between menu2 and
                // menu3 every three frames.
                int startIdx = 2 + FLASH_SEQUENCE[frameTick % len];
                menuIcons[startIdx].drawRegion(g, 0, TITLE_ICON_X, 27);

                // 排序0:新游戏 1:继续游戏 2:设置 3:帮助 4:关于  5:退出 
                int idx;
                // Item rows store entries 0 and 1 swapped: selectedIndex 1 shows row 0 and 0 shows
                // row 1; entries 2 to 5 use their own row.
                if (selectedIndex == 1) {
                    idx = 0;
                } else if (selectedIndex == 0) {
                    idx = 1;
                } else {
                    idx = selectedIndex;
                }
                itemSprites[0].drawRegion(g, idx, 114, 244);

                int selfIdx;
                // For entries 2 to 5 selfIdx is selectedIndex + 6, the same row modulo 6. The
                // small sheet shows row selfIdx+1 at y 220 and row selfIdx-1 at y 274, both
                // wrapped into 0 to 5; selectedIndex 1 gives rows 1 and 5, selectedIndex 2
                // (selfIdx 8) gives rows 3 and 1.
                if (selectedIndex == 1) {
                    selfIdx = 0;
                } else if (selectedIndex == 0) {
                    selfIdx = 1;
                } else {
                    selfIdx = selectedIndex + 6;
                }
                itemSprites[1].drawRegion(g, (selfIdx + 1) % 6, 129, 220);
                itemSprites[1].drawRegion(g, (selfIdx - 1 + 6) % 6, 129, 274);
                break;

            case 2:  // 选项菜单
                drawBorder(g, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (soundOn) {
                    // Shift binds looser than minus, so this is (screenWidth - textWidth) / 2,
                    // centring the label; the next line centres it vertically the same way.
                    textX = GameCanvas.screenWidth - AssetLoader.stringWidth("声 音 开 启") >> 1;
                    textY = GameCanvas.screenHeight - AssetLoader.lineHeight >> 1;
                    AssetLoader.drawText(g, "声 音 开 启", textX, textY, 0x4F3208, 0x8B7E6A, 0x015410);
                } else {
                    textX = GameCanvas.screenWidth - AssetLoader.stringWidth("声 音 关 闭") >> 1;
                    textY = GameCanvas.screenHeight - AssetLoader.lineHeight >> 1;
                    AssetLoader.drawText(g, "声 音 关 闭", textX, textY, 0x4F3208, 0x8B7E6A, 0x015410);
                }
                // 设置字体颜色
                g.setColor(0x4F3208);
                subIcon.drawRegion(g, 0, 28, GameCanvas.screenHeight - 24);
                break;

            case 3:  // 技能界面
            case 4:   // 关于界面
                GameCanvas.fillScreen(0x5C0000);
                drawBorder(g, GameCanvas.screenWidth, GameCanvas.screenHeight);
                helpPanel.paint(g);
                g.setColor(0xffffff);
                // The thumb y is 52 + 187 * topLine / (lines - visible): 52 on the first page and
                // 239 on the last, so the 20-pixel thumb ends at 259 inside the 50 to 260 track.
                // Multiplying before dividing keeps integer precision.
                if (helpPanel.lines.length - helpPanel.visibleLines != 0) {
                    g.drawRect(225, 50, 6, 210);
                    g.fillRect(227, 40 + 187 * helpPanel.topLine / (helpPanel.lines.length - helpPanel.visibleLines) + 12, 3, 20);
                }
                break;

            default:
                return;
        }

        // The main list has no bottom-right sub icon; screens 2 to 4 continue to draw cell 1.
        if (menuState == 0) {
            return;
        }

        // 渲染子图标
        subIcon.drawRegion(g, 1, GameCanvas.screenWidth - 28 - subIcon.getRegionWidth(0), GameCanvas.screenHeight - 24);
    }

    public void showProgress() {
    }

    public void onAction(int action) {
    }

    /**
     * 释放资源
     */
    public void release() {
        // Null after sound was switched off on the sound screen, so the check skips stopping a
        // dropped player.
        if (midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer = null;
        }
        menuIcons = null;
        flashSprites = null;
        itemSprites = null;
    }

    /**
     * 切换菜单状态
     *
     * @param i 菜单项
     */
    public void changeScene(int i) {
        // Every switch resets the pager to its first line, so help and about always open at the
        // top.
        helpPanel.topLine = 0;
        int[] fm;
        switch (i) {
            case 0: // 开始游戏
            {
                // Starts a new game only when confirm was pressed on the main list; the back path
                // from other screens arrives with another menuState and just returns to the list.
                if (menuState == i) {
                    fm = new int[7];
                    // 读取存档
                    saveRecord.readInts(fm);
                    // Save layout used by both cases: fm[0] experience, fm[1] level, fm[2]
                    // invincible flag, fm[3] experience multiplier, fm[4] unlocked level, fm[5] HP
                    // bonus, fm[6] map view mode.
                    GameCanvas.unlockLevel = fm[4];
                    GameScreen.stage = 0;
                    GameScreen.lives = 2;
                    GameCanvas.experience = 0;
                    GameCanvas.level = 0;
                    GameCanvas.invincible = false;
                    GameCanvas.hpBonus = fm[5];
                    // Only 0, 19 and 38 are kept; any other stored value becomes 0.
                    if (GameCanvas.hpBonus != 0 && GameCanvas.hpBonus != 19 && GameCanvas.hpBonus != 38) {
                        GameCanvas.hpBonus = 0;
                    }
                    GameCanvas.expMultiplier = fm[3];
                    // A stored multiplier of 0 or less becomes 1.
                    if (GameCanvas.expMultiplier < 1) {
                        GameCanvas.expMultiplier = 1;
                    }
                    // A new game keeps the current view mode if it is 1 or 2 and otherwise uses 1;
                    // fm[6] is not read on this path.
                    if (GameCanvas.mapViewMode != 1 && GameCanvas.mapViewMode != 2) {
                        GameCanvas.mapViewMode = 1;
                    }
                    GameCanvas.unlockLevel = fm[4];
                    GameCanvas.requestScene(11);
                }
            }
            break;
            case 5: // 退出游戏
            {
                // Only sets the flag; menuState becomes 5 below, so render stops drawing.
                GameMIDlet.EXIT = true;
            }
            break;
            case 1: // 继续游戏
            {
                // With lives left, all seven saved ints are restored and scene 6 is requested.
                // Otherwise this resets like a new game, except that mapViewMode is taken from fm[6].
                if (GameScreen.lives != 0) {
                    fm = new int[7];
                    // 读取存档
                    saveRecord.readInts(fm);
                    GameCanvas.experience = fm[0];
                    GameCanvas.level = fm[1];
                    // Only the exact value 1 turns invincibility on.
                    if (fm[2] == 1) {
                        GameCanvas.invincible = true;
                    } else {
                        GameCanvas.invincible = false;
                    }
                    GameCanvas.hpBonus = fm[5];
                    if (GameCanvas.hpBonus != 0 && GameCanvas.hpBonus != 19 && GameCanvas.hpBonus != 38) {
                        GameCanvas.hpBonus = 0;
                    }
                    GameCanvas.expMultiplier = fm[3];
                    if (GameCanvas.expMultiplier < 1) {
                        GameCanvas.expMultiplier = 1;
                    }
                    GameCanvas.unlockLevel = fm[4];
                    // fm[6] is used as stored here; the fresh-start paths are the ones that force
                    // it into 1 or 2.
                    GameCanvas.mapViewMode = fm[6];
                    GameCanvas.requestScene(6);
                } else {
                    fm = new int[7];
                    // 读取存档
                    saveRecord.readInts(fm);
                    GameCanvas.unlockLevel = fm[4];
                    GameScreen.stage = 0;
                    GameScreen.lives = 2;
                    GameCanvas.experience = 0;
                    GameCanvas.level = 0;
                    GameCanvas.invincible = false;
                    GameCanvas.hpBonus = fm[5];
                    if (GameCanvas.hpBonus != 38 && GameCanvas.hpBonus != 0 && GameCanvas.hpBonus != 19) {
                        GameCanvas.hpBonus = 0;
                    }
                    GameCanvas.expMultiplier = fm[3];
                    if (GameCanvas.expMultiplier < 1) {
                        GameCanvas.expMultiplier = 1;
                    }
                    GameCanvas.mapViewMode = fm[6];
                    if (GameCanvas.mapViewMode != 1 && GameCanvas.mapViewMode != 2) {
                        GameCanvas.mapViewMode = 1;
                    }
                    GameCanvas.unlockLevel = fm[4];
                    GameCanvas.requestScene(11);
                }
                break;
            }
            case 3: // 技能介绍
            {
                // Entries are separated by '|', the same separator aboutText is built with.
                helpPanel.setText("[技能使用]|在按5键出现攻击动作同时，组合数字键2，4，6，8使用连续技能。|[游戏操作]|左软键：确定|右软键：返回|数字键1：向左跳|上方向键、数字键2：跳|数字键3：向右跳|左方向键、数字键4：向左走|中间键、数字键5：攻击|右方向键、数字键6：向右走|下方向键、数字键8：下蹲|#号键：进入大门|");
            }
            break;
            case 4: // 关于
            {
                helpPanel.setText(aboutText);
            }
            break;

        }
        // Assigned for every argument, including 0 and 2, which need no setup above.
        menuState = i;
    }

    /**
     * 绘制完整边框
     */
    private void drawBorder(Graphics g, int width, int height) {
        int sideWidth;
        int sideHeight;
        // Sheet 0 is the vertical side piece, 1 the horizontal edge, 2 the top corners and 3 the
        // bottom corners, each measured from its only region.
        sideWidth = borderSheets[0].getRegionWidth(0);
        sideHeight = borderSheets[0].getRegionHeight(0);
        int edgeWidth = borderSheets[1].getRegionWidth(0);
        int edgeHeight = borderSheets[1].getRegionHeight(0);
        int topCornerWidth = borderSheets[2].getRegionWidth(0);
        int topCornerHeight = borderSheets[2].getRegionHeight(0);
        int bottomCornerWidth = borderSheets[3].getRegionWidth(0);
        int bottomCornerHeight = borderSheets[3].getRegionHeight(0);
        // 左右两侧边框
        borderSheets[0].drawRegion(g, 0, 0, topCornerHeight);
        borderSheets[0].drawRegion(g, 0, 0, height - bottomCornerHeight - sideHeight);
        // (height - topCornerHeight) >> 1 places the middle side piece vertically centred, since
        // subtraction happens before the shift.
        borderSheets[0].drawRegion(g, 0, 0, height - topCornerHeight >> 1);
        // The right side repeats the three left positions at x = width - sideWidth through
        // drawRegionAt with argument 2.
        borderSheets[0].drawRegionAt(g, 0, width - sideWidth, topCornerHeight, 2);
        borderSheets[0].drawRegionAt(g, 0, width - sideWidth, height - bottomCornerHeight - sideHeight, 2);
        borderSheets[0].drawRegionAt(g, 0, width - sideWidth, height - topCornerHeight >> 1, 2);

        // 上下边框线
        borderSheets[1].drawRegion(g, 0, bottomCornerWidth, 0);
        // Top and bottom rows each get two copies, one inset by the corner width from the left and
        // one ending that far from the right; both rows use bottomCornerWidth as the inset.
        borderSheets[1].drawRegion(g, 0, width - bottomCornerWidth - edgeWidth, 0);

        borderSheets[1].drawRegionAt(g, 0, bottomCornerWidth, height - edgeHeight, 2);
        borderSheets[1].drawRegionAt(g, 0, width - bottomCornerWidth - edgeWidth, height - edgeHeight, 2);

        // 顶部两角
        borderSheets[2].drawRegion(g, 0, 0, 0);
        // Corners are drawn after the sides and edges, so they sit on top where pieces overlap.
        borderSheets[2].drawRegionAt(g, 0, width - topCornerWidth, 0, 2);

        // 底部两角
        borderSheets[3].drawRegion(g, 0, 0, height - bottomCornerHeight);
        borderSheets[3].drawRegionAt(g, 0, width - bottomCornerWidth, height - bottomCornerHeight, 2);
    }

    private SpriteSheet[] flashSprites = new SpriteSheet[2];
    /**
     * Step 0 to 9 of the flash; advanced once per drawFlash call and reset only at step 9.
     */
    private int flashState;
    private SpriteSheet[] itemSprites = new SpriteSheet[2];
    // 菜单图标所用的图层偏移(0或1)
    private int iconLayer;

    /**
     * 绘制菜单闪光动画
     */
    private void drawFlash(Graphics g, int startX1, int startY1, int startX2, int startY2) {
        // Reset on each call so only steps 1, 3 and 4 switch the menu icons to layer 1; after step
        // 9 and while no flash runs it stays 0.
        iconLayer = 0;

        // The first sheet plays cells 0,1,2,1,0 over steps 0 to 4 at the first position, and the
        // second plays 0,1,2,3,2,1,0 over steps 2 to 8 at the second; step 9 draws nothing.
        switch (flashState) {
            case 0:
                flashSprites[0].drawRegion(g, 0, startX1, startY1);
                break;
            case 5:
                flashSprites[1].drawRegion(g, 3, startX2, startY2);
                break;
            case 1:
                flashSprites[0].drawRegion(g, 1, startX1, startY1);
                iconLayer = 1;
                break;
            case 6:
                flashSprites[1].drawRegion(g, 2, startX2, startY2);
                break;
            case 2:
                flashSprites[0].drawRegion(g, 2, startX1, startY1);
                flashSprites[1].drawRegion(g, 0, startX2, startY2);
                break;
            case 7:
                flashSprites[1].drawRegion(g, 1, startX2, startY2);
                break;
            case 3:
                flashSprites[0].drawRegion(g, 1, startX1, startY1);
                flashSprites[1].drawRegion(g, 1, startX2, startY2);
                iconLayer = 1;
                break;
            case 8:
                flashSprites[1].drawRegion(g, 0, startX2, startY2);
                break;
            case 4:
                flashSprites[0].drawRegion(g, 0, startX1, startY1);
                flashSprites[1].drawRegion(g, 2, startX2, startY2);
                iconLayer = 1;
                break;
            case 9:
                // Returning before the increment leaves flashState at 0, so the next flash starts
                // from step 0.
                flashState = 0;
                menuFlashing = false;
                return;
        }
        flashState++;
    }
}
