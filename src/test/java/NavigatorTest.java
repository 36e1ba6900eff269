import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Opening addresses, history, and the jobs of the stand-in server (gettitle, sync, page replies). */
public class NavigatorTest {

    /**
     * The local page server; the system picks its port, so every address to it is built from site.
     */
    private static HttpServer pages;
    private static HttpServer stub;
    private static String site;
    /**
     * Folder in the emulator's file system under the user's home; file: addresses name it by
     * root.getName() alone.
     */
    private static File root;
    private static File serverDir;
    /**
     * Browser.serverUrl as it was before the class, put back in stop.
     */
    private static String serverUrl;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulator before any window or lcdui code is used.
        Emulator.start();
        // System.nanoTime makes the folder name different on every run, so files left from an
        // earlier run are not in the way.
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/navtest" + System.nanoTime());
        root.mkdirs();
        serverDir = Files.createTempDirectory("server").toFile();
        // Set before StandInServer.start below, so the server's list files land in serverDir,
        // where the sync tests look for them.
        System.setProperty("server.dir", serverDir.getPath());
        // a local site: /a and /b are pages with titles, /slow answers after two seconds
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: the title is "Page " plus the path without its leading
        // slash, so /a gives the title "Page a" and the body "text of /a".
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) {
                sleep(2000);
            }
            byte[] body = ("<html><head><title>Page " + path.substring(1) + "</title></head>\n<body>text of " + path + "</body></html>").getBytes("UTF-8");
            // Only /missing answers 404, and it still carries a page body; every other path
            // answers 200.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        // A cached thread pool lets a sleeping /slow request run without holding back requests for
        // other paths.
        pages.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        pages.start();
        site = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        stub = server.StandInServer.start(0);
        serverUrl = Browser.serverUrl;
        Browser.serverUrl = "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        pages.stop(0);
        stub.stop(0);
        Browser.serverUrl = serverUrl;
        // Empties each folder one level deep, then removes the folder itself.
        for (File dir : new File[] {root, serverDir}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    /**
     * The window under test: the top window of the window stack, shared by every test.
     */
    private BrowserWindow window;

    @Before
    public void freshWindow() {
        window = WindowStack.getTopWindow();
        // Emptying the history and resetting its position makes history counts start from zero,
        // whichever test ran before.
        window.history.removeAllElements();
        window.historyPos = 0;
    }

    /**
     * An interrupt is swallowed, so the sleep may end early without an error.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Opens an address as the address field does, and waits for it. */
    private boolean open(String url) {
        // run is called directly rather than through a new thread, so the load happens on the test
        // thread and has ended when run returns.
        WorkerThread worker = new WorkerThread(window, url);
        worker.run();
        // True when the window has no active page left after the load; the first test expects this
        // for a page that loaded.
        return window.activePage() == null;
    }

    /**
     * Joins the shown page's lines, each followed by a newline, so a test can search the whole
     * page with contains.
     */
    private String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < window.page.lines.size(); i++) {
            sb.append(window.page.lines.elementAt(i)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void aPageOpensAsTextAndBackAndForwardMoveThroughTheHistory() {
        assertTrue(open(site + "a"));
        assertTrue(text().contains("text of /a"));
        open(site + "b");
        // Two pages opened give two history entries with the position on the last, so only a step
        // back is possible.
        assertEquals(2, window.history.size());
        assertTrue(window.canNavigate(-1));
        assertFalse(window.canNavigate(1));
        // moveInHistory returns true when it moved; at the first entry, a further step back
        // returns false and leaves the page as it is.
        assertTrue(Browser.instance.moveInHistory(window, -1));
        assertTrue(text().contains("text of /a"));
        assertTrue(window.canNavigate(1));
        assertFalse(window.canNavigate(-1));
        assertFalse(Browser.instance.moveInHistory(window, -1));
        assertTrue(Browser.instance.moveInHistory(window, 1));
        assertTrue(text().contains("text of /b"));
        // a new address after going back drops the pages ahead
        Browser.instance.moveInHistory(window, -1);
        open(site + "c");
        // Going back to /a and then opening /c cuts /b, so the history is /a then /c, still two
        // entries.
        assertEquals(2, window.history.size());
        // Each history entry is an array whose first element is the address.
        assertEquals(site + "c", ((Object[]) window.history.lastElement())[0]);
        assertFalse(window.canNavigate(1));
        // the same address again replaces its entry
        open(site + "c");
        assertEquals(2, window.history.size());
        // Back from a page shown over the history (the bookmark page) shows the history's page again
        Browser.bookmarkCommand(45056, window);
        // goBack has to return to /c, the page at the history position, rather than step back to
        // /a.
        Browser.instance.goBack(window);
        assertTrue(text().contains("text of /c"));
    }

    @Test
    public void aFileAddressOpensAndAnHtmlPageTakesItsTitleElement() throws Exception {
        Files.write(new File(root, "note.txt").toPath(), "first line\nsecond".getBytes("UTF-8"));
        open("file:///" + root.getName() + "/note.txt");
        // A plain text file has no title element, so its first line becomes the title.
        assertEquals("first line", window.page.title);
        assertTrue(text().contains("second"));
        // a file in a zip archive opens through the file layer
        Files.write(new File(root, "n.zip").toPath(), ArchiveTest.zip(new Object[] {"in/zipped.txt", "zipped line".getBytes("UTF-8")}));
        open("file:///" + root.getName() + "/n.zip/in/zipped.txt");
        assertEquals("zipped line", window.page.title);
        // Closes every cached file connection before the test moves on to a network page.
        FileConnectionCache.closeAll();
        open(site + "a");
        assertEquals("Page a", window.page.title);
    }

    @Test
    public void anUnreachableOrMissingAddressEndsInTheNetworkErrorMessage() throws Exception {
        // Binding port 0 and then closing the socket gives a loopback port with no listener, so
        // the connection below is refused.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closed = s.getLocalPort();
        s.close();
        // navigate returns false on failure; the page's first line is then the browser's network
        // error text.
        assertFalse(Navigator.navigate(window, "http://127.0.0.1:" + closed + "/", null));
        assertEquals(Browser.text(344), window.page.lines.elementAt(0));
        assertFalse(Navigator.navigate(window, site + "missing", null));
        // A 404 answer also fails, and the status code appears in the page.
        assertTrue(text().contains("404"));
    }

    @Test
    public void serverAddressesGoToTheServerSetting() {
        // A server: address is rewritten onto Browser.serverUrl, with the space encoded as %20 and
        // the double quote as %22.
        assertEquals(Browser.serverUrl + "gettitle?u=a.b/x%20y%22", Navigator.serverAddress("server:gettitle?u=a.b/x y\""));
        // Non-ASCII characters are encoded as their UTF-8 bytes in lowercase hex, so é becomes
        // %c3%a9.
        assertEquals(Browser.serverUrl + "reply?s=1&u=f%c3%a9.txt", Navigator.serverAddress(Browser.command(60) + "?s=1&u=f\u00e9.txt"));
        // An ordinary http address comes back unchanged.
        assertEquals("http://a/", Navigator.serverAddress("http://a/"));
        // a text sent from a server field comes back from the server
        open(Browser.serverUrl + "?t=hello");
        assertTrue(text().contains("hello"));
    }

    /**
     * Builds a nine-element speed dial entry that holds only an address and a title; every other
     * slot is null.
     */
    private static Object[] dial(String url, String title) {
        return new Object[] {url, title, null, null, null, null, null, null, null};
    }

    @Test
    public void bookmarkTitlesAreFetchedThroughTheServer() throws Exception {
        // The speed dials in memory are swapped for a test list and restored in finally.
        Vector saved = Browser.speedDials;
        try {
            Browser.speedDials = new Vector();
            Object[] a = dial(site.substring(7) + "a", "");
            Object[] placeholder = dial("www.", "keep");
            Object[] missing = dial(site.substring(7) + "missing", "old");
            Browser.speedDials.addElement(a);
            Browser.speedDials.addElement(placeholder);
            Browser.speedDials.addElement(missing);
            // Update in the speed dials' menu, on the bookmark page
            Browser.bookmarkCommand(45056, window);
            Browser.instance.handleCommand(53414, window);
            // The title pass runs in the background, so Page.fetchingTitles is polled every 20 ms
            // for up to 250 rounds, about five seconds.
            for (int i = 0; i < 250 && Page.fetchingTitles; i++) {
                Thread.sleep(20);
            }
            assertEquals("Page a", a[1]);
            // The stored speed dial records under "sd" carry the new title too.
            assertEquals("Page a", ((Object[]) Browser.loadRecords("sd").elementAt(0))[1]);
            // the page stays, with the new title in its row
            assertEquals(45056, window.page.kind);
            // MenuTest.link finds the row linked to speeddial:0; its text numbers the first entry
            // from 1.
            assertEquals("1. Page a", MenuTest.link(window.page, "speeddial:0")[1]);
            assertEquals("keep", placeholder[1]);
            assertEquals("old", missing[1]);
            assertFalse(Page.fetchingTitles);
            assertNull(window.activePage());
        } finally {
            Browser.speedDials = saved;
        }
    }

    @Test
    public void cancellingTheTitlePassStopsIt() throws Exception {
        Vector saved = Browser.speedDials;
        try {
            Browser.speedDials = new Vector();
            Object[] slow = dial(site.substring(7) + "slow", "one");
            Object[] next = dial(site.substring(7) + "a", "two");
            Browser.speedDials.addElement(slow);
            Browser.speedDials.addElement(next);
            Browser.instance.handleCommand(53414, window);
            // 300 ms lets the pass start on /slow, whose answer takes two seconds.
            Thread.sleep(300);
            // Stop loading, in the navigation menu
            Browser.instance.handleCommand(45077, window);
            // past the slow page's answer: a pass that went on would have taken both titles by then
            Thread.sleep(2500);
            // Neither title changed, so the pass never finished /slow and never reached /a after
            // it.
            assertEquals("one", slow[1]);
            assertEquals("two", next[1]);
        } finally {
            Browser.speedDials = saved;
        }
    }

    /**
     * Builds a ten-element bookmark record with the state in slot 5, then lets Browser.fillKey
     * complete it.
     */
    private static Object[] record(String url, String name, int state) {
        Object[] rec = new Object[] {url, name, null, new Integer(8), new Integer(0), new Integer(state), new Integer(0), null, null, "/"};
        Browser.fillKey(rec);
        return rec;
    }

    @Test
    public void syncSendsTheModifiedListAndClearsTheModifiedBits() throws Exception {
        PathTree saved = Browser.currentList;
        try {
            PathTree list = new PathTree(1, 7, false);
            list.records = new Vector();
            Object[] kept = record("http://a.b/", "A b", 97);
            list.records.addElement(kept);
            list.records.addElement(record("http://gone/", "Gone", 82));
            list.modified = true;
            Browser.currentList = list;
            // With syncFlags at 1 a sync is wanted; the run is expected to leave it at 0 whether
            // or not the server answered.
            Browser.syncFlags = 1;
            // Browser.command(531), passed as the address, runs the sync on the test thread.
            new WorkerThread(window, Browser.command(531)).run();
            assertFalse(list.modified);
            assertEquals(0, Browser.syncFlags);
            // The record created with state 82 is removed, and the kept record's state goes from
            // 97 to 83.
            assertEquals(1, list.records.size());
            assertEquals(83, Browser.getIntAt(kept, 5));
            assertTrue(new String(Files.readAllBytes(new File(serverDir, "list-1.txt").toPath()), "UTF-8").contains("A%20b\thttp://a.b/"));
            // with the server unreachable the list stays modified, and the wait still ends
            list.modified = true;
            Browser.syncFlags = 1;
            String url = Browser.serverUrl;
            // Nothing listens on loopback port 1 here, so the sync fails to connect.
            Browser.serverUrl = "http://127.0.0.1:1/";
            new WorkerThread(window, Browser.command(531)).run();
            Browser.serverUrl = url;
            assertTrue(list.modified);
            assertEquals(0, Browser.syncFlags);
        } finally {
            Browser.currentList = saved;
        }
    }

    @Test
    public void connectAndOptionsInTheAddressFieldsMenuCloseItAndShowTheirPageUnderIt() {
        // the menu's commands run with the address field on top
        Browser.instance.openEditor(null, 16);
        Browser.instance.handleCommand(53349, null);
        // After the command, the window under test is on top again and shows the page the command
        // opened.
        assertSame(window, WindowStack.getTopWindow());
        assertEquals(12352, window.page.kind);
        Browser.instance.openEditor(null, 16);
        Browser.instance.handleCommand(53403, null);
        // This command's page loads in the background, so its title is polled for.
        waitForTitle("Stand-in server");
        assertSame(window, WindowStack.getTopWindow());
    }

    /** Adds a bookmark for the page shown through Add bookmark of the address menu; true when a sync has sent it within two seconds. */
    private boolean addedAndSent(String title) throws Exception {
        // Adding a bookmark marks the current list modified; a sync that sends it clears the flag,
        // so the loop waits up to 100 rounds of 20 ms.
        Browser.instance.handleCommand(53347, window);
        // BookmarksTest.answer gives the title to the dialog the command opened.
        BookmarksTest.answer(title);
        for (int i = 0; i < 100 && Browser.currentList.modified; i++) {
            Thread.sleep(20);
        }
        return !Browser.currentList.modified;
    }

    @Test
    public void aChangedBookmarkListGoesToTheServerOnlyWhenConnectingAutomaticallyOrOnline() throws Exception {
        PathTree saved = Browser.currentList;
        boolean auto = Browser.autoConnect;
        try {
            Browser.currentList = new PathTree(2, 7, false);
            Browser.currentList.records = new Vector();
            File list = new File(serverDir, "list-2.txt");
            // only a file page shown, Connect automatically off: nothing goes
            Browser.autoConnect = false;
            // Each stack's first window shows the blank page, so no tab shows a page from the
            // network.
            for (int i = 0; i < WindowStack.stacks.length; i++) {
                WindowStack.getFirstWindow(i).show(Page.blankPage);
            }
            Files.write(new File(root, "local.txt").toPath(), "local".getBytes("UTF-8"));
            open("file:///" + root.getName() + "/local.txt");
            // With no network page and no automatic connection, no sync runs, so the list stays
            // modified and the server never writes list-2.txt.
            assertFalse(addedAndSent("Kept a"));
            assertFalse(list.exists());
            // Connect automatically on
            Browser.autoConnect = true;
            assertTrue(addedAndSent("Kept b"));
            assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("Kept%20b\tfile:///"));
            // off again, but a tab shows a page from the network
            Browser.autoConnect = false;
            open(site + "a");
            assertTrue(addedAndSent("Kept c"));
            assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("Kept%20c\t" + site + "a"));
        } finally {
            Browser.currentList = saved;
            Browser.autoConnect = auto;
            // Writes the restored list back to storage as well.
            Browser.saveBookmarks();
        }
    }

    @Test
    public void theLogShowsTheRequestsAndTheirErrors() throws Exception {
        // Clearing the log first makes the exact log text expected below possible.
        Browser.connectionView().clearLog();
        open(site + "a");
        open(site + "missing");
        // Log, in the recent menu's Tools
        Browser.instance.handleCommand(17466, window);
        TransferPanel view = (TransferPanel) WindowStack.getTopWindow().page;
        assertTrue(view.hidden);
        // Each request is logged as GET and its address; a failed one adds a line starting with
        // "!" and the status.
        assertEquals("GET " + site + "a\nGET " + site + "missing\n! 404 Not Found\n", view.getLogText());
        // Paints once into an offscreen image of screen size on the emulator's event thread, with
        // the log view on top.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(Browser.screenWidth, Browser.screenHeight);
        Emulator.onEventThread(() -> Browser.instance.paint(img.getGraphics()));
        // Closing the menu takes the log view down and leaves the window under test on top.
        Browser.instance.hideMenu(true, null);
        assertSame(window, WindowStack.getTopWindow());
    }

    /**
     * Polls every 50 ms for up to 100 rounds, about five seconds, then asserts, so a title that
     * never comes fails with both values shown.
     */
    private void waitForTitle(String title) {
        for (int i = 0; i < 100 && !title.equals(window.page.title); i++) {
            sleep(50);
        }
        assertEquals(title, window.page.title);
    }

    @Test
    public void aSaveRequestStoresTheFileAndRepliesToThePage() throws Exception {
        // The page is set up as a download waiting to be saved: downloadInfo holds the bytes and
        // saving is set.
        Page page = new Page("p", "p", new Vector());
        page.handler = window;
        page.origin = site;
        page.downloadInfo = "data".getBytes("UTF-8");
        page.saving = true;
        String file = root.getName() + "/saved file.txt";
        // Passing the page and a path runs the save; the path starts at the file system root, and
        // the space in the file name is kept.
        new WorkerThread(page, file).run();
        assertEquals("data", new String(Files.readAllBytes(new File(root, "saved file.txt").toPath()), "UTF-8"));
        // saving is cleared once the file has been written.
        assertFalse(page.saving);
        waitForTitle("Download saved");
        assertTrue(text().contains("saved file.txt"));
        // This run is expected to produce the "Download cancelled" reply awaited below.
        new WorkerThread(0, page).run();
        waitForTitle("Download cancelled");
        // a chosen folder is remembered and sent
        new WorkerThread(page, root.getName() + "/sub/x.txt", "f=/sub/").run();
        assertEquals(root.getName() + "/sub/", Browser.lastFolder);
        waitForTitle("Folder chosen");
        assertNotNull(window.page);
    }
}
