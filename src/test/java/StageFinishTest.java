import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageFinishTest {

    @Test
    public void hashInTheSecretZoneShowsTheResultAndTheUnpaidUnlockLeavesToTheMenu() throws Exception {
        GameScreen stage = GameDriver.playStage();
        Sprite2 player = ((Sprite2[]) GameDriver.get(stage, "sprites"))[0];
        GameDriver.waitFor("the player standing", () -> player.attrs[1] == 4, 10000);
        GameDriver.press(35);
        assertEquals("'#' away from the zone", 1, GameDriver.get(stage, "phase"));
        // The walk from the spawn along the floor is left out: the zone is x 850..930 at y 201.
        player.setPosition(880, 201);
        GameDriver.waitFor("standing in the zone", () -> player.attrs[1] == 4 && stage.secretSpot, 10000);
        GameDriver.press(35);
        assertEquals("the result screen", 3, GameDriver.get(stage, "phase"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse("confirm is taken only after 28 frames", (Boolean) GameDriver.get(stage, "smsActive"));
        GameDriver.frames(28);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("without the unlock a purchase prompt opens", (Boolean) GameDriver.get(stage, "smsActive"));
        assertEquals(5, stage.smsIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScene(MainMenuScreen.class, 30000);
        assertEquals("the stage did not advance", 0, GameScreen.stage);
    }
}
