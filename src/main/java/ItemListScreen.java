import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Shared list screen for saved strings (history, page and cache lists, "srv" and "k" records).
public final class ItemListScreen extends List {

  // Editor that receives the chosen value, or null.
  public final Listener listener;

  /**
   * Editor passed to open; carried through reopen.
   */
  public final TextEditor parent;

  // Title id the screen was opened with.
  public int type;

  // Items shown in the list.
  public final Vector items;

  // Record key the items are saved under.
  public String key;

  // Insert the chosen value instead of replacing the editor text.
  public boolean appendMode;

  // Index of the last chosen item.
  public int selectedIndex;

  /**
   * Carried unchanged through reopen.
   */
  public boolean autoClose;

  /**
   * Carried unchanged through reopen.
   */
  public boolean hidden;

  // True while at least one row is marked.
  public boolean hasSelection;

  // Marked row indexes.
  final Vector selectedIndexes;

  /**
   * Display index, also stored under "dis" when the tab is opened.
   */
  private int displayIndex;

  public ItemListScreen(int titleId, int p2, Listener listener, CommandListener commandListener, TextEditor parent) {
    super(Browser.errorMessage(titleId), 3);
    this.listener = listener;
    // This constructor leaves parent null, type 0 and key null, and starts with empty items.
    this.parent = null;
    addCommand(Browser.commands[9]);
    setSelectCommand(Browser.commands[9]);
    addCommand(Browser.commands[4]);
    Listener.addListCommands(this);
    setCommandListener(commandListener);
    this.items = new Vector();
    this.selectedIndexes = new Vector();
  }

  /**
   * Keeps the given vector itself, not a copy; edits here change the shared list.
   */
  private ItemListScreen(int titleId, int p2, Vector items, Listener listener, TextEditor parent, String key, boolean appendMode, int selectedIndex, boolean autoClose, boolean hidden, int displayIndex) {
    super(Browser.errorMessage(titleId), 3);
    this.type = titleId;
    this.items = items;
    this.selectedIndexes = new Vector();
    this.listener = listener;
    this.parent = parent;
    this.key = key;
    this.appendMode = appendMode;
    this.selectedIndex = selectedIndex;
    this.autoClose = autoClose;
    this.hidden = hidden;
    this.displayIndex = displayIndex;
  }

  // Builds the list and opens it in a new browser tab.
  public static void open(int titleId, Vector items, Listener listener, TextEditor parent, String key, boolean appendMode, int selectedIndex, boolean autoClose, boolean isEdit, int displayIndex) {
    ItemListScreen list = new ItemListScreen(titleId, 3, items, listener, parent, key, appendMode, selectedIndex, autoClose, isEdit, displayIndex);
    Hashtable hashtable = new Hashtable();
    hashtable.put("dis", new Integer(displayIndex));
    hashtable.put("list", list);
    Browser.showDisplayable((Displayable) Browser.instance);
    // findScreen finds the screen again under the "list" key; closeMatching(53394) closes tabs of
    // this kind.
    Browser.instance.activeTab = Browser.instance.openTab(Browser.command(53394), null, 1, Browser.instance.activeTab, hashtable, false);
  }

  // Reopens the same list with another selected index.
  private static void reopen(ItemListScreen l, int selected) {
    // Passes the same items vector, so the identity checks against the shared lists still match.
    open(l.type, l.items, l.listener, l.parent, l.key, l.appendMode, selected, l.autoClose, l.hidden, l.displayIndex);
  }

  // Passes the chosen item to the editor or to the owner of the list.
  public static void onItemSelected(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.parseIndex(tab.view.getFocusedId());
    list.selectedIndex = p;
    Browser.instance.closeTab(tab);
    // The tab is already closed, so an invalid focus (-1 or past the end) just dismisses the list.
    if (list.items == null || p == -1 || p >= list.items.size()) {
      return;
    }
    String value = (String) list.items.elementAt(p);
    BrowserWindow current = WindowStack.peekWindow(null, false);
    if (list.listener == null && current != null && current.nativeRenderer != null) {
      // Page input field: replace, prepend or insert depending on its mode.
      if (Listener.isReplaceMode(current.nativeRenderer.inputMode) || Listener.isListMode(current.nativeRenderer.inputMode, list.items)) {
        current.nativeRenderer.setText(value);
      } else if (Listener.isPrependMode(current.nativeRenderer.inputMode)) {
        String converted = DeviceInfo2.normalize(current.nativeRenderer.getText());
        current.nativeRenderer.setText(TextUtils.concat2(value, converted));
      } else {
        Listener.lastValue = value;
        current.nativeRenderer.insertText(value);
      }
      return;
    }
    if (list.listener != null) {
      // A value chosen from history is always inserted, and this screen stays in insert mode
      // afterwards.
      if (list.items == Listener.history) {
        Listener.lastValue = value;
        list.listener.resetInput();
        Listener.updateMode(list.listener, false);
        list.appendMode = true;
      }
      if (list.appendMode) {
        list.listener.insertText(value, Browser.isSnapToGrid);
      } else {
        list.listener.setString(value);
      }
      Browser.showDisplayable((Displayable) list.listener);
      return;
    }
    // Reached only with no listener and no native input on top. Lists other than these two do
    // nothing here.
    if (list.items == Browser.pageList) {
      Browser.getOrCreatePage(Browser.instance.activeTab.kind).selectItem(p);
    } else if (list.items == Browser.cacheList) {
      Browser.cacheHolder.selectItem(p);
    }
  }

  // Removes the marked rows (53398) or all rows (53399), saves and reopens.
  public static void onCommand(BrowserWindow tab, int command) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.parseIndex(tab.view.getFocusedId());
    // With nothing marked, the focused row is marked, so delete acts on it. A focus of -1 is
    // marked too, and the loops below skip it.
    if (!list.hasSelection) {
      list.toggleSelect(p);
    }
    Browser.instance.closeTab(tab);
    if (list.items == null) {
      return;
    }
    if (list.items == Listener.history) {
      if (command == 53398) {
        // Marked rows are nulled first and then removed in one pass, so the indexes still to be
        // read keep pointing at the same rows.
        p = -1;
        for (int i = 0; i < list.selectedIndexes.size(); i++) {
          p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
          if (p != -1 && p < Listener.history.size()) {
            Listener.history.setElementAt(null, p);
          }
        }
        Browser.removeNulls(Listener.history);
        Browser.saveVctList();
      } else if (command == 53399) {
        Listener.clearHistory();
        p = -1;
      } else {
        p = -1;
      }
      Browser.instance.reopenHistory(Browser.instance.historyView, p);
      WindowStack.closeMatching(53394, false);
      return;
    }
    if (list.items == Browser.pageList) {
      if (command == 53398) {
        p = -1;
        for (int i = 0; i < list.selectedIndexes.size(); i++) {
          p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
          if (p != -1 && p < Browser.pageList.size()) {
            Browser.pageList.setElementAt(null, p);
          }
        }
        Browser.removeNulls(Browser.pageList);
      } else {
        if (command == 53399) {
          Browser.pageList.removeAllElements();
        }
        p = -1;
      }
      Browser.getOrCreatePage(Browser.instance.activeTab.kind).onItemsRemoved(p);
      WindowStack.closeMatching(53394, false);
      return;
    }
    if (list.items == Browser.cacheList) {
      if (command == 53398) {
        p = -1;
        for (int i = 0; i < list.selectedIndexes.size(); i++) {
          p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
          if (p != -1 && p < Browser.cacheList.size()) {
            Browser.cacheList.setElementAt(null, p);
          }
        }
        Browser.removeNulls(Browser.cacheList);
      } else {
        if (command == 53399) {
          Browser.cacheList.removeAllElements();
        }
        p = -1;
      }
      Browser.cacheHolder.onItemsRemoved(p);
      WindowStack.closeMatching(53394, false);
      return;
    }
    // An empty list of another kind is not reopened; the tab is only closed.
    if (!list.items.isEmpty()) {
      boolean isSrv = "srv".equals(list.key);
      boolean isS = "k".equals(list.key);
      try {
        // The first "srv" entries and the first "k" entry are never removed, nor cleared all at once.
        if ((isSrv && (p < 2 || command == 53399))
            || (isS && (p <= 0 || command == 53399))) {
        } else {
          if (command == 53398) {
            for (int i = 0; i < list.selectedIndexes.size(); i++) {
              p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
              if (p != -1 && p < list.items.size()) {
                list.items.setElementAt(null, p);
              }
            }
            Browser.removeNulls(list.items);
          } else {
            list.items.removeAllElements();
          }
          Browser.saveRecordList(list.key, list.items);
          if (isSrv) {
            Browser.menuLabels = Browser.loadServerNames();
          } else if (isS) {
            Browser.labels = Browser.loadKeywordNames();
          }
        }
      } catch (Exception e) {
      }
      // After the loop p holds the last marked index, bounded by the new size minus one. It is -1
      // when the list is now empty.
      reopen(list, Browser.min(p, list.items.size() - 1));
    }
    WindowStack.closeMatching(53394, false);
  }

  // Drops the oldest item, at the front or the back depending on the insert order.
  public static void removeEdgeItem(Vector vector) {
    // An empty vector throws here, since firstElement and lastElement have no element to return.
    if (Browser.insertOrder == 0) {
      vector.removeElement(vector.firstElement());
    } else {
      vector.removeElement(vector.lastElement());
    }
  }

  public static void addEdgeItem(Vector vector, String string) {
    // Pairs with removeEdgeItem. With insertOrder 0 new items go to the back and the front one is
    // dropped; otherwise the reverse.
    if (!vector.isEmpty() && Browser.insertOrder != 0) {
      vector.insertElementAt(string, 0);
    } else {
      vector.addElement(string);
    }
  }

  // Sorts the items, saves them and reopens the list.
  public static void clearAll(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null || list.items == null) {
      return;
    }
    // Row indexes change after sorting, so the list is reopened with no selection.
    TextUtils.sortStringVector(list.items);
    Browser.saveRecordList(list.key, list.items);
    Browser.instance.closeTab(tab);
    reopen(list, -1);
    WindowStack.closeMatching(53394, false);
  }

  // Joins the items into the tab's text, each followed by the separator line.
  public static void copyToText(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null || list.items == null) {
      return;
    }
    // Each item takes its length plus newline, separator and newline. For "ab" and "c" with
    // separator "--" that is 6 + 5 = 11 chars. Both loops skip null items, so the array is filled
    // exactly.
    int nameLength = TextUtils.nullToEmpty(Browser.separator).length();
    tab.referrer = "list";
    int total = 0;
    for (int i = list.items.size() - 1; i >= 0; i--) {
      String item = (String) list.items.elementAt(i);
      if (item != null) {
        total += item.length() + 1 + nameLength + 1;
      }
    }
    tab.textChars = new char[total];
    int n = 0;
    for (int i = 0; i < list.items.size(); i++) {
      String item = (String) list.items.elementAt(i);
      if (item == null) {
        continue;
      }
      int length = item.length();
      item.getChars(0, length, tab.textChars, n);
      int position = n + length;
      tab.textChars[position++] = '\n';
      // With an empty separator each item is still followed by two newlines.
      if (nameLength > 0) {
        Browser.separator.getChars(0, nameLength, tab.textChars, position);
        position += nameLength;
      }
      tab.textChars[position++] = '\n';
      n = position;
    }
    Browser.openPageByType(9);
    // Links the opened text page back to this tab, whose textChars hold the joined items.
    Browser.getOrCreatePage(tab.kind).sourceTab = tab;
  }

  // Shows details of the focused page or cache item.
  public static void onItemDetail(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.parseIndex(tab.view.getFocusedId());
    list.selectedIndex = p;
    Browser.instance.closeTab(tab);
    if (list.items == null || p == -1 || p >= list.items.size()) {
      return;
    }
    if (list.items == Browser.pageList) {
      Browser.getOrCreatePage(Browser.instance.activeTab.kind).showItemDetail(p);
    } else if (list.items == Browser.cacheList) {
      Browser.cacheHolder.showItemDetail(p);
    }
    WindowStack.closeMatching(53394, false);
  }

  /**
   * Closes the list and lets the page or cache owner finish its list action.
   */
  public static void finishAction(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    Browser.instance.closeTab(tab);
    if (list.items == Browser.pageList) {
      Browser.getOrCreatePage(Browser.instance.activeTab.kind).finishList();
    } else if (list.items == Browser.cacheList) {
      Browser.cacheHolder.finishList();
    }
    WindowStack.closeMatching(53394, false);
  }

  /**
   * Returns null when the tab carries no properties or no table. Callers then do nothing.
   */
  private static ItemListScreen findScreen(BrowserWindow tab) {
    if (tab.view.properties == null) {
      return null;
    }
    Hashtable ht = (Hashtable) tab.view.properties[10];
    if (ht == null) {
      return null;
    }
    return (ItemListScreen) ht.get("list");
  }

  /**
   * Marks a row or unmarks it, so no row is marked twice. hasSelection follows whether any mark
   * remains.
   */
  public final void toggleSelect(int p) {
    int idx = this.indexOfSelected(p);
    if (idx != -1) {
      this.selectedIndexes.removeElementAt(idx);
    } else {
      this.selectedIndexes.addElement(new Integer(p));
    }
    this.hasSelection = !this.selectedIndexes.isEmpty();
  }

  /**
   * Returns the position inside selectedIndexes, not the row index, or -1 when the row is not
   * marked.
   */
  public final int indexOfSelected(int value) {
    int i = this.selectedIndexes.size();
    while (--i >= 0) {
      if (((Integer) this.selectedIndexes.elementAt(i)).intValue() == value) {
        return i;
      }
    }
    return -1;
  }
}
