/*
 * Rendering tests: each builds a small script with Phone, runs it through Phone.frame into a fresh
 * 240x320 image, and reads single pixels back. Colours are compared as 24-bit RGB values because
 * Phone.pixel drops the alpha byte. Script coordinates land directly on image pixels unless the
 * script sets its own viewport or clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawTest {
    private static final int RED = 0xff0000;

    private static final int ORANGE = 0xff8c00;

    private static final int GREEN = 0x28a028;

    /**
     * GameData is static and shared by every test in the JVM, so the view size, margins, camera
     * and clip are reset to the whole 240x320 screen before each test, whatever an earlier test
     * left.
     */
    @Before
    public void fullView() throws Exception {
        Phone.boot();
        GameData.viewWidth = GameData.clipWidth = 240;
        GameData.viewHeight = GameData.clipHeight = 320;
        GameData.marginLeft = GameData.marginTop = GameData.cameraX = GameData.cameraY = 0;
        GameData.clipEnabled = false;
    }

    @Test
    public void drawsShapesFramesImagesAndText() throws Exception {
        new Phone().b(0x20, 255, 0, 0, 0x12, 20, 20, 0, 0x3f, 0x64, 3, 1, 0, 20, 0, 10, 0, 0, 0, 0, 0)
                .b(0x12, 60, 20, 0, 0x3f, 0x64, 3, 0, 0, 20, 0, 10, 0, 0, 0, 0, 0)
                .b(0x12, 100, 100, 0, 0x19, 0)
                .b(0x3f, 0x86, 1, 0x3f, 0x8b, 0, 0x3f, 0x88, 0).s("i.png").b(0x12, 120, 120, 0, 0x3f, 0x8a, 0, 0)
                .b(0x20, 255, 255, 255, 0x12, 10, 100, 0, 0x1b, 2, 0, 0, 0x11)
                .start("WWWW");
        Image image = Phone.frame();
        assertEquals(RED, Phone.pixel(image, 25, 25));
        assertEquals(RED, Phone.pixel(image, 60, 20));
        assertEquals(0, Phone.pixel(image, 65, 25));
        assertEquals(ORANGE, Phone.pixel(image, 108, 108));
        assertEquals(0x2850dc, Phone.pixel(image, 130, 130));
        // The text check only requires some non-black pixel on a row through the middle of the
        // first text's measured width, so it does not depend on exact glyph shapes.
        boolean text = false;
        for (int x = 10; x < 10 + GameData.textWidth(0); x++) {
            text |= Phone.pixel(image, x, 100 + GameData.textHeight(0) / 2) != 0;
        }
        assertTrue(text);
    }

    @Test
    public void alignsToCentreAndClips() throws Exception {
        // a 20x20 rectangle centred on the screen centre, then one at 40,40 clipped to 50x50
        new Phone().b(0x20, 255, 0, 0, 0x12, 0, 0, 5, 0x3f, 0x64, 3, 1, 0, 20, 0, 20, 0, 1, 0, 1, 0)
                .b(0x3f, 0x64, 5, 0, 0, 50, 50, 0x12, 40, 40, 0, 0x3f, 0x64, 3, 1, 0, 20, 0, 20, 0, 0, 0, 0, 0, 0x11)
                .start();
        Image image = Phone.frame();
        assertEquals(RED, Phone.pixel(image, 110, 150));
        // The pixel just above and left of 110,150 must not be red, which pins the centred 20x20
        // rectangle's corner at 120 - 10 = 110 and 160 - 10 = 150.
        assertTrue(RED != Phone.pixel(image, 109, 149));
        assertEquals(RED, Phone.pixel(image, 45, 45));
        // 55,55 lies inside the 40..60 rectangle but outside the 50x50 clip, so it stays non-red
        // only if the clip was applied.
        assertTrue(RED != Phone.pixel(image, 55, 55));
    }

    @Test
    public void viewportShowsTheMapAndTheCameraStaysOnIt() throws Exception {
        // a 32x32 view at 104,144 over the 64x64 map; the camera follows a sprite at 60,60 but stops at the map's edge
        new Phone().b(0x03, 1, 144, 0, 0xbf, 10, 0x64, 4, 104, 1, 104, 1)
                .at("loop").b(0x23, 240, 0, 240, 0, 0x3f, 0x0f, 0x19, 0, 0x11, 0x05).a("loop")
                .start();
        // Two frames are drawn, and only the second is inspected.
        Phone.frame();
        Image image = Phone.frame();
        // A 32-wide view over the 64-pixel map can scroll at most 64 - 32 = 32, so the camera
        // stops there on both axes even though the sprite is at 60,60.
        assertEquals(32, GameData.cameraX);
        assertEquals(32, GameData.cameraY);
        assertEquals(104, GameData.borderLeft);
        // The view spans 104..135 across, so 105,145 and 135,175 fall inside it and 137,175 falls
        // outside it, where the white background shows.
        assertEquals(GREEN, Phone.pixel(image, 105, 145));
        assertEquals(ORANGE, Phone.pixel(image, 135, 175));
        assertEquals(0xffffff, Phone.pixel(image, 137, 175));
    }

    @Test
    public void messagesAndSoftKeyLabels() throws Exception {
        new Phone().b(0x33).s("Menu").b(0x3f, 0).s("Back").b(0x3f, 0x15, 1, 0, 0, 255, 0, 0x3f, 1, 1, 0x12, 0, 0, 5)
                .b(0xbf, 2, 0xbb, 1).s("Hi").b(1, 1, 2, 0, 0x11, 0x11, 0x11).start();
        Image image = Phone.frame();
        assertTrue(GameData.messageActive);
        // The sample point is messageX minus half the width of "Hi" minus 4, which places it just
        // left of the centred text on the message's row.
        assertEquals(RED, Phone.pixel(image, GameData.messageX - GameData.font.stringWidth("Hi") / 2 - 4, GameData.messageY));
        boolean label = false;
        for (int x = 2; x < 2 + GameData.font.stringWidth("Menu"); x++) {
            // The label is sought on the row 2 pixels above the bottom edge minus half the font
            // height, starting at x = 2, across the width of "Menu".
            label |= Phone.pixel(image, x, 320 - 2 - GameData.font.getHeight() / 2) != 0;
        }
        assertTrue(label);
        // After one more frame the message is no longer active.
        Phone.frame();
        assertTrue(!GameData.messageActive);
    }

    @Test
    public void savingShowsTheLoadingScreenWithItsBar() throws Exception {
        // The loading screen is checked in GameScreen.backBuffer rather than in the frame image,
        // so this test installs a screen and a 240x320 buffer first.
        CGame.screen = new GameScreen();
        GameScreen.backBuffer = Image.createImage(240, 320);
        new Phone().b(0x3f, 0x26, 0, 0x11).start();
        Phone.frame();
        assertTrue(!GameData.loading);
        assertEquals(0xffffff, Phone.pixel(GameScreen.backBuffer, 19, 279));
        // Both 30 and 200 on the bar's row must be green, so the bar covers that whole span.
        assertEquals(0x00c800, Phone.pixel(GameScreen.backBuffer, 30, 283));
        assertEquals(0x00c800, Phone.pixel(GameScreen.backBuffer, 200, 283));
    }
}
