/*
 * Builds the browser's popup menus, in either of two forms: a grid of icons or a plain list of
 * text links. handleCommand picks the menu from the intent number. Each builder first calls
 * prepareMenu, directly or through currentSession, addCloseItem or an argument expression.
 * prepareMenu creates a fresh items vector and chooses the layout, setting listMode or showIcons.
 * The add* helpers then queue entries into items. A final flushMenu, or endMenu, lays the queued
 * entries out on the page and sets items to null, so each menu must start again with prepareMenu.
 * The shared state is the items vector together with the offsetX, offsetY and rowWidth layout
 * cursors, which addEntry and flushMenu both read and change.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * User interface abstraction class, handled as a virtual page.
 */
public final class MenuBuilder extends Page {
    /**
     * Stores this instance in menu when it is created, before any menu is built.
     */
    public MenuBuilder() {
        menu = this;
    }

    /**
     * Queues one command entry. The target is the command string for the given intent, with a kind
     * prefix added, and the label is the text resource for header. A disabled command gets an
     * empty target, which flushMenu draws in the dimmed colour and never turns into a link.
     */
    private void addCommand(int command, int header, int type, boolean disabled, int used) {
        // When disabled, the target becomes "" and only a prefix may be added after it, so
        // flushMenu finds an empty title once the prefix is stripped. For example, a disabled type
        // 1 entry becomes just "menu:".
        String data = disabled ? "" : Browser.command(command);
        // Type 1 marks a submenu ("menu:"), type 2 a dialog ("dialog:") and type 3 an overlay
        // ("overlay:"). Type 0, or any other value, leaves the command string bare.
        if (type == 1) {
            data = TextUtils.concat2("menu:", data);
        } else if (type == 2) {
            data = TextUtils.concat2("dialog:", data);
        } else if (type == 3) {
            data = TextUtils.concat2("overlay:", data);
        }
        addEntry(data, Browser.text(header), used);
    }

    /**
     * Appends one entry to items as a target string and a label string. In grid mode it also
     * appends an Integer icon id, so grid entries take three slots. In list mode it first shortens
     * the label until it fits two thirds of the usable width.
     */
    private void addEntry(String target, String title, int used) {
        String truncated;
        if (listMode) {
            truncated = title;
            // Shift binds more loosely than subtraction, so this is 2 * (width - screenMargin) /
            // 3. For example, a width of 240 with a margin of 6 gives 468 / 3 = 156 pixels.
            int maxWidth = (hostWindow.width - Browser.screenMargin << 1) / 3;
            int skip = 0;
            int j = 0;
            // Submenu entries reserve room for the marker arrow that flushMenu draws at the row's
            // right end. j becomes a third of the font height plus 4, then plus 2.
            if (TextUtils.startsWithPrefix(target, "menu:")) {
                skip = (Browser.fontHeight(0, 0) + 4) / 3;
                j = skip + 2;
            } else if (TextUtils.startsWithPrefix(target, "box:")) {
                // Checkbox entries reserve the checkbox width so the label measurement matches
                // where it will be drawn.
                j = Browser.checkboxSize;
            }
            boolean trimmed = false;
            // Reduce to fit if we run out of space.
            while (true) {
                // The measured width includes offsetX, which addCheckItemAt raises while a
                // checkbox label is added, and marginX. An indented label is therefore truncated
                // sooner.
                int textW = Browser.measureText(0, truncated, 0) + j + offsetX + marginX;
                if (textW <= maxWidth) {
                    // rowWidth keeps the widest entry measured so far. In list mode, flushMenu uses
                    // it as the row width for submenu markers and link bounds.
                    rowWidth = Browser.maxInt(rowWidth, textW);
                    break;
                }
                // The first pass drops one character and appends "...". Later passes drop four
                // characters, the old "..." plus one more, and append a new "...". So "Bookmarks"
                // becomes "Bookmark..." and then "Bookmar...", losing one real character per pass.
                truncated = TextUtils.concat2(truncated.substring(0, truncated.length() - ((trimmed ? 1 : 0) * 3 + 1)), "...");
                trimmed = true;
            }
        } else {
            truncated = title;
        }
        // Entries are stored as consecutive slots, never as objects. flushMenu walks the vector
        // with the same stride, so the number of slots each helper appends must stay in step with
        // what flushMenu reads.
        items.addElement(target);
        items.addElement(truncated);
        // showIcons is set only on the grid path of prepareMenu, and only the grid branch of
        // flushMenu reads this third slot.
        if (showIcons) {
            items.addElement(new Integer(used));
        }
    }

    /**
     * Appends the visible plugin commands for the session, followed by one fixed trailing command.
     * Nothing is added unless contextMenu and pluginsEnabled are both on.
     */
    private void addPluginItems(boolean sub, BrowserWindow session) {
        if (!Browser.instance.contextMenu || !Browser.pluginsEnabled) {
            return;
        }
        // pluginItemsOn is set as soon as plugin items are enabled, even if no plugin turns out to be
        // visible.
        pluginItemsOn = true;
        boolean added = false;
        // A separator is inserted once, before the first visible plugin, so a menu with no visible
        // plugins gets no leading separator.
        for (int i = 0; i < Browser.pluginCount; i++) {
            if (Browser.pluginVisible[i]) {
                if (!added) {
                    addSeparator();
                    added = true;
                }
                // Plugin i maps to command id 45056 + i. Its title index comes from the second
                // half of pluginTitles, at offset pluginCount + i. For example, with 3 plugins,
                // plugin 1 uses id 45057 and pluginTitles[4].
                int id = 45056 + i;
                int title = Browser.pluginTitles[Browser.pluginCount + i];
                int state = Browser.pluginState(id, session);
                // State 0 gives a plain item. Any other state gives a checkbox that is ticked only
                // when the state is 1.
                if (state == 0) {
                    addItemById(id, title, 0);
                } else {
                    addCheckItem(state == 1, Browser.command(id), Browser.text(title));
                }
            }
        }
        // Runs whenever plugin items are enabled, even if the loop added nothing. In that case the
        // menu still gets a separator and command 53313.
        addSeparator();
        addItemById(53313, 15, 300);
    }

    private void addCheckItem(boolean checked, String intent, String extras) {
        addCheckItemAt(checked, intent, extras, 0);
    }

    /**
     * Queues a checkbox marker ("box:" plus the intent, then a Boolean) followed by a normal entry
     * for the label. Both layouts of flushMenu treat the marker as applying to the entry that
     * comes right after it.
     */
    private void addCheckItemAt(boolean checked, String intent, String extras, int icon) {
        // The marker takes only two slots, even in grid mode. flushMenu reads the Boolean and
        // skips the icon slot for "box:" targets.
        items.addElement(TextUtils.concat2("box:", intent));
        items.addElement(new Boolean(checked));
        // Moves the cursor right by the checkbox width plus 2 only while the label is measured in
        // addEntry, then moves it back. Later entries are not indented.
        offsetX += Browser.checkboxSize + 2;
        addEntry(intent, extras, icon);
        offsetX -= Browser.checkboxSize + 2;
    }

    /**
     * Starts its own menu and decides whether the first command (45092) is disabled. Only the
     * first matching flag counts, checked in this order: forward, attr2, download, mail, then
     * reload. handleCommand 41480 passes reload = forward and forward = !forward, so exactly one
     * of those two is true there.
     */
    private void addNavigationItems(boolean reload, boolean forward, PathTree attr2, boolean download, boolean mail) throws IOException {
        boolean disabled;
        prepareMenu(false);
        // pos is the selected index of the active session; a negative value means nothing is
        // selected.
        int pos = getActiveSession().selectedIndex();
        if (forward) {
            Page.selectContext(false);
            disabled = !Browser.canSave(Browser.currentEntry().url);
        } else if (attr2 != null) {
            // With a list given, the command stays enabled when the selected entry is editable or
            // the list is read-only.
            disabled = !attr2.isEditable(pos) && !attr2.readOnly;
        } else if (download) {
            // The download case stays enabled while pendingItems is non-empty, even with no
            // selection.
            disabled = pos < 0 && Browser.pendingItems.isEmpty();
        } else if (mail) {
            disabled = Browser.entryIndex(getActiveSession().page.getLink()) < 0;
        } else {
            if (reload) {
                Page.selectContext(true);
                disabled = !Browser.canSave(Browser.editField.text);
            } else {
                disabled = pos < 0;
            }
        }
        // Whatever the context, 45092 is always the first entry, directly under any player entry
        // that prepareMenu added.
        addCommand(45092, 601, 0, disabled, 291);
        addSeparator();
        // Commands 12310 and 12311 appear only for the reload and forward contexts. The other
        // callers (41491, 41492, 41493, 41503) get just 12312 and 12313 after the separator.
        if (reload || forward) {
            addItemById(12310, 602, 292);
            addCheckItemAt(Browser.navigationChecked, Browser.command(12311), Browser.text(390), 293);
            addSeparator();
        }
        addItemById(12312, 603, 294);
        addItemById(12313, 609, 295);
        flushMenu(296);
    }

    /**
     * Queues the image and fit-to-screen toggles and three page commands. It returns true only
     * when enabled is set and the page has a non-empty form action; in that case it has also added
     * the 41490 submenu entry. Callers use the result to decide what follows.
     */
    private boolean addSessionItems(boolean enabled, Page page) {
        addCheckItemAt(page.imagesOn, Browser.command(53446), Browser.text(89), 31);
        addCheckItemAt(page.fitToScreen, Browser.command(53447), Browser.text(13), 32);
        addItemById(45078, 5, 33);
        addItemById(45079, 229, 34);
        addItemById(45077, 45, 35);
        if (!enabled || !TextUtils.isNotEmpty(page.getFormAction())) {
            return false;
        }
        addSeparator();
        addItemFlag(41490, 103, 1, false);
        return true;
    }

    private void buildTransferMenu() throws IOException {
        // prepareMenu runs first, and its session's link is looked up in the entry list. The index
        // is kept in Browser.selectedTransfer, where -1 means no match, and that -1 disables the
        // first and the 53294 commands.
        Browser.selectedTransfer = Browser.entryIndex(prepareMenu(true).page.getLink());
        addCommand(53297, 331, 2, Browser.selectedTransfer == -1, 276);
        addSeparator();
        // Commands 53298 and 53295 are disabled while Downloads.completed is null or empty.
        addCommand(53298, 259, 0, Downloads.completed == null || Downloads.completed.isEmpty(), 277);
        addItemById(53299, 260, 278);
        addSeparator();
        addCommand(53294, 14, 2, Browser.selectedTransfer == -1, 279);
        addCommand(53295, 19, 2, Downloads.completed == null || Downloads.completed.isEmpty(), 280);
        flushMenu(-200000);
    }

    /**
     * Starts a menu with the player entry allowed, then adds the download queue commands, which
     * depend on whether the queue is running and on the state of the current transfer.
     */
    private void buildFileMenu() throws IOException {
        BrowserWindow session = prepareMenu(true);
        boolean status = Downloads.queue.isRunning();
        Transfer dl = Downloads.current();
        // The pause/resume entry appears only while the queue runs and the current transfer is
        // paused, queued or running. A paused transfer shows text 684 with icon 133; otherwise
        // text 695 with icon 132.
        if (status && dl != null && (dl.isPaused() || dl.isQueued() || dl.isRunning())) {
            addCommand(53291, dl.isPaused() ? 684 : 695, 0, !status, dl.isPaused() ? 133 : 132);
        }
        addCommand(53301, 697, 0, Downloads.count() == 0, 134);
        // Commands 53300 and 53303 are offered only for an active transfer that is not paused.
        if (status && dl != null && !dl.isPaused()) {
            addItemById(53300, 686, 135);
        }
        addSeparator();
        if (status && dl != null && !dl.isPaused()) {
            addItemById(53303, 703, 136);
            addSeparator();
        }
        addCommand(53296, 331, 2, !status, 137);
        addSeparator();
        addCommand(53292, 14, 2, !status, 138);
        addCommand(53293, 19, 2, Downloads.failed == null || Downloads.failed.isEmpty(), 139);
        addSeparator();
        addItemById(53317, 235, 140);
        addPluginItems(false, session);
        flushMenu(-200000);
    }

    /**
     * Builds the context menu for the parent window's page. The page link prefix (bookmark:,
     * template:, speeddial:, search:) or the page kind 12358 decides which set of entries to use.
     * A parent with no content gets only the tab items.
     */
    private void buildBookmarkMenu() throws IOException {
        prepareMenu(false);
        Page page = hostWindow.parent.page;
        String href = page.getLink();
        // index is the parent window's selection; -1 disables most entries in the branches below.
        int index = hostWindow.parent.selectedIndex();
        if (hostWindow.parent.hasContent()) {
            if (TextUtils.startsWithPrefix(href, "bookmark:")) {
                // Edit (101) also needs the selected entry to be editable and the list writable.
                // Delete (8203) only needs it to be editable.
                addItemFlag(101, 15, 2, index == -1 || !Browser.currentList.isEditable(index) || Browser.currentList.readOnly);
                addItemFlag(8203, 14, 2, index == -1 || !Browser.currentList.isEditable(index));
                addSeparator();
                addItemFlag(41729, 230, 1, index == -1);
                addOptionalItems();
            } else if (TextUtils.startsWithPrefix(href, "template:")) {
                addItemFlag(12341, 15, 2, index == -1 || Browser.currentList.readOnly);
                addItemFlag(8203, 14, 2, index == -1);
                addOptionalItems();
            } else if (TextUtils.startsWithPrefix(href, "speeddial:")) {
                addItemFlag(52, 15, 2, index == -1);
                // The first nine speed dial slots use text 19 and the rest use 14. For slots 0 to
                // 8 the command is disabled when the slot is unset. For example, index 3 with an
                // unset slot is disabled, while index 12 stays enabled.
                addItemFlag(50, index < 9 ? 19 : 14, 2, index == -1 || (Browser.isUnset(Browser.entryAt(Browser.speedDials, index)) && index < 9));
                addSeparator();
                addItemById(53414, 706, 0);
                addSeparator();
                addCommand(53436, 258, 0, index == -1 || Browser.isUnset(Browser.entryAt(Browser.speedDials, index)), 303);
                addOptionalItems();
            } else if (TextUtils.startsWithPrefix(href, "search:")) {
                addItemFlag(45, 15, 2, index < 0);
                addItemFlag(43, 14, 2, index < 0);
                addSearchItem(0, index);
                addOptionalItems();
            } else if (page.kind == 12358) {
                addItemFlag(41493, 529, 1, CacheManager.instance.getEntries().isEmpty());
                addSeparator();
                addItemFlag(8206, 14, 2, index < 0);
                addSeparator();
                addItemById(12375, 961, 0);
                addSeparator();
                addItemFlag(41489, 244, 1, CacheManager.instance.getEntries().isEmpty());
                addOptionalItems();
            } else {
                // On an ordinary page, added2 records whether form items were queued. A non-null
                // link also sets it, so the 41229 submenu entry replaces the inline session
                // commands in either case.
                boolean added2 = addSessionItems(true, page);
                addSeparator();
                if (href != null) {
                    addItemFlag(41230, 95, 1, false);
                    addSeparator();
                    added2 = true;
                }
                if (added2) {
                    addItemFlag(41229, 231, 1, false);
                } else {
                    addSessionMenu(page);
                }
                addPluginItems(false, hostWindow.parent);
            }
        } else {
            addTabItems();
        }
        flushMenu(-200000);
    }

    /**
     * Adds one checkbox per input mode that the availableModes bit mask allows. Bit 1 maps to mode
     * 0, 2 to mode 1, 4 to mode 2, 8 to mode 3 and 16 to mode 4, and a box is ticked when it
     * matches inputMode. For example, availableModes 5 yields only the mode 0 and mode 2 boxes.
     */
    private void buildHistoryMenu() throws IOException {
        prepareMenu(false);
        if ((Browser.availableModes & 1) != 0) {
            addCheckItemAt(Browser.inputMode == 0, Browser.command(12362), Browser.text(939), 259);
        }
        if ((Browser.availableModes & 2) != 0) {
            addCheckItemAt(Browser.inputMode == 1, Browser.command(12363), Browser.text(940), 260);
        }
        if ((Browser.availableModes & 4) != 0) {
            addCheckItemAt(Browser.inputMode == 2, Browser.command(12364), Browser.text(941), 261);
        }
        if ((Browser.availableModes & 8) != 0) {
            addCheckItemAt(Browser.inputMode == 3, Browser.command(12365), Browser.text(942), 262);
        }
        if ((Browser.availableModes & 16) != 0) {
            addCheckItemAt(Browser.inputMode == 4, Browser.command(12366), Browser.text(943), 263);
        }
        flushMenu(264);
    }

    private void buildWindowMenu() throws IOException {
        prepareMenu(false);
        int max = hostWindow.width;
        StringBuffer ref = new StringBuffer(32);
        // The do-while always appends at least one "w" and stops once the run is as wide as the
        // window. For example, a 12-pixel "w" and a 240-pixel window stop at 20 characters, so cut
        // is 20.
        do {
            ref.append("w");
        } while (Browser.measureText(0, ref.toString(), 0) < max);
        int cut = ref.length();
        int start = 0;
        int end = Browser.closedTabs.size();
        int inc = 1;
        // When listOrder is 1 the loop runs from the last index down to 0. The target still
        // carries the real closedTabs index, so the order shown does not change which tab a link
        // refers to.
        if (Browser.listOrder == 1) {
            inc = -1;
            start = Browser.closedTabs.size() - 1;
            end = -1;
        }
        for (int i = start; i != end; i += inc) {
            Object[] entry = (Object[]) Browser.closedTabs.elementAt(i);
            // Null slots in closedTabs are skipped. A missing window record or a null name shows
            // "-" instead.
            if (entry != null) {
                String name;
                Object[] window = (Object[]) entry[1];
                if (window != null && (name = (String) window[1]) != null) {
                    name = TextUtils.shortenString(name, cut);
                } else {
                    name = "-";
                }
                addEntry(TextUtils.concat2("scw://", Integer.toString(i)), name, 0);
            }
        }
        flushMenu(-200000);
    }

    /**
     * Builds the selection menu, gating its entries on the keys "l", "r" and "y" in the parent
     * page's attribute string.
     */
    private void buildSelectionMenu() throws IOException {
        prepareMenu(false);
        String rel = hostWindow.parent.page.attributes;
        addItemById(53439, 11, 210);
        if (Browser.attribute(rel, "l") != null) {
            addItemById(53440, 194, 211);
        }
        addSeparator();
        addItemById(53441, 12, 212);
        if (Browser.attribute(rel, "l") != null) {
            addItemById(53442, 198, 213);
        }
        // Command 53443 also requires a platform other than 4.
        if (Browser.attribute(rel, "r") != null && Browser.platform != 4) {
            addSeparator();
            addItemById(53443, 423, 214);
        }
        // Command 53444 appears only when the "y" attribute is absent.
        if (Browser.attribute(rel, "y") == null) {
            addSeparator();
            addItemById(53444, 1, 215);
        }
        flushMenu(-200000);
    }

    /**
     * Does not call prepareMenu, so the caller must have started the menu already (41231 and 41483
     * call currentSession first).
     */
    private void buildTabMenu() {
        addItemById(17469, 91, 120);
        addCommonItems();
        addSeparator();
        if (!Browser.restricted) {
            addItemById(17468, 246, 121);
        }
    }

    /**
     * Calls prepareMenu(true), so it starts a new menu and must come before any other entry. The
     * close command is added only when the active session is closable.
     */
    private void addCloseItem() {
        BrowserWindow session = prepareMenu(true);
        if (session.closable) {
            addItemById(8194, 255, 297);
            addSeparator();
        }
    }

    private int currentIndex() {
        return getActiveSession().selectedIndex();
    }

    /**
     * Adds the tab commands for the active session. Nothing is added if the page is missing or
     * empty or tabs are off. A session that has content gets only command 53390.
     */
    private void addTabItems() {
        BrowserWindow session = getActiveSession();
        if (session.page == null || session.page.isEmptyPage() || !Browser.tabsEnabled) {
            return;
        }
        if (session.hasContent()) {
            addItemById(53390, 281, 305);
            return;
        }
        // Command 53376 is disabled when the session is first, and 53377 below is disabled when it
        // is not, so exactly one of the two is enabled.
        addCommand(53376, 206, 0, session.isFirst(), 306);
        boolean empty = session.page.links == null || session.page.links.isEmpty();
        addCommand(53378, 208, 0, empty, 307);
        addSeparator();
        // The 53400 item and the 41496 submenu are offered only when the page has links and no
        // window with flag 16 exists in the current stack.
        if (!empty && WindowStack.findWindowWithFlag(16, WindowStack.currentIndex) == null) {
            addItemById(53400, 47, 308);
            addCommand(41496, 548, 1, false, 309);
            addSeparator();
        }
        addCommand(53377, 207, 0, !session.isFirst(), 310);
        addCommand(53382, 1, 0, !session.canClose(), 311);
    }

    /**
     * Adds the page commands for the current entry's normalized URL. Most of them are disabled
     * when that address does not exist, and it relies on the caller having prepared the menu.
     */
    private void buildPageMenu() {
        String origin = Browser.normalizeUrl(Browser.currentEntry().url);
        boolean mark = Browser.exists(origin);
        addCommand(12292, 404, 0, !mark, 174);
        addCommand(12293, 405, 0, !mark, 175);
        addCommand(12294, 406, 0, !mark, 176);
        addCommand(12295, 407, 0, !mark, 177);
        addSeparator();
        addCommand(12297, 408, 0, !Browser.canSave(origin), 178);
        // Command 12298 is enabled only when the address exists and ends in ".obml" or ".omc".
        addCommand(12298, 409, 0, !mark || (!origin.endsWith(".obml") && !origin.endsWith(".omc")), 179);
        // Command 45072 is hidden on platform 4 and in restricted mode.
        if (Browser.platform != 4 && !Browser.restricted) {
            addCommand(45072, 410, 0, !mark, 180);
        }
    }

    /**
     * Adds the two form commands only when the edit field belongs to a form with a non-empty
     * action. A null field or form adds nothing.
     */
    private void addLinkItems() {
        if (Browser.editField == null || Browser.editField.form == null || !TextUtils.isNotEmpty(Browser.editField.form.action)) {
            return;
        }
        addSeparator();
        addItemById(53363, 792, 0);
        addItemById(53445, 19, 0);
    }

    /**
     * The first four commands are always added. The separator and 53467 follow only when the
     * active session has a page with a link.
     */
    private void addCommonItems() {
        addItemById(53401, 248, 53);
        addItemById(53402, 530, 54);
        addItemById(53347, 974, 55);
        addItemById(53348, 975, 56);
        BrowserWindow session = getActiveSession();
        if (session == null || session.page == null || session.page.getLink() == null) {
            return;
        }
        addSeparator();
        addItemById(53467, 47, 308);
    }

    private void addOptionalItems() {
        if (Browser.tabsEnabled) {
            addSeparator();
            addTabItems();
        }
    }

    /**
     * Starts a menu without the player entry and returns the active session. Most cases call it
     * only for its side effect.
     */
    private BrowserWindow currentSession() {
        return prepareMenu(false);
    }

    /**
     * A separator is an "hline:" target with an empty label and icon -200000. In grid mode it
     * starts a new row, and in list mode it draws a rule.
     */
    private void addSeparator() {
        addEntry("hline:", "", -200000);
    }

    /**
     * Flushes with icon -200000, which is outside the 0 to 334 range of custom icons, so any back
     * entry falls back to its looked-up icon.
     */
    private void endMenu() throws IOException {
        flushMenu(-200000);
    }

    private void buildSettingsMenu() throws IOException {
        prepareMenu(false);
        addItemById(12352, 17, 317);
        addSeparator();
        addItemById(12353, 259, 318);
        addCheckItemAt(Browser.settingsChecked, Browser.command(12359), Browser.text(304), 319);
        addItemById(12354, 260, 320);
        addSeparator();
        addItemById(12355, 262, 321);
        flushMenu(-200000);
    }

    private void buildListMenu() throws IOException {
        prepareMenu(false);
        addItemById(12334, 251, 219);
        addItemById(12335, 252, 220);
        flushMenu(221);
    }

    /**
     * prepareMenu runs while the first call's arguments are evaluated, before addCommand queues
     * anything. items therefore exists by the time the entry is added. The first command is
     * disabled unless the session is editable.
     */
    private void buildDirectoryMenu() throws IOException {
        addCommand(12330, 233, 0, !prepareMenu(false).editable, 216);
        addItemById(12331, 259, 217);
        addSeparator();
        addCommand(41485, 15, 1, false, 218);
        addSeparator();
        addCommand(12332, 605, 2, false, 222);
        addSeparator();
        addItemById(12333, 633, 223);
        flushMenu(-200000);
    }

    /**
     * Builds the text editor menu from the window with flag 16 in the current stack. Without such
     * a window or its editor, it flushes an empty menu with icon 257.
     */
    private void buildNetworkMenu() throws IOException {
        prepareMenu(false);
        BrowserWindow tab = WindowStack.findWindowWithFlag(16, WindowStack.currentIndex);
        if (tab == null || tab.editor == null) {
            flushMenu(257);
            return;
        }
        // Command 53376 needs an active editor that is not selecting, and 53377 below needs one
        // that is selecting. 53408 and 53378 need a range selection.
        addCommand(53376, 206, 0, tab.editor.isSelecting() || !tab.editor.isActive(), 247);
        addCommand(53408, 291, 0, !tab.editor.hasRangeSelection(), 248);
        addCommand(53378, 208, 0, !tab.editor.hasRangeSelection(), 249);
        addCommand(53379, 820, 0, !tab.editor.isActive(), 250);
        // Command 53380 is enabled only when the editor accepts the current clipboard text.
        addCommand(53380, 209, 0, !tab.editor.canInsert(InputBox.clipboardText), 251);
        addSeparator();
        addCommand(53377, 207, 0, !tab.editor.isSelecting(), 252);
        if (Browser.queueEnabled && InputBox.hasPending()) {
            addSeparator();
            addItemById(53404, 553, 253);
        }
        if (Browser.sharingEnabled && tab.editor.inputBox != null && Network.isAvailable()) {
            addSeparator();
            addCommand(53430, 998, 0, false, 254);
        }
        // Command 53421 appears only for input type 9 when the flag 1 window's page kind is -1.
        if (tab.editor.getInputType() == 9 && WindowStack.findWindowWithFlag(1, WindowStack.currentIndex).page.kind == -1) {
            addSeparator();
            addItemById(53421, 106, 255);
        }
        addSeparator();
        addCommand(53460, 518, 0, tab.editor.isLocked() || !tab.editor.isActive(), 333);
        addCommand(53461, 517, 0, tab.editor.isLocked() || !tab.editor.isActive(), 334);
        addSeparator();
        addCommand(53381, 19, 0, !tab.editor.isActive(), 256);
        flushMenu(257);
    }

    private void buildRecentMenu() throws IOException {
        prepareMenu(true);
        addItemById(17464, 245, 118);
        addCommand(41483, 548, 1, false, 119);
        addItemById(17459, 420, 123);
        addSeparator();
        addCommand(41484, 555, 1, false, 124);
        addSeparator();
        addItemById(45068, 683, 6);
        flushMenu(-200000);
    }

    private void buildAboutMenu() throws IOException {
        prepareMenu(false);
        addCommand(17467, 708, 0, Downloads.completed == null || Downloads.completed.isEmpty() || Downloads.busy, 128);
        addCommand(53304, 705, 0, Downloads.completed == null || Downloads.completed.isEmpty() || Downloads.busy, 129);
        flushMenu(130);
    }

    private void buildDebugMenu() throws IOException {
        prepareMenu(false);
        addItemById(17465, 706, 125);
        addItemById(53305, 878, 125);
        addSeparator();
        addItemById(17466, 707, 126);
        addSeparator();
        addCommand(41731, 245, 1, Downloads.completed == null || Downloads.completed.isEmpty() || Downloads.busy, 127);
        flushMenu(131);
    }

    /**
     * Queues a plain command that is never disabled, with the command string and text resource for
     * the given ids.
     */
    private void addItemById(int intent, int extras, int icon) {
        addEntry(Browser.command(intent), Browser.text(extras), icon);
    }

    /**
     * Same as addCommand with no icon (-200000). In grid mode it therefore falls back to the
     * looked-up icon.
     */
    private void addItemFlag(int intent, int extras, int type, boolean flag) {
        addCommand(intent, extras, type, flag, -200000);
    }

    /**
     * Adds page commands 45101 and 45102, which need a non-empty page, and 45097, which needs a
     * page that is not read-only. The tab items follow only when tabs are on and the page is not
     * empty.
     */
    private void addSessionMenu(Page page) {
        addCommand(45101, 251, 0, page.isEmptyPage(), 65);
        addCommand(45102, 252, 0, page.isEmptyPage(), 66);
        addCommand(45097, 253, 0, page.isReadOnly(), 67);
        if (!Browser.tabsEnabled || page.isEmptyPage()) {
            return;
        }
        addSeparator();
        addTabItems();
    }

    /**
     * Adds command 53436 after a separator, disabled when index is negative. Nothing is added
     * while hideSearch is set. The extras argument is not read.
     */
    private void addSearchItem(int extras, int index) {
        if (Browser.hideSearch) {
            return;
        }
        addSeparator();
        addCommand(53436, 258, 0, index < 0, 303);
    }

    /**
     * Relies on the caller having prepared the menu and on Browser.editField being non-null.
     * Commands 53353, 53356 and 537 are disabled when index is -1.
     */
    private void buildEditMenu(int index) {
        addCommand(53353, 588, 0, index == -1, 141);
        addCommand(53354, 567, 0, !Browser.editField.isEditable(), 142);
        addSeparator();
        addItemById(53355, 217, 143);
        addCommand(53356, 15, 0, index == -1, 144);
        addCommand(537, 14, 2, index == -1, 145);
    }

    /**
     * Ensure all queued items are added to the page.
     * 
     * @param icon icon of the back entry shown for nested menus
     * @throws IOException when items could not be written
     */
    private void flushMenu(int icon) throws IOException {
        // Grid layout. The entries are laid out as icon cells, row by row, and each entry is read
        // as a target, label and icon triple.
        if (!listMode) {
            // In a nested menu, meaning the parent window has flag 2, a back entry (command 81)
            // goes last, using the icon passed in.
            if (hostWindow.parent != null && hostWindow.parent.hasFlag(2)) {
                addSeparator();
                addItemById(81, 4, icon);
            }
            offsetY += 2;
            int offX = offsetX;
            int offY = offsetY;
            // focusMode is -1 when focusStyle is -1, and 0 for any other style.
            int focusMode = Browser.focusStyle == -1 ? -1 : 0;
            int cellW = Browser.cellWidth;
            int maxCellW = Browser.maxCellWidth;
            int iconW = Browser.iconWidth;
            int iconH = Browser.iconHeight;
            int columns;
            // Columns start at 3 for compact layouts and 10 otherwise, and drop until the row
            // fits. For example, cell width 44 and width 240 stop at 5 columns, since 5 * 44 + 4
            // = 224.
            for (columns = Browser.compactLayout ? 3 : 10; cellW * columns + 4 > hostWindow.width; columns--) {
            }
            int margin;
            // Widen the cells while the grid leaves a wide side margin.
            while (true) {
                // With 5 columns, icon width 40 (cell 44), max cell 48 and width 240, the margin
                // goes 10, 7, 5, 2. The loop stops with cell width 47.
                margin = hostWindow.width - cellW * columns >> 1;
                if (margin <= 2 || cellW >= maxCellW) {
                    break;
                }
                iconW++;
                cellW = iconW + 4;
            }
            // Each row is the icon height plus 4 pixels.
            int rowH = iconH + 4;
            boolean checked = false;
            int row = 0;
            int column = 0;
            int j = 0;
            // j advances by two or three slots per entry, in step with how addEntry and
            // addCheckItemAt filled the vector.
            while (j < items.size()) {
                String target = (String) items.elementAt(j++);
                Object label = items.elementAt(j++);
                // A "box:" marker only sets checked for the next cell; it is not drawn as a cell
                // of its own.
                if (TextUtils.startsWithPrefix(target, "box:")) {
                    checked = ((Boolean) label).booleanValue();
                    continue;
                }
                // Separators also carry an Integer here, since addEntry added one in grid mode, so
                // the slot is read before the "hline:" test.
                int image = ((Integer) items.elementAt(j++)).intValue();
                if (TextUtils.startsWithPrefix(target, "hline:")) {
                    // In the normal layout, a separator closes a partly filled row so the next
                    // group starts at column 0. An empty row is left as is, and compact layouts
                    // ignore separators.
                    if (column != 0 && !Browser.compactLayout) {
                        row++;
                        column = 0;
                    }
                    continue;
                }
                // Submenu cells always get the built-in icon -87. Other cells use the negated icon
                // index looked up from their bare command.
                boolean submenu = TextUtils.startsWithPrefix(target, "menu:");
                String title;
                int itemIcon;
                if (submenu) {
                    title = Browser.stripPrefix(target);
                    itemIcon = -87;
                } else {
                    // Skip prefix if found.
                    if (TextUtils.startsWithPrefix(target, "dialog:") || TextUtils.startsWithPrefix(target, "overlay:")) {
                        title = Browser.stripPrefix(target);
                    } else {
                        title = target;
                    }
                    itemIcon = -Browser.iconIndex(Browser.lookup(title));
                }
                // A custom icon replaces the default only when customIcons is on and the icon id
                // lies in 0 to 334. -200000 and other negative ids keep the default.
                int iconId = image >= 0 && image < 335 && Browser.customIcons ? Browser.iconFor(image) : itemIcon;
                int color;
                boolean spacer;
                // An empty title, from a disabled command, is drawn in palette colour 43 as a
                // spacer. Its target is cleared so the cell links nowhere.
                if (title.length() == 0) {
                    color = UiPainter.palette[43];
                    spacer = true;
                    target = "";
                } else {
                    color = UiPainter.palette[42];
                    spacer = false;
                }
                // The cell origin is offX + margin + column * cellW and offY + 2 + row * rowH. For
                // example, with margin 2, cell width 47 and row height 44, column 2 of row 1 sits
                // at offX + 96 and offY + 46.
                drawKeyLabel(null, target, (String) label, iconId, offX + margin + column * cellW, offY + 2 + row * rowH, iconW, iconH, focusMode, 4, color, UiPainter.palette[79], -105, checked, spacer, 1, false, true, submenu);
                keyCode = 0;
                column++;
                // After the last column, newRow is called and placement wraps to column 0 of the
                // next row.
                if (column >= columns) {
                    newRow();
                    column = 0;
                    row++;
                }
                // The checkbox state applies to one cell only and is reset after each drawn entry.
                checked = false;
            }
            // The vertical cursor goes back to startY once the grid is drawn.
            offsetY = startY;
            // A compact grid reports the full window width. Otherwise rowWidth gains the left
            // offset, the margin and 2 pixels.
            rowWidth = Browser.compactLayout ? hostWindow.width : rowWidth + offX + margin + 2;
        } else {
            // List layout. Each entry takes one row of stride pixels, with text labels, link
            // areas, checkboxes and separators.
            int fontH = Browser.fontHeight(0, 0);
            Image image2 = loadIcon(-39, 0, 0, -1);
            int imageH = image2 != null ? image2.getHeight() : 0;
            // stride is the larger of the icon height and the font height, plus 4. fontSize is the
            // leftover gap when neither large fonts nor touch are on. For example, a 16-pixel font
            // and a 12-pixel icon give stride 20 and fontSize 4, so text sits 2 pixels below the
            // row top.
            int stride = Browser.maxInt(imageH, fontH) + 4;
            int fontSize = (!Browser.largeFont && !Browser.touchEnabled) ? stride - fontH : Browser.checkboxSize;
            boolean hasCheckBoxes = false;
            boolean indented = false;
            boolean afterBox = false;
            int i4 = 0;
            while (i4 < items.size()) {
                String tag2 = (String) items.elementAt(i4++);
                Object tag3 = items.elementAt(i4++);
                if (indented) {
                    indented = false;
                    offsetX -= imageH + 1;
                }
                // The entry right after a checkbox keeps the current offsetX instead of going back
                // to startX, so its label sits beside the box. indented then undoes the 1 + imageH
                // shift on the following entry.
                if (afterBox) {
                    indented = true;
                    hasCheckBoxes = true;
                    afterBox = false;
                } else {
                    offsetX = startX;
                }
                if (TextUtils.startsWithPrefix(tag2, "box:")) {
                    // The box is centred vertically in the row, and the cursor then moves back up
                    // by a full stride. The loop's closing += stride cancels that, so the label
                    // shares the box's row. For example, with stride 20 and icon height 12, the
                    // cursor goes +4, then -24, then +20, ending where it started.
                    int yCenter = (stride - imageH) >> 1;
                    offsetY += yCenter;
                    drawCheckBox(tag2, "on", ((Boolean) tag3).booleanValue() ? 2 : 0, 0, false, true);
                    offsetY -= yCenter + stride;
                    afterBox = true;
                } else if (TextUtils.startsWithPrefix(tag2, "hline:")) {
                    // Subtracting stride cancels the loop's += stride, so a separator only takes
                    // the space that drawSeparator itself uses.
                    drawSeparator(false);
                    offsetY -= stride;
                } else {
                    String title2;
                    boolean spacerOnly;
                    int col;
                    if (TextUtils.startsWithPrefix(tag2, "menu:")) {
                        title2 = Browser.stripPrefix(tag2);
                    } else {
                        title2 = tag2;
                    }
                    // Both the bare title and the title with one more prefix stripped are tested.
                    // A disabled entry, whether "" or a bare "menu:", is dimmed and gets no link.
                    if (title2.length() == 0 || Browser.stripPrefix(title2).length() == 0) {
                        col = UiPainter.palette[43];
                        spacerOnly = true;
                    } else {
                        col = UiPainter.palette[42];
                        spacerOnly = false;
                    }
                    drawText((String) tag3, 0, col, offsetX, (fontSize >> 1) + offsetY);
                    // Submenus get a marker at the right edge of rowWidth, lowered by half of
                    // fontSize to line up with the text.
                    if (TextUtils.startsWithPrefix(tag2, "menu:")) {
                        offsetY += fontSize >> 1;
                        drawMarker(rowWidth, fontH, 1, 0xff000000 | col);
                        offsetY -= fontSize >> 1;
                    }
                    // Only enabled entries become links. Each link covers the row from x = 1
                    // across rowWidth - 2 pixels and one stride high.
                    if (!spacerOnly) {
                        beginLink(76, (String) tag3, tag2, false);
                        setLinkBounds(1, offsetY, rowWidth - 2, stride);
                        endLink();
                    }
                }
                offsetY += stride;
            }
            // Trailing space is removed at the end: a whole stride if any checkbox was drawn,
            // otherwise just fontSize.
            if (hasCheckBoxes) {
                offsetY -= stride;
            } else {
                offsetY -= fontSize;
            }
        }
        // Clearing items ends the menu. Any further add call needs a new prepareMenu first.
        items = null;
    }

    /**
     * Whole-page actions for URL or form.
     * 
     * @param form whether the menu is built for the page's form address
     * @throws IOException when items could not be written
     */
    private void buildPageActions(boolean form) throws IOException {
        String link;
        BrowserWindow view = prepareMenu(false);
        // The non-form menu copies the page's style, alignment and highlighting, so its entries
        // are drawn like the page they act on.
        if (!form) {
            link = view.page.getLink();
            applyStyle(view.page.style);
            alignment = view.page.alignment;
            highlighted = view.page.highlighted;
            addEntry(link, Browser.text(91), 50);
            addEntry(TextUtils.concat2("timg:", link), Browser.text(view.showingImages ? 93 : 92), 51);
            if (!Browser.restricted) {
                addItemById(45072, 246, 52);
            }
            addCommonItems();
        } else {
            link = view.page.getFormAction();
            addEntry(link, Browser.text(91), 41);
            // The form variant stores the form action in Browser.formAddress while it builds the
            // menu.
            Browser.formAddress = link;
            addItemById(53388, 248, 42);
            addItemById(53389, 530, 43);
        }
        addSeparator();
        // Each pair of ids picks the form or the page variant of the same command, with separate
        // icons.
        addItemById(form ? 12372 : 45066, 245, form ? 44 : 57);
        addItemById(form ? 53373 : 45067, 556, form ? 45 : 58);
        addSeparator();
        addItemById(form ? 53374 : 45076, 256, form ? 46 : 59);
        if (Browser.tabsEnabled) {
            addItemById(form ? 53375 : 45104, 247, 60);
        }
        if (!form) {
            addSeparator();
            addItemById(45129, 250, 61);
        }
        addSeparator();
        // Ends with an overlay entry, 12371 for a form or 37 for a page.
        addCommand(form ? 12371 : 37, 94, 3, false, form ? 47 : 62);
        if (Browser.instance.contextMenu && Browser.tabsEnabled && !view.page.isEmptyPage()) {
            addSeparator();
            addTabItems();
        }
        // Plugin items are left out of nested menus, meaning those whose parent has flag 2.
        if (hostWindow.parent == null || !hostWindow.parent.hasFlag(2)) {
            addPluginItems(false, view);
        }
        flushMenu(form ? 48 : 63);
    }

    /**
     * Adds the URL commands for either the edit field text (forward) or the current entry's URL.
     * The menu must already be prepared.
     */
    private void buildUrlMenu(boolean forward) {
        String href;
        if (forward) {
            href = Browser.editField.text;
        } else {
            href = Browser.currentEntry().url;
        }
        href = Browser.normalizeUrl(TextUtils.nullToEmpty(href));
        // free means a non-forward entry with an empty title. Such an entry gets only command
        // 12307.
        boolean free = !forward && Browser.currentEntry().getTitle().length() == 0;
        boolean savable = Browser.canSave(href);
        // blocked needs both an address that cannot be saved and a missing capability:
        // uploadEnabled for forward, writable otherwise.
        boolean blocked = !savable && (forward ? !Browser.uploadEnabled : !Browser.writable);
        if (!free) {
            if (forward) {
                addCommand(53358, 245, 0, blocked || Browser.offline, 153);
            } else {
                if (Browser.instance.contextMenu && (Browser.sourceType() == 5 || Browser.sourceType() == 4)) {
                    addItemById(12288, 394, 0);
                    addSeparator();
                }
                addCommand(12300, 258, 0, blocked, 183);
                addCommand(12301, 247, 0, Browser.platform == 4 || blocked, 184);
            }
            if (!Browser.instance.contextMenu) {
                // In forward mode, 12302 is disabled when the field is not editable or has no
                // owner. Otherwise it is disabled on platform 1.
                addCommand(12302, 257, 0, forward ? !Browser.editField.isEditable() || Browser.editField.owner == null : Browser.platform == 1, forward ? 154 : 185);
            }
            if (!forward && !Browser.instance.contextMenu) {
                addItemById(12303, 378, 186);
            }
            addCommand(forward ? 538 : 530, 14, 0, blocked, forward ? 155 : 187);
            addCommand(12305, 380, 0, !savable, forward ? 156 : 188);
        }
        addCommand(12307, 331, 0, blocked, forward ? 157 : 189);
        if (!free && !forward) {
            if (!Browser.instance.contextMenu) {
                addSeparator();
                addCommand(41732, 628, 1, !savable, 190);
            }
            if (Browser.editField != null && Browser.editField.isEditable()) {
                addSeparator();
                addCommand(53359, 566, 0, blocked || Browser.offline, 194);
            }
        }
    }

    /**
     * Initialize the menu builder, allowing addition of items.
     * 
     * @param showPlayer whether to add the player entry when a player is present
     * @return the active tab view
     */
    private BrowserWindow prepareMenu(boolean showPlayer) {
        // Resets the layout and the entry list for a new menu. Every builder must call this before
        // its first add, since flushMenu sets items to null.
        layoutType = 1;
        spacing = 10;
        focusable = true;
        offsetY = 1;
        items = new Vector();
        // single is true when there is no nested parent, or when the nested parent's page itself
        // shows icons.
        boolean multi = hostWindow.parent != null && hostWindow.parent.hasFlag(2) && hostWindow.parent.page.showIcons;
        boolean single = hostWindow.parent == null || !hostWindow.parent.hasFlag(2) || multi;
        // Grid menus are used only outside context menus, when gridMenus is on and single holds.
        // Every other menu uses the list layout.
        if (!Browser.instance.contextMenu && Browser.gridMenus && single) {
            showIcons = true;
        } else {
            listMode = true;
        }
        // When asked, and only while a player exists, a player submenu (41486) and a separator go
        // first.
        if (showPlayer && Browser.player != null) {
            addCommand(41486, 408, 1, false, 312);
            addSeparator();
        }
        return getActiveSession();
    }

    /**
     * Locates and returns the current active session.
     * 
     * @return active tab view
     */
    @Override
    final BrowserWindow getActiveSession() {
        // Climbs parent links past every window with flag 2 and returns the first window without
        // it. A menu opened from a menu therefore still acts on the underlying session.
        BrowserWindow manager = hostWindow;
        while (manager.hasFlag(2)) {
            manager = manager.parent;
        }
        return manager;
    }

    /**
     * Process the command internally.
     * 
     * @param intent the requested action
     * @param view the activated session
     * @param index the selected index
     * @throws IOException when action fails
     */
    @Override
    public final void handleCommand(int intent, BrowserWindow view, int index, boolean forward, PathTree format) throws IOException {
        // Intents without a case build nothing. Several cases queue submenu entries, such as 41472
        // to 41476, whose own intents are handled by later cases.
        switch (intent) {
            case 41216:
                prepareMenu(true);
                // A parent with content gets five submenus and an overlay. Otherwise only the tab
                // items are added.
                if (hostWindow.parent.hasContent()) {
                    addCommand(41472, 599, 1, false, 0);
                    addCommand(41474, 220, 1, false, 10);
                    addCommand(41475, 221, 1, false, 28);
                    addCommand(41476, 222, 1, false, 39);
                    addCommand(41473, 36, 1, false, 74);
                    addSeparator();
                    if (Browser.homeMode == 3) {
                        addItemById(45116, 238, 90);
                    }
                    addCommand(522, 10, 3, false, 91);
                } else {
                    addTabItems();
                }
                endMenu();
                break;
            case 41217:
                prepareMenu(true);
                int index2 = currentIndex();
                boolean allowFile = true;
                if (format != null) {
                    if (format.closable) {
                        addItemById(8194, 255, 297);
                        addSeparator();
                    }
                    // allowFile stays true without a list. With one, it is true when the selection
                    // is editable or the list is read-only.
                    allowFile = format.isEditable(index2) || format.readOnly;
                    addCommand(45075, 44, 0, !allowFile, 92);
                    // Command 45076 is disabled while the last query is empty or blank.
                    addCommand(45076, 256, 0, Browser.lastQuery.length() == 0 || TextUtils.isBlank(Browser.lastQuery), 93);
                    addCommand(8193, 257, 2, !allowFile, 94);
                    addSeparator();
                    addCommand(41491, 529, 1, false, 290);
                }
                addSeparator();
                addCommand(41477, 36, 1, !allowFile, 95);
                addCommand(41487, 568, 1, false, 101);
                if (Browser.extraEnabled) {
                    addSeparator();
                    addItemById(12333, 633, 114);
                }
                endMenu();
                break;
            case 41218:
                prepareMenu(true);
                // forward chooses between the edit field context and the current entry context for
                // the rest of this menu.
                Page.selectContext(forward);
                String address2 = Browser.currentEntry().getTitle();
                if (!forward) {
                    if (Browser.sourceType() == 5 || Browser.sourceType() == 4) {
                        addItemById(12288, 394, 206);
                        addSeparator();
                    }
                    int tag;
                    int tag2;
                    // The entry type chooses which text and icon command 12289 uses. Type 3 also
                    // adds two extra commands first.
                    switch (Browser.currentEntry().getType()) {
                        case 1:
                        case 5:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 17:
                        case 21:
                        case 23:
                        case 31:
                            tag = 395;
                            tag2 = 169;
                            break;
                        case 3:
                            addItemById(12290, 397, 207);
                            addItemById(12291, 185, 208);
                            tag = 396;
                            tag2 = 209;
                            break;
                        case 4:
                            tag = 398;
                            tag2 = 172;
                            break;
                        case 6:
                        case 8:
                        case 10:
                        case 14:
                        case 16:
                        case 18:
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 29:
                        case 30:
                            tag = 401;
                            tag2 = 172;
                            break;
                        case 9:
                            // Type 9 gets its own text only when the active window's document has
                            // a form with an action. Otherwise it falls through to default.
                            if (Browser.document(Browser.instance.activeWindow.groupId).form != null && Browser.document(Browser.instance.activeWindow.groupId).form.action != null) {
                                addItemById(12290, 400, 170);
                                tag = 399;
                                tag2 = 171;
                                break;
                            }
                            // falls through
                        default:
                            tag = -1;
                            tag2 = 169;
                            break;
                    }
                    // tag -1 (the default case) adds no 12289 command and no separator.
                    if (tag != -1) {
                        addItemById(12289, tag, tag2);
                        addSeparator();
                    }
                }
                if (!forward) {
                    addCommand(41478, 402, 1, false, 173);
                }
                addCommand(41479, 403, 1, false, forward ? 152 : 182);
                addSeparator();
                // Submenu 41502 appears only when the entry's title is not blocked.
                if (!Browser.isBlocked(address2)) {
                    addCommand(41502, 852, 1, false, 326);
                    addSeparator();
                }
                addCommand(41480, 529, 1, false, 290);
                addCommand(41482, 221, 1, false, forward ? 159 : 196);
                addCommand(41481, 261, 1, false, 282);
                if (Browser.extraEnabled) {
                    addSeparator();
                    addItemById(12333, 633, forward ? 168 : 205);
                }
                endMenu();
                break;
            case 41219:
                prepareMenu(true);
                int currentIndex = currentIndex();
                if (Browser.marked) {
                    addItemById(12358, 652, 281);
                    addSeparator();
                }
                // Both history commands (41492 and 32) are disabled while the history list is
                // empty.
                addCommand(41492, 529, 1, Browser.historyList.isEmpty(), 290);
                addSeparator();
                // Command 8204 stays enabled with no selection as long as pendingItems is
                // non-empty.
                addCommand(8204, 14, 2, currentIndex < 0 && Browser.pendingItems.isEmpty(), 301);
                addSeparator();
                addCommand(32, 19, 3, Browser.historyList.isEmpty(), 302);
                endMenu();
                break;
            case 41220:
                buildRecentMenu();
                break;
            case 41221:
                buildDirectoryMenu();
                break;
            case 41222:
                currentSession();
                Page.selectContext(forward);
                // nomail marks a non-forward entry with an empty title. It skips the page commands
                // and the plugin items.
                boolean nomail = !forward && Browser.currentEntry().getTitle().length() == 0;
                if (!forward && !nomail) {
                    buildPageMenu();
                    addSeparator();
                }
                buildUrlMenu(forward);
                if (Browser.instance.contextMenu) {
                    addSeparator();
                    addItemFlag(41480, 529, 1, false);
                }
                if (!nomail) {
                    addPluginItems(false, Browser.instance.activeWindow);
                }
                flushMenu(forward ? 158 : 195);
                break;
            case 41223:
                currentSession();
                // editField.text is reloaded from the current text before buildEditMenu and
                // addLinkItems read editField.
                Browser.instance.activeWindow.refresh(true);
                Browser.editField.text = BrowserWindow.currentText(false);
                buildEditMenu(index);
                addLinkItems();
                if (Browser.instance.contextMenu) {
                    addSeparator();
                    addItemFlag(41480, 529, 1, false);
                }
                addPluginItems(false, Browser.instance.activeWindow);
                endMenu();
                break;
            case 41224:
                currentSession();
                int currentIndex2 = currentIndex();
                addCommand(41493, 529, 1, CacheManager.instance.getEntries().isEmpty(), 290);
                addSeparator();
                addCommand(8206, 14, 2, currentIndex2 < 0, 224);
                addSeparator();
                addItemById(12375, 961, 225);
                addSeparator();
                addCommand(41489, 244, 1, CacheManager.instance.getEntries().isEmpty(), 226);
                addOptionalItems();
                endMenu();
                break;
            case 41225:
                buildSettingsMenu();
                break;
            case 41226:
            case 41228:
                buildFileMenu();
                break;
            case 41227:
                buildTransferMenu();
                break;
            // Sets contextMenu and falls through into 41730, so both intents build the same menu.
            // contextMenu is set only here, and it changes later checks such as prepareMenu's
            // layout choice.
            case 41229:
                Browser.instance.contextMenu = true;
            case 41730:
                BrowserWindow tabView = currentSession();
                Page tabPage = tabView.page;
                if (tabView.hasContent()) {
                    addSessionMenu(tabPage);
                    if (hostWindow.parent == null || !hostWindow.parent.hasFlag(2)) {
                        addPluginItems(false, tabView);
                    }
                } else {
                    addTabItems();
                }
                flushMenu(68);
                break;
            // Falls through to 41729 after setting contextMenu; both build the page actions for
            // the link.
            case 41230:
                Browser.instance.contextMenu = true;
            case 41729:
                buildPageActions(false);
                break;
            case 41231:
                Browser.instance.contextMenu = true;
                currentSession();
                addItemById(53338, 183, 0);
                // Command 53339 needs the cache enabled and a negative expiry on the host window.
                if (!Browser.cacheDisabled && hostWindow.getExpiry() < 0L) {
                    addItemById(53339, 193, 0);
                }
                addSeparator();
                buildTabMenu();
                endMenu();
                break;
            case 41232:
                BrowserWindow manager2 = prepareMenu(true);
                if (manager2.closable) {
                    addItemById(8194, 255, 297);
                    addSeparator();
                }
                buildEditMenu(index);
                addLinkItems();
                addSeparator();
                addCommand(41501, 36, 1, false, 146);
                endMenu();
                break;
            case 41233:
                currentSession();
                addItemById(53370, 256, 322);
                addItemById(53371, 706, 323);
                addSeparator();
                addItemById(12312, 603, 324);
                addItemById(12313, 609, 325);
                endMenu();
                break;
            case 41234:
                currentSession();
                addItemById(53392, 599, 18);
                addItemById(53393, 633, 19);
                addSeparator();
                addItemById(12312, 603, 20);
                addItemById(12313, 609, 21);
                endMenu();
                break;
            case 41235:
                BrowserWindow session8 = currentSession();
                int selected = Browser.entryIndex(session8.page.getLink());
                // The list state is kept in page extras slot 10: "dis" is an index threshold and
                // "list" is the item list screen.
                Hashtable listState = (Hashtable) session8.page.extras[10];
                ItemListScreen list = null;
                int dis = 0;
                if (listState != null) {
                    dis = ((Integer) listState.get("dis")).intValue();
                    list = (ItemListScreen) listState.get("list");
                }
                if (list != null && list.items != null) {
                    addCommand(53395, 0, 0, selected < 0 || list.items.isEmpty(), 270);
                    addSeparator();
                    if (list.editable) {
                        addItemById(53396, 217, 271);
                        addCommand(53397, 15, 0, selected < 0 || list.items.isEmpty(), 272);
                        addSeparator();
                    }
                    // Lists whose key is "srv" or "k" get no 41503 submenu.
                    boolean srv = "srv".equals(list.key);
                    boolean k = "k".equals(list.key);
                    if (!srv && !k) {
                        addCommand(41503, 529, 1, false, 290);
                        addSeparator();
                    }
                    // Command 53465 is disabled when the selection lies below "dis", and 53466 is
                    // disabled unless "dis" is -1. For example, with "dis" 2, selection 1 disables
                    // the first.
                    addCommand(53465, 14, 3, selected < dis || list.items.isEmpty(), 273);
                    addSeparator();
                    addCommand(53466, 19, 3, dis != -1 || list.items.isEmpty(), 274);
                    addSeparator();
                    addCommand(53434, 259, 0, list.items.isEmpty(), 275);
                    addSeparator();
                    addCommand(53433, 261, 0, list.items.isEmpty(), 282);
                }
                endMenu();
                break;
            case 41236:
                currentSession();
                BrowserWindow networkTab = WindowStack.findWindowInCurrent(16);
                if (networkTab != null && networkTab.editor != null) {
                    // An interactive editor gets command 113 only if its parent page is missing or
                    // not highlighted and its input type is not 5. A non-interactive one gets
                    // submenu 41496.
                    if (networkTab.editor.isInteractive()) {
                        if (networkTab.editor.parentItem.page == null || !networkTab.editor.parentItem.page.highlighted) {
                            if (networkTab.editor.getInputType() != 5) {
                                addItemById(113, 0, 245);
                                addSeparator();
                            }
                        }
                    } else {
                        addCommand(41496, 548, 1, false, 244);
                        addSeparator();
                    }
                    if (Browser.tabsEnabled) {
                        addCommand(41495, 15, 1, false, 246);
                        addSeparator();
                    }
                    addCommand(41488, 938, 1, false, 258);
                    addSeparator();
                    if (!Network.isConnected()) {
                        addItemById(53403, 211, 265);
                        addSeparator();
                    }
                    addItemById(53349, 159, 266);
                    if (Network.isServerField(networkTab.editor.inputBox)) {
                        addSeparator();
                        addItemById(53416, 6, 267);
                    }
                    if (networkTab.editor.getInputType() == 4) {
                        addSeparator();
                        addItemById(53422, 108, 268);
                    }
                }
                // Command 129 is added unless simpleMenu is on without gridMenus.
                if (!Browser.simpleMenu || Browser.gridMenus) {
                    if (Browser.tabsEnabled) {
                        addSeparator();
                    }
                    addItemById(129, 1, 269);
                }
                endMenu();
                break;
            case 41237:
                currentSession();
                addSeparator();
                addCheckItem(Browser.toggleChecked, Browser.command(53410), Browser.text(1028));
                addSeparator();
                endMenu();
                break;
            case 41238:
                buildSelectionMenu();
                break;
            case 41239:
                buildBookmarkMenu();
                break;
            case 41240:
                prepareMenu(true);
                if (format != null) {
                    if (format.closable) {
                        addItemById(8194, 255, 297);
                        addSeparator();
                    }
                    addCommand(12339, 217, 2, false, 232);
                    addCommand(12340, 257, 2, false, 233);
                    addSeparator();
                    addCommand(41491, 529, 1, false, 290);
                }
                addSeparator();
                addCommand(41497, 36, 1, false, 234);
                if (Browser.extraEnabled) {
                    addSeparator();
                    addItemById(12333, 633, 243);
                }
                endMenu();
                break;
            case 41241:
                addCloseItem();
                addCommand(44, 44, 2, false, 298);
                addSeparator();
                addCommand(41498, 36, 1, false, 299);
                endMenu();
                break;
            case 41242:
                addCloseItem();
                addItemById(140, 156, 115);
                addSeparator();
                addCommand(53345, 5, 0, TextUtils.isEmpty(Browser.selection), 116);
                addSeparator();
                addItemById(53346, 235, 117);
                addSeparator();
                addCommand(41499, 36, 1, false, 299);
                endMenu();
                break;
            case 41243:
                addCloseItem();
                addItemById(53414, 706, 298);
                addSeparator();
                addCommand(41500, 36, 1, false, 299);
                endMenu();
                break;
            case 41244:
                currentSession();
                addItemById(113, 0, 270);
                addSeparator();
                addItemById(53450, 262, 274);
                endMenu();
                break;
            case 41472:
                currentSession();
                addItemById(45058, 39, 1);
                addSeparator();
                addItemById(45073, 7, 2);
                addItemById(45056, 46, 3);
                addItemById(45057, 16, 4);
                addItemById(45066, 183, 5);
                addItemById(45068, 683, 6);
                addItemById(45071, 565, 7);
                addItemById(45069, 235, 8);
                flushMenu(9);
                break;
            case 41473:
                currentSession();
                addItemById(45113, 236, 75);
                addSeparator();
                // The label of command 12345 starts with "*" while marked is set.
                addEntry(Browser.command(12345), TextUtils.concat2(Browser.marked ? "*" : "", Browser.text(237)), 76);
                if (Browser.marked) {
                    addItemById(12358, 652, 77);
                }
                addSeparator();
                addCommand(41728, 9, 1, false, 78);
                addSeparator();
                addItemById(74, 35, 88);
                flushMenu(89);
                break;
            // Sets contextMenu, then falls through to 41474.
            case 41494:
                Browser.instance.contextMenu = true;
            case 41474:
                // Unless embedded, the current fullScreen value is saved in wasFullScreen, and
                // full screen is turned on with a layout update and repaint. The final checkbox
                // shows the saved value.
                if (!embedded) {
                    Browser.wasFullScreen = Browser.fullScreen;
                    if (!Browser.fullScreen) {
                        Browser.fullScreen = true;
                        Browser.instance.updateLayout();
                        Browser.instance.repaint();
                    }
                }
                currentSession();
                // Stack commands need at least two stacks. A null stacks array counts as one.
                boolean singlePage = WindowStack.stacks == null || WindowStack.stacks.length < 2;
                addItemById(45082, 223, 11);
                addItemById(53413, 1049, 12);
                addItemById(53342, 966, 13);
                addSeparator();
                if (WindowStack.hasSavedHistory(WindowStack.currentIndex)) {
                    addCheckItemAt(true, Browser.command(53341), Browser.text(448), 14);
                } else {
                    addItemById(53341, 448, 14);
                }
                addSeparator();
                addCommand(45085, 551, 0, singlePage, 15);
                addCommand(45086, 225, 0, singlePage, 16);
                addCommand(45094, 226, 0, singlePage, 17);
                addSeparator();
                addCommand(45087, 767, 0, (singlePage || WindowStack.currentIndex == 0), 22);
                // When singlePage is false, stacks is non-null, so this length read is only
                // reached with a real array. The last stack disables 45088, and index 0 disables
                // 45087.
                addCommand(45088, 768, 0, (singlePage || WindowStack.currentIndex == WindowStack.stacks.length - 1), 23);
                addSeparator();
                addCommand(45090, 224, 0, (WindowStack.stacks == null || WindowStack.hasSavedHistory(WindowStack.currentIndex)), 24);
                addCommand(41733, 823, 1, Browser.closedTabs.isEmpty(), 25);
                addSeparator();
                addCheckItemAt(Browser.wasFullScreen, Browser.command(53350), Browser.text(227), 26);
                flushMenu(27);
                break;
            case 41475:
                BrowserWindow sview = currentSession();
                Page page2 = sview.page;
                // Command 45061 needs the session able to move by +1, and 12342 needs it able to
                // move by -1.
                addCommand(45061, 32, 0, !sview.canNavigate(1), 29);
                addCommand(12342, 4, 0, !sview.canNavigate(-1), 30);
                addSeparator();
                if (sview.page != null && !sview.page.isReadOnly()) {
                    addSessionItems(false, page2);
                    addSeparator();
                } else if (Page.hasForm(sview.page)) {
                    addItemById(45078, 5, 33);
                    addSeparator();
                }
                addItemById(12373, 584, 36);
                addItemById(12374, 585, 37);
                flushMenu(38);
                break;
            case 41476:
                Page page3 = currentSession().page;
                boolean common = false;
                // The form submenu 41490 appears only when the page has a non-empty form action.
                if (TextUtils.isNotEmpty(page3.getFormAction())) {
                    addCommand(41490, 103, 1, false, 40);
                    addSeparator();
                }
                addCommand(41729, 230, 1, page3.getLink() == null, 49);
                addSeparator();
                addCommand(41730, 231, 1, false, 64);
                if (page3 != null && !page3.isReadOnly()) {
                    addSeparator();
                    addItemById(45075, 8, 69);
                    addItemById(45133, 141, 70);
                    if (Browser.pageInfoEnabled && !page3.secure) {
                        addSeparator();
                        common = true;
                        addItemById(134, 145, 71);
                    }
                }
                // A separator goes before 45063 unless the page info branch already added one.
                if (!common) {
                    addSeparator();
                }
                addItemById(45063, 234, 72);
                flushMenu(73);
                break;
            case 41477:
                currentSession();
                int index3 = currentIndex();
                if (format != null) {
                    boolean isFile = format.isEditable(index3);
                    // Edit (101) needs a selection that is editable in a writable list. Commands
                    // 8195 and 8203 are always enabled for read-only lists; otherwise they need an
                    // editable selection.
                    addCommand(101, 15, 2, index3 == -1 || !isFile || format.readOnly, 96);
                    addCommand(8195, 258, 0, (index3 == -1 && !format.readOnly) || (!isFile && !format.readOnly), 97);
                    addCommand(8203, 14, 2, (index3 == -1 && !format.readOnly) || (!isFile && !format.readOnly), 98);
                    addSeparator();
                    addItemById(8199, 261, 282);
                    addSeparator();
                    addItemById(12348, 331, 99);
                }
                flushMenu(100);
                break;
            case 41478:
                currentSession();
                if (!forward) {
                    buildPageMenu();
                }
                flushMenu(181);
                break;
            case 41479:
                currentSession();
                buildUrlMenu(forward);
                flushMenu(forward ? 158 : 195);
                break;
            case 41480:
                // reload receives forward and forward receives !forward, so addNavigationItems
                // takes the reload branch in forward mode and the forward branch otherwise.
                addNavigationItems(forward, !forward, null, false, false);
                break;
            case 41481:
                currentSession();
                int tag3;
                // forward mode reads forwardMode and forwardFlag, otherwise defaultMode and
                // defaultFlag. The checkboxes tick the matching mode: 0, 1, 2, 3 (forward only) or
                // 6.
                if (forward) {
                    tag3 = Browser.forwardMode;
                } else {
                    tag3 = Browser.defaultMode;
                }
                boolean flag = forward ? Browser.forwardFlag : Browser.defaultFlag;
                addCheckItemAt(tag3 == 0, Browser.command(12314), Browser.text(615), 283);
                addCheckItemAt(tag3 == 1, Browser.command(12315), Browser.text(616), 284);
                addCheckItemAt(tag3 == 2, Browser.command(12316), Browser.text(617), 285);
                if (forward) {
                    addCheckItemAt(tag3 == 3, Browser.command(12317), Browser.text(618), 286);
                }
                addCheckItemAt(tag3 == 6, Browser.command(12318), Browser.text(619), 287);
                addSeparator();
                addCheckItemAt(flag, Browser.command(12319), Browser.text(603), 288);
                flushMenu(289);
                break;
            case 41482:
                currentSession();
                // In forward mode, submenu 41483 needs a savable address and a non-empty field
                // value.
                String link = Browser.addressFor(forward);
                if (forward) {
                    addCommand(41483, 548, 1, !Browser.canSave(link) || TextUtils.isEmpty(Browser.editField.getValue()), 160);
                    addSeparator();
                }
                addItemById(12320, 596, forward ? 161 : 197);
                addItemById(12321, 597, forward ? 162 : 198);
                addItemById(12322, 598, forward ? 163 : 199);
                if (!forward) {
                    addCommand(12308, 249, 0, !Browser.canSave(link), 200);
                }
                if (!forward) {
                    // Checkbox 12306 is hidden on platforms 1 and 4.
                    if (Browser.platform != 1 && Browser.platform != 4) {
                        addCheckItemAt(Browser.optionChecked, Browser.command(12306), Browser.text(411), 201);
                    }
                    addSeparator();
                    addItemById(45070, 186, 202);
                }
                addSeparator();
                if (forward) {
                    addItemById(45069, 235, 164);
                    addSeparator();
                    addCommand(53352, 5, 0, !Browser.editField.isEditable(), 165);
                    addSeparator();
                    addCommand(53354, 567, 0, !Browser.editField.isEditable(), 166);
                } else {
                    addItemById(53367, 565, 203);
                }
                flushMenu(forward ? 167 : 204);
                break;
            case 41483:
                currentSession();
                buildTabMenu();
                flushMenu(122);
                break;
            case 41484:
                buildDebugMenu();
                break;
            case 41485:
                buildListMenu();
                break;
            case 41486:
                currentSession();
                boolean noPlayer = Browser.player == null;
                // noPlayer short-circuits, so player.isPaused and the playlist checks run only
                // when a player exists. Next (53325) is also disabled at the last playlist index,
                // and previous (53326) at index 0.
                addCommand(53324, 234, 0, noPlayer || Browser.player.isPaused(), 313);
                addSeparator();
                addCommand(53325, 382, 0, noPlayer || MediaPlayerCanvas.playlist == null || MediaPlayerCanvas.playlistIndex == MediaPlayerCanvas.playlist.length - 1, 314);
                addCommand(53326, 383, 0, noPlayer || MediaPlayerCanvas.playlistIndex == 0, 315);
                addCommand(53327, 3, 0, noPlayer, 316);
                flushMenu(332);
                break;
            case 41487:
                currentSession();
                boolean cp = Browser.bookmarksShown || Browser.speedDialShown || Browser.searchShown;
                // Command 8196 is enabled when any shown list has entries: bookmark records, speed
                // dials or search engines.
                addCommand(8196, 259, 0, !((Browser.bookmarksShown && format.getRecords() != null && !format.isRecordsEmpty()) || (Browser.speedDialShown && Browser.speedDials != null && !Browser.speedDials.isEmpty()) || (Browser.searchShown && Browser.searchEngines != null && !Browser.searchEngines.isEmpty())), 102);
                addCommand(8198, 521, 0, !Browser.bookmarksShown, 103);
                addCommand(8197, 522, 0, !cp, 104);
                addSeparator();
                addCheckItemAt(Browser.bookmarksShown, Browser.command(8208), Browser.text(7), 105);
                addCheckItemAt(Browser.speedDialShown, Browser.command(8207), Browser.text(33), 106);
                addCheckItemAt(Browser.searchShown, Browser.command(8205), Browser.text(918), 107);
                addSeparator();
                addCommand(49, 90, 0, !Browser.loggedIn, 108);
                addSeparator();
                // The overlays 532 and 533 need a login, while 536 is enabled only when logged
                // out.
                addCommand(532, 811, 3, (format.getRecords() == null || format.isRecordsEmpty() || !Browser.loggedIn), 109);
                addCommand(533, 813, 3, !Browser.loggedIn, 110);
                addCommand(536, 935, 3, Browser.loggedIn, 111);
                addSeparator();
                // The last entry is a fixed link whose target and label follow the login state.
                // The label includes userName when logged in.
                addEntry(Browser.loggedIn ? "myopera:logout" : "myopera:login", Browser.loggedIn ? Browser.formatText(177, Browser.userName) : Browser.text(178), 112);
                flushMenu(113);
                break;
            case 41488:
                buildHistoryMenu();
                break;
            case 41489:
                prepareMenu(false);
                addCheckItemAt(Browser.sortOrder == 0, Browser.command(12367), Browser.text(944), 227);
                addCheckItemAt(Browser.sortOrder == 1, Browser.command(12368), Browser.text(945), 228);
                addCheckItemAt(Browser.sortOrder == 2, Browser.command(12369), Browser.text(946), 229);
                addCheckItemAt(Browser.sortOrder == 3, Browser.command(12370), Browser.text(947), 230);
                flushMenu(231);
                break;
            case 41490:
                buildPageActions(true);
                break;
            case 41491:
                addNavigationItems(false, false, format, false, false);
                break;
            case 41492:
                addNavigationItems(false, false, null, true, false);
                break;
            case 41493:
                addNavigationItems(false, false, null, false, false);
                break;
            case 41495:
                buildNetworkMenu();
                break;
            case 41496:
                currentSession();
                addItemById(113, 160, 50);
                addSeparator();
                addCommonItems();
                endMenu();
                break;
            case 41497:
                currentSession();
                int index4 = currentIndex();
                if (format != null) {
                    addCommand(12341, 15, 2, (index4 == -1 || format.readOnly), 235);
                    addCommand(8195, 258, 0, (index4 == -1 && !format.readOnly), 236);
                    addCommand(8203, 14, 2, (index4 == -1 && !format.readOnly), 237);
                    addSeparator();
                    addCommand(8196, 259, 0, (format.getRecords() == null || format.isRecordsEmpty()), 238);
                    addItemById(8198, 521, 239);
                    addItemById(8197, 522, 240);
                    addSeparator();
                    addItemById(8199, 261, 282);
                    addSeparator();
                    addItemById(12348, 331, 241);
                }
                flushMenu(242);
                break;
            case 41498:
                currentSession();
                int currentIndex3 = currentIndex();
                // In the search engine, custom entry and speed dial cases, an entry whose type has
                // flag 2, or a missing selection, disables edit and delete.
                boolean searchDisabled = currentIndex3 < 0 || Browser.hasType(Browser.entryAt(Browser.searchEngines, currentIndex3), 2);
                addCommand(45, 15, 2, searchDisabled, 300);
                addCommand(43, 14, 2, searchDisabled, 301);
                addSearchItem(0, currentIndex3);
                flushMenu(304);
                break;
            case 41499:
                currentSession();
                int currentIndex4 = currentIndex();
                boolean entryDisabled = currentIndex4 < 0 || Browser.hasType(Browser.entryAt(Browser.customEntries, currentIndex4), 2);
                addCommand(141, 15, 2, entryDisabled, 300);
                addCommand(139, 14, 2, entryDisabled, 301);
                addSeparator();
                addCommand(53436, 258, 0, currentIndex4 < 0, 303);
                flushMenu(304);
                break;
            case 41500:
                currentSession();
                int currentIndex5 = currentIndex();
                // The first nine slots use delete text 19 and later slots use 14, as in the speed
                // dial bookmark menu.
                int delB = currentIndex5 < 9 ? 19 : 14;
                boolean dialDisabled = currentIndex5 < 0 || Browser.hasType(Browser.entryAt(Browser.speedDials, currentIndex5), 2);
                addCommand(52, 15, 2, dialDisabled, 300);
                addCommand(50, delB, 2, dialDisabled, 302);
                addSeparator();
                addCommand(53436, 258, 0, currentIndex5 < 0, 303);
                flushMenu(304);
                break;
            case 41501:
                currentSession();
                int currentIndex6 = currentIndex();
                addItemById(53364, 521, 148);
                addCommand(53365, 522, 0, Browser.notes == null || Browser.notes.isEmpty(), 149);
                addCommand(53366, 259, 0, Browser.notes == null || Browser.notes.isEmpty(), 150);
                addSeparator();
                addCommand(53436, 258, 0, currentIndex6 < 0, 147);
                flushMenu(151);
                break;
            case 41502:
                currentSession();
                Page.selectContext(false);
                String link2 = TextUtils.nullToEmpty(Browser.currentEntry().url);
                String docVal = Browser.currentEntry().getTitle();
                boolean savable = Browser.canSave(link2);
                // Command 53456 is disabled for a blocked title, or when the address cannot be
                // saved and the browser is not writable.
                boolean refused = !savable && !Browser.writable;
                boolean blocked = Browser.isBlocked(docVal);
                boolean local = Browser.isLocal(link2);
                addCommand(53456, 853, 0, ((!savable && refused) || blocked), 327);
                addSeparator();
                // The three extra commands appear only for a local, unblocked address while the
                // browser is not writable. The last label includes the formatted size.
                if (local && !blocked && !Browser.writable) {
                    addCommand(53457, 854, 0, false, 328);
                    addCommand(53458, 855, 0, false, 329);
                    addEntry(Browser.command(53459), Browser.formatText(856, TextUtils.formatSize(Browser.sizeOf(link2))), 330);
                }
                flushMenu(331);
                break;
            case 41503:
                addNavigationItems(false, false, null, false, true);
                break;
            case 41728:
                currentSession();
                addItemById(4097, 221, 79);
                addItemById(4099, 242, 80);
                addItemById(4096, 243, 81);
                addItemById(4098, 244, 82);
                addItemById(4100, 738, 83);
                addSeparator();
                addItemById(4101, 192, 84);
                addSeparator();
                addItemById(12376, 259, 85);
                addItemById(12377, 260, 86);
                flushMenu(87);
                break;
            case 41731:
                buildAboutMenu();
                break;
            case 41732:
                currentSession();
                String link3 = Browser.addressFor(forward);
                // Both commands are disabled when the address for this mode does not exist.
                addCommand(12356, 629, 0, !Browser.exists(link3), 191);
                addCommand(12357, 630, 0, !Browser.exists(link3), 192);
                flushMenu(193);
                break;
            case 41733:
                buildWindowMenu();
                break;
            default:
                break;
        }
    }
}
