import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas, and the one home of the program's global state and of the helpers that fit no
 * other class.
 */
public class Browser extends Canvas {

    public static Browser instance;
    public static BrowserMidlet midlet;
    public static final Random random = new Random();

    // ---- screen geometry ----
    public static int screenWidth;
    public static int screenHeight;
    /** Height of the soft-key bar at the bottom. */
    public static int footerHeight;
    /** Visible area bounds for translucent panels. */
    public static int maxX;
    public static int maxY;
    /** Default icon size in pixels. */
    public static int iconSize = 16;
    /** Scroll-bar thickness. */
    public static int scrollBarWidth = 6;
    public static Image[] icons = new Image[335];
    public static int[] activeColors = {0x3366CC};
    public static int[] inactiveColors = {0xB0B8C8};
    /** Text drawn after the date in the footer. */
    public static String dateSuffix = "";

    /** -1 while no pointer is down on the canvas; otherwise the time it went down. */
    public long pointerDownTime = -1L;
    public boolean hasFocus;
    public boolean busy;

    // ---- fonts ----
    public static final Font[] fonts = new Font[6];
    /** Per-slot vertical offset added when drawing. */
    public static final byte[] glyphOffsets = new byte[6];
    /** Slots 0..5 drawn with the custom bitmap font. */
    public static int customSlots;
    /** Built-in bitmap fonts are used instead of the platform fonts. */
    public static boolean bitmapFonts;
    public static boolean smoothFonts = true;
    public static boolean builtinFontFailed;
    public static boolean customFontFailed;
    /** Low-memory mode: no bitmap fonts. */
    public static boolean compactLayout;
    public static byte[] cachedBytes;
    /** -1 turns the custom bitmap fonts off. */
    public static int customFontState;

    // ---- device and drawing flags ----
    public static boolean alphaSupported = true;
    public static boolean noScale;
    public static boolean noTimeouts;
    public static boolean disablePngDecoder;
    public static boolean copyInput;
    public static boolean noFallback;
    public static boolean hasSecondaryArt;
    public static boolean hasTertiaryArt;
    public static boolean useDitherMask;
    public static boolean useClipFill;
    public static boolean useStringDraw;
    public static boolean convertRawImages;
    public static boolean cacheEnabled = true;
    public static boolean shadowsEnabled = true;
    /** Dark theme. */
    public static boolean darkTheme;
    public static boolean spriteOk;
    public static boolean skipGrowAnim;
    public static boolean vibrationOn = true;
    public static boolean animationsOn = true;
    public static boolean transitionsOn = true;
    /** Scaling benchmark count; below 0 until it has run. */
    public static int scaleCount = -1;
    /** Blit benchmark count; below 0 until it has run. */
    public static int blitCount = -1;
    public static int memoryMode;
    /** Selects the file API: 1 listing, 2 Siemens, 3 JSR-75, 5 Motorola. */
    public static int fileApi = 3;
    public static int[] charMap = new int[64];

    // ---- clip stack ----
    public static boolean clipSaved;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    public static final Stack clipStack = new Stack();

    // ---- connect progress ----
    public static String[] serverNames = new String[0];
    public static int serverIndex = -1;
    public static int lastServerIndex;
    public static long lastServerTime;
    public static boolean allMenuOpen;
    public static int connectStep;

    // ---- status counters ----
    public static int memBytes;
    public static int fileBytes;
    public static int nextTick;
    public static int extraBytes;
    public static int pagesLoaded;
    public static long bytesReceived;
    public static long bytesSent;

    // ---- text settings ----
    /** 24-hour clock. */
    public static boolean clock24 = true;
    /** Seconds are shown in times. */
    public static boolean showSeconds;
    /** 1: digit runs sort by value. */
    public static int digitSort = 1;
    public static int hourOffset;
    public static int minuteOffset;
    public static final String[] dateFormats = {"yyyy", "yy", "MM", "dd", "HH", "mm", "ss"};
    public static final String[] fieldNames = {"%tab", "%tabs", "%url", "%ua", "%mem", "%pages", "%in", "%out"};
    public static String filterRules = "";
    public static String altFilterRules = "";
    public static String reverseFilterRules = "";
    public static String altReverseFilterRules = "";
    public static boolean filterRulesEnabled;
    public static boolean altFilterRulesEnabled;
    public static boolean reverseFilterRulesEnabled;
    public static boolean altReverseFilterRulesEnabled;
    public static boolean filterRulesCaseSensitive;
    public static boolean reverseFilterRulesCaseSensitive;
    public static String userAgent = "Browser/1.0 (MIDP-2.0)";
    /** The server: this machine, on port 8642 or on the one the system property server.port names. */
    public static String serverUrl = TextUtils.concat3("http://127.0.0.1:", System.getProperty("server.port") == null ? "8642" : System.getProperty("server.port"), "/");
    /** The server operation in progress. */
    public static final Network network = new Network();

    private static Hashtable texts;

    /** The info overlay (UiPainter.drawInfoOverlay) is shown; the key in charMap[59] hides it. */
    public static boolean infoShown = true;

    public static void start() {
        instance = new Browser();
        instance.setFullScreenMode(true);
        instance.setTitle("");
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        for (int i = 0; i < 6; i++) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, (i & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    i < 2 ? Font.SIZE_MEDIUM : i < 4 ? Font.SIZE_SMALL : Font.SIZE_LARGE);
        }
        loadSettings();
        initKeyTables();
        loadPalette();
        BitmapFont.loadAll();
        footerHeight = fontHeight(0, 0) + 4;
        maxX = screenWidth;
        maxY = screenHeight - footerHeight;
        UiPainter.initEdgeImages();
        UiPainter.reset();
        Image blank = Image.createRGBImage(new int[iconSize * iconSize], iconSize, iconSize, true);
        for (int i = 0; i < icons.length; i++) {
            icons[i] = blank;
        }
        FileManager.setRegistry(new PlatformRegistry());
        TextEditor.loadCharTable();
        loadBookmarks();

        new NullRenderer();
        WindowStack.reset();
        instance.activeWindow.setState(8201);
        restoreSession();
        String[] roots = FileManager.getRootNames();
        if (cacheEnabled && roots != null && roots.length > 0) {
            // the page cache lives in a folder of the first root
            cacheFolder = TextUtils.concat2(roots[0], cacheFolder);
            CacheManager.instance = new CacheManager(-1);
        }
        updateTitle();
    }

    /** Saves what is saved at exit and closes what is open. */
    public static void shutdown() {
        saveSession(true);
        saveBookmarks();
        try {
            FileConnectionCache.closeAll();
        } catch (Exception e) {
        }
        FileManager.deleteTempFiles();
    }

    /**
     * Exits. Archives changed while the program ran are saved first, on a thread of their own,
     * with the progress overlay; closing the overlay cancels the save.
     */
    public static void exit() {
        startThread(new Runnable() {
            public void run() {
                FileTask.progress = new TransferPanel(null);
                try {
                    FileConnectionCache.closeAll();
                } catch (Exception e) {
                }
                new FileTask("").finish();
                midlet.exit();
            }
        });
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        maxX = w;
        maxY = h - footerHeight;
        if (WindowStack.stacks != null) {
            updateLayout();
        }
    }

    protected void paint(Graphics g) {
        repaintNeeded = false;
        g.setColor(UiPainter.palette[16]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintTabs(g);
        Vector stack = WindowStack.stacks[WindowStack.currentIndex];
        int editorAt = stack == null ? 0 : stack.size();
        for (int i = 0; stack != null && i < editorAt; i++) {
            if (((BrowserWindow) stack.elementAt(i)).hasFlag(16)) {
                editorAt = i;
            } else {
                ((BrowserWindow) stack.elementAt(i)).paint(g);
            }
        }
        BrowserWindow top = WindowStack.getTopWindow();
        if (top != null && top.numberInput != null) {
            top.numberInput.paint(g);
        }
        if (playerVisible && player != null) {
            player.drawPlayerInfo(g, false);
            paintCommands(g, player.menuState1, player.menuState2, player.menuState3);
            return;
        }
        int footerY = screenHeight - footerHeight;
        UiPainter.fillFrame(g, 0, footerY, screenWidth, footerHeight, true);
        g.setColor(UiPainter.palette[46]);
        UiPainter.drawText(g, 0, text(2), 2, footerY + 2, Graphics.TOP | Graphics.LEFT, 1);
        UiPainter.drawText(g, 0, text(canGoBack() ? 4 : 10), screenWidth - 2, footerY + 2, Graphics.TOP | Graphics.RIGHT, 1);
        Toolbar.paint(g, footerY, footerHeight);
        if (busy) {
            UiPainter.drawRatioBar(g, screenWidth / 3, footerY - 4, screenWidth / 3, 4, 0, 0, false, true);
        }
        if (infoShown) {
            UiPainter.drawInfoOverlay(g);
        }
        // an editor, with its touch keyboard, stands over the bars, and its menus over it
        for (int i = editorAt; stack != null && i < stack.size(); i++) {
            ((BrowserWindow) stack.elementAt(i)).paint(g);
        }
    }

    /** The tab bar: a slot for each tab, the current one filled, and the extra slot that adds a tab. */
    private void paintTabs(Graphics g) {
        int top = infoShown ? fontHeight(0, 0) : 0;
        int h = headerHeight() - top;
        if (h <= 0 || WindowStack.slotBounds == null) {
            return;
        }
        for (int i = 0; i < WindowStack.slotBounds.length; i++) {
            int[] b = (int[]) WindowStack.slotBounds[i];
            boolean extra = i >= WindowStack.stacks.length;
            boolean current = i == WindowStack.currentIndex;
            UiPainter.drawTabFrame(g, b[0], top + 1, b[1] - b[0], h - 2, true, current);
            BrowserWindow w = extra ? null : WindowStack.findActiveWindow(i);
            String label = extra ? "+" : w == null || w.page == null || TextUtils.isEmpty(w.page.title) ? String.valueOf(i + 1) : w.page.title;
            UiPainter.drawText(g, 1, TextUtils.truncateWithEllipsis(1, label, b[1] - b[0] - 4, null, 0), b[0] + 2, top + 3, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (showTitle && !compactTitle) {
            g.setColor(UiPainter.palette[42]);
            String title = TextUtils.truncateWithEllipsis(1, getTitle(), screenWidth / 3, null, 0);
            UiPainter.drawText(g, 1, title, screenWidth - 2, top + 3, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    /** A menu, popup, side window or list tab is open, or the top window has a page to go back to. */
    private static boolean canGoBack() {
        BrowserWindow w = WindowStack.getTopWindow();
        return w != null && (w.hasFlag(2) || w.hasFlag(8) || w.page != null && w.page.kind == 53394 || entryAt(w.history, w.historyPos + backStep(w)) != null);
    }

    /** The step back in w's history: 0 while a page is shown over the history's own (the bookmark page, the options), else -1. */
    private static int backStep(BrowserWindow w) {
        Object[] here = entryAt(w.history, w.historyPos);
        return here != null && here[8] instanceof Page && here[8] != w.page ? 0 : -1;
    }

    protected void keyPressed(int keyCode) {
        if (playerVisible && player != null) {
            player.keyPressed(keyCode);
            return;
        }
        BrowserWindow top = WindowStack.getTopWindow();
        if (editor != null && keyCode != -6 && top != null && top.hasFlag(16)) {
            editorKey(keyCode, 0);
            return;
        }
        if (keyCode == (charMap[59] >>> 16)) {
            infoShown = !infoShown;
            updateLayout();
            return;
        }
        if (top != null && top.numberInput != null && top.numberInput.hasEntries()) {
            top.numberInput.handleKey(keyCode);
            return;
        }
        if (keyCode >= '0' && keyCode <= '9' && top != null && top.page != null && !top.page.links.isEmpty()) {
            top.numberInput = new PageNumberInput(top);
            top.numberInput.start();
            top.numberInput.handleKey(keyCode);
            return;
        }
        if (keyCode == '*') {
            WindowStack.insertStack(true, false, true);
            return;
        }
        if (keyCode == -6) {
            if (top != null && top.hasFlag(16)) {
                openMenu(41236, top);
            } else if (top != null && top.hasFlag(2)) {
                hideMenu(true, null);
            } else {
                // a list tab and the transfers view have their own menu, a finished transfer's row another
                int kind = top == null || top.page == null ? 0 : top.page.kind;
                openMenu(kind == 53394 ? listMenu(top) : kind == 17456 ? (Downloads.selected() != null && Downloads.selected().isFinished() ? 41227 : 41226) : kind == 17459 ? 41221 : kind == 12352 ? 41225 : kind == 45056 ? bookmarkMenu(top) : 41216, top);
            }
            return;
        }
        if (keyCode == -7) {
            goBack(top);
            return;
        }
        int action = getGameAction(keyCode);
        if (top != null && top.page != null && top.hasFlag(2) && (action == LEFT || action == RIGHT)) {
            // in a menu, left and right move along the grid
            top.page.scroll(action == LEFT ? -1 : 1, top);
        } else if (top != null && top.page != null && (action == UP || action == DOWN)) {
            top.page.scroll(action == UP ? -1 : 1, top);
        } else if (top != null && top.page != null && action == FIRE) {
            top.page.activateFocus(false);
        } else if (action == LEFT || action == RIGHT) {
            WindowStack.selectStack(WindowStack.currentIndex + (action == LEFT ? -1 : 1), false);
        }
        requestRepaint();
    }

    protected void keyRepeated(int keyCode) {
        BrowserWindow top = WindowStack.getTopWindow();
        if (editor != null && top != null && top.hasFlag(16)) {
            editorKey(keyCode, 10);
        }
    }

    protected void keyReleased(int keyCode) {
        if (playerVisible && player != null) {
            player.keyReleased(keyCode);
        }
    }

    /** A key for the editor: arrows as their game action, fire as -5, the right soft key closes it. */
    private void editorKey(int keyCode, int actionType) {
        int action = keyCode < 0 ? getGameAction(keyCode) : 0;
        if (keyCode == -7) {
            exitEditor();
        } else if (action == FIRE) {
            editor.onKey(-5, actionType, null, false);
        } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            editor.onKey(action, actionType, null, false);
        } else {
            editor.onKey(keyCode, actionType, null, false);
        }
        requestRepaint();
    }

    /** Closes the editor: it slides out, or, where it does not slide (startExit false), it leaves at once. */
    private void exitEditor() {
        if (!editor.startExit()) {
            removeScreen(editor.screenItem);
            setEditor(null);
        }
    }

    /**
     * Opens the inline editor over the top window: for a field's native text box, or with none for
     * the address field (mode 16), which opens what is typed and keeps it in the typed history.
     */
    public TextEditor openEditor(InputBox box, int editMode) {
        BrowserWindow under = WindowStack.getTopWindow();
        under.top = under.y;
        activeListener = box == null && editMode == 16 ? new InputBox(text(548), "", 1024, javax.microedition.lcdui.TextField.URL, 0) : box;
        BrowserWindow w = new BrowserWindow(16, under, under.groupId, under.tabId, false, false);
        WindowStack.stacks[under.tabId].addElement(w);
        TextEditor e = new TextEditor(w, under, editMode, true);
        w.editor = e;
        setEditor(e);
        e.layoutAll();
        requestRepaint();
        return e;
    }

    /** Closes the top menu or popup, or goes back in the window's history, or exits. */
    void goBack(BrowserWindow top) {
        if (top != null && top.hasFlag(2)) {
            hideMenu(false, null);
        } else if (top != null && top.hasFlag(8)) {
            removeScreen(top);
        } else if (top != null && top.page != null && top.page.kind == 53394) {
            ItemListScreen.finishAction(top);
        } else if (!moveInHistory(top, top == null ? -1 : backStep(top))) {
            exit();
        }
    }

    /** Shows the page before (-1) or after (1) the current one in a window's history. */
    boolean moveInHistory(BrowserWindow w, int dir) {
        Object[] entry = w == null ? null : entryAt(w.history, w.historyPos + dir);
        if (entry == null) {
            return false;
        }
        w.historyPos += dir;
        if (entry[8] instanceof Page) {
            w.show((Page) entry[8]);
        } else {
            openLink((String) entry[0], w);
        }
        updateTitle();
        return true;
    }

    protected void pointerPressed(int x, int y) {
        pointerDownTime = System.currentTimeMillis();
        if (playerVisible && player != null) {
            player.pointerPressed(x, y);
            return;
        }
        BrowserWindow top = WindowStack.getTopWindow();
        if (editor != null && top != null && top.hasFlag(16)) {
            VirtualKeyboard kb = editor.keyboard;
            keyboardTouched = kb != null && kb.visible && kb.contains(x, y);
            if (keyboardTouched) {
                kb.onPointerPressed(x, y);
            } else if (editor.containsPoint(x, y)) {
                touchActive = true;
                // the editor takes y from its window's top, as it measures its rows
                editor.onTouchDown(x, y - editor.screenItem.y);
            } else {
                exitEditor();
            }
            requestRepaint();
            return;
        }
        if (y >= screenHeight - footerHeight) {
            if (x < screenWidth / 4 || x > screenWidth * 3 / 4) {
                keyPressed(x < screenWidth / 4 ? -6 : -7);
            } else if (Math.abs(x - screenWidth / 2) < screenWidth / 12 && (top == null || !top.hasFlag(2))) {
                // the date between the arrows opens the recent menu: download, files, downloads
                openMenu(41220, top);
            } else {
                moveInHistory(top, x < screenWidth / 2 ? -1 : 1);
            }
        } else if (y < headerHeight()) {
            int slot = WindowStack.findSlot(x);
            if (slot < 0 && y >= statusBarHeight() && top != null && !top.hasFlag(2)) {
                // the title at the right of the tab bar is the address field: a new address
                openEditor(null, 16).clearText();
            } else if (slot >= 0) {
                WindowStack.targetIndex = slot;
                WindowStack.activateTarget(x);
            }
        } else if (top != null && top.page != null) {
            int link = top.page.linkAt(x, y, top);
            if (link >= 0) {
                top.page.focusIndex = link;
                top.page.activateFocus(false);
            }
        }
        requestRepaint();
    }

    /** The touch went down on the touch keyboard. */
    private boolean keyboardTouched;

    protected void pointerDragged(int x, int y) {
        if (editor != null && keyboardTouched && editor.keyboard != null) {
            editor.keyboard.onPointerMoved(x, y);
        } else if (editor != null && touchActive) {
            editor.onPointerDrag(x, y - editor.screenItem.y);
        }
        requestRepaint();
    }

    protected void pointerReleased(int x, int y) {
        pointerDownTime = -1L;
        if (editor != null) {
            if (keyboardTouched && editor.keyboard != null) {
                editor.keyboard.onPointerReleased();
            } else if (touchActive) {
                touchActive = false;
                editor.onPointerPress(x, y);
            }
            keyboardTouched = false;
            requestRepaint();
            return;
        }
        if (playerVisible && player != null) {
            player.pointerReleased(x, y);
        }
    }

    public void setBusy(boolean busy, boolean focus) {
        this.busy = busy;
        hasFocus = focus;
        repaint();
    }

    // ---- palette ----

    /** Fills UiPainter.palette from the "palette.txt" resource: one hex colour a line, by index. */
    private static void loadPalette() {
        String[] lines = TextUtils.splitOn(readText("palette.txt"), 0, '\n');
        for (int i = 0; lines != null && i < lines.length && i < UiPainter.palette.length; i++) {
            UiPainter.palette[i] = (int) Long.parseLong(lines[i].trim(), 16);
        }
    }

    // ---- small math ----

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    /** The smaller of two values. */
    public static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    public static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    /** One 8-bit channel of a colour. */
    public static int colorChannel(int argb, int shift) {
        return (argb >>> shift) & 0xFF;
    }

    /** The Integer at a[i], 0 when there is none. */
    public static int getIntAt(Object[] a, int i) {
        return a != null && i < a.length && a[i] instanceof Integer ? ((Integer) a[i]).intValue() : 0;
    }

    /** The record is of that type (its [3]). */
    public static boolean hasType(Object[] rec, int code) {
        return recordType(rec) == code;
    }

    /** The type of a bookmark record: 8 bookmark, 12 folder, 10/11/14 special. */
    public static byte recordType(Object[] rec) {
        return (byte) getIntAt(rec, 3);
    }

    public static int indexOfInt(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static void closeQuietly(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Reader) {
                ((Reader) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            }
        } catch (Throwable e) {
        }
    }

    // ---- text metrics ----

    /** The font slot of a font id and style: 0..5 platform or custom font, 6.. built-in bitmap font. */
    public static int fontSlot(int fontId, int style) {
        int slot = ((fontId << 1) | (style & 1)) % 6;
        return bitmapFonts && BitmapFont.getFont(slot + 6) != null ? slot + 6 : slot;
    }

    public static boolean isCustomSlot(int slot) {
        return slot < 6 && (customSlots >> slot & 1) != 0 && BitmapFont.getFont(slot) != null;
    }

    private static boolean platformFont(int slot) {
        return slot < 6 && !isCustomSlot(slot);
    }

    public static int measureText(int fontId, String s, int style) {
        int slot = fontSlot(fontId, style);
        return platformFont(slot) ? fonts[slot].stringWidth(s) : BitmapFont.getFont(slot).measure(s);
    }

    public static int charsWidthAt(int fontId, char[] c, int off, int len, int style) {
        int slot = fontSlot(fontId, style);
        return platformFont(slot) ? fonts[slot].charsWidth(c, off, len) : BitmapFont.getFont(slot).measureChars(c, off, len);
    }

    /** Line height of a font. */
    public static int fontHeight(int fontId, int style) {
        int slot = fontSlot(fontId, style);
        return platformFont(slot) ? fonts[slot].getHeight() : BitmapFont.getHeight(slot);
    }

    // ---- resources, records, texts ----

    public static InputStream openResource(String name) {
        return Browser.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    /** Numbered built-in data resource; null when absent. */
    public static DataInputStream openResource(int id) {
        InputStream in = openResource(id + ".bin");
        return in == null ? null : new DataInputStream(in);
    }

    /** Numbered built-in image; null when absent. */
    public static Image loadImage(int id) {
        return UiPainter.loadImage(id + ".png");
    }

    public static byte[] readResourceBytes(String name) {
        InputStream in = name == null ? null : openResource(name);
        try {
            return in == null ? null : FileManager.readFully(in);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    static String readText(String name) {
        byte[] data = readResourceBytes(name);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** A numbered text of the language table. */
    public static String text(int id) {
        if (texts == null) {
            Hashtable table = new Hashtable();
            String[] lines = TextUtils.splitOn(readText("text.txt"), 0, '\n');
            for (int i = 0; lines != null && i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                if (eq > 0) {
                    table.put(Integer.valueOf(lines[i].substring(0, eq)), lines[i].substring(eq + 1));
                }
            }
            texts = table;
        }
        String s = (String) texts.get(Integer.valueOf(id));
        return s == null ? "" : s;
    }

    public static boolean hasRecord(String name) {
        return readRecord(name) != null;
    }

    /** The first record of the record store of that name, or null. */
    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(rs);
        }
    }

    /** Stores data as the first record of the record store of that name. */
    public static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordStore(rs);
        }
    }

    private static void closeRecordStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Frees what can be rebuilt: the image cache, and at higher levels the text table. */
    public static void releaseMemory(int level, Object arg) {
        UiPainter.reset();
        if (level > 0) {
            cachedBytes = null;
        }
        System.gc();
    }

    // ---- environment ----

    /** The address of the page in the top window. */
    public static String getCurrentUrl() {
        BrowserWindow w = WindowStack.stacks == null ? null : WindowStack.findActiveWindow(WindowStack.currentIndex);
        return w == null || w.page == null || w.page.url == null || isSpecialUrl(w.page.url) ? "" : w.page.url;
    }

    /** Left inset of the top row. */
    public static int getLeftInset() {
        return 0;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String freeMemoryText() {
        Runtime rt = Runtime.getRuntime();
        return TextUtils.concat3(TextUtils.formatSize(rt.freeMemory()), "/", TextUtils.formatSize(rt.totalMemory()));
    }

    /** The value of key in a "key=value&key=value" string, or null. */
    public static String extractParam(String params, String key) {
        if (params == null) {
            return null;
        }
        String[] pairs = TextUtils.splitOn(params, 0, '&');
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            if (pairs[i].startsWith(key) && pairs[i].length() > key.length() && pairs[i].charAt(key.length()) == '=') {
                return pairs[i].substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Index of a known option keyword, or -1. */
    public static int parseOption(String text) {
        return -1;
    }

    /** The current time, corrected by the user's time-zone offset when asked. */
    public static long currentTime(boolean flag, boolean applyOffset) {
        return applyOffset ? TextUtils.currentAdjustedTime() : System.currentTimeMillis();
    }

    public static boolean hasServerUrl() {
        return TextUtils.isNotEmpty(serverUrl);
    }

    public static int tabCount() {
        return WindowStack.stacks.length;
    }

    public static int getPagesLoaded() {
        return pagesLoaded;
    }

    public static long getBytesReceived() {
        return bytesReceived;
    }

    public static long getBytesSent() {
        return bytesSent;
    }

    // ---- windows and tabs ----

    /** The active window. */
    public BrowserWindow activeWindow;
    /** Digits typed for a link number. */
    public int enteredNumber;
    /** Global history: Object[] entries, [8] the cached page. */
    public static Vector historyList = new Vector();
    /** Closed tabs: Object[]{Integer tabId, Object[] state, Vector history, Integer lastPos, Integer historyPos}. */
    public static Vector closedTabs = new Vector();
    /** The tab bar shows an extra slot that adds a tab. */
    public static boolean hasExtraSlot = true;
    /** A new tab goes right after the current one. */
    public static boolean newTabAfterCurrent = true;
    /** A new tab opens with no start page. */
    public static boolean noStartPage = true;
    /** Switching tabs closes an open menu. */
    public static boolean resetOnSwitch = true;
    /** New tabs open the bookmark page. */
    public static boolean newTabsShowBookmarks;
    /** Locked tabs keep their history in the history store. */
    public static boolean persistHistory;
    /** Reset the state after the stacks are reset. */
    public static boolean clearHistoryOnReset;
    /** The program is hidden (in the background). */
    public static boolean hidden;
    public static boolean compactTitle;
    public static boolean showTitle = true;
    public static boolean fullScreen;
    /** After a tab closes, the tab at the same index (1) or the previous one (0) is selected. */
    public static int selectAfterClose;
    /** Number keys: 1 open the link of that number, 2 ask first. */
    public static int numberKeyMode = 1;
    public static boolean useDigitImages;
    public static boolean repaintPending;
    public static boolean repaintNeeded;
    /** Time of the last title change. */
    private static long titleTime;

    public static Thread startThread(Runnable r) {
        Thread t = r instanceof Thread ? (Thread) r : new Thread(r);
        t.start();
        return t;
    }

    public static void waitOn(Object lock, int ms) {
        try {
            synchronized (lock) {
                lock.wait(ms);
            }
        } catch (Exception e) {
        }
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static boolean showsTitle() {
        return showTitle;
    }

    /** Height of the info line and the tab bar above the windows. */
    public static int headerHeight() {
        return statusBarHeight() + (fullScreen ? 0 : fontHeight(1, 0) + 6);
    }

    public static boolean isLastStack(int index) {
        return WindowStack.stacks != null && index == WindowStack.stacks.length - 1;
    }

    public static void requestRepaint() {
        repaintNeeded = true;
        if (instance != null) {
            instance.repaint();
        }
    }

    public static void setCurrentWindow(BrowserWindow window) {
        if (window != null) {
            instance.activeWindow = window;
        }
    }

    /** The title of the top window's page goes to the canvas title, and the arrows follow its history. */
    public static void updateTitle() {
        BrowserWindow w = WindowStack.getTopWindow();
        instance.setTitle(w == null || w.page == null ? "" : TextUtils.nullToEmpty(w.page.title));
        titleTime = System.currentTimeMillis();
        Toolbar.update(1, false, true);
        Toolbar.update(2, false, true);
    }

    public void resetTitle() {
        setTitle("");
    }

    public static void updateScroller() {
        requestRepaint();
    }

    public void updateLayout() {
        WindowStack.layoutSlots();
        WindowStack.refreshWindows();
        requestRepaint();
    }

    public void refresh(boolean relayout) {
        if (relayout && WindowStack.stacks != null) {
            WindowStack.refreshWindows();
        }
        requestRepaint();
    }

    public void refresh() {
        refresh(true);
    }

    public void refreshTitles(Object unused) {
        updateTitle();
        updateLayout();
    }

    public static void refreshScreen(boolean relayout) {
        instance.refresh(relayout);
    }

    /** Brings the tab of a window to the front. */
    public void showTab(BrowserWindow window) {
        if (window != null && window.tabId != WindowStack.currentIndex && WindowStack.stacks != null
                && window.tabId < WindowStack.stacks.length) {
            WindowStack.selectStack(window.tabId, false);
        }
    }

    /** Closes the menus and popups over the current window. */
    public void hideMenu(boolean all, String target) {
        Vector stack = WindowStack.stacks == null ? null : WindowStack.stacks[WindowStack.currentIndex];
        while (stack != null && stack.size() > 1 && ((BrowserWindow) stack.lastElement()).hasFlag(2)) {
            Page menu = ((BrowserWindow) stack.lastElement()).page;
            if (menu != null && (menu.kind == 41474 || menu.kind == 41494) && !menu.embedded && fullScreen != wasFullScreen) {
                // the tab menu forced full screen while it was open
                fullScreen = wasFullScreen;
                updateLayout();
            }
            stack.removeElementAt(stack.size() - 1);
            if (!all) {
                break;
            }
        }
        activeWindow = WindowStack.currentWindow();
        requestRepaint();
    }

    /** Detaches a closing window from the screen. */
    public static void clearPageView(BrowserWindow window) {
        if (instance.activeWindow == window) {
            instance.activeWindow = null;
        }
        window.cleanup(true);
    }

    /** Resets the program state after the tabs are reset. */
    public static void resetState() {
        closedTabs.removeAllElements();
        historyList.removeAllElements();
    }

    // ---- links and commands ----

    /** The internal link of a command. */
    public static String command(int id) {
        return "cmd:" + id;
    }

    /** The command of an internal link, or -1. */
    public static int lookup(String target) {
        String s = stripPrefix(target);
        return s != null && s.startsWith("cmd:") ? TextUtils.parseIntOrDefault(s.substring(4), -1) : -1;
    }

    /** A link without its menu:, dialog: or overlay: prefix. */
    public static String stripPrefix(String target) {
        if (target == null) {
            return "";
        }
        int colon = target.indexOf(':');
        String head = colon < 0 ? "" : target.substring(0, colon);
        return head.equals("menu") || head.equals("dialog") || head.equals("overlay") ? target.substring(colon + 1) : target;
    }

    /** An internal pseudo address. */
    public static boolean isSpecialUrl(String url) {
        return url != null && (url.startsWith("cmd:") || url.startsWith("menu:") || url.startsWith("dialog:")
                || url.startsWith("overlay:") || TextUtils.isSpecialKey(url));
    }

    /** Opens a link in a window (the top window when null): a command at once, an address in the background. */
    public static void openLink(String url, BrowserWindow window) {
        if (url == null || url.length() == 0) {
            return;
        }
        int cmd = lookup(url);
        BrowserWindow top = WindowStack.getTopWindow();
        if (url.startsWith("scw://")) {
            instance.hideMenu(true, null);
            instance.reopenTab(TextUtils.parseIntOrDefault(url.substring(6), -1));
        } else if (url.startsWith("file:///") && (url.endsWith("/") || url.length() == 8)) {
            openDirectory(url.substring(8), window);
        } else if (url.startsWith("file:///") && (Media.isAudio(url) || Media.isImage(url) || Media.isVideo(url))) {
            openFile(url);
        } else if (openBookmark(url, window)) {
            requestRepaint();
        } else if (url.startsWith("opt:")) {
            option(url.substring(4), window == null ? top : window);
        } else if (url.startsWith("menu:")) {
            instance.openMenu(cmd, top);
        } else if (url.startsWith("dialog:")) {
            // the command opens its own dialog
            instance.hideMenu(true, null);
            instance.handleCommand(cmd, null);
        } else if (url.startsWith("overlay:")) {
            // a confirmation: the command runs only when its OK link is taken
            Vector lines = new Vector();
            Object[] link = top == null || top.page == null || top.page.focusIndex < 0 ? null : entryAt(top.page.links, top.page.focusIndex);
            lines.addElement(link == null ? "" : (String) link[1]);
            lines.addElement(new String[]{text(0), stripPrefix(url)});
            lines.addElement(new String[]{text(4), command(81)});
            instance.openPopup(top, new Page(null, null, lines));
        } else if (url.startsWith("box:")) {
            // a check item: its command toggles the state, and the menu is built again to show it
            instance.handleCommand(lookup(url.substring(4)), window);
            if (top != null && top.hasFlag(2) && top.page != null) {
                instance.buildMenu(top.page, top);
            }
        } else if (cmd == 81) {
            instance.hideMenu(false, null);
        } else if (cmd >= 0 && top != null && top.hasFlag(2)) {
            // a command taken from a menu: the menus close before it runs
            instance.hideMenu(true, null);
            instance.handleCommand(cmd, null);
        } else if (cmd >= 0) {
            instance.handleCommand(cmd, window);
        } else {
            startThread(new WorkerThread(window == null ? WindowStack.peekWindow(null, false) : window, url));
        }
    }

    /** Runs a command. */
    public void handleCommand(int cmd, BrowserWindow window) {
        BrowserWindow w = window == null ? WindowStack.peekWindow(null, false) : window;
        int current = WindowStack.currentIndex;
        if (Downloads.command(cmd) || bookmarkCommand(cmd, w)) {
            requestRepaint();
            return;
        }
        TextEditor e = w == null ? null : w.editor;
        switch (cmd) {
            case 53395:
            case 53465:
            case 53398:
            case 53466:
            case 53399:
            case 53433:
            case 53434:
            case 53367:
            case 45071:
            case 12358:
            case 45057:
                ItemListScreen.command(cmd == 45071 ? 53367 : cmd, w);
                break;
            case 45068:
                Downloads.showView();
                break;
            case 45073:
                bookmarkCommand(45056, w);
                break;
            case 53304:
                // Open folder: the folder of the last finished download
                if (!Downloads.completed.isEmpty()) {
                    String path = ((Transfer) Downloads.completed.lastElement()).path.substring(8);
                    openDirectory(path.substring(0, path.lastIndexOf('/') + 1), w);
                }
                break;
            case 17469:
                // Go: the address of the current entry (the focused link, or the page) is opened
                if (TextUtils.isNotEmpty(currentEntry().url)) {
                    openLink(currentEntry().url, w);
                }
                break;
            case 53401:
            case 53402:
            case 45075:
            case 53347:
            case 53348: {
                // the current entry; Page → Add bookmark, and these items of an editor's menu, take the page shown
                Page entry = cmd == 45075 || e != null ? document(w.groupId) : currentEntry();
                if (cmd == 53401) {
                    InputBox.clipboardText = entry.url;
                } else if (cmd == 53402) {
                    sendAddress(entry.url);
                } else {
                    addToBookmarks(cmd == 53348, entry, w);
                }
                break;
            }
            case 53414:
                // Update: the speed dials take the titles of their pages from the server, one after another
                if (w != null && !Page.fetchingTitles) {
                    Page.fetchingTitles = true;
                    startThread(new WorkerThread(10, w));
                }
                break;
            case 45077:
                // Stop loading: the title pass stops before its next request
                Page.fetchingTitles = false;
                break;
            case 45113:
                // a search with the first search engine: the query is asked for
                if (w != null && !searchEngines.isEmpty()) {
                    openBookmark("search:0", w);
                }
                break;
            case 45058:
            case 8201:
            case 53343:
            case 53409:
                // the start page is a step of the window's history, so Back from a page shown over it returns to it
                if (w != null) {
                    Page home = startPage();
                    Navigator.remember(w, home.url, home);
                    w.show(home);
                    updateTitle();
                }
                break;
            case 45082:
                WindowStack.insertStack(true, false, true);
                break;
            case 53413:
                WindowStack.insertStack(false, false, true);
                break;
            case 53342: {
                String url = w == null || w.page == null ? null : w.page.url;
                WindowStack.insertStack(true, false, true);
                if (url != null && !isSpecialUrl(url)) {
                    openLink(url, null);
                }
                break;
            }
            case 53341: {
                BrowserWindow home = WindowStack.getFirstWindow(current);
                if (home != null) {
                    home.tabLocked = !home.tabLocked;
                }
                break;
            }
            case 45085:
                WindowStack.selectStack(current + 1, false);
                break;
            case 45086:
                WindowStack.selectStack(current - 1, false);
                break;
            case 45087:
                WindowStack.moveCurrentStack(-1);
                break;
            case 45088:
                WindowStack.moveCurrentStack(1);
                break;
            case 45090:
                if (!WindowStack.hasSavedHistory(current)) {
                    WindowStack.closeCurrentStack(false);
                }
                break;
            case 53324:
            case 53325:
            case 53326:
            case 53327:
                Media.playerCommand(cmd);
                break;
            case 522:
                exit();
                break;
            case 12310:
            case 12313:
            case 45079:
                // reload: the same address takes its history entry's place
                if (w != null && w.page != null && w.page.url != null && !isSpecialUrl(w.page.url)) {
                    startThread(new WorkerThread(w, w.page.url));
                }
                break;
            case 12373:
            case 12374:
                if (w != null && w.page != null) {
                    w.page.scrollTo(w.page.scrollX, cmd == 12373 ? 0 : maxInt(0, w.page.contentHeight - w.height));
                }
                break;
            case 12312:
                listOrder ^= 1;
                break;
            case 53446:
            case 53447: {
                // the check items Images and Fit to screen of the page the menus are over
                Page shown = w == null || w.page == null ? null : w.page.getActiveSession().page;
                if (shown != null && cmd == 53446) {
                    shown.imagesOn = !shown.imagesOn;
                } else if (shown != null) {
                    shown.fitToScreen = !shown.fitToScreen;
                }
                break;
            }
            case 53338:
            case 53339:
            case 45066:
                CacheManager.savePage(w);
                break;
            case 45063:
                // the player comes to the front again: it takes keys, and its loop repaints the panel
                if (player != null) {
                    MediaPlayerCanvas.backPressed = false;
                    player.fullRedraw = true;
                }
                playerVisible = player != null;
                break;
            case KEY_TEST:
                // the key test screen; 0 or a double tap returns
                midlet.show(new MediaPlayerCanvas(true));
                break;
            case GAME:
                // the hidden game: the one left after its end is shown again, else the saved one is loaded
                if (gameScreen == null) {
                    gameScreen = new MediaPlayerCanvas(0, 0, 0, 0, false);
                }
                midlet.show(gameScreen);
                break;
            case 45092:
                // Open: the current entry; on a list tab (the saved pages) the focused row, as Fire opens it
                if (w != null && w.page != null && w.page.kind == 53394) {
                    ItemListScreen.command(53395, w);
                } else {
                    openLink(currentEntry().url, w);
                }
                break;
            case 12345:
                // Recent: Saved pages is offered in the menus while it is on
                marked = !marked;
                break;
            case 12367:
            case 12368:
            case 12369:
            case 12370:
                // Sort order of the saved pages: their list is laid out again in it
                sortOrder = cmd - 12367;
                if (w != null && w.page != null && w.page.kind == 53394) {
                    closeTab(w);
                    openPageList(12358, -1);
                }
                break;
            case 12375:
                // Mark all on the saved pages: the page cache's marks, which their list tab shows
                CacheManager.instance.selectAll();
                w.refresh(true);
                break;
            case 8206:
                // Delete on the saved pages: the marked ones, or the focused one when none is marked; the list opens again
                if (CacheManager.instance.selected.isEmpty() && w.selectedIndex() >= 0) {
                    CacheManager.instance.toggleSelected(w.selectedIndex());
                }
                CacheManager.instance.requestPurge(0);
                while (!CacheManager.isIdle()) {
                    waitOn(instance, 50);
                }
                closeTab(w);
                openPageList(12358, -1);
                break;
            case 17464:
                Downloads.add(currentEntry().url, null);
                Downloads.showView();
                break;
            case 53392:
                openEditor(null, 16);
                break;
            case 8194:
                if (w != null && (w.closable || w.page != null && w.page.kind == 53394)) {
                    closeTab(w);
                }
                break;
            case 45070:
                openEditor(null, 16);
                break;
            case 113:
                // Follow link, and OK of an editable field: the editor's fire
                if (e != null) {
                    e.onKey(-5, 0, null, false);
                }
                break;
            case 129:
                // Close: as the right soft key
                if (e != null) {
                    exitEditor();
                }
                break;
            case 45104:
                openTab(currentEntry().url, null, 0, w, null, false);
                break;
            case 53376:
                if (e != null) {
                    e.startSelection();
                }
                break;
            case 53377:
                if (e != null) {
                    e.clearSelection();
                }
                break;
            case 53408:
            case 53378:
                if (e != null) {
                    e.copySelection(cmd == 53378);
                }
                break;
            case 53379:
                if (e != null) {
                    int end = e.getText().length();
                    e.setCaret(0);
                    e.startSelection();
                    e.getSelection()[1] = end;
                    e.setCaret(end);
                }
                break;
            case 53380:
                if (e != null && e.canInsert(InputBox.clipboardText)) {
                    e.insertString(InputBox.clipboardText);
                }
                break;
            case 53381:
                if (e != null) {
                    e.clearText();
                }
                break;
            case 12352:
            case 45069:
            case 53317:
            case 53346:
            case 4096:
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
                // a section of Settings shows its part of the options page, the other commands all of it
                optionRows = OPTION_PARTS[cmd >= 4096 && cmd <= 4101 ? cmd - 4096 : 2];
                openOptions(w);
                break;
            case 12355:
                startThread(new WorkerThread(7, false, false, false, false, true));
                break;
            case 12359:
                settingsChecked = !settingsChecked;
                break;
            case 531:
                startThread(new WorkerThread(w, command(531)));
                break;
            case 53403:
            case 53349:
                // Connect and Options of the address field's menu: the field closes, its page shows what follows
                if (e != null) {
                    removeScreen(w);
                    setEditor(null);
                    w = w.parent;
                }
                if (cmd == 53349) {
                    openOptions(w);
                } else {
                    startThread(new WorkerThread(5, w));
                }
                break;
            case 17466:
                connectionView().openMenu();
                break;
            case 45061:
                moveInHistory(w, 1);
                break;
            case 12342:
                moveInHistory(w, -1);
                break;
            case 17459:
                openDirectory("", null);
                break;
            case 12330:
            case 12332:
                if (w != null && w.page != null && w.page.kind == 17459) {
                    askFileName(cmd, w);
                }
                break;
            case 12362:
                TextEditor.switchModeZero();
                break;
            case 12363:
                TextEditor.switchModeOne();
                break;
            case 12364:
                TextEditor.switchModeTwo();
                break;
            case 12365:
                TextEditor.switchModeThree();
                break;
            case 12366:
                TextEditor.switchModeFour();
                break;
            case 53350:
                // while the tab menu forces full screen, its check item toggles the state kept for after it
                Page tabMenu = WindowStack.getTopWindow() == null ? null : WindowStack.getTopWindow().page;
                fullScreen = !(tabMenu != null && (tabMenu.kind == 41474 || tabMenu.kind == 41494) && !tabMenu.embedded ? wasFullScreen : fullScreen);
                updateLayout();
                break;
            default:
                break;
        }
        requestRepaint();
    }

    /** Opens menu id in a menu window (flag 2) over a window; the menu builds itself. */
    public void openMenu(int id, BrowserWindow under) {
        if (under == null) {
            return;
        }
        BrowserWindow w = new BrowserWindow(2, under, under.groupId, under.tabId, false, false);
        MenuBuilder menu = new MenuBuilder();
        menu.kind = id;
        WindowStack.stacks[under.tabId].addElement(w);
        w.page = menu;
        menu.hostWindow = w;
        activeWindow = w;
        buildMenu(menu, w);
    }

    /** Builds (or builds again) a menu page in its window. */
    void buildMenu(Page menu, BrowserWindow w) {
        BrowserWindow session = menu.getActiveSession();
        menu.elements.removeAllElements();
        menu.links.removeAllElements();
        menu.contentHeight = 0;
        menu.rowWidth = 0;
        menu.offsetX = menu.startX;
        int focus = menu.focusIndex;
        menu.focusIndex = -1;
        try {
            menu.handleCommand(menu.kind, session, session.selectedIndex(), false, session.page != null && session.page.kind == 45056 ? currentList : null);
        } catch (java.io.IOException e) {
            showMessage("", e.getMessage(), 1);
        }
        if (focus >= 0 && focus < menu.links.size()) {
            menu.focusIndex = focus;
        }
        contextMenu = false;
        requestRepaint();
    }

    /** Opens a closed tab again, with its history and position ("scw://i"). */
    public void reopenTab(int index) {
        Object[] entry = entryAt(closedTabs, index);
        if (entry == null) {
            return;
        }
        closedTabs.removeElementAt(index);
        WindowStack.insertStack(true, false, true);
        BrowserWindow home = WindowStack.getFirstWindow(WindowStack.currentIndex);
        home.history = (Vector) entry[2];
        home.lastPos = ((Integer) entry[3]).intValue();
        home.historyPos = ((Integer) entry[4]).intValue();
        Object[] at = entryAt(home.history, home.historyPos);
        if (at != null && at[8] instanceof Page) {
            home.show((Page) at[8]);
        } else if (at != null) {
            openLink((String) at[0], home);
        }
        updateTitle();
        requestRepaint();
    }

    /** The page a new tab shows. */
    static Page startPage() {
        Vector lines = new Vector();
        lines.addElement(text(220));
        return new Page(command(8201), text(220), lines);
    }

    /** The key held for auto-repeat (space, newline or backspace of the touch keyboard). */
    private int repeatKey;

    /** Arms auto-repeat of a held key: after a pause it goes to the editor every 100 ms until cancelled. */
    public void startKeyRepeat(int key, boolean arm) {
        if (!arm) {
            return;
        }
        repeatKey = key;
        keyRepeatTime = System.currentTimeMillis() + 500;
        timer.schedule(new java.util.TimerTask() {
            public void run() {
                if (keyRepeatTime == -1 || editor == null) {
                    cancel();
                } else if (System.currentTimeMillis() >= keyRepeatTime) {
                    keyRepeatTime = System.currentTimeMillis() + 100;
                    editor.onKey(repeatKey, 0, null, true);
                    requestRepaint();
                }
            }
        }, 100, 50);
    }

    public void cancelKeyRepeat() {
        keyRepeatTime = -1;
    }

    /** Height of the info line at the top, 0 while it is hidden. */
    public static int statusBarHeight() {
        return infoShown ? fontHeight(0, 0) : 0;
    }

    public static boolean hasStatusBar() {
        return infoShown;
    }

    /** A text with its %s filled in. */
    public static String formatText(int id, String arg) {
        String t = text(id);
        int at = t.indexOf("%s");
        return at < 0 ? TextUtils.concat2(t, arg) : TextUtils.concat3(t.substring(0, at), arg, t.substring(at + 2));
    }

    // ---- menus ----

    /** A menu is being built as a context menu (list layout). */
    public boolean contextMenu;
    /** currentEntry describes the edit field (true) or the focused element. */
    public static boolean entryContext;
    /** The address field, as the menus see it. */
    public static InputBox editField;
    /** Menus are grids of icons; simple menus; large font; full screen before the tab menu forced it. */
    public static boolean gridMenus = true;
    public static boolean simpleMenu;
    public static boolean largeFont;
    public static boolean wasFullScreen;
    /** Grid cells: width, widest, icon size; check boxes; side margin; focus style (-1 none). */
    public static int cellWidth = 44;
    public static int maxCellWidth = 52;
    public static int iconWidth = 40;
    public static int iconHeight = 28;
    public static int checkboxSize = 12;
    public static int screenMargin = 6;
    public static int focusStyle;
    public static boolean customIcons;
    /** Feature switches of the menus. */
    public static boolean tabsEnabled = true;
    public static boolean restricted;
    public static boolean offline;
    public static boolean cacheDisabled;
    public static boolean extraEnabled;
    public static boolean hideSearch;
    public static boolean pageInfoEnabled = true;
    public static boolean queueEnabled;
    public static boolean sharingEnabled;
    public static boolean uploadEnabled;
    public static boolean writable = true;
    /** Shown lists and check states of menu items. */
    public static boolean marked;
    public static boolean bookmarksShown = true;
    public static boolean speedDialShown = true;
    public static boolean searchShown = true;
    public static boolean navigationChecked;
    public static boolean optionChecked;
    public static boolean settingsChecked;
    public static boolean toggleChecked;
    public static String lastQuery = "";
    public static String selection;
    public static String formAddress;
    /** Saved pages sort order 0..3; 1 lists in reverse; home mode; device platform. */
    public static int sortOrder;
    public static int listOrder;
    public static int homeMode;
    public static int platform;
    /** Go-to mode and flag per context (page, edit field). */
    public static int defaultMode;
    public static int forwardMode;
    public static boolean defaultFlag;
    public static boolean forwardFlag;
    /** Account. */
    public static boolean loggedIn;
    public static String userName;
    /** Plugins: count, title ids (second half), visibility, switch. */
    public static int pluginCount;
    public static int[] pluginTitles = new int[0];
    public static boolean[] pluginVisible = new boolean[0];
    public static boolean pluginsEnabled;
    /** Notes, custom entries and marked items. */
    public static Vector notes = new Vector();
    public static Vector customEntries = new Vector();
    public static Vector pendingItems = new Vector();
    /** Blocked addresses: host names or address beginnings. */
    public static Vector blocked = new Vector();

    /** The element currentEntry describes: the edit field or the focused link of the page under the menus. */
    public static Page currentEntry() {
        Page e = new Page();
        BrowserWindow w = WindowStack.getVisibleWindow(null);
        w = w == null ? WindowStack.findActiveWindow(WindowStack.currentIndex) : w;
        if (entryContext) {
            e.url = editField.text;
            e.title = editField.text;
        } else if (w != null && w.page != null && w.page.getLink() != null) {
            Object[] link = (Object[]) w.page.links.elementAt(w.page.focusIndex);
            e.url = (String) link[0];
            e.title = (String) link[1];
            e.type = 1;
        } else if (w != null && w.page != null) {
            e.url = w.page.url;
            e.title = w.page.title;
        }
        return e;
    }

    public static String addressFor(boolean editCtx) {
        return editCtx ? editField.text : currentEntry().url;
    }

    /** The page of the window of that tab group. */
    public static Page document(int groupId) {
        BrowserWindow w = WindowStack.getFirstWindow(WindowStack.indexOfWindowId(groupId));
        return w == null || w.page == null ? new Page() : w.page;
    }

    /** The row index a list link carries after its last ':' or '/', or -1. */
    public static int entryIndex(String link) {
        int at = link == null ? -1 : Math.max(link.lastIndexOf(':'), link.lastIndexOf('/'));
        return at < 0 ? -1 : TextUtils.parseIntOrDefault(link.substring(at + 1), -1);
    }

    /** A speed-dial slot without an address. */
    public static boolean isUnset(Object[] entry) {
        return entry == null || TextUtils.isEmpty((String) entry[0]) || entry[0].equals(emptySlotAddress());
    }

    /** The value of key in a page's "key=value&..." attributes, or null. */
    public static String attribute(String attrs, String key) {
        return extractParam(attrs, key);
    }

    /** An address of a real resource that can be saved. */
    public static boolean canSave(String url) {
        return TextUtils.isNotEmpty(url) && !isSpecialUrl(url) && !url.equals(emptySlotAddress());
    }

    public static boolean isLocal(String url) {
        return url != null && url.startsWith("file:");
    }

    /** A local file of that address exists. */
    public static boolean exists(String url) {
        return sizeOf(url) >= 0;
    }

    /** The size of a local file, -1 when there is none. */
    public static long sizeOf(String url) {
        if (!isLocal(url)) {
            return -1;
        }
        FileConnection2 f = null;
        try {
            f = FileManager.openFile(url, 1);
            return f.exists() ? f.fileSize() : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(f);
        }
    }

    /** Where the current content comes from: 4 a local file, 5 the page cache, 1 the network, 0 internal. */
    public static int sourceType() {
        String url = getCurrentUrl();
        return url.length() == 0 ? 0 : isLocal(url) ? 4 : CacheManager.instance != null && CacheManager.instance.fetchEntry(url, null, false) != null ? 5 : 1;
    }

    /** The address is blocked by the content filter. */
    public static boolean isBlocked(String url) {
        for (int i = 0; url != null && i < blocked.size(); i++) {
            if (url.indexOf((String) blocked.elementAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Icon of a command (drawn as a negative id): the command's number in the icon table. */
    public static int iconIndex(int command) {
        return command < 0 ? 17 : command % icons.length;
    }

    /** An icon of the custom icon set. */
    public static int iconFor(int icon) {
        return -icon;
    }

    /** 0 a plain plugin item, 1 checked, 2 unchecked. */
    public static int pluginState(int id, BrowserWindow session) {
        return 0;
    }

    // ---- lists ----

    /** The bookmark trees: the main, server-synced one and a second one. */
    public static PathTree currentList;
    public static PathTree secondaryList;
    /** Search engines: Object[] entries, [0] address, [1] name, [2] icon bytes. */
    public static Vector searchEngines = new Vector();
    /** Speed-dial slots: Object[9] entries, [0] address, [1] and [2] title fields. */
    public static Vector speedDials = new Vector();
    /** Time of the last server contact. */
    public static long lastServerContact;

    /** Null-safe element access. */
    public static Object[] entryAt(Vector v, int i) {
        return v != null && i >= 0 && i < v.size() && v.elementAt(i) instanceof Object[] ? (Object[]) v.elementAt(i) : null;
    }

    public static void removeNulls(Vector v) {
        for (int i = v.size(); --i >= 0; ) {
            if (v.elementAt(i) == null) {
                v.removeElementAt(i);
            }
        }
    }

    /** Whether two keys hold the same bytes. */
    public static boolean keysMatch(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = a.length; --i >= 0; ) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Gives a record a new random 16-byte key. */
    public static void fillKey(Object[] rec) {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i += 4) {
            int r = random.nextInt();
            key[i] = (byte) r;
            key[i + 1] = (byte) (r >> 8);
            key[i + 2] = (byte) (r >> 16);
            key[i + 3] = (byte) (r >> 24);
        }
        rec[7] = key;
    }

    /** The approximate size in bytes of one record field. */
    public static long fieldSize(Object field) {
        return field instanceof String ? ((String) field).length() << 1 : field instanceof byte[] ? ((byte[]) field).length : field == null ? 0 : 4;
    }

    /** The placeholder address of an empty slot. */
    public static String emptySlotAddress() {
        return "www.";
    }

    /** Completes a bookmark entry after its title changed: an empty title takes the address. */
    public static void applyDefaults(Object[] entry, Object[] source) {
        if (TextUtils.isEmpty((String) entry[1])) {
            entry[1] = source[0];
        }
        if (currentList != null) {
            currentList.setDirty(true);
        }
    }

    /** The views that show a list are made again. */
    public static void refreshListFor(Vector list, boolean repaint) {
        // the bookmark pages build their rows from the lists at every layout
        for (int i = 0; WindowStack.stacks != null && i < WindowStack.stacks.length; i++) {
            for (int j = 0; WindowStack.stacks[i] != null && j < WindowStack.stacks[i].size(); j++) {
                BrowserWindow w = (BrowserWindow) WindowStack.stacks[i].elementAt(j);
                if (w.page != null && w.page.kind == 45056) {
                    w.page.layout(w);
                }
            }
        }
        if (repaint) {
            requestRepaint();
        }
    }

    // ---- addresses ----

    public static boolean normalizeUrls = true;
    public static boolean useCp1251;
    /** Network timeout in milliseconds. */
    public static int networkTimeout = 15000;
    /** Bits: 1 and 2 a list was modified, 4 a tab is active; cleared when the sync ends. */
    public static int syncFlags;
    public static boolean autoConnect;
    /** The remembered save folder is kept as it is. */
    public static boolean folderFixed;
    public static String lastFolder = "";

    /** The canonical form of an address. */
    public static String normalizeUrl(String url) {
        return TextUtils.isEmpty(url) ? url : Url.normalize(url);
    }

    /** The canonical form of a link address, or null for an internal or empty one. */
    public static String normalizeUrl(String url, boolean keepSpecial) {
        return TextUtils.isEmpty(url) || (!keepSpecial && isSpecialUrl(url)) ? null : normalizeUrl(url);
    }

    /** An address without its scheme. */
    public static String stripProtocol(String url) {
        return Url.stripProtocol(url);
    }

    /** The folder part of a path, up to its last '/'. */
    public static String folderOf(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** Decodes UTF-8 bytes into dst; returns the number of chars, fewer for bad input. */
    public static int decodeUtf8(byte[] src, int off, int len, char[] dst, boolean replace) {
        int n = 0;
        int end = off + len;
        while (off < end && n < dst.length) {
            int b = src[off++] & 0xFF;
            int need = b < 0x80 ? 0 : b >= 0xC0 && b < 0xE0 ? 1 : b >= 0xE0 && b < 0xF0 ? 2 : -1;
            if (need < 0 || off + need > end) {
                if (replace) {
                    dst[n++] = '?';
                    continue;
                }
                break;
            }
            int c = need == 0 ? b : need == 1 ? b & 0x1F : b & 0x0F;
            for (int i = 0; i < need; i++) {
                int cb = src[off++] & 0xFF;
                if ((cb & 0xC0) != 0x80) {
                    return n;
                }
                c = (c << 6) | (cb & 0x3F);
            }
            dst[n++] = (char) c;
        }
        return n;
    }

    /** UTF-8 bytes of a text. */
    public static byte[] encodeChars(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /** Reads a text written as a 16-bit length and UTF-8 bytes. */
    public static String readUtfString(DataInputStream in) throws java.io.IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    // ---- page cache ----

    /** The folder of the page cache. */
    public static String cacheFolder = "cache/";
    /** The cache is purged by size (0) or by entry count (1). */
    public static int cachePurgeMode;
    /** Cache limits: kilobytes, entries. */
    public static int cacheSizeLimit = 1024;
    public static int cacheEntryLimit = 100;
    public static int journalLimit = 16;
    /** The cache folder is not made before it is used. */
    public static boolean lazyCacheFolder;
    /** Disabled commands. */
    private static final Hashtable disabled = new Hashtable();

    public static void setEnabled(int command, boolean enabled) {
        if (enabled) {
            disabled.remove(new Integer(command));
        } else {
            disabled.put(new Integer(command), Boolean.TRUE);
        }
    }

    public static boolean isEnabled(int command) {
        return !disabled.containsKey(new Integer(command));
    }

    // ---- messages and screens ----

    /** Shows a message over the main screen: type 1 an error, otherwise information. */
    public static void showMessage(String title, String text, int type) {
        Alert alert = new Alert(title, text, null, type == 1 ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, instance);
    }

    /** Shows a screen: 0 the main canvas. */
    public static void showScreen(int level) {
        midlet.show(instance);
        requestRepaint();
    }

    /** Whether number labels are left off this window. */
    public static boolean isWindowExcluded(BrowserWindow window) {
        return window.hasFlag(16);
    }

    /** Width of a char array. */
    public static int charsWidth(int fontId, char[] c, int style) {
        return charsWidthAt(fontId, c, 0, c.length, style);
    }

    /** Width of one char. */
    public static int charWidth(int fontId, char ch, int style) {
        return charsWidthAt(fontId, new char[]{ch}, 0, 1, style);
    }

    /**
     * Eases a value from `from` to `to` over durMs since startTime (low 32 bits of the clock) and
     * returns the value for now; once the time is up, `to`, or with hold the current value.
     */
    public static int easeCurve(int current, int from, int to, int startTime, long durMs, boolean hold) {
        long elapsed = (int) System.currentTimeMillis() - startTime;
        if (elapsed >= durMs || elapsed < 0) {
            return hold ? current : to;
        }
        long t = elapsed * 256 / durMs;
        // ease out: 1 - (1 - t)^2
        long k = 256 - ((256 - t) * (256 - t) >> 8);
        return (int) (from + ((to - from) * k >> 8));
    }

    // ---- settings ----

    /** The settings, by group: behaviour, titles, styles, fonts. */
    static final String[] OPTIONS = {"tagI", "blankTabs", "resetOnSwitch", "extraSlot", "persistHistory", "cache", "normalize", "autoConnect", "numberKeys", "timeout"};
    static final String[] TITLE_OPTIONS = {"showTitle", "compactTitle", "fullScreen"};
    static final String[] STYLE_OPTIONS = {"dark", "shadows", "animations", "transitions", "grid"};
    static final String[] FONT_OPTIONS = {"bitmapFonts", "smoothFonts", "customSlots"};
    /**
     * The parts of the options page that the sections of Settings show (4096 General, 4097
     * Navigation, 4098 Sort order, 4099 Display, 4100 Privacy, 4101 Advanced): the first row, the
     * row after the last and the title. Sort order has no part: the lists keep their own orders.
     */
    static final int[][] OPTION_PARTS = {{0, 4, 243}, {6, 10, 221}, {0, 99, 17}, {10, 18, 242}, {4, 6, 738}, {18, 21, 192}};
    /** The part the options page shows. */
    static int[] optionRows = OPTION_PARTS[2];
    /** Settings being edited, applied by WorkerThread mode 7. */
    public static final Hashtable pendingOptions = new Hashtable();
    private static Hashtable defaults;

    /** The current value of a setting. */
    static Object getOption(String name) {
        int i = indexOf(OPTIONS, name);
        if (i >= 0) {
            switch (i) {
                case 8: return new Integer(numberKeyMode);
                case 9: return new Integer(networkTimeout);
                default: return new Boolean(new boolean[]{newTabAfterCurrent, newTabsShowBookmarks, resetOnSwitch, hasExtraSlot, persistHistory, cacheEnabled, normalizeUrls, autoConnect}[i]);
            }
        }
        i = indexOf(TITLE_OPTIONS, name);
        if (i >= 0) {
            return new Boolean(new boolean[]{showTitle, compactTitle, fullScreen}[i]);
        }
        i = indexOf(STYLE_OPTIONS, name);
        if (i >= 0) {
            return new Boolean(new boolean[]{darkTheme, shadowsEnabled, animationsOn, transitionsOn, gridMenus}[i]);
        }
        i = indexOf(FONT_OPTIONS, name);
        return i == 2 ? (Object) new Integer(customSlots) : i >= 0 ? new Boolean(i == 0 ? bitmapFonts : smoothFonts) : null;
    }

    static void setOption(String name, Object value) {
        boolean b = value instanceof Boolean && ((Boolean) value).booleanValue();
        int n = value instanceof Integer ? ((Integer) value).intValue() : 0;
        if (name.equals("tagI")) newTabAfterCurrent = b;
        else if (name.equals("blankTabs")) newTabsShowBookmarks = b;
        else if (name.equals("resetOnSwitch")) resetOnSwitch = b;
        else if (name.equals("extraSlot")) hasExtraSlot = b;
        else if (name.equals("persistHistory")) persistHistory = b;
        else if (name.equals("cache")) cacheEnabled = b;
        else if (name.equals("normalize")) normalizeUrls = b;
        else if (name.equals("autoConnect")) autoConnect = b;
        else if (name.equals("numberKeys")) numberKeyMode = n;
        else if (name.equals("timeout")) networkTimeout = n;
        else if (name.equals("showTitle")) showTitle = b;
        else if (name.equals("compactTitle")) compactTitle = b;
        else if (name.equals("fullScreen")) fullScreen = b;
        else if (name.equals("dark")) darkTheme = b;
        else if (name.equals("shadows")) shadowsEnabled = b;
        else if (name.equals("animations")) animationsOn = b;
        else if (name.equals("transitions")) transitionsOn = b;
        else if (name.equals("grid")) gridMenus = b;
        else if (name.equals("bitmapFonts")) bitmapFonts = b;
        else if (name.equals("smoothFonts")) smoothFonts = b;
        else if (name.equals("customSlots")) customSlots = n;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = names.length; --i >= 0; ) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The settings of a group as edited, or as they stand where not edited. */
    private static Hashtable group(String[] names, Hashtable from) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < names.length; i++) {
            Object v = from == null ? null : from.get(names[i]);
            h.put(names[i], v != null ? v : getOption(names[i]));
        }
        return h;
    }

    /** The built-in settings, as they stood before the saved ones were read. */
    public static Hashtable defaultOptions() {
        return defaults != null ? defaults : defaultsNow();
    }

    public static Hashtable titleOptions() {
        return group(TITLE_OPTIONS, pendingOptions);
    }

    public static Hashtable styleOptions() {
        return group(STYLE_OPTIONS, pendingOptions);
    }

    public static Hashtable fontOptions() {
        return group(FONT_OPTIONS, pendingOptions);
    }

    public static void applyOptions(Hashtable options) {
        for (java.util.Enumeration e = options.keys(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            setOption(k, options.get(k));
            pendingOptions.remove(k);
        }
        if (instance != null) {
            instance.setFullScreenMode(true);
            instance.updateLayout();
        }
    }

    public static void applyStyles(Hashtable options) {
        applyOptions(options);
        UiPainter.reset();
    }

    public static void applyFonts(Hashtable options) {
        applyOptions(options);
    }

    /** Rebuilds the fonts after a font setting changed. */
    public static void reloadFonts() {
        BitmapFont.loadAll();
        footerHeight = fontHeight(0, 0) + 4;
        if (instance != null) {
            instance.updateLayout();
        }
    }

    /** Reads the custom font data again. */
    public static void loadFontData() {
        customFontState = 0;
        BitmapFont.loadAll();
    }

    /** Fills the key table: the char a key code stands for, in the high 16 bits. */
    public static void initKeyTables() {
        for (int i = 0; i < charMap.length; i++) {
            charMap[i] = i >= ' ' ? i << 16 : 0;
        }
        // Slot 59 is the key that shows and hides the info overlay.
        charMap[59] = '#' << 16;
    }

    /**
     * The options page: a row for each setting with its state (as edited) and, last, Apply. A
     * behaviour setting takes effect at once; titles, styles and fonts wait for Apply, which runs
     * WorkerThread mode 7.
     */
    public static void openOptions(BrowserWindow w) {
        Vector lines = new Vector();
        String[][] all = {OPTIONS, TITLE_OPTIONS, STYLE_OPTIONS, FONT_OPTIONS};
        int id = 2000;
        for (int g = 0; g < all.length; g++) {
            for (int i = 0; i < all[g].length; i++, id++) {
                if (id - 2000 < optionRows[0] || id - 2000 >= optionRows[1]) {
                    continue;
                }
                Object v = pendingOptions.get(all[g][i]);
                v = v != null ? v : getOption(all[g][i]);
                String state = v instanceof Boolean ? text(((Boolean) v).booleanValue() ? 2022 : 2023) : String.valueOf(v);
                lines.addElement(new String[]{TextUtils.concat3(text(id), ": ", state), TextUtils.concat2("opt:", all[g][i])});
            }
        }
        lines.addElement(new String[]{text(2021), "opt:"});
        Page page = new Page(command(12352), text(optionRows[2]), lines);
        page.kind = 12352;
        int focus = w.page != null && w.page.kind == 12352 && page.title.equals(w.page.title) ? w.page.focusIndex : 0;
        w.show(page);
        page.focusIndex = focus;
        updateTitle();
        requestRepaint();
    }

    /**
     * A row of the options page: switches a setting ("opt:name"), asks for the number of one that
     * holds a number, or applies the edited ones ("opt:").
     */
    static void option(final String name, final BrowserWindow w) {
        Object edited = pendingOptions.get(name);
        final Object v = edited != null ? edited : getOption(name);
        if (name.length() == 0) {
            startThread(new WorkerThread(7, false, true, true, true, false));
        } else if (v instanceof Integer) {
            // the box is titled with the setting's row: a behaviour setting, or the custom font slots
            InputBox box = new InputBox(text(indexOf(OPTIONS, name) >= 0 ? 2000 + indexOf(OPTIONS, name) : 2020), v.toString(), 9, javax.microedition.lcdui.TextField.NUMERIC, 0) {
                public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                    super.commandAction(c, d);
                    if (d == this && c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                        changeOption(name, new Integer(TextUtils.parseIntOrDefault(getString(), ((Integer) v).intValue())), w);
                    }
                }
            };
            box.setString(box.buildText());
            midlet.show(box);
            return;
        } else if (v instanceof Boolean) {
            changeOption(name, new Boolean(!((Boolean) v).booleanValue()), w);
            return;
        }
        openOptions(w);
    }

    /** A behaviour setting takes its new value at once and is saved; the others wait for Apply. */
    private static void changeOption(String name, Object value, BrowserWindow w) {
        if (indexOf(OPTIONS, name) >= 0) {
            setOption(name, value);
            saveOptions();
        } else {
            pendingOptions.put(name, value);
        }
        openOptions(w);
    }

    /** Writes settings as "name=value" lines to a record store. */
    private static void storeOptions(String store, String[][] groups) {
        StringBuffer sb = new StringBuffer();
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                sb.append(groups[g][i]).append('=').append(getOption(groups[g][i])).append('\n');
            }
        }
        writeRecord(store, encodeChars(sb.toString()));
    }

    /** Reads settings written by storeOptions. */
    static void loadOptions(String store) {
        byte[] data = readRecord(store);
        String[] lines = data == null ? null : TextUtils.splitOn(new String(data), 0, '\n');
        for (int i = 0; lines != null && i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                String name = lines[i].substring(0, eq);
                String v = lines[i].substring(eq + 1);
                setOption(name, v.equals("true") || v.equals("false") ? (Object) new Boolean(v.equals("true")) : new Integer(TextUtils.parseIntOrDefault(v, 0)));
            }
        }
    }

    public static void saveOptions() {
        storeOptions("opt", new String[][]{OPTIONS});
    }

    /** Saves the look: titles, styles and fonts. */
    public static void saveProfile() {
        storeOptions("prf", new String[][]{TITLE_OPTIONS, STYLE_OPTIONS, FONT_OPTIONS});
    }

    /** Saves the addresses of the open tabs, one a line; with exit the program is closing. */
    public static void saveSession(boolean exit) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; WindowStack.stacks != null && i < WindowStack.stacks.length; i++) {
            BrowserWindow w = WindowStack.findActiveWindow(i);
            String url = w == null || w.page == null ? null : w.page.url;
            sb.append(url == null || isSpecialUrl(url) ? "" : url).append('\n');
        }
        writeRecord("ses", encodeChars(sb.toString()));
    }

    /**
     * Opens the tabs of the saved session again: the first tab shows its address, the others are
     * flagged and preloaded one after another (WorkerThread mode 8).
     */
    static void restoreSession() {
        byte[] data = readRecord("ses");
        String[] urls = data == null ? null : TextUtils.splitOn(new String(data), 0, '\n');
        if (urls == null) {
            return;
        }
        for (int i = 1; i < urls.length; i++) {
            WindowStack.insertStack(false, false, false);
        }
        WindowStack.preloadFlags = new boolean[WindowStack.stacks.length];
        for (int i = 0; i < urls.length && i < WindowStack.stacks.length; i++) {
            if (urls[i].length() > 0) {
                BrowserWindow home = WindowStack.getFirstWindow(i);
                home.show(new Page(urls[i], urls[i], null));
                home.ready = false;
                WindowStack.preloadFlags[i] = true;
            }
        }
        WindowStack.pendingCount = WindowStack.stacks.length;
        startThread(WindowStack.loaderThread = new WorkerThread(8, false, false, false, false, false));
    }

    /** Reads the settings at start; the values in force before are the defaults. */
    static void loadSettings() {
        defaults = defaultsNow();
        loadOptions("opt");
        loadOptions("prf");
    }

    private static Hashtable defaultsNow() {
        Hashtable h = new Hashtable();
        String[][] all = {OPTIONS, TITLE_OPTIONS, STYLE_OPTIONS, FONT_OPTIONS};
        for (int g = 0; g < all.length; g++) {
            for (int i = 0; i < all[g].length; i++) {
                h.put(all[g][i], getOption(all[g][i]));
            }
        }
        return h;
    }

    /**
     * Asks before a link is opened: a popup over the window shows the address with a link to open
     * it. True when the popup was shown.
     */
    public boolean showLinkPrompt(final BrowserWindow window, boolean newTab, boolean save, boolean edit) {
        String link = window.page == null ? null : window.page.getLink();
        if (link == null) {
            return false;
        }
        Vector lines = new Vector();
        lines.addElement(link);
        lines.addElement(new String[]{text(91), link});
        openPopup(window, new Page(null, link, lines) {
            /** Go closes the popup and opens the link in the window under it. */
            public void activateFocus(boolean inNewTab) {
                String target = getLink();
                instance.hideMenu(false, null);
                openLink(target, window);
            }
        });
        return true;
    }

    /** Shows a page in a popup window (flag 2) over a window. */
    public BrowserWindow openPopup(BrowserWindow under, Page page) {
        return openPopup(under, page, false);
    }

    /** Opens page in a window over under: a popup (flag 2), or a side window (flag 8) that menus open over. */
    public BrowserWindow openPopup(BrowserWindow under, Page page, boolean side) {
        BrowserWindow popup = new BrowserWindow(side ? 0 : 2, under, under.groupId, under.tabId, false, side);
        WindowStack.stacks[under.tabId].addElement(popup);
        popup.show(page);
        activeWindow = popup;
        requestRepaint();
        return popup;
    }

    // ---- files ----

    /**
     * The directory view: a page listing the roots (path ""), a folder, or a zip archive's
     * contents as a folder; folders and archives open the same way, files through openFile.
     */
    public static void openDirectory(String path, BrowserWindow window) {
        Vector lines = new Vector();
        String[] names;
        FileConnection2 dir = null;
        try {
            if (path.length() == 0) {
                names = FileManager.getRootNames();
            } else {
                dir = (FileConnection2) FileManager.openPath(null, path, 1);
                names = FileManager.toStringArray(dir.list());
            }
            TextUtils.sortStrings(names, 0, names.length, true);
            if (path.length() > 0) {
                String up = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
                lines.addElement(new String[]{"..", TextUtils.concat2("file:///", up)});
            }
            for (int i = 0; i < names.length; i++) {
                boolean archive = !TextUtils.endsWithSlash(names[i]) && FileTask.isArchiveType(names[i]);
                lines.addElement(new String[]{names[i], TextUtils.concat3("file:///", path, archive ? names[i] + "/" : names[i])});
            }
        } catch (Exception e) {
            lines.addElement(text(38));
        } finally {
            closeQuietly(dir);
        }
        Page page = new Page(TextUtils.concat2("file:///", path), path.length() == 0 ? text(420) : path, lines);
        page.kind = 17459;
        BrowserWindow w = window == null ? WindowStack.getTopWindow() : window;
        // a folder is a step of the history, so Back from a file or a folder in it comes back here
        Navigator.remember(w, page.url, page);
        w.show(page);
        w.editable = true;
        updateTitle();
        requestRepaint();
    }

    /**
     * Renames the focused entry of the directory view in w (12330) or makes a folder in it (12332)
     * under the name the text box is given; the folder is listed again.
     */
    private static void askFileName(final int cmd, final BrowserWindow w) {
        final String dir = w.page.url.substring(8);
        final String link = TextUtils.nullToEmpty(w.page.getLink());
        if (cmd == 12330 && link.length() <= w.page.url.length()) {
            // no entry, or the row of the folder above
            return;
        }
        final String name = cmd == 12330 ? TextUtils.stripTrailingSlash(link.substring(w.page.url.length())) : "";
        InputBox box = new InputBox(text(cmd == 12330 ? 233 : 605), name, 256, javax.microedition.lcdui.TextField.ANY, 0) {
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                super.commandAction(c, d);
                if (d == this && c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                    FileConnection2 file = null;
                    try {
                        if (cmd == 12332) {
                            // a folder without a name is not made
                            if (getString().length() > 0) {
                                FileManager.makeDirs(TextUtils.concat3(dir, getString(), "/"));
                            }
                        } else {
                            // an archive is listed as a folder, but renamed as the file it is
                            file = (FileConnection2) FileManager.openPath(null, FileTask.isArchiveType(name) ? TextUtils.concat2(dir, name) : link.substring(8));
                            // a folder inside an archive is the prefix of its entries' names, which ends in '/'
                            if (!file.rename(file instanceof ArchiveFile && file.isDirectory() ? TextUtils.concat2(getString(), "/") : getString())) {
                                throw new java.io.IOException();
                            }
                        }
                    } catch (Exception e) {
                        showMessage(null, text(38), 1);
                    } finally {
                        closeQuietly(file);
                    }
                    openDirectory(dir, w);
                }
            }
        };
        box.setString(box.buildText());
        midlet.show(box);
    }

    /** Opens a local file in the top window. */
    public static void openFile(String path) {
        if (Media.open(path)) {
            return;
        }
        // other files show as text
        startThread(new WorkerThread(WindowStack.peekWindow(null, false), path.startsWith("file:") ? path : TextUtils.concat2("file:///", TextUtils.stripLeadingSlash(path))));
    }

    /** Writes a pending download (its bytes) to the file url; true when written. */
    public static boolean saveDownload(BrowserWindow handler, String url, Object info) {
        if (!(info instanceof byte[])) {
            return false;
        }
        java.io.OutputStream out = null;
        FileConnection2 file = null;
        try {
            file = FileManager.openFile(url, 3);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutputStream();
            out.write((byte[]) info);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(file);
        }
    }

    /** Opens the connection to the server: its page in the top window. */
    public static void startConnection() {
        if (hasServerUrl()) {
            openLink(serverUrl, null);
        }
    }

    /** Index in icons of an icon name: a number, or the placeholder 17. */
    public static int resolveIconIndex(String name, boolean custom) {
        int i = TextUtils.parseIntOrDefault(name, 17);
        return i >= 0 && i < icons.length ? i : 17;
    }

    /** The window a long operation works for while the busy bar shows, or null. */
    public Object progressOwner;

    /** Shows the busy bar of a long operation. */
    public void showProgress(boolean show, Object owner) {
        progressOwner = show ? owner : null;
        setBusy(show, hasFocus);
    }

    /** Ends the tracked work: the busy bar goes; harmless when none was shown. */
    public static void progressDone() {
        if (instance != null) {
            instance.showProgress(false, null);
        }
    }

    // ---- media ----
    /** The player of the player screen (audio and video files), or null. */
    public static MediaPlayerCanvas player;
    /** The main canvas shows the audio player panel (player.drawPlayerInfo) over its view. */
    public static boolean playerVisible;
    /** The screen of the hidden game while it can be resumed. */
    public static MediaPlayerCanvas gameScreen;
    /** The commands of the key test screen and of the hidden game (their addresses cmd:9101, cmd:9102: no digit twice in a row, which a keypad would take as one). */
    static final int KEY_TEST = 9101;
    static final int GAME = 9102;

    /** The alert sound (MediaPlayerCanvas.playAlert): the player of the last one. */
    public static MediaPlayerCanvas alertPlayer;
    /** 0 none, 1 a tone, 2 a tone sequence, 4 a sound file. */
    public static int alertType = 1;
    /** Volume of alerts, 0..100. */
    public static int alertVolume = 60;
    /** Tone alerts (note, duration in ms), for success (on) and failure (off). */
    public static String toneOn = "76,200";
    public static String toneOff = "64,400";
    /** Tone sequence alerts as text (Media.parseSequence). */
    public static String sequenceOn = "-2,1,72,8,76,8,79,16";
    public static String sequenceOff = "-2,1,67,8,64,8,60,16";
    /** Sound file alerts: a path or a file URL. */
    public static String fileOn = "";
    public static String fileOff = "";

    // player and viewer settings and device quirks
    /** The player may report CLOSED while it still sounds (MicroEmulator's players always do). */
    public static boolean zeroStatePlaying = true;
    /** Video is shown in a Form instead of directly on the canvas. */
    public static boolean videoInForm;
    /** The next file of the playlist plays when one ends. */
    public static boolean autoPlayNext;
    /** 4: media are always opened as a stream with a content type, never by their locator. */
    public static int playerMode;
    /** Full screen is set in the first paint of a screen (deviceType 2 does the same). */
    public static boolean delayedFullScreen;
    public static int deviceType;
    /** The game-over screen of the game is dimmed. */
    public static boolean dimPaused = true;
    /** Keys 112 and 113 released act as the left soft key on a touch screen. */
    public static boolean softKeysOnRelease;
    /** The soft-key bar of the player, viewer and game screens is hidden (3 px remain). */
    public static boolean softKeysHidden;
    /** Time of the last key or pointer action on a media or game screen. */
    public static long lastActivity;

    /** The soft-key commands of a media or game screen, by index leftCommand, middleCommand, rightCommand. */
    public static final javax.microedition.lcdui.Command[] commands = new javax.microedition.lcdui.Command[3];
    public static final int leftCommand = 0;
    public static final int middleCommand = 1;
    public static final int rightCommand = 2;
    /** The soft-key command the pointer went down on, or null. */
    public Object pressedItem;
    /** Time the held key repeats next; -1 when no key repeats. */
    public long keyRepeatTime = -1;
    public final java.util.Timer timer = new java.util.Timer();
    /** Ends the double-tap window of a media screen (TimerJob 46). */
    public TimerJob doubleTapTask;

    /** The folder state of the player and the viewer: current file, images, playlist. */
    public static Media mediaFolder() {
        return Media.folder;
    }

    /** The main canvas can be shown again. */
    public static boolean canReturn() {
        return instance != null && midlet != null;
    }

    /** Notes a key or pointer action on a media or game screen; every caller passes false. */
    public static void markActivity(boolean unused) {
        lastActivity = System.currentTimeMillis();
    }

    /** The view is neither rotated nor moved: a screen point is the same point of the view. */
    public static int toViewX(int x, int y) {
        return x;
    }

    public static int toViewY(int x, int y) {
        return y;
    }

    /** Whether a point lies in a rectangle {x, y, width, height}; false for none. */
    public static boolean pointInRect(int[] r, int x, int y) {
        return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    public static void cancelTask(java.util.TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** The low digits of a value in upper-case hex, padded with zeros. */
    public static String toHex(int value, int digits) {
        String s = Integer.toHexString(value).toUpperCase();
        while (s.length() < digits) {
            s = TextUtils.concat2("0", s);
        }
        return s.substring(s.length() - digits);
    }

    /** Black or white, whichever reads better on a colour. */
    public static int contrastColor(int rgb) {
        int luma = ((rgb >> 16 & 0xFF) * 299 + (rgb >> 8 & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
        return luma > 127 ? 0 : 0xFFFFFF;
    }

    /** The background under an info panel: a whole screen of its own, or the view of the main canvas. */
    public static void paintBackground(Graphics g, boolean ownScreen) {
        int top = ownScreen ? 0 : headerHeight();
        g.setColor(darkTheme ? UiPainter.palette[109] : UiPainter.palette[16]);
        g.fillRect(0, top, screenWidth, (ownScreen ? screenHeight : maxY) - top);
    }

    /** A key code as the media and game screens take it: soft keys and printable keys stay, others become their game action. */
    public int mapKey(int keyCode) {
        if (keyCode >= 0 || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action != 0 ? action : keyCode;
    }

    /** The navigation action of a mapped key: a game action, -5, -6 or -7 (2, 4, 6, 8 and 5 as arrows and fire); 0 for others. */
    public int keyAction(int code) {
        switch (code) {
            case UP: case DOWN: case LEFT: case RIGHT: case FIRE: case -5: case -6: case -7:
                return code;
            case KEY_NUM2: return UP;
            case KEY_NUM8: return DOWN;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM5: return FIRE;
            default: return 0;
        }
    }

    public boolean isKeyRepeating() {
        return keyRepeatTime != -1;
    }

    /**
     * Sets the soft-key labels of a media or game screen (text ids, -1 for none) and, given a
     * Graphics, draws them in a soft-key bar at the bottom of the screen.
     */
    public void paintCommands(Graphics g, int left, int middle, int right) {
        int[] ids = {left, middle, right};
        for (int i = 0; i < 3; i++) {
            String label = ids[i] < 0 ? null : text(ids[i]);
            if (label == null) {
                commands[i] = null;
            } else if (commands[i] == null || !commands[i].getLabel().equals(label)) {
                commands[i] = new javax.microedition.lcdui.Command(label, javax.microedition.lcdui.Command.SCREEN, i);
            }
        }
        if (g == null || softKeysHidden) {
            return;
        }
        int y = screenHeight - footerHeight;
        g.setColor(UiPainter.palette[16]);
        g.fillRect(0, y, screenWidth, footerHeight);
        UiPainter.fillFrame(g, 0, y, screenWidth, footerHeight, true);
        int[] x = {2, screenWidth >> 1, screenWidth - 2};
        int[] anchor = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT};
        for (int i = 0; i < 3; i++) {
            if (commands[i] != null) {
                g.setColor(UiPainter.palette[pressedItem == commands[i] ? 47 : 46]);
                UiPainter.drawText(g, 0, commands[i].getLabel(), x[i], y + 2, anchor[i], 1);
            }
        }
    }

    /** The soft-key command at a point of the soft-key bar, else the given item. */
    public Object itemAt(int x, int y, Object item) {
        if (y < screenHeight - footerHeight) {
            return item;
        }
        Object command = commands[x < screenWidth / 3 ? leftCommand : x < screenWidth * 2 / 3 ? middleCommand : rightCommand];
        return command != null ? command : item;
    }

    /** Ends the double-tap window. */
    public void resetDoubleTap() {
        cancelTask(doubleTapTask);
        doubleTapTask = null;
    }

    // ---- bookmarks ----
    /** The running or last bookmark export or import. */
    public static BookmarkTransferTask bookmarkTask;

    /** Loads the bookmark trees, the speed dials (9 slots) and the search engines from their records: call once at start, after the text table. */
    public static void loadBookmarks() {
        currentList = new PathTree(45056, 7, false);
        currentList.records = loadRecords("bm");
        secondaryList = new PathTree(45056, 7, false);
        secondaryList.records = loadRecords("bm2");
        currentList.selectedIds = secondaryList.selectedIds = new Vector();
        speedDials = loadRecords("sd");
        fillSpeedDials(9);
        searchEngines = loadRecords("se");
    }

    /** The records of a list store: Object[] entries of String, Integer and byte[] fields; empty when there is none. */
    public static Vector loadRecords(String store) {
        Vector list = new Vector();
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readRecord(store)));
            for (int n = in.readInt(); --n >= 0; ) {
                Object[] rec = new Object[in.readByte()];
                for (int f = 0; f < rec.length; f++) {
                    int type = in.readByte();
                    rec[f] = type == 1 ? (Object) in.readUTF() : type == 2 ? (Object) new Integer(in.readInt()) : type == 3 ? new byte[in.readInt()] : null;
                    if (type == 3) {
                        in.readFully((byte[]) rec[f]);
                    }
                }
                list.addElement(rec);
            }
        } catch (Exception e) {
            // no record yet, or a broken one: what was read stays
        }
        return list;
    }

    /** Saves the four lists in their records: call after a change and at exit. */
    public static void saveBookmarks() {
        String[] stores = {"bm", "bm2", "sd", "se"};
        Vector[] lists = {currentList.records, secondaryList.records, speedDials, searchEngines};
        for (int i = 0; i < stores.length; i++) {
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                out.writeInt(lists[i].size());
                for (int j = 0; j < lists[i].size(); j++) {
                    Object[] rec = (Object[]) lists[i].elementAt(j);
                    out.writeByte(rec.length);
                    for (int f = 0; f < rec.length; f++) {
                        out.writeByte(rec[f] instanceof String ? 1 : rec[f] instanceof Integer ? 2 : rec[f] instanceof byte[] ? 3 : 0);
                        if (rec[f] instanceof String) {
                            out.writeUTF((String) rec[f]);
                        } else if (rec[f] instanceof Integer) {
                            out.writeInt(((Integer) rec[f]).intValue());
                        } else if (rec[f] instanceof byte[]) {
                            out.writeInt(((byte[]) rec[f]).length);
                            out.write((byte[]) rec[f]);
                        }
                    }
                }
                writeRecord(stores[i], bytes.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    /** A new list entry: a bookmark (Object[10], type 8, in "/") or a speed dial or search engine (Object[9]); blank: no address. */
    public static Object[] newEntryArray(boolean bookmark, boolean blank) {
        Object[] e = new Object[bookmark ? 10 : 9];
        e[0] = blank ? "" : emptySlotAddress();
        e[1] = "";
        e[3] = new Integer(bookmark ? 8 : 0);
        e[5] = new Integer(97);
        if (bookmark) {
            e[9] = "/";
        }
        return e;
    }

    /** Makes the speed dials at least n slots. */
    public static void fillSpeedDials(int n) {
        while (speedDials.size() < n) {
            speedDials.addElement(newEntryArray(false, false));
        }
    }

    /**
     * The bookmark page (kind 45056): the bookmarks of the current folder of its tab, the speed
     * dials and the search engines, a link row each ("bookmark:", "speeddial:", "search:" and the
     * row index); made from the lists at every layout.
     */
    public static Page bookmarkPage() {
        Page p = new Page(command(45056), text(7), new Vector()) {
            public void render(int width, BrowserWindow tab, int height, boolean full, PathTree tree) {
                lines.removeAllElements();
                String path = currentList.getPath(tab.groupId);
                // the heading row is the bookmarks' own: focused, the left soft key opens their menu
                lines.addElement(new String[]{path.length() > 1 ? TextUtils.concat2(".. ", path) : text(7), "bookmark:up"});
                for (int i = 0; i < currentList.records.size(); i++) {
                    Object[] r = currentList.getRecordAt(i);
                    if (r != null && path.equals(r[9]) && getIntAt(r, 5) != 82) {
                        lines.addElement(new String[]{TextUtils.isEmpty((String) r[1]) ? (String) r[0] : (String) r[1], TextUtils.concat2("bookmark:", String.valueOf(i))});
                    }
                }
                lines.addElement(text(33));
                for (int i = 0; i < speedDials.size(); i++) {
                    Object[] r = entryAt(speedDials, i);
                    lines.addElement(new String[]{TextUtils.concat3(String.valueOf(i + 1), ". ", isUnset(r) ? "-" : TextUtils.isEmpty((String) r[1]) ? (String) r[0] : (String) r[1]), TextUtils.concat2("speeddial:", String.valueOf(i))});
                }
                // so is the search engines' heading: their menu offers Add while there is none
                lines.addElement(new String[]{text(918), "search:"});
                for (int i = 0; i < searchEngines.size(); i++) {
                    Object[] r = entryAt(searchEngines, i);
                    lines.addElement(new String[]{TextUtils.isEmpty((String) r[1]) ? (String) r[0] : (String) r[1], TextUtils.concat2("search:", String.valueOf(i))});
                }
                super.render(width, tab, height, full, tree);
            }

            /** Rows are built from the lists at every layout: there is nothing to blank (refreshListFor lays it out again). */
            public boolean isBlankable() {
                return false;
            }
        };
        p.kind = 45056;
        return p;
    }

    /** The window that shows the bookmark page: w or one under it, or null. */
    private static BrowserWindow bookmarkWindow(BrowserWindow w) {
        while (w != null && (w.page == null || w.page.kind != 45056)) {
            w = w.parent;
        }
        return w;
    }

    /** After a change: the lists are saved and the bookmark page is made again. */
    private static void bookmarksChanged(BrowserWindow w) {
        saveBookmarks();
        if (bookmarkWindow(w) != null) {
            bookmarkWindow(w).page.layout(bookmarkWindow(w));
        }
        requestRepaint();
    }

    /**
     * Opens a row of the bookmark page: a folder (or "bookmark:up") is entered (left), a bookmark or
     * a set speed dial is loaded, an unset speed dial is edited, a search engine asks for a query.
     * False for other links.
     */
    public static boolean openBookmark(String link, BrowserWindow w) {
        int i = entryIndex(link);
        Object[] r = link.startsWith("bookmark:") ? currentList.getRecordAt(i) : link.startsWith("speeddial:") ? entryAt(speedDials, i) : entryAt(searchEngines, i);
        if (link.equals("bookmark:up")) {
            currentList.popName(w.groupId);
        } else if (link.equals("search:")) {
            // the search engines' heading: nothing to open
        } else if (!link.startsWith("bookmark:") && !link.startsWith("speeddial:") && !link.startsWith("search:") || r == null) {
            return false;
        } else if (link.startsWith("bookmark:") && currentList.relink(i, w.groupId)) {
            // entered the folder
        } else if (link.startsWith("speeddial:") && isUnset(r)) {
            askEntry(r, new int[]{0, 1}, 0, null, w);
        } else if (link.startsWith("search:")) {
            askEntry(new Object[]{r[0], ""}, new int[]{1}, 0, null, w);
        } else {
            openLink((String) r[0], w);
        }
        bookmarksChanged(w);
        return true;
    }

    /**
     * Asks in the native text box for the fields of an entry in turn (0 address, 1 title, 9
     * folder), then adds it to list (null: it is in its list already; a search query {address,
     * query} is run).
     */
    private static void askEntry(final Object[] rec, final int[] fields, final int step, final Vector list, final BrowserWindow w) {
        if (step == fields.length) {
            if (rec.length == 2 && rec[1] instanceof Integer) {
                startTransfer((String) rec[0], ((Integer) rec[1]).intValue());
                return;
            } else if (rec.length == 2) {
                openSearch((String) rec[0], (String) rec[1], w);
                return;
            }
            if (rec.length == 10 && TextUtils.endsWithSlash((String) rec[1])) {
                rec[0] = command(903);
                rec[3] = new Integer(12);
            }
            rec[5] = new Integer(97);
            if (list != null) {
                list.addElement(rec);
            }
            if (rec.length == 10) {
                PathTree.normalizeRecords(currentList.records, false, true);
                currentList.setDirty(true);
            }
            bookmarksChanged(w);
            // the changed lists go to the server when connecting is allowed (WorkerThread mode 4)
            startThread(new WorkerThread(w));
            return;
        }
        final int f = fields[step];
        InputBox box = new InputBox(text(f == 0 ? 548 : f == 9 ? 406 : 15), (String) rec[f], 1024, javax.microedition.lcdui.TextField.ANY, 0) {
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                super.commandAction(c, d);
                if (d == this && c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                    rec[f] = getString();
                    askEntry(rec, fields, step + 1, list, w);
                }
            }
        };
        box.setString(box.buildText());
        midlet.show(box);
    }

    /** The menu of a list tab: the saved pages have the page cache's menu 41224, other lists 41235. */
    private static int listMenu(BrowserWindow w) {
        ItemListScreen list = ItemListScreen.findScreen(w);
        return list != null && list.items == pageList && CacheManager.instance != null ? 41224 : 41235;
    }

    /** The bookmark page's menu for the section of its focused row: speed dials 41243, search engines 41241, else bookmarks 41240. */
    private static int bookmarkMenu(BrowserWindow w) {
        String link = TextUtils.nullToEmpty(w.page.getLink());
        return link.startsWith("speeddial:") ? 41243 : link.startsWith("search:") ? 41241 : 41240;
    }

    /**
     * The commands of the bookmark page and its menus (41239, 41240, 41487, 41497, 41498, 41500)
     * and 45056, which shows the page in w; false for a command that is not one of them.
     */
    public static boolean bookmarkCommand(int cmd, BrowserWindow w) {
        BrowserWindow v = bookmarkWindow(w);
        String link = v == null ? "" : TextUtils.nullToEmpty(v.page.getLink());
        int i = entryIndex(link);
        Object[] bm = link.startsWith("bookmark:") ? currentList.getRecordAt(i) : null;
        Object[] dial = link.startsWith("speeddial:") ? entryAt(speedDials, i) : null;
        Object[] search = link.startsWith("search:") ? entryAt(searchEngines, i) : null;
        if (cmd == 45056 && w != null) {
            w.show(bookmarkPage());
            updateTitle();
        } else if (cmd == 12339 && v != null) {
            Object[] rec = newEntryArray(true, false);
            rec[9] = currentList.getPath(v.groupId);
            askEntry(rec, new int[]{0, 1}, 0, currentList.records, v);
        } else if ((cmd == 101 || cmd == 12341) && bm != null) {
            askEntry(bm, PathTree.isFolder(bm) ? new int[]{1} : new int[]{1, 0, 9}, 0, null, v);
        } else if (cmd == 8203 && bm != null) {
            currentList.deleteSelected(i, v.groupId, !loggedIn);
        } else if (cmd == 8199) {
            currentList.reset();
        } else if (cmd == 12348) {
            showMessage(text(331), currentList.getStats(), 0);
        } else if (cmd == 52 && dial != null || cmd == 45 && search != null) {
            askEntry(dial != null ? dial : search, new int[]{0, 1}, 0, null, v);
        } else if (cmd == 44) {
            askEntry(newEntryArray(false, true), new int[]{0, 1}, 0, searchEngines, v);
        } else if (cmd == 50 && dial != null) {
            speedDials.setElementAt(newEntryArray(false, false), i);
        } else if (cmd == 43 && search != null) {
            searchEngines.removeElementAt(i);
        } else if (cmd == 53436 && (dial != null || search != null) || cmd == 8195 && bm != null) {
            InputBox.clipboardText = (String) (bm != null ? bm : dial != null ? dial : search)[0];
        } else if (cmd == 8208 || cmd == 8207 || cmd == 8205) {
            bookmarksShown ^= cmd == 8208;
            speedDialShown ^= cmd == 8207;
            searchShown ^= cmd == 8205;
            return true;
        } else if (cmd == 8196 || cmd == 8197 || cmd == 8198) {
            String[] roots = FileManager.getRootNames();
            Object[] rec = {TextUtils.concat2(lastFolder.length() > 0 ? lastFolder : roots == null || roots.length == 0 ? "" : TextUtils.ensureTrailingSlash(roots[0]), "bookmarks.htm"), new Integer(cmd)};
            askEntry(rec, new int[]{0}, 0, null, null);
            return true;
        } else {
            return false;
        }
        bookmarksChanged(v);
        return true;
    }

    /**
     * Adds an entry (the current entry, or the page shown) to the bookmarks, whose title is asked
     * for, or (speedDial) to the first free speed dial.
     */
    private static void addToBookmarks(boolean speedDial, Page e, BrowserWindow w) {
        if (TextUtils.isEmpty(e.url)) {
            return;
        }
        if (!speedDial) {
            Object[] rec = newEntryArray(true, false);
            rec[0] = e.url;
            rec[1] = e.getTitle();
            askEntry(rec, new int[]{1}, 0, currentList.records, w);
            return;
        }
        for (int i = 0; i < speedDials.size(); i++) {
            Object[] dial = entryAt(speedDials, i);
            if (dial != null && isUnset(dial)) {
                dial[0] = e.url;
                dial[1] = e.getTitle();
                bookmarksChanged(w);
                return;
            }
        }
    }

    /** Starts the export (8196) to, or the import (8197 replace, 8198 merge) from, the file at path (a device path); icons go in PNG files beside it. */
    public static BookmarkTransferTask startTransfer(String path, int cmd) {
        int slash = path.lastIndexOf('/') + 1;
        FileTask device = new FileTask(path.substring(0, slash));
        device.exportPath = device.importPath = path.substring(slash);
        bookmarkTask = new BookmarkTransferTask(device);
        bookmarkTask.exportMode = 1;
        currentList.mergeMode = cmd == 8198;
        bookmarkTask.start(cmd == 8196 ? 27 : 28);
        return bookmarkTask;
    }

    // ---- list tab ----
    /** The saved pages, by title, and the page cache, by address: the page cache's entries as list tabs list them. */
    public static Vector pageList = new Vector();
    public static Vector cacheList = new Vector();
    /** The owner pages of the lists by kind (getOrCreatePage). */
    private static final Hashtable listOwners = new Hashtable();
    /** The window the history of entered values was last listed for. */
    public BrowserWindow historyView;
    /** The keyword names: the record list "k". */
    public static String[] keywordNames = new String[0];
    /** A bounded list takes new items at its end and drops its first (0), or the reverse. */
    public static int insertOrder;
    /** The line after each item of a list copied as text; null for none. */
    public static String separator;
    /** A value picked from a list goes in at the caret of the text box, else at its end. */
    public static boolean insertAtCaret = true;

    /**
     * Opens a tab after the current one (flags added to its window's) for link: the list tab
     * (command 53394) shows the list of props ({"dis", "list"}, kept in its page's extras[10]); any
     * other link is opened in it. In the background the current tab stays in front. from (the
     * window it is opened from) is not needed: the new tab goes right after the current one, and
     * closeTab goes back to the tab before it.
     */
    public BrowserWindow openTab(String link, String title, int flags, BrowserWindow from, Hashtable props, boolean background) {
        BrowserWindow w = WindowStack.getFirstWindow(WindowStack.insertStack(!background, false, true));
        w.flags |= flags;
        if (lookup(link) == 53394 && props != null) {
            w.show(ItemListScreen.listPage(props));
        } else {
            openLink(link, w);
        }
        if (title != null) {
            w.page.title = title;
        }
        w.page.updateFocus(false, false);
        if (!background) {
            activeWindow = w;
        }
        updateTitle();
        requestRepaint();
        return w;
    }

    /** Closes the tab of its home window tab; the tab before it comes to the front. A last tab shows the start page instead. */
    public void closeTab(BrowserWindow tab) {
        if (tab == null || WindowStack.getFirstWindow(tab.tabId) != tab) {
            return;
        }
        if (WindowStack.stacks.length == 1) {
            tab.show(startPage());
        } else {
            WindowStack.currentIndex = tab.tabId;
            WindowStack.closeCurrentStack(false);
        }
        updateTitle();
        requestRepaint();
    }

    /**
     * The page that owns the list of a kind: 12358 the saved pages (pageList), 45057 the page cache
     * (cacheList). Its link rows {label, address, URL A, URL B} are the listed entries.
     */
    public static Page getOrCreatePage(int kind) {
        Page page = (Page) listOwners.get(new Integer(kind));
        if (page == null) {
            page = new Page(command(kind), text(kind == 12358 ? 652 : 16), new Vector());
            page.kind = kind;
            page.listItems = kind == 12358 ? pageList : cacheList;
            listOwners.put(new Integer(kind), page);
        }
        return page;
    }

    /** Lists the page cache's entries, in the saved pages' sort order, in a list tab focused on row selected: by title for kind 12358, by address for 45057. */
    public static void openPageList(int kind, int selected) {
        Page owner = getOrCreatePage(kind);
        owner.lines.removeAllElements();
        owner.listItems.removeAllElements();
        Vector entries = CacheManager.instance == null ? null : CacheManager.instance.getEntries();
        if (entries != null) {
            CacheManager.instance.sortEntries(sortOrder);
        }
        for (int i = 0; entries != null && i < entries.size(); i++) {
            Object[] e = (Object[]) entries.elementAt(i);
            String address = TextUtils.isEmpty((String) e[1]) || "null".equals(e[1]) ? (String) e[2] : (String) e[1];
            // a label of its own: the owner finds an item's row by the very String the list holds
            String label = new String(kind == 12358 && TextUtils.isNotEmpty((String) e[4]) ? (String) e[4] : address);
            owner.lines.addElement(new String[]{label, address, (String) e[1], (String) e[2]});
            owner.listItems.addElement(label);
        }
        ItemListScreen.open(owner.kind == 12358 ? 652 : 16, owner.listItems, null, null, null, false, selected, false, false, -1);
    }

    /** Lists the history of entered values (InputBox.history) in a list tab, for the window view (an editor's takes the value). */
    public void openInputHistory(BrowserWindow view, int selected) {
        historyView = view;
        ItemListScreen.open(565, InputBox.history, null, view == null ? null : view.editor, "hist", false, selected, false, false, -1);
    }

    /** Lists a record list ("srv" the server names, whose first two rows stay; "k" the keyword names, whose first stays). */
    public static void openRecordList(String key, int titleId) {
        Vector items = new Vector();
        String[] names = "srv".equals(key) ? loadServerNames() : loadKeywordNames();
        for (int i = 0; i < names.length; i++) {
            items.addElement(names[i]);
        }
        ItemListScreen.open(titleId, items, null, null, key, false, -1, false, false, "srv".equals(key) ? 2 : 1);
    }

    /**
     * Opens a page of a type for the active window: 9 its text (textChars) in a multi-line editor
     * at the top of the window, with the caret at the start.
     */
    public static void openPageByType(int type) {
        BrowserWindow w = instance.activeWindow != null ? instance.activeWindow : WindowStack.getTopWindow();
        if (type == 9 && w != null) {
            String text = w.textChars == null ? "" : new String(w.textChars);
            InputBox box = new InputBox(w.page.title, text, maxInt(1, text.length()), javax.microedition.lcdui.TextField.ANY, 9);
            box.multiLine = true;
            // with no focused field the editor is not fitted to one
            int focus = w.page.focusIndex;
            w.page.focusIndex = -1;
            instance.openEditor(box, 64).setCaret(0);
            w.page.focusIndex = focus;
        }
    }

    /** The strings of the record list key (saveRecordList); empty when there is none. */
    public static Vector loadRecordList(String key) {
        Vector items = new Vector();
        byte[] data = readRecord(key);
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                items.addElement(in.readUTF());
            }
        } catch (Exception e) {
            // no record, or a short one: what was read
        }
        return items;
    }

    /** Saves a list of strings as the record key, as the history record "hist" is kept: a count, then the strings. */
    public static void saveRecordList(String key, Vector items) {
        if (key == null) {
            return;
        }
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeShort(items.size());
            for (int i = 0; i < items.size(); i++) {
                out.writeUTF(TextUtils.nullToEmpty((String) items.elementAt(i)));
            }
            writeRecord(key, bytes.toByteArray());
        } catch (java.io.IOException e) {
        }
    }

    /** The server names: the record list "srv", or else the server's address. */
    public static String[] loadServerNames() {
        Vector v = loadRecordList("srv");
        if (v.isEmpty()) {
            v.addElement(serverUrl);
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public static String[] loadKeywordNames() {
        Vector v = loadRecordList("k");
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    // ---- transfers ----
    /** The transfers of the download queue (Transfer), the rows of the transfers view. */
    public static final Vector transfers = new Vector();
    /** The row of the transfers view that the row commands act on, -1 for none. */
    public static int selectedTransfer = -1;
    /** The progress overlay of the long operation in progress (the page of a popup window), or null. */
    public static TransferPanel progressPanel;
    /** The operation view keeps a log (TransferPanel.appendLog). */
    public static boolean logEnabled = true;
    /** An update of the transfers view brings the main canvas back to the front. */
    public static boolean showOnUpdate;

    public static long absLong(long v) {
        return v < 0 ? -v : v;
    }

    /**
     * Shows the progress of a long operation in the overlay (a text, a title and up to two bars),
     * opening it over the top window first. Once the user has closed the overlay, the operation is
     * cancelled (FileTask.cancelled).
     */
    public void showProgress(String text, String title, long done, long total, int extraDone, int extraTotal) {
        final TransferPanel p = progressPanel == null ? new TransferPanel(null) : progressPanel;
        p.showMessage(TextUtils.nullToEmpty(title), text);
        p.setProgress(done);
        p.setTotal(total);
        p.extraDone = extraDone;
        p.extraTotal = extraTotal;
        if (progressPanel == null) {
            progressPanel = p;
            // the window stack changes on the event thread, between paints
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    if (progressPanel == p) {
                        openPopup(WindowStack.getTopWindow(), p);
                    }
                }
            });
        } else if (p.target != null && !p.isOpen()) {
            FileTask.cancelled = true;
        }
        requestRepaint();
    }

    /** Closes the progress overlay and takes the busy bar away; there is one at a time, so the owner (the operation's page) is not needed. */
    public void endProgress(boolean repaint, Object owner) {
        showProgress(false, null);
        final TransferPanel p = progressPanel;
        progressPanel = null;
        if (p != null) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    removeScreen(p.target);
                }
            });
        }
        if (repaint) {
            requestRepaint();
        }
    }

    // ---- network ----
    /** The connection view: TransferPanel's hidden view, whose log holds the requests made and their errors. */
    private static TransferPanel connectionView;

    /** The connection view, made with an empty log on first use. */
    public static TransferPanel connectionView() {
        if (connectionView == null) {
            connectionView = new TransferPanel(null);
            connectionView.hidden = true;
            ((Page) connectionView).title = text(707);
            connectionView.clearLog();
        }
        return connectionView;
    }

    /** Adds a line to the log of the connection view; a log grown long starts again. */
    public static void log(String prefix, String line) {
        if (connectionView().getLogLength() > 4096) {
            connectionView.clearLog();
        }
        connectionView.appendLog(prefix, line);
    }

    /** Asks for a phone number in the native text box, then sends address to it by SMS. */
    private static void sendAddress(final String address) {
        InputBox box = new InputBox(text(530), "", 32, javax.microedition.lcdui.TextField.PHONENUMBER, 0) {
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                super.commandAction(c, d);
                if (d == this && c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                    // the sender's alert is shown at once: it starts after the canvas that super queued
                    final String number = getString();
                    Display.getDisplay(midlet).callSerially(new Runnable() {
                        public void run() {
                            startThread(new SmsSender(number, address));
                        }
                    });
                }
            }
        };
        midlet.show(box);
    }

    // ---- editing ----
    /** The field the next inline editor edits: set before the editor is made. */
    public static InputBox activeListener;
    /** Input mode of the editor, 0..4, named by texts 939..943; 4 is digits. */
    public static int inputMode;
    /** Bit m set: input mode m can be chosen. */
    public static int availableModes = 31;
    /** The input mode changed and is to be saved. */
    public static boolean inputModeChanged;
    /** Bit 0: address fields start in mode 0; bit 4: number fields start in mode 4. */
    public static int modeOverrides = 0x11;
    /** Keypad type: 2 takes key -11 as '1', 3 types digits. */
    public static int keypadLayout;
    public static int defaultKeypadLayout;
    /** Keypad language: 1..13 built-in key tables, 15 the key-table file. */
    public static int keypadLanguage;
    /** 2: the key-table file is read from the program's resources, otherwise from the record store. */
    public static int resourceMode;
    /** Sentences start with a capital in fields that ask for it. */
    public static boolean autoCapitalize = true;
    /** The characters of a multi-tap key are shown while it is typed. */
    public static boolean showKeyHints = true;
    /** The caret's line and column are shown. */
    public static boolean showCaretPosition;
    /** Multi-line fields wrap at word ends. */
    public static boolean wrapMode = true;
    /** Lines of a multi-line editor; 1 makes every editor single-line. */
    public static int editorLines = 4;
    /** A multi-line editor takes as many lines as its field is high. */
    public static boolean fitLinesToField = true;
    /** The address box shows the page being loaded and its progress. */
    public static boolean embedInfoPanel;
    /** Scroll bars stand at the left. */
    public static boolean scrollBarLeft;
    /** Lines between the rows of the suggestion list. */
    public static boolean drawSeparators = true;
    /** Not 0: the size of the page being loaded is an estimate. */
    public static int sizeApproximate;
    /** Not 0: copied text is also kept for the next start (InputBox.copyToSystem). */
    public static int clipboardMode;
    /** The screen takes touches. */
    public static boolean touchEnabled = true;
    /** Editors bring up the touch keyboard. */
    public static boolean virtualKeyboardEnabled = true;
    /** Beginnings offered in address fields. */
    public static String[] urlTemplates = {"http://", "https://", "www."};
    /** Search addresses offered in search fields; the query is appended. */
    public static Vector searchTemplates = new Vector();
    /** Texts searched for in pages. */
    public static Vector searchHistory = new Vector();
    /** Bookmark entries offered as addresses: Object[] with [0] address, [2] icon bytes. */
    public static Vector bookmarkEntries = new Vector();
    /** Domain endings offered after a typed '.', each followed by ','. */
    public static String domainSuffixes = ".com,.org,.net,";
    /** Touch keyboard layout source: 0 built in, 1 record "kl", 2 resource "k". */
    public static int keyboardSource;
    /** The touch keyboard shows the pressed key enlarged. */
    public static boolean keyPreview = true;
    /** Touch keyboard keys are drawn flat instead of with image corners. */
    public static boolean flatKeys;
    /** 1: the touch keyboard vibrates on a key press, for keyVibrationTime milliseconds. */
    public static int keyVibration;
    public static int keyVibrationTime = 30;

    /** The editor that takes key and pointer input, or null. */
    public TextEditor editor;
    /** Key codes arrive as characters (pointer or full keyboard): no multi-tap. */
    public boolean keysAsChars;
    /** A touch is being followed; an editor scroll bar takes it over. */
    public boolean touchActive;
    /** Picture of the page drawn under an expanded editor, or null. */
    public javax.microedition.lcdui.Image backBuffer;
    /** The screen size changed: the touch keyboard is laid out again. */
    public boolean fullRedrawNeeded;

    public static boolean isModeAvailable(int mode) {
        return (availableModes & (1 << mode)) != 0;
    }

    public static int getLanguage() {
        return keypadLanguage;
    }

    /** s holds prefix at offset; an empty prefix is nothing to find. */
    public static boolean startsWithAt(String s, String prefix, int offset) {
        return s != null && prefix != null && prefix.length() > 0 && s.startsWith(prefix, offset);
    }

    /** A line reader over UTF-8 bytes; null for no stream. */
    public static LineReader wrapStream(java.io.InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return new LineReader(new java.io.InputStreamReader(in, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            return new LineReader(new java.io.InputStreamReader(in));
        }
    }

    public static void cancelTimer(java.util.Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    public static void vibrate(int ms) {
        try {
            javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
        } catch (Exception e) {
        }
    }

    /**
     * A progress bar from x to right (or width wide when width is above 0), filled value of total,
     * with an optional label in color (-1 the text color).
     */
    public static void drawProgressBar(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height,
                                       int right, int value, int total, String label, int color) {
        int w = width > 0 ? width : right - x;
        UiPainter.drawRatioBar(g, x, y, w, height, value, total, false, false);
        if (label != null) {
            g.setColor(color == -1 ? UiPainter.palette[46] : color);
            UiPainter.drawText(g, 0, label, x + (w >> 1), y + (height - fontHeight(0, 0) >> 1),
                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER, 0);
        }
    }

    /** Runs a search: the query, encoded, after the search address. */
    public static void openSearch(String url, String query, BrowserWindow from) {
        openLink(TextUtils.concat2(url, Url.encode(query, true)), null);
    }

    /** Right inset of the title bar: nothing stands at its right. */
    public static int getRightInset() {
        return 0;
    }

    /** Saves the history of entered values (InputBox.history) in the record "hist". */
    public static void saveInputHistory() {
        try {
            Vector values = new Vector();
            for (int i = 0; i < InputBox.history.size(); i++) {
                if (InputBox.history.elementAt(i) instanceof String) {
                    values.addElement(InputBox.history.elementAt(i));
                }
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeShort(values.size());
            for (int i = 0; i < values.size(); i++) {
                out.writeUTF((String) values.elementAt(i));
            }
            writeRecord("hist", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public void setEditor(TextEditor editor) {
        this.editor = editor;
        requestRepaint();
    }

    /** Takes a window (an editor's) out of its stack; its tick ends. */
    public void removeScreen(BrowserWindow window) {
        if (window == null) {
            return;
        }
        window.repeatTask = null;
        if (WindowStack.stacks != null && window.tabId >= 0 && window.tabId < WindowStack.stacks.length
                && WindowStack.stacks[window.tabId] != null) {
            WindowStack.stacks[window.tabId].removeElement(window);
        }
        if (activeWindow == window) {
            activeWindow = window.parent;
        }
        requestRepaint();
    }

    /**
     * Finds text in the page under a find box: the page scrolls to the first line holding it below
     * the top of the view, or else to the first one from the start. The text joins searchHistory.
     */
    public void findText(BrowserWindow window, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        searchHistory.removeElement(text);
        searchHistory.addElement(text);
        BrowserWindow target = window != null && window.parent != null ? window.parent : WindowStack.getTopWindow();
        Page page = target == null ? null : target.page;
        if (page == null) {
            return;
        }
        String query = text.toLowerCase();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < page.elements.size(); i++) {
                Object[] item = (Object[]) page.elements.elementAt(i);
                int[] b = (int[]) item[2];
                if (item[1] instanceof String && ((String) item[1]).toLowerCase().indexOf(query) >= 0
                        && (pass == 1 || b[1] > page.scrollY)) {
                    page.scrollY = clamp(b[1], 0, maxInt(0, page.contentHeight - target.height));
                    requestRepaint();
                    return;
                }
            }
        }
    }

    /** Shows a field's native text box with the field's value. */
    public void openListener(InputBox box) {
        try {
            box.setString(box.buildText());
        } catch (IllegalArgumentException e) {
            box.setString("");
        }
        midlet.show(box);
    }

    /** Takes the touch keyboard of the editor away. */
    public void hideKeyboard() {
        if (editor != null && editor.keyboard != null && editor.keyboard.visible) {
            editor.keyboard.visible = false;
            editor.layoutAll();
            requestRepaint();
        }
    }

    /** Shows the editor after it scrolled its text; row Integer.MAX_VALUE leaves the page where it is. */
    public void scrollToRow(int row, boolean repaint) {
        if (repaint) {
            requestRepaint();
        }
    }

    /** Drops the page picture drawn under an expanded editor. */
    public void clearOverlay() {
        backBuffer = null;
    }

    /** A menu or popup window is open in the current tab. */
    public boolean isMenuOpen() {
        return WindowStack.findWindowInCurrent(2) != null;
    }

    /** The touch keyboard is up: the editor moves above it. */
    public void onKeyboardShown(TextEditor editor) {
        editor.layoutAll();
        requestRepaint();
    }

    // ---- storage ----
    /**
     * File names pass through cp1251 byte-chars for a byte-based file API: JavaMEFile decodes
     * the names it reports and encodes renames, FileManager.openFile encodes the URL.
     */
    public static boolean convertFileNames;
    /** JavaMEFile.listRoots also gives roots of six or more characters. */
    public static boolean showAllRoots;
    /** Deflate level of entries written into archives; -1 is the default level. */
    public static int deflateLevel = -1;
}
