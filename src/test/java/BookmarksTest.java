/*
 * Tests the bookmark page, speed dials and search engines the way the menus drive them: commands
 * go through Browser.bookmarkCommand or handleCommand, and the text boxes they show are answered
 * from the test thread. answer waits for the box, then for the event thread and for the worker
 * that a finished entry starts, so the asserts see the lists and the pages already laid out again.
 * page clears Browser.currentList, speedDials and searchEngines and shows the bookmark page, so
 * each test starts empty. The lists are checked both in memory and through Browser.loadRecords,
 * which reads them back from storage. The last test exports them to an HTML file with
 * startTransfer and imports it again, once replacing and once merging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bookmark page and its commands, as Browser.handleCommand calls them, and the HTML export and import. */
public class BookmarksTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // A list already loaded in this JVM is kept and not loaded again.
        if (Browser.currentList == null) {
            Browser.loadBookmarks();
        }
    }

    /** The import's summary box is closed: the main canvas is shown again. */
    @After
    public void showMain() throws Exception {
        // Also covers tests that leave an alert or a box on screen.
        Emulator.showCanvas();
    }

    private static BrowserWindow page() {
        // Clears the bookmarks and puts back the root folder entry.
        Browser.currentList.records.removeAllElements();
        Browser.currentList.putCached("/", true, -1);
        Browser.speedDials.removeAllElements();
        // Refills the speed dials with 9 unset slots, the count the restart check expects.
        Browser.fillSpeedDials(9);
        Browser.searchEngines.removeAllElements();
        BrowserWindow w = WindowStack.getTopWindow();
        // 45056 opens the bookmark page; its page kind has the same value.
        assertTrue(Browser.bookmarkCommand(45056, w));
        assertEquals(45056, w.page.kind);
        return w;
    }

    /** Answers the text box that is shown with text and OK. */
    static void answer(String text) throws Exception {
        // Gives the command time to show its box before polling starts.
        Thread.sleep(100);
        Displayable d = Display.getDisplay(Browser.midlet).getCurrent();
        // the box is shown by the event thread
        for (int i = 0; i < 100 && !(d instanceof InputBox); i++) {
            Thread.sleep(20);
            d = Display.getDisplay(Browser.midlet).getCurrent();
        }
        assertTrue(String.valueOf(d), d instanceof InputBox);
        // Remembered so the wait below can tell a newly started worker from the one before.
        WorkerThread before = WorkerThread.current;
        ((InputBox) d).setString(text);
        ((InputBox) d).commandAction(new Command("OK", Command.OK, 1), d);
        // what the box hands on to the event thread (the next box, or the canvas laid out again) is done first
        Emulator.onEventThread(() -> { });
        // and the sync worker (mode 4) that a finished entry starts, which lays the page out again as it ends
        for (int i = 0; i < 100 && WorkerThread.current != before && WorkerThread.current != null && WorkerThread.current.isAlive(); i++) {
            Thread.sleep(20);
        }
    }

    /** Focuses the row whose link is target. */
    private static void focus(BrowserWindow w, String target) {
        // Unlike fileCommand in ArchiveTest, the first match wins and a missing row fails the test
        // at once.
        for (int i = 0; i < w.page.links.size(); i++) {
            if (target.equals(((Object[]) w.page.links.elementAt(i))[0])) {
                w.page.focusIndex = i;
                return;
            }
        }
        throw new AssertionError("no row " + target);
    }

    private static Object[] find(String name) {
        for (int i = 0; i < Browser.currentList.records.size(); i++) {
            Object[] r = Browser.currentList.getRecordAt(i);
            // Element 1 is the title, as the tests set it when they build records.
            if (name.equals(r[1])) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void bookmarksAreAddedEditedMovedDeletedAndKept() throws Exception {
        BrowserWindow w = page();
        // Command 12339 asks first for the address, then for the title.
        Browser.bookmarkCommand(12339, w);
        answer("http://a.example/");
        answer("A");
        Browser.bookmarkCommand(12339, w);
        // An empty address with a name ending in '/' makes a folder, as the next assert checks.
        answer("");
        answer("news/");
        assertTrue(PathTree.isFolder(find("news/")));
        // A bookmark row's link is "bookmark:" followed by the record's index in records.
        focus(w, "bookmark:" + Browser.currentList.records.indexOf(find("A")));
        Browser.bookmarkCommand(8195, w);
        assertEquals("http://a.example/", InputBox.clipboardText);
        // Command 101 edits the focused bookmark, asking title, address and then folder path;
        // element 9 holds that path.
        Browser.bookmarkCommand(101, w);
        answer("A2");
        answer("http://b.example/");
        answer("/news/");
        Object[] a = find("A2");
        assertEquals("http://b.example/", a[0]);
        assertEquals("/news/", a[9]);
        // Both records are already in storage, without any explicit save.
        assertEquals(2, Browser.loadRecords("bm").size());

        // speed dial and search engine
        focus(w, "speeddial:0");
        // 52 sets the focused speed dial, and 44 adds a search engine; each asks address, then
        // name.
        Browser.bookmarkCommand(52, w);
        answer("http://dial.example/");
        answer("Dial");
        Browser.bookmarkCommand(44, w);
        answer("http://s.example/?q=");
        answer("S");
        assertEquals("Dial", ((Object[]) Browser.loadRecords("sd").elementAt(0))[1]);
        assertEquals("S", ((Object[]) Browser.loadRecords("se").elementAt(0))[1]);
        focus(w, "search:0");
        // 45 edits the focused engine, so its name becomes S2.
        Browser.bookmarkCommand(45, w);
        answer("http://s2.example/?q=");
        answer("S2");
        assertEquals("S2", ((Object[]) Browser.searchEngines.elementAt(0))[1]);

        // into the folder, delete there
        assertTrue(Browser.openBookmark("bookmark:" + Browser.currentList.records.indexOf(find("news/")), w));
        assertEquals("/news/", Browser.currentList.getPath(w.groupId));
        focus(w, "bookmark:" + Browser.currentList.records.indexOf(a));
        Browser.bookmarkCommand(8203, w);
        assertEquals(null, find("A2"));
        // Actions → Open on the heading row goes up, as Fire on it does
        focus(w, "bookmark:up");
        Browser.instance.handleCommand(45092, w);
        assertEquals("/", Browser.currentList.getPath(w.groupId));
        focus(w, "search:0");
        // 43 on the engine and 50 on the dial remove them, so after the restart the engine list is
        // empty and dial 0 is unset.
        Browser.bookmarkCommand(43, w);
        focus(w, "speeddial:0");
        Browser.bookmarkCommand(50, w);

        // a restart reads the lists back
        Browser.loadBookmarks();
        // Only the news/ folder is left, since A2 was deleted inside it.
        assertEquals(1, Browser.currentList.records.size());
        assertEquals(9, Browser.speedDials.size());
        assertTrue(Browser.isUnset((Object[]) Browser.speedDials.elementAt(0)));
        assertEquals(0, Browser.searchEngines.size());
    }

    @Test
    public void theAddressMenuCopiesAndAddsThePageShown() throws Exception {
        BrowserWindow w = page();
        w.show(new Page("http://p.example/", "P", new java.util.Vector()));
        // 53401 copies the shown page's address; 53347 adds it as a bookmark under the name asked;
        // 53348 puts it into the first speed dial with the page title.
        Browser.instance.handleCommand(53401, w);
        assertEquals("http://p.example/", InputBox.clipboardText);
        Browser.instance.handleCommand(53347, w);
        answer("Pee");
        assertEquals("http://p.example/", find("Pee")[0]);
        Browser.instance.handleCommand(53348, w);
        assertEquals("P", ((Object[]) Browser.speedDials.elementAt(0))[1]);
        assertEquals("http://p.example/", ((Object[]) Browser.loadRecords("sd").elementAt(0))[0]);
        // Page → Add bookmark, and Add to bookmarks in the address editor's menu, add the page shown
        Browser.instance.handleCommand(45075, w);
        answer("Page");
        assertEquals("http://p.example/", find("Page")[0]);
        Browser.instance.openEditor(null, 16);
        BrowserWindow editor = WindowStack.getTopWindow();
        // The editor window is removed in finally, so a failing assert does not leave it on top
        // for later tests.
        try {
            InputBox.clipboardText = null;
            Browser.openLink("cmd:53401", editor);
            assertEquals("http://p.example/", InputBox.clipboardText);
            Browser.instance.openMenu(41236, editor);
            // the address field is no server field: nothing to remove
            assertEquals(null, MenuTest.link(WindowStack.getTopWindow().page, "cmd:53416"));
            Browser.openLink("menu:cmd:41496", null);
            Browser.openLink("cmd:53347", WindowStack.getTopWindow());
            answer("Edited");
        } finally {
            Browser.instance.removeScreen(editor);
            Browser.instance.setEditor(null);
        }
        // The bookmark added from the editor's menu takes the address of the page shown behind it.
        assertEquals("http://p.example/", find("Edited")[0]);
        // Go opens the address shown
        File went = rootFile("bmgo.txt", "went");
        w.show(new Page(fileUrl("bmgo.txt"), "G", new java.util.Vector()));
        // The page's address is a real file, so Go must load it; its text "went" is then the
        // title.
        Browser.instance.handleCommand(17469, w);
        waitForTitle("went");
        went.delete();
    }

    @Test
    public void anUntitledBookmarkIsListedByItsAddressOpensInANewTabAndIsDeleted() throws Exception {
        BrowserWindow w = page();
        File f = rootFile("bmtab.txt", "tab page");
        Browser.bookmarkCommand(12339, w);
        answer(fileUrl("bmtab.txt"));
        answer("");
        // The untitled bookmark has the empty string as its title, so find("") picks it.
        String row = "bookmark:" + Browser.currentList.records.indexOf(find(""));
        focus(w, row);
        // Element 1 of the row's link is its label, which here is the address since there is no
        // title.
        assertEquals(fileUrl("bmtab.txt"), ((Object[]) w.page.links.elementAt(w.page.focusIndex))[1]);
        // the bookmark's menu → Link → Open in new tab
        int tabs = WindowStack.stacks.length;
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        Browser.instance.openMenu(41729, WindowStack.getTopWindow());
        Browser.openLink(Browser.command(45104), WindowStack.getTopWindow());
        waitForTitle("tab page");
        assertEquals(tabs + 1, WindowStack.stacks.length);
        // The bookmark window still shows the bookmark page, so the link opened in a new tab and
        // not in place.
        assertEquals(45056, w.page.kind);
        Browser.instance.closeTab(WindowStack.getFirstWindow(WindowStack.currentIndex));
        f.delete();
        focus(w, row);
        Browser.bookmarkCommand(8203, w);
        assertEquals(null, find(""));
    }

    /** A file of the first root with text in it. */
    static File rootFile(String name, String text) throws Exception {
        // Written under the emulator's filesystem folder for the first root; an existing file is
        // replaced.
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + TextUtils.ensureTrailingSlash(FileManager.getRootNames()[0]) + name);
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String fileUrl(String name) {
        return "file:///" + TextUtils.ensureTrailingSlash(FileManager.getRootNames()[0]) + name;
    }

    /** Waits until the top window shows a page of that title. */
    static void waitForTitle(String title) throws Exception {
        // Polls about 2 seconds, then asserts, so a wrong title shows in the failure message.
        for (int i = 0; i < 100 && !title.equals(WindowStack.getTopWindow().page.title); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, WindowStack.getTopWindow().page.title);
    }

    @Test
    public void searchAsksForAQueryForTheFirstEngineAndOpensItsAddress() throws Exception {
        BrowserWindow w = page();
        File found = rootFile("bmq_x", "found x");
        Object[] s = Browser.newEntryArray(false, false);
        // The query is appended to the engine address: "bmq_" plus "x" gives bmq_x, the file made
        // above with "found x".
        s[0] = fileUrl("bmq_");
        Browser.searchEngines.addElement(s);
        Browser.instance.handleCommand(45113, w);
        answer("x");
        waitForTitle("found x");
        found.delete();
    }

    @Test
    public void theSearchEnginesHeadingLeadsToTheirMenuWhenThereIsNone() throws Exception {
        BrowserWindow w = page();
        focus(w, "search:");
        // Fire on the heading opens nothing
        assertTrue(Browser.openBookmark("search:", w));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        BrowserWindow menu = WindowStack.getTopWindow();
        // The soft key on the heading opens the search engines' menu, whose page kind is 41241.
        assertEquals(41241, menu.page.kind);
        Browser.openLink("dialog:cmd:44", menu);
        answer("http://s.example/?q=");
        answer("S");
        assertEquals("S", ((Object[]) Browser.searchEngines.elementAt(0))[1]);
    }

    @Test
    public void afterAnExportDeleteDeletesTheFocusedBookmark() throws Exception {
        BrowserWindow w = page();
        // Added in unsorted order, so sorting by the export moves them.
        String[] names = {"B", "A"};
        for (int i = 0; i < names.length; i++) {
            Object[] b = Browser.newEntryArray(true, false);
            b[0] = "http://" + names[i] + ".example/";
            b[1] = names[i];
            Browser.currentList.records.addElement(b);
        }
        w.page.layout(w);
        // Row 0 before the export; afterwards that row may hold the other bookmark.
        focus(w, "bookmark:0");
        String path = TextUtils.ensureTrailingSlash(FileManager.getRootNames()[0]) + "bmsorted.htm";
        transfer(path, 8196);
        new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path).delete();
        // the export sorted the list: the row focused is the bookmark that goes
        String focused = (String) ((Object[]) w.page.links.elementAt(w.page.focusIndex))[1];
        Browser.bookmarkCommand(8203, w);
        assertEquals(null, find(focused));
        assertNotNull(find(focused.equals("A") ? "B" : "A"));
    }

    @Test
    public void aRecordInsertedAtTheEndIsTheLastRowAndARowOutsideTheListIsDescribedAsNone() {
        // An empty tree: no row lies inside its list.
        PathTree tree = new PathTree(1, 7, false);
        tree.records = new Vector();
        Vector list = new Vector();
        list.addElement(Browser.newEntryArray(true, false));
        Object[] added = Browser.newEntryArray(true, false);
        // Index 1 equals the list's size, so the record goes at the end.
        tree.setRecord(list, added, 1, false, true);
        assertEquals(2, list.size());
        assertSame(added, list.lastElement());
        assertEquals("", tree.describe(0));
    }

    private static String transfer(String path, int cmd) throws Exception {
        // Polls at most 200 times 50 ms, about 10 seconds.
        BookmarkTransferTask t = Browser.startTransfer(path, cmd);
        for (int i = 0; i < 200 && BookmarkTransferTask.isRunning(); i++) {
            Thread.sleep(50);
        }
        // A further pause, so the summary alert is on screen before it is read.
        Thread.sleep(200);
        Displayable d = Display.getDisplay(Browser.midlet).getCurrent();
        // The alert's text is the import summary; without an alert the result is empty.
        return d instanceof Alert ? ((Alert) d).getString() : "";
    }

    @Test
    public void exportThenImportInBothModes() throws Exception {
        page();
        // 12 bytes beginning with the PNG signature, kept as the bookmark's icon in element 2.
        byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        Object[] b = Browser.newEntryArray(true, false);
        b[0] = "http://a.example/";
        b[1] = "A";
        b[2] = png;
        b[9] = "/news/";
        Browser.currentList.records.addElement(b);
        PathTree.normalizeRecords(Browser.currentList.records, false, true);
        Object[] dial = (Object[]) Browser.speedDials.elementAt(0);
        dial[0] = "http://dial.example/";
        dial[1] = "Dial";
        Object[] s = Browser.newEntryArray(false, false);
        s[0] = "http://s.example/?q=";
        s[1] = "S";
        Browser.searchEngines.addElement(s);

        String root = FileManager.getRootNames()[0];
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + root + "bmtest");
        dir.mkdirs();
        String path = TextUtils.ensureTrailingSlash(root) + "bmtest/bookmarks.htm";
        transfer(path, 8196);
        // the busy bar went with the progress overlay
        assertFalse(Browser.instance.busy);
        File html = new File(dir, "bookmarks.htm");
        assertTrue(html.exists());
        String text = new String(java.nio.file.Files.readAllBytes(html.toPath()), "UTF-8");
        // The export writes one H1 section for each of the three lists.
        assertTrue(text, text.indexOf("<H1>Bookmarks</H1>") > 0 && text.indexOf("<H1>Speeddial</H1>") > 0 && text.indexOf("<H1>Searchers</H1>") > 0);
        // The icon is written as a file beside the HTML and referenced from it by file name.
        assertTrue(text, text.indexOf("src=\"2.png\"") > 0 && new File(dir, "2.png").exists());

        // replace
        page();
        // 8197 imports replacing the lists; page() emptied them first.
        String summary = transfer(path, 8197);
        // kept at once: a start after a kill reads them back
        Browser.loadBookmarks();
        assertEquals(2, Browser.currentList.records.size());
        Object[] a = find("A");
        assertNotNull(a);
        assertEquals("/news/", a[9]);
        assertEquals("http://a.example/", a[0]);
        // The icon comes back with all 12 bytes.
        assertEquals(12, ((byte[]) a[2]).length);
        assertEquals("Dial", ((Object[]) Browser.speedDials.elementAt(0))[1]);
        assertEquals("S", ((Object[]) Browser.searchEngines.elementAt(0))[1]);
        // The summary holds text 932 followed by the count, here 2.
        assertTrue(summary, summary.indexOf(Browser.text(932) + "2") >= 0);

        // merge: what is there is skipped; a missing bookmark is added
        Browser.currentList.records.removeElement(find("A"));
        // 8198 merges: A is the one record missing and the other is already there, so both counts
        // in the summary are 1.
        summary = transfer(path, 8198);
        assertEquals(2, Browser.currentList.records.size());
        assertNotNull(find("A"));
        assertTrue(summary, summary.indexOf(Browser.text(932) + "1\n " + Browser.text(933) + "1") >= 0);
        // Removes the HTML, the icon file and the folder.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }
}
