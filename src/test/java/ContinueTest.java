import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A stage is played and left for the menu in one program run (a child JVM that ends through the
 * menu's Exit), then this JVM starts the game again on the same record-store folder and
 * continues. MicroEmulator's file record store (--rms file, as the README's start uses) keeps
 * its stores under user.home/.microemulator, so both runs get the same fresh user.home.
 */
public class ContinueTest {

    static final int HASH = 35;

    static void start(String home) throws Exception {
        System.setProperty("user.home", home);
        GameDriver.start("--rms", "file");
    }

    /** The pause menu's last entry leads back to the main menu. */
    static MainMenuScreen toMenu() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        return (MainMenuScreen) GameDriver.waitForScene(MainMenuScreen.class, 60000);
    }

    /** Prompt n is answered paid, as the billing would (the stand-in always answers unpaid), and closed with its key. */
    static void buy(GameScreen stage, int n) throws Exception {
        GameDriver.waitFor("prompt " + n, () -> stage.smsIndex == n && (Boolean) GameDriver.get(stage, "smsActive"), 10000);
        stage.onSmsResult(true, n);
        GameDriver.press(GameDriver.LEFT_SOFT);
    }

    /** The first run: stage 0 is finished in its secret zone, stage 1 is entered and left for the menu, and the program ends. */
    public static class FirstRun {
        public static void main(String[] args) {
            try {
                play(args[0]);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
            System.exit(0);
        }

        static void play(String home) throws Exception {
            start(home);
            GameDriver.waitForScene(MainMenuScreen.class, 60000);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForScene(StoryScene.class, 30000);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameScreen stage = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
            GameDriver.toPlay(stage);
            GameDriver.canvas().keyPressed(GameDriver.RIGHT);
            GameDriver.waitFor("the secret zone", () -> (Boolean) GameDriver.get(stage, "secretSpot"), 90000);
            GameDriver.canvas().keyReleased(GameDriver.RIGHT);
            GameDriver.frames(4);
            GameDriver.press(HASH);
            GameDriver.waitFor("the result", () -> (Integer) GameDriver.get(stage, "phase") == 3
                    && (Integer) GameDriver.get(stage, "resultTimer") > 28, 20000);
            GameDriver.press(GameDriver.LEFT_SOFT);
            buy(stage, 5);
            GameDriver.press(GameDriver.LEFT_SOFT);
            buy(stage, 9);
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameScreen next = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
            GameDriver.toPlay(next);
            // Experience stands in for fights in stage 1; the game raises the level from it.
            GameCanvas.experience = 450;
            GameDriver.waitFor("level 2", () -> GameCanvas.level == 2, 10000);
            toMenu();
            GameDriver.press(GameDriver.UP);
            GameDriver.press(GameDriver.UP);
            GameDriver.canvas().keyPressed(GameDriver.FIRE);
            GameDriver.waitFor("the end", () -> GameMIDlet.EXIT, 10000);
        }
    }

    @Test
    public void continueAfterARestartOpensTheSavedStageWithTheSavedProgress() throws Exception {
        File home = Files.createTempDirectory(Paths.get("target"), "continue").toFile();
        File log = new File(home, "first-run.log");
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "ContinueTest$FirstRun", home.getAbsolutePath()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = first.waitFor(240, TimeUnit.SECONDS);
        first.destroyForcibly();
        assertTrue("the first run went through, see " + log, ended && first.exitValue() == 0);

        start(home.getAbsolutePath());
        MainMenuScreen menu = (MainMenuScreen) GameDriver.waitForScene(MainMenuScreen.class, 60000);
        assertEquals("the saved stage is read at start", 1, GameScreen.stage);
        assertTrue("the saved ints are all read", menu.saveRecord.readInts(new int[7]));
        assertEquals("the cursor starts on Continue", 1, GameDriver.get(menu, "selectedIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameScreen stage = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
        assertEquals(1, GameScreen.stage);
        assertEquals(450, GameCanvas.experience);
        assertEquals(2, GameCanvas.level);
        assertEquals("the bought unlock", 2, GameCanvas.unlockLevel);

        // With no lives left (as after a game over), Continue starts a new game and keeps the unlock.
        GameDriver.toPlay(stage);
        toMenu();
        GameScreen.lives = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(StoryScene.class, 30000);
        assertEquals(0, GameScreen.stage);
        assertEquals(2, GameScreen.lives);
        assertEquals(0, GameCanvas.experience);
        assertEquals(0, GameCanvas.level);
        assertEquals(2, GameCanvas.unlockLevel);
    }
}
