/*
 * Checks the static TextUtils helpers one group per test: date round trips, size units,
 * width-based wrapping, code page and case tables, name ordering, byte and number parsing, and
 * Base64 and hex. Only the wrapping test starts the emulator, because it measures text through
 * Browser.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void dateTimesParseBackToTheSecond() {
        // A whole number of seconds (the last three digits are zero), so formatting with seconds
        // and parsing back can give the value exactly.
        long t = 1700000000000L;
        assertEquals(t, TextUtils.parseDateTime(TextUtils.formatDateTime(t, true)));
        // a date without a time is its midnight
        assertEquals(TextUtils.parseDateTime("01.02.2024 00:00:00"), TextUtils.parseDateTime("01.02.2024"));
        // A month that is not a number makes parseDateTime return 0.
        assertEquals(0, TextUtils.parseDateTime("1.x.2024 10:00"));
    }

    @Test
    public void sizesUseTheirUnit() {
        assertEquals("512" + Browser.text(366), TextUtils.formatSize(512));
        // 1536 is 1.5 × 1024, 5767168 is 5.5 × 1024² and 2L << 30 is 2 × 1024³, so each factor of
        // 1024 moves to the next unit.
        assertEquals("1,50" + Browser.text(367), TextUtils.formatSize(1536));
        assertEquals("5,50" + Browser.text(368), TextUtils.formatSize(5767168));
        assertEquals("2,00" + Browser.text(369), TextUtils.formatSize(2L << 30));
    }

    @Test
    public void wrappedLinesFitTheWidthAndKeepBlankLines() throws Exception {
        Emulator.start();
        char[] text = "\nabcdefghijklmnopqrstuvwxyz".toCharArray();
        // The limit is the measured width of five letters, so the 26 letters need several lines.
        int width = Browser.charsWidthAt(0, text, 1, 5, 1);
        Object[] ranges = TextUtils.wrapTextRanges(text, 0, text.length, 0, width, width, false, 0);
        // The leading newline becomes a range of length zero; each range holds a start and an end
        // offset.
        assertArrayEquals(new int[]{0, 0}, (int[]) ranges[0]);
        int covered = 1;
        for (int i = 1; i < ranges.length; i++) {
            int[] r = (int[]) ranges[i];
            // Each range starts where the last one ended and fits the width, so no character is
            // skipped or repeated.
            assertEquals(covered, r[0]);
            assertTrue(Browser.charsWidthAt(0, text, r[0], r[1] - r[0], 1) <= width);
            covered = r[1];
        }
        assertEquals(text.length, covered);
    }

    @Test
    public void codePagesAndCaseFollowTheirTables() {
        assertEquals('\u2122', TextUtils.decodeCp1251Byte(0x99));
        // A byte with no entry in the table comes back as the character with the same number.
        assertEquals('\u0098', TextUtils.decodeCp1251Byte(0x98));
        assertEquals('\u00e0', TextUtils.toLowerChar('\u00c0'));
        assertEquals('\u0451', TextUtils.toLowerChar('\u0401'));
        assertEquals('\u0436', TextUtils.toLowerChar('\u0416'));
        // ß has no single upper-case character and stays as it is, while ÿ maps to U+0178, outside
        // Latin-1.
        assertEquals('\u00df', TextUtils.toUpperChar('\u00df'));
        assertEquals('\u0178', TextUtils.toUpperChar('\u00ff'));
        assertEquals('\u00c9', TextUtils.toUpperChar('\u00e9'));
    }

    @Test
    public void namesSortByTheirTextWhenOneWordStartsTheOther() {
        // Exactly -1, not just any negative number: the strings first differ at '1' against 'c'.
        assertEquals(-1, TextUtils.compareStrings("ab1", "abc", true));
        String[] names = {"abd.txt", "abc.txt", "ab1.txt"};
        TextUtils.sortStrings(names, 0, names.length, true);
        assertArrayEquals(new String[]{"ab1.txt", "abc.txt", "abd.txt"}, names);
    }

    @Test
    public void bytesBecomeTheirCharactersAndBadNumbersTheFallback() {
        assertEquals("Ab\u00e9", TextUtils.bytesToString(new byte[]{'A', 'b', (byte) 0xE9}));
        assertEquals(7, TextUtils.parseNumberOrHex("", 7));
        assertEquals(7, TextUtils.parseNumberOrHex("0xzz", 7));
        assertEquals(31, TextUtils.parseNumberOrHex("0x1F", 7));
    }

    @Test
    public void base64AndHexRoundTrip() throws Exception {
        byte[] data = {0, 1, 2, (byte) 0xFE, (byte) 0xFF, 'a', 'b'};
        byte[] encoded = TextUtils.base64Encode(data, 0, data.length);
        // Seven bytes: two full groups of three give eight characters, and the last byte gives two
        // more plus two '=' pads.
        assertEquals("AAEC/v9hYg==", new String(encoded));
        assertArrayEquals(data, TextUtils.base64Decode(encoded));
        assertEquals("AB", TextUtils.hexByte(0xAB));
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB}, TextUtils.hexStringToBytes("12ab"));
    }
}
