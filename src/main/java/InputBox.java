import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A field's native full-screen text input, and the text state the inline editor shares with it:
 * the history of entered values, the clipboard, and the text waiting to go back into the editor.
 * <p>
 * The box describes the field it edits ({@link #kind}, {@link #multiLine}, {@link #selectMode},
 * {@link #deferred}, its value and, through the box, its constraints); the inline editor is opened
 * on it through {@link Browser#activeListener}. OK hands the box's text back: it is stored in the
 * history and kept as the pending text, which the inline editor takes with {@link #getPending()}.
 */
public class InputBox extends TextBox implements CommandListener {

    /** Entered values, newest last; saved by {@link Browser#saveInputHistory()} in the record "hist". */
    public static Vector history = new Vector();
    /** The last value taken from a list. */
    public static String lastValue;
    /** The program's clipboard. */
    public static String clipboardText;
    /** Text from the box waiting to go back into the inline editor, or null. */
    private static String pending;

    /** Values the history keeps. */
    private static final int HISTORY_SIZE = 30;
    private static final Command OK = new Command(Browser.text(0), Command.OK, 1);
    private static final Command BACK = new Command(Browser.text(4), Command.BACK, 2);
    private static final Command CLEAR = new Command(Browser.text(19), Command.SCREEN, 3);

    static {
        try {
            byte[] data = Browser.readRecord("hist");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    history.addElement(in.readUTF());
                }
            }
            data = Browser.readRecord("clip");
            if (data != null) {
                clipboardText = new String(data, "UTF-8");
            }
        } catch (Exception e) {
        }
    }

    /** Field kind, numbered as the editor's input types (2 address, 3 find, 6 go to, 13 search…). */
    public int kind;
    /** The field takes several lines. */
    public boolean multiLine;
    /** Text selected when the editor opens: 0 none, 2 all, otherwise up to the last '.'. */
    public int selectMode;
    /** The editor hands its text to this box instead of submitting it. */
    public boolean deferred;
    /** A value picked from a list replaces the text instead of being inserted. */
    private boolean replace;
    private String value;

    public InputBox(String title, String value, int maxSize, int constraints, int kind) {
        super(title, "", maxSize, constraints);
        this.value = value;
        this.kind = kind;
        addCommand(OK);
        addCommand(BACK);
        setCommandListener(this);
    }

    /** The text of the field as the menus see it, its form (null on plain pages) and its owner. */
    public String text;
    public Page form;
    public Object owner;

    public String getValue() {
        return value;
    }

    /** A field that takes typing: not an uneditable one. */
    public boolean isEditable() {
        return (getConstraints() & TextField.UNEDITABLE) == 0;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The text the box shows for its value: the value, cut to the box's size. */
    public String buildText() {
        String s = value == null ? "" : value;
        return s.length() > getMaxSize() ? s.substring(0, getMaxSize()) : s;
    }

    /** Puts text in at the caret, or at the end; text the field does not accept is left out. */
    public void insertText(String text, boolean atCaret) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (size() + text.length() > getMaxSize()) {
            setMaxSize(size() + text.length());
        }
        try {
            insert(text, atCaret ? getCaretPosition() : size());
        } catch (IllegalArgumentException e) {
        }
    }

    /** Drops the pending text: what the box holds now is what it hands back. */
    public void resetInput() {
        pending = null;
    }

    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == OK) {
                value = getString();
                storeText(value);
                pending = value;
            }
            Browser.midlet.show(Browser.instance);
            if (c == OK && deferred) {
                // the text edited here goes back into the inline editor
                Browser.instance.openEditor(this, 64).takePendingText();
            }
            Browser.requestRepaint();
        } else if (d instanceof List) {
            // The history list of this box.
            List list = (List) d;
            if (c == CLEAR) {
                clearHistory();
                list.deleteAll();
                return;
            }
            int i = list.getSelectedIndex();
            if (c.getCommandType() != Command.BACK && c.getCommandType() != Command.CANCEL
                    && c.getCommandType() != Command.EXIT && i >= 0) {
                lastValue = list.getString(i);
                if (replace) {
                    try {
                        setString(lastValue);
                    } catch (IllegalArgumentException e) {
                    }
                } else {
                    insertText(lastValue, true);
                }
            }
            Browser.midlet.show(this);
        }
    }

    /** Adds a value to the history (moved to the end when it is there already) and saves it. */
    public static void storeText(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        history.removeElement(text);
        history.addElement(text);
        while (history.size() > HISTORY_SIZE) {
            history.removeElementAt(0);
        }
        Browser.saveInputHistory();
    }

    public static void clearHistory() {
        history.removeAllElements();
        Browser.saveInputHistory();
    }

    /** Sets whether a value picked from a list replaces the box's text or is inserted. */
    public static void updateMode(InputBox box, boolean replace) {
        if (box != null) {
            box.replace = replace;
        }
    }

    /** The commands a history list of a box has besides select and back. */
    public static void addListCommands(List list) {
        list.addCommand(CLEAR);
    }

    /** A list value replaces the editor's text in fields that hold one value: find, go to, search. */
    public static boolean isReplaceMode(int kind) {
        return kind == 3 || kind == 6 || kind == 13;
    }

    /** A list value goes before an address, as a prefix. */
    public static boolean isPrependMode(int kind) {
        return kind == 2;
    }

    /** The list is the one the editor of this kind suggests from. */
    public static boolean isListMode(int kind, Vector items) {
        return kind == 3 && items == Browser.searchHistory || kind == 13 && items == Browser.searchTemplates;
    }

    /**
     * Copies text out of the program. MIDP has no system clipboard: with a mode other than 0 the
     * text is kept in the record "clip", from which the clipboard is filled at the next start.
     */
    public static void copyToSystem(String text, int mode) {
        if (mode != 0 && text != null) {
            Browser.writeRecord("clip", Browser.encodeChars(text));
        }
    }

    /** Pastes the clipboard into text: in place of it when clear is set, otherwise after it. */
    public static void pasteInto(boolean clear, StringBuffer text) {
        if (clipboardText != null) {
            if (clear) {
                text.setLength(0);
            }
            text.append(clipboardText);
        }
    }

    public static boolean hasPending() {
        return pending != null;
    }

    /** Takes the pending text. */
    public static String getPending() {
        String s = pending;
        pending = null;
        return s;
    }
}
