import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page cache in a root of its own: store, the saved-pages list, open, delete, eviction, the index on disk. */
public class CacheManagerTest {

    private static final String ROOT = "cmtest" + System.nanoTime() + "/";
    private static final File ROOT_DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + ROOT);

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
        savedFolder = Browser.lastServerName;
        savedSlot = Browser.bannerSlot;
        savedSize = Browser.cacheSizeLimit;
        savedCount = Browser.cacheEntryLimit;
        Browser.lastServerName = ROOT + "cache/";
        Browser.cacheEntryLimit = 100;
        Browser.cacheSizeLimit = 1024;
        Browser.bannerSlot = 1;
        CacheManager.instance = new CacheManager(-1);
        idle();
    }

    @After
    public void restore() {
        for (int i = WindowStack.stacks.length; --i >= 0; ) {
            BrowserWindow w = WindowStack.getFirstWindow(i);
            if (w != null && w.page.kind == 53394) {
                Browser.instance.closeTab(w);
            }
        }
        CacheManager.instance = savedInstance;
        Browser.lastServerName = savedFolder;
        Browser.bannerSlot = savedSlot;
        Browser.cacheSizeLimit = savedSize;
        Browser.cacheEntryLimit = savedCount;
        delete(ROOT_DIR);
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    private static void idle() throws InterruptedException {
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

    private static String addresses() {
        StringBuffer sb = new StringBuffer();
        Vector v = CacheManager.instance.getEntries();
        for (int i = 0; i < v.size(); i++) {
            sb.append(((Object[]) v.elementAt(i))[1]).append(' ');
        }
        return sb.toString().trim();
    }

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
        assertEquals("B", ((Object[]) CacheManager.instance.getEntries().elementAt(1))[4]);
        // by count: a third page drops the oldest
        Browser.cacheEntryLimit = 2;
        store("http://c.example/", "C", "gamma");
        assertEquals("http://b.example/ http://c.example/", addresses());
        assertEquals(2, cacheFiles());
        // by size: pages of about 3 KB each in a cache of 4 KB
        Browser.cacheEntryLimit = 100;
        Browser.bannerSlot = 0;
        Browser.cacheSizeLimit = 4;
        StringBuffer kb = new StringBuffer();
        while (kb.length() < 3000) {
            kb.append("0123456789");
        }
        store("http://d.example/", "D", kb.toString());
        store("http://e.example/", "E", kb.toString());
        assertEquals("http://e.example/", addresses());
        assertEquals(1, cacheFiles());
    }

    @Test
    public void aSavedPageIsListedOpensAgainAndIsDeleted() throws Exception {
        File file = new File(ROOT_DIR, "page.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("Saved page\nbody\n".getBytes("UTF-8"));
        out.close();
        String url = "file:///" + ROOT + "page.txt";
        BrowserWindow w = WindowStack.findWindowInCurrent(1);
        w.show(new Page(url, "Saved page", new Vector()));
        assertTrue(CacheManager.savePage(w));
        idle();
        assertEquals(url, addresses());

        Browser.instance.handleCommand(12358, null);
        BrowserWindow tab = Browser.instance.activeWindow;
        assertEquals(53394, tab.page.kind);
        assertEquals("Saved page", ((Object[]) tab.page.links.elementAt(1))[1]);

        tab.page.focusOffset = 1;
        ItemListScreen.command(53395, tab);
        BrowserWindow shown = WindowStack.findWindowInCurrent(1);
        for (int i = 0; i < 100 && !url.equals(shown.page.url); i++) {
            Thread.sleep(20);
            shown = WindowStack.findWindowInCurrent(1);
        }
        assertEquals(url, shown.page.url);

        Browser.instance.handleCommand(12358, null);
        tab = Browser.instance.activeWindow;
        tab.page.focusOffset = 1;
        ItemListScreen.command(53465, tab);
        assertEquals("", addresses());
        assertEquals(0, cacheFiles());
    }
}
