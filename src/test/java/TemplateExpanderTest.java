/*
 * Checks TemplateExpander.generateVariants: each (*0) takes numbers from the ranges and each (*a)
 * or (*A) takes letters from the cells, in the marker's case, giving every combination with the
 * last marker turning fastest. Padding zero-fills numbers to the widest bound. Bad input returns
 * null and shows an error alert on the midlet's display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class TemplateExpanderTest {

    private static String[] expand(String template, String ranges, String cells, boolean padded) {
        return TemplateExpander.generateVariants(template, ranges, cells, padded);
    }

    @Test
    public void everyCombinationInOdometerOrder() {
        // 2 numbers by 3 letters give six variants, the letter turning fastest.
        assertArrayEquals(new String[]{"http://x/1/a", "http://x/1/b", "http://x/1/c", "http://x/2/a", "http://x/2/b", "http://x/2/c"},
                expand("http://x/(*0)/(*a)", "1-2", "a-c", false));
        // With "08-10" padded, every number has two digits; (*A) turns the cell "b" into "B".
        assertArrayEquals(new String[]{"p08B", "p09B", "p10B"}, expand("p(*0)(*A)", "08-10", "b-b", true));
    }

    @Test
    public void paddingTakesTheWidestNumberOfAllRanges() {
        // The bound 10 sets the width to 2, so index 8, the number 9, becomes "09".
        assertEquals("09", expand("(*0)", "1-10", "", true)[8]);
        // The ranges are sorted, giving 1, 9, 10, and 10 sets the width, so the first is "01".
        assertEquals("01", expand("(*0)", "9-10,1-1", "", true)[0]);
    }

    @Test
    public void aFirstCounterWithOneValueStillTurnsTheOthers() {
        // A first counter with a single value must not end the walk before the later counters have
        // turned.
        assertArrayEquals(new String[]{"5/A", "5/B", "5/C"}, expand("(*0)/(*A)", "5-5", "A-C", false));
        assertArrayEquals(new String[]{"5/5/A", "5/5/B"}, expand("(*0)/(*0)/(*A)", "5-5", "A-B", false));
    }

    @Test
    public void aRepeatedSequenceCountsEachOccurrence() {
        // Each (*0) is its own counter: 3 by 3 gives 9 variants.
        String[] v = expand("(*0)_(*0)", "1-3", "", false);
        assertEquals(9, v.length);
        assertEquals("1_1", v[0]);
        assertEquals("1_3", v[2]);
        assertEquals("3_3", v[8]);
        assertArrayEquals(new String[]{"1_1"}, expand("(*0)_(*0)", "1-1", "", false));
        // Three letter counters over "x-y" give 2 × 2 × 2 = 8.
        assertEquals(8, expand("(*a)(*A)(*a)", "", "x-y", false).length);
    }

    @Test
    public void unorderedAndOverlappingRangesGiveEachValueOnceInOrder() {
        // The ranges merge into one sorted list with no repeats: 1, 2, 3, 7, 8.
        assertArrayEquals(new String[]{"p1", "p2", "p3", "p7", "p8"}, expand("p(*0)", "7-8,1-2,2-3", "", false));
        assertArrayEquals(new String[]{"a", "b", "c", "d"}, expand("(*a)", "", "c-d,a-c", false));
    }

    @Test
    public void aTemplateWithoutSequencesShowsTheError() throws Exception {
        // The error path shows an Alert, so the display must exist.
        Emulator.start();
        Display display = Display.getDisplay(Browser.midlet);
        Emulator.showCanvas();
        try {
            // No sequence in the template gives null and alert text 886.
            assertNull(expand("http://x/", "1-2", "", false));
            Displayable d = display.getCurrent();
            assertTrue(d instanceof Alert);
            assertEquals(Browser.text(886), ((Alert) d).getString());
            // An unreadable range "x" gives null and alert text 888.
            assertNull(expand("(*0)", "x", "", false));
            assertEquals(Browser.text(888), ((Alert) display.getCurrent()).getString());
        } finally {
            // The main canvas goes back so later tests do not find the alert current.
            display.setCurrent(Browser.instance);
        }
    }
}
