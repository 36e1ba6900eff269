import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static int[] clip(Graphics g) {
        return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    @Test
    public void nestedClipsIntersectAndUnwindInOrder() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        UiPainter.pushClip(g, 80, 10, 50, 50);
        assertEquals(80, g.getClipX());
        assertEquals(20, g.getClipWidth());
        UiPainter.pushClip(g, 0, 0, 90, 20);
        assertEquals("[80, 10, 10, 10]", java.util.Arrays.toString(clip(g)));
        UiPainter.pushClip(g, 0, 50, 10, 10);
        assertEquals(0, g.getClipWidth() * g.getClipHeight());
        UiPainter.popClip(g);
        assertEquals("[80, 10, 10, 10]", java.util.Arrays.toString(clip(g)));
        UiPainter.popClip(g);
        assertEquals("[80, 10, 20, 50]", java.util.Arrays.toString(clip(g)));
        UiPainter.popClip(g);
        assertEquals("[0, 0, 100, 100]", java.util.Arrays.toString(clip(g)));
    }

    @Test
    public void withoutFontResourcesTextUsesThePlatformFonts() {
        BitmapFont.loadAll();
        assertNull(BitmapFont.getFont(6));
        assertNull(BitmapFont.getFont(7));
        Browser.bitmapFonts = true;
        try {
            Font f = Browser.fonts[Browser.compareTag(0, 0)];
            assertEquals(f.stringWidth("Width"), Browser.measureText(0, "Width", 0));
            assertEquals(f.getHeight(), Browser.computeOffsetX(0, 0));
        } finally {
            Browser.bitmapFonts = false;
        }
    }
}
