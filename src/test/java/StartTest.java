/*
 * Checks what Emulator.start leaves: Browser.instance current on the midlet's display with one
 * window stack, and a main screen whose soft-key bar paints distinctly from the page, sampled on
 * one pixel row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMidletShowsTheMainCanvasWithOneTab() {
        assertNotNull(Browser.instance);
        assertSame(Browser.instance, Display.getDisplay(Browser.midlet).getCurrent());
        assertEquals(1, WindowStack.stacks.length);
    }

    @Test
    public void theMainScreenPaintsItsSoftKeyBar() throws Exception {
        int w = Browser.screenWidth;
        int h = Browser.screenHeight;
        Image img = Image.createImage(w, h);
        // Painting runs on the event thread, as the canvas's own paints do.
        Emulator.onEventThread(() -> Browser.instance.paint(img.getGraphics()));
        int[] row = new int[w];
        // the bar's background differs from the page's, and its labels differ from the bar
        img.getRGB(row, 0, w, 0, h - Browser.footerHeight / 2, w, 1);
        // Masking drops the alpha byte, so only the RGB values are compared.
        int page = UiPainter.palette[16] & 0xFFFFFF;
        boolean bar = false;
        int colours = 0;
        // Counts colour changes between neighbouring pixels; more than four edges along the row
        // shows label text drawn on the bar.
        for (int x = 1; x < w; x++) {
            bar |= (row[x] & 0xFFFFFF) != page;
            if (row[x] != row[x - 1]) {
                colours++;
            }
        }
        assertTrue(bar);
        assertTrue(colours > 4);
    }
}
