/*
 * Tests drawing helpers on a headless emulator that each test class starts once. UiPainter's clip
 * stack must intersect nested clips and unwind them in order. Text must fall back to the platform
 * fonts when BitmapFont loads none. A font record built here maps its characters to advances, a
 * raw icon scales, and two rounded translucent panels blend. Each test that changes a Browser flag
 * sets it back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Packs the clip as x, y, width, height so that Arrays.toString can compare a whole rectangle
     * with one string.
     */
    private static int[] clip(Graphics g) {
        return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    @Test
    public void nestedClipsIntersectAndUnwindInOrder() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        // The clip 80..130 on a 100-pixel image is cut to the image's bounds, so it starts at x 80
        // and is 20 pixels wide.
        UiPainter.pushClip(g, 80, 10, 50, 50);
        assertEquals(80, g.getClipX());
        assertEquals(20, g.getClipWidth());
        // Intersecting 0..90 by 0..20 with the current 80..100 by 10..60 leaves 80..90 by 10..20,
        // which is [80, 10, 10, 10].
        UiPainter.pushClip(g, 0, 0, 90, 20);
        assertEquals("[80, 10, 10, 10]", java.util.Arrays.toString(clip(g)));
        // This rectangle does not meet the current clip. Testing the product accepts an empty
        // result whichever of width or height becomes zero.
        UiPainter.pushClip(g, 0, 50, 10, 10);
        assertEquals(0, g.getClipWidth() * g.getClipHeight());
        // Each pop brings back the clip that was current before its matching push, so the last pop
        // restores the full image.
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
        // With bitmap fonts switched on but no bitmap font loaded, width and height must still
        // come from the platform Font in the slot fontSlot(0, 0) gives.
        Browser.bitmapFonts = true;
        try {
            Font f = Browser.fonts[Browser.fontSlot(0, 0)];
            assertEquals(f.stringWidth("Width"), Browser.measureText(0, "Width", 0));
            assertEquals(f.getHeight(), Browser.fontHeight(0, 0));
        } finally {
            Browser.bitmapFonts = false;
        }
    }

    @Test
    public void aCustomFontMapsCodePointsFrom0x8000() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // two sets of 128 glyphs: rows, height, spacing 1, slots, then the advances (glyph 2 is wider)
        for (int set = 0; set < 2; set++) {
            d.writeInt(0);
            d.write(new byte[]{(byte) 128, 1, 8, 1, 1});
            for (int k = 0; k < 128; k++) {
                // Every advance is 4 except glyph 2 with 9. The asserts below expect 5 and 10,
                // which is each advance plus the spacing of 1.
                d.writeByte(k == 2 ? 9 : 4);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 8 PNG serves as the glyph image. It is written with its length in front.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        d.writeInt(0);
        d.writeInt(png.size());
        d.write(png.toByteArray());
        // the character map: glyph 0 is ' ', 1 is 'A' and 2 is U+9F99
        d.writeInt(6);
        d.writeChar(' ');
        d.writeChar('A');
        d.writeChar(0x9F99);
        // The font is read from the record store "fnt", which the finally block deletes so that no
        // later test finds it.
        Browser.writeRecord("fnt", bytes.toByteArray());
        try {
            // The constructor is not public, so reflection reaches it with the (int, boolean)
            // signature and calls it with 1 and false.
            java.lang.reflect.Constructor c = BitmapFont.class.getDeclaredConstructor(new Class[]{int.class, boolean.class});
            c.setAccessible(true);
            BitmapFont font = (BitmapFont) c.newInstance(new Object[]{new Integer(1), Boolean.FALSE});
            assertEquals(5, font.charAdvance('A'));
            assertEquals(10, font.charAdvance(0x9F99));
            // measure sums the two advances: 5 for 'A' plus 10 for U+9F99 gives 15.
            assertEquals(15, font.measure("A\u9F99"));
        } finally {
            RecordStore.deleteRecordStore("fnt");
        }
    }

    @Test
    public void rawIconsTallerThanWideScaleToTheirOwnWidth() {
        // 'R' data, 8 x 20 opaque pixels, loaded at 10 pixels high where alpha is not supported
        byte[] data = new byte[3 + 8 * 20 * 4];
        data[0] = 'R';
        data[1] = 8;
        data[2] = 20;
        // Each pixel takes four bytes, and the three after the first read back below as RGB
        // 0x336699.
        for (int i = 3; i < data.length; i += 4) {
            data[i] = (byte) 0xFF;
            data[i + 1] = 0x33;
            data[i + 2] = 0x66;
            data[i + 3] = (byte) 0x99;
        }
        Browser.alphaSupported = false;
        try {
            // Scaling 8 by 20 to a height of 10 keeps the proportion: 8 * 10 / 20 gives a width of
            // 4.
            Image icon = UiPainter.loadScaledImage(data, 10);
            assertEquals(4, icon.getWidth());
            assertEquals(10, icon.getHeight());
            int[] px = new int[1];
            // Reads the bottom-right pixel (3, 9) of the scaled icon and masks off alpha before
            // comparing.
            icon.getRGB(px, 0, 1, 3, 9, 1, 1);
            assertEquals(0x336699, px[0] & 0xFFFFFF);
        } finally {
            Browser.alphaSupported = true;
        }
    }

    @Test
    public void aBorderedTranslucentPanelAfterABorderlessOneInItsColourHasCorners() {
        Image img = Image.createImage(100, 100);
        Graphics g = img.getGraphics();
        UiPainter.drawRoundedPanel(g, 10, 10, 60, 40, 0x80123457, 0, false);
        // Same colour as the first panel. Only the position, the height and the last two arguments
        // differ.
        UiPainter.drawRoundedPanel(g, 10, 60, 60, 30, 0x80123457, 5, true);
        // the top-left corner's outer pixel stays white, the one inside it takes the colour
        int[] px = new int[1];
        // (10, 60) is the second panel's top-left corner pixel, which must stay the white of the
        // new image.
        img.getRGB(px, 0, 1, 10, 60, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 14, 64, 1, 1);
        // + binds tighter than >>, so the expected red is (0x12 + 0xFF) >> 1 = 273 >> 1 = 136, the
        // midpoint of the panel's red and white at alpha 0x80, allowing 2 either way.
        assertEquals(0x12 + 0xFF >> 1, px[0] >> 16 & 255, 2);
    }
}
