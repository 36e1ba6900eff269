import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inline editor as the program opens it: typing on its touch keyboard, editing, the clipboard, the native text box.
 * Keys and taps reach the editor on the event thread, as the canvas hands them on, where its tick runs too.
 */
public class TextEditorTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void closeEditor() {
        for (BrowserWindow w = WindowStack.findLastWindow(null); w != null; w = WindowStack.findLastWindow(null)) {
            Browser.instance.removeScreen(w);
        }
        Browser.instance.setEditor(null);
        Browser.activeListener = null;
    }

    /** Opens the address editor, empty, and lets its touch keyboard slide in. */
    private static TextEditor open() throws Exception {
        TextEditor e = Browser.instance.openEditor(null, 16);
        e.clearText();
        Graphics g = Image.createImage(Browser.screenWidth, Browser.screenHeight).getGraphics();
        for (int i = 0; i < 12; i++) {
            Emulator.onEventThread(() -> e.paint(g));
            e.animateScroll();
            Thread.sleep(40);
        }
        assertNotNull(e.keyboard);
        assertTrue(e.keyboard.visible);
        return e;
    }

    /** Taps the key in column col of row (of four) of the built-in layout; col -1 is the last key. */
    private static void tap(TextEditor e, int row, int col) throws Exception {
        VirtualKeyboard kb = e.keyboard;
        int rowHeight = kb.getHeight() / 4;
        int keyWidth = Browser.screenWidth / 10;
        int x = col < 0 ? Browser.screenWidth - 10 : col * keyWidth + keyWidth / 2;
        Emulator.onEventThread(() -> {
            kb.onPointerPressed(x, kb.getVisibleTop() + row * rowHeight + rowHeight / 2);
            kb.onPointerReleased();
        });
    }

    @Test
    public void tapsOnTheTouchKeyboardTypeAndBackspaceDeletes() throws Exception {
        TextEditor e = open();
        tap(e, 0, 0);
        tap(e, 0, 1);
        tap(e, 0, 2);
        assertEquals("qwe", e.getText());
        tap(e, 2, -1);
        assertEquals("qw", e.getText());
        Emulator.onEventThread(() -> e.onKey(-8, 0, null, true));
        assertEquals("q", e.getText());
    }

    @Test
    public void shiftTypesACapital() throws Exception {
        TextEditor e = open();
        tap(e, 2, 0);
        tap(e, 1, 0);
        tap(e, 1, 0);
        assertEquals("Aa", e.getText());
    }

    @Test
    public void returnOpensTheTypedAddress() throws Exception {
        TextEditor e = open();
        Emulator.onEventThread(() -> e.onKey(0, 0, "file:///", true));
        tap(e, 3, -1);
        assertEquals(null, Browser.instance.editor);
        assertEquals("file:///", closedOn("file:///"));
    }

    /** Waits for the editor window to leave the stack and the page url to show under it; the address shown. */
    private static String closedOn(String url) throws Exception {
        BrowserWindow top = WindowStack.getTopWindow();
        // the editor window slides out on the editor's tick before it leaves the stack
        for (int i = 0; i < 150 && (top.hasFlag(16) || !url.equals(top.page.url)); i++) {
            Thread.sleep(20);
            top = WindowStack.getTopWindow();
        }
        assertFalse(top.hasFlag(16));
        return top.page.url;
    }

    @Test
    public void followLinkInTheEditorMenuOpensTheTypedAddressAndCloseOpensNothing() throws Exception {
        TextEditor e = open();
        Emulator.onEventThread(() -> e.onKey(0, 0, "file:///", true));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        Browser.instance.openMenu(41496, WindowStack.getTopWindow());
        Browser.openLink(Browser.command(113), WindowStack.getTopWindow());
        assertEquals("file:///", closedOn("file:///"));
        TextEditor again = open();
        Emulator.onEventThread(() -> again.onKey(0, 0, "file:///nothing/", true));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        Browser.openLink(Browser.command(129), WindowStack.getTopWindow());
        assertEquals("file:///", closedOn("file:///"));
    }

    /** Types an address into the address field and opens it with fire; waits for its page. */
    private static void typeAndOpen(String url, String title) throws Exception {
        TextEditor e = open();
        Emulator.onEventThread(() -> e.onKey(0, 0, url, true));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-5));
        BookmarksTest.waitForTitle(title);
    }

    @Test
    public void typedAddressesAreListedInHistoryAndOfferedAsSuggestions() throws Exception {
        String[] names = {"teh_one", "teh_two", "teh_six"};
        for (int i = 0; i < names.length; i++) {
            BookmarksTest.rootFile(names[i], names[i] + " page").deleteOnExit();
            typeAndOpen(BookmarksTest.fileUrl(names[i]), names[i] + " page");
        }
        // Go to → History
        Browser.instance.handleCommand(45071, null);
        BrowserWindow tab = Browser.instance.activeWindow;
        Vector listed = ((ItemListScreen) ((java.util.Hashtable) tab.page.extras[10]).get("list")).items;
        Browser.instance.closeTab(tab);
        for (int i = 0; i < names.length; i++) {
            assertTrue(listed.contains(BookmarksTest.fileUrl(names[i])));
        }
        openSuggestion("teh_tw", "teh_two page");
    }

    /** Types the first letters of a file's address: down picks the address offered, fire opens it; waits for its page. */
    private static void openSuggestion(String prefix, String title) throws Exception {
        TextEditor e = open();
        Emulator.onEventThread(() -> e.onKey(0, 0, BookmarksTest.fileUrl(prefix), true));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-2));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-5));
        BookmarksTest.waitForTitle(title);
    }

    @Test
    public void aPageOpenedByALinkIsOfferedToo() throws Exception {
        BookmarksTest.rootFile("teh_link", "teh_link page").deleteOnExit();
        Browser.openLink(BookmarksTest.fileUrl("teh_link"), null);
        BookmarksTest.waitForTitle("teh_link page");
        Browser.openLink(Browser.command(45058), null);
        openSuggestion("teh_li", "teh_link page");
    }

    @Test
    public void theSearchRowWithNoSearchEngineClosesTheField() throws Exception {
        Vector engines = Browser.searchEngines;
        Browser.searchEngines = new Vector();
        try {
            TextEditor e = open();
            Emulator.onEventThread(() -> e.onKey(0, 0, "teh words", true));
            // up picks the last row, the search for the typed text
            Emulator.onEventThread(() -> Browser.instance.keyPressed(-1));
            Emulator.onEventThread(() -> Browser.instance.keyPressed(-5));
            assertEquals(null, Browser.instance.editor);
        } finally {
            Browser.searchEngines = engines;
        }
    }

    /** A private int of the editor (its geometry, to aim a tap). */
    private static int field(TextEditor e, String name) throws Exception {
        java.lang.reflect.Field f = TextEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(e);
    }

    /** A tap on the canvas: pressed and released at x, y. */
    private static void tapAt(int x, int y) throws Exception {
        Emulator.onEventThread(() -> {
            Browser.instance.pointerPressed(x, y);
            Browser.instance.pointerReleased(x, y);
        });
    }

    @Test
    public void aTapInTheTextMovesTheCaretAndATapOnASuggestionPicksIt() throws Exception {
        BookmarksTest.rootFile("teh_tap", "teh_tap page").deleteOnExit();
        InputBox.storeText(BookmarksTest.fileUrl("teh_tap"));
        TextEditor e = open();
        String typed = BookmarksTest.fileUrl("teh_ta");
        Emulator.onEventThread(() -> e.onKey(0, 0, typed, true));
        BrowserWindow w = e.screenItem;
        // at the left end of the text: the next letter goes in first
        tapAt(w.x + 2, w.y + 12);
        assertEquals(0, e.getCaret());
        Emulator.onEventThread(() -> e.onKey(0, 0, "x", true));
        assertEquals("x" + typed, e.getText());
        Emulator.onEventThread(() -> e.onKey(-8, 0, null, true));
        // two taps on the first suggestion row: the first picks it, the second opens it
        int row = w.y + field(e, "listTop") + field(e, "itemHeight") / 2;
        tapAt(w.x + 20, row);
        tapAt(w.x + 20, row);
        BookmarksTest.waitForTitle("teh_tap page");
    }

    @Test
    public void aTapOnTheScrollBarColumnOfTextThatFitsIsNoScroll() throws Exception {
        InputBox box = new InputBox("t", "one line", 256, TextField.ANY, 9);
        box.multiLine = true;
        TextEditor e = Browser.instance.openEditor(box, 64);
        BrowserWindow w = e.screenItem;
        tapAt(w.x + w.contentWidth - 2, w.y + 10);
        assertEquals("one line", e.getText());
    }

    /** Pixels of the selection colour at the start of the editor's text, as it paints. */
    private static int selectionPixels(TextEditor e) throws Exception {
        Image img = Image.createImage(Browser.screenWidth, Browser.screenHeight);
        Emulator.onEventThread(() -> e.paint(img.getGraphics()));
        int[] rgb = new int[30 * 16];
        img.getRGB(rgb, 0, 30, e.screenItem.x, e.screenItem.y + 6, 30, 16);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xffffff) == (UiPainter.palette[72] & 0xffffff) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aMarkedSelectionIsDrawn() throws Exception {
        TextEditor e = open();
        Emulator.onEventThread(() -> e.onKey(0, 0, "abcdef", true));
        int plain = selectionPixels(e);
        Browser.instance.handleCommand(53379, null);
        assertTrue(selectionPixels(e) > plain);
    }

    @Test
    public void selectAllCopyCutAndPasteGoThroughTheClipboard() throws Exception {
        String saved = InputBox.clipboardText;
        try {
            TextEditor e = open();
            Emulator.onEventThread(() -> e.onKey(0, 0, "abc", true));
            Browser.instance.handleCommand(53379, null);
            Browser.instance.handleCommand(53408, null);
            assertEquals("abc", InputBox.clipboardText);
            assertEquals("abc", e.getText());
            Browser.instance.handleCommand(53379, null);
            Browser.instance.handleCommand(53378, null);
            assertEquals("", e.getText());
            Browser.instance.handleCommand(53380, null);
            Browser.instance.handleCommand(53380, null);
            assertEquals("abcabc", e.getText());
        } finally {
            InputBox.clipboardText = saved;
        }
    }

    @Test
    public void theNativeTextBoxEditsTheTextAndHandsItBack() throws Exception {
        InputBox box = new InputBox("t", "", 256, TextField.ANY, 9);
        box.deferred = true;
        TextEditor e = Browser.instance.openEditor(box, 64);
        e.clearText();
        Emulator.onEventThread(() -> e.onKey(0, 0, "draft", true));
        Emulator.onEventThread(() -> e.onKey(-5, 0, null, false));
        // the editor handed its text to the box, which the program shows
        assertEquals("draft", box.getString());
        box.setString("draft two");
        java.lang.reflect.Field ok = InputBox.class.getDeclaredField("OK");
        ok.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) ok.get(null), box);
        // OK reopens the inline editor with the box's text
        assertEquals("draft two", Browser.instance.editor.getText());
    }
}
