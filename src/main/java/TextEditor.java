/*
 * Provides an on-screen text editor that slides in over a browser window and edits one field or
 * address, single-line or word-wrapped. The constructor reads the active InputBox, picks the
 * layout mode, loads the first text and starts the slide-in. Key and pointer handlers then change
 * the StringBuffer, the caret, the selection or the suggestion choice, and most paths end in
 * recalcLayout, which rebuilds the masked character copy and the line spans, clamps the caret and
 * recomputes scroll and list geometry. paint and drawStatusInfo only read that cached state, and
 * animateScroll advances the slide and removes the editor after startExit begins the slide-out.
 * Multi-tap typing keeps one pending character that flushPendingChar inserts when a different key
 * arrives or idleTimeout passes; charTable, the key-map caches and savedMode are static and shared
 * by every editor.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text input editor: single- or multi-line editing with word wrap, caret and
 * selection, a suggestion list, multi-tap key input with case and mode hints,
 * and a slide-in/slide-out animation.
 */
public final class TextEditor {

    // ===== Caches =====
    /** Active keypad table: each row holds a key followed by the characters it cycles through. */
    private static char[][] charTable;
    /** Cached per-mode key tables loaded from resources. */
    private static String cacheA;
    /**
     * Holds the rows for input mode 1; cacheC, cacheD and cacheE hold modes 2, 3 and 4, and cacheA
     * holds every other mode, all filled together by getCachedText.
     */
    private static String cacheB;
    private static String cacheC;
    private static String cacheD;
    private static String cacheE;
    /** Height of the last drawn hint strip. */
    private static int hintStripHeight;
    /** Idle timeout for committing a pending key (ms). */
    public static long idleTimeout = 1000L;
    /** Input mode saved while the editor overrides it. */
    public static int savedMode = -1;

    // ===== Layout cache =====
    private int lastCaret;
    /**
     * Last result of getLineInfo, reused while the caret still equals lastCaret.
     */
    private int[] cachedLayout;
    /**
     * Screen x of the caret in multi-line mode, from getLineInfo's column plus the box origin and
     * leftInset.
     */
    private int cursorX;
    /**
     * Screen y of the caret, already moved up by pageOffset lines; onPointerDrag shifts it by the
     * same amount when it scrolls.
     */
    private int cursorY;
    /**
     * Wrapped line holding the caret (lineSpans index), used by moveCaret and findLineEdge to find
     * the line above or below.
     */
    private int currentLine;
    /**
     * Index in lineSpansAll of the line holding the caret; drawStatusInfo shows it 1-based with
     * hitOffset.
     */
    private int hitLine;
    /** Characters of the key hint strip. */
    private char[] pendingChars;
    /**
     * Count of valid characters in pendingChars; onKey sets it to 0 on every key so the strip
     * disappears unless the key refills it.
     */
    private int pendingLength;
    /**
     * Index in pendingChars to highlight: -1 hides the key strip, Integer.MAX_VALUE shows the mode
     * hint with no highlight because drawCharRow only marks indexes below the length.
     */
    private int pendingPos;
    /** Characters of the case hint strip. */
    private char[] bufferChars;
    /**
     * Count of valid characters in bufferChars, 2 for the letter case hint.
     */
    private int bufferLength;
    /** Characters of the debug strip. */
    private char[] infoChars;
    /**
     * Count of valid characters in infoChars, copied from debugBuffer on each status draw.
     */
    private int infoLength;

    // ===== Text state =====
    private int maxLines;
    /** Wrapped line spans [start, end] of the text. */
    private volatile Object[] lineSpans;
    /**
     * Second wrap of the same text, made with -1 as the third wrap argument; used only for
     * hitLine, hitOffset and the line count in the debug strip.
     */
    private volatile Object[] lineSpansAll;
    /**
     * Display copy of text; the array only grows, so only the first textLength entries are valid,
     * and for password constraints they are all '*'.
     */
    private volatile char[] textChars;
    /**
     * Length of text when textChars was last filled; refreshChars compares it with text.length()
     * to skip needless copies.
     */
    private int textLength;
    /**
     * The edited text; replaced wholesale by setText, edited in place by inserts and deletes.
     */
    private volatile StringBuffer text;
    /**
     * True after startSelection; caret moves then move selection[1] instead of dropping the
     * selection.
     */
    private boolean selecting;
    /**
     * Selected range as {anchor, moving end} in either order; null when nothing is selected, and
     * every user orders the two ends first.
     */
    private int[] selection;

    // ===== UI state flags =====
    private int initialTop;
    /**
     * Makes the next typed character upper case once; cleared when the pending character is
     * committed.
     */
    private boolean upperPending;
    /**
     * Keeps every typed character upper case until toggleCase cycles past it.
     */
    private boolean capsLock;
    /**
     * Time of the last key or caret move; repeats of the same key within idleTimeout of it cycle
     * the pending character.
     */
    private long lastInputTime;
    /**
     * Set by startExit; hides the inline hint and the suggestion list and makes isActive false
     * while the slide-out runs.
     */
    private boolean detached;
    /**
     * Result of the page-open check in recalcLayout for inputType 6, passed to the bevel frame as
     * its state.
     */
    private boolean validInput;
    /**
     * True when items ends with the search line built from formatText(158); that entry is a search
     * action, not a typed value.
     */
    private boolean hasSuggestionTail;

    /**
     * Page whose load progress or title is shown in the box instead of editable text; set through
     * attachScreen.
     */
    private Page embeddedScreen;
    /**
     * Set when the user picks the case or the mode; stops updateSentenceCase from forcing capitals
     * until onCaretMoved sees the case hint gone.
     */
    private boolean manualCase;
    /**
     * True while updateSentenceCase has forced a capital, so it can undo exactly that when the
     * caret leaves a sentence start.
     */
    private boolean sentenceStart;

    // ===== Dimensions =====
    private int rowHeight;
    /**
     * Suggestion list height, visibleCount * itemHeight + 2, set only in single-line mode.
     */
    private int listHeight;
    /**
     * Number of suggestion rows that fit between the box and the bottom of the window.
     */
    private int visibleRows;
    /**
     * Suggestion rows drawn, the smaller of visibleRows and items.size().
     */
    private int visibleCount;
    /**
     * Index of the first suggestion drawn; recalcLayout moves it so selectedIndex stays in view.
     */
    private int listOffset;
    /**
     * First wrapped line drawn in multi-line mode; also the scroll position that the scroll bar
     * shows.
     */
    private int pageOffset;
    /**
     * Lines drawn in multi-line mode, the smaller of the wrapped line count and maxLines.
     */
    private int visibleLines;
    /**
     * Pixel width of the pending character, 0 when none; text after the caret is shifted right by
     * it.
     */
    private int pendingWidth;
    /**
     * Pixel width of the text before the caret in single-line mode.
     */
    private int caretOffset;
    /**
     * Pixel width of the whole text in single-line mode, used to stop scrollX past the text end
     * and to place the inline hint.
     */
    private int textWidth;
    /**
     * Top of the suggestion list relative to the box, rowHeight + 4.
     */
    private int listTop;
    /**
     * Box width minus 10, the room for text, icon and scroll bar.
     */
    private int innerWidth;
    /**
     * Width passed to the line wrapper; text wider than this goes on the next line.
     */
    private int lineMaxWidth;
    /**
     * Gap between the box's left edge and the text: the icon width plus 5 when an icon is shown,
     * else 2, plus the scroll bar on the left in multi-line mode.
     */
    private int leftInset;
    /**
     * Horizontal text shift in single-line mode, 0 or negative, so the caret stays inside the box.
     */
    private int scrollX;

    /**
     * y of the last touch-down relative to the editor window's top; onPointerPress compares it
     * with the release row.
     */
    private int touchY;
    /**
     * pageOffset or listOffset at touch-down; drags add their pixel delta to this value, not to
     * the live offset.
     */
    private int touchOffset;
    /**
     * Set once a move goes past the drag threshold, so the release scrolls instead of placing the
     * caret or choosing a row.
     */
    private boolean dragged;
    /**
     * Set while a drag above the list is replayed as a press; isBusy reports it.
     */
    private boolean touchCancel;

    /**
     * True when the parent window is modal or its page is full-screen; the box then fills its
     * background and uses the window's y instead of the field's top.
     */
    public boolean expanded;
    /**
     * Horizontal shift of the scrolling icon drawn for an embedded page; paint sets it back to 0
     * once it reaches the icon width plus 5.
     */
    public int marqueeOffset;
    /**
     * Caret index into text, 0..text.length(); setCaret also clamps it to the span bounds.
     */
    private int caret;
    /**
     * Caret column within lineSpansAll[hitLine], shown 1-based in the debug strip.
     */
    private int hitOffset;
    /**
     * Reused buffer for the debug strip text, emptied after each copy.
     */
    private final StringBuffer debugBuffer = new StringBuffer();
    /**
     * rowHeight at the first interactive layoutAll; -1 until then, and initialTop is recorded at
     * the same time.
     */
    private int initialBoxHeight = -1;

    // ===== Owner references =====
    public final BrowserWindow screenItem;
    /**
     * Window whose page holds the field being edited; layoutAll places the box against its top and
     * may scroll its page.
     */
    public final BrowserWindow parentItem;
    /**
     * Input field that opened the editor, taken from Browser.activeListener; may be null.
     */
    public final InputBox inputBox;

    // ===== Constraints =====
    private int constraints;
    /**
     * Kind of the input box; chooses the suggestion sources, the icon, the slide style and what
     * Select does.
     */
    private int inputType;
    /**
     * Templates for kinds 2 and 13; kind 2 gets a copy of Browser.urlTemplates, kind 13 shares
     * Browser.searchTemplates itself.
     */
    private Vector baseItems;
    /**
     * Highlighted suggestion, or -1 when the text field itself has focus.
     */
    private int selectedIndex;
    /**
     * Key of the previous event; Integer.MAX_VALUE at start so the first press never counts as a
     * repeat.
     */
    private int lastKey;
    /**
     * Multi-tap character shown at the caret but not yet in text, or -1.
     */
    private int pendingChar;
    private int[] selectionRange;
    /**
     * Line height of font 0 style 1; the unit of every row and line in the layout.
     */
    private final int lineSpacingFinal;
    /**
     * Bounds of the focused field on the parent page, or null when there is an embedded page or no
     * page.
     */
    private int[] parentBounds;
    /**
     * Height of the field on the page, or one line when its bounds are unknown; layoutAll may
     * reduce it to one line to fit.
     */
    private int fieldHeight;
    /**
     * Row of the field on the page, or -1; paint aligns the text with that row when it lies inside
     * the box.
     */
    private int fieldRow;

    // ===== Suggestions =====
    /** Icon data of the suggestions. */
    private Vector extras;
    /**
     * Suggestion strings, sorted by addSuggestions and capped at 50 entries, plus optional entries
     * placed in front and the search line at the end.
     */
    private Vector items;
    /** Cached truncated display strings of the suggestions. */
    private Vector renderedRows;
    /**
     * True when the constructor got editMode 64; the editor then edits a form field rather than an
     * address line.
     */
    private boolean interactive;
    /**
     * 0 for one unwrapped line, 1 for word-wrapped multi-line text; fixed at construction.
     */
    private final int mode;
    /**
     * Height of a suggestion row: one line plus 1 pixel in single-line mode, one line in
     * multi-line mode.
     */
    private final int itemHeight;
    /**
     * Icon shown when no suggestion has its own; paint replaces it with the embedded page's icon
     * while that page loads.
     */
    private Image emptyIcon;
    /**
     * Icon drawn now: emptyIcon or the scaled image of the selected suggestion.
     */
    private Image activeIcon;
    /**
     * Icons are drawn only when the screen is wider than 128 pixels.
     */
    private final boolean hasIcon;
    /**
     * Slide style: 0 slides the box down from above, 1 widens it from the field's right edge, 2
     * grows its height, -1 has no animation.
     */
    private final int iconStyle;

    // ===== More flags =====
    private boolean layoutDirty;
    /**
     * Asks animateScroll to place the caret and scroll to it once the slide-in ends.
     */
    private boolean followCaretPending;
    /**
     * Shows the letter case strip; hidden after idleTimeout by flushPendingChar.
     */
    private boolean caseHintVisible;
    /**
     * Shows the input mode strip; hidden the same way.
     */
    private boolean modeHintVisible;
    /**
     * True when the constructor's isRequired was false; every editing handler then does nothing.
     */
    private final boolean locked;
    /**
     * On-screen keyboard, made only when touch and the virtual keyboard are both enabled.
     */
    public VirtualKeyboard keyboard;
    /**
     * Start value of the slide offset for styles 0 and 1.
     */
    private int scrollStart;
    /**
     * End value of the slide offset; animateScroll compares it with the slide-out values to know
     * when to remove the editor.
     */
    private int scrollEnd;
    /**
     * Right edge of the field rectangle, from getFieldRect; style 1 slides between -width +
     * scrollBase and 0.
     */
    private int scrollBase;

    // ===== Constructor =====

    public TextEditor(BrowserWindow screenItem, BrowserWindow parentItem, int editMode,
                      boolean isRequired) {
        // Setup order matters: text must exist before layoutAll and setCaret, and layoutAll must
        // run before the slide start values, which read rowHeight.
        this.screenItem = screenItem;
        this.parentItem = parentItem;
        // The editor binds to whichever input box is active when it is created.
        inputBox = Browser.activeListener;

        if (inputBox != null) {
            constraints = inputBox.getConstraints();
            inputType = inputBox.kind;
            // Kind 2 copies the URL templates into its own Vector, while kind 13 below shares the
            // search template Vector itself.
            if (inputType == 2) {
                baseItems = new Vector(Browser.urlTemplates.length);
                for (int i = 0; i < Browser.urlTemplates.length; i++) {
                    baseItems.addElement(Browser.urlTemplates[i]);
                }
            } else if (inputType == 13) {
                baseItems = Browser.searchTemplates;
            }
        }
        // No suggestion is chosen and no character is pending at first.
        selectedIndex = -1;
        lastKey = Integer.MAX_VALUE;
        pendingChar = -1;
        // Runs before any text exists: textChars is still null, so no lines are built and only the
        // caret is set to 0.
        setCaret(0);
        selection = null;

        // Look for an embedded info panel (optional)
        if (Browser.embedInfoPanel && editMode == 16
                && attachScreen(WindowStack.findWindowInCurrent(1).activePage()) == null) {
            // Window 1's page is tried first; attachScreen returns the page it got, so only a null
            // page there leads to window 4.
            BrowserWindow other = WindowStack.findWindowInCurrent(4);
            if (other != null) {
                attachScreen(other.activePage());
            }
        }

        // One line height is the unit for rows, suggestion items and caret height.
        lineSpacingFinal = Browser.fontHeight(0, 1);
        // Field bounds come from the parent page only when no embedded page is shown; index 3 is
        // the height and index 1 the row.
        parentBounds = (embeddedScreen == null && this.parentItem != null
                && this.parentItem.page != null) ?
                this.parentItem.page.getFieldBounds(this.parentItem.page.focusIndex, false) : null;
        if (parentBounds != null) {
            fieldHeight = parentBounds[3];
            fieldRow = parentBounds[1];
        } else {
            fieldHeight = lineSpacingFinal;
            fieldRow = -1;
        }
        // Suggestion lists start empty; updateSuggestions later replaces them with new Vectors.
        extras = new Vector();
        items = new Vector();
        renderedRows = new Vector();

        // editMode 64 opens an editable field; any other mode edits an address or shows a page.
        if (editMode == 64) {
            interactive = true;
            // A mode saved by an earlier editor is restored first, so two overrides never stack
            // and the original mode is not lost.
            if (savedMode != -1) {
                Browser.inputMode = savedMode;
                savedMode = -1;
            }
            // Low byte 4 with override bit 1 switches to mode 0, low byte 5 with bit 0x10 switches
            // to mode 4; the old mode is kept in savedMode.
            if ((constraints & 0xff) == 4 && (Browser.modeOverrides & 1) != 0) {
                savedMode = Browser.inputMode;
                Browser.inputMode = 0;
            } else if ((constraints & 0xff) == 5 && (Browser.modeOverrides & 0x10) != 0) {
                savedMode = Browser.inputMode;
                Browser.inputMode = 4;
            }
            // Single-line when the input box is not multi-line, or when only one editor line is
            // configured; with no input box and more lines the editor wraps.
            if (inputBox != null && !inputBox.multiLine
                    || Browser.editorLines == 1) {
                mode = 0;
                itemHeight = lineSpacingFinal + 1;
            } else {
                mode = 1;
                itemHeight = lineSpacingFinal;
            }
        } else {
            mode = 0;
            itemHeight = lineSpacingFinal + 1;
            // The non-interactive path always saves the current mode, so Select and startExit
            // paths can put it back.
            savedMode = Browser.inputMode;
            if ((Browser.modeOverrides & 1) != 0) {
                Browser.inputMode = 0;
            }
        }
        // The command for the current input mode is issued here and again whenever the mode cycles
        // in onKey.
        BrowserWindow.loadUrl(Browser.command(Browser.inputMode + 12362));
        // The box icon is the embedded page's, a fixed icon for kinds 3 and 9, or a 1x1 image that
        // shows nothing.
        if (embeddedScreen != null) {
            activeIcon = emptyIcon = Browser.icons[18];
        } else if (inputType == 3) {
            activeIcon = emptyIcon = Browser.icons[68];
        } else if (inputType == 9) {
            activeIcon = emptyIcon = Browser.icons[67];
        } else {
            activeIcon = emptyIcon = Image.createImage(1, 1);
        }
        hasIcon = Browser.screenWidth > 128;
        // Interactive fields slide in by height (2) when multi-line, or not at all (-1); pages of
        // kind 45056 widen from the field (1); everything else slides down (0).
        if (interactive && inputType != 3 && inputType != 6) {
            iconStyle = mode == 0 ? -1 : 2;
        } else if (parentItem.page != null
                && parentItem.page.kind == 45056
                && inputType != 6) {
            iconStyle = 1;
        } else {
            iconStyle = 0;
        }

        // Re-apply the page scroll position.
        if (this.parentItem.page != null) {
            // The page is scrolled one pixel down and straight back to the same scrollY.
            int scrollY = this.parentItem.page.scrollY;
            parentItem.page.scrollTo(this.parentItem.page.scrollX, scrollY + 1);
            parentItem.page.scrollTo(this.parentItem.page.scrollX, scrollY);
        }
        // Initial text comes from the input box, from the page field value, or from the current
        // URL or page title, in that order.
        if (interactive && inputBox != null) {
            setText(inputBox.getValue());
            layoutDirty = true;
            layoutAll();
            // Caret goes to the end so typing appends.
            setCaret(text.length());
        } else if (embeddedScreen == null
                && parentItem.page != null
                && parentItem.page.fieldValue != null
                && parentItem.page.kind == -1
                && !parentItem.page.fieldValue.startsWith("")
                && !parentItem.page.fieldValue.startsWith("")
                && !parentItem.page.fieldValue.startsWith("")) {
            // The field value is shown fully selected, so the first typed character replaces it.
            setText(parentItem.page.fieldValue);
            layoutDirty = true;
            layoutAll();
            selection = new int[]{0, text.length()};
        } else {
            // The URL is the fallback; an embedded page shows its title or a blank, and style 1
            // may take a stored form value instead.
            String s = Browser.getCurrentUrl();
            if (embeddedScreen != null) {
                s = (this.parentItem != null && this.parentItem.blankTitle)
                        ? "" : TextUtils.nullToEmpty(embeddedScreen.title);
            } else if (iconStyle == 1) {
                parentItem.page.setLoaded(true);
                Object o = parentItem.page.formData.get("");
                if (o != null && o instanceof String) {
                    s = (String) o;
                }
            }
            setText(s);
            layoutDirty = true;
            layoutAll();
            // An embedded page's title starts at its first character; any other text starts at its
            // end.
            setCaret(embeddedScreen == null ? text.length() : 0);
        }
        // selectMode 2 selects everything; other non-zero modes stop at the last '.', e.g.
        // "index.html" selects {0, 5} and puts the caret at 5.
        if (inputBox != null && inputBox.selectMode != 0) {
            int i2 = text.length();
            // Select up to the last '.' unless the whole text is to be selected.
            if (inputBox.selectMode != 2) {
                for (int i3 = text.length() - 1; i3 >= 0; i3--) {
                    if (text.charAt(i3) == '.') {
                        i2 = i3;
                        break;
                    }
                }
            }
            selection = new int[]{0, i2};
            setCaret(i2);
        }
        // Offsets are zeroed before the chosen style sets its start value, so no offset from an
        // earlier use remains.
        resetScrollState(screenItem);
        screenItem.animStart = (int) System.currentTimeMillis();
        Browser.requestRepaint();
        switch (iconStyle) {
            case 2: {
                // Style 2 starts with the height collapsed by one row; animateScroll eases it back
                // to 0.
                screenItem.offsetHeight = -rowHeight;
                break;
            }
            case 0: {
                // Style 0 starts one row plus 9 pixels above its place and slides to offset 0.
                scrollStart = -rowHeight;
                scrollEnd = 0;
                screenItem.offsetY = -rowHeight - 9;
                break;
            }
            case 1: {
                // Style 1 starts shrunk to the field's right edge; for kind 3 offsetX moves with
                // the width so the box grows from the right.
                int[] row = this.parentItem.page.getFieldRect();
                if (row != null) {
                    scrollBase = row[2];
                }
                if (inputType == 3) {
                    screenItem.offsetX = -this.screenItem.width + scrollBase;
                }
                scrollStart = -this.screenItem.width + scrollBase;
                scrollEnd = 0;
                screenItem.offsetWidth = -this.screenItem.width + scrollBase;
                break;
            }
        }
        // The caret is scrolled into view once the slide-in finishes, in animateScroll.
        followCaretPending = true;
        updateSentenceCase();
        caseHintVisible = true;
        modeHintVisible = true;
        // An editor opened without isRequired is view-only.
        locked = !isRequired;
        // The keyboard is shown at once only for required fields.
        if (Browser.virtualKeyboardEnabled && Browser.touchEnabled) {
            this.keyboard = new VirtualKeyboard(this);
            this.keyboard.visible = isRequired;
        }
    }

    // ===== Static mode/keymap setters =====

    public static void switchModeFour() {
        // Mode 4 uses keypad layout 3 unless layout 15 is set; the other mode setters put back the
        // default layout.
        Browser.inputModeChanged = true;
        Browser.inputMode = 4;
        if (Browser.keypadLayout != 15) {
            Browser.keypadLayout = 3;
        }
        loadCharTable();
    }

    public static void switchModeThree() {
        // Each setter flags the mode change and rebuilds charTable, since the key rows depend on
        // the mode.
        Browser.inputModeChanged = true;
        Browser.inputMode = 3;
        Browser.keypadLayout = Browser.defaultKeypadLayout;
        loadCharTable();
    }

    public static void switchModeTwo() {
        Browser.inputModeChanged = true;
        Browser.inputMode = 2;
        Browser.keypadLayout = Browser.defaultKeypadLayout;
        loadCharTable();
    }

    public static void switchModeOne() {
        Browser.inputModeChanged = true;
        Browser.inputMode = 1;
        Browser.keypadLayout = Browser.defaultKeypadLayout;
        loadCharTable();
    }

    public static void switchModeZero() {
        Browser.inputModeChanged = true;
        Browser.inputMode = 0;
        Browser.keypadLayout = Browser.defaultKeypadLayout;
        loadCharTable();
    }

    public static void clearCache() {
        // Clearing any cache makes the next getCachedText read all five again.
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;
        cacheE = null;
    }

    /** Loads the keypad table for the current language. */
    public static void loadCharTable() {
        // Built under Browser.instance's lock so a table is never read half-assigned; language 3
        // uses loadTextSet, 15 the cached resource rows, and others a fixed map.
        try {
            synchronized (Browser.instance) {
                switch (Browser.getLanguage()) {
                    case 1: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 2: {
                        charTable = buildCharTable(
                                "",
                                (char[][]) null);
                        break;
                    }
                    case 3: {
                        charTable = buildCharTable(
                                loadTextSet(),
                                (char[][]) null);
                        break;
                    }
                    case 4: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 5: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 6: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 7: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 8: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 9: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 10: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 11: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 12: {
                        charTable = buildCharTable(
                                "",
                                (char[][]) null);
                        break;
                    }
                    case 13: {
                        charTable = buildCharTable(
                                "", (char[][]) null);
                        break;
                    }
                    case 15: {
                        charTable = buildCharTable(
                                getCachedText(),
                                (char[][]) null);
                        break;
                    }
                    default: {
                        // {{1}} has no key rows and flag bit 1 set, so mapKey returns printable
                        // key codes unchanged.
                        charTable = new char[][]{{1}};
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null key map from a failed resource read, falls back to the
            // same pass-through table.
            charTable = new char[][]{{1}};
        }
    }

    /**
     * Sentence-case heuristic: capitalizes when empty, after a sentence-ending
     * space, or after a newline; repaints on transitions only.
     */
    private void updateSentenceCase() {
        // Only in multi-line mode with autoCapitalize and constraint bit 0x200000; e.g. text "Hi.
        // " with caret 4 has '.' at 2 and ' ' at 3, so the next letter is capitalized.
        if (!manualCase
                && mode == 1
                && Browser.autoCapitalize
                && (constraints & 0x200000) == 0x200000
                && (caret == 0
                        || (caret > 1
                                && (text.charAt(caret - 2) == '.'
                                    || text.charAt(caret - 2) == '!'
                                    || text.charAt(caret - 2) == '?')
                                && text.charAt(caret - 1) == ' ')
                        || (caret > 0
                                && text.charAt(caret - 1) == '\n'))) {
            // Capitalizing sets upperPending and shows the case strip; the repaint shows the
            // change at once.
            upperPending = true;
            caseHintVisible = true;
            sentenceStart = true;
            Browser.requestRepaint();
        } else if (sentenceStart) {
            // Only a capital this method forced is taken back, so a case the user picked through
            // toggleCase, which clears sentenceStart, is kept.
            upperPending = false;
            caseHintVisible = true;
            sentenceStart = false;
            Browser.requestRepaint();
        }
    }

    private void updateRowHeight() {
        // A multi-line box is maxLines lines plus 5 pixels (3 lines of 14 give 47); otherwise it
        // is the taller of field and icon plus 4.
        if (mode == 1 && inputBox != null) {
            rowHeight = lineSpacingFinal * maxLines + 5;
        } else {
            rowHeight = Browser.maxInt(fieldHeight,
                    emptyIcon.getHeight()) + 4;
        }
    }

    // ===== Internal helpers =====

    private void refreshLayout() {
        // Used after the whole text is replaced: the display copy is refreshed, suggestions
        // rebuilt and reset, and the caret put at the end.
        refreshChars(true);
        layoutDirty = true;
        updateSuggestions(true);
        setCaret(text.length());
        recalcLayout();
    }

    private int computeScrollTop() {
        // Thumb top of the multi-line scroll bar, in proportion to pageOffset; e.g. rowHeight 47,
        // thumb 14, offset 2 of 10 lines with 3 shown gives 33*2/7 + 1 = 10. It divides by
        // lineSpans.length - visibleLines, so it needs more lines than are shown.
        return pageOffset < 0
                ? 0 : (rowHeight - computeListHeight()) * pageOffset
                        / (lineSpans.length - visibleLines) + 1;
    }

    private int computeListHeight() {
        // Thumb height in proportion to the lines shown, at least 8; 47 * 3 / 10 gives 14.
        return Browser.maxInt(8,
                rowHeight * visibleLines / lineSpans.length);
    }

    private void rebuildLines() {
        // Does nothing until refreshChars has filled textChars, which keeps the constructor's
        // first setCaret from wrapping an empty buffer.
        if ((layoutDirty || lineSpans == null) && textChars != null) {
            // Single-line mode keeps one span over the whole text, so horizontal scrolling
            // replaces wrapping.
            if (mode == 0) {
                lineSpans = new Object[]{new int[]{
                        0, textLength}};
                lineSpansAll = new Object[]{new int[]{
                        0, textLength}};
            } else {
                // Both spans come from the same text and width, differing only in the third
                // argument, 0 here and -1 for lineSpansAll.
                lineSpans = TextUtils.wrapTextRanges(textChars, 0,
                        textLength, 0, lineMaxWidth,
                        lineMaxWidth,
                        Browser.wrapMode, 1);
                lineSpansAll = TextUtils.wrapTextRanges(textChars, 0,
                        textLength, -1, lineMaxWidth,
                        lineMaxWidth,
                        Browser.wrapMode, 1);
            }
            // An empty text still gets one span {0, 0}, so lineSpans[0] and the last span always
            // exist when the caret is clamped.
            if (lineSpans.length == 0) {
                lineSpans = new Object[]{new int[]{
                        0, 0}};
            }
            if (lineSpansAll.length == 0) {
                lineSpansAll = new Object[]{new int[]{
                        0, 0}};
            }
            // Lines shown never exceed the lines that exist, so short texts need no scroll bar.
            visibleLines = Browser.minInt(
                    lineSpans.length, maxLines);
            layoutDirty = false;
        }
    }

    private void deleteChar() {
        // Deletes the character before the caret and moves the caret back by one; nothing happens
        // at position 0.
        if (text.length() > 0 && caret > 0) {
            text.deleteCharAt(--caret);
            refreshChars(true);
            layoutDirty = true;
            setCaret(caret);
        }
    }

    /** Cycles lower case, next upper case, caps lock. */
    private void toggleCase() {
        if (upperPending) {
            capsLock = true;
            upperPending = false;
        } else if (capsLock) {
            capsLock = false;
            upperPending = false;
        } else {
            upperPending = true;
        }
        // The case strip shows the new state, and manualCase keeps automatic capitals off until
        // the strip times out.
        caseHintVisible = true;
        manualCase = true;
        sentenceStart = false;
    }

    private void deleteSelection() {
        if (selection != null) {
            // Ends are put in order because selection[1] may lie before selection[0]; an empty
            // range is only cleared.
            int end = selection[0];
            int start = selection[1];
            if (end <= start) {
                int tmp = start;
                start = end;
                end = tmp;
            }
            // Only a non-empty range with both ends at 0 or above is deleted, and the caret goes
            // to where the range began.
            if (start >= 0 && end >= 0 && end - start > 0) {
                text = text.delete(start, end);
                refreshChars(true);
                layoutDirty = true;
                setCaret(start);
            }
            clearSelection();
        }
    }

    private void syncSelection() {
        // A selection that is not being extended is dropped on the first caret move, so a preset
        // one lasts only until the first key or tap.
        if (selection == null || caret == -1 || !selecting) {
            clearSelection();
        } else if (selecting) {
            // While extending, the moving end follows the caret and the anchor stays put.
            selection[1] = caret;
        }
    }

    private static String loadTextSet() {
        // Chooses a key map string by input mode for buildCharTable; mode 4 gets its own string
        // without the buffer.
        StringBuffer buffer = new StringBuffer("");
        String s;
        switch (Browser.inputMode) {
            case 1: {
                s = buffer.append("")
                        .toString();
                break;
            }
            case 2: {
                s = buffer.append("")
                        .toString();
                break;
            }
            case 3: {
                s = buffer.append("")
                        .toString();
                break;
            }
            case 4: {
                s = "";
                break;
            }
            default: {
                s = buffer.append("")
                        .toString();
            }
        }
        return s;
    }

    // ===== Static text-mode builder =====

    /** Loads the per-mode key tables from resources once and returns the current mode's table. */
    private static String getCachedText() {
        // Reads the resource only when a cache is missing, then fills all five so later mode
        // changes need no further reads.
        if (cacheA == null
                || cacheB == null
                || cacheC == null
                || cacheD == null
                || cacheE == null) {
            LineReader reader = null;
            StringBuffer lBuf = new StringBuffer("");
            StringBuffer rBuf = new StringBuffer("");
            StringBuffer cBuf = new StringBuffer("");
            StringBuffer gBuf = new StringBuffer("");
            StringBuffer cgBuf = new StringBuffer("");
            try {
                // resourceMode 2 reads a bundled resource; any other value reads a stored record
                // through a byte stream.
                if (Browser.resourceMode == 2) {
                    reader = Browser.wrapStream(Browser.openResource(
                            ""));
                } else {
                    reader = Browser.wrapStream(
                            new ByteArrayInputStream(
                                    Browser.readRecord(
                                            "")));
                }
                // startAt is the section for following lines, -1 until a section header is seen;
                // lines before the first header are dropped.
                int startAt = -1;
                boolean first = true;
                String line;
                // Reading stops at end of input or at a line equal to the end marker.
                while ((line = reader.readLine()) != null
                        && !line.equals("")) {
                    // Only the first line is cut to begin at its first '['; a first line without
                    // '[' is skipped and the next line is treated as first.
                    if (first) {
                        int pos = line.indexOf('[');
                        if (pos == -1) {
                            continue;
                        }
                        line = line.substring(pos);
                    }
                    if (line.equals("")) {
                        startAt = 0;
                        first = false;
                        continue;
                    }
                    if (line.equals("")) {
                        startAt = 1;
                        first = false;
                        continue;
                    }
                    if (line.equals("")) {
                        startAt = 2;
                        first = false;
                        continue;
                    }
                    if (line.equals(
                            "")) {
                        startAt = 3;
                        first = false;
                        continue;
                    }
                    if (line.equals("")) {
                        startAt = 4;
                        first = false;
                        continue;
                    }
                    // A marker found in a row is replaced by a newline, and the text after it is
                    // kept only when more than one character follows the marker.
                    int pos = line.indexOf("");
                    if (pos != -1) {
                        StringBuffer tmp = new StringBuffer(
                                line.substring(0, pos))
                                .append("\n");
                        if (pos + 2 < line.length() - 1) {
                            tmp.append(line.substring(pos + 2));
                        }
                        line = tmp.toString();
                    }
                    StringBuffer dest;
                    // The section number picks one of five buffers for mode rows.
                    switch (startAt) {
                        case 0: {
                            dest = lBuf;
                            break;
                        }
                        case 1: {
                            dest = rBuf;
                            break;
                        }
                        case 2: {
                            dest = cBuf;
                            break;
                        }
                        case 3: {
                            dest = gBuf;
                            break;
                        }
                        case 4: {
                            dest = cgBuf;
                            break;
                        }
                        default: {
                            first = false;
                            continue;
                        }
                    }
                    // Each row is stored as its length minus one followed by its characters, the
                    // row format that buildCharTable reads back; a 4-character row gets prefix 3.
                    dest.append((char) (line.length() - 1))
                            .append(line);
                    first = false;
                }
                // All five caches are set together, so one failed read leaves none of them
                // half-filled.
                cacheA = lBuf.toString();
                cacheB = rBuf.toString();
                cacheC = cBuf.toString();
                cacheD = gBuf.toString();
                cacheE = cgBuf.toString();
            } catch (Exception e) {
                // On error the caches are cleared, the current mode's string below is null, and
                // loadCharTable falls back to the pass-through table.
                clearCache();
            } finally {
                Browser.closeQuietly(reader);
            }
        }
        String s;
        // Mode 1 reads cacheB, 2 cacheC, 3 cacheD, 4 cacheE, and any other mode cacheA.
        switch (Browser.inputMode) {
            case 1: {
                s = cacheB;
                break;
            }
            case 2: {
                s = cacheC;
                break;
            }
            case 3: {
                s = cacheD;
                break;
            }
            case 4: {
                s = cacheE;
                break;
            }
            default: {
                s = cacheA;
            }
        }
        return s;
    }

    /**
     * Maps a key code to the character it produces, cycling past the
     * currently pending character on repeated presses.
     */
    public static int mapKey(int keyCode, int displayChar, boolean byCycle) {
        // Rows are searched from the last down to 1, since row 0 holds only the flag bits.
        if (charTable != null) {
            char displayKey = TextUtils.toLowerChar((char) displayChar);
            // The first matching row wins; for row {'2','a','b','c'} and pending 'a' the result is
            // 'b'.
            for (int j = charTable.length - 1; j > 0; j--) {
                if (charTable[j][0] == (char) keyCode) {
                    int len = charTable[j].length - 1;
                    // A long press on a key with several characters returns the key itself, e.g.
                    // the digit.
                    if (byCycle && len > 1) {
                        return charTable[j][0];
                    }
                    // Only characters before the last are compared, so pending 'c' in
                    // {'2','a','b','c'} finds no match and wraps to 'a'.
                    for (int k = 1; k < len
                            && displayKey != -1; k++) {
                        if (charTable[j][k] == displayKey) {
                            return charTable[j][k + 1];
                        }
                    }
                    // A new press with nothing pending starts at the row's first character; a row
                    // with only the key returns -1.
                    return len > 0 ? charTable[j][1] : -1;
                }
            }
            // Flag bit 1 passes through backspace and the printable ranges 32-255, 256-563 and
            // 1024-1119 unchanged.
            if ((charTable[0][0] & 1) != 0
                    && (keyCode == 8
                    || (keyCode >= 32 && keyCode <= 255)
                    || (keyCode >= 256 && keyCode <= 563)
                    || (keyCode >= 1024 && keyCode <= 1119))) {
                return keyCode;
            }
            // Without flag bit 2, a key whose one-character key name equals its code, ignoring
            // case, is passed through.
            if ((charTable[0][0] & 2) == 0
                    && keyCode >= 32) {
                String keyName = Browser.instance.getKeyName(keyCode);
                if (keyName.length() == 1
                        && Character.toLowerCase(keyName.charAt(0)) == Character
                                .toLowerCase((char) keyCode)
                        || (keyCode == 32
                        && keyName.toLowerCase().equals(""))) {
                    return keyCode;
                }
            }
        }
        return -1;
    }

    // ===== Helper: draw vertical scroll indicator =====

    /** Draws the scroll bar for the text or the suggestion list; returns the remaining width. */
    private int drawScrollTrack(Graphics g, int y, int width,
                                boolean enabled) {
        // Multi-line mode puts the track beside the text box; single-line mode puts it beside the
        // suggestion list.
        int w = Browser.scrollBarWidth;
        // top and bottom are the track's first and last pixel rows; the track drawn is bottom -
        // top + 1 high.
        int top = y + (mode == 1 ? 1 : listTop + 2);
        int bottom = (mode == 1
                ? rowHeight - 1 : listHeight) + top - 2;
        int xPos;
        if (Browser.scrollBarLeft) {
            xPos = screenItem.x + 3;
        } else {
            xPos = screenItem.x + screenItem.contentWidth - 4;
        }
        // While the pointer is down the track is not drawn and the thumb is 4 pixels wide, moved 4
        // pixels left.
        if (Browser.instance.pointerDownTime != -1L) {
            xPos -= 4;
            w = 4;
        } else if (w != 0) {
            UiPainter.drawScrollTrack(g, xPos, top - 1, w,
                            bottom - top + 1, true, false,
                            Browser.scrollBarLeft);
        }
        // The caller gets the width left for content after the bar and one pixel of gap.
        int adjustedWidth = width - w - 1;
        if (w != 0) {
            // Thumb position and size come from computeScrollTop and computeListHeight for text,
            // or getListY and getListHeight for the list.
            UiPainter.drawScrollThumb(g, xPos,
                        y + (mode == 1
                                ? computeScrollTop() : getListY()),
                        w - 1, (mode == 1
                            ? computeListHeight() - 2 : getListHeight()) - 2,
                        true);
            if (enabled
                    && Browser.instance.pointerDownTime == -1L) {
                UiPainter.drawRoundedPanel(g, xPos,
                            top - 1, w,
                            bottom - top + 1,
                            UiPainter.palette[112],
                            0, true);
            }
        }
        return adjustedWidth;
    }

    // ===== Helper: draw a single row of characters =====

    /** Draws a hint strip of characters ending at {@code rightX}; returns the next right edge. */
    private static int drawCharRow(Graphics g, char[] chars,
                                   int offset, int endPos,
                                   int rightX, int topPos,
                                   int markPos) {
        // charWidth is a padding measured from a fixed string; the strip is the text plus one
        // padding on each side, right-aligned at rightX.
        int charWidth = Browser.measureText(0, "", 1);
        int rowWidth = Browser.charsWidthAt(0, chars, 0, endPos, 1);
        // A strip wider than the space left is pinned one padding from the screen's left edge
        // instead of being cut.
        int startX = rightX - charWidth - rowWidth;
        if (startX < 0) {
            startX = charWidth;
        }
        int rowX = startX - charWidth;
        int rowW = rowWidth + (charWidth << 1);
        // hintStripHeight is static and stays set for repaintArea, which widens its repaint to
        // include the strip.
        hintStripHeight = Browser.fontHeight(0, 1) + 2;
        int rowY = Browser.maxInt(
                topPos + 1 - hintStripHeight, 2);
        UiPainter.fillFrame(g, rowX, rowY - 1, rowW,
                        hintStripHeight, true);
        // The highlight is drawn only for a mark inside the strip; Integer.MAX_VALUE and -1 mark
        // nothing.
        if (markPos != -1 && markPos < endPos) {
            int w = Browser.charsWidthAt(0, chars, markPos, 1, 1);
            UiPainter.fillPanel(g, startX + (markPos > 0
                            ? Browser.charsWidthAt(0, chars, 0, markPos, 1) : 0), rowY,
                            w, Browser.fontHeight(0, 1),
                            UiPainter.palette[48], true);
        }
        g.setColor(UiPainter.palette[46]);
        UiPainter.drawChars(g, 0, chars, 0, endPos,
                    startX, rowY, 1);
        // Returns the left edge less one more padding, so the next strip sits to the left with a
        // gap.
        return startX - (charWidth << 1);
    }

    // ===== Helper: post-key bookkeeping =====

    private void onCaretMoved(int key, boolean reset, boolean suggest) {
        // Capitals are checked first, since the caret may now sit after a sentence end or a
        // newline.
        updateSentenceCase();
        // suggest is onKey's handled flag, so keys that move through the list do not rebuild it
        // and lose the choice.
        if (!selecting && suggest) {
            updateSuggestions(reset);
        }
        // Extending a selection takes focus back from the list.
        if (selecting) {
            selectedIndex = -1;
        }
        // Layout runs before syncSelection so the moving end copies the clamped caret.
        recalcLayout();
        syncSelection();
        // The time and key are kept for repeat detection in onKey and for the idle commit in
        // flushPendingChar.
        lastInputTime = System.currentTimeMillis();
        lastKey = key;
        // Once the case strip has timed out, a manual case choice no longer blocks automatic
        // capitals.
        if (!caseHintVisible) {
            manualCase = false;
        }
    }

    // ===== Helper: reset scroll-position state =====

    private static void resetScrollState(BrowserWindow slot) {
        // Zeroes all four animation offsets of the window.
        slot.offsetX = 0;
        slot.offsetY = 0;
        slot.offsetWidth = 0;
        slot.offsetHeight = 0;
    }

    // ===== Suggestion engine =====

    /** Adds the entries of {@code source} that match {@code query}, sorted and without duplicates. */
    private void addSuggestions(String query, Vector source) {
        // Set on the first entry of a template or search history source and kept for the rest of
        // the loop; those entries are shown as stored.
        boolean isUrlMode = false;
        for (int i = 0; i < source.size(); i++) {
            String path;
            Object data = null;
            // Input history and template lists hold plain strings; other sources hold entries
            // whose field 0 is the text and field 2 the icon data.
            if (source == InputBox.history) {
                path = (String) source.elementAt(i);
            } else if (source == baseItems
                    || source == Browser.searchHistory) {
                path = (String) source.elementAt(i);
                isUrlMode = true;
            } else {
                path = (String) Browser.entryAt(source, i)[0];
                data = Browser.entryAt(source, i)[2];
            }
            // Match positions are computed from markers in the entry; template and search entries
            // skip all of them.
            int colonPos = isUrlMode ? -1
                    : path.indexOf("");
            int prefixLen = isUrlMode ? -1
                    : path.indexOf("");
            boolean wwwPrefix = false;
            if (!isUrlMode
                    && Browser.startsWithAt(path, "", 0)
                    && !Browser.startsWithAt(query, "", 0)) {
                wwwPrefix = true;
            }
            // The query is tried at the start of the entry, then at fixed offsets after its
            // prefixes, and the first matching offset is kept.
            int matchPos = -1;
            if (Browser.startsWithAt(path, query,
                    wwwPrefix ? 7 : 0)) {
                matchPos = 0;
            } else if (prefixLen == 0
                    && Browser.startsWithAt(path, query,
                    wwwPrefix ? 11 : 4)) {
                matchPos = 4;
            } else if (colonPos != -1
                    && Browser.startsWithAt(path, query,
                    colonPos + 3)) {
                matchPos = colonPos + 3;
            } else if (colonPos != -1
                    && prefixLen == colonPos + 3
                    && Browser.startsWithAt(path, query,
                    prefixLen + 4)) {
                matchPos = prefixLen + 7;
            }
            // Entries that do not match are skipped, but an empty query keeps every entry.
            if (matchPos == -1
                    && query.length() != 0) {
                continue;
            }
            if (path.equals("")) {
                continue;
            }
            // For history-style entries the shown text starts after a leading digit segment up to
            // the first '/', e.g. "3/site" is shown as "site".
            int displayStart = 0;
            boolean trailingSlash = false;
            if (!isUrlMode) {
                int startsAt = path.indexOf('/');
                if (startsAt != -1
                        && Character
                                .isDigit(path
                                        .charAt(0))) {
                    displayStart = startsAt + 1;
                }
                if (Browser.startsWithAt(path, "",
                        displayStart)) {
                    displayStart += 7;
                }
                // A trailing '/' is removed only when it is the first '/' after the host part, so
                // paths below the host keep theirs.
                if (path.charAt(path.length() - 1) == '/') {
                    colonPos = path.indexOf("");
                    startsAt = colonPos != -1
                            ? colonPos + 3 : displayStart;
                    colonPos = path
                            .indexOf('/', startsAt);
                    if (colonPos == path.length() - 1) {
                        trailingSlash = true;
                    }
                }
            }
            // The shown text is cut from displayStart, without the trailing slash when one was
            // found.
            path = path.substring(displayStart,
                    path.length()
                            - (trailingSlash ? 1 : 0));
            colonPos = isUrlMode ? -1
                    : path.indexOf("");
            String pathSuffix = colonPos == -1
                    ? path : path.substring(colonPos + 3);
            // Insertion sort: -1 means append, -2 means the same text is already listed, so
            // duplicates from several sources appear once.
            int insertAt = -1;
            for (int k = 0; k < items.size(); k++) {
                String candidate = (String) items
                        .elementAt(k);
                prefixLen = isUrlMode ? -1
                        : candidate.indexOf("");
                String sortSuffix = prefixLen != -1
                        ? candidate.substring(prefixLen + 3)
                        : candidate;
                // Order is by the text after any scheme marker, with the full text deciding ties,
                // so the same host under different schemes groups together.
                int urlSortF = path.compareTo(candidate);
                int suffixF = pathSuffix
                        .compareTo(sortSuffix);
                // An exact duplicate stops the scan and is not added.
                if (urlSortF == 0) {
                    insertAt = -2;
                    break;
                }
                if (suffixF < 0
                        || (suffixF == 0
                                && (urlSortF < 0 && prefixLen != -1 || colonPos == -1))) {
                    insertAt = k;
                    break;
                }
            }
            // data is inserted at the same index so extras stays parallel to items.
            if (insertAt != -2) {
                if (insertAt != -1) {
                    items.insertElementAt(path, insertAt);
                    extras
                            .insertElementAt(data,
                                    insertAt);
                } else {
                    items.addElement(path);
                    extras.addElement(data);
                }
            }
            // Past 50 entries the last, which sorts highest, is dropped; after 50 entries a new
            // one only stays if it sorts before the last.
            if (items.size() > 50) {
                items.removeElementAt(
                        items.size() - 1);
                extras.removeElementAt(
                        extras.size() - 1);
            }
        }
    }

    /** Draws the untyped remainder of the selected suggestion after the text. */
    private void drawInlineHint(Graphics g, int x,
                                int color, int textY) {
        // Called only when selectedIndex is a valid non-tail entry; the typed text is searched for
        // inside the suggestion.
        String query = text.toString();
        String suggestion = (String) items
                .elementAt(selectedIndex);
        int startIndex = -1;
        // An empty text matches at 0, so the whole suggestion is shown as hint.
        if (query.length() == 0) {
            startIndex = 0;
        } else if (suggestion.length()
                - query.length() >= 0) {
            // Each start position is tried left to right; "ex" in "my.example" matches at 3 and
            // the hint "ample" is drawn after the text.
            for (int hp = 0; hp <= suggestion
                    .length() - query.length(); hp++) {
                if (Browser.startsWithAt(suggestion, query,
                        hp)) {
                    startIndex = hp;
                    break;
                }
            }
        }
        // No match, or a text longer than the suggestion, draws nothing; the hint sits textWidth
        // to the right on a highlight panel.
        if (startIndex != -1) {
            int hintLen = Browser.measureText(0,
                    suggestion.substring(
                            text.length() + startIndex), 1);
            int textX = x + 4 + leftInset + scrollX;
            UiPainter.fillPanel(g, textWidth + textX, textY, hintLen,
                            lineSpacingFinal + 1,
                            UiPainter.palette[72], true);
            g.setColor(color);
            UiPainter.drawText(g, 0, suggestion
                            .substring(text.length()
                                    + startIndex),
                        x + 4 + leftInset + scrollX + textWidth,
                        textY, 20, 1);
        }
    }

    /** Fills the selection highlight from {@code start} to {@code end} over the wrapped lines. */
    private void drawSelection(Graphics g, int x, int y,
                               int start, int end,
                               boolean inverted) {
        // start and end are already ordered; inverted means the caret is at the start of the
        // range.
        int startX = x + 4 + leftInset + scrollX;
        // Rows are counted from the first shown line; lines before the range still use a row.
        int lineIdx = pageOffset;
        int visRow = 0;
        while (lineIdx < lineSpans.length
                && visRow < maxLines) {
            int lineStart = ((int[]) lineSpans[lineIdx])[0];
            // lineEnd is made inclusive, the index of the last character of the line.
            int lineEnd = ((int[]) lineSpans[lineIdx])[1] - 1;
            // Lines entirely before start only use a row; the first line starting after end stops
            // the loop.
            if (lineEnd < start) {
                visRow++;
            } else if (lineStart > end) {
                break;
            } else {
                // On the caret's line with a reversed selection, the fill starts one pixel right
                // so the caret line stays visible.
                int markerW = lineIdx == currentLine
                        && !screenItem.caretHidden
                        && inverted ? 1 : 0;
                int xStart = startX + markerW;
                int width = Browser.charsWidthAt(0, textChars,
                        lineStart, lineEnd - lineStart + 1, 1)
                        - markerW;
                // On the first selected line the fill skips the width before start; on the last it
                // drops the width from end to the line's end.
                int leftW = 0;
                if (start >= lineStart
                        && start <= lineEnd) {
                    leftW = Browser.charsWidthAt(0, textChars,
                            lineStart, start - lineStart, 1);
                }
                xStart += leftW;
                // With "abcdef" on one line and range 2..4, the fill covers only the width of
                // "cd".
                width -= leftW
                        + (end >= lineStart
                            && end <= lineEnd ? Browser.charsWidthAt(0, textChars,
                                end, lineEnd - end + 1, 1) : 0);
                UiPainter.fillPanel(g, xStart,
                            y + lineSpacingFinal * visRow,
                            width, lineSpacingFinal + 1,
                            UiPainter.palette[72], true);
                visRow++;
            }
            lineIdx++;
        }
    }

    /** Draws a character range over the wrapped lines; continuation rows start at {@code wrapX}. */
    private void drawTextRange(Graphics g, int lineIdx,
                               char[] chars, int range,
                               int count, int x,
                               int yOffset, int wrapX) {
        // Draws text[range, range + count) from line lineIdx on; the first drawn row starts at x
        // and later rows at wrapX.
        int row = 0;
        while (lineIdx < lineSpans.length
                && row < maxLines) {
            int lineStart = ((int[]) lineSpans[lineIdx])[0];
            // A line is cut at the end of the range, so the part after the caret can be drawn by a
            // second call shifted for the pending character.
            int lineEnd = Browser.minInt(
                    ((int[]) lineSpans[lineIdx])[1],
                    range + count);
            // Lines ending before the range are skipped without using a row; those starting after
            // it stop the loop.
            if (lineEnd >= range) {
                if (lineStart > range + count) {
                    break;
                }
                // A line whose cut end equals range has nothing to draw but still uses a row.
                if (range == lineEnd) {
                    row++;
                } else {
                    if (lineStart < range
                            && lineEnd > range) {
                        lineStart = range;
                    }
                    // Only the first drawn row may start mid-line; later rows begin at the text's
                    // left edge.
                    if (row > 0) {
                        x = wrapX;
                    }
                    UiPainter.drawChars(g, 0, chars,
                                lineStart, lineEnd - lineStart,
                                x,
                                yOffset
                                        + lineSpacingFinal
                                        * row,
                                1);
                    row++;
                }
            }
            lineIdx++;
        }
    }

    // ===== Character-table builder =====

    /**
     * Builds the key table: a base part chosen by the first character, followed by
     * the length-prefixed rows encoded in {@code keyMap}.
     */
    private static char[][] buildCharTable(String keyMap,
                                           char[][] source) {
        // The first character picks the base rows and the second gives the number of extra rows;
        // e.g. chars {2, 1, 3} then "2abc" build {{1}, {'2','a','b','c'}}.
        char[][] base;
        // Case 1 takes the base from loadTextSet recursively; in every base, row 0 holds the flag
        // bits read by mapKey.
        switch (keyMap.charAt(0)) {
            case 1: {
                base = buildCharTable(
                        loadTextSet(), (char[][]) null);
                break;
            }
            case 2: {
                // A single flag row with bit 1 set passes through printable keys.
                base = new char[1][1];
                base[0][0] = 1;
                break;
            }
            case 3: {
                // 24 rows of {c, c, d} built from character pairs of a fixed string, so each key
                // cycles between its own character and one other.
                base = new char[25][];
                base[0] = new char[1];
                base[0][0] = 1;
                String shifted = TextUtils.concat2(
                        "", "".toLowerCase());
                for (int row = 1; row <= 24; row++) {
                    base[row] = new char[3];
                    base[row][0] = base[row][1] = shifted
                            .charAt((row - 1) * 2);
                    base[row][2] = shifted
                            .charAt((row - 1) * 2 + 1);
                }
                break;
            }
            default: {
                // The default base is one zero row with no flags set.
                base = new char[1][1];
            }
        }
        // Extra rows follow the two header characters, each as a count n then n + 1 characters,
        // the key and its cycle characters.
        int extraRows = keyMap.charAt(1);
        char[][] result = new char[base.length + extraRows][];
        System.arraycopy(
                base, 0, result, 0, base.length);
        // row points at the next count; after a row of n + 1 characters it moves n + 2 ahead.
        for (int row = 2, k = 0; k < extraRows; k++) {
            int start = row + 1;
            int length = keyMap.charAt(row)
                    + 1;
            result[base.length + k] = new char[length];
            keyMap.getChars(
                    start, start + length,
                    result[base.length + k], 0);
            row = start + length;
        }
        return result;
    }

    // ===== Caret/selection movement =====

    private void moveCaret(int direction) {
        // Sets the caret field directly; the caller's recalcLayout later clamps it and moves the
        // cursor.
        int prevCaretPos = this.caret;
        switch (direction) {
            case Canvas.UP: {
                // Up takes the same column on the line above; on the top line findLineEdge returns
                // the caret unchanged.
                this.caret = Browser.maxInt(((int[]) lineSpans[0])[0], findLineEdge(true));
                // An unchanged caret wraps: to 0 when not already there, from 0 to the end of the
                // text.
                if (this.caret == prevCaretPos) {
                    this.caret = this.caret != 0 ? 0
                            : Browser.maxInt(0, text.length());
                }
                break;
            }
            case Canvas.LEFT: {
                if (this.caret > 0) {
                    this.caret--;
                }
                // After a step, a caret outside every span (between two wrapped lines) jumps to
                // the end of the line it came from's previous line.
                if (getLineInfo(
                        false)[3] == -1
                        && currentLine > 0) {
                    this.caret = ((int[]) lineSpans[currentLine - 1])[1];
                }
                break;
            }
            case Canvas.RIGHT: {
                if (this.caret < text.length()) {
                    this.caret++;
                }
                if (getLineInfo(
                        false)[3] == -1
                        && currentLine < lineSpans.length - 1) {
                    this.caret = ((int[]) lineSpans[currentLine + 1])[0];
                }
                break;
            }
            case Canvas.DOWN: {
                // Down takes the same column on the line below, capped at the last span's end.
                this.caret = Browser.minInt(((int[]) lineSpans[lineSpans.length - 1])[1],
                        findLineEdge(false));
                // On the last line the caret wraps: at the text end to 0, anywhere else to the
                // end.
                if (this.caret == prevCaretPos) {
                    this.caret = this.caret == text.length() ? 0
                            : Browser.maxInt(0, text.length());
                }
                break;
            }
            default:
                break;
        }
    }

    // ===== Paint suggestion popup =====

    private void drawSuggestions(Graphics g, int x,
                                 int y, int width) {
        // Panel, border and shadow enclose listHeight pixels below the box at listTop.
        UiPainter.fillPanel(g, x + 3, y + listTop,
                        width - 7, listHeight,
                        UiPainter.palette[98], false);
        g.setColor(UiPainter.palette[100]);
        g.drawRect(x + 3, listTop + y,
                     width - 8, listHeight);
        UiPainter.drawDropShadow(g, x + 3, listTop + y,
                    width - 7, listHeight + 1);
        int xPos = width - 9;
        // A scroll bar is drawn only with more suggestions than rows, and its width is taken off
        // the row width.
        if (Browser.scrollBarWidth != 0
                && visibleCount < items.size()) {
            xPos = drawScrollTrack(g, y, xPos,
                    screenItem != WindowStack
                            .peekWindow(null, false));
        }
        int listIndent;
        // With the bar on the left, rows are shifted right by its width and use the full width
        // again.
        if (Browser.scrollBarLeft) {
            listIndent = Browser.scrollBarWidth;
            xPos = width - 9;
        } else {
            listIndent = 0;
        }
        for (int j = 0; j < visibleCount
                && j < items.size(); j++) {
            int ry = listTop + y + 1 + itemHeight * j;
            // The highlighted row is the one whose absolute index is selectedIndex.
            if (selectedIndex == listOffset + j) {
                UiPainter.fillPanel(g, x + 4 + listIndent, ry,
                                xPos - listIndent,
                                itemHeight,
                                UiPainter.palette[66], true);
                g.setColor(UiPainter.palette[65]);
            } else {
                g.setColor(UiPainter.palette[99]);
            }
            String drawBuffer;
            // Truncation is done once per row and cached, since measuring text on every paint is
            // costly.
            if (renderedRows.elementAt(listOffset + j) == null) {
                drawBuffer = TextUtils.truncateWithEllipsis(0,
                        (String) items.elementAt(listOffset + j),
                        xPos - 1 - listIndent, "", 1);
                renderedRows.setElementAt(drawBuffer,
                        listOffset + j);
            } else {
                drawBuffer = (String) renderedRows.elementAt(
                        listOffset + j);
            }
            UiPainter.drawText(g, 0, drawBuffer,
                        x + 6 + listIndent, ry, 20,
                        1);
            // Separators go between rows only, not after the last one.
            if (Browser.drawSeparators
                    && j < visibleCount - 1) {
                UiPainter.fillPanel(g, x + 6 + listIndent,
                                ry + itemHeight,
                                xPos - 4 - listIndent, 1,
                                UiPainter.palette[97],
                                false);
            }
        }
        // While the pointer is down the narrow thumb is drawn over the rows, without the track.
        if (Browser.instance.pointerDownTime != -1L
                && visibleCount < items.size()) {
            drawScrollTrack(g, y, width - 9, false);
        }
    }

    // ===== Text/character array refresh =====

    private void setText(String value) {
        // Only replaces the buffer; callers must refresh textChars and set layoutDirty before the
        // next layout.
        text = new StringBuffer(value);
    }

    /** Copies the text into the character buffer, masked for password fields. */
    private void refreshChars(boolean forceRefresh) {
        // Without forceRefresh only a length change triggers a copy, so edits that keep the length
        // must pass true.
        if (forceRefresh || textChars == null
                || textLength != text.length()) {
            textLength = text.length();
            // The buffer grows only, so shorter texts reuse the larger array.
            if (textChars == null
                    || textChars.length < textLength) {
                textChars = new char[textLength];
            }
            // Password fields show one '*' per character, e.g. "abc" as "***".
            if ((constraints & 0x10000) != 0) {
                int j = textLength;
                while (--j >= 0) {
                    textChars[j] = '*';
                }
            } else {
                text.getChars(0, textLength, textChars, 0);
            }
        }
    }

    private void updateCursorPos(boolean updateScroll) {
        // Caret x and y come from getLineInfo, with x relative to the box's text origin.
        int[] pos = getLineInfo(true);
        cursorX = screenItem.x + 4 + leftInset + pos[0];
        cursorY = screenItem.y + screenItem.offsetY + 8
                + pos[1];
        currentLine = pos[2];
        if (updateScroll) {
            // pageOffset is bounded by currentLine - visibleLines + 1 and by currentLine capped at
            // the last full page, so the caret line stays on screen.
            pageOffset = Browser.clamp(pageOffset,
                    currentLine - visibleLines + 1,
                    Browser.clamp(currentLine, 0,
                            lineSpans.length
                                    - visibleLines));
        }
        // The y is moved up by the lines scrolled out above.
        this.cursorY -= pageOffset
                * lineSpacingFinal;
    }

    /** Returns {x offset, y offset, line, found line or -1} of the caret. */
    private int[] getLineInfo(boolean forceRecalc) {
        // Recomputed when forced or when the caret moved; otherwise the cached array is returned.
        if (forceRecalc || cachedLayout == null
                || lastCaret != caret) {
            int column = 0;
            int top = 0;
            int line = 0;
            int found = -1;
            // The first span containing the caret wins, so a caret at a shared boundary belongs to
            // the earlier line.
            for (int i = 0; lineSpans != null
                    && i < lineSpans.length; i++) {
                int lineStart = ((int[]) lineSpans[i])[0];
                int lineEnd = ((int[]) lineSpans[i])[1];
                // Both span ends are inclusive, so a caret after a line's last character still
                // lies on that line.
                if (caret >= lineStart
                        && caret <= lineEnd) {
                    column = Browser.charsWidthAt(0, textChars, lineStart, caret - lineStart, 1);
                    top = lineSpacingFinal * i;
                    line = i;
                    found = i;
                    break;
                }
            }
            // A caret in no span gives {0, 0, 0, -1}; moveCaret uses that -1 to jump across wrap
            // gaps.
            lastCaret = caret;
            cachedLayout = new int[]{
                    column, top, line, found};
        }
        return cachedLayout;
    }

    /**
     * Computes the caret index at the same horizontal column on the adjacent (up or
     * down) wrapped line.
     */
    private int findLineEdge(boolean up) {
        // Returns the current caret when there is no line in that direction, which lets moveCaret
        // wrap around.
        int newCaret = this.caret;
        // The target column is the caret's pixel x inside the text area.
        int col = cursorX - screenItem.x - 4 - leftInset;
        int lineStart;
        int lineEnd;
        // The adjacent line's span is taken from the line above or below currentLine.
        if (up && currentLine > 0) {
            lineStart = ((int[]) lineSpans[currentLine - 1])[0];
            lineEnd = ((int[]) lineSpans[currentLine - 1])[1];
        } else if (!up && currentLine < lineSpans.length - 1) {
            lineStart = ((int[]) lineSpans[currentLine + 1])[0];
            lineEnd = ((int[]) lineSpans[currentLine + 1])[1];
        } else {
            return newCaret;
        }
        // A column of 0 or an empty target line lands at the line start.
        if (col != 0 && lineStart != lineEnd) {
            int pos;
            // Moves forward until the width before pos reaches the column, stopping before the
            // line end; width 8 per character and column 20 stop at pos 3.
            for (pos = lineStart + 1; pos < lineEnd
                    && Browser.charsWidthAt(0, textChars, lineStart, pos - lineStart, 1) < col; pos++) {
                // Accumulate text width to find character closest to column.
            }
            newCaret = pos;
        } else {
            newCaret = lineStart;
        }
        return newCaret;
    }

    // ===== Public event handlers & state accessors =====

    public final void clearSelection() {
        // Drops the selection and stops extending; layout runs again since the caret line may have
        // been drawn shifted for a reversed selection.
        selection = null;
        selecting = false;
        recalcLayout();
    }

    public final boolean isSelecting() {
        return selecting;
    }

    public final boolean hasSelection() {
        // True while extending, even before the range has any width.
        return selecting || selection != null;
    }

    public final boolean hasRangeSelection() {
        // True only when the two ends differ, e.g. after the caret moved since startSelection.
        return selection != null && selection[0] != selection[1];
    }

    public final boolean hasText() {
        return text.length() > 0;
    }

    public final boolean isInteractive() {
        return interactive;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final Page attachScreen(Page screen) {
        // A newly attached page starts its icon marquee from the left.
        marqueeOffset = 0;
        embeddedScreen = screen;
        return screen;
    }

    public final void commitText() {
        // Locked editors never store text back to the input box.
        if (inputBox != null && !locked) {
            InputBox.storeText(text.toString());
        }
    }

    // ===== Editor setters & layout =====

    public final void setCaret(int caret) {
        // Negative values are ignored; the spans are rebuilt first so clamping uses the current
        // wrap.
        if (caret >= 0) {
            rebuildLines();
            this.caret = caret;
            // The caret is clamped to [first span start, last span end]; 100 on a 40-character
            // text becomes 40.
            if (lineSpans != null && lineSpans.length > 0) {
                this.caret = Browser.maxInt(((int[]) lineSpans[0])[0], this.caret);
                this.caret = Browser.minInt(
                        ((int[]) lineSpans[lineSpans.length - 1])[1],
                        this.caret);
                updateCursorPos(true);
                // Unlike getLineInfo, every matching line is visited, so a boundary caret is given
                // the later line of lineSpansAll.
                if (lineSpansAll != null && lineSpansAll.length > 0) {
                    for (int i = 0; i < lineSpansAll.length; i++) {
                        int[] lineSpan = (int[]) lineSpansAll[i];
                        if (this.caret >= lineSpan[0]
                                && this.caret <= lineSpan[1]) {
                            hitLine = i;
                            hitOffset = this.caret - lineSpan[0];
                        }
                    }
                }
            }
        }
    }

    public final void onPointerDrag(int x, int y) {
        // Drag positions are relative to the window; dragMode was chosen by onTouchDown.
        if (!locked) {
            int oldOffset = pageOffset;
            // Multi-line mode scrolls the wrapped lines, single-line mode the suggestion list.
            if (mode == 1) {
                // Thumb drag: the pixel delta is scaled by (lines - visibleLines) / track span,
                // e.g. 7 hidden lines on 33 pixels move one line per 4.7 pixels.
                if (screenItem.dragMode == 2) {
                    pageOffset = Browser.clamp(
                            this.touchOffset
                                    + (lineSpans.length
                                    - visibleLines)
                                    * (y - screenItem.dragStartY)
                                    / (rowHeight - computeListHeight()),
                            0, lineSpans.length - visibleLines);
                } else if (screenItem.dragMode == 0 && y > screenItem.offsetY + 8
                        && Browser
                        .absValue(y - this.touchY) > 6) {
                    // Content drag: two lines per itemHeight pixels against the finger, so
                    // dragging up 30 pixels with items of 15 scrolls 4 lines down.
                    dragged = true;
                    pageOffset = Browser.clamp(
                            this.touchOffset
                                    - (y
                                    - this.touchY)
                                    * 2 / itemHeight,
                            0,
                            lineSpans.length - visibleLines);
                } else {
                    // Inside the text box the drag must exceed half a line; outside, or in any
                    // other drag mode, the window only repaints.
                    if (screenItem.dragMode != 0
                            || y < screenItem.offsetY + 8
                            || y > screenItem.offsetY + 8 + rowHeight
                            || Browser.absValue(y - this.touchY) <= lineSpacingFinal >> 1) {
                        screenItem.invalidate();
                        return;
                    }
                    dragged = true;
                    pageOffset = Browser.clamp(
                            this.touchOffset
                                    - (y
                                    - this.touchY)
                                    * 2 / itemHeight,
                            0,
                            lineSpans.length - maxLines);
                }
                // cursorY moves with the lines, so the caret stays on its character while
                // scrolling.
                if (pageOffset != oldOffset) {
                    this.cursorY
                            += (oldOffset - pageOffset)
                            * lineSpacingFinal;
                }
            } else if (screenItem.dragMode == 2) {
                // Thumb drag over the list, scaled by hidden items per track pixel.
                listOffset = Browser.clamp(
                        this.touchOffset
                                + (items.size()
                                - visibleCount)
                                * (y - screenItem.dragStartY)
                                / (listHeight - getListHeight()),
                        0, items.size() - visibleCount);
            } else if (screenItem.dragMode == 0
                    && y > listTop
                    && Browser
                    .absValue(y - this.touchY) > 6) {
                // Dragging the list pans it two rows per itemHeight pixels.
                dragged = true;
                listOffset = Browser.clamp(
                        this.touchOffset
                                - (y
                                - this.touchY)
                                * 2 / itemHeight, 0,
                        items.size() - visibleCount);
            } else if (screenItem.dragMode == 0
                    && y < listTop) {
                // A drag above the list is replayed as a press so the caret follows the finger;
                // touchCancel is set again because onPointerPress clears it.
                screenItem.caretHidden = false;
                touchCancel = true;
                onPointerPress(x, y + screenItem.y);
                touchCancel = true;
            }
            screenItem.invalidate();
        }
    }

    public final void onKey(int keyVal, int actionType,
                            String inputStr, boolean keyByChar) {
        // Locked editors, a missing key table and key codes -6 and -7 bypass editing entirely.
        if (!locked
                && charTable != null
                && keyVal != -6 && keyVal != -7) {
            // With keypad layout 2, key -11 acts as KEY_NUM1.
            if (keyVal == -11 && Browser.keypadLayout == 2) {
                keyVal = Canvas.KEY_NUM1;
            }
            // A repeat is the same key within idleTimeout while a character is pending; it cycles
            // instead of committing.
            boolean sameKey = pendingChar != -1 && lastKey == keyVal
                    && System.currentTimeMillis()
                    - lastInputTime < idleTimeout;
            boolean committed = false;
            // Any other key first commits the pending character; committed tells later cases that
            // this key already had an effect.
            if (pendingChar != -1 && !sameKey) {
                committed = this.flushPendingChar(true);
            }
            // The key strip is hidden unless this key refills it.
            pendingLength = 0;
            pendingPos = -1;
            boolean handled;
            switch (keyVal) {
                case -8: {
                    // Clear removes the selection, or a character when a pending one was just
                    // committed or no suggestion is chosen; with a suggestion chosen it only
                    // returns focus to the text.
                    if (selection != null) {
                        deleteSelection();
                    } else if (committed || selectedIndex == -1) {
                        deleteChar();
                    }
                    selectedIndex = -1;
                    handled = true;
                    break;
                }
                case -5: {
                    // Select does nothing for modal parents and kind 5.
                    if (this.parentItem.modal || inputType == 5) {
                        return;
                    }
                    screenItem.repeatTask = null;
                    // If Select only committed a pending character, the editor stays open.
                    if (!committed) {
                        // The editor is removed and unhooked before the action, and the text is
                        // stored through commitText.
                        Browser.instance.removeScreen(screenItem);
                        keyboard = null;
                        Browser.instance.setEditor(null);
                        if (this.interactive
                                && this.inputBox != null) {
                            commitText();
                            // Kinds 7 and 11 show the text, 8 and 12 send it, and 6 opens it as a
                            // page address.
                            if (inputType == 7
                                    || inputType == 11) {
                                Browser
                                        .mediaFolder()
                                        .showText(text.toString(), (Displayable) null);
                                return;
                            }
                            if (inputType == 8
                                    || inputType == 12) {
                                Browser.network.sendText(
                                        text.toString(),
                                        null);
                                return;
                            }
                            if (inputType == 6) {
                                Page.openPageAt(null,
                                        text.toString(), false);
                                return;
                            }
                            // Kind 2 first takes a chosen template as the whole text, then opens
                            // the text in the parent page.
                            if (inputType == 2) {
                                if (selectedIndex >= 0
                                        && selectedIndex < items
                                                .size()) {
                                    setTextAndReset(
                                            (String) items
                                                    .elementAt(
                                                         selectedIndex));
                                    commitText();
                                }
                                this.screenItem.parent.page
                                        .openTarget(text
                                                    .toString(),
                                                false);
                            } else if (inputType == 13) {
                                if (selectedIndex >= 0
                                        && selectedIndex < items
                                                .size()) {
                                    // Kind 13 joins the chosen template with the URL-encoded typed
                                    // text, e.g. a search template plus the query.
                                    String url = Url
                                            .encode(
                                                    text.toString(), true);
                                    setTextAndReset(
                                            TextUtils
                                                    .concat2((String) items
                                                                    .elementAt(
                                                                    selectedIndex),
                                                            url));
                                    commitText();
                                }
                                this.screenItem.parent.page
                                        .openTarget(text
                                                    .toString(),
                                                false);
                            } else {
                                // Kind 3 finds the text in the window and restores the saved input
                                // mode first, since it returns before the common restore below.
                                if (inputType == 3) {
                                    if (selectedIndex >= 0
                                            && selectedIndex < items
                                                    .size()) {
                                        setTextAndReset(
                                                (String) items
                                                        .elementAt(
                                                             selectedIndex));
                                        commitText();
                                    }
                                    if (savedMode != -1) {
                                        Browser.inputMode = savedMode;
                                        savedMode = -1;
                                    }
                                    Browser.instance
                                            .findText(
                                                    screenItem,
                                                    text.toString());
                                    return;
                                }
                                // A deferred input box gets the value and is reopened; otherwise
                                // the parent page opens the text.
                                if (this.inputBox.deferred) {
                                    this.inputBox.setValue(text.toString());
                                    Browser.instance
                                            .openListener(this.inputBox);
                                } else {
                                    this.screenItem.parent.page
                                            .openTarget(text
                                                        .toString(),
                                                    false);
                                }
                            }
                        } else {
                            // Non-interactive: the search tail searches with the first engine,
                            // another chosen suggestion is opened, and no choice opens the typed
                            // text.
                            String value;
                            if (selectedIndex != -1
                                    && !items.isEmpty()) {
                                if (hasSuggestionTail
                                        && selectedIndex == items
                                                .size()
                                                - 1) {
                                    // with no search engine there is nothing to search with
                                    if (!Browser.searchEngines.isEmpty()) {
                                    Browser.openSearch(
                                            (String) Browser.entryAt(
                                                    Browser.searchEngines, 0)[0],
                                            text.toString(),
                                            screenItem);
                                    }
                                    value = text.toString();
                                } else {
                                    value = (String) items
                                            .elementAt(
                                                    selectedIndex);
                                    Browser.openLink(
                                            value, null);
                                }
                            } else {
                                value = text.toString();
                                Browser.openLink(value, null);
                            }
                            // On pages of kind 45056 the opened value is also saved in the page's
                            // form data.
                            if (value != null
                                    && screenItem.parent.page.kind == 45056) {
                                screenItem.parent.page.formData
                                        .put("",
                                                value);
                            }
                            if (this.inputBox != null
                                    && !locked
                                    && value != null) {
                                InputBox.storeText(value);
                            }
                        }
                        // handled here is onCaretMoved's suggest flag; false skips rebuilding
                        // suggestions after the editor has closed.
                        handled = false;
                    } else {
                        // A Select that only committed a character still rebuilds suggestions.
                        handled = true;
                    }
                    // Selection is cleared and any input mode override undone whenever Select is
                    // processed.
                    clearSelection();
                    if (savedMode != -1) {
                        Browser.inputMode = savedMode;
                        savedMode = -1;
                    }
                    break;
                }
                // Up moves the caret in multi-line mode and goes to the text start when there are
                // no suggestions.
                case Canvas.UP: {
                    if (!committed) {
                        if (mode == 1) {
                            moveCaret(Canvas.UP);
                            handled = true;
                        } else if (items.isEmpty()) {
                            caret = 0;
                            handled = true;
                        } else if (!selecting) {
                            // With suggestions, Up moves the highlight up; from the text (-1) it
                            // wraps to the last entry, and from 0 it returns to the text.
                            if (selectedIndex < 0) {
                                selectedIndex = items.size() - 1;
                            } else {
                                selectedIndex--;
                            }
                            // Moving through the list leaves handled false so the list is not
                            // rebuilt and the highlight kept.
                            handled = items.isEmpty();
                        } else {
                            handled = true;
                        }
                        Browser.instance.refresh(false);
                        break;
                    }
                    handled = true;
                    break;
                }
                case Canvas.LEFT: {
                    // Left takes a highlighted suggestion into the text, except the
                    // non-interactive search tail, and then steps the caret left.
                    if (!selecting
                            && selectedIndex != -1
                            && selectedIndex < items.size()
                                    - ((!interactive && hasSuggestionTail)
                                            ? 1 : 0)) {
                        setText((String) items.elementAt(
                                selectedIndex));
                        refreshChars(true);
                        layoutDirty = true;
                        selectedIndex = -1;
                    }
                    moveCaret(Canvas.LEFT);
                    handled = true;
                    break;
                }
                case Canvas.RIGHT: {
                    // Right extends an active selection, or collapses a finished one to the text
                    // end.
                    if (selection != null) {
                        if (selecting) {
                            moveCaret(Canvas.RIGHT);
                            handled = true;
                            break;
                        }
                        // The caret goes to the end; the selection itself is dropped later by
                        // syncSelection.
                        setCaret(((int[]) lineSpans[lineSpans.length - 1])[1]);
                        handled = true;
                        break;
                    }
                    if (!committed) {
                        // A highlighted suggestion is accepted with the caret at its end, like
                        // completing an address.
                        if (!selecting
                                && selectedIndex != -1
                                && selectedIndex < items.size()
                                        - ((!interactive && hasSuggestionTail)
                                                ? 1 : 0)) {
                            setText((String) items.elementAt(
                                    selectedIndex));
                            refreshChars(true);
                            layoutDirty = true;
                            selectedIndex = -1;
                            setCaret(text.length());
                            handled = true;
                            break;
                        }
                        moveCaret(Canvas.RIGHT);
                        handled = true;
                        break;
                    }
                    handled = true;
                    break;
                }
                case Canvas.DOWN: {
                    if (!committed) {
                        // Down moves the caret in multi-line mode and goes to the text end without
                        // suggestions.
                        if (mode == 1) {
                            moveCaret(Canvas.DOWN);
                            handled = true;
                        } else if (items.isEmpty()) {
                            caret = Browser.maxInt(
                                    0, text.length());
                            handled = true;
                        } else if (!selecting) {
                            // With a preset selection Down only moves the caret to the end;
                            // otherwise the highlight moves down, and from the last entry it
                            // returns to the text.
                            if (selection != null) {
                                setCaret(text.length());
                            } else if (selectedIndex
                                    >= items.size() - 1) {
                                selectedIndex = -1;
                            } else {
                                selectedIndex++;
                            }
                            handled = items.isEmpty();
                        } else {
                            handled = true;
                        }
                        Browser.instance.refresh(false);
                        break;
                    }
                    handled = true;
                    break;
                }
                default: {
                    // Keys other than 0-9, # and *, and any key with input text, are taken as
                    // characters.
                    if ((keyVal < Canvas.KEY_NUM0 || keyVal > Canvas.KEY_NUM9)
                            && keyVal != Canvas.KEY_POUND && keyVal != Canvas.KEY_STAR
                            || inputStr != null) {
                        keyByChar = true;
                    }
                    int keyCode;
                    // Keypad digits go through mapKey unless the device delivers characters
                    // directly.
                    if (!keyByChar && !Browser.instance.keysAsChars) {
                        keyCode = mapKey(keyVal,
                                pendingChar, actionType > 0);
                    } else {
                        keyCode = keyVal;
                    }
                    // In mode 4, # and * that map to themselves type nothing.
                    if (!keyByChar && Browser.inputMode == 4
                            && ((keyVal == Canvas.KEY_POUND && keyCode == Canvas.KEY_POUND)
                                    || (keyVal == Canvas.KEY_STAR && keyCode == Canvas.KEY_STAR))) {
                        keyCode = -1;
                    }
                    // Escape (27) is ignored; Enter (10) is accepted even when it maps to nothing.
                    if (keyVal != 27 && (keyVal == 10 || keyCode != -1)) {
                        // Direct characters are committed at once instead of waiting for a repeat.
                        boolean forceCommit = inputStr != null
                                || keyVal == keyCode
                                        && (keyByChar || Browser.instance.keysAsChars);
                        // The case is applied to the character before it is stored as pending.
                        boolean changeCase = upperPending || capsLock;
                        if (changeCase) {
                            keyCode = TextUtils
                                    .toUpperChar((char) keyCode);
                        }
                        // Typing replaces the selected range.
                        if (this.selection != null) {
                            this.deleteSelection();
                        }
                        // Codes 8 and 127 take the backspace path further down instead of being
                        // typed.
                        if (keyCode != 8 && keyCode != 127) {
                            pendingChar = (char) keyCode;
                            int j;
                            // A whole string is inserted at once, with the caret after it, and the
                            // case and mode hints cleared.
                            if (inputStr != null) {
                                if (TextUtils.isNotEmpty(inputStr)) {
                                    text.insert(caret, inputStr);
                                    layoutDirty = true;
                                    caret += inputStr.length();
                                    recalcLayout();
                                    pendingChar = -1;
                                    caseHintVisible = false;
                                    upperPending = false;
                                    modeHintVisible = false;
                                    updateSentenceCase();
                                }
                                j = 0;
                            } else if (forceCommit) {
                                // A direct character becomes pending and is committed immediately.
                                committed = this.flushPendingChar(true);
                                j = 0;
                            } else {
                                // Otherwise the loop searches for the key's row from the top.
                                j = charTable.length - 1;
                            }
                            // Keys with a single character commit at once.
                            while (true) {
                                if (j <= 0) {
                                    handled = true;
                                    break;
                                }
                                if (charTable[j][0] != (char) keyVal) {
                                    j--;
                                    continue;
                                }
                                // Rows with several characters stay pending for cycling and do not
                                // rebuild suggestions; one-character rows commit at once.
                                if (charTable[j].length > 2) {
                                    handled = false;
                                } else {
                                    committed = this.flushPendingChar(true);
                                    handled = true;
                                }
                                break;
                            }
                            // The key strip lists the key's characters, upper-cased under the
                            // current case.
                            if (Browser.showKeyHints
                                    && charTable[j].length > 1) {
                                this.pendingLength = charTable[j].length
                                        - 1;
                                if (this.pendingChars == null
                                        || this.pendingChars.length < this.pendingLength) {
                                    this.pendingChars = null;
                                    this.pendingChars = new char[this.pendingLength];
                                }
                                System.arraycopy(
                                        charTable[j], 1, this.pendingChars, 0,
                                        this.pendingLength);
                                if (changeCase) {
                                    TextUtils.toUpperAll(
                                            this.pendingChars);
                                }
                                // pendingPos marks the pending character in the strip; the last
                                // match wins.
                                for (int k = 0; k < this.pendingLength; k++) {
                                    if (this.pendingChars[k] == this.pendingChar) {
                                        this.pendingPos = k;
                                    }
                                }
                            }
                            break;
                        }
                        // Backspace codes delete as the Clear key does, and they end any manual
                        // case choice.
                        if (committed || selectedIndex == -1) {
                            deleteChar();
                        }
                        selectedIndex = -1;
                        manualCase = false;
                        handled = true;
                        break;
                    }
                    // actionType 0 cycles the letter case.
                    if (actionType == 0) {
                        toggleCase();
                        handled = true;
                        break;
                    }
                    // actionType 2-9 show the mode strip instead of the case strip.
                    if (actionType > 1 && actionType < 10) {
                        modeHintVisible = true;
                        caseHintVisible = false;
                        handled = true;
                        break;
                    }
                    // actionType 10 steps to the next available mode, mod 5, e.g. 4 goes to 0; the
                    // loop assumes at least one mode is available.
                    if (actionType == 10) {
                        while (!Browser.isModeAvailable(
                                Browser.inputMode = (Browser.inputMode + 1) % 5)) {
                            // Cycle through modes until an available one is found.
                        }
                        modeHintVisible = true;
                        manualCase = true;
                        sentenceStart = false;
                        caseHintVisible = true;
                        BrowserWindow.loadUrl(Browser.command(Browser.inputMode + 12362));
                        handled = true;
                        break;
                    }
                    handled = true;
                    break;
                }
            }
            // The reset flag is committed, so suggestion rebuilds reset the highlight only when a
            // character entered the text.
            onCaretMoved(keyVal, committed, handled);
        }
    }

    /**
     * Replaces the editor's text buffer wholesale and re-runs layout.
     *
     * @param text the replacement text
     */
    public final void setTextAndReset(final String text) {
        // The whole text is replaced and re-laid out with the caret at its end.
        setText(text);
        refreshLayout();
    }

    // ===== Main painting =====

    public final void paint(Graphics g) {
        // Draws at the window position plus the slide offsets, so the box moves and resizes during
        // animation.
        int x = screenItem.x + screenItem.offsetX;
        int y = screenItem.y + screenItem.offsetY;
        int h = rowHeight + screenItem.offsetHeight;
        int w = screenItem.width + screenItem.offsetWidth;
        innerWidth = w - 10;
        // A repeating 100 ms timer job is started on the first paint and again after Select clears
        // it.
        if (screenItem.repeatTask == null) {
            screenItem.repeatTask = new TimerJob(
                    33);
            screenItem.repeatTask.owner = screenItem;
            Browser.instance.timer
                    .schedule(screenItem.repeatTask,
                            100L, 100L);
        }
        // Text colour follows the dark or light theme.
        int color = UiPainter.palette[Browser.darkTheme
                ? 110 : 67];
        // Full-width modes fill the box background and draw the back buffer below it, so the page
        // shows under the box during slides.
        if (expanded
                || !interactive
                || inputType == 3
                || inputType == 6
                || inputType == 11
                || inputType == 12) {
            UiPainter.fillPanel(g, x, y, w, h + 9,
                            UiPainter.palette[103], false);
            if (this.screenItem.parent.page != null
                    && this.screenItem.parent.page.kind != 45056
                    && Browser.instance.backBuffer != null) {
                UiPainter.pushClip(g, x, y, w,
                        this.screenItem.height);
                g.drawImage(Browser.instance.backBuffer, x, y + h + 9, 0);
                UiPainter.popClip(g);
            }
        }
        // validInput changes the frame state for kind 6.
        UiPainter.drawBevelFrame(g, x + 3, y + 5, innerWidth + 4,
                h, UiPainter.palette[68],
                validInput);
        // pos1 centres the icon vertically on the text line; pos2 centres a chosen suggestion icon
        // in the empty icon's width.
        int pos1 = Browser.maxInt(0,
                lineSpacingFinal - activeIcon.getHeight() + 1 >> 1) + 3;
        int pos2 = inputType != 3
                && interactive ? 2
                        : emptyIcon.getWidth() - activeIcon.getWidth()
                                >> 1;
        int centerY = y + 6 + (h - 2 >> 1)
                - (lineSpacingFinal >> 1);
        int ry;
        // Text is aligned with the field's row on the page when that row falls inside the box,
        // else centred in it.
        if (fieldRow != -1) {
            ry = parentItem.page.getLineTop(fieldRow);
            if (lineSpacingFinal + ry > y + h) {
                ry = centerY;
            }
        } else {
            ry = centerY;
        }
        // Icons are drawn for kind 3 or non-interactive boxes on screens wider than 128 pixels.
        if (hasIcon
                && (inputType == 3
                || !interactive)) {
            if (activeIcon == emptyIcon) {
                if (embeddedScreen != null) {
                    // Scrolling icon marquee.
                    UiPainter.pushClip(
                            g, x + 4, y + 5 + pos1, leftInset, h - 2);
                    g.drawImage(activeIcon,
                            x + 6 - marqueeOffset,
                            y + 5 + pos1, 20);
                    g.drawImage(activeIcon,
                            x + 6 - marqueeOffset + leftInset,
                            pos1 + (y + 5),
                            20);
                    UiPainter.popClip(g);
                    // Two icon copies leftInset apart are clipped to the inset; the shift restarts
                    // after one icon width plus 5.
                    if (marqueeOffset == activeIcon.getWidth() + 5) {
                        marqueeOffset = 0;
                    }
                } else {
                    g.drawImage(activeIcon,
                            x + 6,
                            pos1 + (y + 5),
                            20);
                }
            } else {
                g.drawImage(activeIcon, pos2 + (x + 6), pos1 + (y + 5), 20);
            }
        }
        // A scroll bar is drawn only when more lines exist than are shown.
        if (mode == 1 && visibleLines < lineSpans.length) {
            UiPainter.pushClip(g, x,
                    y + 6, w, h - 2);
            drawScrollTrack(g, y + 6, w - 9,
                    screenItem != WindowStack
                            .peekWindow(null, false));
            UiPainter.popClip(g);
        }
        // Text and hints are clipped to the area right of the icon.
        UiPainter.pushClip(g,
                x + 4 + leftInset,
                y + 6, innerWidth - leftInset + 2, h - 2);
        // An embedded page replaces the text with its progress line or title on every paint.
        if (embeddedScreen != null) {
            int right = x + w;
            int barHeight = h - 2;
            int barX = x + 3 + leftInset;
            int currentY = y + 6;
            int totalBytes = embeddedScreen
                    .getTotalBytes();
            int progress = embeddedScreen
                    .getReceivedBytes();
            // Load states 3 and 4 show received and total sizes in units of 1024 bytes, with '*'
            // when the total is approximate.
            if (embeddedScreen.loadState == 3
                    || embeddedScreen.loadState == 4) {
                Image logo = embeddedScreen
                        .getIcon();
                emptyIcon = logo;
                activeIcon = logo;
                StringBuffer info = new StringBuffer();
                info.append(
                        Browser
                                .text(
                                        23)).append(' ').append(
                        embeddedScreen
                                .getReceivedBytes() >> 10)
                        .append('/');
                if (Browser.sizeApproximate != 0) {
                    info.append('*');
                }
                info.append(totalBytes >> 10)
                        .append(Browser.text(367));
                setTextAndReset(info.toString());
            }

            // A progress bar is drawn below load state 5; at 5 and above the title replaces the
            // text.
            if (embeddedScreen.loadState < 5) {
                Browser.drawProgressBar(g, barX, currentY, 0, barHeight + 1, right - 4,
                        progress, totalBytes,
                        null, -1);
            } else {
                setTextAndReset(parentItem != null
                                && parentItem.blankTitle
                                        ? "" : TextUtils.nullToEmpty(embeddedScreen.title));
            }
        }
        // The pending character is drawn on a highlight at the caret, before the text that follows
        // it.
        if (pendingChar != -1) {
            g.setColor(UiPainter.palette[71]);
            if (mode == 0) {
                g.fillRect(x + 3 + leftInset + scrollX + caretOffset, ry,
                        pendingWidth + 2, lineSpacingFinal + 1);
            } else {
                g.fillRect(cursorX,
                        cursorY, pendingWidth + 2,
                        lineSpacingFinal + 1);
            }
            char[] pc = new char[]{
                    (char) pendingChar};
            g.setColor(color);
            if (mode == 0) {
                int textX = x + 4 + leftInset + scrollX;
                UiPainter.drawChars(g, 0, pc, 0, 1,
                            caretOffset + textX,
                            ry, 1);
            } else {
                UiPainter.drawChars(g, 0, pc, 0, 1, cursorX, cursorY, 1);
            }
            // textWidth grows by the pending width so the inline hint is drawn after the pending
            // character.
            textWidth += pendingWidth;
        }
        g.setColor(color);
        // With a pending character inside the text, the text is drawn in two parts with a gap of
        // pendingWidth.
        if (pendingWidth > 0 && caret < textLength) {
            // Draw text before and after the pending character.
            if (mode == 0) {
                int widthRem = x + 4 + leftInset;
                UiPainter.drawChars(g, 0, textChars, 0, caret,
                            scrollX + widthRem,
                            ry, 1);
                int afterX = x + 4 + leftInset
                    + scrollX + caretOffset;
                UiPainter.drawChars(g, 0, textChars, caret, textLength - caret,
                            pendingWidth + afterX,
                            ry, 1);
            } else {
                drawTextRange(g,
                        pageOffset, textChars,
                        0, caret, x + 4 + leftInset,
                        y + 8,
                        x + 4 + leftInset);
                drawTextRange(g,
                        pageOffset, textChars,
                        caret, textLength - caret,
                        cursorX + pendingWidth,
                        cursorY, x + 4 + leftInset);
            }
        } else {
            // The selection highlight is drawn under the text, with its ends put in order first.
            if (selection != null) {
                int startIdx = selection[0];
                int endIdx = selection[1];
                boolean selReversed;
                int startIdx1;
                int endIdx1;
                if (startIdx > endIdx) {
                    endIdx1 = startIdx;
                    startIdx1 = endIdx;
                    selReversed = true;
                } else {
                    endIdx1 = endIdx;
                    startIdx1 = startIdx;
                    selReversed = false;
                }
                if (startIdx1 >= 0 && endIdx1 >= 0
                        && endIdx1 - startIdx1 > 0) {
                    drawSelection(g, x,
                            mode == 0 ? ry
                                    : y + 8,
                            startIdx1, endIdx1,
                            selReversed);
                }
                g.setColor(color);
            }
            if (mode == 0) {
                int widthRem = x + 4 + leftInset;
                UiPainter.drawChars(g, 0, textChars, 0, textLength,
                            scrollX + widthRem,
                            ry, 1);
            } else {
                drawTextRange(g,
                        pageOffset, textChars,
                        0, textLength,
                        x + 4 + leftInset,
                        y + 8,
                        x + 4 + leftInset);
            }
        }
        // The caret line is hidden while a suggestion is highlighted or the editor is locked.
        if (!screenItem.caretHidden
                && selectedIndex == -1 && !locked) {
            g.setColor(color);
            if (mode == 0) {
                g.drawLine(x + 4 + leftInset + scrollX + caretOffset,
                             ry,
                             x + 4 + leftInset + scrollX + caretOffset,
                             ry - 1 + lineSpacingFinal);
            } else {
                g.drawLine(cursorX, cursorY,
                             cursorX, cursorY
                                     - 1 + lineSpacingFinal);
            }
        }
        // While the pointer is down the narrow scroll thumb is drawn over the text.
        if (mode == 1
                && Browser.instance.pointerDownTime != -1L
                && visibleLines < lineSpans.length) {
            drawScrollTrack(g, y + 6, w - 9,
                    false);
        }

        // The search tail gets no inline hint, except for kinds 2, 3 and 13, which have no tail.
        int tail = (inputType == 2
                || inputType == 3
                || inputType == 13
                || !hasSuggestionTail) ? 0 : 1;
        // The hint shows only with no pending character and a chosen suggestion while the editor
        // is still attached.
        if (!detached
                && pendingChar == -1
                && selectedIndex >= 0
                && selectedIndex < items.size() - tail) {
            drawInlineHint(g, x, color, ry);
        }
        UiPainter.popClip(g);
        // Suggestions are drawn after the clip is removed, since they extend below the box.
        if (!detached && !items.isEmpty()) {
            drawSuggestions(g, x, y, w);
        }
        // The keyboard is drawn last so it covers the rest.
        if (keyboard != null
                && keyboard.visible) {
            keyboard.paint(g);
        }
    }

    // ===== Text editing shortcuts =====

    public final void pasteClipboard(boolean clear) {
        // The input box pastes into the live buffer, then the layout is rebuilt with the caret at
        // the end.
        if (inputBox != null && !locked) {
            InputBox.pasteInto(clear, text);
            refreshLayout();
        }
    }

    /** Draws the key, case and debug hint strips; returns the strip's y or Integer.MAX_VALUE. */
    public final int drawStatusInfo(Graphics g) {
        // Strips are laid right to left from the box's right edge, just above the box.
        hintStripHeight = 0;
        int posY = Integer.MAX_VALUE;
        int baseY = screenItem.y
                + screenItem.offsetY + 7;
        // x is the right edge of the next strip; each drawn strip moves it left.
        int x = screenItem.width - 3;
        if (pendingChar != -1 || caseHintVisible
                || modeHintVisible) {
            // Near the header the strips stay clear of the screen's right inset.
            if (baseY - Browser.fontHeight(0, 1)
                    <= Browser.headerHeight()) {
                x = Browser.minInt(x,
                        Browser.screenWidth
                                - Browser.getRightInset());
            }
            boolean charCase = true;
            // The mode strip reuses pendingChars with text(inputMode + 939) and no highlight.
            if (modeHintVisible) {
                String s = Browser
                        .text(
                                Browser.inputMode
                                        + 939);
                pendingLength = s.length();
                if (pendingChars == null
                        || pendingChars.length < pendingLength) {
                    pendingChars = null;
                    pendingChars = new char[pendingLength];
                }
                s.getChars(0, pendingLength, pendingChars, 0);
                pendingPos = Integer.MAX_VALUE;
                // Mode 4 shows no case strip.
                if (Browser.inputMode == 4) {
                    charCase = false;
                }
            }
            if (pendingChars != null
                    && pendingLength > 0
                    && pendingPos != -1) {
                // Newlines are shown as the pilcrow sign so they have a visible glyph.
                int i2 = pendingLength;
                while (--i2 >= 0) {
                    if (pendingChars[i2] == '\n') {
                        pendingChars[i2] = '\u00b6';
                    }
                }
                x = drawCharRow(g, pendingChars, 0,
                        pendingLength, x, baseY,
                        pendingPos);
                posY = baseY;
            }
            // The case strip shows two letters from the '2' key row: "ab" for lower case, "Ab" for
            // one capital, "AB" for caps lock.
            if (caseHintVisible && charCase) {
                if (Browser.inputMode != 4) {
                    int i2;
                    // Scans down from the last row; without a '2' row both letters become spaces.
                    for (i2 = charTable.length
                            - 1; i2 > 0
                            && charTable[i2][0] != '2'; i2--) {
                        // Scan down the table to find the '2' key row.
                    }
                    char k1 = i2 > 0 && charTable[i2].length > 1
                            ? charTable[i2][1] : ' ';
                    char k2 = i2 > 0 && charTable[i2].length > 2
                            ? charTable[i2][2] : ' ';
                    bufferLength = 2;
                    if (bufferChars == null
                            || bufferChars.length < bufferLength) {
                        bufferChars = null;
                        bufferChars = new char[bufferLength];
                    }
                    bufferChars[0] = (upperPending || capsLock) ? TextUtils.toUpperChar(k1)
                            : k1;
                    bufferChars[1] = capsLock ? TextUtils.toUpperChar(k2) : k2;
                } else {
                    // Mode 4 shows a fixed text from text(943) instead.
                    String s = Browser
                            .text(943);
                    bufferLength = s.length();
                    if (bufferChars == null
                            || bufferChars.length < bufferLength) {
                        bufferChars = null;
                        bufferChars = new char[bufferLength];
                    }
                    s.getChars(0, s.length(), bufferChars, 0);
                }
                drawCharRow(g, bufferChars, 0,
                        bufferLength, x, baseY, -1);
                posY = baseY;
            }
        }
        // The debug strip shows line:column, the selection length, and the lines and characters in
        // total.
        if (Browser.showCaretPosition) {
            debugBuffer.append(hitLine + 1).append(':').append(hitOffset + 1);
            if (selection != null) {
                debugBuffer.append('/').append(Browser.absValue(selection[1] - selection[0]));
            }
            debugBuffer.append("").append(lineSpansAll.length).append(':').append(textLength).append(')');
            infoLength = debugBuffer.length();
            if (infoChars == null
                    || infoChars.length < infoLength) {
                infoChars = null;
                infoChars = new char[infoLength];
            }
            debugBuffer.getChars(0, infoLength,
                    infoChars, 0);
            // The buffer is emptied after copying so the next paint starts anew.
            debugBuffer.setLength(0);
            int xStart = Browser.measureText(0, "", 1);
            int textW = Browser.charsWidthAt(0, infoChars, 0, infoLength, 1);
            // It is placed from the box's left edge, which stays clear of the left inset near the
            // header.
            int screenLeft = screenItem.x + screenItem.offsetX;
            if (baseY - Browser.fontHeight(0, 1)
                    <= Browser.headerHeight()) {
                screenLeft = Browser.maxInt(screenLeft,
                        Browser.getLeftInset());
            }
            screenLeft += 6;
            // drawCharRow takes a right edge, so it gets the left edge plus text width plus
            // padding.
            drawCharRow(g, infoChars, 0,
                    infoLength, textW + screenLeft + xStart, baseY, -1);
        }
        // Returns the strip's y when a key or case strip was drawn, else Integer.MAX_VALUE.
        return posY;
    }

    // ===== Keyboard & focus input =====

    public final void takePendingText() {
        // Only an unlocked editor with pending input box text takes it, replacing its own.
        if (inputBox != null && !locked && InputBox.hasPending()) {
            setTextAndReset(InputBox.getPending());
        }
    }

    // ===== Raw pointer input =====

    /** The touch ends at screen y; onTouchDown and onPointerDrag take y from the editor window's top. */
    public final void onPointerPress(int x, int y) {
        if (!locked) {
            // A release above the list that also started above it is a tap on the text box.
            if (y - screenItem.y < listTop
                    && touchY < listTop) {
                // The end of a content drag only repaints.
                if (interactive && dragged) {
                    screenItem.invalidate();
                    dragged = false;
                } else {
                    // In non-interactive editors a tap rebuilds suggestions, or takes a
                    // highlighted one, other than the last, as the text.
                    if (!interactive
                            && (selection != null
                                    || items.isEmpty())) {
                        if (!selecting) {
                            updateSuggestions(true);
                        }
                        recalcLayout();
                    } else if (selectedIndex >= 0
                            && selectedIndex < items.size() - 1) {
                        setText((String) items.elementAt(selectedIndex));
                        layoutDirty = true;
                        updateSuggestions(true);
                        recalcLayout();
                    }
                    if (!dragged) {
                        int newPos;
                        if (mode != 0) {
                            // Multi-line: the tapped row is found, then characters are walked
                            // until their midpoint passes the tap x.
                            int insertX = x - screenItem.x - 4
                                    - leftInset;
                            int insertY = y - screenItem.y
                                    - screenItem.offsetY - 8;
                            newPos = caret;
                            for (int line = pageOffset; line < Browser.minInt(
                                    lineSpans.length,
                                    pageOffset + maxLines); line++) {
                                if (insertY >= lineSpacingFinal * (line - pageOffset)
                                        && insertY <= lineSpacingFinal
                                                * (line
                                                        - pageOffset
                                                        + 1)) {
                                    int start = ((int[]) lineSpans[line])[0];
                                    int end = ((int[]) lineSpans[line])[1];
                                    // With 8-pixel characters and insertX 13, position 1's
                                    // midpoint 12 is passed, position 2's 20 is not, so the caret
                                    // goes to 2.
                                    for (newPos = start; newPos < end
                                            && Browser.charsWidthAt(0, textChars, start, newPos - start, 1)
                                                    + (Browser.charWidth(0, textChars[newPos], 1) >> 1)
                                            < insertX; newPos++) {
                                        // Walk character widths to locate the column.
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Single-line mode tests the same midpoint rule in screen x, including
                            // scrollX.
                            int textX = screenItem.x + 4 + leftInset + scrollX;
                            for (newPos = 0; newPos < textLength
                                    && Browser.charsWidthAt(0, textChars, 0, newPos, 1)
                                            + (Browser.charWidth(0, textChars[newPos], 1) >> 1)
                                            + textX < x; newPos++) {
                                // Walk character widths to locate the column.
                            }
                        }
                        // The caret from a tap goes through setCaret, so it is clamped to the
                        // text.
                        setCaret(newPos);
                    }
                    // A tap on the text takes focus from the list.
                    selectedIndex = -1;
                    recalcLayout();
                    syncSelection();
                    screenItem.invalidate();
                    dragged = false;
                    touchCancel = false;
                }
            } else {
                if (!dragged) {
                    // A list row counts only when the touch started and ended on the same row.
                    int touchedRow = (touchY - listTop) / itemHeight;
                    int releaseRow = (y - screenItem.y
                            - listTop) / itemHeight;
                    if (touchedRow == releaseRow
                            && releaseRow >= 0
                            && releaseRow < visibleCount) {
                        // A second tap on the highlighted row acts as Select.
                        if (selectedIndex == listOffset + releaseRow) {
                            onKey(-5, 0, null, false);
                        } else {
                            selectedIndex = listOffset + releaseRow;
                            recalcLayout();
                        }
                    }
                    screenItem.invalidate();
                }
                dragged = false;
            }
        }
    }

    /** Inserts a string at the caret, replacing any selection. */
    public final void insertString(final String value) {
        // Needs a caret and a non-empty string; the selection is removed first, then the string is
        // inserted at its place.
        if (canInsert(value)) {
            deleteSelection();
            this.text.insert(caret, value);
            layoutDirty = true;
            recalcLayout();
            setCaret(caret + value.length());
            clearSelection();
        }
    }

    /**
     * Commits the pending multi-tap character when forced or when the idle
     * timeout has elapsed.
     *
     * @return true if a pending character was committed
     */
    public final boolean flushPendingChar(boolean keep) {
        // Commits when forced or once idleTimeout has passed since the last key.
        if (pendingChar != -1
                && (keep
                        || System.currentTimeMillis()
                                - lastInputTime >= idleTimeout)) {
            // A newline is only inserted into multi-line fields.
            if (pendingChar != 10
                    || mode != 0
                            && inputType != 14
                            && (constraints & 0xff) != 4) {
                text.insert(caret, (char) pendingChar);
                layoutDirty = true;
                caret++;
                recalcLayout();
            }
            // The hints and the one-time capital end with the commit even when the character is
            // dropped.
            pendingChar = -1;
            caseHintVisible = false;
            upperPending = false;
            modeHintVisible = false;
            updateSentenceCase();
            return true;
        }
        // Without a pending character, the hints are hidden after the idle time.
        if ((caseHintVisible || modeHintVisible)
                && System.currentTimeMillis() - lastInputTime >= idleTimeout) {
            caseHintVisible = false;
            modeHintVisible = false;
        }
        return false;
    }

    // ===== Context menu & overlay =====

    public final Page getScreen() {
        return embeddedScreen;
    }

    public final void onTouchDown(int x, int y) {
        // The first touch while a character is pending only commits it; dragMode -1 makes the rest
        // of the gesture do nothing.
        dragged = false;
        if (pendingChar != -1 && flushPendingChar(true)) {
            updateSuggestions(true);
            recalcLayout();
            screenItem.dragMode = -1;
            return;
        }
        // Scroll bar hits are tested at the left or right edge, whichever side holds the bar.
        boolean scrollBar = Browser.scrollBarLeft
                && x >= 4 && x <= Browser.scrollBarWidth + 4
                || x >= screenItem.x + screenItem.contentWidth - 4
                && x <= screenItem.x + screenItem.contentWidth - 4 + Browser.scrollBarWidth;
        // A multi-line box without hidden lines has no bar, so touches there edit text.
        if (scrollBar && (mode != 1 || visibleLines < lineSpans.length)) {
            Browser.instance.touchActive = false;
            Browser.instance.hideKeyboard();
            // Single-line editors scroll the list, which needs more suggestions than rows and a
            // non-interactive editor or kind 2, 3 or 13.
            if (mode != 1) {
                if (interactive
                        && inputType != 2
                        && inputType != 3
                        && inputType != 13
                        || visibleCount >= items.size()) {
                    return;
                }
                // Above the thumb pages up by visibleRows - 1, on the thumb starts a drag, below
                // pages down.
                if (y < getListY()) {
                    screenItem.dragMode = 1;
                    listOffset = Browser.maxInt(
                            0,
                            listOffset
                                    - (visibleRows - 1));
                    return;
                }
                if (y < getListY()
                        + getListHeight()) {
                    screenItem.dragMode = 2;
                    screenItem.dragStartY = y;
                    touchOffset = listOffset;
                    return;
                }
                screenItem.dragMode = 3;
                listOffset = Browser
                        .minInt(
                                items.size()
                                        - visibleCount,
                                listOffset + (visibleRows - 1));
                return;
            }
            // For text, pages are maxLines - 1 lines, and the window is asked to scroll by
            // scrollToRow.
            if (y < computeScrollTop()) {
                screenItem.dragMode = 1;
                pageOffset = Browser.maxInt(
                        0,
                        pageOffset - (maxLines - 1));
                Browser.instance
                        .scrollToRow(
                                Integer.MAX_VALUE,
                                true);
                return;
            }
            if (y >= computeScrollTop()
                    + computeListHeight()) {
                screenItem.dragMode = 3;
                pageOffset = Browser
                        .minInt(
                                lineSpans.length
                                        - visibleLines,
                                pageOffset + (maxLines - 1));
                Browser.instance
                        .scrollToRow(
                                Integer.MAX_VALUE,
                                true);
                return;
            }
            // A touch on the thumb starts a thumb drag from this y.
            screenItem.dragMode = 2;
            screenItem.dragStartY = y;
        } else {
            // Elsewhere a content drag starts; touchOffset saves the offset that the drag moves.
            screenItem.dragMode = 0;
            touchY = y;
            if (mode == 0) {
                touchOffset = listOffset;
                return;
            }
        }
        touchOffset = pageOffset;
    }

    /** Rebuilds the suggestion list for the current text. */
    public final void updateSuggestions(boolean reset) {
        // Rebuilt for non-interactive editors and for kinds 2, 3 and 13; other kinds keep their
        // lists.
        hasSuggestionTail = false;
        if (!locked
                && (!interactive
                    || inputType == 2
                    || inputType == 3
                    || inputType == 13)) {
            // New Vectors replace the old ones, so lists held elsewhere, such as baseItems, are
            // never changed.
            items = new Vector();
            extras = new Vector();
            String s = text.toString();
            if (inputType == 2) {
                addSuggestions(s, baseItems);
            } else if (inputType == 3) {
                addSuggestions(
                        s,
                        Browser.searchHistory);
            } else if (inputType == 13) {
                addSuggestions(s, baseItems);
            } else if (text.length() > 0) {
                // Text with a space is a search, so only the search line is offered.
                if (s.indexOf(' ') < 0) {
                    addSuggestions(s, InputBox.history);
                    addSuggestions(s, Browser.historyList);
                    addSuggestions(s,
                            Browser.bookmarkEntries);
                    addSuggestions(s,
                            Browser.speedDials);
                    // A lone 'w' puts a fixed entry first.
                    if (text.length() == 1
                            && text.charAt(0) == 'w') {
                        items.insertElementAt("", 0);
                        extras.insertElementAt(null, 0);
                    }
                    int scan1 = s.indexOf('.');
                    int scan2 = s
                            .indexOf("");
                    // A text ending in '.' with no '/' after its first dot, and further dot rules,
                    // is completed with each configured domain suffix.
                    boolean scanHost = Browser.domainSuffixes
                            .length() > 0 && text.charAt(text.length() - 1) == '.' && (scan1 != text.length() - 1
                                    || scan1 < 3 || scan2 == -1
                            || scan2 == scan1 - 4)
                                    && s.indexOf('/', scan1) == -1
                            && s.indexOf(' ') == -1;
                    if (scanHost) {
                        // Offer the text completed with each configured domain suffix.
                        int from = 0;
                        int comma;
                        // Only suffixes followed by ',' are used, each inserted at the front;
                        // "com,net," and "abc." give "abc.net", then "abc.com".
                        while ((comma = Browser.domainSuffixes.indexOf(',', from)) != -1) {
                            items.insertElementAt(
                                    TextUtils.concat2(s, Browser.domainSuffixes.substring(
                                            from, comma)),
                                    0);
                            extras.insertElementAt(null, 0);
                            from = comma + 1;
                        }
                    }
                }
                // Non-empty text always ends the list with the search line, with the first search
                // engine's data as its icon.
                items.addElement(Browser
                        .formatText(158, text.toString()));
                Object[] searchEntry = Browser.entryAt(
                        Browser.searchEngines, 0);
                extras.addElement(searchEntry != null
                        ? searchEntry[2] : null);
                hasSuggestionTail = true;
            } else {
                // Empty text offers only the input history.
                addSuggestions(s, InputBox.history);
            }
            if (!items.isEmpty()) {
                if (reset) {
                    // With reset, the first entry is highlighted when there are more than 2
                    // entries or the text has a space; otherwise the text keeps focus.
                    if (items.size() > 2
                            || s.indexOf(' ') >= 0) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = -1;
                    }
                    listOffset = 0;
                }
            } else {
                selectedIndex = -1;
                listOffset = 0;
            }
            // Truncated rows are dropped since indexes no longer match; setSize fills with null.
            renderedRows = new Vector();
            renderedRows.setSize(items.size());
        }
    }

    public final boolean canInsert(final String s) {
        // Needs a valid caret and non-empty text to insert.
        return caret != -1 && TextUtils.isNotEmpty(s);
    }

    // ===== Clipboard =====

    public final void copySelection(boolean cut) {
        // Ends are ordered, and only a non-empty range is copied to InputBox.clipboardText and the
        // system clipboard.
        if (selection != null) {
            int to = selection[0];
            int from = selection[1];
            if (to <= from) {
                int tmp = from;
                from = to;
                to = tmp;
            }
            if (from >= 0 && to >= 0 && to - from > 0) {
                InputBox.copyToSystem(
                        InputBox.clipboardText = text.toString().substring(
                                from, to), Browser.clipboardMode);
            }

            // Cut deletes the range; copy keeps the text and drops the selection.
            if (cut) {
                deleteSelection();
            } else {
                clearSelection();
            }
        }
    }

    public final boolean isActive() {
        // False while an embedded page is shown, while the window waits, or after startExit.
        return embeddedScreen == null && !screenItem.waiting && !detached;
    }

    // ===== Miscellaneous =====

    public final boolean containsPoint(int x, int y) {
        // The hit area includes the suggestion list below the box.
        return x >= screenItem.x
                && x <= screenItem.x + screenItem.width
                && y >= screenItem.y
                && y <= screenItem.y + listTop
                        + listHeight;
    }

    /** Detaches the editor and starts the slide-out animation. */
    public final boolean startExit() {
        // Returns true when style 0 or 1 started a slide-out whose end animateScroll detects and
        // acts on.
        BrowserWindow ev = screenItem;
        // From here paint hides suggestions and the inline hint.
        detached = true;
        resetScrollState(ev);
        ev.animStart = (int) System
                .currentTimeMillis();
        Browser.requestRepaint();
        switch (iconStyle) {
            case 2: {
                // Style 2 collapses the height once and reports no slide-out.
                ev.offsetHeight
                        = -rowHeight;
                return false;
            }
            case 0: {
                // Style 0 slides from 0 up to -rowHeight - 9, the value animateScroll waits for
                // before removing the editor.
                scrollStart = 0;
                scrollEnd = -rowHeight - 9;
                ev.offsetY = 0;
                return true;
            }
            case 1: {
                int[] row = parentItem.page
                        .getFieldRect();
                if (row != null) {
                    scrollBase = row[2];
                }
                if (inputType == 3) {
                    ev.offsetX
                        = -screenItem.width
                        + scrollBase;
                }
                // Style 1 shrinks from full width back to the field's right edge.
                scrollStart = 0;
                scrollEnd = -ev.width + scrollBase;
                ev.offsetWidth = 0;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /** Recomputes the editor's position and size relative to its parent. */
    public final void layoutAll() {
        // Full-screen and modal parents put the box at the window's own y.
        expanded = this.parentItem.modal
                || (parentItem.page != null
                        && parentItem.page.fullScreen);
        // After a full redraw the visible keyboard's bounds are updated before they are read
        // below.
        if (Browser.instance.fullRedrawNeeded
                && parentItem.page != null
                && keyboard != null
                && keyboard.visible) {
            keyboard.updateBounds();
        }
        // i is the top wanted for the box, the window's y when expanded, else the field's top.
        int i = expanded
                ? screenItem.y : parentItem.top;
        // With fitLinesToField, a multi-line box shows as many lines as fit in the field; 45
        // pixels of 14-pixel lines give 3.
        if (Browser.fitLinesToField
                && mode == 1
                && inputBox != null
                && fieldHeight > lineSpacingFinal) {
            maxLines = fieldHeight
                    / lineSpacingFinal;
        } else {
            // Otherwise editorLines is kept between 1 and the lines that fit in the window.
            maxLines = Browser
                    .clamp(Browser.editorLines, 1,
                            (screenItem.height - 5)
                                    / (lineSpacingFinal + 1));
        }
        updateRowHeight();
        boolean wide = parentItem.page != null
                && parentItem.page.wideLayout;
        // Interactive boxes are fitted above the screen bottom or the keyboard; others use
        // initialTop 0.
        if (interactive
                && inputType != 3
                && inputType != 6
                && inputType != 11
                && inputType != 12) {
            if (initialBoxHeight == -1) {
                initialBoxHeight = rowHeight;
                initialTop = screenItem.y;
            }
            int minTop = initialTop;
            // Space for a scroll bar is kept unless the parent window is wider than its page.
            boolean reserveBar = parentItem.page == null ? true
                    : parentItem.width
                            <= parentItem.page.maxWidth;
            // The bottom limit is the screen height less the menu's status bar, the scroll bar and
            // 8 pixels.
            int offsetY = Browser.screenHeight
                    - (Browser.instance.isMenuOpen()
                            ? Browser.statusBarHeight() : 0)
                    - (reserveBar ? Browser.scrollBarWidth
                            : 0) - 8;
            // A field that scrolled above the first top is brought back down by scrolling its page
            // up by the same amount.
            if (!expanded
                    && parentItem.top < minTop) {
                int diff = minTop - parentItem.top + 4;
                i = parentItem.top = minTop + 4;
                parentItem.page.scrollY -= diff;
            }
            if (keyboard != null
                    && keyboard.visible) {
                offsetY = keyboard.getVisibleTop();
                // With the keyboard shown, the limit is its top, less a row for suggestions when
                // there are any.
                if ((items != null && !items.isEmpty())
                        || (baseItems != null && !baseItems.isEmpty())) {
                    offsetY -= rowHeight;
                }
                int limit = offsetY - Browser.scrollBarWidth;
                if (!expanded
                        && parentItem.top + rowHeight > limit) {
                    // A field hidden by the keyboard moves up and the page scrolls by the same
                    // pixels.
                    int oldTop = parentItem.top;
                    i = parentItem.top = limit - rowHeight;
                    Page page = parentItem.page;
                    int scrollY = page.scrollY;
                    page.scrollY = oldTop - parentItem.top + scrollY;
                }
            }
            // The box starts 2 pixels above the field and never above minTop.
            i -= 2;
            screenItem.y = Browser.maxInt(i, minTop);
            boolean alt = false;
            // Move up, then shrink the box until it fits above the bottom limit.
            while (screenItem.y + rowHeight > offsetY) {
                // It moves up until it fits, then drops lines; at one line the field height is cut
                // to one line once, after which the loop gives up.
                if (screenItem.y > minTop) {
                    screenItem.y--;
                    continue;
                }
                if (maxLines == 1) {
                    if (alt) {
                        break;
                    }
                    fieldHeight = lineSpacingFinal;
                    alt = true;
                } else {
                    maxLines--;
                }
                updateRowHeight();
                screenItem.y = Browser.maxInt(i, minTop);
            }
        } else {
            initialTop = 0;
        }
        int extra;
        // Expanded boxes with the bar on the right, and embedded pages outside compact or wide
        // layouts, are a scroll bar wider.
        if ((expanded
                && !Browser.scrollBarLeft)
                || (embeddedScreen != null
                && !Browser.compactLayout
                && !wide)) {
            if (Browser.scrollBarLeft) {
                screenItem.x -= Browser.scrollBarWidth;
            }
            extra = Browser.scrollBarWidth;
        } else {
            extra = 0;
        }
        // Width follows the parent's content width; contentWidth leaves room for the bar.
        screenItem.width = extra + parentItem.contentWidth;
        screenItem.contentWidth = screenItem.width - Browser.scrollBarWidth;
        // The list is rebuilt without reset so the highlight survives a relayout.
        if (items != null && !items.isEmpty()) {
            updateSuggestions(false);
        }
        // Positions, wrapping and the caret are recomputed for the new size.
        recalcLayout();
    }

    // ===== State accessors =====

    public final int getInputType() {
        return this.inputType;
    }

    public final int getLayoutMode() {
        return mode;
    }

    public final String getText() {
        return text.toString();
    }

    public final boolean isBusy() {
        return touchCancel || selectedIndex != -1;
    }

    /** Top of the suggestion list's scroll thumb. */
    public final int getListY() {
        // Thumb top in proportion to listOffset; it divides by items.size() - visibleCount, so it
        // needs more suggestions than rows.
        return listOffset < 0 ? listTop + 1
                : listTop + 1 + (listHeight - getListHeight()) * listOffset
                        / (items.size() - visibleCount);
    }

    /** Height of the suggestion list's scroll thumb. */
    public final int getListHeight() {
        // Thumb height in proportion to the rows shown, at least 8, or an eighth of the list on
        // touch screens.
        return Browser
                .maxInt(listHeight * visibleCount
                        / items.size(),
                        Browser.touchEnabled
                                ? Browser.maxInt(listHeight >> 3, 8) : 8);
    }

    public final int getCaret() {
        return this.caret;
    }

    public final boolean hasPrevious() {
        // A locked editor reports no previous or next position.
        return !locked && caret > 0;
    }

    public final boolean hasNext() {
        return !locked && caret < textLength;
    }

    /** Recomputes insets, wrapping, caret offsets, scrolling and the list geometry. */
    public final void recalcLayout() {
        // Copies text only when its length changed; callers that replace text at the same length
        // refresh it first.
        refreshChars(false);
        this.innerWidth = screenItem.width - 10;
        // The text starts after the icon when one is drawn, else 2 pixels in.
        leftInset = hasIcon && (inputType == 3
                || !interactive)
                        ? emptyIcon.getWidth() + 5 : 2;
        // The wrap width keeps room for one 'M' plus 2 pixels, the window's x and the scroll bar.
        int iconW = Browser.charWidth(0, 'M', 1) + 2;
        this.lineMaxWidth = innerWidth
                - leftInset - screenItem.x - iconW
                - Browser.scrollBarWidth;
        // A left scroll bar shifts multi-line text right by its width.
        if (Browser.scrollBarLeft
                && mode == 1) {
            leftInset += Browser.scrollBarWidth;
            this.lineMaxWidth += Browser.scrollBarWidth;
        }
        // Lines are rebuilt before setCaret so the caret is clamped to the new spans.
        rebuildLines();
        // setCaret also places the cursor and scrolls to its line.
        setCaret(Browser.minInt(caret, text.length()));
        if (mode == 0) {
            this.textWidth = Browser.charsWidthAt(0, this.textChars, 0, textLength, 1);
            this.caretOffset = Browser.charsWidthAt(0, this.textChars, 0, this.caret, 1);
        }
        // The pending character's width reserves its gap at the caret.
        this.pendingWidth = pendingChar != -1
                ? Browser.charWidth(
                        0, (char) pendingChar, 1) : 0;
        this.listTop = rowHeight + 4;
        // Rows that fit below the box: window height less the box's y, the list top and 7 pixels,
        // plus the header, in item heights.
        this.visibleRows = (screenItem.height
                - screenItem.y + Browser.headerHeight()
                - listTop - 7) / itemHeight;
        if (mode == 0) {
            this.visibleCount = Browser
                    .minInt(visibleRows, items.size());
            this.listHeight = visibleCount * itemHeight + 2;
            // The icon shows the highlighted suggestion's data when it has a byte[]; the last
            // entry is never used.
            byte[] imgData =
                    selectedIndex >= 0
                            && selectedIndex < items
                            .size()
                            - 1
                            ? (byte[]) extras
                            .elementAt(
                                    selectedIndex)
                            : null;
            if (imgData == null) {
                activeIcon = emptyIcon;
            } else {
                activeIcon = UiPainter
                        .loadScaledImage(imgData, -1);
            }
        }
        if (mode == 0) {
            // scrollX is kept between -caretOffset and the room left after the caret and pending
            // character; with innerWidth 200, leftInset 2, iconW 10 and the caret at 500 pixels
            // the upper bound is -312.
            scrollX = Browser
                    .clamp(scrollX, -caretOffset,
                            innerWidth - leftInset - iconW - caretOffset
                            - pendingWidth);
            // It is never more negative than needed to show the text end, so short texts do not
            // move.
            scrollX = Browser.maxInt(scrollX,
                    Browser.minInt(
                            0, innerWidth - leftInset - iconW
                                    - textWidth));
            // A caret within iconW of the left edge is given that much margin, as far as scrollX
            // 0.
            if (scrollX < 0
                    && caretOffset + scrollX < iconW) {
                scrollX = Browser.minInt(
                        scrollX + iconW, 0);
            }
            // listOffset is bounded so the highlighted row lies within the rows shown.
            listOffset = Browser
                    .clamp(listOffset,
                            selectedIndex
                                    - visibleCount
                                    + 1,
                            Browser.clamp(
                                    selectedIndex, 0,
                                    items.size()
                                            - visibleCount));
        } else {
            scrollX = 0;
        }

        // Kind 6 checks whether the text opens as a page, only when no character is pending.
        if (pendingChar == -1) {
            validInput = inputType == 6
                     && TextUtils
                            .isNotEmpty(text.toString())
                    && Page.openPageAt(
                            parentItem, text.toString(), true);
        }
    }

    /**
     * Advances the slide animation; removes the editor once the slide-out
     * has finished.
     */
    public final void animateScroll() {
        boolean done;
        // Each style eases its offset from start to end over 300 ms after animStart.
        if (iconStyle == 0) {
            int i = screenItem.offsetY;
            screenItem.offsetY = Browser.easeCurve(screenItem.offsetY,
                    scrollStart, scrollEnd, screenItem.animStart,
                    300L, false);
            // done is set only on the frame where the offset reaches its end, not on later frames.
            done = i != screenItem.offsetY
                    && screenItem.offsetY == scrollEnd;
        } else if (iconStyle == 2) {
            int i = screenItem.offsetHeight;
            screenItem.offsetHeight = Browser.easeCurve(screenItem.offsetHeight,
                    -rowHeight, 0, screenItem.animStart,
                    300L, false);
            done = i != screenItem.offsetHeight
                    && screenItem.offsetHeight == 0;
        } else if (iconStyle == 1) {
            int i = screenItem.offsetWidth;
            screenItem.offsetWidth = Browser.easeCurve(screenItem.offsetWidth,
                    scrollStart, scrollEnd, screenItem.animStart,
                    300L, false);
            if (inputType == 3) {
                screenItem.offsetX = -screenItem.offsetWidth;
            }
            done = i != screenItem.offsetWidth
                    && screenItem.offsetWidth == scrollEnd;
        } else {
            done = true;
        }
        // After the slide-in the caret is scrolled into view once.
        if (done && followCaretPending) {
            updateCursorPos(followCaretPending);
            followCaretPending = false;
        }

        // The keyboard slides out during a slide-out and in otherwise; when its slide reports true
        // the editor becomes the active one.
        if (keyboard != null
                && keyboard.visible
                && (iconStyle == 0
                        && scrollEnd == -rowHeight - 9
                        || iconStyle == 1
                        && scrollEnd == -screenItem.width
                                + scrollBase
                        ? keyboard.slide(0, -keyboard.getHeight())
                        : keyboard.slide(-keyboard.getHeight(), 0))) {
            Browser.instance.setEditor(this);
        }

        // When a style 0 or 1 slide-out ends, the overlay is cleared and the editor's window
        // removed.
        if ((iconStyle == 0
                && screenItem.offsetY == scrollEnd
                && scrollEnd == -rowHeight - 9)
                || (iconStyle == 1
                        && screenItem.offsetWidth == scrollEnd
                        && scrollEnd == -screenItem.width
                                + scrollBase)) {
            Browser.instance.clearOverlay();
            Browser.instance.removeScreen(
                    WindowStack.findLastWindow(
                            screenItem));
            Browser.instance.setEditor(null);
        }
    }

    public final void repaintArea() {
        // The area covers the box, the hint strip above it and the list below.
        int left = screenItem.x + screenItem.offsetX;
        int top = screenItem.y + screenItem.offsetY - hintStripHeight;
        int h = rowHeight + screenItem.offsetHeight + hintStripHeight + 9
                + listHeight;
        int width = screenItem.width + screenItem.offsetWidth;
        int adjY;
        if (Browser.hasStatusBar()) {
            adjY = Browser.headerHeight();
        } else {
            adjY = 0;
        }
        // When the top lies under the header and title, the repaint starts at 0 and keeps the same
        // bottom.
        if (top < (Browser.showsTitle() ? adjY
                + Browser.headerHeight() : adjY)) {
            h = top + h;
            top = 0;
        }
        Browser.instance.repaint(left, top, width, h);
    }

    // ===== Shutdown =====

    public final void closeEditor() {
        // The window is removed before the text is stored and opened in the parent page.
        Browser.instance.removeScreen(screenItem);
        keyboard = null;
        Browser.instance.setEditor(null);
        // The field is unmarked as editing before the parent page opens the text.
        commitText();
        parentItem.page.editing = false;
        parentItem.page.openTarget(text.toString(), false);
    }

    public final boolean isUpperPending() {
        return upperPending;
    }

    public final boolean isCapsLocked() {
        return capsLock;
    }

    /** Moves the caret to whichever end of the text is nearer. */
    public final void toggleHomeEnd() {
        // Jumps to the nearer end; at 0 it goes to the end, and at the end back to 0.
        int before = caret;
        int after = text.length() - caret;
        // A caret at 2 of 10 goes to 0, at 7 of 10 to 10.
        if (before < after
                && caret > 0
                || after == 0) {
            caret = 0;
        } else {
            caret = text.length();
        }

        Browser.instance.refresh(false);
        onCaretMoved(-1, false, false);
    }

    public final void clearText() {
        // The buffer is emptied and the caret and selection reset.
        setText("");
        refreshChars(true);
        layoutDirty = true;
        setCaret(0);
        clearSelection();
    }

    public final void copyAll() {
        // The whole text goes to the clipboard and the selection is dropped.
        InputBox.copyToSystem(InputBox.clipboardText = text.toString(), Browser.clipboardMode);
        clearSelection();
    }

    public final int[] getSelection() {
        // Returns the live array, not a copy; it is null when nothing is selected.
        return selection;
    }

    public final void startSelection() {
        // Anchor and moving end both start at the caret; later moves change only the second.
        selection = new int[]{caret, caret};
        selecting = true;
    }
}
