/*
 * Drives the browser's menus: the main menu as a grid or a list, submenus over it, check items,
 * settings sections, tab and input-mode commands, the recent, transfers, list and bookmark views,
 * and a setting saved through the options page. Links are followed by their target strings through
 * Browser.openLink, and commands run by number through handleCommand. Before each test the home
 * window, its page and three flags are kept. Afterwards menus and popups are popped, extra tabs
 * closed and the rest restored, so the tests do not depend on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus MenuBuilder builds, the dispatch of their links in Browser, the handlers and the settings in RMS. */
public class MenuTest {

    private BrowserWindow home;
    private Page homePage;
    private boolean grid;
    private boolean full;
    private boolean marked;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void keep() {
        // The home window is the first window of the current tab, the one menus open over.
        home = WindowStack.getFirstWindow(WindowStack.currentIndex);
        homePage = home.page;
        grid = Browser.gridMenus;
        full = Browser.fullScreen;
        marked = Browser.marked;
    }

    /** Closes the menus, popups and the tabs a test opened, and puts back the settings and the home page. */
    @After
    public void reset() {
        // Pops windows flagged 2, as menus are, or 8, as the transfers view is, but never the
        // bottom window of a stack.
        for (int i = 0; i < WindowStack.stacks.length; i++) {
            Vector s = WindowStack.stacks[i];
            while (s.size() > 1 && (((BrowserWindow) s.lastElement()).hasFlag(2) || ((BrowserWindow) s.lastElement()).hasFlag(8))) {
                s.removeElementAt(s.size() - 1);
            }
        }
        // Closes the last tab until one remains, so the indexes of tabs still open do not change.
        while (WindowStack.stacks.length > 1) {
            Browser.instance.closeTab(WindowStack.getFirstWindow(WindowStack.stacks.length - 1));
        }
        WindowStack.currentIndex = 0;
        Browser.instance.activeWindow = null;
        Browser.gridMenus = grid;
        Browser.fullScreen = full;
        Browser.marked = marked;
        // Drops option changes a test left pending.
        Browser.pendingOptions.clear();
        // Puts the kept page back in the home window and shows the main canvas again.
        home.show(homePage);
        Browser.midlet.show(Browser.instance);
    }

    private static BrowserWindow mainMenu() {
        // The stack size is taken first so the assertion can show that exactly one window, the
        // menu, was pushed.
        int size = WindowStack.stacks[WindowStack.currentIndex].size();
        Browser.instance.openMenu(41216, WindowStack.getTopWindow());
        BrowserWindow m = WindowStack.getTopWindow();
        assertEquals(size + 1, WindowStack.stacks[WindowStack.currentIndex].size());
        assertTrue(m.hasFlag(2));
        assertTrue(m.page instanceof MenuBuilder);
        assertEquals(41216, m.page.kind);
        return m;
    }

    /**
     * Gives the first link whose target (element 0) equals target, or null when none does, which
     * tests use to check that a link is absent.
     */
    static Object[] link(Page p, String target) {
        for (int i = 0; i < p.links.size(); i++) {
            Object[] l = (Object[]) p.links.elementAt(i);
            if (target.equals(l[0])) {
                return l;
            }
        }
        return null;
    }

    private static String targets(Page p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.links.size(); i++) {
            sb.append(((Object[]) p.links.elementAt(i))[0]).append(' ');
        }
        return sb.toString().trim();
    }

    /** The tick states of the check boxes of a list menu, and the widths of its separators (in brackets). */
    private static String boxes(Page p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.elements.size(); i++) {
            Object[] e = (Object[]) p.elements.elementAt(i);
            int kind = ((Integer) e[0]).intValue();
            // For a check box, slot 6 of its int array holds the tick state, 0 when off and 2 when
            // on in these tests. For a rule, slot 2 holds its width.
            if (kind == Page.BOX) {
                sb.append(((int[]) e[2])[6]).append(' ');
            } else if (kind == Page.RULE) {
                sb.append('[').append(((int[]) e[2])[2]).append("] ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Five submenu links and one overlay, in display order. LABELS holds the text numbers of their
     * labels in the same order.
     */
    private static final String MAIN = "menu:cmd:41472 menu:cmd:41474 menu:cmd:41475 menu:cmd:41476 menu:cmd:41473 overlay:cmd:522";
    private static final int[] LABELS = {599, 220, 221, 222, 36, 10};

    @Test
    public void theMainMenuIsAGridOfLabelledEntriesOrAList() {
        // Shows the start page and confirms no player is open before the main menu is built.
        home.show(Browser.startPage());
        assertNull(Browser.player);
        Browser.gridMenus = true;
        Page grid = mainMenu().page;
        // Grid mode shows icons and is not a list. List mode is the reverse, with the same targets
        // and labels.
        assertTrue(grid.showIcons);
        assertFalse(grid.listMode);
        assertEquals(MAIN, targets(grid));
        for (int i = 0; i < LABELS.length; i++) {
            assertEquals(Browser.text(LABELS[i]), ((Object[]) grid.links.elementAt(i))[1]);
        }
        // hideMenu(true, ...) closes the whole menu chain back to the home window.
        Browser.instance.hideMenu(true, null);
        assertSame(home, WindowStack.getTopWindow());

        Browser.gridMenus = false;
        Page list = mainMenu().page;
        assertFalse(list.showIcons);
        assertTrue(list.listMode);
        assertEquals(MAIN, targets(list));
        for (int i = 0; i < LABELS.length; i++) {
            assertEquals(Browser.text(LABELS[i]), ((Object[]) list.links.elementAt(i))[1]);
        }
    }

    @Test
    public void aSubmenuOpensOverTheMenuAndBackReturns() {
        Browser.gridMenus = true;
        // Full screen starts off here so the test can see the grid submenu turn it on and going
        // back turn it off.
        Browser.fullScreen = false;
        BrowserWindow main = mainMenu();
        Browser.openLink("menu:cmd:41474", null);
        BrowserWindow tabs = WindowStack.getTopWindow();
        // The submenu is pushed over the main menu, which is its parent.
        assertSame(main, tabs.parent);
        assertEquals(41474, tabs.page.kind);
        assertTrue(tabs.page.showIcons);
        assertNotNull(link(tabs.page, "cmd:45082"));
        assertNotNull(link(tabs.page, "cmd:81"));
        assertTrue(Browser.fullScreen);
        Browser.openLink("cmd:81", null);
        assertSame(main, WindowStack.getTopWindow());
        assertFalse(Browser.fullScreen);

        Browser.openLink("menu:cmd:41474", null);
        // hideMenu(false, ...) closes one level at a time: the submenu first, then the main menu.
        Browser.instance.hideMenu(false, null);
        assertSame(main, WindowStack.getTopWindow());
        Browser.instance.hideMenu(false, null);
        assertSame(home, WindowStack.getTopWindow());
    }

    @Test
    public void aCheckItemTogglesAndTheRebuiltMenuShowsIt() {
        Browser.gridMenus = false;
        Browser.fullScreen = false;
        mainMenu();
        Browser.openLink("menu:cmd:41474", null);
        BrowserWindow tabs = WindowStack.getTopWindow();
        assertNotNull(link(tabs.page, "box:cmd:53350"));
        String off = boxes(tabs.page);
        // The last box of the tabs menu, for 53350, starts unticked.
        assertTrue(off, off.endsWith(" 0"));
        // Toggling with the menu's own window keeps the menu on top, rebuilt with that box ticked.
        Browser.openLink("box:cmd:53350", tabs);
        assertSame(tabs, WindowStack.getTopWindow());
        assertEquals(off.substring(0, off.length() - 1) + "2", boxes(tabs.page));
        // built again in place, the menu keeps its width
        Browser.openLink("box:cmd:53350", tabs);
        Browser.openLink("box:cmd:53350", tabs);
        Browser.openLink("box:cmd:53350", tabs);
        assertEquals(off, boxes(tabs.page));
        Browser.instance.hideMenu(true, null);
        assertFalse(Browser.fullScreen);
    }

    @Test
    public void imagesAndFitToScreenToggleThePageOptions() {
        Browser.gridMenus = false;
        home.show(Browser.startPage());
        mainMenu();
        Browser.openLink("menu:cmd:41475", null);
        BrowserWindow nav = WindowStack.getTopWindow();
        String off = boxes(nav.page);
        // Two adjacent unticked boxes between rules: images and fit to screen.
        assertTrue(off, off.indexOf("] 0 0 [") > 0);
        Browser.openLink("box:cmd:53446", nav);
        assertTrue(home.page.imagesOn);
        // replaceFirst takes a regular expression, so the bracket is escaped.
        assertEquals(off.replaceFirst("] 0 0 \\[", "] 2 0 ["), boxes(nav.page));
        Browser.openLink("box:cmd:53447", nav);
        assertTrue(home.page.fitToScreen);
        assertEquals(off.replaceFirst("] 0 0 \\[", "] 2 2 ["), boxes(nav.page));
        // the label of the item runs it too, and the menus close
        Browser.openLink("cmd:53446", nav);
        assertSame(home, WindowStack.getTopWindow());
        assertFalse(home.page.imagesOn);
    }

    @Test
    public void eachSettingsSectionOpensItsPartOfTheOptionsPage() {
        mainMenu();
        Browser.openLink("menu:cmd:41473", null);
        Browser.openLink("menu:cmd:41728", null);
        // The path More, then settings, then command 4099 opens one section of the options page in
        // the home window, titled with text 242. The trailing "opt:" link applies the changes.
        Browser.openLink("cmd:4099", WindowStack.getTopWindow());
        assertSame(home, WindowStack.getTopWindow());
        assertEquals(Browser.text(242), home.page.title);
        assertEquals("opt:showTitle opt:compactTitle opt:fullScreen opt:dark opt:shadows opt:animations opt:transitions opt:grid opt:", targets(home.page));
        // Command 4100 switches to another section with only three links.
        Browser.instance.handleCommand(4100, home);
        assertEquals("opt:persistHistory opt:cache opt:", targets(home.page));
        // Sort order has no part: the whole page
        Browser.instance.handleCommand(4098, home);
        assertEquals(Browser.text(17), home.page.title);
        // 4098 opens the whole options page, titled with text 17, with 22 links.
        assertEquals(22, home.page.links.size());
    }

    @Test
    public void tabCommandsOpenMoveAndCloseTabs() {
        // 45082 adds a tab and makes it current. 45087 then moves it to the front, and 45090
        // closes it, leaving only home.
        Browser.instance.handleCommand(45082, null);
        assertEquals(2, WindowStack.stacks.length);
        assertEquals(1, WindowStack.currentIndex);
        BrowserWindow added = WindowStack.getFirstWindow(1);
        Browser.openLink("cmd:45087", null);
        assertEquals(0, WindowStack.currentIndex);
        assertSame(added, WindowStack.getFirstWindow(0));
        Browser.instance.handleCommand(45090, null);
        assertEquals(1, WindowStack.stacks.length);
        assertSame(home, WindowStack.getFirstWindow(0));
    }

    @Test
    public void inputModeCommandsSwitchTheEditorMode() {
        int mode = Browser.inputMode;
        int layout = Browser.keypadLayout;
        try {
            for (int m = 4; m >= 0; m--) {
                // Commands 12362 to 12366 set input modes 0 to 4. Both the mode and the keypad
                // layout are restored in finally.
                Browser.instance.handleCommand(12362 + m, null);
                assertEquals(m, Browser.inputMode);
            }
        } finally {
            Browser.inputMode = mode;
            Browser.keypadLayout = layout;
        }
    }

    @Test
    public void recentInTheMoreMenuOffersSavedPages() {
        // With marked off, the More menu has no 12358 link. Running 12345 returns home, and
        // afterwards 12358 appears and 12345's label gets a "*" in front.
        Browser.marked = false;
        Browser.instance.openMenu(41473, home);
        assertNull(link(WindowStack.getTopWindow().page, "cmd:12358"));
        Browser.openLink("cmd:12345", WindowStack.getTopWindow());
        assertSame(home, WindowStack.getTopWindow());
        Browser.instance.openMenu(41473, home);
        Page more = WindowStack.getTopWindow().page;
        assertNotNull(link(more, "cmd:12358"));
        assertEquals("*" + Browser.text(237), link(more, "cmd:12345")[1]);
    }

    @Test
    public void thePlayerCommandWithoutAPlayerDoesNothing() {
        assertNull(Browser.player);
        // Without a player, command 53324 must leave the window, page and tab count untouched.
        Browser.openLink("cmd:53324", null);
        assertSame(home, WindowStack.getTopWindow());
        assertSame(homePage, home.page);
        assertEquals(1, WindowStack.stacks.length);
    }

    @Test
    public void downloadsListsAndBookmarksOpenTheirViews() throws Exception {
        // the date in the soft-key bar opens the recent menu, which leads to the transfers view
        Emulator.onEventThread(() -> Browser.instance.pointerPressed(Browser.screenWidth / 2, Browser.screenHeight - 1));
        assertEquals(41220, WindowStack.getTopWindow().page.kind);
        Browser.openLink(Browser.command(45068), WindowStack.getTopWindow());
        BrowserWindow top = WindowStack.getTopWindow();
        assertTrue(top.hasFlag(8));
        assertEquals(17456, top.page.kind);
        // its menu opens over it
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        assertEquals(41226, WindowStack.getTopWindow().page.kind);
        // a command taken from that menu closes the menu and keeps the view
        Browser.openLink(Browser.command(53301), WindowStack.getTopWindow());
        assertEquals(17456, WindowStack.getTopWindow().page.kind);
        // the right soft key closes it
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-7));
        assertSame(home, WindowStack.getTopWindow());

        // 45069 shows a page of kind 12352 in the home window, the kind of the options page used
        // below. 45071 opens the typed history in a new list tab.
        Browser.instance.handleCommand(45069, home);
        assertEquals(12352, home.page.kind);
        // History in the Go to menu lists the typed history in a list tab
        Browser.instance.handleCommand(45071, home);
        assertEquals(2, WindowStack.stacks.length);
        assertEquals(53394, WindowStack.getFirstWindow(WindowStack.currentIndex).page.kind);
        Browser.instance.closeTab(WindowStack.getFirstWindow(1));
        assertEquals(1, WindowStack.stacks.length);

        // Bookmarks are loaded only when no list is current, so the bookmark rows exist.
        if (Browser.currentList == null) {
            Browser.loadBookmarks();
        }
        Browser.instance.handleCommand(45056, home);
        assertEquals(45056, home.page.kind);
        // the left soft key opens the menu of the focused row's section; the bookmarks' menu leads to export and import
        home.page.focusIndex = home.page.links.indexOf(link(home.page, "bookmark:up"));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        assertEquals(41240, WindowStack.getTopWindow().page.kind);
        assertNotNull(link(WindowStack.getTopWindow().page, "menu:cmd:41497"));
        Browser.instance.hideMenu(false, null);
        home.page.focusIndex = home.page.links.indexOf(link(home.page, "speeddial:0"));
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        assertEquals(41243, WindowStack.getTopWindow().page.kind);
    }

    @Test
    public void aSettingChangedOnTheOptionsPageIsKeptInTheRecordStore() throws Exception {
        Browser.gridMenus = true;
        Browser.openLink("cmd:12352", home);
        assertEquals(12352, home.page.kind);
        String on = Browser.text(2017) + ": " + Browser.text(2022);
        // The grid setting reads text 2017 followed by text 2022.
        assertEquals(on, link(home.page, "opt:grid")[1]);
        Browser.openLink("opt:grid", home);
        // The label changes to text 2023 at once, but gridMenus stays true until the changes are
        // applied.
        assertEquals(Browser.text(2017) + ": " + Browser.text(2023), link(home.page, "opt:grid")[1]);
        assertTrue(Browser.gridMenus);
        try {
            Browser.openLink("opt:", home);
            // mode 7 runs on its own thread: wait for it to end
            for (java.util.Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); ) {
                Thread t = (Thread) i.next();
                if (t instanceof WorkerThread) {
                    t.join(10000);
                }
            }
            assertFalse(Browser.gridMenus);
            // Setting the flag back in memory and reloading proves the false value came from the
            // record store.
            Browser.gridMenus = true;
            Browser.loadSettings();
            assertFalse(Browser.gridMenus);
        } finally {
            // Restores the kept value and saves it, so the store and the field agree again, as the
            // last assertion checks.
            Browser.gridMenus = grid;
            Browser.saveProfile();
            Browser.loadSettings();
        }
        assertEquals(grid, Browser.gridMenus);
    }
}
