/*
 * Checks the main menu's navigation and drawing, the sound setting reached from both menus, and
 * the help and about pages. Keys go through Emu.key, which holds a key until the watched field
 * changes, and menuIndex and helpPage are read by reflection. The one screenshot is painted into a
 * 240 by 320 image under the screen's lock, so no frame runs during the paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Emu.start();
    }

    /**
     * GameScreen's private menuIndex, the entry the main or in-game menu is on.
     */
    static int menuIndex() {
        return Emu.num(Emu.screen, "menuIndex");
    }

    /** The main menu shows the logo and the strip row of the entry; left and right wrap. */
    @Test
    public void mainMenuWalksAndWraps() {
        Emu.toMenu();
        Emu.set(Emu.screen, "menuIndex", 0);
        // From entry 0, left wraps to the last of the seven entries, 6, and right then wraps back
        // to 0.
        Emu.key(Emu.LEFT, "entry 6", () -> menuIndex() == 6);
        Emu.key(Emu.RIGHT, "entry 0", () -> menuIndex() == 0);
        Emu.key(Emu.RIGHT, "entry 1", () -> menuIndex() == 1);

        // Paints one frame off screen; a pixel counts as drawn when its RGB bits, with alpha
        // masked off, are not all zero.
        Image shot = Image.createImage(240, 320);
        synchronized (Emu.screen) {
            Emu.screen.paint(shot.getGraphics());
        }
        int[] pixel = new int[1];
        // (120, 160) is the centre of the 240 by 320 image, where the logo is; (120, 305) lies 15
        // pixels above the bottom edge, on the strip row.
        shot.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertNotEquals("logo drawn at the centre", 0, pixel[0] & 0xFFFFFF);
        shot.getRGB(pixel, 0, 1, 120, 305, 1, 1);
        assertNotEquals("menu strip row drawn at the bottom", 0, pixel[0] & 0xFFFFFF);
    }

    /** The sound setting toggles music, from the main menu and from the in-game menu. */
    @Test
    public void soundSettingTogglesAndReturns() {
        // After two toggles the setting is back to this value, so later tests find music as it
        // was.
        boolean was = GameScreen.musicOn;
        Emu.choose(3, "the sound setting", () -> Emu.state() == 3);
        Emu.key(Emu.LEFT_SOFT, "music toggled", () -> GameScreen.musicOn != was);
        assertEquals("a player for /0.mid while music is on", GameScreen.musicOn, Emu.get(Emu.screen, "music") != null);
        Emu.key(Emu.LEFT_SOFT, "music toggled back", () -> GameScreen.musicOn == was);
        assertEquals(GameScreen.musicOn, Emu.get(Emu.screen, "music") != null);
        // The right soft key leaves the setting for the main menu it came from.
        Emu.key(Emu.RIGHT_SOFT, "the main menu", () -> Emu.state() == 1);

        Emu.newGame();
        Emu.keepOnly();
        // From play, the left soft key opens the in-game menu, whose entry 1 is the sound setting;
        // leaving it from there returns to the in-game menu, not the main menu.
        Emu.key(Emu.LEFT_SOFT, "the in-game menu", () -> Emu.state() == 2);
        Emu.set(Emu.screen, "menuIndex", 1);
        Emu.key(Emu.SELECT, "the sound setting", () -> Emu.state() == 3);
        Emu.key(Emu.RIGHT_SOFT, "the in-game menu", () -> Emu.state() == 2);
    }

    /** Three help pages that wrap both ways, and the about page. */
    @Test
    public void helpPagesWrapAndAboutReturns() {
        Emu.choose(4, "the help", () -> Emu.state() == 4);
        // Pages run 0 to 2: up from page 0 wraps to 2, down from 2 wraps to 0, and the left soft
        // key steps forward.
        Emu.key(Emu.UP, "the last page", () -> Emu.num(Emu.screen, "helpPage") == 2);
        Emu.key(Emu.DOWN, "the first page", () -> Emu.num(Emu.screen, "helpPage") == 0);
        Emu.key(Emu.LEFT_SOFT, "the next page", () -> Emu.num(Emu.screen, "helpPage") == 1);
        Emu.key(Emu.RIGHT_SOFT, "the main menu", () -> Emu.state() == 1);
        // Leaving the help resets the page to 0 for its next visit.
        assertEquals(0, Emu.num(Emu.screen, "helpPage"));

        Emu.choose(5, "the about page", () -> Emu.state() == 15);
        Emu.key(Emu.RIGHT_SOFT, "the main menu", () -> Emu.state() == 1);
    }
}
