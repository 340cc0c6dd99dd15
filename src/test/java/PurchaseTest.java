/*
 * Buys every shop item and both unlocks with each answer forced to paid, by calling
 * onSmsResult(true, n) on the stage before confirming. It then checks each reward in GameCanvas
 * and on the player. Items are taken in shop order. Then the player finishes the stage in the
 * secret zone, so the result screen offers unlock prompts 5 and 9. Once both are bought, the left
 * soft key goes on to stage 1, which has a different map. When an item reaches its limit,
 * assertAtLimit finds a notice where a prompt would be.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {

    static boolean promptOpen(GameScreen stage) throws Exception {
        return (Boolean) GameDriver.get(stage, "smsActive");
    }

    /** Confirms, checks the prompt, answers paid as billing would, and closes the prompt. */
    static void buy(GameScreen stage, int prompt) throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("prompt " + prompt + " opens", promptOpen(stage));
        assertEquals(prompt, stage.smsIndex);
        // The paid answer is given to the stage directly, because SmsSender.send only ever answers
        // unpaid.
        stage.onSmsResult(true, prompt);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse("confirming the success closes prompt " + prompt, promptOpen(stage));
    }

    /** At its limit an item shows the notice instead of a prompt; back closes notice and shop. */
    static void assertAtLimit(GameScreen stage) throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(promptOpen(stage));
        assertTrue("item " + stage.shopIndex + " is already bought", stage.purchaseNotice);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(stage.purchaseNotice);
        // Back from the notice also closes the shop, so each group of items below starts by
        // reopening it with the right soft key.
        assertFalse(stage.shopOpen);
    }

    @Test
    public void paidPurchasesGiveTheirRewardsAndTheUnlockOpensStageOne() throws Exception {
        GameScreen stage = GameDriver.playStage();
        // sprites[0] is the player, as in the other stage tests.
        CellSprite player = ((CellSprite[]) GameDriver.get(stage, "sprites"))[0];
        GameDriver.press(GameDriver.RIGHT_SOFT);

        buy(stage, 2);
        assertTrue(GameCanvas.invincible);
        stage.smsText.setText("Send it now?");
        assertEquals("a new text replaces the old, 'n' kept", "[Send it now?]", GameDriver.get(stage.smsText, "lines").toString());
        assertAtLimit(stage);

        // The cursor stays on the last item across closing the shop: one down moves to the next
        // item, and the prompts change from 2 to 3/7, then to 4/8, then to 6.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        // HP is set low first so the refill shows. Prompt 3 gives bonus 19 and HP 60, and prompt 7
        // gives bonus 38 and HP 79, so each buy adds 19 to both the bonus and the maximum.
        player.attrs[2] = 5;
        buy(stage, 3);
        assertEquals(19, GameCanvas.hpBonus);
        assertEquals("HP refilled to the new maximum", 60, player.attrs[2]);
        buy(stage, 7);
        assertEquals(38, GameCanvas.hpBonus);
        assertEquals(79, player.attrs[2]);
        assertAtLimit(stage);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        buy(stage, 4);
        // Two buys raise the multiplier one step each, to 2 and then to 3.
        assertEquals(2, GameCanvas.expMultiplier);
        buy(stage, 8);
        assertEquals(3, GameCanvas.expMultiplier);
        assertAtLimit(stage);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        buy(stage, 6);
        assertEquals(2, GameCanvas.mapViewMode);
        assertAtLimit(stage);

        // Map 0's pixel width is kept so the next stage's map can be told apart.
        int mapWidth = ((TileMap[]) GameDriver.get(stage, "tileMaps"))[0].getPixelWidth();
        // Puts the player inside the secret zone, x 850..930 at y 201. The game's own landing then
        // sets attrs[1] to 4, standing.
        player.setPosition(890, 201);
        GameDriver.waitFor("the player standing in the secret zone",
                () -> stage.secretSpot && player.attrs[1] == 4, 10000);
        // Key code 35 is the '#' key, which finishes the stage at the secret spot.
        GameDriver.press(35);
        assertEquals("the result screen", 3, GameDriver.get(stage, "phase"));
        assertFalse("finishing ends invincibility", GameCanvas.invincible);
        // The result screen takes the confirm key only once resultTimer passes 28.
        GameDriver.waitFor("the confirm icon", () -> (Integer) GameDriver.get(stage, "resultTimer") > 28, 10000);
        buy(stage, 5);
        assertEquals(1, GameCanvas.unlockLevel);
        assertEquals("the result screen stays", 3, GameDriver.get(stage, "phase"));
        buy(stage, 9);
        assertEquals(2, GameCanvas.unlockLevel);
        GameDriver.press(GameDriver.LEFT_SOFT);

        GameScreen next = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
        assertNotSame(stage, next);
        assertEquals(1, GameScreen.stage);
        assertEquals("the title card", 4, GameDriver.get(next, "phase"));
        int nextWidth = ((TileMap[]) GameDriver.get(next, "tileMaps"))[0].getPixelWidth();
        assertTrue("map 1 replaces map 0", nextWidth != mapWidth);
    }
}
