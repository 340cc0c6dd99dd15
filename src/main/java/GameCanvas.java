/*
 * Runs the game's frame loop on a full-screen canvas and holds the global state that every scene
 * reads: edge-detected key masks, the active scene, screen transitions, a loading bar, the save
 * record and the music player. Each gameLoop call first applies any pending scene switch and then
 * repaints synchronously. Paint takes the key snapshot, runs the scene's update and render, and
 * then draws the transition and progress overlays. Scene switches requested through requestScene
 * only take effect once no transition is running, so the closing wipe finishes before the old
 * scene is released. Save data is a 52-byte header plus ten strings, loaded or created once at
 * startup.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Scene {

    public Image loadingImage;
    public Image menuImage;

    /**
     * keyPressed and keyReleased build these masks between frames. advanceKeyState copies them
     * into the last* fields, and only those fields are read by the query methods.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int lastHeldKeys = 0;
    private static int lastPressedKeys = 0;
    private static int lastReleasedKeys = 0;
    public static int frameCount = 0;
    public static boolean paused = false;

    public static int screenWidth;
    public static int screenHeight;

    public static int originX;
    public static int originY;

    /**
     * resetClip and fillScreen use these as the full drawing area, separately from screenWidth and
     * screenHeight.
     */
    public static int defaultWidth = 240;
    public static int defaultHeight = 320;

    /**
     * Set at the start of every paint so that static helpers and scenes can draw through it.
     */
    public static Graphics graphics = null;

    /**
     * Gates read by paint: logicEnabled controls key intake, updateEnabled controls the scene's
     * update and renderEnabled controls its render. Closing transitions turn all three off.
     */
    public static boolean logicEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean renderEnabled = true;

    public static boolean progressActive = false;
    public static int progressValue = 0;

    /**
     * applySceneChange consumes at most one of scenePending or actionPending per gameLoop call,
     * and a scene switch takes precedence over an action.
     */
    private static Scene currentScene = null;
    private static boolean scenePending = false;
    private static int pendingSceneId = 0;
    private static boolean actionPending = false;
    private static int pendingActionArg = 0;

    /**
     * transitionTimer counts the frames drawn during a transition. Odd types are opening wipes and
     * even types are closing wipes.
     */
    private static boolean transitionActive = false;
    private static int transitionType = 0;
    private static String transitionText = null;
    private static int transitionTimer;

    /**
     * Number of frames the loading bar takes to fill, unless startProgress overrides it.
     */
    private static int progressMax = 50;

    /**
     * Bytes 0 to 3 of saveData are single-byte settings, and bytes 4 to 51 hold twelve big-endian
     * ints with indexes 0 to 11.
     */
    private static byte[] saveData = null;
    private static StringBuffer[] saveStrings = null;

    public static MidiPlayer midiPlayer = null;
    public static boolean musicEnabled = true;

    public static boolean invincible = false;
    public static int experience = 0;
    public static int expMultiplier = 1;
    public static int level = 0;
    public static int unlockLevel = 0;
    public static int hpBonus = 0;
    public static int mapViewMode = 1;


    public GameCanvas() {
        showProgress();
    }


    // Sets up the canvas, the save data and the first scene.
    public final void showProgress() {
        try {
            setFullScreenMode(true);

            loadingImage = Image.createImage("/loading.png");
            menuImage = Image.createImage("/menu0.png");

            // The later positions of the bar and the wipes are computed from these fixed values.
            screenWidth = 240;
            screenHeight = 320;

            originX = 0;
            originY = 0;

            // Must run before the reads below, because it fills saveData either from storage or
            // with defaults.
            initSave();

            // A value of 1 in byte 0 turns music off. The default record writes 1 there, so a
            // fresh save starts with music off.
            if (getSaveByte(0) == 1) {
                musicEnabled = false;
            } else {
                musicEnabled = true;
            }

            // Int slot 1 occupies header bytes 8 to 11.
            GameScreen.stage = getSaveInt(1);

            System.gc();
            // No scene exists yet, so this queues the logo scene without a transition, and the
            // first gameLoop call creates it.
            requestScene(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * serviceRepaints blocks until paint has run, so the switch, the frame and its overlays all
     * finish within one call.
     */
    public final void gameLoop() {
        applySceneChange();
        repaint();
        serviceRepaints();
    }


    /**
     * The old scene is released before the new one is built, with a collection in between, so two
     * scenes are never held at once. An id that is not in the switch leaves currentScene null, and
     * paint then draws nothing.
     */
    private static void applySceneChange() {
        if (transitionActive) {
            // Scene changes and actions wait until the transition has finished.
        } else if (scenePending) {
            logicEnabled = false;
            clearKeyState();
            scenePending = false;

            if (currentScene != null) {
                currentScene.release();
                currentScene = null;
            }

            System.gc();

            switch (pendingSceneId) {
                case 1:
                    currentScene = new LogoSplash();
                    break;
                case 11:
                    currentScene = new StoryScene();
                    break;
                case 2:
                    currentScene = new MainMenuScreen();
                    break;
                case 6:
                    currentScene = new GameScreen();
                    break;
            }

            System.gc();
        } else if (actionPending) {
            actionPending = false;
            // Reached only when no switch is pending. An action queued together with a switch is
            // delivered on the next call, to the new scene.
            currentScene.onAction(pendingActionArg);
        }
    }


    public final void paint(Graphics g) {
        AssetLoader.setFont(Font.SIZE_MEDIUM);
        g.setFont(AssetLoader.font);

        try {
            // Stored before the null check so that resetClip and fillScreen always have a target.
            graphics = g;

            if (currentScene == null) {
                return;
            }

            // While the loading bar runs, the scene's showProgress replaces its update and render,
            // and no key snapshot is taken.
            if (progressActive) {
                currentScene.showProgress();
            } else {
                if (logicEnabled) {
                    // The snapshot is taken once per frame. A press that lands mid-frame is seen
                    // by wasPressed on the next frame, and for that one frame only.
                    advanceKeyState();
                } else {
                    clearKeyState();
                }

                if (updateEnabled) {
                    currentScene.update();
                }

                if (renderEnabled) {
                    currentScene.render(g);
                }
            }

            frameCount++;

            // Drawn after the scene so that the black bars cover it.
            if (transitionActive) {
                graphics.setColor(0);
                boolean drawText = false;
                resetClip();

                switch (transitionType) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        // Opening wipe: two half-screen bars slide apart by 20 pixels per frame at
                        // a height of 320 (160 >> 3). At timer 8 they are fully offscreen and the
                        // transition ends.
                        graphics.fillRect(0, -(transitionTimer * (((screenHeight >> 1) >> 3))), screenWidth, screenHeight >> 1);
                        graphics.fillRect(0, (screenHeight >> 1) + (transitionTimer * (((screenHeight >> 1) >> 3))), screenWidth, screenHeight >> 1);
                        if (transitionTimer << 1 >= 16) {
                            transitionActive = false;
                        }
                        break;

                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                        // Closing wipe: the bars start offscreen at timer 0 and meet at timer 8.
                        // The transition ends at timer 9, which is the only frame that draws
                        // transitionText.
                        graphics.fillRect(0, -(((8 - transitionTimer) * (((screenHeight >> 1) >> 3)))), screenWidth, screenHeight >> 1);
                        graphics.fillRect(0, (screenHeight >> 1) + ((8 - transitionTimer) * (((screenHeight >> 1) >> 3))), screenWidth, screenHeight >> 1);
                        if (transitionTimer << 1 > 16) {
                            drawText = true;
                            transitionActive = false;
                        }
                        break;
                }

                if (drawText && transitionText != null) {
                    AssetLoader.drawText(graphics, transitionText,
                            (screenWidth - AssetLoader.stringWidth(transitionText)) >> 1,
                            (screenHeight - AssetLoader.lineHeight) >> 1, 0xFFFFFF, 0, 16);
                }

                AssetLoader.log("curTransitionTimer = " + transitionTimer);
                transitionTimer++;
            }

            // Drawn only when no transition is active, on top of the menu image.
            if (progressActive && !transitionActive) {
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(13500416);
                // The bar starts at x 77, y 289 and is 100 pixels wide when full. With progressMax
                // 50 and progressValue 25 it is 50 pixels wide.
                g.fillRect((screenWidth - 126) / 2 + 20, (screenHeight - (4 * 14) + 25), (100 * progressValue) / progressMax, 6);
                g.drawImage(loadingImage, (screenWidth - 126) / 2, screenHeight - (4 * 14), Graphics.TOP | Graphics.LEFT);
                progressValue++;

                // On completion, rendering is turned back on and startTransition(1) opens the
                // screen with type 5, 7 or 9.
                if (progressValue >= progressMax) {
                    progressValue = 0;
                    progressActive = false;
                    renderEnabled = true;
                    startTransition(1);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    public final void release() {
        currentScene.release();
        System.gc();
    }


    public final void sizeChanged(int w, int h) {
    }


    /**
     * Each pair of key codes maps to one bit. Digits, pound and star take bits 0 to 11, and the
     * other seven pairs take bits 12 to 18. Unknown codes give 0 and so change nothing.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
                return 4096;
            case -4:
            case 5:
                return 32768;
            case -2:
            case 6:
                return 8192;
            case -7:
            case 22:
                return 131072;
            case -3:
            case 2:
                return 16384;
            case -5:
            case 20:
                return 262144;
            case -6:
            case 21:
                return 65536;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            default:
                return 0;
        }
    }


    /**
     * While logic is disabled, a press wipes all key state instead of being queued, so keys
     * pressed during a switch are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (!logicEnabled) {
            clearKeyState();
        } else {
            int mask = keyToMask(keyCode);
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }


    public final void keyReleased(int keyCode) {
        if (!logicEnabled) {
            clearKeyState();
        } else {
            int mask = keyToMask(keyCode);
            releasedKeys |= mask;
            // A held bit stays set across frames until its release arrives, because
            // advanceKeyState never clears heldKeys.
            heldKeys = heldKeys & (~mask);
        }
    }


    private static final void clearKeyState() {
        lastPressedKeys = 0;
        lastHeldKeys = 0;
        lastReleasedKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }


    /**
     * Pressed and released bits are edge events and reset every frame, while held bits are level
     * state and carry over.
     */
    private static final void advanceKeyState() {
        lastPressedKeys = pressedKeys;
        lastHeldKeys = heldKeys;
        lastReleasedKeys = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }


    public static final boolean wasPressed(int key) {
        if ((lastPressedKeys & key) != 0) {
            return true;
        }
        return false;
    }


    public static final boolean wasReleased(int key) {
        if ((lastReleasedKeys & key) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Returns true if any bit of the mask is held, not only if all of them are.
     */
    public static final boolean isHeld(int keys) {
        if ((lastHeldKeys & keys) != 0) {
            return true;
        }
        return false;
    }


    public final void update() {
    }


    public final void render(Graphics g) {
    }


    /**
     * Type 2 becomes closing type 4. Type 1 or lower gains 4, 6 or 8 at random, so type 1 yields
     * opening type 5, 7 or 9. Type 3 starts one frame in. Closing types freeze input, update and
     * render so the covered scene stays still. The loading bar's completion turns rendering back
     * on.
     */
    private static void startTransition(int type) {
        transitionActive = true;
        transitionType = type;
        transitionTimer = 0;
        transitionText = null;

        if (transitionType == 2) {
            transitionType = 4;
        } else if (transitionType <= 2) {
            Random rnd = new Random();
            int value = Math.abs(rnd.nextInt()) % 3;
            transitionType += (value + 2) << 1;
        }

        if (transitionType == 3) {
            transitionTimer = 1;
        } else if (transitionType == 4 ||
                transitionType == 6 ||
                transitionType == 8 ||
                transitionType == 10) {
            logicEnabled = false;
            updateEnabled = false;
            renderEnabled = false;
        }
    }


    /**
     * The text is set after startTransition because startTransition clears it.
     */
    private static final void startTransitionWithText(int type, String text) {
        startTransition(type);
        transitionText = text;
    }


    /**
     * Logic is disabled and keys are cleared at once so no input reaches the old scene while the
     * switch waits. If a scene is present, a closing wipe with a loading message plays first, and
     * applySceneChange holds the switch until the wipe ends.
     */
    public static final void requestScene(int sceneId) {
        logicEnabled = false;
        clearKeyState();
        scenePending = true;
        pendingSceneId = sceneId;

        if (currentScene != null) {
            startTransitionWithText(2, "读取数据中!请稍侯...");
        }
    }


    /**
     * Continues counting from the current progressValue on the following paints.
     */
    public static final void startProgress(int max) {
        progressMax = max;
        progressActive = true;
    }


    /**
     * Uses the Graphics from the latest paint, so it should only be called while painting.
     */
    public static final void resetClip() {
        graphics.setClip(0, 0, defaultWidth, defaultHeight);
    }


    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, defaultWidth, defaultHeight);
    }


    /**
     * Clearing the keys keeps any key from staying marked as held across the pause.
     */
    public final void hideNotify() {
        paused = true;

        if ((midiPlayer != null) && midiPlayer.isPlaying()) {
            midiPlayer.stop();
        }

        clearKeyState();
    }


    public final void showNotify() {
        // Resumes playback if either the saved music flag or the menu's sound flag is on.
        if ((midiPlayer != null) && (musicEnabled || MainMenuScreen.soundOn)) {
            midiPlayer.play();
        }
    }


    /**
     * Builds the record in memory only, and initSave then writes it out. Int slots 0 to 11 are
     * zeroed, which covers header bytes 4 to 51.
     */
    private static void initDefaultSave() {
        saveData = new byte[52];
        saveStrings = new StringBuffer[10];

        for (int i = 0; i < saveStrings.length; i++) {
            saveStrings[i] = new StringBuffer();
        }

        setSaveByte(0, 1);
        setSaveByte(2, 0);
        setSaveByte(3, 0);

        setSaveInt(0, 0);
        setSaveInt(0, 0);
        setSaveInt(0, 0);

        setSaveInt(1, 0);
        setSaveInt(2, 0);
        setSaveInt(3, 0);
        setSaveInt(4, 0);
        setSaveInt(5, 0);
        setSaveInt(6, 0);
        setSaveInt(7, 0);
        setSaveInt(8, 0);
        setSaveInt(9, 0);
        setSaveInt(10, 0);
        setSaveInt(11, 0);

        setSaveString(0, "0");
        setSaveString(1, "1");
        setSaveString(2, "2");
        setSaveString(3, "3");
        setSaveString(4, "4");
        setSaveString(5, "5");
        setSaveString(6, "6");
        setSaveString(7, "7");
        setSaveString(8, "8");
        setSaveString(9, "9");
    }


    /**
     * After the 52 header bytes, each of the ten strings is stored as a big-endian two-byte length
     * followed by two bytes per char. Returns false only when no stored data is returned.
     */
    private static boolean loadSave() {
        byte[] data = AssetLoader.readSave();

        if (data == null) {
            return false;
        } else {
            saveData = new byte[52];
            saveStrings = new StringBuffer[10];
            System.arraycopy(data, 0, saveData, 0, 52);
            int idx = 52;

            for (int i = 0; i < saveStrings.length; i++) {
                // For example, the bytes 0x00 0x03 give a length of 3.
                short length = (short) ((data[idx] << 8 & 0xFF00) | (data[idx + 1] & 0xFF));
                idx += 2;
                saveStrings[i] = new StringBuffer();

                for (int j = 0; j < length; j++) {
                    saveStrings[i].append((char) ((data[idx] << 8 & 0xFF00) | (data[idx + 1] & 0xFF)));
                    idx += 2;
                }
            }
        }

        return true;
    }


    /**
     * The size is 52 plus, for each string, two length bytes and two bytes per char. The default
     * strings "0" to "9" give 52 + 10 × 4 = 92 bytes.
     */
    public static void writeSave() {
        int len = 52;

        for (int i = 0; i < saveStrings.length; i++) {
            len += (saveStrings[i].length() + 1) * 2;
        }

        byte[] data = new byte[len];
        System.arraycopy(saveData, 0, data, 0, 52);
        int index = 52;

        for (int i = 0; i < saveStrings.length; i++) {
            short length = (short) saveStrings[i].length();
            data[index] = (byte) ((length >> 8) & 0xFF);
            data[index + 1] = (byte) (length & 0xFF);
            index += 2;

            for (int j = 0; j < saveStrings[i].length(); j++) {
                data[index] = (byte) ((saveStrings[i].charAt(j) >> 8) & 0xFF);
                data[index + 1] = (byte) (saveStrings[i].charAt(j) & 0xFF);
                index += 2;
            }
        }

        AssetLoader.writeSave(data);
    }


    /**
     * If no save exists, the defaults are written immediately so that the next start finds a
     * record.
     */
    private static void initSave() {
        if (!loadSave()) {
            initDefaultSave();
            writeSave();
        }
    }


    private static byte getSaveByte(int idx) {
        return saveData[idx];
    }


    public static void setSaveByte(int idx, int value) {
        saveData[idx] = (byte) value;
    }


    /**
     * Reads a big-endian int at offset 4 + idx * 4. For example, idx 1 reads bytes 8 to 11, and
     * idx 11 ends at byte 51, the last header byte.
     */
    private static int getSaveInt(int idx) {
        return ((saveData[4 + idx * 4] << 24) & 0xFF000000) | ((saveData[4 + idx * 4 + 1] << 16) & 0xFF0000) | ((saveData[4 + idx * 4 + 2] << 8) & 0xFF00) | (saveData[4 + idx * 4 + 3] & 0xFF);
    }


    /**
     * Changes memory only and is not persisted until writeSave runs.
     */
    public static void setSaveInt(int idx, int value) {
        saveData[4 + idx * 4] = (byte) ((value >> 24) & 0xFF);
        saveData[4 + idx * 4 + 1] = (byte) ((value >> 16) & 0xFF);
        saveData[4 + idx * 4 + 2] = (byte) ((value >> 8) & 0xFF);
        saveData[4 + idx * 4 + 3] = (byte) (value & 0xFF);
    }


    private static void setSaveString(int idx, String data) {
        saveStrings[idx] = new StringBuffer(data);
    }


    public final void onAction(int action) {
    }


    /**
     * The previous player is closed first so only one player exists. The new player is created
     * even while music is off, so showNotify can start it later.
     */
    public static void playMusic(String name) {
        if (midiPlayer != null) {
            midiPlayer.close();
        }

        midiPlayer = new MidiPlayer(name, "audio/midi", -1);

        if (musicEnabled) {
            midiPlayer.play();
        }
    }
}
