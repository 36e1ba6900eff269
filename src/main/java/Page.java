import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page shown in a window: menus, lists and web pages are all pages. A page is built as a list of
 * drawing elements (text runs, separators, check boxes, icon cells) and of links with their bounds;
 * it paints itself into its window, scrolled, with the focused link framed.
 */
public class Page {

    /** The menu-builder page. */
    public static Page menu;
    /** The shared empty page. */
    public static Page blankPage;
    /** Run flag of the bookmark-title pass; cleared to stop it. */
    public static boolean fetchingTitles;
    /** Set when a title reply arrives: [1] title, [2] address. */
    public static Object[] titleInfo;

    /** Item kinds. */
    static final int TEXT = 0, RULE = 1, BOX = 2, ICON = 3, MARK = 4;

    /** Drawing elements: Object[]{Integer kind, String text, int[]{x, y, w, h, font, color, state}, Image}. */
    public Vector elements = new Vector();
    /** Links: Object[]{String target, String label, int[]{x, y, w, h}}. */
    public Vector links = new Vector();
    /** Index of the focused link, or -1. */
    public int focusIndex = -1;
    public int scrollX;
    public int scrollY;
    /** Height of the content. */
    public int contentHeight;

    /** The window hosting this page. */
    public BrowserWindow hostWindow;
    /** The opcode that produced the page, -1 for a normal page. */
    public int kind = -1;
    /** The name of the page: its address, or the internal link that made it. */
    public String name;
    public String title;
    public String url;
    public String altUrl;
    /** Moved into a closed-tab record. */
    public boolean historyArchived;
    public boolean loading;
    /** Lines of the page: a String is a line of text, a String[]{label, target} a link row. */
    public Vector lines;

    // ---- building a page (menus) ----
    /** Pending menu entries: target, label and, in grid mode, an Integer icon. */
    public Vector items;
    /** Grid mode; list mode. */
    public boolean showIcons;
    public boolean listMode;
    /** Plugin items are on. */
    public boolean pluginItemsOn;
    /** The pen: position, origin, margin; rowWidth is the widest row. */
    public int offsetX;
    public int offsetY;
    public int startX;
    public int startY;
    public int marginX;
    public int rowWidth;
    /** Access key of the last link. */
    public int keyCode;
    public int layoutType;
    public int spacing;
    public boolean focusable;
    public int alignment;
    public boolean highlighted;
    /** The page is shown embedded in another. */
    public boolean embedded;
    public int style;
    /** States of the page's check options Images and Fit to screen (commands 53446, 53447). */
    public boolean imagesOn;
    public boolean fitToScreen;
    public boolean secure;
    /** [10]: the state of a list tab ("dis", "list"). */
    public Object[] extras = new Object[11];
    /** key=value pairs of the page, read by Browser.attribute. */
    public String attributes;
    /** The form of the focused element (null on a plain page) and a form page's action address. */
    public Page form;
    public String action;
    /** The link being built: kind, title, target. */
    private String linkTitle;
    private String linkTarget;
    private int[] linkBounds;

    // ---- the page's server side ----
    public BrowserWindow handler;
    public String origin;
    public Object downloadInfo;
    public boolean saving;

    // ---- saved form of the page (page cache) ----
    public byte[] data = new byte[0];
    public String stateTitle;
    public String stateUrl;
    public int statePosition;
    public String stateTarget;
    public boolean stateFlag;
    public boolean stateOption;
    public String stateExtra;
    private boolean dirty = true;

    public Page() {
    }

    /** A page of plain text lines. */
    public Page(String name, String title, Vector lines) {
        this.name = name;
        this.url = name;
        this.title = title;
        this.lines = lines;
    }

    /**
     * Builds the page for the window it is shown in. The base page wraps its text lines to the
     * window width; pages that build themselves otherwise override this.
     */
    public void render(int width, BrowserWindow tab, int height, boolean full, PathTree pathTree) {
        if (lines == null) {
            // a page built by its maker (a menu) keeps what was built
            return;
        }
        elements.removeAllElements();
        links.removeAllElements();
        int lineHeight = Browser.fontHeight(0, 0);
        int y = 2;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            if (lines.elementAt(i) instanceof String[]) {
                String[] row = (String[]) lines.elementAt(i);
                addItem(TEXT, TextUtils.truncateWithEllipsis(0, row[0], width - 8, null, 0), 4, y + 2, width - 8, lineHeight, 0, UiPainter.palette[42], 0);
                addLink(row[1], row[0], 2, y, width - 4, lineHeight + 4);
                y += lineHeight + 4;
                continue;
            }
            String[] wrapped = TextUtils.splitLines(0, (String) lines.elementAt(i), width - 4);
            for (int j = 0; wrapped != null && j < wrapped.length; j++) {
                addItem(TEXT, wrapped[j], 2, y, width - 4, lineHeight, 0, UiPainter.palette[42], 0);
                y += lineHeight;
            }
            if (wrapped == null || wrapped.length == 0) {
                y += lineHeight;
            }
        }
        contentHeight = y + 2;
    }

    void layout(BrowserWindow window) {
        render(window.width, window, window.height, true, Browser.currentList);
    }

    void addItem(int kind, String text, int x, int y, int w, int h, int font, int color, int state) {
        elements.addElement(new Object[]{new Integer(kind), text, new int[]{x, y, w, h, font, color, state}, null});
        contentHeight = Browser.maxInt(contentHeight, y + h);
    }

    /** Adds a focusable area leading to target. */
    public void addLink(String target, String label, int x, int y, int w, int h) {
        links.addElement(new Object[]{target, label, new int[]{x, y, w, h}});
        if (focusIndex < 0) {
            focusIndex = 0;
        }
    }

    /** Target of the focused link, or null. */
    public String getLink() {
        return focusIndex < 0 || focusIndex >= links.size() ? null : (String) ((Object[]) links.elementAt(focusIndex))[0];
    }

    public void paint(Graphics g, BrowserWindow w) {
        g.setColor(UiPainter.palette[16]);
        g.fillRect(w.x, w.y, w.width, w.height);
        int ox = w.x - scrollX;
        int oy = w.y - scrollY;
        // the focus frame goes under the text it frames
        if (focusIndex >= 0 && focusIndex < links.size()) {
            int[] b = (int[]) ((Object[]) links.elementAt(focusIndex))[2];
            UiPainter.drawFocusRect(g, ox + b[0], oy + b[1], b[2], b[3], true);
        }
        for (int i = 0; i < elements.size(); i++) {
            Object[] item = (Object[]) elements.elementAt(i);
            int[] b = (int[]) item[2];
            if (oy + b[1] > w.y + w.height || oy + b[1] + b[3] < w.y) {
                continue;
            }
            g.setColor(b[5]);
            switch (((Integer) item[0]).intValue()) {
                case TEXT:
                    UiPainter.drawText(g, b[4], (String) item[1], ox + b[0], oy + b[1], Graphics.TOP | Graphics.LEFT, b[6]);
                    break;
                case RULE:
                    g.drawLine(ox + b[0], oy + b[1], ox + b[0] + b[2], oy + b[1]);
                    break;
                case BOX:
                    g.drawRect(ox + b[0], oy + b[1], b[2] - 1, b[3] - 1);
                    if (b[6] == 2) {
                        g.fillRect(ox + b[0] + 3, oy + b[1] + 3, b[2] - 6, b[3] - 6);
                    }
                    break;
                case MARK:
                    g.fillTriangle(ox + b[0], oy + b[1], ox + b[0], oy + b[1] + b[3], ox + b[0] + b[2], oy + b[1] + b[3] / 2);
                    break;
                case ICON:
                    if (item[3] != null) {
                        g.drawImage((javax.microedition.lcdui.Image) item[3], ox + b[0] + b[2] / 2, oy + b[1] + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    String caption = TextUtils.truncateWithEllipsis(b[4], (String) item[1], b[2] - 2, null, 0);
                    UiPainter.drawText(g, b[4], caption, ox + b[0] + b[2] / 2, oy + b[1] + b[3] - Browser.fontHeight(b[4], 0), Graphics.TOP | Graphics.HCENTER, 0);
                    if (b[6] == 2) {
                        g.fillRect(ox + b[0] + 2, oy + b[1] + 2, 4, 4);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Focusable entries for number labels: int[]{x, y, w, h, link index, label number}, visible links only. */
    public Vector getFocusableEntries() {
        Vector v = new Vector();
        BrowserWindow w = hostWindow;
        for (int i = 0; i < links.size(); i++) {
            int[] b = (int[]) ((Object[]) links.elementAt(i))[2];
            if (w == null || (b[1] + b[3] > scrollY && b[1] < scrollY + w.height)) {
                v.addElement(new int[]{b[0], b[1], b[2], b[3], i, 0});
            }
        }
        // labels have one length: 1.. below ten links, 10.. from ten on, so no label begins another
        for (int i = 0, base = v.size() < 10 ? 1 : 10; i < v.size(); i++) {
            ((int[]) v.elementAt(i))[5] = base + i;
        }
        return v;
    }

    /** Scrolls so that the focused link is in view. */
    public void updateFocus(boolean animate, boolean repaint) {
        if (hostWindow != null) {
            scroll(0, hostWindow);
        }
        if (repaint) {
            Browser.requestRepaint();
        }
    }

    /** Opens the focused link. */
    public void activateFocus(boolean inNewTab) {
        Browser.openLink(getLink(), hostWindow);
    }

    public String getUrl() {
        return url;
    }

    /** As an entry (Browser.currentEntry): its title, and its kind: 1 a link, 0 the page itself. */
    public int type;

    public String getTitle() {
        return TextUtils.nullToEmpty(title);
    }

    public int getType() {
        return type;
    }

    /** Moves the focus or scrolls; true when something changed. */
    public boolean scroll(int dir, BrowserWindow w) {
        if (!links.isEmpty()) {
            int next = focusIndex + dir;
            if (next >= 0 && next < links.size() && (dir != 0 || focusIndex >= 0)) {
                focusIndex = next;
                int[] b = (int[]) ((Object[]) links.elementAt(focusIndex))[2];
                if (b[1] < scrollY) {
                    scrollY = b[1];
                } else if (b[1] + b[3] > scrollY + w.height) {
                    scrollY = b[1] + b[3] - w.height;
                }
                return true;
            }
        }
        int step = Browser.fontHeight(0, 0) * dir;
        int max = Browser.maxInt(0, contentHeight - w.height);
        int y = Browser.clamp(scrollY + step, 0, max);
        boolean changed = y != scrollY;
        scrollY = y;
        return changed;
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /** Index of the link at a point of the window, or -1. */
    public int linkAt(int px, int py, BrowserWindow w) {
        for (int i = 0; i < links.size(); i++) {
            int[] b = (int[]) ((Object[]) links.elementAt(i))[2];
            int lx = w.x - scrollX + b[0];
            int ly = w.y - scrollY + b[1];
            if (px >= lx && px < lx + b[2] && py >= ly && py < ly + b[3]) {
                return i;
            }
        }
        return -1;
    }

    /** State snapshot: [0] address, [1] title, [2] scroll position. */
    public Object[] getState() {
        return new Object[]{name, title, new Integer(scrollY)};
    }

    /** Frees a cached page. */
    public void discard(int mode) {
        elements.removeAllElements();
        links.removeAllElements();
    }

    public void close() {
        loading = false;
    }

    public void hide(boolean repaint) {
        if (hostWindow != null && hostWindow.overlayPage == this) {
            hostWindow.overlayPage = null;
        }
        if (repaint) {
            Browser.requestRepaint();
        }
    }

    /** The page may be blanked to be made again. */
    public boolean isBlankable() {
        return kind != -1;
    }

    // ---- editing ----
    /** Value of the page's input field, which an editor opened over a plain page (kind -1) starts with. */
    public String fieldValue;
    /** Values kept with the page between edits. */
    public java.util.Hashtable formData = new java.util.Hashtable();
    /** An editor over this page expands over the whole window. */
    public boolean fullScreen;
    /** The page is laid out wider than the window. */
    public boolean wideLayout;
    /** Width of the page's content. */
    public int maxWidth;
    /** An editor edits a field of this page. */
    public boolean editing;
    /** Loading state: 3 and 4 receiving, 5 and above done. */
    public int loadState = 5;
    /** Bytes received and expected while loading. */
    public int receivedBytes;
    public int totalBytes;
    /** Icon of the page, or null. */
    public javax.microedition.lcdui.Image icon;

    /**
     * Bounds {x, y, w, h} of field i (the page's links are its fields), in page coordinates, or on
     * the screen when onScreen is set; null when there is no such field.
     */
    public int[] getFieldBounds(int index, boolean onScreen) {
        if (index < 0 || index >= links.size()) {
            return null;
        }
        int[] b = (int[]) ((Object[]) links.elementAt(index))[2];
        if (!onScreen) {
            return new int[]{b[0], b[1], b[2], b[3]};
        }
        int left = hostWindow == null ? 0 : hostWindow.x;
        return new int[]{left - scrollX + b[0], getLineTop(b[1]), b[2], b[3]};
    }

    /** Screen bounds of the focused field, or null. */
    public int[] getFieldRect() {
        return getFieldBounds(focusIndex, true);
    }

    /** Screen y of a page y. */
    public int getLineTop(int y) {
        return (hostWindow == null ? 0 : hostWindow.y) - scrollY + y;
    }

    public void setLoaded(boolean loaded) {
        loading = !loaded;
    }

    /** Takes the text an editor hands to the page: it becomes the value of the page's field. */
    public void openTarget(String text, boolean submit) {
        fieldValue = text;
        Browser.requestRepaint();
    }

    /** The page's icon; the page placeholder icon when it has none. */
    public javax.microedition.lcdui.Image getIcon() {
        return icon != null ? icon : Browser.icons[18];
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    /**
     * Goes to link number text (from 1) of the page of a window (the top window when null). With
     * test set it only tells whether there is such a link.
     */
    public static boolean openPageAt(BrowserWindow window, String text, boolean test) {
        BrowserWindow w = window != null ? window : WindowStack.getTopWindow();
        Page p = w == null ? null : w.page;
        int n = TextUtils.parseIntOrDefault(text == null ? null : text.trim(), 0);
        if (p == null || n < 1 || n > p.links.size()) {
            return false;
        }
        if (!test) {
            p.focusIndex = n - 1;
            Browser.openLink(p.getLink(), w);
        }
        return true;
    }

    /** The window whose page a command or menu refers to. */
    BrowserWindow getActiveSession() {
        return hostWindow;
    }

    /** The page's own command hook: menus build themselves here. */
    public void handleCommand(int id, BrowserWindow view, int index, boolean editCtx, PathTree list) throws java.io.IOException {
    }

    /** Chooses what Browser.currentEntry() describes: the edit field, or the focused element. */
    public static void selectContext(boolean editField) {
        Browser.entryContext = editField;
    }

    public static boolean hasForm(Page p) {
        return p != null && TextUtils.isNotEmpty(p.getFormAction());
    }

    public String getFormAction() {
        return form == null ? null : form.action;
    }

    public boolean isEmptyPage() {
        return links.isEmpty() && (lines == null || lines.isEmpty());
    }

    /** Internal pages (menus, lists) can't be edited or saved. */
    public boolean isReadOnly() {
        return kind != -1;
    }

    /** A built-in icon by its negative id. */
    public javax.microedition.lcdui.Image loadIcon(int id, int a, int b, int c) {
        return id < 0 && -id < Browser.icons.length ? Browser.icons[-id] : null;
    }

    /** Ends a row: the pen goes back to the left. */
    public void newRow() {
        offsetX = startX;
    }

    public void applyStyle(int style) {
        this.style = style;
    }

    public void drawText(String text, int font, int color, int x, int y) {
        addItem(TEXT, text, x, y, Browser.measureText(font, text, 0), Browser.fontHeight(font, 0), font, color, 0);
    }

    /** A submenu arrow at x, on the pen's row, h high. */
    public void drawMarker(int x, int h, int dir, int argb) {
        addItem(MARK, null, x - h / 2, offsetY + h / 4, h / 2, h / 2, 0, argb, dir);
    }

    /** A check box whose link is name; state 2 checked. */
    public void drawCheckBox(String name, String value, int state, int x, boolean a, boolean b) {
        int size = Browser.checkboxSize;
        addItem(BOX, value, offsetX + x, offsetY, size, size, 0, UiPainter.palette[42], state);
        addLink(name, value, offsetX + x, offsetY, size, size);
        offsetX += x + size + 2;
    }

    public void drawSeparator(boolean full) {
        addItem(RULE, null, startX + 2, offsetY + 2, rowWidth, 1, 0, UiPainter.palette[43], 0);
        offsetY += 5;
    }

    public void beginLink(int kind, String title, String target, boolean a) {
        linkTitle = title;
        linkTarget = target;
        linkBounds = null;
    }

    public void setLinkBounds(int x, int y, int w, int h) {
        linkBounds = new int[]{x, y, w, h};
    }

    public void endLink() {
        if (linkBounds != null) {
            addLink(linkTarget, linkTitle, linkBounds[0], linkBounds[1], linkBounds[2], linkBounds[3]);
        }
        linkTarget = null;
    }

    /** An icon cell of a grid: the icon, its caption under it, a tick when checked, and its link. */
    public void drawKeyLabel(javax.microedition.lcdui.Image img, String target, String label, int icon, int x, int y, int w, int h,
                             int focusMode, int pad, int color, int color2, int font, boolean checked, boolean spacer,
                             int a, boolean b, boolean c, boolean submenu) {
        Object[] cell = new Object[]{new Integer(ICON), label, new int[]{x, y, w, h, 1, color, checked ? 2 : 0}, img != null ? img : loadIcon(icon, 0, 0, -1)};
        elements.addElement(cell);
        contentHeight = Browser.maxInt(contentHeight, y + h);
        if (!spacer) {
            addLink(target, label, x, y, w, h);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Fills the saved form of the page from its text. */
    public void prepareSave() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            sb.append((String) lines.elementAt(i)).append('\n');
        }
        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            data = sb.toString().getBytes();
        }
        stateTitle = title;
        stateUrl = url;
        statePosition = scrollY;
        dirty = false;
    }

    // ---- owner of a list tab's list (Browser.getOrCreatePage) ----
    /** The labels of the link rows {label, address, URL A, URL B} as a list tab lists them. */
    public Vector listItems;

    /** The row of item p: the row whose label is the very String the list holds (the list may be sorted). */
    String[] listRow(int p) {
        Object label = listItems != null && p >= 0 && p < listItems.size() ? listItems.elementAt(p) : null;
        for (int i = 0; label != null && i < lines.size(); i++) {
            if (((String[]) lines.elementAt(i))[0] == label) {
                return (String[]) lines.elementAt(i);
            }
        }
        return null;
    }

    /** Item p was chosen: the page the cache saved for it opens in the top window, or else its address. */
    public void selectItem(int p) {
        String[] row = listRow(p);
        if (row != null && !Navigator.showSaved(WindowStack.peekWindow(null, false), row[1], row[2], row[3])) {
            Browser.openLink(row[1], null);
        }
    }

    /** Items were deleted from the list: the page cache drops their entries, and the list opens again at row p. */
    public void onItemsRemoved(int p) {
        for (int i = 0; i < lines.size(); i++) {
            String[] row = (String[]) lines.elementAt(i);
            int at = listItems.size();
            while (--at >= 0 && listItems.elementAt(at) != row[0]) {
            }
            if (at < 0 && CacheManager.instance != null) {
                CacheManager.instance.removeEntry(row[2], row[3], false);
            }
        }
        Browser.openPageList(kind, p);
    }

    /** Shows item p's label and its address, as a link, in a popup. */
    public void showItemDetail(int p) {
        String[] row = listRow(p);
        if (row != null) {
            Vector detail = new Vector();
            detail.addElement(row[0]);
            detail.addElement(new String[]{row[1], row[1]});
            Browser.instance.openPopup(WindowStack.getTopWindow(), new Page(null, row[0], detail));
        }
    }

    /** The list tab was closed: the rows are let go until the list opens again. */
    public void finishList() {
        lines.removeAllElements();
        listItems.removeAllElements();
    }
}
