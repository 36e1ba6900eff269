/*
 * Drives the shared Browser instance through numbered commands and key presses, then checks
 * WindowStack's tabs: their order, the current index, each tab's top window, the tab ids, the
 * memory of closed tabs, the saved session, and link focus by number keys. Key presses run through
 * Emulator.onEventThread. All of this state is static, so the tab stacks and closed tabs are reset
 * both before and after each test, and numberKeyMode is saved and restored. Two small text files
 * in a fresh folder under the emulator's file system give pages whose titles the tests wait for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tabs through WindowStack as Browser joins them, and number-key link selection. */
public class WindowStackTest {

    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/wstest" + System.nanoTime());
        root.mkdirs();
        Files.write(new File(root, "a.txt").toPath(), "page a\ntext".getBytes("UTF-8"));
        Files.write(new File(root, "b.txt").toPath(), "page b\ntext".getBytes("UTF-8"));
    }

    @AfterClass
    public static void removeRoot() {
        // Only two flat files are made, so deleting one level empties the folder before it is
        // removed.
        for (File f : root.listFiles()) {
            f.delete();
        }
        root.delete();
    }

    /**
     * The mode from before the test, kept because several tests change Browser.numberKeyMode.
     */
    private int numberKeyMode;

    @Before
    @After
    public void resetTabs() {
        WindowStack.reset();
        Browser.closedTabs.removeAllElements();
        Browser.instance.refresh(true);
    }

    @Before
    public void saveMode() {
        numberKeyMode = Browser.numberKeyMode;
    }

    @After
    public void restoreMode() {
        Browser.numberKeyMode = numberKeyMode;
    }

    private static void command(int cmd) {
        Browser.instance.handleCommand(cmd, null);
    }

    /**
     * The bottom window of the tab at that index; when tabs move, the same object turns up under
     * another index.
     */
    private static BrowserWindow home(int tab) {
        return WindowStack.getFirstWindow(tab);
    }

    @Test
    public void newTabsOpenAfterTheCurrentOneAndNextAndPreviousWrapAround() {
        BrowserWindow first = home(0);
        // The asserts expect this command to add a tab after the current one and select it.
        command(45082);
        assertEquals(2, WindowStack.stacks.length);
        assertEquals(1, WindowStack.currentIndex);
        BrowserWindow second = WindowStack.getTopWindow();
        assertNotSame(first, second);
        assertSame(second, Browser.instance.activeWindow);
        // With two tabs this goes from index 1 to 0, and 45086 then goes 0 → 1 → 0 → 1, so both
        // commands wrap at the ends.
        command(45085);
        assertSame(first, WindowStack.getTopWindow());
        command(45086);
        assertSame(second, WindowStack.getTopWindow());
        command(45086);
        command(45086);
        assertSame(second, WindowStack.getTopWindow());
        // A tab's id matches its index in the bar.
        assertEquals(1, second.tabId);
    }

    @Test
    public void aTabMovesLeftAndRightWithinTheBar() {
        BrowserWindow first = home(0);
        command(45082);
        BrowserWindow second = home(1);
        // Moves the current tab from index 1 to 0, so the two tabs swap and both ids are
        // rewritten.
        command(45087);
        assertSame(second, home(0));
        assertSame(first, home(1));
        assertEquals(0, WindowStack.currentIndex);
        assertEquals(0, second.tabId);
        assertEquals(1, first.tabId);
        // At index 0 the tab does not wrap; 45088 then moves it back to index 1.
        command(45087);
        assertSame(second, home(0));
        command(45088);
        assertSame(first, home(0));
        assertSame(second, WindowStack.getTopWindow());
        assertEquals(1, second.tabId);
    }

    @Test
    public void closingATabSelectsThePreviousOneAndTheLastTabIsReplaced() {
        BrowserWindow first = home(0);
        command(45082);
        command(45082);
        BrowserWindow third = home(2);
        // From index 2 this steps back to the second tab, which 45090 then closes, selecting the
        // first tab at index 0.
        command(45086);
        command(45090);
        assertEquals(2, WindowStack.stacks.length);
        assertSame(first, WindowStack.getTopWindow());
        assertSame(third, home(1));
        // The third tab shifts into index 1, and its id follows.
        assertEquals(1, third.tabId);
        // a tab with a single page is not remembered
        assertEquals(0, Browser.closedTabs.size());
        // Closing the two tabs that are left leaves one new tab that holds neither of the old
        // windows.
        command(45090);
        command(45090);
        assertEquals(1, WindowStack.stacks.length);
        assertTrue(WindowStack.getTopWindow() != first && WindowStack.getTopWindow() != third);
    }

    @Test
    public void theArrowsAndTheTitleFollowTheTabAndBackReturnsToTheStartPage() throws Exception {
        assertTrue(Navigator.navigate(home(0), "file:///" + root.getName() + "/a.txt", null));
        command(45058);
        // Home: the start page's title, and the page before it to go back to
        assertEquals(Browser.text(220), Browser.instance.getTitle());
        // The toolbar flag at index 1 follows the tab: it is set while there is a page to go back
        // to, cleared in a fresh tab, and set again on returning to tab 0.
        assertTrue(Toolbar.enabled[1]);
        command(45082);
        assertFalse(Toolbar.enabled[1]);
        command(45086);
        assertTrue(Toolbar.enabled[1]);
        // a fresh tab: the bookmark page shown over its start page, and Back
        command(45082);
        BrowserWindow fresh = WindowStack.getTopWindow();
        command(45073);
        assertEquals(45056, fresh.page.kind);
        assertEquals(Browser.text(7), Browser.instance.getTitle());
        // A history entry is an array whose first element is checked as the start page's address.
        assertEquals(Browser.command(8201), ((Object[]) fresh.history.elementAt(fresh.historyPos))[0]);
        // Key -7 is the Back named above; it leaves the bookmark page for the start page, whose
        // address is the same command string.
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-7));
        assertEquals(Browser.command(8201), fresh.page.url);
        assertEquals(Browser.text(220), Browser.instance.getTitle());
    }

    @Test
    public void aClosedTabWithHistoryIsReopenedAtItsPage() throws Exception {
        command(45082);
        BrowserWindow tab = WindowStack.getTopWindow();
        String base = "file:///" + root.getName() + "/";
        assertTrue(Navigator.navigate(tab, base + "a.txt", null));
        assertTrue(Navigator.navigate(tab, base + "b.txt", null));
        // The tab holds three pages, so closing it records it in closedTabs, unlike a tab with a
        // single page.
        command(45090);
        assertEquals(1, WindowStack.stacks.length);
        assertEquals(1, Browser.closedTabs.size());
        Browser.openLink("scw://0", null);
        assertEquals(0, Browser.closedTabs.size());
        assertEquals(2, WindowStack.stacks.length);
        BrowserWindow reopened = WindowStack.getTopWindow();
        // the new tab's start page, then a and b
        assertEquals(3, reopened.history.size());
        assertEquals(2, reopened.historyPos);
        // The page may finish loading after the call returns, so its title is polled.
        waitForTitle(reopened, "page b");
        // One step back in the reopened history gives page a.
        assertTrue(Browser.instance.moveInHistory(reopened, -1));
        waitForTitle(reopened, "page a");
    }

    @Test
    public void theSavedSessionOpensItsTabsAgain() throws Exception {
        String base = "file:///" + root.getName() + "/";
        assertTrue(Navigator.navigate(home(0), base + "a.txt", null));
        command(45082);
        assertTrue(Navigator.navigate(WindowStack.getTopWindow(), base + "b.txt", null));
        // The session is saved, the tabs are cleared and the session is read back, after which
        // each tab reopens its page.
        Browser.saveSession(false);
        WindowStack.reset();
        Browser.restoreSession();
        assertEquals(2, WindowStack.stacks.length);
        waitForTitle(home(0), "page a");
        waitForTitle(home(1), "page b");
        // Overwrites the saved session with an empty record.
        Browser.writeRecord("ses", new byte[0]);
    }

    private static void waitForTitle(BrowserWindow w, String title) throws InterruptedException {
        // Waits up to 100 times for 50 ms each, about five seconds, and stops as soon as the title
        // matches; the assert then reports the last title seen.
        for (int i = 0; i < 100 && (w.page == null || !title.equals(w.page.title)); i++) {
            Thread.sleep(50);
        }
        assertEquals(title, w.page.title);
    }

    /** Shows a page of three links in the top window; the second opens a new tab. */
    private static Page linkPage() {
        // Each line is a pair of link text and address.
        Vector lines = new Vector();
        lines.addElement(new String[]{"one", Browser.command(45058)});
        lines.addElement(new String[]{"two", Browser.command(45082)});
        lines.addElement(new String[]{"three", Browser.command(45058)});
        Page page = new Page("links", "links", lines);
        WindowStack.getTopWindow().show(page);
        return page;
    }

    @Test
    public void aDigitFocusesTheLinkOfThatNumber() throws Exception {
        Browser.numberKeyMode = 0;
        Page page = linkPage();
        assertEquals(3, page.links.size());
        Emulator.onEventThread(() -> Browser.instance.keyPressed('2'));
        // The digit 2 focuses the second link, at index 1; with three links one digit is enough,
        // so no number input stays shown and no link is followed.
        assertEquals(1, page.focusIndex);
        assertEquals(1, WindowStack.stacks.length);
        assertFalse(WindowStack.isNumberInputShown());
    }

    @Test
    public void fromTenLinksOnLabelsTakeTwoDigits() throws Exception {
        Browser.numberKeyMode = 0;
        Vector lines = new Vector();
        for (int i = 0; i < 12; i++) {
            lines.addElement(new String[]{"l" + i, Browser.command(45058)});
        }
        Page page = new Page("many", "many", lines);
        WindowStack.getTopWindow().show(page);
        // With twelve links a label can take two digits, so after '1' the number input stays shown
        // for a second digit.
        Emulator.onEventThread(() -> Browser.instance.keyPressed('1'));
        assertTrue(WindowStack.isNumberInputShown());
        assertEquals(0, page.focusIndex);
        Emulator.onEventThread(() -> Browser.instance.keyPressed('2'));
        assertEquals(2, page.focusIndex);
        assertFalse(WindowStack.isNumberInputShown());
    }

    @Test
    public void inNumberKeyMode1TheLinkIsActivated() throws Exception {
        Browser.numberKeyMode = 1;
        linkPage();
        // In mode 1 the second link is followed, and its command opens a new tab.
        Emulator.onEventThread(() -> Browser.instance.keyPressed('2'));
        assertEquals(2, WindowStack.stacks.length);
    }

    @Test
    public void theNumberKeyModeIsSetOnTheOptionsPage() throws Exception {
        BrowserWindow w = home(0);
        try {
            // The option is set through its link on the page this command opens, by answering 2 in
            // the box that appears.
            command(4097);
            Browser.openLink("opt:numberKeys", w);
            ArchiveTest.answerBox("2");
            assertEquals(Browser.text(2008) + ": 2", MenuTest.link(w.page, "opt:numberKeys")[1]);
            // mode 2 asks first; Go opens the link in the window under the question
            Vector lines = new Vector();
            lines.addElement(new String[]{"a", "file:///" + root.getName() + "/a.txt"});
            lines.addElement(new String[]{"b", "file:///" + root.getName() + "/b.txt"});
            w.show(new Page("links", "links", lines));
            Emulator.onEventThread(() -> Browser.instance.keyPressed('1'));
            assertTrue(WindowStack.getTopWindow().hasFlag(2));
            Emulator.onEventThread(() -> Browser.instance.keyPressed(-5));
            waitForTitle(w, "page a");
            // After Go the question is gone and w is on top again.
            assertSame(w, WindowStack.getTopWindow());
            // mode 0 only moves the focus
            command(4097);
            Browser.openLink("opt:numberKeys", w);
            ArchiveTest.answerBox("0");
            assertEquals(0, Browser.numberKeyMode);
            Page page = new Page("links", "links", lines);
            w.show(page);
            Emulator.onEventThread(() -> Browser.instance.keyPressed('2'));
            assertEquals(1, page.focusIndex);
            assertSame(page, w.page);
        } finally {
            Browser.numberKeyMode = numberKeyMode;
            Browser.saveOptions();
            Emulator.showCanvas();
        }
    }

    @Test
    public void labelsAreShownUntilANonDigitCancels() throws Exception {
        Browser.numberKeyMode = 1;
        Page page = linkPage();
        BrowserWindow top = WindowStack.getTopWindow();
        // The number input is started by hand, so its labels can be painted and cancelled without
        // typing a digit first.
        top.numberInput = new PageNumberInput(top);
        top.numberInput.start();
        assertTrue(WindowStack.isNumberInputShown());
        Image img = Image.createImage(Browser.screenWidth, Browser.screenHeight);
        boolean[] painted = new boolean[1];
        Emulator.onEventThread(() -> painted[0] = top.numberInput.paint(img.getGraphics()));
        // paint must return true when drawing on the screen-sized image.
        assertTrue(painted[0]);
        // A key that is not a digit closes the input without moving the focus or following a link.
        Emulator.onEventThread(() -> Browser.instance.keyPressed('a'));
        assertFalse(WindowStack.isNumberInputShown());
        assertEquals(0, page.focusIndex);
        assertEquals(1, WindowStack.stacks.length);
        // a digit no link has cancels too
        Emulator.onEventThread(() -> Browser.instance.keyPressed('7'));
        assertFalse(WindowStack.isNumberInputShown());
        assertEquals(0, page.focusIndex);
    }
}
