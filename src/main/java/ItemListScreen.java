import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Shared list screen for saved strings (history, page and cache lists, "srv" and "k" records).
public final class ItemListScreen extends List {

  // Editor that receives the chosen value, or null.
  public final InputBox listener;

  /**
   * Editor passed to open; carried through reopen.
   */
  public final TextEditor parent;

  // Title id the screen was opened with.
  public int titleId;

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
  public boolean editable;

  // True while at least one row is marked.
  public boolean hasSelection;

  // Marked row indexes.
  final Vector selectedIndexes;

  /**
   * Display index, also stored under "dis" when the tab is opened.
   */
  private int displayIndex;

  public ItemListScreen(int titleId, int p2, InputBox listener, CommandListener commandListener, TextEditor parent) {
    super(Browser.text(titleId), List.IMPLICIT);
    this.listener = listener;
    // This constructor leaves parent null, titleId 0 and key null, and starts with empty items.
    this.parent = null;
    setSelectCommand(new Command(Browser.text(0), Command.OK, 1));
    addCommand(new Command(Browser.text(4), Command.BACK, 2));
    InputBox.addListCommands(this);
    setCommandListener(commandListener);
    this.items = new Vector();
    this.selectedIndexes = new Vector();
  }

  /**
   * Keeps the given vector itself, not a copy; edits here change the shared list.
   */
  private ItemListScreen(int titleId, int p2, Vector items, InputBox listener, TextEditor parent, String key, boolean appendMode, int selectedIndex, boolean autoClose, boolean editable, int displayIndex) {
    super(Browser.text(titleId), List.IMPLICIT);
    this.titleId = titleId;
    this.items = items;
    // the saved pages are marked in the page cache, whose purge deletes the marked ones
    this.selectedIndexes = items == Browser.pageList && CacheManager.instance != null ? CacheManager.instance.selected : new Vector();
    this.listener = listener;
    this.parent = parent;
    this.key = key;
    this.appendMode = appendMode;
    this.selectedIndex = selectedIndex;
    this.autoClose = autoClose;
    this.editable = editable;
    this.displayIndex = displayIndex;
  }

  // Builds the list and opens it in a new browser tab.
  public static void open(int titleId, Vector items, InputBox listener, TextEditor parent, String key, boolean appendMode, int selectedIndex, boolean autoClose, boolean isEdit, int displayIndex) {
    ItemListScreen list = new ItemListScreen(titleId, 3, items, listener, parent, key, appendMode, selectedIndex, autoClose, isEdit, displayIndex);
    Hashtable hashtable = new Hashtable();
    hashtable.put("dis", new Integer(displayIndex));
    hashtable.put("list", list);
    Browser.midlet.show((Displayable) Browser.instance);
    // findScreen finds the screen again under the "list" key; closeMatching(53394) leaves tabs of
    // this kind, which build their rows anew from the list (listPage).
    Browser.instance.activeWindow = Browser.instance.openTab(Browser.command(53394), null, 1, Browser.instance.activeWindow, hashtable, false);
  }

  // Reopens the same list with another selected index.
  private static void reopen(ItemListScreen l, int selected) {
    // Passes the same items vector, so the identity checks against the shared lists still match.
    open(l.titleId, l.items, l.listener, l.parent, l.key, l.appendMode, selected, l.autoClose, l.editable, l.displayIndex);
  }

  // Passes the chosen item to the editor or to the owner of the list.
  public static void onItemSelected(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.entryIndex(tab.page.getLink());
    list.selectedIndex = p;
    Browser.instance.closeTab(tab);
    // The tab is already closed, so an invalid focus (-1 or past the end) just dismisses the list.
    if (list.items == null || p == -1 || p >= list.items.size()) {
      return;
    }
    String value = (String) list.items.elementAt(p);
    BrowserWindow current = WindowStack.peekWindow(null, false);
    if (list.listener == null && current != null && current.editor != null) {
      // Page input field: replace, prepend or insert depending on its mode.
      if (InputBox.isReplaceMode(current.editor.getInputType()) || InputBox.isListMode(current.editor.getInputType(), list.items)) {
        current.editor.setTextAndReset(value);
      } else if (InputBox.isPrependMode(current.editor.getInputType())) {
        String converted = Url.stripScheme(current.editor.getText());
        current.editor.setTextAndReset(TextUtils.concat2(value, converted));
      } else {
        InputBox.lastValue = value;
        current.editor.insertString(value);
      }
      return;
    }
    if (list.listener != null) {
      // A value chosen from history is always inserted, and this screen stays in insert mode
      // afterwards.
      if (list.items == InputBox.history) {
        InputBox.lastValue = value;
        list.listener.resetInput();
        InputBox.updateMode(list.listener, false);
        list.appendMode = true;
      }
      if (list.appendMode) {
        list.listener.insertText(value, Browser.insertAtCaret);
      } else {
        list.listener.setString(value);
      }
      Browser.midlet.show((Displayable) list.listener);
      return;
    }
    // Reached only with no listener and no native input on top. Lists other than these two do
    // nothing here.
    if (list.items == Browser.pageList) {
      Browser.getOrCreatePage(12358).selectItem(p);
    } else if (list.items == Browser.cacheList) {
      Browser.getOrCreatePage(45057).selectItem(p);
    }
  }

  // Removes the marked rows (53398) or all rows (53399), saves and reopens.
  public static void deleteItems(BrowserWindow tab, int command) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.entryIndex(tab.page.getLink());
    // With nothing marked, the focused row is marked, so delete acts on it. A focus of -1 is
    // marked too, and the loops below skip it.
    if (!list.hasSelection) {
      list.toggleSelect(p);
    }
    Browser.instance.closeTab(tab);
    if (list.items == null) {
      return;
    }
    if (list.items == InputBox.history) {
      if (command == 53398) {
        // Marked rows are nulled first and then removed in one pass, so the indexes still to be
        // read keep pointing at the same rows.
        p = -1;
        for (int i = 0; i < list.selectedIndexes.size(); i++) {
          p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
          if (p != -1 && p < InputBox.history.size()) {
            InputBox.history.setElementAt(null, p);
          }
        }
        Browser.removeNulls(InputBox.history);
        Browser.saveInputHistory();
      } else if (command == 53399) {
        InputBox.clearHistory();
        p = -1;
      } else {
        p = -1;
      }
      Browser.instance.openInputHistory(Browser.instance.historyView, p);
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
      Browser.getOrCreatePage(12358).onItemsRemoved(p);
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
      Browser.getOrCreatePage(45057).onItemsRemoved(p);
      WindowStack.closeMatching(53394, false);
      return;
    }
    // An empty list of another kind is not reopened; the tab is only closed.
    if (!list.items.isEmpty()) {
      boolean isSrv = "srv".equals(list.key);
      boolean isKeywords = "k".equals(list.key);
      try {
        // The first "srv" entries and the first "k" entry are never removed, nor cleared all at once.
        if ((isSrv && (p < 2 || command == 53399))
            || (isKeywords && (p <= 0 || command == 53399))) {
        } else {
          if (command == 53398) {
            for (int i = 0; i < list.selectedIndexes.size(); i++) {
              p = ((Integer) list.selectedIndexes.elementAt(i)).intValue();
              if (p >= (isSrv ? 2 : isKeywords ? 1 : 0) && p < list.items.size()) {
                list.items.setElementAt(null, p);
              }
            }
            Browser.removeNulls(list.items);
          } else {
            list.items.removeAllElements();
          }
          Browser.saveRecordList(list.key, list.items);
          if (isSrv) {
            Browser.serverNames = Browser.loadServerNames();
          } else if (isKeywords) {
            Browser.keywordNames = Browser.loadKeywordNames();
          }
        }
      } catch (Exception e) {
      }
      // After the loop p holds the last marked index, bounded by the new size minus one. It is -1
      // when the list is now empty.
      reopen(list, Browser.minInt(p, list.items.size() - 1));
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
  public static void sortItems(BrowserWindow tab) {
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
    int separatorLength = TextUtils.nullToEmpty(Browser.separator).length();
    int total = 0;
    for (int i = list.items.size() - 1; i >= 0; i--) {
      String item = (String) list.items.elementAt(i);
      if (item != null) {
        total += item.length() + 1 + separatorLength + 1;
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
      if (separatorLength > 0) {
        Browser.separator.getChars(0, separatorLength, tab.textChars, position);
        position += separatorLength;
      }
      tab.textChars[position++] = '\n';
      n = position;
    }
    Browser.openPageByType(9);
  }

  // Shows details of the focused page or cache item.
  public static void onItemDetail(BrowserWindow tab) {
    ItemListScreen list = findScreen(tab);
    if (list == null) {
      return;
    }
    int p = Browser.entryIndex(tab.page.getLink());
    list.selectedIndex = p;
    Browser.instance.closeTab(tab);
    if (list.items == null || p == -1 || p >= list.items.size()) {
      return;
    }
    if (list.items == Browser.pageList) {
      Browser.getOrCreatePage(12358).showItemDetail(p);
    } else if (list.items == Browser.cacheList) {
      Browser.getOrCreatePage(45057).showItemDetail(p);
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
      Browser.getOrCreatePage(12358).finishList();
    } else if (list.items == Browser.cacheList) {
      Browser.getOrCreatePage(45057).finishList();
    }
    WindowStack.closeMatching(53394, false);
  }

  /**
   * Runs command cmd of a list tab (its menu 41235) on the list of tab, or opens a list: 53395
   * select, 53465 (or 53398) delete the marked rows, or the focused one when none is marked, 53466
   * (or 53399) delete all, 53433 sort, 53434 copy as text; 53367 lists the history of entered
   * values for the window tab, 12358 the saved pages and 45057 the page cache.
   */
  public static void command(int cmd, BrowserWindow tab) {
    switch (cmd) {
      case 53395:
        onItemSelected(tab);
        break;
      case 53465:
      case 53398:
        deleteItems(tab, 53398);
        break;
      case 53466:
      case 53399:
        deleteItems(tab, 53399);
        break;
      case 53433:
        sortItems(tab);
        break;
      case 53434:
        copyToText(tab);
        break;
      case 53367:
        Browser.instance.openInputHistory(tab, -1);
        break;
      case 12358:
      case 45057:
        Browser.openPageList(cmd, -1);
        break;
      default:
        break;
    }
  }

  /**
   * The page of a list tab (kind 53394, extras[10] = state): a row per item, a mark box (whose link
   * starts with "box:") and the item, both links ending in the row index. Fire on a box marks or
   * unmarks the row, on an item selects it. The page builds its rows from the list at every
   * layout, so closeMatching has nothing to blank in it.
   */
  static Page listPage(Hashtable state) {
    final ItemListScreen list = (ItemListScreen) state.get("list");
    Page page = new Page(Browser.command(53394), Browser.text(list.titleId), null) {
      public void render(int width, BrowserWindow tab, int height, boolean full, PathTree tree) {
        elements.removeAllElements();
        links.removeAllElements();
        int h = Browser.fontHeight(0, 0) + 6;
        int box = Browser.checkboxSize;
        for (int i = 0; i < list.items.size(); i++) {
          String row = Browser.command(53394) + "/" + i;
          String item = TextUtils.nullToEmpty((String) list.items.elementAt(i));
          addItem(BOX, null, 4, i * h + (h - box) / 2, box, box, 0, UiPainter.palette[42], list.indexOfSelected(i) >= 0 ? 2 : 0);
          addLink("box:" + row, item, 2, i * h, box + 4, h);
          addItem(TEXT, TextUtils.truncateWithEllipsis(0, item, width - box - 16, null, 0), box + 10, i * h + 3, width - box - 16, h - 6, 0, UiPainter.palette[42], 0);
          addLink(row, item, box + 8, i * h, width - box - 10, h);
        }
        contentHeight = list.items.size() * h + 2;
      }

      public void activateFocus(boolean inNewTab) {
        String link = getLink();
        if (link != null && link.startsWith("box:")) {
          list.toggleSelect(Browser.entryIndex(link));
          hostWindow.refresh(true);
        } else if (link != null) {
          onItemSelected(hostWindow);
        }
      }

      public boolean isBlankable() {
        return false;
      }
    };
    page.kind = 53394;
    page.extras[10] = state;
    page.focusIndex = Browser.minInt(2 * Browser.maxInt(0, list.selectedIndex) + 1, 2 * list.items.size() - 1);
    return page;
  }

  /**
   * Returns null when the tab carries no properties or no table. Callers then do nothing.
   */
  static ItemListScreen findScreen(BrowserWindow tab) {
    if (tab.page.extras == null) {
      return null;
    }
    Hashtable ht = (Hashtable) tab.page.extras[10];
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
