import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A window of a tab: its flags (1 home, 2 menu or popup, 4 active page, 8 side, 16 editor), the page
 * it shows, its view rectangle, its history and the window under it.
 */
public class BrowserWindow {

    public int flags;
    /** The window under a menu or popup. */
    public BrowserWindow parent;
    /** Random id of the tab the window belongs to. */
    public int groupId;
    /** Index of the window's stack. */
    public int tabId;
    public Page page;
    public Page overlayPage;
    public TextEditor editor;
    public PageNumberInput numberInput;
    /** Back/forward history: Object[] entries, [0] address, [1] title, [8] the cached page. */
    public Vector history = new Vector();
    public int historyPos;
    public int lastPos;
    /** The tab is locked: its history is kept. */
    public boolean tabLocked;
    public boolean waiting;
    /** The home window shows a page loaded from the network (set by Navigator.show): the tab is online. */
    public boolean ready;
    public int mode;
    /** The view rectangle. */
    public int x;
    public int y;
    public int width;
    public int height;
    /** The page being loaded, or null when idle. */
    Page loading;

    public BrowserWindow(int flags, BrowserWindow parent, int groupId, int tabId, boolean loadHome, boolean side) {
        this.flags = flags | (side ? 8 : 0);
        this.parent = parent;
        this.groupId = groupId;
        this.tabId = tabId;
        this.ready = !loadHome;
        this.page = Page.blankPage;
        layoutTab();
    }

    /** Commands that close the window apply; the directory view can be edited; the page shows images. */
    public boolean closable;
    public boolean editable;
    public boolean showingImages = true;

    /** The window shows a page with content (otherwise menus offer tab items only). */
    public boolean hasContent() {
        return page != null && page != Page.blankPage && !page.isEmptyPage();
    }

    /** The home window of its tab. */
    public boolean isFirst() {
        return hasFlag(1);
    }

    public boolean canClose() {
        return !hasFlag(1) || WindowStack.stacks.length > 1;
    }

    /** Time the page expires in the cache; below 0 when it was not taken from the cache. */
    public long getExpiry() {
        return -1L;
    }

    /** The focused row of a list page, or -1. */
    public int selectedIndex() {
        return page == null ? -1 : Browser.entryIndex(page.getLink());
    }

    /** The text of the focused field: the address of the top window's page. */
    public static String currentText(boolean edit) {
        return Browser.getCurrentUrl();
    }

    public void refresh(boolean relayout) {
        if (relayout) {
            layoutTab();
        }
        Browser.requestRepaint();
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Opens an internal or external address in the current window. */
    public static void loadUrl(String url) {
        Browser.openLink(url, null);
    }

    /** Shows the page produced by a command or address as this window's initial content. */
    public void setState(int opcode) {
        request(Browser.command(opcode), null, null);
    }

    /** Loads an address in this window: an internal page at once, any other in the background. */
    public void request(String url, String post, String referrer) {
        Browser.openLink(url, this);
    }

    /** Sends a reply for a page to its server: the body is posted to url. */
    public void send(String url, String origin, String body) {
        request(TextUtils.concat3(url, url.indexOf('?') < 0 ? "?" : "&", body), body, origin);
    }

    public Page activePage() {
        return loading;
    }

    /** Places the window in the area below the tab bar. */
    public void layoutTab() {
        if (hasFlag(16) && width > 0) {
            // an editor window keeps the place its field gave it
            return;
        }
        x = 0;
        y = Browser.headerHeight();
        width = Browser.screenWidth;
        height = Browser.screenHeight - y - Browser.footerHeight;
        contentWidth = width - Browser.scrollBarWidth;
        if (page != null) {
            page.layout(this);
        }
    }

    /** Drops the page so that it is made again. */
    public void blank(boolean keepHistory, boolean repaint) {
        show(Page.blankPage);
        if (repaint) {
            Browser.requestRepaint();
        }
    }

    public void show(Page p) {
        page = p;
        if (p != null) {
            if (p.hostWindow == null) {
                p.hostWindow = this;
            }
            p.layout(this);
        }
        // a page from the network marks the tab online afterwards (Navigator.show)
        ready = false;
    }

    public void cleanup(boolean all) {
        loading = null;
        if (all) {
            overlayPage = null;
        }
    }

    public void setWaiting(boolean wait) {
        waiting = wait;
        Browser.requestRepaint();
    }

    /** The history has a page before (-1, back) or after (1, forward) the current one. */
    public boolean canNavigate(int dir) {
        return Browser.entryAt(history, historyPos + dir) != null;
    }

    // ---- editing ----
    /** Offsets added to an editor window's position and size while it slides in or out. */
    public int offsetX;
    public int offsetY;
    public int offsetWidth;
    public int offsetHeight;
    /** Start of the slide: the low 32 bits of the clock. */
    public int animStart;
    /** Screen y of the field an editor over this window edits; the editor moves it with the page scroll. */
    public int top;
    /** Width of the view without the scroll bar. */
    public int contentWidth;
    /** Pointer drag on an editor: 0 text or list, 1 page up, 2 scroll thumb, 3 page down, -1 taken. */
    public int dragMode;
    public int dragStartY;
    /** A modal dialog: an editor over it fills it and does not submit on FIRE. */
    public boolean modal;
    /** An address box over this window shows no page title. */
    public boolean blankTitle;
    /** The caret of an editor window is in the off phase of its blink. */
    public boolean caretHidden;
    /** The 100 ms tick of an editor window (TimerJob 33). */
    public TimerJob repeatTask;

    /** Repaints the window; an editor window only its box. */
    public void invalidate() {
        if (editor != null) {
            editor.repaintArea();
        } else {
            Browser.requestRepaint();
        }
    }

    public void paint(Graphics g) {
        if (editor != null) {
            // an editor window: the editor draws its box, suggestions and keyboard itself
            editor.paint(g);
            return;
        }
        UiPainter.pushClip(g, x, y, width, height);
        if (page != null) {
            page.paint(g, this);
        }
        if (overlayPage != null) {
            overlayPage.paint(g, this);
        }
        UiPainter.popClip(g);
    }

    /** Text of the window: a list tab's items copied as text (Browser.openPageByType(9) shows it). */
    public char[] textChars;
}
