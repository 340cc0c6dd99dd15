/*
 * Starts the game once and follows its first scene, LogoSplash. It checks the default save it
 * writes, the cover, reveal and animation it loads, its phase reaching 98, and the hand-over to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartWritesTheDefaultSaveAndRunsTheSplashIntoTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitFor("the splash", () -> GameDriver.scene() instanceof LogoSplash, 10000);
        byte[] save = AssetLoader.readSave();
        assertNotNull("default save written", save);
        // 92 = 52 fixed bytes plus ten strings of 4 bytes each.
        assertEquals("52 fixed bytes and ten one-char strings", 92, save.length);
        assertEquals("music off in the default save", 1, save[0]);
        LogoSplash splash = (LogoSplash) GameDriver.scene();
        assertNotNull("cover from /sys/m.ps", GameDriver.get(splash, "coverImage"));
        assertNotNull("reveal from /sys/m.ps", GameDriver.get(splash, "revealImage"));
        assertNotNull("animation from /sys/m.ps", GameDriver.get(splash, "anim"));
        // phase is a byte field, so the value is unboxed as Byte before it is compared with 98.
        GameDriver.waitFor("the animation", () -> (Byte) GameDriver.get(splash, "phase") == 98, 30000);
        GameDriver.waitForScene(MainMenuScreen.class, 30000);
        assertTrue(splash != GameDriver.scene());
    }
}
