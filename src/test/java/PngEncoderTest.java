/*
 * Checks the image writers and the colour quantizer by reading their output back with the JDK's
 * ImageIO and comparing pixels. Test images come from argb, a fixed pattern of varied colours and
 * partial alpha, turned into lcdui images that the encoders take. For palette types, the expected
 * colour of a pixel is the quantizer's own nearest palette entry, so those checks tie the encoder
 * to ColorQuantizer's palette and nearestColor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngEncoderTest {

    @BeforeClass
    public static void start() throws Exception {
        // The lcdui Image class needs the running emulator.
        Emulator.start();
    }

    /** Varied colours and partial alpha (never fully transparent, which may drop the colour). */
    private static int[] argb(int w, int h) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha runs from 255 down to 96, because the remainder is at most 159; for
                // example, pixel (0,0) gets 255 and pixel (1,1) gets 235.
                int a = 255 - (x * 7 + y * 13) % 160;
                // Each channel follows a different linear pattern modulo 256; pixel (1,1), for
                // example, has red 48, green 34 and blue 3.
                px[y * w + x] = a << 24 | (x * 37 + y * 11) % 256 << 16 | (x * 5 + y * 29) % 256 << 8 | (x * y * 3) % 256;
            }
        }
        return px;
    }

    private static BufferedImage read(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    @Test
    public void everyColourTypeAndFilterReadsBackWithImageIO() throws Exception {
        int w = 13;
        int h = 7;
        int[] px = argb(w, h);
        Image img = Image.createRGBImage(px, w, h, true);
        int[] stored = new int[w * h];
        // Expected values come from the pixels the image holds, read back with getRGB, not from
        // px.
        img.getRGB(stored, 0, w, 0, 0, w, h);
        // Two 256-colour quantizers, one without alpha and one with it, give the expected colours
        // for types 3 and 7.
        ColorQuantizer opaque = new ColorQuantizer(img, 256, 711512, true, false, null);
        ColorQuantizer withAlpha = new ColorQuantizer(img, 256, 711512, true, true, null);
        // 0, 2, 3, 4 and 6 are the PNG colour types gray, RGB, palette, gray with alpha and RGBA;
        // 7 is checked here as a palette that keeps alpha.
        int[] types = {0, 2, 3, 4, 6, 7};
        for (int t = 0; t < types.length; t++) {
            // Each filter value from -1 to 4 is tried on every type, 36 combinations in all.
            for (int filter = -1; filter <= 4; filter++) {
                BufferedImage back = read(PngEncoder.encodePng(img, types[t], filter, -1, false));
                String at = "type " + types[t] + " filter " + filter;
                assertEquals(at, w, back.getWidth());
                assertEquals(at, h, back.getHeight());
                Raster r = back.getRaster();
                for (int i = 0; i < px.length; i++) {
                    int x = i % w;
                    int y = i / w;
                    int p = stored[i];
                    // Gray is the truncated mean of red, green and blue; for example, 48, 34 and 3
                    // give 85 / 3 = 28.
                    int gray = ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
                    switch (types[t]) {
                        case 0:
                            assertEquals(at, gray, r.getSample(x, y, 0));
                            break;
                        case 4:
                            assertEquals(at, gray, r.getSample(x, y, 0));
                            assertEquals(at, p >>> 24, r.getSample(x, y, 1));
                            break;
                        case 2:
                            // RGB drops alpha, so only the low 24 bits are compared.
                            assertEquals(at, p & 0xFFFFFF, back.getRGB(x, y) & 0xFFFFFF);
                            break;
                        case 6:
                            // RGBA has to carry the whole ARGB value through.
                            assertEquals(at, p, back.getRGB(x, y));
                            break;
                        case 3:
                            // A palette image holds each pixel's nearest palette colour; type 3 is
                            // compared on colour only.
                            assertEquals(at, opaque.palette()[opaque.nearestColor(p)] & 0xFFFFFF, back.getRGB(x, y) & 0xFFFFFF);
                            break;
                        default:
                            assertEquals(at, withAlpha.palette()[withAlpha.nearestColor(p)], back.getRGB(x, y));
                    }
                }
            }
        }
        // the plain RGB form, with the busy bar shown and taken down
        BufferedImage rgb = read(PngEncoder.encodeRgbPng(img, true));
        // Pixel 20 sits at x 7, y 1 for a width of 13.
        assertEquals(stored[20] & 0xFFFFFF, rgb.getRGB(20 % w, 20 / w) & 0xFFFFFF);
        assertEquals(null, Browser.instance.progressOwner);
    }

    @Test
    public void bmpRowsArePaddedForEveryWidth() throws Exception {
        // BMP rows are padded to a multiple of four bytes, so widths 1 to 8 meet each amount of
        // padding.
        for (int w = 1; w <= 8; w++) {
            int h = 3;
            int[] px = argb(w, h);
            // The image is made without alpha, so only the colour is compared.
            Image img = Image.createRGBImage(px, w, h, false);
            BufferedImage back = read(PngEncoder.encodeBmp(img, false));
            for (int i = 0; i < px.length; i++) {
                assertEquals("width " + w + " pixel " + i, px[i] & 0xFFFFFF, back.getRGB(i % w, i / w) & 0xFFFFFF);
            }
        }
    }

    @Test
    public void aTrueColourImageReducesToAPaletteOfNearColours() {
        int w = 64;
        int[] px = new int[w * w];
        for (int i = 0; i < px.length; i++) {
            int x = i % w;
            int y = i / w;
            // A smooth gradient: red and green step by 4 across x and y, and blue by 2 per step of
            // x plus y, giving 4096 distinct colours.
            px[i] = 0xFF000000 | x * 4 << 16 | y * 4 << 8 | (x + y) * 2;
        }
        Image img = Image.createRGBImage(px, w, w, false);
        ColorQuantizer q = new ColorQuantizer(img, 256, 711512, true, false, null);
        int[] palette = q.palette();
        // More than 64 entries shows that a wide palette was built, and 256 is the limit that was
        // asked for.
        assertTrue("palette of " + palette.length, palette.length > 64 && palette.length <= 256);
        int max = 0;
        for (int i = 0; i < px.length; i++) {
            int c = palette[q.nearestColor(px[i])];
            for (int s = 0; s < 24; s += 8) {
                max = Math.max(max, Math.abs((c >> s & 255) - (px[i] >> s & 255)));
            }
        }
        // Every channel of each pixel's nearest colour lies within 16 of the original.
        assertTrue("max error " + max, max <= 16);

        // a smaller palette when asked for one, with a listener told of every row
        final int[] rows = new int[1];
        // A dynamic proxy implements ProgressListener: it sums the counts passed to advance and
        // returns 0 or false from other methods that return long or boolean.
        ProgressListener listener = (ProgressListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ProgressListener.class}, (proxy, m, args) -> {
                    if (m.getName().equals("advance")) {
                        rows[0] += ((Integer) args[0]).intValue();
                    }
                    return m.getReturnType() == long.class ? (Object) 0L : m.getReturnType() == boolean.class ? (Object) false : null;
                });
        ColorQuantizer small = new ColorQuantizer(img, 16, 711512, true, false, listener);
        assertTrue("palette of " + small.palette().length, small.palette().length > 1 && small.palette().length <= 16);
        // The counts add up to 64, one for each row of the 64-row image.
        assertEquals(w, rows[0]);

        // a few distinct colours are kept exactly
        int[] few = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};
        int[] pict = new int[36];
        for (int i = 0; i < pict.length; i++) {
            // i * 5 mod 6 visits all six colours, because 5 and 6 share no factor, so each colour
            // appears six times in the 36 pixels.
            pict[i] = few[i * 5 % few.length];
        }
        ColorQuantizer exact = new ColorQuantizer(Image.createRGBImage(pict, 6, 6, false), 256, 711512, true, false, null);
        // Six colours fit within the 256 limit, so the palette is exactly those six.
        assertEquals(few.length, exact.palette().length);
        for (int i = 0; i < few.length; i++) {
            assertEquals(few[i] & 0xFFFFFF, exact.palette()[exact.nearestColor(few[i])] & 0xFFFFFF);
        }
    }
}
