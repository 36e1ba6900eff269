/*
 * Loads bitmap fonts from a strip image plus per-glyph advance widths, and draws text with them in
 * any colour. The constructor reads metrics either from a built-in resource or from the "fnt"
 * record, turns the image into a grey level per pixel, and lays the glyphs out in rows across the
 * image width. loadAll fills the static plain and bold pairs, and getFont picks one of them by
 * slot. Before drawing, selectPage must pick a colour slot, which builds eight ARGB shades from
 * the grey levels; drawChar then builds each needed row image lazily and copies one glyph region
 * from it. mapChar turns a character into a glyph index for every measuring and drawing call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Shared by every font: position k holds the character code drawn by glyph k. It is filled
     * when the custom plain font is read, and loadAll clears it when the custom pair is dropped.
     */
    private static int[] unicodeMap;

    /**
     * Scratch ARGB buffer shared by all fonts for building one row image. selectPage grows it to
     * at least imageWidth times glyphHeight, and drawChar relies on that having happened.
     */
    private static int[] glyphBuffer;

    /**
     * Index 0 holds the built-in bold font and index 1 the custom one; getFont chooses between
     * them.
     */
    public static final BitmapFont[] boldFonts = new BitmapFont[2];

    /**
     * Same layout as boldFonts, for plain fonts; the custom plain font also fills unicodeMap.
     */
    public static final BitmapFont[] plainFonts = new BitmapFont[2];

    public static final String[] fileNames = {"F_b.ftb", "F_r.ftb", "F_b.png", "F_r.png", "cp.map", "cp.txt"};

    /**
     * Colour slot set by selectPage. drawChar reads its shades and caches row images in it, so it
     * must be set before the first drawChar.
     */
    private ImageSlot currentPage;

    /**
     * Set only for the built-in font, from the sign of its first byte. It selects the larger glyph
     * set and enables the extra mappings in mapChar.
     */
    private boolean extended;

    private int glyphCount;

    /**
     * Width in pixels of each glyph, indexed by glyph; entry 0 has spacing subtracted at the end
     * of the constructor.
     */
    private byte[] advances;

    /**
     * Extra pixels added after every glyph when measuring or drawing.
     */
    private int spacing;

    /**
     * Height of one glyph row in the image and of every drawn glyph.
     */
    private int glyphHeight;

    /**
     * Number of colour slots kept in pages, each caching row images for one colour.
     */
    private int pageSlots;

    /**
     * Number of glyph rows, used as the length of each slot's frames array.
     */
    private int pageCount;

    private int imageWidth;

    private ImageSlot[] pages;

    /**
     * Slot most recently reused by selectPage; replacement goes round-robin from the next slot.
     */
    private int pageIndex;

    /**
     * Grey level from 0 to 7 for each image pixel, in the same row-major order that getRGB fills.
     */
    private byte[] pixelIndex;

    /**
     * Alpha from 0 to 255 for each of the eight grey levels; selectPage combines it with a colour.
     */
    private int[] levelAlpha;

    /**
     * X position of each glyph inside its row of the image.
     */
    private int[] glyphX;

    /**
     * Row of the image that holds each glyph, which is also its index into a slot's frames.
     */
    private int[] glyphPage;

    /**
     * source 0 reads the built-in font; any other value reads the custom one. bold true selects
     * the first set of metrics and its image; bold false selects the second set, its image and the
     * optional character map. Failures set Core flags instead of throwing.
     */
    private BitmapFont(int source, boolean bold) {
        DataInputStream stream = null;
        Image image = null;
        try {
            byte[] firstAdvances;
            byte[] secondAdvances;
            byte firstSpacing;
            byte firstHeight;
            byte firstSlots;
            byte firstPageCount;
            byte secondSpacing;
            byte secondHeight;
            byte secondSlots;
            byte secondPageCount;
            if (source == 0) {
                // Built-in font: the second set of advances is stored as running deltas,
                // the first set as differences to the second
                stream = Browser.openResource(0);
                // A non-negative first byte selects the extended set of 299 glyphs over 14 rows; a
                // negative one selects 225 glyphs over 10 rows.
                this.extended = stream.readByte() >= 0;
                int firstRows;
                int secondRows;
                if (this.extended) {
                    this.glyphCount = 299;
                    firstRows = 14;
                    secondRows = 14;
                } else {
                    this.glyphCount = 225;
                    firstRows = 10;
                    secondRows = 10;
                }
                secondAdvances = new byte[this.glyphCount];
                firstAdvances = new byte[this.glyphCount];
                secondHeight = stream.readByte();
                // Example: stored bytes 5, 1 and -2 give advances 5, 6 and 4.
                int sum = 0;
                for (int k = 0; k < this.glyphCount; k++) {
                    sum += stream.readByte();
                    secondAdvances[k] = (byte) sum;
                }
                firstHeight = stream.readByte();
                for (int k = 0; k < this.glyphCount; k++) {
                    // Example: a second-set advance of 6 and a stored byte of 1 give a first-set
                    // advance of 7.
                    firstAdvances[k] = (byte) (secondAdvances[k] + stream.readByte());
                }
                // The built-in font keeps 7 colour slots for the plain style and 4 for the bold
                // style, and adds no spacing.
                secondSlots = 7;
                firstSlots = 4;
                secondPageCount = (byte) secondRows;
                firstSpacing = 0;
                secondSpacing = 0;
                firstPageCount = (byte) firstRows;
            } else if (Browser.hasRecord("fnt")) {
                // Custom font stored in the "fnt" record
                byte[] data = Browser.readRecord("fnt");
                stream = new DataInputStream(new ByteArrayInputStream(data));
                // The leading int of each section is read and ignored.
                stream.readInt();
                // The count is a single unsigned byte when it is above 127; otherwise that byte is
                // the high half of a 16-bit count. Example: bytes 1 and 43 give 299, while a lone
                // byte 200 gives 200.
                this.glyphCount = stream.readByte() & 0xff;
                if (this.glyphCount <= 127) {
                    this.glyphCount = this.glyphCount << 8 & 0xff00 | stream.readByte() & 0xff;
                }
                firstPageCount = stream.readByte();
                firstHeight = stream.readByte();
                firstSpacing = stream.readByte();
                firstSlots = stream.readByte();
                firstAdvances = new byte[this.glyphCount];
                for (int k = 0; k < this.glyphCount; k++) {
                    firstAdvances[k] = stream.readByte();
                }
                stream.readInt();
                // glyphCount ends with the second section's value, and that value sizes glyphX and
                // glyphPage for either style.
                this.glyphCount = stream.readByte() & 0xff;
                if (this.glyphCount <= 127) {
                    this.glyphCount = this.glyphCount << 8 & 0xff00 | stream.readByte() & 0xff;
                }
                secondPageCount = stream.readByte();
                secondHeight = stream.readByte();
                secondSpacing = stream.readByte();
                secondSlots = stream.readByte();
                secondAdvances = new byte[this.glyphCount];
                for (int k = 0; k < this.glyphCount; k++) {
                    secondAdvances[k] = stream.readByte();
                }
            } else {
                // Without the record only the custom flag is set. Because the return skips the
                // image setup, the fields keep their defaults.
                Browser.customFontFailed = true;
                return;
            }
            if (bold) {
                if (source == 0) {
                    image = Browser.loadImage(4);
                } else {
                    // The bold image is the first length-prefixed PNG after the metrics.
                    byte[] png = new byte[stream.readInt()];
                    stream.read(png);
                    image = UiPainter.decodeImage(png, 0, png.length);
                }
                this.advances = firstAdvances;
                this.spacing = firstSpacing;
                this.glyphHeight = firstHeight;
                this.pageSlots = firstSlots;
                this.pageCount = firstPageCount;
            } else {
                if (source == 0) {
                    image = Browser.loadImage(5);
                } else {
                    // The plain style skips the bold PNG using its length prefix and decodes the
                    // PNG that follows it.
                    stream.skip(stream.readInt());
                    byte[] png = new byte[stream.readInt()];
                    stream.read(png);
                    image = UiPainter.decodeImage(png, 0, png.length);
                    // The character map is optional: if the stream ends here, readInt throws, the
                    // error is ignored and mapSize stays 0.
                    int mapSize = 0;
                    try {
                        mapSize = stream.readInt();
                    } catch (Exception e) {
                    }
                    if (mapSize > 0) {
                        // mapSize counts bytes, so every two bytes give one unsigned 16-bit entry;
                        // 10 bytes give 5 entries.
                        unicodeMap = new int[mapSize >> 1];
                        for (int k = 0; k < unicodeMap.length; k++) {
                            unicodeMap[k] = stream.readUnsignedShort();
                        }
                    } else {
                        unicodeMap = null;
                    }
                }
                this.advances = secondAdvances;
                this.spacing = secondSpacing;
                this.glyphHeight = secondHeight;
                this.pageSlots = secondSlots;
                this.pageCount = secondPageCount;
            }
        } catch (Exception e) {
            // Any read or decode failure marks both the built-in and the custom font as failed,
            // whichever one was being read.
            Browser.builtinFontFailed = true;
            Browser.customFontFailed = true;
        } finally {
            Browser.closeQuietly(stream);
        }
        if (image == null) {
            // When no image was obtained, the font gets no pages or glyph positions, and both
            // fonts are marked failed.
            Browser.builtinFontFailed = true;
            Browser.customFontFailed = true;
        } else {
            this.imageWidth = image.getWidth();
            int height = image.getHeight();
            // Each slot starts empty; selectPage assigns its colour and frames on first use.
            this.pages = new ImageSlot[this.pageSlots];
            for (int k = 0; k < this.pageSlots; k++) {
                this.pages[k] = new ImageSlot();
            }
            this.pageIndex = 0;
            int[] argb = new int[this.imageWidth * height];
            image.getRGB(argb, 0, this.imageWidth, 0, 0, this.imageWidth, height);
            this.pixelIndex = new byte[this.imageWidth * height];
            this.levelAlpha = new int[8];
            int length = argb.length;
            // Reduce each pixel to one of eight grey levels
            for (int k = 0; k < length; k++) {
                // Only the lowest byte of each ARGB value is used: 255 gives level 0, 200 gives 7
                // - 6 = 1, and 0 gives level 7.
                this.pixelIndex[k] = (byte) (7 - ((argb[k] & 0xff) >> 5));
                // levelAlpha holds the alpha for each level, 255 minus the byte, taken from the
                // last pixel seen at that level.
                this.levelAlpha[this.pixelIndex[k]] = 255 - (argb[k] & 0xff);
            }
            // Level 0 is forced fully transparent, so the lightest pixels never draw.
            this.levelAlpha[0] = 0;
            // Without smoothing, levels 0 to 2 are transparent and levels 3 to 7 are opaque.
            if (!Browser.smoothFonts) {
                for (int k = 0; k < this.levelAlpha.length; k++) {
                    this.levelAlpha[k] = k >= 3 ? 255 : 0;
                }
            }
            this.glyphX = new int[this.glyphCount];
            this.glyphPage = new int[this.glyphCount];
            int row = 0;
            int x = 0;
            // Glyphs are laid out left to right, wrapping into rows of the strip image
            for (int k = 0; k < this.glyphCount; k++) {
                // A glyph that would reach or pass the right edge starts a new row at x 0.
                // Example: with width 100, x 95 and advance 5, the sum is 100, so the glyph moves
                // to the next row.
                if (this.advances[k] + x >= this.imageWidth) {
                    x = 0;
                    row++;
                    row = (byte) row;
                }
                this.glyphX[k] = x;
                this.glyphPage[k] = row;
                x += this.advances[k];
            }
            // Callers always add spacing back, so glyph 0 still counts at its full width: an
            // advance of 4 with spacing 1 is stored as 3 and measured as 4.
            this.advances[0] -= this.spacing;
        }
    }

    /**
     * Width of one character, spacing included, in the font at slot. A slot whose font is null
     * makes this throw NullPointerException.
     */
    public static int advanceOf(int slot, int ch) {
        return getFont(slot).charAdvance(ch);
    }

    /**
     * Only fonts that are still null are built. The custom pair is tried only while Browser.customFontState
     * is not -1, and a failure sets it to -1, so custom fonts are not tried again.
     */
    public static void loadAll() {
        try {
            // Nothing new is built in compact layout, and the checks after the try then drop every
            // font.
            if (!Browser.compactLayout) {
                if (plainFonts[0] == null) {
                    plainFonts[0] = new BitmapFont(0, false);
                }
                if (boldFonts[0] == null) {
                    boldFonts[0] = new BitmapFont(0, true);
                }
                if (Browser.customFontState != -1) {
                    if (plainFonts[1] == null) {
                        plainFonts[1] = new BitmapFont(1, false);
                    }
                    if (boldFonts[1] == null) {
                        boldFonts[1] = new BitmapFont(1, true);
                    }
                }
            }
        } catch (Throwable th) {
            // Any Throwable, including running out of memory, switches to compact layout and frees
            // the cached bytes, which in turn drops every font below.
            System.gc();
            Browser.compactLayout = true;
            Browser.cachedBytes = null;
        }
        // A failure in either constructor sets builtinFontFailed, so a bad custom font also drops
        // the built-in pair. The flag is reset once it has been acted on.
        if (Browser.builtinFontFailed || Browser.compactLayout) {
            Browser.builtinFontFailed = false;
            plainFonts[0] = null;
            boldFonts[0] = null;
        }
        // Both custom fonts must exist: if one is missing, the other is dropped too, along with
        // the shared map.
        if (Browser.customFontFailed || Browser.compactLayout || plainFonts[1] == null || boldFonts[1] == null) {
            Browser.customFontFailed = false;
            plainFonts[1] = null;
            boldFonts[1] = null;
            unicodeMap = null;
            Browser.customFontState = -1;
        }
    }

    public static BitmapFont getFont(int slot) {
        // Odd slot selects a bold font and even slot a plain font. slot below 6 selects the
        // custom font, otherwise the built-in one. For example, 3 gives boldFonts[1] and 8 gives
        // plainFonts[0]. Either result may be null after loadAll drops fonts.
        return (slot & 1) != 0 ? slot < 6 ? boldFonts[1] : boldFonts[0] : slot < 6 ? plainFonts[1] : plainFonts[0];
    }

    /**
     * Glyph row height of the font at slot, with the same null rule as getFont.
     */
    public static int getHeight(int slot) {
        return getFont(slot).glyphHeight;
    }

    /* Maps a character code to its glyph index in this font. */
    private int mapChar(int i) {
        // glyph starts at 118, so code 8211 in the custom branch, whose case only breaks, returns
        // 118.
        int glyph = 118;
        // For the built-in fonts, the last glyph index is returned for any code they do not map.
        int length = this.glyphCount - 1;
        // Built-in fonts are recognised by identity with the stored pair, so only an instance
        // placed in plainFonts[0] or boldFonts[0] uses this table.
        if (this == plainFonts[0] || this == boldFonts[0]) {
            // Codes 32 to 255 map to i - 32 at the end of this branch, so 65 gives 33.
            if (i < 32 || i > 255) {
                // In the extended set, codes 1040 to 1103 map to i - 816, so 1040 gives 224 and
                // 1103 gives 287.
                if (i < 1040 || i > 1103 || !this.extended) {
                    // The extended set adds glyphs 288 to 297 for ten more codes; any other code
                    // falls through to the shared table below.
                    if (this.extended) {
                        switch (i) {
                            case 1025:
                                return 288;
                            case 1030:
                                return 296;
                            case 1031:
                                return 290;
                            case 1038:
                                return 292;
                            case 1105:
                                return 289;
                            case 1110:
                                return 297;
                            case 1111:
                                return 291;
                            case 1118:
                                return 293;
                            case 1168:
                                return 294;
                            case 1169:
                                return 295;
                        }
                    }
                    switch (i) {
                        case 8211:
                            return 118;
                        case 8212:
                            return 119;
                        case 8216:
                            return 113;
                        case 8217:
                            return 114;
                        case 8220:
                            return 115;
                        case 8221:
                            return 116;
                        case 8222:
                            return 105;
                        case 8224:
                            return 103;
                        case 8226:
                            return 117;
                        case 8230:
                            return 101;
                        case 8240:
                            return 104;
                        case 8364:
                            return 102;
                        case 8482:
                            return 106;
                    }
                    return length;
                } else {
                    return i - 816;
                }
            } else {
                return i - 32;
            }
        } else if (unicodeMap != null) {
            // A custom font with a map searches it from the end, so on duplicate entries the
            // highest position wins; a code that is not found gives glyph 95.
            int remaining = unicodeMap.length;
            while (true) {
                int pos = remaining - 1;
                if (pos < 0) {
                    return 95;
                }
                if (unicodeMap[pos] != i) {
                    remaining = pos;
                } else {
                    return pos;
                }
            }
        } else if (i < 32 || i > 126) {
            // Without a map, codes 32 to 126 map to i - 32, and 1040 to 1103 map to i - 880, so
            // 1040 gives 160.
            if (i >= 1040 && i <= 1103) {
                return i - 880;
            }
            // Codes 134 and 135 share glyphs with 8224 and 8225, and any code not listed gives 95.
            switch (i) {
                case 134:
                case 8224:
                    return 102;
                case 135:
                case 8225:
                    return 103;
                case 160:
                    glyph = 128;
                    break;
                case 164:
                    glyph = 132;
                    break;
                case 166:
                    glyph = 134;
                    break;
                case 167:
                    glyph = 135;
                    break;
                case 169:
                    glyph = 137;
                    break;
                case 171:
                    glyph = 139;
                    break;
                case 172:
                    glyph = 140;
                    break;
                case 173:
                    glyph = 141;
                    break;
                case 174:
                    glyph = 142;
                    break;
                case 176:
                    glyph = 144;
                    break;
                case 177:
                    glyph = 145;
                    break;
                case 181:
                    glyph = 149;
                    break;
                case 182:
                    glyph = 150;
                    break;
                case 183:
                    glyph = 151;
                    break;
                case 187:
                    glyph = 155;
                    break;
                case 1025:
                    glyph = 136;
                    break;
                case 1026:
                    glyph = 96;
                    break;
                case 1027:
                    glyph = 97;
                    break;
                case 1028:
                    glyph = 138;
                    break;
                case 1029:
                    glyph = 157;
                    break;
                case 1030:
                    glyph = 146;
                    break;
                case 1031:
                    glyph = 143;
                    break;
                case 1032:
                    glyph = 131;
                    break;
                case 1033:
                    glyph = 106;
                    break;
                case 1034:
                    glyph = 108;
                    break;
                case 1035:
                    glyph = 110;
                    break;
                case 1036:
                    glyph = 109;
                    break;
                case 1038:
                    glyph = 129;
                    break;
                case 1039:
                    glyph = 111;
                    break;
                case 1105:
                    glyph = 152;
                    break;
                case 1106:
                    glyph = 112;
                    break;
                case 1107:
                    glyph = 99;
                    break;
                case 1108:
                    glyph = 154;
                    break;
                case 1109:
                    glyph = 158;
                    break;
                case 1110:
                    glyph = 147;
                    break;
                case 1111:
                    glyph = 159;
                    break;
                case 1112:
                    glyph = 156;
                    break;
                case 1113:
                    glyph = 122;
                    break;
                case 1114:
                    glyph = 124;
                    break;
                case 1115:
                    glyph = 126;
                    break;
                case 1116:
                    glyph = 125;
                    break;
                case 1118:
                    glyph = 130;
                    break;
                case 1119:
                    glyph = 127;
                    break;
                case 1168:
                    glyph = 133;
                    break;
                case 1169:
                    glyph = 148;
                    break;
                case 8211:
                    break;
                case 8212:
                    glyph = 119;
                    break;
                case 8216:
                    glyph = 113;
                    break;
                case 8217:
                    glyph = 114;
                    break;
                case 8218:
                    glyph = 98;
                    break;
                case 8220:
                    glyph = 115;
                    break;
                case 8221:
                    glyph = 116;
                    break;
                case 8222:
                    glyph = 100;
                    break;
                case 8226:
                    glyph = 117;
                    break;
                case 8230:
                    glyph = 101;
                    break;
                case 8240:
                    glyph = 105;
                    break;
                case 8249:
                    glyph = 107;
                    break;
                case 8250:
                    glyph = 123;
                    break;
                case 8364:
                    glyph = 104;
                    break;
                case 8470:
                    glyph = 153;
                    break;
                case 8482:
                    glyph = 121;
                    break;
                default:
                    glyph = 95;
                    break;
            }
            return glyph;
        } else {
            return i - 32;
        }
    }

    /**
     * Sums advance plus spacing over every character, so the result equals the total of
     * charAdvance for each one. An empty string gives 0, and an index past the advances falls back
     * to glyph 120.
     */
    public final int measure(String str) {
        int length = str.length();
        int i = 0;
        int width = 0;
        while (i < length) {
            int index = mapChar(str.charAt(i));
            if (index >= this.advances.length) {
                index = 120;
            }
            byte advance = this.advances[index];
            int gap = this.spacing;
            i++;
            width += advance + gap;
        }
        return width;
    }

    /**
     * Draws one glyph with its top-left corner at x, y, in the colour chosen by the last
     * selectPage, and returns the same width as charAdvance. Glyph 0 is not drawn but still
     * returns its width.
     */
    public final int drawChar(Graphics graphics, int ch, int x, int y) {
        int index = mapChar(ch);
        if (index != 0) {
            if (index >= this.advances.length) {
                index = 120;
            }
            // The row image for this colour is built on first use and stays cached in the slot's
            // frames until selectPage reuses the slot.
            int page = this.glyphPage[index];
            if (this.currentPage.frames[page] == null) {
                int size = this.glyphHeight * this.imageWidth;
                // Rows are stacked glyphHeight pixels apart, so row 2 starts at 2 times
                // glyphHeight times imageWidth in pixelIndex.
                int offset = size * page;
                for (int k = 0; k < size; k++) {
                    // Each grey level is looked up among the slot's eight shades.
                    glyphBuffer[k] = this.currentPage.pixels[this.pixelIndex[offset + k]];
                }
                this.currentPage.frames[page] = UiPainter.createImageFromArgb(glyphBuffer, this.imageWidth, this.glyphHeight, true);
            }
            // Only the glyph's own columns are copied from the row image, with no transform.
            graphics.drawRegion(this.currentPage.frames[page], this.glyphX[index], 0, this.advances[index], this.glyphHeight, 0, x, y, 0);
        }
        return this.advances[index] + this.spacing;
    }

    /**
     * Same sum as measure, taken over chars[offset] up to chars[offset + count - 1]; a count of 0
     * gives 0.
     */
    public final int measureChars(char[] chars, int offset, int count) {
        int width = 0;
        int end = offset + count;
        while (offset < end) {
            int index = mapChar(chars[offset]);
            if (index >= this.advances.length) {
                index = 120;
            }
            byte advance = this.advances[index];
            int gap = this.spacing;
            offset++;
            width += advance + gap;
        }
        return width;
    }

    /**
     * Picks or builds the colour slot that drawChar uses. The current slot is kept when its colour
     * matches. Otherwise a slot already holding this colour is reused, and failing that, the next
     * slot in round-robin order is wiped and given the colour.
     */
    public final void selectPage(int color) {
        if (this.currentPage == null || this.currentPage.frames == null || this.currentPage.index != color) {
            for (int k = 0; k < this.pageSlots; k++) {
                if (color == this.pages[k].index && this.pages[k].frames != null) {
                    this.currentPage = this.pages[k];
                    return;
                }
            }
            // Because pageIndex starts at 0, the first replacement takes slot 1; with 4 slots the
            // order is 1, 2, 3, 0.
            this.pageIndex = (this.pageIndex + 1) % this.pageSlots;
            this.currentPage = this.pages[this.pageIndex];
            // A fresh frames array drops the row images cached for the slot's previous colour.
            this.currentPage.frames = new Image[this.pageCount];
            if (glyphBuffer == null || glyphBuffer.length < this.imageWidth * this.glyphHeight) {
                glyphBuffer = new int[(this.imageWidth * this.glyphHeight)];
            }
            this.currentPage.index = color;
            this.currentPage.pixels = new int[8];
            for (int k = 0; k < 8; k++) {
                // Each shade is the level's alpha over the colour's low 24 bits; alpha 255 with
                // 0x336699 gives 0xFF336699.
                this.currentPage.pixels[k] = (this.levelAlpha[k] << 24) | (16777215 & color);
            }
        }
    }

    /**
     * Width that one character takes, advance plus spacing, with the same fallback to glyph 120 as
     * measure.
     */
    public final int charAdvance(int ch) {
        int index = mapChar(ch);
        if (index >= this.advances.length) {
            index = 120;
        }
        return this.advances[index] + this.spacing;
    }
}
