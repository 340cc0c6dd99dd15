/*
 * Plays into stage 0 and drives the pause menu, then the shop, in one long run. The World's
 * tickCount shows whether play runs: assertFrozen waits four frames and expects the count
 * unchanged, and after continue the count must grow. The pause part covers wrapping, Help taking
 * the keys, and the sound toggle saved to byte 0. The shop part asks for item 0, which SmsSender
 * answers unpaid at once. The run ends by leaving to the main menu from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PauseShopTest {

    /**
     * Frames keep counting while tickCount stands still, which is the difference assertFrozen
     * measures.
     */
    static int ticks(GameScreen stage) throws Exception {
        return ((World) GameDriver.get(stage, "world")).tickCount;
    }

    static void assertFrozen(GameScreen stage, String what) throws Exception {
        int before = ticks(stage);
        GameDriver.frames(4);
        assertEquals(what, before, ticks(stage));
    }

    static void assertSoundSaved() throws Exception {
        // The expected byte follows the current flag, so the check holds whichever way the sound
        // started.
        assertEquals("save byte 0: 0 for sound on, 1 for off", GameCanvas.musicEnabled ? 0 : 1, AssetLoader.readSave()[0]);
    }

    @Test
    public void pauseMenuAndShopWithAnUnpaidPurchase() throws Exception {
        GameScreen stage = GameDriver.playStage();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("the left soft key pauses", GameCanvas.paused);
        assertFrozen(stage, "the world stands still while paused");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse("no shop from the pause menu", stage.shopOpen);
        GameDriver.press(GameDriver.UP);
        // The pause menu has entries 0 (continue) to 3 (main menu).
        assertEquals("up from continue wraps to the main menu entry", 3, GameDriver.get(stage, "pauseMenuIndex"));

        // From entry 3, the first down wraps to 0 and the second moves to 1, where fire opens
        // Help.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help opens", (Boolean) GameDriver.get(stage, "showingHelp"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("help takes the keys", 1, GameDriver.get(stage, "pauseMenuIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get(stage, "showingHelp"));
        assertTrue("closing help keeps the pause menu", GameCanvas.paused);

        // Down from 1 selects entry 2, where the left soft key toggles the sound; two toggles
        // leave it as it was.
        GameDriver.press(GameDriver.DOWN);
        boolean sound = GameCanvas.musicEnabled;
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(!sound, GameCanvas.musicEnabled);
        assertSoundSaved();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(sound, GameCanvas.musicEnabled);
        assertSoundSaved();

        // Up twice from entry 2 reaches entry 0, continue.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse("continue", GameCanvas.paused);
        int before = ticks(stage);
        GameDriver.frames(4);
        assertTrue("play goes on", ticks(stage) > before);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("the right soft key opens the shop", stage.shopOpen);
        assertFrozen(stage, "the world stands still in the shop");
        // Up from item 0 wraps to item 3. The down below wraps back to item 0, the invincible
        // item, which asks through prompt 2.
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the first item wraps to map view", 3, stage.shopIndex);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("invincible opens prompt 2", 2, stage.smsIndex);
        Vector lines = (Vector) GameDriver.get(stage.smsText, "lines");
        assertTrue("prompt 2 shows the second section of /sms.ps", ((String) lines.elementAt(0)).startsWith("\u5f00\u542f\u65e0\u654c"));
        // SmsSender.send calls onSmsResult(false, n) at once, so state 3 and the unpaid result are
        // already in place when the next line checks them.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("sent, and the answer is shown", 3, GameDriver.get(stage, "smsState"));
        assertFalse("billing answers unpaid", stage.smsSuccess);
        assertFalse(GameCanvas.invincible);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse("no retry closes the prompt", (Boolean) GameDriver.get(stage, "smsActive"));
        assertTrue("back in the shop", stage.shopOpen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(stage.shopOpen);

        // Left soft pauses the game, up from continue wraps to the main menu entry, and left soft
        // picks it.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForScene(MainMenuScreen.class, 60000);
    }
}
