/*
 * Checks that '#' (key code 35) ends a stage only in stage 0's secret zone or at stage 4's exit
 * door; anywhere else the phase stays 1, play. On the result screen (phase 3), confirm is ignored
 * for 28 frames and then opens unlock prompt 5. Declining that prompt returns to the menu with
 * GameScreen.stage still 0. The second half sets GameScreen.stage to 4 while the story scene is
 * up, so the next stage built is stage 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageFinishTest {

    @Test
    public void hashInTheSecretZoneOrAtTheExitDoorShowsTheResultAndTheUnpaidUnlockLeavesToTheMenu() throws Exception {
        GameScreen stage = GameDriver.playStage();
        CellSprite player = ((CellSprite[]) GameDriver.get(stage, "sprites"))[0];
        GameDriver.waitFor("the player standing", () -> player.attrs[1] == 4, 10000);
        // The player is still at the spawn, outside the zone, so '#' changes nothing.
        GameDriver.press(35);
        assertEquals("'#' away from the zone", 1, GameDriver.get(stage, "phase"));
        // The walk from the spawn along the floor is left out: the zone is x 850..930 at y 201.
        player.setPosition(880, 201);
        GameDriver.waitFor("standing in the zone", () -> player.attrs[1] == 4 && stage.secretSpot, 10000);
        GameDriver.press(35);
        assertEquals("the result screen", 3, GameDriver.get(stage, "phase"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        // This press comes too early: press waits only four frames in all, fewer than the 28 the
        // result screen needs.
        assertFalse("confirm is taken only after 28 frames", (Boolean) GameDriver.get(stage, "smsActive"));
        GameDriver.frames(28);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("without the unlock a purchase prompt opens", (Boolean) GameDriver.get(stage, "smsActive"));
        assertEquals(5, stage.smsIndex);
        // Right soft declines the unpaid unlock, and the game leaves to the menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScene(MainMenuScreen.class, 30000);
        assertEquals("the stage did not advance", 0, GameScreen.stage);

        // Stage 4 (map 0) ends at its exit door, cell (50, 12); the door at cell (27, 12) is not one.
        while ((Integer) GameDriver.get(GameDriver.scene(), "selectedIndex") != 0) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScene(StoryScene.class, 30000);
        // Set before the story is skipped, so the GameScreen built next is stage 4.
        GameScreen.stage = 4;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameScreen stage4 = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
        GameDriver.toPlay(stage4);
        CellSprite hero = ((CellSprite[]) GameDriver.get(stage4, "sprites"))[0];
        // x is 27*16 + 16 = 448 minus half the sprite's width; the exit door below uses the same
        // formula with 50, which gives 816.
        hero.setPosition(27 * 16 + 16 - hero.width / 2, 201);
        // Ten frames pass after the jump before the standing check starts.
        GameDriver.frames(10);
        GameDriver.waitFor("the player standing", () -> hero.attrs[1] == 4, 10000);
        GameDriver.press(35);
        assertEquals("'#' at another door", 1, GameDriver.get(stage4, "phase"));
        hero.setPosition(50 * 16 + 16 - hero.width / 2, 201);
        GameDriver.waitFor("standing at the exit door",
                () -> hero.attrs[1] == 4 && (Boolean) GameDriver.get(stage4, "atDoor"), 10000);
        GameDriver.press(35);
        assertEquals("the result screen", 3, GameDriver.get(stage4, "phase"));
    }
}
