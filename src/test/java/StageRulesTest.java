/*
 * Plays into stage 0 and checks floors, the camera's wrap, combat and walls. The player rests on
 * floor rows at posY = row*16 - 55. The wrap functions fold negative coordinates back to 0. A hit
 * from behind lowers enemy 3's HP and gives experience. Walking right stops the player at posX
 * 1260, 20 px short of the wall at x 1280.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageRulesTest {

    @Test
    public void floorsHoldWallsStopAndAnAttackLowersAnEnemysHp() throws Exception {
        GameScreen stage = GameDriver.playStage();
        CellSprite[] sprites = (CellSprite[]) GameDriver.get(stage, "sprites");
        CellSprite player = sprites[0];
        CellSprite enemy = sprites[3];
        GameDriver.waitFor("the player standing", () -> player.attrs[1] == 4, 10000);
        // 16*16 - 55 = 201, the y that the other stage tests pass to setPosition.
        assertEquals("standing on floor row 16", 16 * 16 - 55, player.posY);
        ScrollBuffer camera = ((ScrollBuffer[]) GameDriver.get(stage, "cameras"))[0];
        // Exactly one or two periods below zero wrap back to 0.
        assertEquals("one period left of column 0 is column 0", 0, camera.wrapX(-camera.wrapWidth));
        assertEquals(0, camera.wrapY(-2 * camera.wrapHeight));

        // Enemy 3 walks right; the player strikes it from behind, within reach.
        player.setPosition(enemy.posX - 25, 201);
        GameDriver.press(GameDriver.FIRE);
        // The hit counts once enemy 3's HP falls below 54.
        GameDriver.waitFor("the enemy hit", () -> enemy.attrs[2] < 54, 5000);
        assertTrue("experience for the hit", GameCanvas.experience > 0);

        // Dropped onto the bottom floor (row 49), then walked into the first step's wall at x 1280.
        GameDriver.waitFor("the player standing", () -> player.attrs[1] == 4, 10000);
        player.setPosition(1230, 700);
        GameDriver.frames(2);
        GameDriver.waitFor("landing", () -> player.attrs[1] == 4, 10000);
        assertEquals("standing on floor row 49", 49 * 16 - 55, player.posY);
        // The key is held for twelve frames, not press's two, so the player walks from x 1230 to
        // the wall.
        GameDriver.canvas().keyPressed(GameDriver.RIGHT);
        GameDriver.frames(12);
        GameDriver.canvas().keyReleased(GameDriver.RIGHT);
        // 1280 - 20 = 1260 for posX.
        assertEquals("stopped with the body box at the wall", 1280 - 20, player.posX);
        assertEquals(49 * 16 - 55, player.posY);
    }
}
