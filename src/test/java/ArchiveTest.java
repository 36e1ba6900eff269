/*
 * Tests zip archives opened as folders through the program's file layer under the emulator's
 * filesystem. Each test builds a zip with java.util.zip, writes it under a fresh root folder, then
 * lists, reads or edits entries through FileConnection2 paths that run through the archive.
 * Results are checked with java.util.zip's ZipFile and ZipInputStream. The static root, dev and
 * big are shared by all tests, and save closes every cached connection and resets
 * ArchiveContainer.bufferMode after each one. The tests call FileConnectionCache.closeAll before
 * reading an edited archive with java.util.zip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Zip archives opened as folders through FileManager/FileConnectionCache, as the program joins them. */
public class ArchiveTest {

    /**
     * Folder under the emulator's filesystem directory holding every file the tests write; stop
     * deletes it with all its contents.
     */
    private static File root;
    /** The root's device path, e.g. "arctest123/". */
    private static String dev;
    /**
     * Large entry content, filled once in start and compared byte for byte after each read.
     */
    private static final byte[] big = new byte[200000];

    @BeforeClass
    public static void start() throws Exception {
        // Started before anything reaches FileManager or the browser.
        Emulator.start();
        // A fixed seed makes big the same on every run.
        Random r = new Random(3);
        for (int i = 0; i < big.length; i++) {
            // Each byte is one of 'a' to 'h', and each 997th byte (index 0, 997, 1994 and so on)
            // is raised by 9, so 'a' (97) becomes 'j' (106).
            big[i] = (byte) ("abcdefgh".charAt(r.nextInt(8)) + (i % 997 == 0 ? 9 : 0));
        }
        // nanoTime keeps runs apart; the folder's own name then serves as the device root in every
        // path.
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/arctest" + System.nanoTime());
        root.mkdirs();
        dev = root.getName() + "/";
    }

    @After
    public void save() throws Exception {
        // Without this, archive connections cached by one test would still be open in the next.
        FileConnectionCache.closeAll();
        // The read test sets it to 1 on its last pass.
        ArchiveContainer.bufferMode = 0;
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes cached archives before their files and the temp copies are deleted.
        FileConnectionCache.closeAll();
        FileManager.deleteTempFiles();
        deleteTree(root);
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file, so the loop is skipped and only the file is
        // deleted; children go first because a folder must be empty before it can be deleted.
        File[] k = f.listFiles();
        for (int i = 0; k != null && i < k.length; i++) {
            deleteTree(k[i]);
        }
        f.delete();
    }

    static byte[] bytes(String s) throws IOException {
        // ISO-8859-1 maps each char to one byte, so new String(b, "ISO-8859-1") gives the same
        // text back.
        return s.getBytes("ISO-8859-1");
    }

    /** A zip from java.util.zip; names ending in '/' are folders, a leading '=' stores the entry. */
    static byte[] zip(Object[] entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream zo = new ZipOutputStream(bo);
        // entries alternates name and data, so an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 2) {
            String name = (String) entries[i];
            byte[] data = (byte[]) entries[i + 1];
            ZipEntry e = new ZipEntry(name.startsWith("=") ? name.substring(1) : name);
            // ZipOutputStream needs size and CRC before putNextEntry for a stored entry, or it
            // throws; deflated entries get a data descriptor after their data instead.
            if (name.startsWith("=")) {
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                CRC32 c = new CRC32();
                c.update(data);
                e.setCrc(c.getValue());
            }
            zo.putNextEntry(e);
            zo.write(data);
            zo.closeEntry();
        }
        // close writes the central directory and end record; before it, the bytes are not a
        // complete zip.
        zo.close();
        return bo.toByteArray();
    }

    static File write(String name, byte[] data) throws IOException {
        File f = new File(root, name);
        // Replaces any file of that name.
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    static FileConnection2 open(String path, int mode) throws IOException {
        // The tests pass 1 where they only read and 3 where they write.
        return (FileConnection2) FileManager.openPath(null, dev + path, mode);
    }

    static String list(String path) throws IOException {
        FileConnection2 fc = open(path, 1);
        Vector v = new Vector();
        for (Enumeration e = fc.list(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        fc.close();
        String[] a = new String[v.size()];
        v.copyInto(a);
        // Sorted so the result does not depend on listing order; folders keep their trailing
        // slash, as in "dir/".
        Arrays.sort(a);
        return Arrays.asList(a).toString();
    }

    static byte[] read(String path, int mode) throws IOException {
        FileConnection2 fc = open(path, mode);
        InputStream in = fc.openInputStream();
        byte[] b = FileManager.readFully(in);
        in.close();
        fc.close();
        return b;
    }

    /** Every entry name and its content, as java.util.zip reads the central directory and the local records. */
    static TreeMap javaZip(File f) throws IOException {
        TreeMap m = new TreeMap();
        // First pass: entries and contents as the central directory gives them.
        ZipFile zf = new ZipFile(f);
        for (Enumeration e = zf.entries(); e.hasMoreElements();) {
            ZipEntry z = (ZipEntry) e.nextElement();
            m.put(z.getName(), new String(FileManager.readFully(zf.getInputStream(z)), "ISO-8859-1"));
        }
        zf.close();
        // Second pass walks the local records in file order, so a local header that disagrees with
        // the central one shows up as a different content or count.
        ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(f));
        int n = 0;
        for (ZipEntry z; (z = zin.getNextEntry()) != null; n++) {
            // A name found only locally gives m.get null, which fails here.
            assertEquals("local record " + z.getName(), m.get(z.getName()), new String(FileManager.readFully(zin), "ISO-8859-1"));
        }
        zin.close();
        assertEquals("local records", m.size(), n);
        return m;
    }

    @Test
    public void readsStoredDeflatedAndNestedEntries() throws Exception {
        // y/z.bin is stored under a folder that has no entry of its own, so y/ must appear from
        // the name alone.
        byte[] inner = zip(new Object[] {"x.txt", bytes("inner deflated text, inner deflated text"), "=y/z.bin", new byte[] {0, 1, 2, (byte) 255}});
        // inner.zip is stored, so its bytes lie unchanged inside r.zip and can be opened as a
        // nested archive.
        write("r.zip", zip(new Object[] {
            "hello.txt", bytes("Hello, archive!\n"),
            "dir/", new byte[0],
            "=dir/a.txt", bytes("stored bytes"),
            "dir/sub/b.bin", big,
            "=inner.zip", inner,
        }));
        assertEquals("[dir/, hello.txt, inner.zip]", list("r.zip/"));
        assertEquals("[a.txt, sub/]", list("r.zip/dir/"));
        assertEquals("[b.bin]", list("r.zip/dir/sub/"));
        // The listings above leave a connection cached under that path.
        assertTrue(FileConnectionCache.hasCachedPrefix(dev + "r.zip/dir/"));
        // the raw inner.zip is read before it is opened as a folder (see the nested test)
        // mode 1 reads from the image; mode 3 from a temp file, then a memory copy
        for (int pass = 0; pass < 3; pass++) {
            // Pass 0 reads with mode 1; pass 1 with mode 3 and bufferMode 0; pass 2 with mode 3
            // and bufferMode 1.
            int mode = pass == 0 ? 1 : 3;
            ArchiveContainer.bufferMode = pass == 2 ? 1 : 0;
            assertEquals("Hello, archive!\n", new String(read("r.zip/hello.txt", mode), "ISO-8859-1"));
            assertEquals("stored bytes", new String(read("r.zip/dir/a.txt", mode), "ISO-8859-1"));
            assertArrayEquals(big, read("r.zip/dir/sub/b.bin", mode));
            assertArrayEquals(inner, read("r.zip/inner.zip", mode));
            assertEquals("[x.txt, y/]", list("r.zip/inner.zip/"));
            assertEquals("inner deflated text, inner deflated text", new String(read("r.zip/inner.zip/x.txt", mode), "ISO-8859-1"));
            assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, read("r.zip/inner.zip/y/z.bin", mode));
            // Each pass opens the archives anew under its own settings.
            FileConnectionCache.closeAll();
        }
        FileConnection2 fc = open("r.zip/dir/sub/b.bin", 1);
        assertTrue(fc.exists() && !fc.isDirectory());
        assertEquals(big.length, fc.fileSize());
        // The entry was zipped moments ago, so its DOS time, in local time and 2-second steps,
        // must be within ten minutes of now.
        assertTrue(Math.abs(fc.lastModified() - System.currentTimeMillis()) < 10 * 60000);
        fc.close();
        // A missing entry gives a connection whose exists is false, not an exception.
        assertFalse(open("r.zip/nothing.txt", 1).exists());
        assertTrue(open("r.zip/dir/", 1).isDirectory());
    }

    @Test
    public void changesAreSavedAndReadBackByJavaZip() throws Exception {
        File f = write("w.zip", zip(new Object[] {
            "hello.txt", bytes("Hello, archive!\n"),
            "=dir/a.txt", bytes("stored bytes"),
            "dir/old.txt", bytes("old content that is longer than the new one"),
            "dir/sub/b.bin", big,
        }));
        FileConnection2 nf = open("w.zip/dir/new.txt", 3);
        assertFalse(nf.exists());
        nf.create();
        OutputStream out = nf.openOutputStream();
        out.write(bytes("new entry text"));
        out.close();
        nf.close();
        // The old content is longer, so it is cut to nothing first; the entry then holds exactly
        // "replaced".
        FileConnection2 rf = open("w.zip/dir/old.txt", 3);
        rf.truncate(0);
        out = rf.openOutputStream();
        out.write(bytes("replaced"));
        out.close();
        rf.close();
        assertTrue(open("w.zip/hello.txt", 3).rename("greeting.txt"));
        open("w.zip/dir/a.txt", 3).delete();
        assertEquals("[dir/, greeting.txt]", list("w.zip/"));
        assertEquals("[new.txt, old.txt, sub/]", list("w.zip/dir/"));
        // Writes the edits to w.zip before java.util.zip reads it.
        FileConnectionCache.closeAll();

        TreeMap m = javaZip(f);
        // files leaves out folder entries, which the archive may or may not hold.
        assertEquals("[dir/new.txt, dir/old.txt, dir/sub/b.bin, greeting.txt]", files(m));
        assertEquals("Hello, archive!\n", m.get("greeting.txt"));
        assertEquals("new entry text", m.get("dir/new.txt"));
        assertEquals("replaced", m.get("dir/old.txt"));
        assertEquals(new String(big, "ISO-8859-1"), m.get("dir/sub/b.bin"));
        // and the program reads its own result
        assertEquals("replaced", new String(read("w.zip/dir/old.txt", 1), "ISO-8859-1"));
        FileConnectionCache.closeAll();

        // small edits near the end are written back in place: a longer name, a delete
        assertTrue(open("w.zip/greeting.txt", 3).rename("a-much-longer-greeting-name.txt"));
        open("w.zip/dir/new.txt", 3).delete();
        FileConnectionCache.closeAll();
        m = javaZip(f);
        assertEquals("[a-much-longer-greeting-name.txt, dir/old.txt, dir/sub/b.bin]", files(m));
        assertEquals("Hello, archive!\n", m.get("a-much-longer-greeting-name.txt"));
    }

    /** The file names of a javaZip map, folders left out. */
    static String files(TreeMap m) {
        // TreeMap keys come sorted, and Vector.toString gives the "[a, b]" form the asserts
        // compare.
        Vector v = new Vector();
        for (java.util.Iterator i = m.keySet().iterator(); i.hasNext();) {
            String k = (String) i.next();
            if (!k.endsWith("/")) {
                v.addElement(k);
            }
        }
        return v.toString();
    }

    @Test
    public void changesInsideANestedArchive() throws Exception {
        File f = write("n.zip", zip(new Object[] {
            "top.txt", bytes("top"),
            "=inner.zip", zip(new Object[] {"x.txt", bytes("inner x"), "y.txt", bytes("inner y")}),
        }));
        FileConnection2 nf = open("n.zip/inner.zip/added.txt", 3);
        nf.create();
        OutputStream out = nf.openOutputStream();
        out.write(bytes("added inside"));
        out.close();
        nf.close();
        // Both edits are inside inner.zip, so the outer archive must be rewritten with a changed
        // inner.zip.
        open("n.zip/inner.zip/y.txt", 3).delete();
        FileConnectionCache.closeAll();
        TreeMap m = javaZip(f);
        assertEquals("[inner.zip, top.txt]", m.keySet().toString());
        // The inner archive's bytes come back exactly through ISO-8859-1, so they are written as a
        // file of their own for javaZip.
        File in = write("inner-out.zip", bytes((String) m.get("inner.zip")));
        m = javaZip(in);
        assertEquals("[added.txt, x.txt]", m.keySet().toString());
        assertEquals("added inside", m.get("added.txt"));
        assertEquals("inner x", m.get("x.txt"));
    }

    /** Runs a command of the directory view on the row whose link is target, and answers its text box with text. */
    static void fileCommand(BrowserWindow w, int cmd, String target, String text) throws Exception {
        // No break: the last matching row is focused, and with no match the focus stays where it
        // was.
        for (int i = 0; i < w.page.links.size(); i++) {
            if (target.equals(((Object[]) w.page.links.elementAt(i))[0])) {
                w.page.focusIndex = i;
            }
        }
        Browser.instance.handleCommand(cmd, w);
        answerBox(text);
    }

    /** Answers the native text box the program shows with text, and OK. */
    static void answerBox(String text) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Browser.midlet);
        // Polls up to 100 times 20 ms, about 2 seconds; if no box shows up, the cast or setString
        // below fails the test.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof InputBox); i++) {
            Thread.sleep(20);
        }
        InputBox box = (InputBox) display.getCurrent();
        box.setString(text);
        box.commandAction(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), box);
        // the box hands the screen back to the main canvas on the event thread
        Emulator.onEventThread(() -> { });
    }

    @Test
    public void theDirectoryViewMakesFoldersAndRenamesEntriesAndArchives() throws Exception {
        write("v.zip", zip(new Object[] {"a.txt", bytes("aaa"), "sub/inner.txt", bytes("in"), "sub/deep/x.txt", bytes("x")}));
        BrowserWindow w = WindowStack.getTopWindow();
        Browser.openDirectory(dev, w);
        // Command 12332 with the name "made" creates a folder in the root, as the next assert
        // checks.
        fileCommand(w, 12332, "", "made");
        assertTrue(new File(root, "made").isDirectory());
        // Command 12330 on the archive's row renames v.zip itself to w.zip.
        fileCommand(w, 12330, "file:///" + dev + "v.zip/", "w.zip");
        assertTrue(new File(root, "w.zip").isFile());
        // Opens the renamed archive as a folder so the next commands act on its entries.
        Browser.openLink("file:///" + dev + "w.zip/", w);
        fileCommand(w, 12330, "file:///" + dev + "w.zip/a.txt", "b.txt");
        // a folder inside the archive takes its entries along; a folder without a name is not made
        fileCommand(w, 12330, "file:///" + dev + "w.zip/sub/", "sub2");
        fileCommand(w, 12332, "", "");
        assertEquals("[b.txt, sub2/]", list("w.zip/"));
        // the folders are steps of the history
        Browser.instance.goBack(w);
        assertEquals("file:///" + dev, w.page.url);
        FileConnectionCache.closeAll();
        // javaZip keeps every entry name, so this map shows the archive holds no folder entries:
        // sub2/ exists only as the prefix of its two entries.
        assertEquals("{b.txt=aaa, sub2/deep/x.txt=x, sub2/inner.txt=in}", javaZip(new File(root, "w.zip")).toString());
        // Puts the main canvas back for the next test.
        Emulator.showCanvas();
    }

    @Test
    public void damagedCentralDirectoryIsRepairedFromLocalHeaders() throws Exception {
        File f = write("d.zip", zip(new Object[] {
            "hello.txt", bytes("Hello, archive!\n"),
            "=dir/a.txt", bytes("stored bytes"),
            "dir/b.bin", big,
        }));
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // With no zip comment the end record is the last 22 bytes, so cutting 10 leaves it
        // unreadable and the listing must come from the local headers.
        raf.setLength(raf.length() - 10);
        raf.close();
        assertEquals("[dir/, hello.txt]", list("d.zip/"));
        assertEquals("Hello, archive!\n", new String(read("d.zip/hello.txt", 1), "ISO-8859-1"));
        assertEquals("stored bytes", new String(read("d.zip/dir/a.txt", 1), "ISO-8859-1"));
        // b.bin was deflated by ZipOutputStream, so its local header has flag bit 3 and zero
        // sizes; reading it needs the sizes found again from its data descriptor.
        assertArrayEquals(big, read("d.zip/dir/b.bin", 1));
        FileConnectionCache.closeAll();
        // The test expects java.util.zip to read the file after closeAll, so closing wrote a
        // complete central directory again.
        TreeMap m = javaZip(f);
        assertEquals("[dir/a.txt, dir/b.bin, hello.txt]", files(m));
    }

    @Test
    public void aFreshlyOpenedArchiveAnswersBeforeAnyLookup() throws Exception {
        write("f.zip", zip(new Object[] {"dir/a.txt", bytes("aaa"), "dir/sub/b.txt", bytes("bb")}));
        // A first open and close, then new instances, each tested before any other lookup.
        fresh("f.zip").close();
        ZipArchive a = fresh("f.zip");
        // The zip holds only dir/a.txt and dir/sub/b.txt, yet dir/ must be found as an entry.
        assertTrue(a.getEntry("dir/") != null);
        a.close();
        a = fresh("f.zip");
        // With the flag true the size counts the sub-folder too: "aaa" 3 plus "bb" 2 gives 5.
        assertEquals(5, a.directorySize("dir/", true));
        // a folder given without its trailing slash
        assertEquals(2, Collections.list(a.list("dir")).size());
        a.close();
    }

    static ZipArchive fresh(String name) throws IOException {
        // Opened directly, not through FileConnectionCache.
        ZipArchive a = new ZipArchive();
        a.open(dev + name, false);
        return a;
    }

    @Test
    public void theEndRecordIsReadFromAStreamThatSkipsShort() throws Exception {
        byte[] z = zip(new Object[] {"a.txt", bytes("aaa"), "b.txt", bytes("bb")});
        ZipEndRecord end = new ZipEndRecord();
        // The stream covers just the final 22 bytes, and an 8-byte buffer makes reads and skips
        // return fewer bytes than asked.
        assertTrue(end.readFrom(new BufferedInputStream(new ByteArrayInputStream(z, z.length - 22, 22), 8)));
        assertEquals(2, end.entryCount);
        // No comment and nothing between the directory and the end record, so the directory ends
        // where the record begins.
        assertEquals(z.length - 22, end.centralDirOffset + end.centralDirSize);
    }

    @Test
    public void memoryAndTempFiles() throws Exception {
        // a memory file: written, read, overwritten at an offset, truncated
        MemoryFileConnection mem = new MemoryFileConnection(dev + "x", 10, 0);
        OutputStream out = mem.openOutputStream();
        out.write(big, 0, 5000);
        out.close();
        assertEquals(5000, mem.fileSize());
        InputStream in = mem.openInputStream();
        byte[] got = FileManager.readFully(in);
        in.close();
        assertArrayEquals(Arrays.copyOf(big, 5000), got);
        // Four bytes at 4998 overwrite two and extend the file to 5002; truncating to 5001 drops
        // the last, leaving 1 at 4998 and 3 at 5000.
        out = mem.openOutputStreamAt(4998);
        out.write(new byte[] {1, 2, 3, 4});
        out.close();
        mem.truncate(5001);
        in = mem.openInputStream();
        got = FileManager.readFully(in);
        in.close();
        assertEquals(5001, got.length);
        assertEquals(1, got[4998]);
        assertEquals(3, got[5000]);
        mem.close();
        // After close, opening a stream must throw IOException; if it does not, the assert fails.
        try {
            mem.openInputStream();
            assertTrue("closed memory file opens", false);
        } catch (IOException expected) {
        }

        // a temp file through FileConnection2; mode-3 archive reads leave temp copies too
        String tmp = FileManager.newTempPath(dev + "t.txt", false);
        // Temp paths lie in the folder of the given path, named "~…" and ending in ".tmp".
        assertTrue(tmp.startsWith(dev + "~") && tmp.endsWith(".tmp"));
        FileConnection2 tc = (FileConnection2) FileManager.openPath(null, tmp);
        tc.create();
        out = tc.openOutputStream();
        out.write(bytes("temporary"));
        out.close();
        tc.close();
        assertEquals("temporary", new String(FileManager.readFully(((FileConnection2) FileManager.openPath(null, tmp, 1)).openInputStream()), "ISO-8859-1"));
        write("t.zip", zip(new Object[] {"a.txt", bytes("aaa")}));
        ArchiveContainer.bufferMode = 0;
        Thread.sleep(2);
        // A mode 3 read copies the entry to a temp file, so with the one made above there are at
        // least two.
        assertEquals("aaa", new String(read("t.zip/a.txt", 3), "ISO-8859-1"));
        assertTrue(Arrays.asList(root.list()).toString(), tmpCount() >= 2);
        // Shutdown deletes every temp file in the root, as the count of 0 checks.
        Browser.shutdown();
        assertEquals(Arrays.asList(root.list()).toString(), 0, tmpCount());
    }

    static int tmpCount() {
        int n = 0;
        String[] k = root.list();
        for (int i = 0; i < k.length; i++) {
            if (k[i].startsWith("~") && k[i].endsWith(".tmp")) {
                n++;
            }
        }
        return n;
    }
}
