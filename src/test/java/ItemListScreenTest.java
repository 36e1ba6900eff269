/*
 * Runs list-tab jobs through ItemListScreen.command by their command numbers: taking a history
 * entry into the address editor, deleting marked rows, deleting all, sorting and copying as text.
 * The tests check both the rows the tab shows and the list saved under the record key "iltest".
 * After each test the teardown closes list tabs and removes an open editor. It also puts the input
 * history back if a test replaced it, clears the separator and deletes the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The list tab: each job through ItemListScreen.command, as Browser.handleCommand calls it. */
public class ItemListScreenTest {

    /**
     * JUnit makes a new instance for each test, so this stays null except in the test that
     * replaces InputBox.history, and the teardown restores only then.
     */
    private Vector savedHistory;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void closeListTabs() {
        // Walks from the last tab to the first so that closing a tab cannot shift the indexes
        // still to be visited.
        for (int i = WindowStack.stacks.length; --i >= 0; ) {
            BrowserWindow w = WindowStack.getFirstWindow(i);
            // 53394 is the page kind of a list tab, as open asserts.
            if (w != null && w.page.kind == 53394) {
                Browser.instance.closeTab(w);
            }
        }
        // The window findLastWindow(null) returns is the one openEditor added. It is removed and
        // the editor reference cleared so that no editor survives into the next test.
        BrowserWindow editor = WindowStack.findLastWindow(null);
        if (editor != null) {
            Browser.instance.removeScreen(editor);
            Browser.instance.setEditor(null);
        }
        if (savedHistory != null) {
            // Refills the existing Vector in place rather than replacing it, so every holder of
            // InputBox.history sees the restored entries.
            InputBox.history.removeAllElements();
            for (int i = 0; i < savedHistory.size(); i++) {
                InputBox.history.addElement(savedHistory.elementAt(i));
            }
        }
        Browser.separator = null;
        Browser.deleteRecord("iltest");
    }

    /** Opens a list of its own (record key "iltest") in a list tab; returns the tab. */
    private static BrowserWindow open(String[] items) {
        Vector v = new Vector();
        for (int i = 0; i < items.length; i++) {
            v.addElement(items[i]);
        }
        ItemListScreen.open(261, v, null, null, "iltest", false, -1, false, false, -1);
        // Opening the list makes its tab the active window. The tab is read from activeWindow and
        // checked by its page kind.
        BrowserWindow tab = Browser.instance.activeWindow;
        assertEquals(53394, tab.page.kind);
        return tab;
    }

    private static Vector items(BrowserWindow tab) {
        // The ItemListScreen behind a tab is kept under "list" in the Hashtable in slot 10 of the
        // page's extras.
        return ((ItemListScreen) ((Hashtable) tab.page.extras[10]).get("list")).items;
    }

    /** The item texts of the rows a list tab shows. */
    private static String rows(BrowserWindow tab) {
        StringBuffer sb = new StringBuffer();
        // Links come in pairs per row. The link at 2r toggles row r's mark, and the link at 2r + 1
        // holds the row's text in element 1, hence the start at 1 and the step of 2.
        for (int i = 1; i < tab.page.links.size(); i += 2) {
            sb.append(((Object[]) tab.page.links.elementAt(i))[1]).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void aValueChosenFromTheHistoryGoesIntoTheAddressEditor() {
        // A copy of the history is kept so that the teardown can restore it after the two entries
        // below replace it.
        savedHistory = (Vector) InputBox.history.clone();
        InputBox.history.removeAllElements();
        InputBox.history.addElement("one.example");
        InputBox.history.addElement("two.example");
        int tabs = WindowStack.stacks.length;
        TextEditor editor = Browser.instance.openEditor(null, 16);
        // Command 53367 on the editor's window opens one more tab that lists the history entries
        // in order.
        ItemListScreen.command(53367, WindowStack.findLastWindow(null));
        BrowserWindow tab = Browser.instance.activeWindow;
        assertEquals(tabs + 1, WindowStack.stacks.length);
        assertEquals("one.example two.example", rows(tab));
        // Focus 3 is the text link of the second row, "two.example". Command 53395 takes it into
        // the editor and closes the tab, so the tab count drops back.
        tab.page.focusIndex = 3;
        ItemListScreen.command(53395, tab);
        assertEquals(tabs, WindowStack.stacks.length);
        // endsWith allows for text the editor already held. The message shows the actual text on
        // failure.
        assertTrue(editor.getText(), editor.getText().endsWith("two.example"));
    }

    @Test
    public void deleteMarkedRemovesTheRowsMarkedInTheTabAndSavesTheList() {
        BrowserWindow tab = open(new String[]{"a", "b", "c", "d"});
        // Rows 1 and 3 give focus indexes 2 and 6, the mark links of "b" and "d". activateFocus
        // toggles each mark.
        for (int row = 1; row <= 3; row += 2) {
            tab.page.focusIndex = 2 * row;
            tab.page.activateFocus(false);
        }
        // Deleting rebuilds the tab, so the rows are read again from the active window rather than
        // from tab.
        ItemListScreen.command(53465, tab);
        BrowserWindow again = Browser.instance.activeWindow;
        assertEquals("a c", rows(again));
        assertEquals(2, Browser.loadRecordList("iltest").size());
        assertEquals("c", Browser.loadRecordList("iltest").elementAt(1));
    }

    @Test
    public void deleteAllEmptiesTheList() {
        BrowserWindow tab = open(new String[]{"x", "y"});
        ItemListScreen.command(53466, tab);
        assertEquals(0, items(Browser.instance.activeWindow).size());
        assertEquals(0, Browser.loadRecordList("iltest").size());
    }

    @Test
    public void sortOrdersTheRowsAndSavesThem() {
        BrowserWindow tab = open(new String[]{"pear", "apple", "fig"});
        // Command 53433 sorts both the shown rows and the saved list, whose first element becomes
        // "apple".
        ItemListScreen.command(53433, tab);
        assertEquals("apple fig pear", rows(Browser.instance.activeWindow));
        assertEquals("apple", Browser.loadRecordList("iltest").elementAt(0));
    }

    @Test
    public void copyAsTextPutsTheItemsInAnEditor() {
        Browser.separator = "--";
        BrowserWindow tab = open(new String[]{"ab", "c"});
        ItemListScreen.command(53434, tab);
        assertNotNull(Browser.instance.editor);
        // With the separator "--", each item is followed by a newline, the separator and another
        // newline.
        assertEquals("ab\n--\nc\n--\n", Browser.instance.editor.getText());
    }

    @Test
    public void theRightSoftKeyClosesTheCopyAsTextEditorWithoutOpeningItsText() throws Exception {
        BrowserWindow tab = open(new String[]{"ab"});
        ItemListScreen.command(53434, tab);
        // -7 is the right soft key, sent on the event thread. It must close the editor and its
        // window and leave the list tab on top, still a list tab.
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-7));
        assertNull(Browser.instance.editor);
        assertNull(WindowStack.findLastWindow(null));
        assertSame(tab, WindowStack.getTopWindow());
        assertEquals(53394, tab.page.kind);
    }
}
