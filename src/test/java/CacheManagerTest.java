/*
 * Exercises the browser's page cache in a folder of the emulator filesystem whose name carries a
 * nanoTime stamp, so each run starts with no cache files. ownCache saves the static cache settings
 * and the shared CacheManager.instance, then installs a fresh manager over that folder. restore
 * closes any open window of the saved-pages list kind, puts the saved state back and deletes the
 * folder. Storing runs on the manager's worker, so every step that changes the cache is followed
 * by idle(). The tests check results through getEntries and by counting the .omc files on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page cache in a root of its own: store, the saved-pages list, open, delete, eviction, the index on disk. */
public class CacheManagerTest {

    /**
     * ROOT is the folder as the emulator's file URLs name it, and ROOT_DIR is the same folder seen
     * from the host under user.home, so tests can list and delete its files directly.
     */
    private static final String ROOT = "cmtest" + System.nanoTime() + "/";
    private static final File ROOT_DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + ROOT);

    /**
     * The shared manager and the static Browser cache settings that each test overwrites, kept
     * here so restore can put them back.
     */
    private CacheManager savedInstance;
    private String savedFolder;
    private int savedSlot, savedSize, savedCount;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void ownCache() throws Exception {
        ROOT_DIR.mkdirs();
        savedInstance = CacheManager.instance;
        savedFolder = Browser.cacheFolder;
        savedSlot = Browser.cachePurgeMode;
        savedSize = Browser.cacheSizeLimit;
        savedCount = Browser.cacheEntryLimit;
        // The cache folder and limits must be set before the manager is built, since the new
        // manager is created over whatever these statics hold; the by-size case below treats
        // cacheSizeLimit as kilobytes.
        Browser.cacheFolder = ROOT + "cache/";
        Browser.cacheEntryLimit = 100;
        Browser.cacheSizeLimit = 1024;
        Browser.cachePurgeMode = 1;
        // idle() waits for whatever work the new manager starts, such as reading an existing index
        // (see the round trip below).
        CacheManager.instance = new CacheManager(-1);
        idle();
    }

    @After
    public void restore() {
        // Each window stack is checked from the last down, and a first window showing the list
        // kind opened by the tests is closed so it does not carry into the next test.
        for (int i = WindowStack.stacks.length; --i >= 0; ) {
            BrowserWindow w = WindowStack.getFirstWindow(i);
            if (w != null && w.page.kind == 53394) {
                Browser.instance.closeTab(w);
            }
        }
        CacheManager.instance = savedInstance;
        Browser.cacheFolder = savedFolder;
        Browser.cachePurgeMode = savedSlot;
        Browser.cacheSizeLimit = savedSize;
        Browser.cacheEntryLimit = savedCount;
        // The root goes last, after the previous manager is back, taking this test's cache files
        // and index with it.
        delete(ROOT_DIR);
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    private static void idle() throws InterruptedException {
        // Polls at most 200 times, 20 ms apart (about 4 s); the assertion then fails the test
        // rather than let it continue while the worker is still busy.
        for (int i = 0; i < 200 && !CacheManager.isIdle(); i++) {
            Thread.sleep(20);
        }
        assertTrue(CacheManager.isIdle());
    }

    /** Stores a page of address url (with body lines of text) and waits for the worker. */
    private static void store(String url, String title, String text) throws Exception {
        Vector lines = new Vector();
        lines.addElement(text);
        Page p = new Page(url, title, lines);
        CacheManager.instance.requestStore(p);
        idle();
        Thread.sleep(5);
    }

    /**
     * Joins field [1] of each entry array in getEntries order, which the first test shows is
     * oldest first.
     */
    private static String addresses() {
        StringBuffer sb = new StringBuffer();
        Vector v = CacheManager.instance.getEntries();
        for (int i = 0; i < v.size(); i++) {
            sb.append(((Object[]) v.elementAt(i))[1]).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Only names ending in .omc are counted, so other files in the cache folder do not change the
     * result; list returns null when the folder is missing, giving 0.
     */
    private static int cacheFiles() {
        String[] names = new File(ROOT_DIR, "cache").list();
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(".omc")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void storeEvictAndIndexRoundTrip() throws Exception {
        store("http://a.example/", "A", "alpha");
        store("http://b.example/", "B", "beta");
        assertEquals("http://a.example/ http://b.example/", addresses());
        assertEquals(2, cacheFiles());
        assertNotNull(CacheManager.instance.fetchEntry("http://b.example/", null, false));
        // a new manager reads the same index back from the file
        CacheManager.instance = new CacheManager(-1);
        idle();
        assertEquals("http://a.example/ http://b.example/", addresses());
        // Field [4] of an entry holds the page title, read back from the index by the new manager.
        assertEquals("B", ((Object[]) CacheManager.instance.getEntries().elementAt(1))[4]);
        // by count: a third page drops the oldest
        Browser.cacheEntryLimit = 2;
        store("http://c.example/", "C", "gamma");
        assertEquals("http://b.example/ http://c.example/", addresses());
        assertEquals(2, cacheFiles());
        // by size: pages of about 3 KB each in a cache of 4 KB
        Browser.cacheEntryLimit = 100;
        Browser.cachePurgeMode = 0;
        Browser.cacheSizeLimit = 4;
        StringBuffer kb = new StringBuffer();
        // 300 repetitions of ten digits give a body of exactly 3000 characters.
        while (kb.length() < 3000) {
            kb.append("0123456789");
        }
        store("http://d.example/", "D", kb.toString());
        store("http://e.example/", "E", kb.toString());
        assertEquals("http://e.example/", addresses());
        assertEquals(1, cacheFiles());
    }

    @Test
    public void savedPagesAreListedOpenFromTheCacheAndAreDeletedByTheirMenu() throws Exception {
        BrowserWindow w = WindowStack.findWindowInCurrent(1);
        String[] names = {"one", "two"};
        for (int i = 0; i < names.length; i++) {
            Vector lines = new Vector();
            lines.addElement("Page " + names[i]);
            lines.addElement("body " + names[i]);
            w.show(new Page("file:///" + ROOT + names[i] + ".txt", "Page " + names[i], lines));
            assertTrue(CacheManager.savePage(w));
            idle();
        }
        // Showing the start page moves the window off the saved pages, so opening a row below must
        // load the page again.
        w.show(Browser.startPage());

        // This command opens a window whose page has the kind that restore looks for when it
        // closes leftover lists.
        Browser.instance.handleCommand(12358, null);
        BrowserWindow list = Browser.instance.activeWindow;
        assertEquals(53394, list.page.kind);
        assertEquals("Page two", ((Object[]) list.page.links.elementAt(3))[1]);
        // no file has the address: the page opens from the cache
        list.page.focusIndex = 1;
        Emulator.onEventThread(() -> list.page.activateFocus(false));
        Page shown = WindowStack.findWindowInCurrent(1).page;
        assertEquals("file:///" + ROOT + "one.txt", shown.url);
        assertEquals("body one", shown.lines.elementAt(1));

        // the list's menu: Mark all marks every row, Delete deletes them and their files
        Browser.instance.handleCommand(12358, null);
        BrowserWindow again = Browser.instance.activeWindow;
        // The key event on the event thread opens the list's menu on top; following the menu
        // item's command link then marks rows.
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        assertEquals(41224, WindowStack.getTopWindow().page.kind);
        Browser.openLink(Browser.command(12375), WindowStack.getTopWindow());
        int marks = 0;
        // A row counts as marked when int field 6 of the int[] at element field [2] equals 2; both
        // saved rows must be marked.
        for (int i = 0; i < again.page.elements.size(); i++) {
            marks += ((int[]) ((Object[]) again.page.elements.elementAt(i))[2])[6] == 2 ? 1 : 0;
        }
        assertEquals(2, marks);
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        // After opening the menu again, following the dialog: link empties the cache entries,
        // removes both .omc files and leaves the list with no links.
        Browser.openLink("dialog:" + Browser.command(8206), WindowStack.getTopWindow());
        assertEquals("", addresses());
        assertEquals(0, cacheFiles());
        assertTrue(Browser.instance.activeWindow.page.links.isEmpty());
    }

    @Test
    public void theSavedPagesAreListedInTheSortOrderChosenFromTheirMenu() throws Exception {
        // stored oldest first; the bodies make b the smallest file and c the largest
        store("file:///" + ROOT + "b.txt", "Cherry", "x");
        store("file:///" + ROOT + "c.txt", "Apple", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        store("file:///" + ROOT + "a.txt", "Banana", "xxxxxxxxxxxxxxxxxxxxxxxx");
        // Each item sets Browser.sortOrder to its value minus 12367, so these four give 1, 2, 3
        // and 0, paired with the orders on the next line.
        int[] items = {12368, 12369, 12370, 12367};
        String[] orders = {"Banana Cherry Apple", "Cherry Apple Banana", "Cherry Banana Apple", "Apple Banana Cherry"};
        for (int i = 0; i < items.length; i++) {
            Browser.instance.handleCommand(12358, null);
            Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
            // A further menu is opened from the top window, and the chosen item's command link is
            // followed.
            Browser.instance.openMenu(41489, WindowStack.getTopWindow());
            Browser.openLink(Browser.command(items[i]), WindowStack.getTopWindow());
            assertEquals(items[i] - 12367, Browser.sortOrder);
            assertEquals(orders[i], String.join(" ", Browser.pageList));
            // opened again, the list keeps the order
            Browser.instance.closeTab(Browser.instance.activeWindow);
            Browser.instance.handleCommand(12358, null);
            assertEquals(orders[i], String.join(" ", Browser.pageList));
            Browser.instance.closeTab(Browser.instance.activeWindow);
        }
    }
}
