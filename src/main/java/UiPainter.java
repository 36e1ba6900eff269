/*
 * Draws the browser's interface pieces (panels, bars, frames, text, scroll parts, progress
 * screens) and turns image data into MIDP Images. Image data goes in through loadScaledImage,
 * loadImageWithFallback or decodeImage, passes through decodeScaledImage, JpegDecoder or the
 * platform decoder, and may then go through resampleArgb or blendOverlay. Pixel arrays become
 * Images through createImageFromArgb. Drawing methods share static state: lazily built tiles and
 * edge images, the color cache of drawRoundedPanel, and a clip stack kept in Browser fields that
 * pushClip and popClip must use in matched pairs. Many branches depend on Browser capability flags
 * such as alphaSupported, noScale and hasSecondaryArt.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UiPainter {
    /**
     * Built once by drawScrollThumb from a 4x3 drawing: row 0 is the thumb's top end, row 1 the
     * repeated middle slice, row 2 the bottom end.
     */
    public static Image hEdge;
    /**
     * The 3x4 counterpart of hEdge for horizontal thumbs; its columns 0, 1 and 2 are the left end,
     * the repeated middle and the right end.
     */
    public static Image vEdge;
    public static int[] rowOffsets;
    /**
     * 8x8 tile of -1 pixels, created on first use under Browser.useDitherMask.
     */
    private static int[] maskTile;
    /**
     * 5x5 ARGB bottom-right corner for bordered translucent panels. A borderless rebuild sets it
     * to null, which forces the next bordered call to rebuild.
     */
    private static int[] cornerBr;
    /**
     * Mirrored copies of cornerBr, built only with Browser.hasSecondaryArt, where corners are
     * drawn with drawRGB instead of cornerImage.
     */
    private static int[] cornerTl;
    private static int[] cornerTr;
    private static int[] cornerBl;
    /**
     * 8x8 Image of tileBuffer, built and used only when Browser.hasSecondaryArt is off.
     */
    private static Image tileImage;
    private static Image cornerImage;
    /**
     * Color and alpha that the current tiles were built for; drawRoundedPanel compares against
     * them to skip rebuilding.
     */
    private static int cachedAlpha;
    private static int cachedColor;
    /**
     * Drop shadow pieces cut from Browser.loadImage(2) by initEdgeImages; drawDropShadow needs
     * them loaded first.
     */
    private static Image edgeCornerTr;
    private static Image edgeCornerBl;
    private static Image edgeCornerBr;
    private static Image edgeBottom;
    private static Image edgeRight;
    /**
     * Maps a data array to its scaled Image, tagged with the requested size; created lazily by
     * loadScaledImage or by reset.
     */
    private static SlotTable imageCache;
    /**
     * Theme colors looked up by fixed index throughout; nothing in this class writes them.
     */
    public static final int[] palette = new int[113];
    /**
     * 8x8 pixels of the current translucent fill color, drawn directly with drawRGB or wrapped in
     * tileImage.
     */
    private static int[] tileBuffer = new int[64];

    /**
     * Keeps a color channel inside 0..255 after adding delta, e.g. 3 - 5 gives 0 and 250 + 10
     * gives 255.
     */
    private static int addClamped(int value, int delta) {
        return Browser.clamp(value + delta, 0, 255);
    }

    /**
     * Scales value by newMax/max with integer division, never below 1. For a 120x80 image fitted
     * to height 40, scaleRatio(120, 80, 40) = 4800 / 80 = 60. The multiplication comes first to
     * keep precision; max must not be 0, or the division throws.
     */
    public static int scaleRatio(int value, int max, int newMax) {
        return Browser.maxInt(1, value * newMax / max);
    }

    /**
     * Draws text in font 0 on a bordered shadow panel placed at x on row 0. Returns the text width
     * plus 3 px of padding.
     */
    public static int drawTextBox(Graphics g, int x, int y, String text) {
        int boxWidth = Browser.measureText(0, text, 0) + 3;
        int boxHeight = Browser.fontHeight(0, 0);
        // Only 13 and 14 pass this test (below 15 but above 12), and both become 16.
        if (boxHeight < 15 && boxHeight + 3 > 15) {
            boxHeight = 16;
        }

        if (boxWidth < 15 && boxWidth + 3 > 15) {
            boxWidth = 16;
        }

        // The outer panel is 3 px larger each way; the inner frame starts 1 px in and is 1 px
        // taller than the font height after the increment below.
        drawShadowPanel(g, x, 0, boxWidth + 3, boxHeight + 3, palette[46], true);
        boxHeight++;
        fillFrame(g, x + 1, 1, boxWidth + 1, boxHeight, true);
        g.setColor(palette[46]);
        drawText(g, 0, text, x + 3, 2, 20, 0);
        return boxWidth;
    }

    /**
     * Builds a small ARGB tile, 3x3 when small and 5x5 otherwise. Pixels are set only on a
     * diagonal band near the top-left corner, where row plus column is 1 to 2 (small) or 2 to 4
     * (large). Each set pixel is color or a shade darkened by 5, 2 or 1 per channel, at alpha 122,
     * 147, 204 or 255; the rest stay 0, fully transparent.
     */
    public static Image createShadeImage(int color, boolean small) {
        int size = small ? 3 : 5;
        int[] pixels = new int[size * size];
        // shadeColor returns RGB with alpha 0; withAlpha adds the alpha for each pixel.
        int darkest = shadeColor(0, color, -5);
        int darker = shadeColor(0, color, -2);
        int dark = shadeColor(0, color, -1);
        if (small) {
            pixels[1] = withAlpha(147, darker);
            pixels[2] = withAlpha(204, color);
            pixels[size + 0] = withAlpha(122, dark);
            pixels[size + 1] = withAlpha(204, darkest);
            pixels[(size << 1) + 0] = withAlpha(147, darker);
        } else {
            pixels[2] = withAlpha(147, darker);
            pixels[3] = withAlpha(204, color);
            pixels[4] = withAlpha(255, color);
            pixels[size + 1] = withAlpha(122, dark);
            pixels[size + 2] = withAlpha(204, darkest);
            pixels[size + 3] = withAlpha(147, darker);
            pixels[(size << 1) + 0] = withAlpha(147, darker);
            pixels[(size << 1) + 1] = withAlpha(204, darkest);
            pixels[(size << 1) + 2] = withAlpha(122, dark);
            pixels[size * 3 + 0] = withAlpha(204, color);
            pixels[size * 3 + 1] = withAlpha(147, darker);
            pixels[(size << 2) + 0] = withAlpha(255, color);
        }

        // alpha true keeps the transparent pixels; createImageFromArgb falls back to an opaque
        // image if that fails.
        return createImageFromArgb(pixels, size, size, true);
    }

    /**
     * Returns null when the resource cannot be opened or decoded; the exception is swallowed.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(Browser.openResource(name));
        } catch (Exception ex) {}
        return img;
    }

    public static Image loadImageWithFallback(String name, byte[] data) {
        Image img;
        if (name != null) {
            FileConnection2 f = null;
            InputStream in = null;
            try {
                f = (FileConnection2) FileManager.openPath(null, name, 1);
                in = f.openInputStream();
                img = Image.createImage(in);
            } catch (Throwable th) {
                img = null;
            }
            // Both handles are closed whether or not decoding succeeded; either may still be null.
            Browser.closeQuietly(in);
            Browser.closeQuietly(f);
        } else {
            img = null;
        }

        byte[] bytes = data;
        // Resource bytes are looked up by name only when no data was given and Browser.noFallback is
        // off.
        if (img == null && !Browser.noFallback && data == null) {
            try {
                bytes = Browser.readResourceBytes(name);
                img = createImageFromBytes(bytes, 0, bytes.length);
            } catch (Throwable th) {}
        }

        // With bytes null, bytes.length throws inside the try, and this step simply yields
        // nothing.
        if (img == null) {
            try {
                img = decodeImage(bytes, 0, bytes.length);
            } catch (Throwable th) {}
        }

        if (img == null && name != null) {
            try {
                // try absolute path prefixed with "file:///"
                img = Image.createImage(TextUtils.concat2("file:///", name));
            } catch (Throwable th) {}
        }

        if (img == null && bytes != null) {
            // decode at ever smaller scales until one succeeds or the scaled width fits the screen
            int scale = 0;
            // Example with a 1000 px wide image on a 240 px screen: scale 0 fails, scale becomes
            // 1, and 500 > 240 goes on; scale 1 fails and 250 > 240 goes on; scale 2 fails and 125
            // <= 240 stops. A failure of the size probe itself ends the loop at once.
            while (true) {
                int fullWidth;
                try {
                    JpegDecoder jd = new JpegDecoder();
                    // The probe call (last argument true) returns the full width in its upper 16
                    // bits.
                    fullWidth = jd.decodeData(bytes, 0, bytes.length, 0, true) >> 16;
                    try {
                        jd.decodeData(bytes, 0, bytes.length, scale, false);
                        img = createImageFromArgb(jd.pixels, jd.scaledWidth, jd.scaledHeight, false);
                    } catch (Throwable th) {}
                } catch (Throwable th) {
                    break;
                }
                scale++;
                if (img != null) {
                    break;
                }
                int scaledWidth = fullWidth >> scale;
                try {
                    if (scaledWidth <= Browser.instance.getWidth()) {
                        break;
                    }
                } catch (Throwable th) {
                    break;
                }
            }
        }

        // The last resort decodes at full size (256) and asks for an Image, not raw pixels.
        return img == null && bytes != null ? decodeScaledImage(bytes, 0, bytes.length, 256, null) : img;
    }

    /**
     * Turns pure white pixels into palette[32]'s RGB at alpha 0x20 and gives every other pixel
     * alpha 0xA0 with its RGB kept, so the shape is drawn half see-through and its white
     * background almost invisible.
     */
    private static Image keyWhiteToAlpha(Image img, int width, int height) {
        int[] argb = new int[width * height];
        img.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; ++i) {
            int rgb = argb[i] & 16777215;
            // Only exact 0xFFFFFF counts as white; near-white pixels get the 0xA0 alpha like the
            // rest.
            if (rgb == 16777215) {
                argb[i] = 536870912 | palette[32] & 16777215;
            } else {
                argb[i] = rgb | -1610612736;
            }
        }
        return createImageFromArgb(argb, width, height, true);
    }

    /**
     * Copies a width x height region of source starting at (x, y). Without Browser.noScale, the
     * pixels are read with getRGB and rebuilt as a new Image. If that yields nothing, or noScale
     * is set, Image.createImage does the crop and applies transform, with negative values passed
     * as 0.
     */
    public static Image cropImage(Image source, int x, int y, int width, int height, int transform) {
        Image result = null;
        int temp;
        // With Browser.noScale the crop always goes through the platform call below.
        if (!Browser.noScale) {
            int[] argb = new int[width * height];
            source.getRGB(argb, 0, width, x, y, width, height);
            // Transform 6 is Sprite.TRANS_ROT270 in MIDP. Here only the width and height handed to
            // createImageFromArgb are swapped; the pixel array keeps its read order. For a 1x4
            // region this gives a 4x1 image, which is how initEdgeImages turns a vertical strip
            // into a horizontal one.
            if (transform == 6) {
                temp = width;
                width = height;
                height = temp;
            }
            // Without alpha support, any pixel that is not fully opaque has its alpha cleared to
            // 0, so partial transparency becomes full transparency.
            if (!Browser.alphaSupported) {
                for (int i = 0; i < argb.length; ++i) {
                    if ((argb[i] >>> 24) != 255) {
                        argb[i] &= 16777215;
                    }
                }
            }
            result = createImageFromArgb(argb, width, height, true);
            // The swap is undone so that the platform fallback receives the source region's real
            // size.
            if (result == null && transform == 6) {
                temp = width;
                width = height;
                height = temp;
            }
        }

        if (result == null) {
            result = Image.createImage(source, x, y, width, height, transform > 0 ? transform : 0);
        }

        return result;
    }

    /**
     * Resizes image and keeps its aspect ratio. scaledX == -1 means the height scaledY is the
     * target and the width follows; otherwise scaledX is the target width and scaledY is
     * recomputed from it, whatever value was passed. Returns the same Image when the size already
     * matches, and null when image is null.
     */
    public static Image scaleImage(Image image, int scaledX, int scaledY, boolean interpolate, boolean hasAlpha) {
        if (image == null) {
            return image;
        } else {
            int origHeight = image.getHeight();
            int origWidth = image.getWidth();
            if (scaledX == -1) {
                scaledX = scaleRatio(origWidth, origHeight, scaledY);
            } else {
                scaledY = scaleRatio(origHeight, origWidth, scaledX);
            }

            if (origWidth == scaledX && origHeight == scaledY) {
                return image;
            } else {
                int[] argb = new int[origWidth * origHeight];
                image.getRGB(argb, 0, origWidth, 0, 0, origWidth, origHeight);
                // resampleArgb works from the height alone and computes its own width, so the new
                // width is read back from the array length. Example: 120x80 to width 60 gives
                // height 40, a 60x40 array and an Image 2400 / 40 = 60 wide.
                argb = resampleArgb(argb, origWidth, origHeight, scaledY, interpolate, hasAlpha);
                return createImageFromArgb(argb, argb.length / scaledY, scaledY, true);
            }
        }
    }

    /**
     * Decodes data to an Image sized for an icon slot and caches it. size -1 means
     * Browser.iconSize; -2 means twice iconSize with exact fitting; a size above iconSize lets
     * shorter images keep their height. Encoded images are scaled with scaleImage. Raw pixel
     * formats, when asked for, are resampled and blended onto white. The height is fitted first,
     * and then any image still wider than the target is narrowed to the target width.
     */
    public static Image loadScaledImage(byte[] data, int size) {
        Object[] raw = new Object[3];
        int target = size;
        if (size == -1) {
            target = Browser.iconSize;
        }

        // Here allowLarger means images shorter than target may be kept, and only taller ones are
        // shrunk. Example with iconSize 16: size 32 sets it, so a 20 px high image stays 20 px
        // high.
        boolean allowLarger = target > Browser.iconSize;
        boolean fromData;
        Image image;
        if (data != null && data.length != 0) {
            if (Browser.cacheEnabled) {
                if (imageCache == null) {
                    createCache();
                }

                SlotTable cache = imageCache;
                Object[] cached = null;
                int i = cache.keys.length;
                while (--i >= 0) {
                    // Arrays compare by identity with equals, so only the very same array instance
                    // finds its entry; an equal copy misses.
                    if (data.equals(cache.keys[i])) {
                        cached = new Object[]{cache.values[i], cache.tags[i]};
                        break;
                    }
                }

                // A hit also needs the stored tag to equal target; for size -2 that is still -2
                // here, since target is resolved only further down.
                if (cached != null && cached[0] != null && cached[0] instanceof Image && Browser.getIntAt(cached, 1) == target) {
                    return (Image) cached[0];
                }
            }

            // Raw pixels are requested only without alpha support or with Browser.noScale, so they
            // can be blended onto white below.
            image = decodeScaledImage(data, 0, data.length, 256, Browser.alphaSupported && !Browser.noScale ? null : raw);
            fromData = true;
        } else {
            // Empty or null data falls back to Browser.icons[17], which is not cached.
            image = Browser.icons[17];
            fromData = false;
        }

        // Example: iconSize 16 gives target 32 when an image exists; with no image, target stays
        // -2.
        if (target == -2) {
            target = image != null ? Browser.iconSize << 1 : target;
            allowLarger = false;
        }

        if (fromData && raw[0] != null) {
            // Rescales when fitting must be exact and the height differs, or whenever the height
            // exceeds target. Example: target 16, allowLarger off, raw 32x24 pixels are resampled
            // to height 16 and width scaleRatio(32, 24, 16) = 21.
            if (!allowLarger && ((Integer) raw[2]).intValue() != target || ((Integer) raw[2]).intValue() > target) {
                raw[0] = resampleArgb((int[]) raw[0], ((Integer) raw[1]).intValue(), ((Integer) raw[2]).intValue(), target, true, true);
                raw[1] = new Integer(((int[]) raw[0]).length / target);
                raw[2] = new Integer(target);
            }
            // The raw pixels are composited over a one-entry white background, so the result has
            // no alpha channel.
            image = blendOverlay(raw, new int[]{16777215});
        } else if (image != null && (!allowLarger && image.getHeight() != target || image.getHeight() > target) && !Browser.noScale) {
            image = scaleImage(image, -1, target, true, true);
        }

        // A wide image can still exceed target after height fitting, e.g. a 64x16 strip at target
        // 16; it is then scaled to width 16, and the height follows as scaleRatio(16, 64, 16) = 4.
        if (image != null && image.getWidth() > target && !Browser.noScale) {
            image = scaleImage(image, target, -1, true, true);
        }

        // A null result is stored as well, but the lookup above never returns it, since it
        // requires an Image.
        if (fromData && Browser.cacheEnabled) {
            // Entries are tagged with the size the lookup compares: -1 resolved, -2 as passed.
            imageCache.insert(data, image, new Integer(size == -1 ? Browser.iconSize : size));
        }

        return image;
    }

    /**
     * Decodes a whole encoded image, starting at index 0 of data and reading length bytes. Returns
     * null on any failure.
     */
    public static Image decodeImage(byte[] data, int offset, int length) {
        Image img = null;

        try {
            // -119 is 0x89, the first byte of the PNG signature. PNG data goes to the platform
            // decoder and anything else to JpegDecoder, unless Browser.disablePngDecoder sends
            // everything to the platform.
            if (Browser.disablePngDecoder || data[0] == -119) {
                img = createImageFromBytes(data, 0, length);
            } else {
                JpegDecoder jd = new JpegDecoder();
                // JpegDecoder signals success with 0; a nonzero result or an empty size gives
                // null.
                img = jd.decodeData(data, 0, length, 0, false) != 0 || jd.width <= 0 || jd.height <= 0 ? null : createImageFromArgb(jd.pixels, jd.scaledWidth, jd.scaledHeight, false);
            }
        } catch (Throwable th) {}

        return img;
    }

    /**
     * Decodes data[offset..offset+length) at scaleFactor/256 of its size, where 256 means full
     * size. Data starting with 'R' or 'C' is a raw pixel format: byte 1 is the width, byte 2 the
     * height, and the pixels follow. Other data is encoded; it goes to JpegDecoder unless it
     * starts with the PNG signature byte or Browser.disablePngDecoder is set, in which case the
     * platform decodes it. For raw data, an outArgb with three slots receives the pixel array,
     * width and height, and null is returned in place of an Image.
     */
    public static Image decodeScaledImage(byte[] data, int offset, int length, int scaleFactor, Object[] outArgb) {
        byte[] bytes = data;
        int attempt = 1;
        Image image = null;
        while (true) {
            int width;
            int height;
            try {
                if (Browser.copyInput && offset != 0) {
                    byte[] copy = new byte[length];
                    System.arraycopy(bytes, offset, copy, 0, length);
                    bytes = copy;
                    offset = 0;
                }

                // 'R' and 'C' mark raw pixel data, anything else is an encoded image
                if (bytes[offset] != 82 && bytes[offset] != 67) {
                    if (!Browser.disablePngDecoder && bytes[offset] != -119) {
                        JpegDecoder jd = new JpegDecoder();
                        if (scaleFactor == 256) {
                            if (jd.decodeData(bytes, offset, length, 0, false) == 0 && jd.scaledWidth != 0 && jd.scaledHeight != 0) {
                                image = createImageFromArgb(jd.pixels, jd.scaledWidth, jd.scaledHeight, false);
                            }
                        } else {
                            // With Browser.noTimeouts only full-size decodes go ahead; any other
                            // scale returns null.
                            if (Browser.noTimeouts) {
                                return null;
                            }

                            // Picks the coarsest decoder shift, counting down from 3, whose
                            // reduced size 256 >> shift still exceeds scaleFactor, so the later
                            // resample only shrinks. Example: 40 stops at shift 2 (64 > 40, while
                            // 32 is not); 128 runs down to shift 0.
                            int shift;
                            for (shift = 3; 256 >> shift <= scaleFactor; --shift) {
                            }

                            // The probe call packs the width into the upper and the height into
                            // the lower 16 bits; if either drops to 0 at this shift, the result is
                            // null.
                            int dims = jd.decodeData(bytes, offset, length, shift, true);
                            if ((~0xffff & dims) >> shift + 16 == 0 || (dims & 0xffff) >> shift == 0) {
                                return null;
                            }

                            if (jd.decodeData(bytes, offset, length, shift, false) == 0) {
                                // Height times scaleFactor / 256, rounded up by the + 65535 before
                                // the shift. Example: height 100 at 40 gives 4000 / 256 = 15.625,
                                // so 16.
                                int targetHeight = (jd.height * scaleFactor << 8) + 65535 >> 16;
                                int[] argb = resampleArgb(jd.pixels, jd.scaledWidth, jd.scaledHeight, targetHeight, true, false);
                                image = createImageFromArgb(argb, argb.length / targetHeight, targetHeight, true);
                            }
                        }
                    } else {
                        image = createImageFromBytes(bytes, offset, length);
                        // Platform-decoded images are scaled afterwards; hasAlpha is passed true
                        // only for PNG data.
                        if (scaleFactor != 256) {
                            if (Browser.hasSecondaryArt || Browser.hasTertiaryArt || Browser.noTimeouts) {
                                return null;
                            }
                            image = scaleImage(image, -1, (image.getHeight() * scaleFactor << 8) + 65535 >> 16, true, bytes[offset] == -119);
                        }
                    }
                    // A zero-height result counts as failure.
                    return image != null && image.getHeight() == 0 ? null : image;
                }

                // Width and height are each a single signed byte.
                width = bytes[offset + 1];
                height = bytes[offset + 2];
                image = null;
            } catch (Throwable th) {
                // A failure before any image exists is retried once after Browser.releaseMemory;
                // otherwise the image so far, possibly null, is returned.
                if (image == null && attempt < 2) {
                    Browser.releaseMemory(0, null);
                    attempt++;
                    continue;
                }
                return image;
            }

            try {
                int[] argb = new int[width * height];
                // 'R' pixels take 4 bytes each, in A, R, G, B order, starting right after the
                // 3-byte header.
                if (bytes[offset] == 82) {
                    int pos = offset + 3;
                    int i = 0;
                    while (i < width * height) {
                        argb[i] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16) + ((bytes[pos + 2] & 0xff) << 8)
                                + (bytes[pos + 3] & 0xff);
                        i++;
                        pos += 4;
                    }
                } else {
                    // 'C' data holds 4 bits per channel, widened here to 8 bits
                    byte[] packed = new byte[width * height << 1];
                    // The body after the header is inflated into packed, 2 bytes per pixel.
                    RawInflater dec = new RawInflater(packed);
                    offset += 3;
                    dec.feed(bytes, offset, length - 3);
                    dec.drain(null, 0, packed.length);
                    // i steps twice per pixel; after the inner increment i is odd, and i >> 1 is
                    // the pixel index. The first byte holds alpha (high nibble) and red (low
                    // nibble), the second green and blue. A nibble n becomes n * 17, e.g. 0xA
                    // becomes 0xAA.
                    for (int i = 0; i < width * height << 1; i++) {
                        int alpha = (packed[i] & 0xf0) >>> 4 | packed[i] & 0xf0;
                        int red = (packed[i] & 0xf) << 4 | packed[i] & 0xf;
                        i++;
                        argb[i >> 1] = (alpha << 24) + (red << 16) + (((packed[i] & 0xf0) >>> 4 | packed[i] & 0xf0) << 8)
                                + ((packed[i] & 0xf) << 4 | packed[i] & 0xf);
                    }
                }

                // Raw pixels go to outArgb only when it has exactly 3 slots; for any other array
                // an Image is built.
                if (outArgb != null && outArgb.length == 3) {
                    outArgb[0] = argb;
                    outArgb[1] = new Integer(width);
                    outArgb[2] = new Integer(height);
                    image = null;
                } else {
                    image = createImageFromArgb(argb, width, height, true);
                }
            } catch (Throwable th) {}
            return image;
        }
    }

    /**
     * Builds an Image from ARGB pixels, with a row stride equal to width. If the call with the
     * requested alpha flag throws anything, it is retried without alpha; an Exception from that
     * second call gives null.
     */
    public static Image createImageFromArgb(int[] argb, int width, int height, boolean alpha) {
        Image img;

        try {
            img = Image.createRGBImage(argb, width, height, alpha);
        } catch (Throwable th) {
            try {
                img = Image.createRGBImage(argb, width, height, false);
            } catch (Exception ex) {
                img = null;
            }
        }

        return img;
    }

    /**
     * Composites raw ARGB (data holds the pixels, then width and height as Integers) onto
     * background colors and returns an opaque Image, or null when data is not a 3-slot array. Each
     * channel is mixed as (src * a + bg * (256 - a)) >> 8 with a = source alpha + 1, so alpha 255
     * gives the pure source. Pixels with alpha 3 or less take the background color.
     */
    private static Image blendOverlay(Object[] data, int[] background) {
        Image result = null;
        if (data != null && data.length == 3) {
            int width = ((Integer) data[1]).intValue();
            int height = ((Integer) data[2]).intValue();
            int[] src = (int[]) data[0];
            int[] dst = new int[width * height];

            for (int y = 0; y < height; ++y) {
                // Each row picks a background entry counted from its end; with a single entry, as
                // loadScaledImage passes, every row uses index 0.
                int idx = Browser.clamp(background.length + y - height - 1, 0, background.length - 1);

                for (int x = 0; x < width; ++x) {
                    int pos = y * width + x;
                    int alpha = (src[pos] >>> 24) + 1;
                    if (alpha > 4) {
                        int mask = 16711680;
                        for (int ch = 0; ch < 3; ++ch) {
                            // mask walks red, green and blue. For red the weighted sum reaches up
                            // to 0xFF000000, which sets the sign bit, so the unsigned >>> 8 is
                            // needed; the weights add to 256, so the sum never exceeds 32 bits.
                            dst[pos] |= (src[pos] & mask) * alpha + (256 - alpha) * (background[idx] & mask) >>> 8 & mask;
                            mask >>= 8;
                        }
                    } else if (alpha > 252) {
                        dst[pos] = src[pos];
                    } else {
                        dst[pos] = background[idx];
                    }
                }
            }

            result = createImageFromArgb(dst, width, height, false);
        }

        return result;
    }

    // Paints a transformed sprite twice, redrawing its image in between, and records whether the change shows up
    public static void probeSpriteTransform() {
        Image target = Image.createImage(10, 20);
        Graphics targetGraphics = target.getGraphics();
        Image frame = Image.createImage(10, 10);
        Sprite sprite = new Sprite(frame);
        Graphics frameGraphics = frame.getGraphics();
        // Transform 5 is Sprite.TRANS_ROT90. The frame image changes after the first paint at (0,
        // 0) and before the second paint at (0, 10).
        sprite.setTransform(5);
        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, 5, 5);
        sprite.setPosition(0, 0);
        sprite.paint(targetGraphics);
        frameGraphics.setColor(16777215);
        frameGraphics.fillRect(0, 0, 10, 10);
        frameGraphics.setColor(0);
        frameGraphics.fillRect(5, 0, 5, 5);
        sprite.setPosition(0, 10);
        sprite.paint(targetGraphics);
        int[] pixel = new int[1];
        // (9, 19) is the bottom-right pixel of the second painted copy; spriteOk is set only if it
        // is not black.
        target.getRGB(pixel, 0, 1, 9, 19, 1, 1);
        if ((pixel[0] & 16777215) != 0) {
            Browser.spriteOk = true;
        }
    }

    /**
     * Paints a status overlay: at the top left, the current URL with two hexByte counters in
     * brackets; just above the footer, two centered lines of text; and a formatted date centered
     * in the footer when the clip reaches it and the date fits the screen width.
     */
    public static void drawInfoOverlay(Graphics g) {
        int centerX = Browser.screenWidth >> 1;
        g.setColor(palette[59]);
        drawText(g, 0, TextUtils.concat6(Browser.getCurrentUrl(), "(", TextUtils.hexByte(Browser.memBytes + Browser.fileBytes), "/", TextUtils.hexByte(Browser.nextTick + Browser.extraBytes), ")"),
                (byte) (Browser.getLeftInset() + 2), 0, 20, 0);
        int lineHeight = Browser.fontHeight(0, 0);
        String firstLine = Browser.text(218);
        int firstX = centerX - (Browser.measureText(0, firstLine, 0) >> 1);
        g.setColor(palette[59]);
        drawText(g, 0, firstLine, firstX, Browser.screenHeight - Browser.footerHeight - lineHeight * 2, 20, 0);
        // The second line ends with a character taken from the upper 16 bits of
        // Browser.charMap[59].
        String secondLine = new StringBuffer(Browser.text(219)).append((char) (Browser.charMap[59] >>> 16)).toString();
        drawText(g, 0, secondLine, centerX - (Browser.measureText(0, secondLine, 0) >> 1), Browser.screenHeight - (Browser.footerHeight + lineHeight), 20, 0);
        // The footer date is drawn only when the clip extends below the footer's top edge, so
        // repaints that stop above the footer skip it.
        if (g.getClipY() + g.getClipHeight() > Browser.screenHeight - Browser.footerHeight) {
            int footerY = Browser.screenHeight - Browser.footerHeight;
            int width = Browser.screenWidth;
            String date = TextUtils.formatHttpDate(Browser.dateSuffix);
            if (Browser.measureText(1, date, 0) + 2 < width) {
                drawText(g, 1, date, width >> 1, footerY + 2, 17, 0);
            }
        }
    }

    /**
     * Draws the imgW x imgH top-left corner piece img at each corner of the box: unchanged at the
     * top left, mirrored (transform 2) at the top right, flipped vertically (transform 1) at the
     * bottom left, and with transform 7 at the bottom right.
     */
    public static void drawCornerImages(Graphics g, Image img, int x, int y, int width, int height, int imgW, int imgH) {
        g.drawRegion(img, 0, 0, imgW, imgH, 0, x, y, 20);
        g.drawRegion(img, 0, 0, imgW, imgH, 2, x + width - imgW, y, 20);
        g.drawRegion(img, 0, 0, imgW, imgH, 1, x, y + height - imgH, 20);
        g.drawRegion(img, 0, 0, imgW, imgH, 7, x + width - imgW, y + height - imgH, 20);
    }

    /**
     * Draws a 4 px shadow outside the box along its right and bottom, only when shadows are on,
     * alpha is supported and Browser.noScale is off. initEdgeImages must have loaded the pieces
     * first. The right edge is one 4x1 piece per row from y + 4 and the bottom edge one 1x4 piece
     * per column from x + 4, with corner pieces at the top right, bottom right and bottom left.
     * Anchor 0 means top left in MIDP.
     */
    public static void drawDropShadow(Graphics g, int x, int y, int width, int height) {
        if (Browser.shadowsEnabled && Browser.alphaSupported && !Browser.noScale) {
            int endX = x + width;
            g.drawImage(edgeCornerTr, endX, y, 0);
            int endY = y + height;
            for (int py = y + 4; py < endY; ++py) {
                g.drawImage(edgeRight, endX, py, 0);
            }

            g.drawImage(edgeCornerBr, endX, endY, 0);

            for (int px = x + 4; px < endX; ++px) {
                g.drawImage(edgeBottom, px, endY, 0);
            }

            g.drawImage(edgeCornerBl, x, endY, 0);
        }
    }

    /**
     * Fills the box, then outlines it with a dark gray rectangle and a lighter gray one inside it.
     * drawRect covers width + 1 by height + 1 pixels, so the outer line sits just past the filled
     * area on the right and bottom.
     */
    public static void drawBorderBox(Graphics g, int x, int y, int width, int height, int fillColor) {
        fillPanel(g, x, y, width, height, fillColor, false);
        g.setColor(6052956);
        g.drawRect(x, y, width, height);
        g.setColor(13684944);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Fills a panel whose fill color carries its own alpha. Alpha 0 draws nothing, and 252 or more
     * is drawn opaque with fillPanel. Lower values need Browser.alphaSupported and are painted as
     * 8x8 translucent tiles. With borderSize nonzero, the tiled body is narrowed by borderSize on
     * each side, and side strips and 5x5 rounded corners are added around it. Tiles and corners
     * are cached in static fields and rebuilt only when the color or alpha changes.
     */
    public static void drawRoundedPanel(Graphics g, int x, int y, int width, int height, int fillColor, int borderSize, boolean hasBorder) {
        int alpha = fillColor >>> 24;
        if (alpha != 0) {
            if (alpha >= 254) {
                // hasBorder is passed as fillPanel's isOpaque flag, so it decides whether the dark
                // theme masking applies.
                fillPanel(g, x, y, width, height, fillColor | 0xff000000, hasBorder);
            } else if (alpha >= 252) {
                fillPanel(g, x, y, width, height, fillColor | 0xff000000, true);
            } else if (Browser.alphaSupported) {
                if (borderSize != 0) {
                    width -= borderSize << 1;
                    x += borderSize;
                }

                if (rectsIntersect(x, y, width, height, 0, 0, Browser.maxX, Browser.maxY)) {
                    // Offscreen parts are cut off before clamping. Example: x = -10 and width 50
                    // give visibleWidth 40 and left 0, so the tiles cover columns 0 to 39.
                    int visibleWidth = x < 0 ? width + x : width;
                    int visibleHeight = y < 0 ? height + y : height;
                    int left = Browser.clamp(x, 0, Browser.maxX);
                    int clampedWidth = Browser.clamp(visibleWidth, 0, Browser.maxX);
                    int top = Browser.clamp(y, 0, Browser.maxY);
                    int clampedHeight = Browser.clamp(visibleHeight, 0, Browser.maxY);

                    // rebuild the translucent tiles only when the color changes
                    // and when a bordered panel finds no corner tables, which a borderless one drops
                    if (cachedColor != fillColor || cachedAlpha != alpha || borderSize != 0 && cornerBr == null) {
                        for (int i = 0; i < tileBuffer.length; ++i) {
                            tileBuffer[i] = fillColor;
                        }

                        if (Browser.useDitherMask) {
                            if (maskTile == null) {
                                maskTile = new int[64];

                                for (int i = 0; i < maskTile.length; ++i) {
                                    maskTile[i] = -1;
                                }
                            }

                            createImageFromArgb(maskTile, 8, 8, false);
                        }

                        if (!Browser.hasSecondaryArt) {
                            tileImage = createImageFromArgb(tileBuffer, 8, 8, true);
                        }

                        cachedColor = fillColor;
                        cachedAlpha = alpha;
                        cornerBr = null;
                        if (borderSize != 0) {
                            // Alpha for each pixel of the bottom-right corner, row by row: full
                            // alpha inside, one or two thirds along the curve, and 0 at the
                            // outermost pixels.
                            cornerBr = new int[]{alpha, alpha, alpha, alpha, (alpha << 1) / 3, alpha, alpha, alpha, alpha, alpha / 3, alpha, alpha, alpha,
                                    (alpha << 1) / 3, 0, alpha, alpha, (alpha << 1) / 3, 0, 0, (alpha << 1) / 3, alpha / 3, 0, 0, 0};

                            for (int i = 0; i < cornerBr.length; ++i) {
                                // Each entry becomes fillColor's RGB with that alpha.
                                cornerBr[i] = fillColor & 16777215 | cornerBr[i] << 24;
                            }

                            if (Browser.hasSecondaryArt) {
                                cornerTl = new int[25];
                                cornerTr = new int[25];
                                cornerBl = new int[25];
                                int pos = 0;

                                // cornerTl is cornerBr turned 180 degrees, cornerTr is cornerBr
                                // flipped top to bottom, and cornerBl is cornerBr flipped left to
                                // right.
                                for (int row = 0; row < 5; ++row) {
                                    for (int col = 0; col < 5; ++col) {
                                        cornerTl[pos] = cornerBr[(4 - row) * 5 + (4 - col)];
                                        cornerTr[pos] = cornerBr[(4 - row) * 5 + col];
                                        cornerBl[pos] = cornerBr[row * 5 + (4 - col)];
                                        ++pos;
                                    }
                                }
                            } else {
                                cornerImage = createImageFromArgb(cornerBr, 5, 5, true);
                            }
                        }
                    }

                    // The clip keeps the 8 px tiles inside the visible area, since the last column
                    // and row of tiles can overhang it.
                    pushClip(g, left, top, clampedWidth, clampedHeight);

                    for (int tileX = left; tileX < left + clampedWidth; tileX += 8) {
                        for (int tileY = top; tileY < top + clampedHeight; tileY += 8) {
                            if (Browser.hasSecondaryArt) {
                                g.drawRGB(tileBuffer, 0, 8, tileX, tileY, 8, 8, true);
                            } else {
                                g.drawImage(tileImage, tileX, tileY, 20);
                            }
                        }
                    }

                    popClip(g);
                    if (borderSize != 0) {
                        int outerWidth = clampedWidth + (borderSize << 1);
                        int outerX = left - borderSize;
                        int innerHeight = clampedHeight - (borderSize << 1);
                        int innerY = top + borderSize;
                        // The side strips cover the rows between the corners. The clip starts at
                        // outerX, so of each 8 px tile drawn at outerX - 3 only its 5 right
                        // columns show; on the right, only the 5 columns before outerX +
                        // outerWidth show.
                        pushClip(g, outerX, innerY, outerWidth, innerHeight);

                        for (int tileY = innerY; tileY < innerY + innerHeight; tileY += 8) {
                            if (Browser.hasSecondaryArt) {
                                g.drawRGB(tileBuffer, 0, 8, outerX - 3, tileY, 8, 8, true);
                                g.drawRGB(tileBuffer, 0, 8, outerX + outerWidth - 5, tileY, 8, 8, true);
                            } else {
                                g.drawImage(tileImage, outerX - 3, tileY, 20);
                                g.drawImage(tileImage, outerX + outerWidth - 5, tileY, 20);
                            }
                        }

                        popClip(g);
                        int outerHeight = innerHeight + (borderSize << 1);
                        int outerY = innerY - borderSize;
                        pushClip(g, outerX, outerY, outerWidth, outerHeight);
                        if (Browser.hasSecondaryArt) {
                            g.drawRGB(cornerTr, 0, 5, outerX + outerWidth - 5, outerY, 5, 5, true);
                            g.drawRGB(cornerBr, 0, 5, outerWidth + outerX - 5, outerY + outerHeight - 5, 5, 5, true);
                            g.drawRGB(cornerTl, 0, 5, outerX, outerY, 5, 5, true);
                            g.drawRGB(cornerBl, 0, 5, outerX, outerY + outerHeight - 5, 5, 5, true);
                        } else {
                            // The single cornerImage is turned to fit each corner: 3
                            // (TRANS_ROT180) for the top left, 6 (TRANS_ROT270) for the top right,
                            // 5 (TRANS_ROT90) for the bottom left, and 0 for the bottom right.
                            g.drawRegion(cornerImage, 0, 0, 5, 5, 3, outerX, outerY, 20);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, 6, outerX + outerWidth - 5, outerY, 20);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, 5, outerX, outerY + outerHeight - 5, 20);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, 0, outerWidth + outerX - 5, outerY + outerHeight - 5, 20);
                        }

                        popClip(g);
                    }
                }
            }
        }
    }

    /**
     * Fills the inside 1 px in, masking the color with 0xCCCCCC when dimmed. Then it draws the
     * edge lines, which stop 2 px short of each corner, and the corner pixels in a second color.
     * setColor ignores the top byte, so only the low 24 bits of the two colors count. x + width +
     * 4 - 4 - 1 is simply the right column, x + width - 1.
     */
    public static void drawBevelFrame(Graphics g, int x, int y, int width, int height, int fillColor, boolean dimmed) {
        fillPanel(g, x + 1, y + 1, width - 2, height - 2, dimmed ? fillColor & 13421772 : fillColor, false);
        g.setColor(-38752080);
        g.drawLine(x + 2, y, x + 2 + width - 4, y);
        g.drawLine(x + 2, y + height - 1, x + 2 + width - 4, y + height - 1);
        g.drawLine(x, y + 2, x, y + 2 + height - 4);
        g.drawLine(x + width + 4 - 4 - 1, y + 2, x + width + 4 - 4 - 1, y + 2 + height - 4);
        g.setColor(-37830978);
        g.drawLine(x, y + 1, x + 1, y + 1);
        g.drawLine(x + 1, y, x + 1, y);
        g.drawLine(x, y + height - 2, x + 1, y + height - 2);
        g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
        g.drawLine(x + width + 4 - 4 - 2, y + 1, x + width + 4 - 4 - 2 + 1, y + 1);
        g.drawLine(x + width + 4 - 4 - 2, y, x + width + 4 - 4 - 2, y);
        g.drawLine(x + width + 4 - 4 - 2, y + height - 2, x + width + 4 - 4 - 2 + 1, y + height - 2);
        g.drawLine(x + width + 4 - 4 - 2, y + height - 1, x + width + 4 - 4 - 2, y + height - 1);
    }

    /**
     * Draws a track gradient from palette[18] to palette[19] with two highlight lines at the top,
     * then the fill. As a plain bar, the fill runs from x for fillWidth px; as a marker, it is a
     * 10 px block starting at x + fillWidth. Up to three shading columns follow the fill's right
     * end, each only if that many pixels of track remain. Inverted bars use the bitwise complement
     * of the fill colors.
     */
    private static void drawFilledBar(Graphics g, int x, int y, int width, int height, int fillWidth, boolean inverted, boolean marker) {
        drawGradientRect(g, null, x, y, width, height + 1, palette[18], palette[19], 1);
        g.setColor(palette[21]);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.setColor(palette[22]);
        g.drawLine(x, y + 1, x + width - 1, y + 1);
        int progStart;
        if (marker) {
            progStart = fillWidth + x;
            fillWidth = 10;
        } else {
            progStart = x;
        }

        if (fillWidth > 0) {
            drawGradientRect(g, null, progStart, y, fillWidth, height + 1, inverted ? ~palette[16] : palette[16], inverted ? ~palette[17] : palette[17], 1);
            int progEnd = fillWidth + progStart;
            int remaining = x + width - progEnd;
            if (remaining > 0) {
                g.setColor(palette[20]);
                g.drawLine(progEnd, y + 1, progEnd, y + height - 2);
                g.drawLine(progEnd - 1, y + height - 1, progEnd - 1, y + height - 1);
            }

            if (remaining >= 2) {
                g.setColor(palette[21]);
                g.drawLine(progEnd + 1, y + 1, progEnd + 1, y + height - 2);
                g.drawLine(progEnd, y + height - 1, progEnd, y + height - 1);
            }

            if (remaining >= 3) {
                g.setColor(palette[22]);
                g.drawLine(progEnd + 2, y + 2, progEnd + 2, y + height - 2);
                g.drawLine(progEnd + 1, y + height - 1, progEnd + 1, y + height - 1);
            }
        }
    }

    /**
     * Draws value out of max as a bar width px long. A value above max is drawn full and inverted.
     * Longs keep value * width from overflowing, and max 0 gives an empty bar. Example: 300 of
     * 1200 on a 180 px bar fills 45 px; showMarker draws a 10 px block at columns 35 to 44, and
     * since drawFilledBar repaints the whole track first, only that block stays visible.
     */
    public static void drawRatioBar(Graphics g, int x, int y, int width, int height, long value, long max, boolean inverted, boolean showMarker) {
        if (value > max) {
            inverted = true;
            value = max;
        }

        int fillWidth = (int) (max == 0L ? 0L : value * width / max);
        drawFilledBar(g, x, y, width, height, fillWidth, inverted, false);
        if (showMarker) {
            drawFilledBar(g, x, y, width, height, fillWidth - 10, inverted, true);
        }
    }

    /**
     * Opaque fill in the last active tab color when isActive, else in the first inactive color.
     */
    public static void drawSelectionBar(Graphics g, int x, int y, int width, int height, boolean isActive) {
        fillPanel(g, x, y, width, height, isActive ? Browser.activeColors[Browser.tabCount() - 1] : Browser.inactiveColors[0], true);
    }

    /**
     * Draws a gradient body from palette[51] to palette[52] starting at y + 1, a border, or both.
     * The border's edges stop 2 px from each corner, and two pixels per corner in a second color
     * round it off. At the end the color is set to palette[27] when filled, else palette[26], so
     * whatever g draws next uses it; with neither flag set, nothing changes.
     */
    public static void drawTabFrame(Graphics g, int x, int y, int width, int height, boolean hasBorder, boolean hasFill) {
        if (hasBorder || hasFill) {
            if (hasFill) {
                drawGradientRect(g, null, x, y + 1, width, height - 1, palette[51], palette[52], 1);
            }

            if (hasBorder) {
                g.setColor(-39804768);
                g.drawLine(x + 2, y, x + 2 + width - 5, y);
                g.drawLine(x + 2, y + height - 1, x + 2 + width - 5, y + height - 1);
                g.drawLine(x, y + 2, x, y + 2 + height - 5);
                g.drawLine(x + width - 1, y + 2, x + width - 1, y + 2 + height - 5);
                g.setColor(-38883666);
                g.drawLine(x, y + 1, x + 1, y + 1);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + height - 2, x + 1, y + height - 2);
                g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
                g.drawLine(x + width - 2, y + 1, x + width - 2 + 1, y + 1);
                g.drawLine(x + width - 2, y, x + width - 2, y);
                g.drawLine(x + width - 2, y + height - 2, x + width - 2 + 1, y + height - 2);
                g.drawLine(x + width - 2, y + height - 1, x + width - 2, y + height - 1);
            }

            if (hasFill) {
                g.setColor(palette[27]);
            } else {
                g.setColor(palette[26]);
            }
        }
    }

    /**
     * Draws a scroll track: outer lines in palette[28], the fill in palette[29], light inner lines
     * in palette[30] and dark ones in palette[31]. The vertical form runs top to bottom; the
     * horizontal form takes its fill height from Browser.scrollBarWidth.
     */
    public static void drawScrollTrack(Graphics g, int x, int y, int width, int height, boolean vertical, boolean joined, boolean first) {
        g.setColor(palette[28]);
        int outerLeft = x - 1;
        int right = x + width - 1;
        int innerRight = right - 1;
        int bottom = y + height - 1;
        int innerBottom = bottom - 1;
        int innerLeft = x + 1;
        int fillLeft = x + 2;
        int innerTop = y + 1;
        int fillTop = y + 2;
        // Joined frames extend by Browser.scrollBarWidth into the neighbouring one, and first decides
        // which end extends.
        int fillExtra = joined ? Browser.scrollBarWidth : 1;
        int sideExtra = joined ? Browser.scrollBarWidth : 0;
        int leftExtra = joined && first ? Browser.scrollBarWidth - 1 : 0;
        int rightExtra = joined && !first ? Browser.scrollBarWidth - 1 : 0;
        if (vertical) {
            g.drawLine(x, y, x, bottom + leftExtra);
            g.drawLine(right, y, right, bottom + rightExtra);
            g.setColor(palette[29]);
            g.fillRect(fillLeft, innerTop, width - 4, height - 3 + fillExtra);
            g.setColor(palette[30]);
            g.drawLine(innerLeft, y, innerLeft, bottom + sideExtra);
            g.drawLine(innerLeft, y, innerRight, y);
            g.setColor(palette[31]);
            g.drawLine(innerRight, innerTop, innerRight, (joined ? Browser.scrollBarWidth - 2 : 0) + bottom);
            // A separate track closes its bottom; a joined one leaves it open toward the
            // neighbouring frame.
            if (!joined) {
                g.drawLine(fillLeft, bottom, innerRight, bottom);
            }
        } else {
            g.drawLine(outerLeft, y, width, y);
            g.drawLine(outerLeft - leftExtra, bottom, width + sideExtra, bottom);
            g.setColor(palette[29]);
            g.fillRect(innerLeft - leftExtra, fillTop, width - 3 + fillExtra, Browser.scrollBarWidth - 4);
            g.setColor(palette[30]);
            // The light left line is left out where a joined first track meets its neighbour, and
            // the dark right line where a joined second track does.
            if (!joined || !first) {
                g.drawLine(x, innerTop, x, innerBottom);
            }

            g.drawLine(outerLeft, innerTop, (joined ? 1 : 0) + width, innerTop);
            g.setColor(palette[31]);
            if (!joined || first) {
                g.drawLine(right, fillTop, right, innerBottom);
            }

            g.drawLine(x - leftExtra, innerBottom, right + rightExtra, innerBottom);
        }
    }

    /**
     * Draws text in the font that Browser.fontSlot picks. Slots below 6 that are not custom use
     * the platform font and drawString, shifted down by that slot's glyph offset. All others use a
     * BitmapFont, which draws from the left, so this path applies the HCENTER (1) and RIGHT (8)
     * anchor bits itself by moving x and does not use the vertical anchor bits.
     */
    public static void drawText(Graphics g, int fontId, String text, int x, int y, int anchor, int style) {
        int font = Browser.fontSlot(fontId, style);
        if (font < 6 && !Browser.isCustomSlot(font)) {
            g.setFont(Browser.fonts[font]);
            g.drawString(text, x, Browser.glyphOffsets[font] + y, anchor);
        } else {
            BitmapFont bmpFont = BitmapFont.getFont(font);
            int len = text.length();
            if (len != 0) {
                if ((anchor & 1) != 0) {
                    x -= bmpFont.measure(text) >> 1;
                } else if ((anchor & 8) != 0) {
                    x -= bmpFont.measure(text);
                }
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The bitmap font picks its glyph page from the current color, so the caller's
                // setColor must come before this call.
                bmpFont.selectPage(g.getColor());

                for (int charIndex = 0; charIndex < len; ++charIndex) {
                    int charWidth = bmpFont.drawChar(g, text.charAt(charIndex), x, (Browser.isCustomSlot(font) ? Browser.glyphOffsets[font] : 0) + y);
                    if (x + charWidth > Integer.MAX_VALUE) {
                        int newClipX = Browser.maxInt(Integer.MAX_VALUE, clipX);
                        g.setClip(newClipX, clipY, clipWidth + clipX - newClipX, clipHeight);
                        --charIndex;
                    } else {
                        x += charWidth;
                    }
                }

                // The clip saved above is restored after the last character.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Same font choice as drawText, for length chars starting at startIndex, always anchored at
     * the top left. On the bitmap path, startX advances by each character's width.
     */
    public static void drawChars(Graphics g, int fontId, char[] charText, int startIndex, int length, int startX, int startY, int style) {
        int font = Browser.fontSlot(fontId, style);
        if (font < 6 && !Browser.isCustomSlot(font)) {
            g.setFont(Browser.fonts[font]);
            // Browser.useStringDraw draws through a String rather than drawChars. Both use anchor 20,
            // TOP | LEFT.
            if (Browser.useStringDraw) {
                g.drawString(new String(charText, startIndex, length), startX, Browser.glyphOffsets[font] + startY, 20);
            } else {
                g.drawChars(charText, startIndex, length, startX, startY + Browser.glyphOffsets[font], 20);
            }
        } else {
            BitmapFont bmpFont = BitmapFont.getFont(font);
            bmpFont.selectPage(g.getColor());
            for (int i = startIndex; i < startIndex + length; ++i) {
                startX += bmpFont.drawChar(g, charText[i], startX, (Browser.isCustomSlot(font) ? Browser.glyphOffsets[font] : 0) + startY);
            }
        }
    }

    /**
     * Draws one horizontal 1 px line per color, from column 0 to clipWidth, starting at row
     * startY; numColors entries of rgbValues are read from index 0.
     */
    public static void drawColorBands(Graphics g, int[] rgbValues, int offset, int startY, int clipWidth, int numColors) {
        for (int i = 0; i < numColors; ++i) {
            g.setColor(rgbValues[i]);
            g.drawLine(0, startY + i, clipWidth, startY + i);
        }
    }

    /**
     * Shades a rectangle from top to bottom, from colorStart toward colorEnd, one line per row.
     * With g null, it writes each row's color into argbBuffer at the absolute row index y + n
     * instead of drawing. cornerInset shortens the first and last drawn rows at both ends to round
     * the corners.
     */
    public static void drawGradientRect(Graphics g, int[] argbBuffer, int x, int y, int width, int height, int colorStart, int colorEnd, int cornerInset) {
        if (width > 0 && height > 0) {
            // channels are kept as 8.8 fixed point values
            int red = colorStart >> 8 & 0xff00;
            int green = 0xff00 & colorStart;
            int blue = colorStart << 8 & 0xff00;
            // Per-row steps in 8.8. Example: black to 0xFF0000 over height 5 gives dRed = 0xFF00 /
            // 5 = 0x3300, so the four rows get red 0x00, 0x33, 0x66 and 0x99.
            int dRed = ((colorEnd >> 8 & 0xff00) - red) / height;
            int dGreen = ((0xff00 & colorEnd) - green) / height;
            int dBlue = ((colorEnd << 8 & 0xff00) - blue) / height;
            int right = width + x - 1;
            int bottom = height + y - 1;

            // Draws rows y to y + height - 2, so height - 1 rows; drawFilledBar passes height + 1
            // for this reason.
            for (int row = y; row < bottom; ++row) {
                int color = (0xff00 & red) << 8 | 0xff00 & green | blue >> 8 & 0xff;
                if (g != null) {
                    g.setColor(color);
                    if (cornerInset != 0 && (row == y || row == bottom - 1)) {
                        g.drawLine(x + cornerInset, row, right - cornerInset, row);
                    } else {
                        g.drawLine(x, row, right, row);
                    }
                } else if (argbBuffer != null) {
                    argbBuffer[row] = color;
                }

                red += dRed;
                green += dGreen;
                blue += dBlue;
            }
        }
    }

    /**
     * True only for an overlap with positive area: rectangles that merely touch, or that have zero
     * width or height, do not intersect. Example: (0, 0, 10, 10) and (10, 0, 5, 5) give false.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
    }

    /**
     * With Browser.convertRawImages, raw 'C' or 'R' pixel data is decoded at full size and
     * re-encoded as PNG bytes; any other data is returned as given. Any failure, including an
     * empty array, returns the input unchanged.
     */
    public static byte[] unwrapBytes(byte[] data) {
        byte[] result;
        try {
            if (Browser.convertRawImages && (data[0] == 67 || data[0] == 82)) {
                result = PngEncoder.toPngBytes(decodeScaledImage(data, 0, data.length, 256, null));
                if (result == null) {
                    result = data;
                }
                return result;
            }
        } catch (Throwable th) {}
        result = data;
        return result;
    }

    /**
     * Resizes a pixel array to height dstH, with the width taken from scaleRatio, using one 8.8
     * fixed-point step (srcH * 256 / dstH) for both axes. Example: 80 rows to 40 gives step 512,
     * so output row 1 reads source row 2 with fraction 0. interpolate blends the four neighbours;
     * otherwise the nearest top-left pixel is taken. Returns the input array itself when the size
     * does not change.
     */
    private static int[] resampleArgb(int[] srcArgb, int srcW, int srcH, int dstH, boolean interpolate, boolean hasAlpha) {
        int dstW = scaleRatio(srcW, srcH, dstH);
        if (srcW == dstW && srcH == dstH) {
            return srcArgb;
        } else {
            int step = (srcH << 8) / dstH;
            int[] dstArgb = new int[dstW * dstH];

            for (int row = 0; row < dstH; ++row) {
                // fracY is the 0..255 fraction below the chosen source row.
                int srcDy = Browser.minInt(row * step >> 8, srcH);
                int fracY = row * step - (srcDy << 8);

                for (int col = 0; col < dstW; ++col) {
                    int srcDx = Browser.minInt(col * step >> 8, srcW);
                    int dstPos = dstW * row + col;
                    if (interpolate) {
                        int fracX = col * step - (srcDx << 8);
                        int nextX = Browser.minInt(srcDx + 1, srcW - 1);
                        // Neighbours are kept inside the image, so the last row and column blend
                        // with themselves.
                        int nextY = Browser.minInt(srcDy + 1, srcH - 1);
                        int topLeft = srcArgb[srcW * srcDy + srcDx];
                        int topRight = srcArgb[srcW * srcDy + nextX];
                        int bottomLeft = srcArgb[srcDx + srcW * nextY];
                        int bottomRight = srcArgb[nextX + nextY * srcW];
                        dstArgb[dstPos] = 0;
                        // Alpha is blended only with hasAlpha; otherwise blending starts at red,
                        // and alpha is set to 0xFF below.
                        int shift = hasAlpha ? 24 : 16;

                        for (; shift >= 0; shift -= 8) {
                            // The four weights, built from frac and 255 - frac, sum to exactly 255
                            // * 255 = 65025, so the division keeps each channel within 0..255.
                            dstArgb[dstPos] += (Browser.colorChannel(topLeft, shift) * (255 - fracX) * (255 - fracY) + Browser.colorChannel(topRight, shift) * fracX * (255 - fracY)
                                    + Browser.colorChannel(bottomLeft, shift) * (255 - fracX) * fracY + Browser.colorChannel(bottomRight, shift) * fracX * fracY) / 65025 << shift;
                        }
                    } else {
                        dstArgb[dstPos] = srcArgb[srcDx + srcW * srcDy];
                    }

                    if (!hasAlpha) {
                        dstArgb[dstPos] |= 0xff000000;
                    }
                }
            }

            return dstArgb;
        }
    }

    /**
     * Replaces the top byte of color with alpha. Example: withAlpha(204, 0x123456) gives
     * 0xCC123456.
     */
    private static int withAlpha(int alpha, int color) {
        return alpha << 24 & -16777216 | color & 16777215;
    }

    /**
     * Adds brightnessDelta to each RGB channel, clamped to 0..255, and returns the RGB with alpha
     * 0. Example: 0x0A0302 with -5 gives 0x050000.
     */
    private static int shadeColor(int alpha, int color, int brightnessDelta) {
        int newRed = addClamped(color >> 16 & 255, brightnessDelta) & 255;
        int newGreen = addClamped(color >> 8 & 255, brightnessDelta) & 255;
        int newBlue = addClamped(color & 255, brightnessDelta) & 255;
        return newRed << 16 & 16711680 | newGreen << 8 & 0xff00 | newBlue & 255;
    }

    /**
     * Platform decode of length bytes starting at offset; any Throwable gives null.
     */
    public static Image createImageFromBytes(byte[] imageData, int offset, int length) {
        Image img = null;

        try {
            img = Image.createImage(imageData, offset, length);
        } catch (Throwable th) {}
        return img;
    }

    // Times image scaling and blitting and switches off costly effects on slow devices
    public static void runSpeedTests() {
        // A negative Browser.scaleCount marks the scaling test as not yet run.
        if (Browser.scaleCount < 0) {
            Image image = Image.createImage(80, 80);
            // The scaling test shrinks an 80x80 image, targeting a height of 80 - 2 * count, until
            // one second has passed or the count reaches 10. The count starts at its negative
            // marker and goes up by one per step, so the effects below are switched off only when
            // it never gets above zero.
            if (!Browser.skipGrowAnim) {
                long deadline = System.currentTimeMillis() + 1000L;

                do {
                    image = scaleImage(image, -1, 80 - (Browser.scaleCount << 1), true, true);
                    ++Browser.scaleCount;
                } while (System.currentTimeMillis() < deadline && Browser.scaleCount < 10);
            } else {
                // Skipping the test records a fixed count of 3, which keeps the effects on.
                Browser.scaleCount = 3;
            }

            if (Browser.scaleCount <= 0) {
                Browser.noTimeouts = true;
                Browser.vibrationOn = false;
                Browser.animationsOn = false;
                Browser.transitionsOn = false;
            }
        }

        // The blit test counts full-screen drawImage calls in half a second, again starting from
        // the negative marker. Fewer than 87, or fewer than 10 when Browser.memoryMode is nonzero,
        // turns animations, transitions and vibration off; so does a failure to allocate the two
        // screen-sized images.
        if (Browser.blitCount < 0) {
            Image source = createBlankImage(Browser.screenWidth, Browser.screenHeight);
            Image target = createBlankImage(Browser.screenWidth, Browser.screenHeight);
            if (source != null && target != null) {
                Graphics targetGraphics = target.getGraphics();
                long deadline = System.currentTimeMillis() + 500L;

                do {
                    ++Browser.blitCount;
                    targetGraphics.drawImage(source, 0, 0, 20);
                } while (System.currentTimeMillis() < deadline);

                int minimum = Browser.memoryMode == 0 ? 87 : 10;
                if (Browser.blitCount < minimum) {
                    Browser.vibrationOn = false;
                    Browser.animationsOn = false;
                    Browser.transitionsOn = false;
                }
            } else {
                Browser.blitCount = 0;
                Browser.vibrationOn = false;
                Browser.animationsOn = false;
                Browser.transitionsOn = false;
            }
        }
    }

    /**
     * Draws the startup progress bar with a status label below it. On screens up to 225 px high,
     * the bar sits 45 px above the bottom; otherwise it sits at 80 % of the height. It is at most
     * 180 px wide and screenHeight / 32 px high, clamped to 5..8. Example: a 240x320 screen puts
     * the bar top at row 252 and makes it 180 px wide.
     */
    public static void drawStartProgress(Graphics g) {
        int barY;
        if (Browser.screenHeight <= 225) {
            barY = Browser.screenHeight - 45;
        } else {
            barY = Browser.screenHeight * 80 / 100;
        }

        int barWidth = Browser.minInt(Browser.screenWidth - 10, 180);
        int barTop = barY - 4;
        int lineHeight = Browser.fontHeight(0, 0);
        barY += 4;
        // The label sits up to 15 px below barY + 4, centred in the space that is left when that
        // space is smaller.
        int textY = barY + Browser.minInt(15, (Browser.screenHeight - barY - lineHeight) / 2);
        // Progress units are 128 per connect step and 512 per server name, plus up to 512 over 30
        // seconds on the same server. Server 2 after 15 s adds 2 * 512 + 256.
        int progress = (Browser.connectStep + 1) * 128;
        String label;
        int total;
        if (Browser.hasServerUrl()) {
            total = Browser.serverNames.length * 512 + 1280;
            // With Browser.allMenuOpen, every server counts as done.
            if (Browser.allMenuOpen) {
                progress += Browser.serverNames.length * 512;
            } else {
                progress += Browser.maxInt(0, Browser.serverIndex) * 512;
                if (Browser.serverIndex == Browser.lastServerIndex && Browser.serverIndex != -1) {
                    progress += Browser.clamp((int) (System.currentTimeMillis() - Browser.lastServerTime), 0, 30000) * 512 / 30000;
                } else {
                    // A new server index restarts the 30 s timer, so progress for a server is
                    // measured from when this method first saw it.
                    Browser.lastServerTime = System.currentTimeMillis();
                    Browser.lastServerIndex = Browser.serverIndex;
                }
            }

            // blanks out some of the label's last characters, changing over time
            int shown = (int) (System.currentTimeMillis() - Browser.lastServerTime >> 9) & 3;
            // shown cycles through 0..3 every 512 ms, and the last 3 - shown characters become
            // spaces, so 0 blanks three and 3 blanks none. The text needs at least three
            // characters.
            StringBuffer buffer = new StringBuffer(Browser.text(113));
            int base = buffer.length() - 4 + shown;

            for (int i = 3 - shown; i > 0; --i) {
                buffer.setCharAt(base + i, ' ');
            }

            label = buffer.toString();
        } else {
            label = Browser.text(134);
            total = 1280;
        }

        drawRatioBar(g, (Browser.screenWidth - barWidth) / 2, barTop, barWidth, Browser.clamp(Browser.screenHeight / 32, 5, 8), progress, total, false, false);
        g.setColor(palette[59]);
        drawText(g, 0, label, Browser.screenWidth >> 1, textY, 17, 0);
    }

    /**
     * The current saved clip lives in the Browser.savedClip* fields. When one is already held, it is
     * pushed onto Browser.clipStack first, so nested calls unwind in order. Each call must be matched
     * by one popClip.
     */
    public static void pushClip(Graphics g, int x, int y, int width, int height) {
        if (Browser.clipSaved) {
            int[] saved = new int[]{Browser.savedClipX, Browser.savedClipY, Browser.savedClipW, Browser.savedClipH};
            Browser.clipStack.push(saved);
        }

        Browser.clipSaved = true;
        Browser.savedClipX = g.getClipX();
        Browser.savedClipY = g.getClipY();
        Browser.savedClipW = g.getClipWidth();
        Browser.savedClipH = g.getClipHeight();
        int clipX = Browser.savedClipX;
        int clipY = Browser.savedClipY;
        int clipW = Browser.savedClipW;
        int clipH = Browser.savedClipH;
        // The new clip is the intersection of the request with the current clip. Example: clip (0,
        // 0, 100, 100) and request (80, -10, 50, 30) give (80, 0, 20, 20). No overlap gives an
        // empty clip, which still needs its popClip.
        if (rectsIntersect(x, y, width, height, clipX, clipY, clipW, clipH)) {
            g.setClip(Browser.maxInt(x, clipX), Browser.maxInt(y, clipY),
                    x >= clipX ? (clipX + clipW <= x + width ? clipX + clipW - x : width) : (x + width <= clipX + clipW ? x + width - clipX : clipW),
                    y >= clipY ? (clipY + clipH <= y + height ? clipY + clipH - y : height) : (y + height <= clipY + clipH ? y + height - clipY : clipH));
        } else {
            g.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Draws a panel with rounded ends. With hasBorder the rounding is 5 px when both sides exceed
     * 15, else 1 px; without it, 0. With alpha support, the fill alpha is ANDed with 0xB9, so an
     * opaque color becomes 0xB9 and a color with no alpha bits draws nothing.
     */
    public static void drawShadowPanel(Graphics g, int x, int y, int width, int height, int fillColor, boolean hasBorder) {
        int shadowOffset = hasBorder ? (Browser.minInt(width, height) > 15 ? 5 : 1) : 0;
        if (Browser.alphaSupported) {
            drawRoundedPanel(g, x, y, width, height, 0xb9ffffff & fillColor, shadowOffset, true);
        } else {
            pushClip(g, x, y, width, height);
            // Without alpha, the middle band is filled, and each rounding row is a line with less
            // inset than the one before. Example for 5: inset goes 11, 6, 4, 3, 2, so rows 0 to 4
            // are inset 5, 3, 2, 1 and 1 px at each end, both at the top and at the bottom.
            fillPanel(g, x, y + shadowOffset, width, height - (shadowOffset << 1), fillColor, true);
            int inset = shadowOffset << 2;

            for (int i = 0; i < shadowOffset; ++i) {
                inset = (inset >> 1) + 1;
                g.drawLine((inset >> 1) + x, y + i, x + width - (inset >> 1) - 1, y + i);
                g.drawLine((inset >> 1) + x, y + height - i - 1, x + width - (inset >> 1) - 1, y + height - i - 1);
            }

            popClip(g);
        }
    }

    /**
     * While a pointer is down (pointerDownTime not -1) and alpha is supported, draws the thumb
     * from translucent edge pieces: the first end, a repeated 1 px middle slice, and the last end.
     * Otherwise it draws an opaque beveled block in palette[32] to palette[35].
     */
    public static void drawScrollThumb(Graphics g, int x, int y, int width, int height, boolean vertical) {
        if (Browser.instance.pointerDownTime != -1L && Browser.alphaSupported) {
            // Both pieces are drawn once in palette colors on white and then passed through
            // keyWhiteToAlpha, so their white corners become nearly transparent.
            if (hEdge == null || vEdge == null) {
                Image hImage = Image.createImage(4, 3);
                Graphics hGraphics = hImage.getGraphics();
                hGraphics.setColor(16777215);
                hGraphics.fillRect(0, 0, 4, 3);
                hGraphics.setColor(palette[32]);
                hGraphics.drawLine(1, 0, 2, 0);
                hGraphics.drawLine(0, 1, 0, 1);
                hGraphics.drawLine(3, 1, 3, 1);
                hGraphics.drawLine(1, 2, 2, 2);
                hGraphics.setColor(palette[33]);
                hGraphics.drawLine(1, 1, 1, 1);
                hGraphics.setColor(palette[34]);
                hGraphics.drawLine(2, 1, 2, 1);
                hEdge = keyWhiteToAlpha(hImage, 4, 3);
                Image vImage = Image.createImage(3, 4);
                Graphics vGraphics = vImage.getGraphics();
                vGraphics.setColor(16777215);
                vGraphics.fillRect(0, 0, 3, 4);
                vGraphics.setColor(palette[32]);
                vGraphics.drawLine(1, 0, 1, 0);
                vGraphics.drawLine(0, 1, 0, 2);
                vGraphics.drawLine(2, 1, 2, 2);
                vGraphics.drawLine(1, 3, 1, 3);
                vGraphics.setColor(palette[33]);
                vGraphics.drawLine(1, 1, 1, 1);
                vGraphics.setColor(palette[34]);
                vGraphics.drawLine(1, 2, 1, 2);
                vEdge = keyWhiteToAlpha(vImage, 3, 4);
            }

            if (vertical) {
                int left = x - 1;
                g.drawRegion(hEdge, 0, 0, 4, 1, 0, left, y, 20);

                // Rows y to y + height each get one slice: the top end, the middle row repeated,
                // and the bottom end at y + height.
                for (int row = y + 1; row <= y + height - 1; ++row) {
                    g.drawRegion(hEdge, 0, 1, 4, 1, 0, left, row, 20);
                }

                g.drawRegion(hEdge, 0, 2, 4, 1, 0, left, y + height, 20);
            } else {
                int top = y - 1;
                g.drawRegion(vEdge, 0, 0, 1, 4, 0, x, top, 20);

                for (int col = x + 1; col <= x + width - 2; ++col) {
                    g.drawRegion(vEdge, 1, 0, 1, 4, 0, col, top, 20);
                }

                g.drawRegion(vEdge, 2, 0, 1, 4, 0, x + width - 1, top, 20);
            }
        } else {
            g.setColor(palette[32]);
            g.drawRect(x, y, width, height);
            g.setColor(palette[33]);
            g.fillRect(x + 2, y + 2, width - 3, height - 3);
            g.setColor(palette[34]);
            g.drawLine(x + 1, y + 1, x + 1, y + 1 + height - 3);
            g.drawLine(x + 1, y + 1, x + 1 + width - 2, y + 1);
            g.setColor(palette[35]);
            g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 1);
            g.drawLine(x + 1, y + 1 + height - 2, x + 1 + width - 2, y + 1 + height - 2);
        }
    }

    /**
     * Copies the icon that iconName resolves to onto a new mutable image, draws Browser.icons[62]
     * in its bottom-right corner, and returns the result as PNG bytes, or null when encoding
     * throws. setBusy runs in every case through the finally block.
     */
    public static byte[] encodeImageToBytes(String iconName) {
        byte[] result = null;
        Image icon = Browser.icons[Browser.resolveIconIndex(iconName, false)];
        Image composed = Image.createImage(icon.getWidth(), icon.getHeight());
        Graphics g = composed.getGraphics();
        g.drawImage(icon, 0, 0, 20);
        Image badge = Browser.icons[62];
        // Anchor 40 is BOTTOM | RIGHT at the icon's (w - 1, h - 1): the badge sits in its corner.
        g.drawImage(badge, icon.getWidth() - 1, icon.getHeight() - 1, 40);
        try {
            return PngEncoder.encodeRgbPng(composed, true);
        } catch (Throwable th) {
            return result;
        } finally {
            Browser.instance.setBusy(true, Browser.instance.hasFocus);
        }
    }

    /**
     * Mutable blank image, or null when creation throws; runSpeedTests checks for that null.
     */
    private static Image createBlankImage(int width, int height) {
        Image img = null;

        try {
            img = Image.createImage(width, height);
        } catch (Throwable th) {}

        return img;
    }

    /**
     * Cuts the drop shadow pieces from image 2, in the area (0..8, 40..48), once. If image 2
     * cannot be loaded, the fields stay null and the next call tries again. edgeRight is the 1x4
     * bottom strip with its size swapped by cropImage's transform 6, which gives a 4x1 piece.
     */
    public static void initEdgeImages() {
        if (Browser.alphaSupported && edgeCornerTr == null) {
            Image source = Browser.loadImage(2);
            if (source != null) {
                edgeCornerTr = cropImage(source, 0, 40, 4, 4, 0);
                edgeCornerBl = cropImage(source, 4, 40, 4, 4, 0);
                edgeCornerBr = cropImage(source, 0, 44, 4, 4, 0);
                edgeBottom = cropImage(source, 4, 44, 1, 4, 0);
                edgeRight = cropImage(source, 4, 44, 1, 4, 6);
            }
        }
    }

    /**
     * Restores the clip held in the fields first; older clips then come off Browser.clipStack. An
     * unmatched call restores a clip that belongs to an outer caller.
     */
    public static void popClip(Graphics g) {
        if (Browser.clipSaved) {
            Browser.clipSaved = false;
            g.setClip(Browser.savedClipX, Browser.savedClipY, Browser.savedClipW, Browser.savedClipH);
        } else {
            int[] prevClip = (int[]) Browser.clipStack.pop();
            g.setClip(prevClip[0], prevClip[1], prevClip[2], prevClip[3]);
        }
    }

    public static void fillPanel(Graphics g, int x, int y, int width, int height, int fillColor, boolean isOpaque) {
        // When the fill is not opaque and Browser.darkTheme is set, the color is masked with
        // palette[109]. Results equal to palette[110] or palette[111] are changed by OR-ing in
        // 0xff111111.
        if (!isOpaque && Browser.darkTheme) {
            if ((palette[109] & fillColor) != palette[110] && (palette[109] & fillColor) != palette[111]) {
                fillColor = palette[109] & fillColor;
            } else {
                fillColor = (fillColor | 0xff111111) & palette[109];
            }

            if (fillColor == palette[110] || fillColor == palette[111]) {
                fillColor |= 0xff111111;
            }
        }

        // The rest of this method draws in this color, and so do callers such as drawShadowPanel
        // that keep drawing after it returns.
        g.setColor(fillColor);
        if (Browser.useClipFill) {
            // With Browser.useClipFill, the fill is limited to the intersection with the current
            // clip.
            pushClip(g, x, y, width, height);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // An empty intersection draws nothing, but the clip is still popped below.
            if (clipHeight > 0 && clipWidth > 0) {
                g.fillRect(clipX, clipY, clipWidth, clipHeight);
                g.drawLine(clipX, clipY + clipHeight - 1, clipWidth + clipX - 1, clipY + clipHeight - 1);
            }

            popClip(g);
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Shadow panel in palette[44] with alpha support, else in palette[45].
     */
    public static void fillFrame(Graphics g, int x, int y, int width, int height, boolean hasBorder) {
        drawShadowPanel(g, x, y, width, height, Browser.alphaSupported ? palette[44] : palette[45], hasBorder);
    }

    /**
     * Drops every cached scaled image. A fresh cache is made now only with Browser.cacheEnabled;
     * otherwise loadScaledImage makes one when caching is on.
     */
    public static void reset() {
        imageCache = null;
        if (Browser.cacheEnabled) {
            createCache();
        }
    }

    /**
     * Outlines the box in palette[36] so that it covers exactly width x height, fills the inside
     * with a gradient from palette[37] to palette[38], and adds the drop shadow. Nothing is drawn
     * when g is null.
     */
    public static void drawFocusRect(Graphics g, int x, int y, int width, int height, boolean selected) {
        if (g != null) {
            g.setColor(palette[36]);
            g.drawRect(x, y, width - 1, height - 1);
            drawGradientRect(g, null, x + 1, y + 1, width - 2, height - 1, palette[37], palette[38], 0);
            drawDropShadow(g, x, y, width, height);
        }
    }

    /**
     * An empty SlotTable; loadScaledImage scans its keys, values and tags arrays.
     */
    private static void createCache() {
        imageCache = new SlotTable(20);
    }
}
