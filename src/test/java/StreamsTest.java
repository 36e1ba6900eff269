/*
 * Exercises the stream layer: MemoryInputStream seeking, BoundedStream windows with optional zero
 * padding, SeekableFileStream over a FileConnection2 that gives short reads, SplicedStream range
 * replacement stacked in layers and searched, the little-endian helpers in FileStreamUtil, and
 * LineReader's three kinds of line end. Strings go to bytes and back as ISO-8859-1, so each
 * character is one byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** The seekable streams under the archive layer, the little-endian readers and LineReader. */
public class StreamsTest {

    /**
     * ISO-8859-1 maps each character from 0 to 255 to exactly one byte.
     */
    static byte[] b(String s) throws IOException {
        return s.getBytes("ISO-8859-1");
    }

    /**
     * Reads from the current position to the end.
     */
    static String all(SeekableStream in) throws IOException {
        return new String(FileManager.readFully(in), "ISO-8859-1");
    }

    @Test
    public void memoryAndBoundedStreamsSeek() throws Exception {
        MemoryInputStream m = new MemoryInputStream(b("0123456789"));
        // After seek(7) and one read the position is 8, which mark records and reset returns to.
        m.seek(7);
        assertEquals('7', m.read());
        m.mark(0);
        assertEquals("89", all(m));
        assertEquals(-1, m.read());
        m.reset();
        assertEquals(8, m.getPosition());
        // A negative seek is clamped to 0; a seek past the end makes reads return -1.
        m.seek(-3);
        assertEquals(0, m.getPosition());
        m.seek(99);
        assertEquals(-1, m.read(new byte[4], 0, 4));
        // A MemoryInputStream built over a plain InputStream, with both flags false, still reads
        // all of its bytes.
        assertEquals("abc", all(new MemoryInputStream(new ByteArrayInputStream(b("abc")), false, false)));

        // a window 2..5 of the source: seek takes source positions, getPosition is relative
        BoundedStream w = new BoundedStream(new MemoryInputStream(b("0123456789")), 2, 3);
        assertEquals(3, w.getLength());
        assertEquals("234", all(w));
        // Source position 3 is relative position 1 in the window starting at 2.
        w.seek(3);
        assertEquals(1, w.getPosition());
        assertEquals('3', w.read());
        // A seek beyond the window leaves nothing to read.
        w.seek(100);
        assertEquals(-1, w.read());
        // padding adds one zero byte after the window, once
        w = new BoundedStream(new MemoryInputStream(b("0123456789")), 7, -1);
        w.enablePadding();
        byte[] buf = new byte[8];
        // Four bytes come back: the three of the window and the pad.
        assertEquals(4, w.read(buf, 0, 8));
        assertArrayEquals(new byte[] {'7', '8', '9', 0}, java.util.Arrays.copyOf(buf, 4));
        // The pad is given once; the next read is end of stream.
        assertEquals(-1, w.read(buf, 0, 8));
        // A window of 8 and 2 ends exactly at the source's end.
        w = new BoundedStream(new MemoryInputStream(b("0123456789")), 8, 2);
        w.enablePadding();
        assertEquals("89\0", all(w));
        // the pad, not the source's next byte, follows a window inside the source
        w = new BoundedStream(new MemoryInputStream(b("0123456789")), 2, 3);
        w.enablePadding();
        assertEquals(4, w.read(buf, 0, 8));
        assertArrayEquals(new byte[] {'2', '3', '4', 0}, java.util.Arrays.copyOf(buf, 4));
        // The position after the pad is 3, the window's length, so the pad does not count toward
        // it.
        assertEquals(3, w.getPosition());
        // a source ending inside the window: the pad follows its last byte
        w = new BoundedStream(new MemoryInputStream(b("0123456789")), 8, 5);
        w.enablePadding();
        assertEquals("89\0", all(w));
        // The position is 2, the bytes actually read, not the window's length of 5.
        assertEquals(2, w.getPosition());
    }

    @Test
    public void connectionStreamCountsShortReads() throws Exception {
        // a file whose stream gives at most three bytes a read
        final byte[] data = b("0123456789");
        // The proxy answers fileSize with 10; every other method gets a fresh ByteArrayInputStream
        // over the data whose reads are capped at three bytes.
        FileConnection2 f = (FileConnection2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {FileConnection2.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("fileSize")) {
                    return Long.valueOf(data.length);
                }
                return new ByteArrayInputStream(data) {
                    public int read(byte[] buf, int off, int len) {
                        return super.read(buf, off, Math.min(len, 3));
                    }
                };
            }
        });
        SeekableFileStream c = new SeekableFileStream(f);
        // A short read returns 3 and moves the position by only those 3 bytes.
        assertEquals(3, c.read(new byte[8], 0, 8));
        assertEquals(3, c.getPosition());
        // Reading the nine bytes after position 1 takes several capped reads, all joined by
        // readFully.
        c.seek(1);
        assertEquals("123456789", all(c));
    }

    @Test
    public void splicedStreamsReplaceRanges() throws Exception {
        SplicedStream s = new SplicedStream(new MemoryInputStream(b("0123456789")));
        assertEquals("0123456789", all(s));
        assertEquals(-1, s.read(new byte[4], 0, 4));
        assertEquals(10, s.getPosition());
        // Replaces "234", positions 2 up to 5 exclusive, with six bytes; the return value is the
        // length change, 6 - 3 = 3, so the length goes from 10 to 13.
        assertEquals(3, s.splice(b("abcdef"), 2, 5));
        assertEquals(13, s.getLength());
        s.seek(0);
        assertEquals("01abcdef56789", all(s));
        // byte by byte over the three zones, and seeks into each
        StringBuffer one = new StringBuffer();
        s.seek(0);
        for (int c; (c = s.read()) >= 0;) {
            one.append((char) c);
        }
        assertEquals("01abcdef56789", one.toString());
        // In "01abcdef56789", position 4 is 'c', inside the inserted bytes.
        s.seek(4);
        assertEquals('c', s.read());
        // Position 9 is just past "01abcdef5", so "6789" is left.
        s.seek(9);
        assertEquals("6789", all(s));
        s.seek(1);
        byte[] buf = new byte[4];
        // The read starts in the original bytes and runs on into the inserted ones.
        assertEquals(4, s.read(buf, 0, 4));
        assertEquals("1abc", new String(buf, "ISO-8859-1"));
        // a second edit on top: cut "def5" out of the first result
        SplicedStream t = new SplicedStream(s);
        // Removing positions 5 to 9, "def5", of the first result changes the length by -4.
        assertEquals(-4, t.splice(new byte[0], 5, 9));
        assertEquals("01abc6789", all(t));
        assertEquals(s.getRootStream(), t.getRootStream());
        java.util.Vector v = new java.util.Vector();
        // collect gathers the two layers, the inner one, s, first.
        t.collect(v);
        assertEquals(2, v.size());
        assertEquals(s, v.elementAt(0));
        // search finds the four bytes through the splices and keeps the position
        t.seek(1);
        // In "01abc6789", "bc67" starts at 3; the search leaves the position at 1, where it was.
        assertEquals(3, t.search(b("bc67"), 0, 4, 0, -1, null));
        assertEquals(1, t.getPosition());
        assertEquals(-1, t.search(b("bc68"), 0, 4, 0, -1, null));
        // A false start at 1 ("PP") does not hide the match at 2.
        assertEquals(2, new MemoryInputStream(new byte[] {1, 0x50, 0x50, 0x4b, 3, 4}).search(new byte[] {0x50, 0x4b, 3, 4}, 0, 4, 0, -1, null));
        // A pattern cut off by the end of the data is not found.
        assertEquals(-1, new MemoryInputStream(new byte[] {1, 2, 3, 0x50, 0x4b}).search(new byte[] {0x50, 0x4b, 3, 4}, 0, 4, 0, -1, null));
        // With 5 as the fifth argument, the match at 4 is not reported.
        assertEquals(-1, new MemoryInputStream(b("xxxxPK34")).search(b("PK34"), 0, 4, 0, 5, null));
    }

    @Test
    public void littleEndianReadersAndWriters() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The low byte is written first: 0x04030201 gives 01 02 03 04.
        FileStreamUtil.writeIntLE(o, 0x04030201);
        FileStreamUtil.writeIntLE(o, 0xFEDCBA98);
        FileStreamUtil.writeShortLE(o, 0xABCD);
        // Only the low 16 bits are written: 0x12345 gives 45 23.
        FileStreamUtil.writeShortLE(o, 0x12345);
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE, (byte) 0xCD, (byte) 0xAB, 0x45, 0x23}, o.toByteArray());
        ByteArrayInputStream in = new ByteArrayInputStream(o.toByteArray());
        assertEquals(0x04030201, FileStreamUtil.readIntLE(in));
        // The int read back is negative, matching the int literal 0xFEDCBA98.
        assertEquals(0xFEDCBA98, FileStreamUtil.readIntLE(in));
        assertEquals(0xABCD, FileStreamUtil.readShortLE(in));
        // The 0x1 written above 16 bits is gone, leaving 0x2345.
        assertEquals(0x2345, FileStreamUtil.readShortLE(in));
    }

    /** Hands out one character a read, so line ends fall on refill boundaries. */
    static Reader trickle(final String s) {
        // One character per call, whatever len is, so a '\r' and its '\n' arrive in separate
        // reads.
        return new Reader() {
            int at;

            public int read(char[] c, int off, int len) {
                if (at >= s.length()) {
                    return -1;
                }
                c[off] = s.charAt(at++);
                return 1;
            }

            public void close() {
            }
        };
    }

    @Test
    public void lineReaderLineEnds() throws Exception {
        // "mac\r\r" gives "mac" and then an empty line, "\n\n" gives an empty line, and "last" is
        // returned without a line end.
        String text = "unix\ndos\r\nmac\r\rempty before\n\nlast";
        String[] want = {"unix", "dos", "mac", "", "empty before", "", "last"};
        // The first pass reads from a StringReader, the second from the one-character reader.
        for (int k = 0; k < 2; k++) {
            LineReader r = new LineReader(k == 0 ? (Reader) new StringReader(text) : trickle(text));
            for (int i = 0; i < want.length; i++) {
                assertEquals(k + ": line " + i, want[i], r.readLine());
            }
            assertNull(r.readLine());
            r.close();
        }
        // A trailing "\r\n" ends the line and adds no empty line after it.
        LineReader r = new LineReader(new StringReader("a\r\n"));
        assertEquals("a", r.readLine());
        assertNull(r.readLine());
    }
}
