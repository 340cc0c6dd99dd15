/*
 * Starts the game once, reaches the main menu and drives it only with key presses. It checks that
 * the selection wraps both ways between entry 0 and entry 5, that the menu flash starts and ends
 * by itself, that Help opens as state 3 and the right soft key brings the menu back to state 0,
 * and that fire on entry 5 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    /**
     * Reads the private selectedIndex by reflection; the wrap checks below show that 0 is the
     * first entry and 5 the last.
     */
    static int selected(Object menu) throws Exception {
        return (Integer) GameDriver.get(menu, "selectedIndex");
    }

    @Test
    public void entriesWrapTheFlashPlaysSubScreensComeBackAndExitEndsTheMidlet() throws Exception {
        GameDriver.start();
        Object menu = GameDriver.waitForScene(MainMenuScreen.class, 60000);
        assertEquals(0, selected(menu));
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the first entry wraps to Exit", 5, selected(menu));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down from Exit wraps to New game", 0, selected(menu));

        GameDriver.waitFor("a flash", () -> (Boolean) GameDriver.get(menu, "menuFlashing"), 10000);
        GameDriver.waitFor("the flash to end", () -> !(Boolean) GameDriver.get(menu, "menuFlashing"), 10000);

        // Three downs from entry 0 land on entry 3, which opens menu state 3.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Help opens", 3, GameDriver.get(menu, "menuState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the right soft key comes back", 0, GameDriver.get(menu, "menuState"));

        // Four ups from entry 3 go to 2, then 1, then 0, then wrap to 5.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(5, selected(menu));
        assertNotNull(GameDriver.get(menu, "midiPlayer"));
        // Only the key press is sent here, with no release and no wait for frames; the wait below
        // watches the current MIDlet instead of the frame count.
        GameDriver.canvas().keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 10000);
        assertTrue(GameMIDlet.EXIT);
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        assertNull("ending the MIDlet releases the menu's music", GameDriver.get(menu, "midiPlayer"));
    }
}
