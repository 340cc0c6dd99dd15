import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageLossTest {

    @Test
    public void losingTheLastLifeOpensTheLivesPromptAndTheUnpaidAnswerLeavesToTheMenu() throws Exception {
        GameScreen stage = GameDriver.playStage();
        CellSprite[] sprites = (CellSprite[]) GameDriver.get(stage, "sprites");
        CellSprite player = sprites[0];
        CellSprite enemy = sprites[3];
        GameDriver.waitFor("the player standing", () -> player.attrs[1] == 4, 10000);
        assertEquals(2, GameScreen.lives);
        // Shortens the wait: the last life, almost out of HP, just ahead of enemy 3, which walks
        // right and grabs the player from behind.
        GameScreen.lives = 1;
        player.attrs[2] = 1;
        player.setPosition(enemy.posX + 40, 201);
        GameDriver.waitFor("the purchase prompt", () -> (Boolean) GameDriver.get(stage, "smsActive"), 30000);
        assertEquals(0, GameScreen.lives);
        assertEquals("three more lives are offered", 1, stage.smsIndex);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForScene(MainMenuScreen.class, 30000);
    }
}
