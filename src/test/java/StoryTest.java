/*
 * Starts a new game and lets the story scene run to its end. It checks that storyStep never goes
 * back and reaches 9, and that the stage then loads as stage 0 on its title card, phase 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {

    @Test
    public void newGamePlaysTheStoryToItsEndAndLoadsTheStage() throws Exception {
        GameDriver.start();
        GameDriver.waitForScene(MainMenuScreen.class, 60000);
        GameDriver.press(GameDriver.FIRE);
        StoryScene story = (StoryScene) GameDriver.waitForScene(StoryScene.class, 30000);
        CellSprite player = ((CellSprite[]) GameDriver.get(story, "actors"))[0];
        int lastStep = 0;
        long end = System.currentTimeMillis() + 120000;
        // The loop gives up after two minutes and stops as soon as the scene changes.
        while (GameDriver.scene() == story && System.currentTimeMillis() < end) {
            int step = (Integer) GameDriver.get(story, "storyStep");
            if (step < lastStep) {
                throw new AssertionError("story went back from step " + lastStep + " to " + step);
            }
            lastStep = step;
            // At step 4, a player whose attrs[1] is 6 gets LEFT. Up to step 4 FIRE is pressed, and
            // later steps only get frames.
            if (step == 4 && player.attrs[1] == 6) {
                GameDriver.press(GameDriver.LEFT);
            } else if (step <= 4) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.frames(1);
            }
        }
        assertEquals("the story ran to its last step", 9, lastStep);
        GameScreen stage = (GameScreen) GameDriver.waitForScene(GameScreen.class, 60000);
        assertEquals(0, GameScreen.stage);
        assertEquals("the title card", 4, GameDriver.get(stage, "phase"));
    }
}
