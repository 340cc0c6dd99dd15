/*
 * Tests the menu's Sound, Help and About entries on a single emulator start made in the
 * @BeforeClass method, so all three tests share one menu object. Before each test the right soft
 * key is pressed if the menu is not in state 0. Each test opens its entry with open() and leaves
 * with back(). Help and About are read through the menu's helpPanel TextPager. scrollbarDrawn
 * renders the menu into an off-screen image to see whether a scrollbar frame appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sound, Help and About from the main menu. One start serves all three: each opens its entry from the main menu and goes back. */
public class MenuScreensTest {

    /**
     * Set once in start() and shared by every test in the class.
     */
    static MainMenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        menu = (MainMenuScreen) GameDriver.waitForScene(MainMenuScreen.class, 60000);
    }

    @Before
    public void mainMenu() throws Exception {
        // If an earlier test failed between open() and back(), a sub-screen is still up; this puts
        // the next test back on state 0.
        if ((Integer) GameDriver.get(menu, "menuState") != 0) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
    }

    static void open(int entry) throws Exception {
        // Down moves one entry per press, so six tries reach any of the six entries from any
        // start. The entry number is also the menuState it opens, which the assertion below
        // checks.
        for (int i = 0; i < 6 && (Integer) GameDriver.get(menu, "selectedIndex") != entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(entry, GameDriver.get(menu, "menuState"));
    }

    static void back() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the right soft key returns to the main menu", 0, GameDriver.get(menu, "menuState"));
    }

    /** Draws the menu as it is now and tells whether the scrollbar's frame (white, x 225) is there. */
    static boolean scrollbarDrawn() throws Exception {
        // The image is 240×320 and is filled black first, so a white pixel at the sample point can
        // only come from render.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        menu.render(g);
        int[] pixel = new int[1];
        // Reads the one pixel at (225, 150); the mask drops the alpha byte, so only the RGB bits
        // are compared.
        image.getRGB(pixel, 0, 1, 225, 150, 1, 1);
        return (pixel[0] & 0xffffff) == 0xffffff;
    }

    @Test
    public void soundTogglesWithFireWritesSaveByteZeroAndStartsOrStopsTheMusic() throws Exception {
        // Relies on the default save, in which byte 0 is 1, meaning sound off.
        assertFalse("the default save has the sound off", MainMenuScreen.soundOn);
        open(2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(MainMenuScreen.soundOn);
        assertEquals("save byte 0 is 0 for sound on", 0, AssetLoader.readSave()[0]);
        assertTrue("the menu music plays", ((MidiPlayer) GameDriver.get(menu, "midiPlayer")).isPlaying());
        GameDriver.press(GameDriver.FIRE);
        assertFalse(MainMenuScreen.soundOn);
        assertEquals("save byte 0 is 1 for sound off", 1, AssetLoader.readSave()[0]);
        assertNull("the music is stopped and dropped", GameDriver.get(menu, "midiPlayer"));
        back();
    }

    /**
     * With this device's font (15 px lines) both texts fit the panel's 14 rows: up and down leave
     * them in place and no scrollbar is drawn, where a division by the overflow would fail.
     */
    @Test
    public void helpShowsTheSkillsTextAndAboutTheAboutLinesOfMps() throws Exception {
        open(3);
        // About uses the same helpPanel object, so after open(4) the panel reference is read again
        // without being fetched anew.
        TextPager panel = (TextPager) GameDriver.get(menu, "helpPanel");
        assertEquals("[技能使用]", panel.lines[0]);
        assertEquals("#号键：进入大门", panel.lines[panel.lines.length - 1]);
        assertEquals("every line shown", panel.lines.length, panel.visibleLines);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, panel.topLine);
        assertFalse(scrollbarDrawn());
        back();

        open(4);
        assertEquals("游戏类型：横版动作", panel.lines[0]);
        // The joined lines equal the three source lines run together, so wrapping only splits
        // lines and drops no characters.
        assertEquals("the three aboutus lines, the long one wrapped", "游戏类型：横版动作游戏内容：闯过六个关卡，击败夜里的怪物游戏版本：1.0",
                String.join("", panel.lines));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, panel.topLine);
        assertFalse(scrollbarDrawn());
        back();
    }

    /** A new text starts at its top, and a fitted height or width holds for the next text. */
    @Test
    public void setTextAgainStartsAtTheTopAndKeepsTheFittedSize() throws Exception {
        open(3);
        TextPager panel = (TextPager) GameDriver.get(menu, "helpPanel");
        // Twenty '|'-separated lines overflow the panel, so two downs move topLine to 2; the next
        // setText must bring it back to 0.
        panel.setText("1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, panel.topLine);
        panel.setText("1|");
        assertEquals(0, panel.topLine);
        // The result is ignored; this only checks that drawing after the reset runs without
        // throwing.
        scrollbarDrawn();
        back();

        // The same text is set twice, and visibleLines must be the same after each call, so the
        // fitted height stays the same when the panel is reused.
        TextPager fitHeight = new TextPager(0, 0, 100, 100, 0, 0, 0, 0x10, false);
        fitHeight.setText("1|2|3|4|5|6|7|8|9|");
        int rows = fitHeight.visibleLines;
        fitHeight.setText("1|2|3|4|5|6|7|8|9|");
        assertEquals(rows, fitHeight.visibleLines);

        TextPager fitWidth = new TextPager(0, 0, 100, 100, 0, 0, 0, 1, true);
        // The same unbroken run of forty characters is set twice and must wrap into the same lines
        // both times.
        fitWidth.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        String[] lines = fitWidth.lines;
        fitWidth.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        assertEquals(String.join("/", lines), String.join("/", fitWidth.lines));
    }
}
