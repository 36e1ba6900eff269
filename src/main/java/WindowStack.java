import java.util.Vector;

/**
 * Keeps the stacks of windows (one stack per tab), the layout of their
 * slots and the loading of stacks flagged for pre-loading
 */
public final class WindowStack {

  /**
   * Array of Vectors for multiple windows support
   */
  public static Vector[] stacks;

  /**
   * Number of the active Vector from the array
   */
  public static int currentIndex;

  /*
   * Slot X positions in the current window stack
   * [int[]:[int:ltX, int:reX]]
   */
  public static Object[] slotBounds;

  /**
   * Width of a single slot in pixels
   */
  public static int slotWidth;

  /**
   * Set while a flagged stack is being processed
   */
  public static boolean navigating;

  /**
   * Flag for each stack whether it should be pre-loaded
   */
  static boolean[] preloadFlags;

  static int pendingCount;

  static Thread loaderThread;

  public static boolean preloading;

  public static int sourceIndex;

  /**
   * Target index
   */
  public static int targetIndex;

  private static int minBound;

  private static int maxBound;

  private static long lastSwitchTime;

  public static void processPendingLoads() {
    // Look for a flagged tab
    while (--pendingCount >= 0) {
      if (!preloadFlags[pendingCount]) {
        continue;
      }

      if (!isSlotActive(pendingCount)) {
        // Wait 100 ms if last request was recent
        while (System.currentTimeMillis() - lastSwitchTime < 100L) {
          Browser.waitOn(loaderThread, 50);
        }
        preloadFlags[pendingCount] = false;
        currentIndex = pendingCount;
        lastSwitchTime = System.currentTimeMillis();

        navigating = true;
        // the flagged tab loads the address its home window was given
        getFirstWindow(currentIndex).request(getFirstWindow(currentIndex).page.url, null, null);

        while (navigating) {
          Browser.waitOn(loaderThread, 10);
        }
        loaderThread = null;
        Browser.startThread(loaderThread = new WorkerThread(8, false, false, false, false, false));
      } else {
        processPendingLoads();
      }
      return;
    }
    navigating = false;
    loaderThread = null;
  }

  /**
   * Adds a new window stack to the collection
   *
   * @param forceNewStack whether the new stack becomes the active one
   * @param bLoadNow      whether the home window of the new stack is flagged for loading
   * @param setActive     whether the stack may be inserted right after the current one
   *                      instead of at the end
   * @return [int] The index of the new stack
   */
  public static int insertStack(boolean forceNewStack,
                                boolean bLoadNow, boolean setActive) {
    int lBackupIndex = currentIndex;
    int lNewIndex = (!setActive || !Browser.newTabAfterCurrent ?
        stacks.length : currentIndex + 1);
    currentIndex = lNewIndex;

    // [Vector<BrowserWindow>] the new expanded array
    Vector[] newStacks = new Vector[1 + stacks.length];

    // Copy the stacks before the new index
    System.arraycopy(stacks, 0, newStacks, 0, currentIndex);

    if (currentIndex < stacks.length) {
      // Copy from lNewIndex to the end of the array
      // to index lNewIndex + 1 in the new array
      System.arraycopy(stacks, currentIndex,
          newStacks, currentIndex + 1, stacks.length - currentIndex);
    }

    stacks = newStacks;

    // Rearrange slots
    WindowStack.layoutSlots();
    resetCurrentStack(forceNewStack, bLoadNow);

    if (!forceNewStack) {
      currentIndex = lBackupIndex;
    }

    updateStackIndexes();
    selectStack(currentIndex, false);

    if (forceNewStack && bLoadNow &&
        !Browser.noStartPage) {
      BrowserWindow.loadUrl(Browser.command(53409));
    }
    return lNewIndex;
  }

  /**
   * Retrieves the active window of particular type
   *
   * @param tab the source window. If passed as null,
   *            current active window is used
   * @return The active window for the tab or null when none.
   */
  public static BrowserWindow getVisibleWindow(BrowserWindow tab) {
    BrowserWindow source = peekWindow(tab, false);

    // Skip side windows to find the active window
    while (source != null && (source.hasFlag(2) ||
        source.hasFlag(8))) {
      source = source.parent;
    }

    return (source == null || source.editor == null)
        ? null
        : source;
  }

  public static BrowserWindow windowFor(BrowserWindow tab, Page page) {
    if (tab != null) {
      return WindowStack.getFirstWindow(
          WindowStack.indexOfWindowId(tab.groupId));
    } else if (page != null && page.hostWindow != null) {
      return WindowStack.getFirstWindow(
          WindowStack.indexOfWindowId(page.hostWindow.groupId));
    }
    return null;
  }

  /**
   * Returns the top-most window from given group
   *
   * @param tab        The source window used to find the top window
   * @param skipHidden Whether to skip windows with flag 16 when searching
   * @return The top-most window or null when none was found
   */
  public static BrowserWindow peekWindow(BrowserWindow tab, boolean skipHidden) {
    int stackIndex = (tab == null ? currentIndex : tab.tabId);
    BrowserWindow window = (stacks == null || stacks[stackIndex] == null ||
        stacks[stackIndex].isEmpty()
        ? null
        : (BrowserWindow) stacks[stackIndex].lastElement());

    if (skipHidden && Browser.hidden &&
        window != null && window.editor != null &&
        window.editor.isActive()) {
      int killStackIndex = (window == null
          ? currentIndex
          : window.tabId);

      if (stacks != null) {
        for (int i = (stacks[killStackIndex] != null
            ? stacks[killStackIndex].size()
            : 0); --i >= 0; ) {
          window = (BrowserWindow)
              stacks[killStackIndex].elementAt(i);
          if (!window.hasFlag(16)) {
            return window;
          }
        }
      }
      window = null;
    }
    return window;
  }

  /**
   * Get the window by name
   *
   * @param windowName Window name that's in original case
   * @return The window or null if not found
   */
  public static BrowserWindow findWindowByName(String windowName) {
    for (int i = stacks[currentIndex].size(); --i >= 0; ) {
      BrowserWindow window = (BrowserWindow)
          stacks[currentIndex].elementAt(i);
      if (window.page != null &&
          windowName.equals(window.page.name)) {
        return window;
      }
    }
    return null;
  }

  /**
   * Clears all windows stacks except the first one
   */
  public static void cleanupStacks() {
    for (int i = stacks.length; --i > 0; ) {
      clearStack(i);
    }
  }

  /**
   * Activates the stack with the given index. Adds a new stack
   * if the index lies beyond the existing stacks and that is allowed.
   *
   * @param stackIndex The selected slot index
   * @param setActive  Whether an index beyond the last stack may add a new stack
   */
  public static void selectStack(int stackIndex, boolean setActive) {
    if (Browser.resetOnSwitch) {
      Browser.instance.hideMenu(true, (String) null);
    }

    int lBackupIndex = currentIndex;
    currentIndex = stackIndex;

    // If the new index is wrong, add a new stack
    if (normalizeIndex(setActive, false)) {
      currentIndex = lBackupIndex;
      insertStack(true, false, true);
    } else {
      showCurrent(true);
    }
  }

  /**
   * Replaces the current stack with a new stack
   *
   * @param forceNewStack whether the home window of the new stack becomes the active window
   * @param bLoadNow      whether the home window is flagged for loading
   */
  static void resetCurrentStack(boolean forceNewStack, boolean bLoadNow) {
    stacks[currentIndex] = createStack(forceNewStack, bLoadNow);
    if (forceNewStack) {
      Browser.instance.activeWindow
          = (BrowserWindow) stacks[currentIndex].firstElement();
    }

    ((BrowserWindow) stacks[currentIndex].firstElement()).setState(
        bLoadNow ? 53343
            : Browser.newTabsShowBookmarks
            ? 45056
            : 8201);
  }

  /**
   * Test if the exact coord lies in the slot boundaries
   *
   * @param index   Slot index
   * @param atCoord The existence of the coord is tested
   * @return Whether the coord lies in the boundaries
   */
  static boolean slotContains(int index, int atCoord) {
    // Avoid invalid indexes
    if (index >= 0 && index < slotBounds.length) {
      int[] slotBounds = (int[]) WindowStack.slotBounds[index];
      return (atCoord >= slotBounds[0] && atCoord <= slotBounds[1]);
    } else {
      return false;
    }
  }

  /**
   * @param xpos The coord to be looked up
   * @return Index of the slot containing the coord or -1
   */
  static int findSlot(int xpos) {
    for (int i = 0; i < slotBounds.length; i++) {
      if (slotContains(i, xpos)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removes the current stack
   *
   * @param useC [boolean] whether the last remaining stack is kept
   */
  public static boolean closeCurrentStack(boolean useC) {
    final int removeIndex = currentIndex;

    if (!useC) {
      currentIndex += Browser.selectAfterClose - 1;
    }
    normalizeIndex(false, true);

    ensureCurrent(true);

    clearStack(removeIndex);

    BrowserWindow home = (BrowserWindow) stacks[removeIndex].firstElement();

    // Release history pages owned by the removed stack
    for (int i = 0; i < Browser.historyList.size(); i++) {
      if (Browser.historyList.elementAt(i) != null) {
        Object[] entry = (Object[]) Browser.historyList.elementAt(i);
        if (entry[8] != null && entry[8] instanceof Page && ((Page)
            entry[8]).hostWindow == home) {
          ((Page) (
              (Object[]) Browser.historyList.elementAt(i)
          )[8]).discard(2);
          ((Object[]) Browser.historyList.elementAt(i)
          )[8] = null;
        }
      }
    }

    for (int i = 0; i < stacks[removeIndex].size(); i++) {
      BrowserWindow window = (BrowserWindow)
          stacks[removeIndex].elementAt(i);

      Browser.clearPageView(window);

      for (int j = 0; j < window.history.size(); j++) {
        Object[] tag = ((Object[]) window.history.elementAt(j));
        Object page = tag[8];
        if (page != null && page instanceof Page) {
          ((Page) tag[8]).discard(2);
          tag[8] = null;
        }
        if (hasSavedHistory(window.tabId) && Browser.persistHistory
            && CacheManager.instance != null) {
          CacheManager.instance.requestRemove(0, tag);
          while (!CacheManager.isIdle()) {
            Browser.waitOn(Browser.instance, 50);
          }
        }
      }
    }

    if (Browser.isLastStack(removeIndex)) {
      Browser.instance.resetTitle();
    }

    // If History is not to be saved, store the closed tab
    if (!useC && !hasSavedHistory(removeIndex)
        && removeIndex < WindowStack.stacks.length) {
      BrowserWindow window = findWindowWithFlag(
          1, removeIndex);
      if (window.history != null
          && window.history.size() > 1) {
        window.page.historyArchived = true;
        Object[] object = new Object[]{
            new Integer(window.tabId), window.page.getState(),
            window.history, new Integer(window.lastPos),
            new Integer(window.historyPos)
        };
        Browser.closedTabs.addElement(object);
      }
    }

    // [int] current stack index
    int i = removeIndex;
    if (WindowStack.stacks.length > 1
        && i >= 0 && i < WindowStack.stacks.length) {
      int stackCount = (WindowStack.stacks.length - i) - 1;
      // The result of the removal
      Vector[] stacks = new Vector[WindowStack
          .stacks.length - 1];

      if (stackCount > 0) {
        // Move the items above the removed item down
        System.arraycopy(WindowStack.stacks,
            i + 1, WindowStack.stacks, i, stackCount);
      }
      System.arraycopy(WindowStack.stacks, 0,
          stacks, 0, stacks.length);
      WindowStack.stacks = stacks;
      WindowStack.layoutSlots();
    } else if (WindowStack.stacks.length == 1) {
      if (useC) {
        return true;
      }
      // Reset the stacks
      WindowStack.stacks = new Vector[1];
      WindowStack.layoutSlots();
    }

    if (Browser.currentList != null && home != null) {
      Browser.currentList.lookupCache(
          home.groupId, false);
    }
    if (Browser.secondaryList != null && home != null) {
      Browser.secondaryList.lookupCache(
          home.groupId, false);
    }

    // Renumber the windows of the remaining stacks
    for (int k = WindowStack.stacks.length; --k >= 0; ) {
      if (WindowStack.stacks[k] != null) {
        for (int j = WindowStack.stacks[k].size(); --j >= 0; ) {
          BrowserWindow window = (BrowserWindow) WindowStack.stacks[k].elementAt(j);
          if (window != null) {
            window.tabId = k;
          }
        }
      }
    }
    normalizeIndex(false, true);
    WindowStack.showCurrent(!useC);
    return true;
  }

  /**
   * Get the last window with flag 16 of the given stack
   *
   * @param home The home window of the stack,
   *             the currently selected stack if null
   * @return The last window or null if there are no such windows loaded
   */
  public static BrowserWindow findLastWindow(BrowserWindow home) {
    int stackIndex = (home == null
        ? currentIndex : home.tabId);
    if (stacks != null && stacks.length > stackIndex &&
        stacks[stackIndex] != null) {
      for (int i = stacks[stackIndex].size(); --i >= 0; ) {
        BrowserWindow window = (BrowserWindow)
            stacks[stackIndex].elementAt(i);
        if (window != null && window.hasFlag(
            16) && window.editor != null) {
          return window;
        }
      }
    }
    return null;
  }

  /**
   * Stores the stack index in every window
   */
  static synchronized void updateStackIndexes() {
    for (int i = stacks.length; --i >= 0; ) {
      for (int j = stacks[i].size(); --j >= 0; ) {
        ((BrowserWindow) stacks[i].elementAt(j)).tabId = i;
      }
    }
  }

  public static void closeMatching(int optional, boolean force) {
    if (stacks != null) {
      // Blank all windows matching the optional tag
      for (int i = 0; i < stacks.length; i++) {
        Vector stack = stacks[i];
        if (stack != null) {
          for (int j = stack.size(); --j >= 0; ) {
            BrowserWindow window = (BrowserWindow) stack.elementAt(j);
            if (!window.hasFlag(2)
                && window.page != null &&
                (optional == 0xFFFF && Browser.isSpecialUrl(window.page.name)
                    || window.page.kind == optional) && (window.page.isBlankable())) {
              window.blank(false, false);
            }
          }
        }
      }
    }
  }

  /**
   * Reassigns the active window of the current stack and updates the display.
   *
   * @param forceRedraw Whether a new stack is created if the current one is missing
   */
  private static void showCurrent(boolean forceRedraw) {
    ensureCurrent(forceRedraw);

    if (stacks[currentIndex] != null) {
      Browser.setCurrentWindow(WindowStack.windowFor(Browser.instance.activeWindow, null));
      Browser.updateTitle();
      Browser.instance.refresh(true);

      Browser.requestRepaint();
    }
  }

  public static boolean isSlotActive(int index) {
    BrowserWindow window = WindowStack.getFirstWindow(index);
    return (window != null && window.ready);
  }

  /**
   * Shift slot bounds to right or left
   *
   * @param index [int] index of the slot to be shifted
   * @param dX    Shift in pixels. Positive moves to the left,
   *              negative moves to the right
   * @return True when the slot could be shifted
   */
  static boolean shiftSlot(int index, int dX) {
    if (dX == 0 || index < 0 ||
        index >= slotBounds.length) {
      return false;
    }
    int[] slotBounds = (int[]) WindowStack.slotBounds[index];

    /* Slot position */
    int ltX = slotBounds[0];
    int slotWidth = slotBounds[1] - ltX;

    dX = ltX - dX;
    ltX = dX + slotWidth;

    if (dX < WindowStack.minBound || ltX > WindowStack.maxBound) {
      // The maximum reached
      return false;
    }

    slotBounds[0] = dX;
    slotBounds[1] = ltX;
    return true;
  }

  /**
   * Brings currentIndex back into the range of the stacks.
   *
   * @param isTarget            Whether an index beyond the last stack may
   *                            request a new stack when the extra slot is shown
   * @param insertWhenExceeding Whether the index is clamped to the range
   *                            instead of wrapping around
   * @return true when a new stack should be added
   */
  private static boolean normalizeIndex(boolean isTarget, boolean insertWhenExceeding) {
    boolean subloadFrames = false;
    if ((currentIndex < 0 && insertWhenExceeding)
        || (currentIndex >= stacks.length &&
        !insertWhenExceeding &&
        (!Browser.hasExtraSlot || !isTarget))) {
      currentIndex = 0;
    } else if (currentIndex >= stacks.length &&
        (insertWhenExceeding ||
            (Browser.hasExtraSlot && isTarget))) {
      currentIndex = stacks.length - 1;
      subloadFrames = true;
    } else if (currentIndex < 0 && !insertWhenExceeding) {
      currentIndex = stacks.length - 1;
    }
    return subloadFrames;
  }

  /**
   * Get the last window of the given stack with given flag
   *
   * @param flag       The state flag to be matched
   * @param stackIndex The index of the stack to be searched
   * @return The last window or null if there are no windows loaded
   *         or if no windows with given flag could be found
   */
  static BrowserWindow findWindowWithFlag(int flag, int stackIndex) {
    if (stacks != null) {
      for (int i = (
          stacks[stackIndex] != null
              ? stacks[stackIndex].size() : 0); --i >= 0; ) {
        BrowserWindow window = (BrowserWindow)
            stacks[stackIndex].elementAt(i);
        if (window.hasFlag(flag)) {
          return window;
        }
      }
    }
    return null;
  }

  /**
   * Creates a new stack with a first window
   *
   * @param forceNewStack Whether the new window becomes the active window
   * @param loadHome      When true, the new window is flagged for loading
   * @return [Vector<BrowserWindow>] the new stack
   */
  private static Vector createStack(boolean forceNewStack, boolean loadHome) {
    Vector stack = new Vector();

    BrowserWindow window =
        new BrowserWindow(
            1, null, newWindowId(), currentIndex, loadHome, false);
    if (forceNewStack) {
      Browser.instance.activeWindow = window;
    }

    stack.addElement(window);

    return stack;
  }

  /**
   * Removes all stacks, then creates a new one with default settings and
   * sets it as current.
   */
  public static void reset() {
    // Reset indexes
    stacks = new Vector[1];
    currentIndex = 0;

    // Create first stack
    stacks[currentIndex] = createStack(true, false);
    WindowStack.layoutSlots();
    if (Browser.clearHistoryOnReset) {
      Browser.resetState();
    }
  }

  /**
   * Moves current stack by the specified offset.
   * Current stack is referenced by {@link #currentIndex}.
   *
   * @param indexOffset The offset from current stack.
   */
  public static synchronized void moveCurrentStack(int indexOffset) {
    int indexTo = currentIndex + indexOffset;

    if (indexTo < 0 || indexTo >= stacks.length) {
      return;
    }

    // Move the last tab index to the stack
    // being replaced
    Vector old = stacks[currentIndex];
    int tabId = ((BrowserWindow) stacks[currentIndex].lastElement()).tabId;

    // First redirect, then move
    stacks[currentIndex] = stacks[indexTo];
    ((BrowserWindow) stacks[currentIndex].lastElement()).tabId = tabId;

    stacks[indexTo] = old;
    ((BrowserWindow) stacks[indexTo].lastElement()).tabId = indexTo;

    // Move the boundaries
    int[] bounds = (int[]) WindowStack.slotBounds[currentIndex];
    WindowStack.slotBounds[currentIndex] = WindowStack.slotBounds[indexTo];
    WindowStack.slotBounds[indexTo] = bounds;

    // Don't request refresh before updating the data
    currentIndex = indexTo;

    WindowStack.updateStackIndexes();
    WindowStack.layoutSlots();

    Browser.instance.updateLayout();
  }

  /**
   * Reassigns active window for the current stack.
   *
   * @param forceNewStack Whether to create a new stack if the current one is missing
   */
  private static void ensureCurrent(boolean forceNewStack) {
    // Make sure there is some active window
    if (stacks[currentIndex] != null) {
      Browser.instance.activeWindow =
          findActiveWindow(currentIndex);
    } else if (forceNewStack) {
      // Create a new tab if none is available
      WindowStack.resetCurrentStack(true, false);
    }
  }

  /**
   * Updates slot bounds.
   */
  public static void layoutSlots() {
    int width = Browser.screenWidth;

    int left;
    if (!Browser.isFullScreen()) {
      left = Browser.getLeftInset() + 2;
      width -= Browser.getRightInset();
    } else {
      left = 2;
    }
    int totalW = width - left;

    // Leave room for the title text
    if (!Browser.isFullScreen() && Browser.showsTitle()
        && !Browser.compactTitle) {
      int titleWidth = Browser.measureText(
          1, Browser.instance.getTitle(), 0) + 4;
      totalW -= (titleWidth < Browser.screenWidth / 3
          ? Browser.screenWidth / 3
          : titleWidth);
    }

    // One more slot at the right side
    int slotCount = WindowStack.stacks.length;
    if ((Browser.hasExtraSlot)) {
      slotCount++;
    }

    int slotWidth = Browser.maxInt(1,
        ((totalW - 6) / slotCount) - 2);
    WindowStack.slotWidth = slotWidth;

    Browser.updateScroller();

    if (slotBounds == null ||
        slotCount != slotBounds.length) {
      slotBounds = null;
      slotBounds = new Object[slotCount];
    }

    for (int i = 0; i < slotCount; ++i) {
      if ((Browser.hasExtraSlot)
          && i == slotCount - 1) {
        // The extra slot takes the rest of the space
        WindowStack.slotBounds[i]
            = new int[]{left, totalW + (Browser.isFullScreen() ? 2 : Browser.getLeftInset() + 2)};
      } else {
        WindowStack.slotBounds[i]
            = new int[]{left, left + slotWidth};
        left = left + slotWidth + 2;
      }
    }

    WindowStack.minBound = 2;
    final int[] lastBound
        = (int[]) WindowStack.slotBounds[
        WindowStack.slotBounds.length - 1];
    WindowStack.maxBound = ((Browser.hasExtraSlot))
        ? lastBound[0]
        : lastBound[1];
  }

  static void activateTarget(int xpos) {
    int index = findSlot(xpos);

    if (index == -1 || currentIndex == index ||
        index != targetIndex) {
      return;
    }

    selectStack(index, true);
  }

  /**
   * @param tabIndex The state flag to be matched
   * @return The last window of the current stack with the given flag
   */
  public static BrowserWindow findWindowInCurrent(int tabIndex) {
    return findWindowWithFlag(tabIndex, currentIndex);
  }

  /**
   * @return true if the top-most window shows page number labels
   */
  public static boolean isNumberInputShown() {
    BrowserWindow window = peekWindow(null, false);
    return (window != null && (window.numberInput != null &&
        window.numberInput.hasEntries()));
  }

  public static BrowserWindow getNavigableWindow() {
    return WindowStack.getVisibleWindow(null);
  }

  /**
   * @return The top-most window with flag 8 after skipping windows
   *         with flag 2, or null
   */
  public static BrowserWindow getSideWindow() {
    BrowserWindow window = peekWindow(null, false);
    while (window != null && window.hasFlag(2)) {
      window = window.parent;
    }
    return (window == null || !window.hasFlag(8)) ? null : window;
  }

  public static boolean hasSavedHistory(int index) {
    BrowserWindow window = WindowStack.getFirstWindow(index);
    return (window != null && window.tabLocked);
  }

  /**
   * Returns the active window of the current stack.
   *
   * @return The last window of the current stack with flag 4 or 1
   */
  public static BrowserWindow currentWindow() {
    return (findActiveWindow(currentIndex));
  }

  /**
   * Returns the last window with flag 4 or 1 in the stack at given index
   *
   * @return [BrowserWindow] The window or null
   */
  public static BrowserWindow findActiveWindow(int index) {
    BrowserWindow window;

    if (stacks != null) {
      for (int i = (stacks[index] != null
          ? stacks[index].size() : 0); --i >= 0; ) {
        window = (BrowserWindow) stacks[index].
            elementAt(i);
        if (window.hasFlag(4)
            || window.hasFlag(1)) {
          return window;
        }
      }
    }

    return null;
  }

  /**
   * @return Randomly generated ID not used by the home window of any stack
   */
  public static int newWindowId() {
    int windowGroupId;

    boolean identInUse;
    do {
      windowGroupId = Browser.random.nextInt();

      identInUse = false;
      for (int i = 0; stacks != null && i <
          stacks.length; ++i) {
        if (stacks[i] != null) {
          BrowserWindow window = (BrowserWindow)
              stacks[i].firstElement();
          if (window != null && window.groupId
              == windowGroupId) {
            // Repeat the search if there is the
            // item with the same ID
            identInUse = true;
            break;
          }
        }
      }
    } while (identInUse); // Are we using a unique ID?

    return windowGroupId;
  }

  /**
   * @param index Window stack index
   * @return the last window in given slot
   *         or null if the slot is empty
   */
  public static BrowserWindow getLastWindow(int index) {
    if (stacks != null) {
      for (int i = (stacks[index] != null
          ? stacks[index].size() : 0); --i >= 0; ) {
        BrowserWindow window = (BrowserWindow) stacks[index].elementAt(i);
        if (window != null) {
          return window;
        }
      }
    }
    return null;
  }

  /**
   * @param index The stack index the window is searched for
   * @return The first (home) window in given stack
   */
  public static BrowserWindow getFirstWindow(int index) {
    if (index < 0 || index >= stacks.length) {
      return null;
    }
    Vector stack = stacks[index];
    return (stack == null || stack.isEmpty()
        ? null
        : (BrowserWindow) stack.firstElement());
  }

  /**
   * Invokes the layoutTab() method on all windows
   * of the active window stack
   */
  public static void refreshWindows() {
    if (stacks == null) {
      return;
    }

    for (int i = 0; i <
        stacks[currentIndex].size(); ++i) {
      ((BrowserWindow) stacks[currentIndex].
          elementAt(i)).layoutTab();
    }
  }

  /**
   * Looks up the stack whose top-most window has the given ID
   *
   * @param windowGroupId The ID of the window to be looked up
   * @return Index of the stack, or -1 when it was not found
   */
  public static int indexOfWindowId(int windowGroupId) {
    for (int i = 0; i < stacks.length; ++i) {
      BrowserWindow window = WindowStack.getLastWindow(i);
      if (window != null && window.groupId == windowGroupId) {
        return window.tabId;
      }
    }
    return -1;
  }

  public static boolean isTopWindowFlagged() {
    BrowserWindow window = peekWindow(null, false);
    return (window != null && window.hasFlag(16));
  }

  /*
   * @return Identifier of the top-most window of the given stack
   */
  public static int getWindowIdAt(int index) {
    if (index >= 0 && index < stacks.length) {
      BrowserWindow window = WindowStack.getLastWindow(index);
      if (window != null) {
        return window.groupId;
      }
    }
    return -1;
  }

  /**
   * @return The top-most window of the current stack
   */
  public static BrowserWindow getTopWindow() {
    return peekWindow(null, false);
  }

  /**
   * Releases the pages of all windows of the stack
   *
   * @param index Stack index
   */
  private static void clearStack(int index) {
    Vector stack = stacks[index];
    for (int j = 0; stack != null && j <
        stack.size(); ++j) {
      BrowserWindow window = (BrowserWindow) stack.elementAt(j);
      if (window != null && window.overlayPage != null) {
        window.overlayPage.hide(false);
        if (window.waiting) {
          window.setWaiting(false);
        }
        window.cleanup(true);
      }
      if (window != null && window.page != null) {
        window.page.close();
        if (window.waiting) {
          window.setWaiting(false);
        }
        window.cleanup(true);
      }
    }
  }

}
