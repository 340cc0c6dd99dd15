import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, as the README's start command does, and
 * drives it through the canvas's own key handlers. GameMIDlet's thread runs the frames.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** extra: more emulator options, such as "--rms", "file". */
    static GameCanvas start(String... extra) throws Exception {
        String[] args = {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "GameMIDlet";
        Headless.main(all);
        waitFor("the canvas", () -> GameMIDlet.instance != null && canvas() != null, 10000);
        return canvas();
    }

    /** From a new start: New game, the story skipped, the title card and the dialogue passed. */
    static GameScreen playStage() throws Exception {
        start();
        waitForScene(MainMenuScreen.class, 60000);
        press(FIRE);
        waitForScene(StoryScene.class, 30000);
        press(RIGHT_SOFT);
        GameScreen stage = (GameScreen) waitForScene(GameScreen.class, 60000);
        toPlay(stage);
        return stage;
    }

    /** Passes the title card and the stage dialogue. */
    static void toPlay(GameScreen stage) throws Exception {
        while ((Integer) get(stage, "phase") != 1) {
            press(FIRE);
        }
    }

    static Object scene() throws Exception {
        return get(GameCanvas.class, "currentScene");
    }

    /** Waits until the scene of that class is up and takes keys. */
    static Object waitForScene(Class<?> type, long ms) throws Exception {
        waitFor(type.getName(), () -> type.isInstance(scene()) && GameCanvas.logicEnabled
                && !GameCanvas.progressActive && !(Boolean) get(GameCanvas.class, "transitionActive"), ms);
        frames(2);
        return scene();
    }

    static void frames(int n) throws Exception {
        int end = GameCanvas.frameCount + n;
        waitFor(n + " frames", () -> GameCanvas.frameCount >= end, 2000L * n + 5000);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get(GameMIDlet.instance, "canvas");
    }

    /** Presses and releases a key, each held over two frames so the game sees it. */
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }
}
