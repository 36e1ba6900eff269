/* Runs one background task, chosen by the mode given to the constructor. */
public final class WorkerThread extends Thread {

    /**
     * Set by the single-argument BrowserWindow constructor. The mode 4 branch of run waits on it and
     * clears it again when this instance stays primary.
     */
    public static WorkerThread current;

    /**
     * Selects the branch that run takes. Every constructor sets it except the (tab, url) one,
     * which keeps this default and so gets the navigation branch; run restores this value when it
     * ends.
     */
    private int mode = 16777215;

    /**
     * Screen level shown by mode 13.
     */
    private int level;

    /**
     * Page whose handler and origin are used by modes -1, 1 and 3.
     */
    private Page owner;

    public BrowserWindow client;

    /**
     * Target for navigation, for file opening in mode 12, for download saving in mode -1 and for
     * folder recording in mode 3.
     */
    private String url;

    /**
     * Mode 7 flags; when restoreDefaults is set, the other four are not read.
     */
    private boolean clearSelected;

    private boolean applyTitles;

    private boolean applyStyles;

    private boolean applyFonts;

    private boolean restoreDefaults;

    /**
     * Input box whose text mode 2 rebuilds.
     */
    private InputBox source;

    /**
     * Body sent by mode 3; it stays null when the constructor is given null.
     */
    private String extra;

    /**
     * Starts true only for the mode 4 constructor; mode 4 sets it false once it starts a sync
     * request.
     */
    public boolean isPrimary;

    /**
     * Builds a mode 13 worker that shows the given screen level.
     */
    public WorkerThread(int type, int level) {
        this.mode = 13;
        this.level = level;
    }

    /**
     * Mode 1: sends the s=0 message for page.
     */
    public WorkerThread(int type, Page page) {
        this.mode = 1;
        this.owner = page;
    }

    /**
     * Takes any mode. Mode 10 needs tab, because title fetching sends its requests through it.
     */
    public WorkerThread(int mode, BrowserWindow tab) {
        this.mode = mode;
        this.client = tab;
    }

    /**
     * Mode 12: opens url as a file.
     */
    public WorkerThread(int type, String url) {
        this.mode = 12;
        this.url = url;
    }

    /**
     * Takes mode as given; run reads these flags only in mode 7.
     */
    public WorkerThread(int mode, boolean clearSelected, boolean applyTitles, boolean applyStyles, boolean applyFonts, boolean restoreDefaults) {
        this.mode = mode;
        this.clearSelected = clearSelected;
        this.applyTitles = applyTitles;
        this.applyStyles = applyStyles;
        this.applyFonts = applyFonts;
        this.restoreDefaults = restoreDefaults;
    }

    /**
     * Mode 2: rebuilds the text of listener.
     */
    public WorkerThread(InputBox listener) {
        this.mode = 2;
        this.source = listener;
    }

    /**
     * Mode -1: saves a download of url for page.
     */
    public WorkerThread(Page page, String url) {
        this.mode = -1;
        this.owner = page;
        this.url = url;
    }

    /**
     * Mode 3: records the folder of url and sends extra for page.
     */
    public WorkerThread(Page page, String url, String extra) {
        this.mode = 3;
        this.owner = page;
        this.url = url;
        if (extra != null) {
            this.extra = extra;
        }
    }

    /**
     * Mode 4 sync worker; it becomes current, replacing any earlier one.
     */
    public WorkerThread(BrowserWindow tab) {
        this.mode = 4;
        this.isPrimary = true;
        current = this;
        this.client = tab;
    }

    /**
     * No mode is set here, so run navigates to url in tab.
     */
    public WorkerThread(BrowserWindow tab, String url) {
        this.client = tab;
        this.url = url;
        // busy from the request on, so that a caller polling activePage() (mode 10) waits for it
        if (tab != null) {
            tab.loading = Page.blankPage;
        }
    }

    @Override
    public final void run() {
        int active;
        int index = 0;
        try {
            // Dispatches through nested tests: 13 shows a screen, 12 opens a file, 11 refreshes,
            // 10 fetches speed-dial titles, 8 processes pending loads, 7 applies options, 5 starts
            // a connection, 4 syncs, 3 sends a folder message, 2 rebuilds input text, 1 sends s=0
            // and -1 saves a download. Modes 6 and 9 match no branch body, and any other value
            // navigates.
            if (this.mode != 13) {
                if (this.mode != 12) {
                    if (this.mode != 11) {
                        if (this.mode != 10) {
                            if (this.mode != 9) {
                                if (this.mode != 8) {
                                    if (this.mode != 7) {
                                        if (this.mode != 6) {
                                            if (this.mode != 5) {
                                                if (this.mode != 4) {
                                                    if (this.mode != 3) {
                                                        if (this.mode != 2) {
                                                            if (this.mode != 1) {
                                                                if (this.mode != -1) {
                                                                    // The tab is shown before navigating on the top
                                                                    // window, and the navigation result is passed to
                                                                    // toolbar items 1 and 2.
                                                                    Browser.instance.showTab(this.client);
                                                                    boolean opened = Navigator.navigate(WindowStack.peekWindow(null, false), this.url, this);
                                                                    Toolbar.update(1, false, opened);
                                                                    Toolbar.update(2, false, opened);
                                                                } else {
                                                                    if (Browser.saveDownload(this.owner.handler, this.url, this.owner.downloadInfo)) {
                                                                        // The last '/' is looked for, and u= carries
                                                                        // the rest. For example, "a/b/c.txt" gives
                                                                        // "s=1&u=c.txt". Without a '/', -1 + 1 is 0 and the
                                                                        // whole url is sent.
                                                                        this.owner.handler.send(Browser.command(60), this.owner.origin, TextUtils.concat2("s=1&u=", this.url.substring(this.url.lastIndexOf('/') + 1)));
                                                                    }
                                                                    // saving is cleared whenever saveDownload returns,
                                                                    // whether true or false.
                                                                    this.owner.saving = false;
                                                                }
                                                            } else {
                                                                // Sends the fixed body s=0 with the page's origin.
                                                                this.owner.handler.send(Browser.command(60), this.owner.origin, "s=0");
                                                            }
                                                        } else {
                                                            // Replaces the box's text with the text it builds.
                                                            this.source.setString(this.source.buildText());
                                                        }
                                                    } else {
                                                        // The remembered folder is left unchanged while
                                                        // Browser.folderFixed is set or url is empty.
                                                        if (!Browser.folderFixed && TextUtils.isNotEmpty(this.url)) {
                                                            Browser.lastFolder = Browser.folderOf(this.url);
                                                        }
                                                        // The message is sent whether or not the folder was
                                                        // recorded.
                                                        this.owner.handler.send(Browser.command(60), this.owner.origin, this.extra);
                                                    }
                                                } else {
                                                    // Browser.syncFlags is used as a set of bits: 1 and 2
                                                    // mark modified lists, and 4 marks an active window
                                                    // slot. Bits are OR-ed in, so bits already set stay
                                                    // set.
                                                    if (Browser.currentList != null && Browser.currentList.modified) {
                                                        Browser.syncFlags |= 1;
                                                    }
                                                    if (Browser.secondaryList != null && Browser.secondaryList.modified) {
                                                        Browser.syncFlags |= 2;
                                                    }
                                                    // The scan stops at the first active window slot,
                                                    // and finding one sets bit 4.
                                                    active = 0;
                                                    if (WindowStack.stacks != null) {
                                                        int slot = 0;
                                                        while (true) {
                                                            if (slot >= WindowStack.stacks.length) {
                                                                break;
                                                            } else if (WindowStack.isSlotActive(slot)) {
                                                                active = 1;
                                                                break;
                                                            } else {
                                                                slot++;
                                                            }
                                                        }
                                                    }
                                                    if (active != 0) {
                                                        Browser.syncFlags |= 4;
                                                    }
                                                    // A request starts only when auto-connect is on or
                                                    // bit 4 is set, an instance exists and some bit is
                                                    // set. Example: with auto-connect off and only bit 1
                                                    // set, no request is made and syncFlags is reset to
                                                    // 0, so the wait below ends at once.
                                                    if (!((!Browser.autoConnect && (Browser.syncFlags & 4) == 0) || Browser.instance == null || Browser.syncFlags <= 0)) {
                                                        this.isPrimary = false;
                                                        // Because isPrimary is cleared first, the tab is
                                                        // shown and current is kept once the wait ends.
                                                        BrowserWindow.loadUrl(Browser.command(531));
                                                    } else {
                                                        Browser.syncFlags = 0;
                                                    }
                                                    // Nothing in this method clears syncFlags once the
                                                    // request has started. This loop ends only when
                                                    // other code clears it, polling every 500 ms.
                                                    while (Browser.syncFlags != 0) {
                                                        Browser.waitOn(current, 500);
                                                    }
                                                    if (!this.isPrimary) {
                                                        Browser.instance.showTab(this.client);
                                                    } else {
                                                        // A primary worker refreshes the screen and releases
                                                        // current.
                                                        Browser.refreshScreen(true);
                                                        current = null;
                                                    }
                                                }
                                            } else {
                                                // Mode 5: starts the connection.
                                                Browser.startConnection();
                                            }
                                        }
                                    } else {
                                        // Restoring defaults saves the options only, skipping the
                                        // option groups and the profile.
                                        if (this.restoreDefaults) {
                                            Browser.applyOptions(Browser.defaultOptions());
                                            Browser.saveOptions();
                                        } else {
                                            if (this.clearSelected) {
                                                Browser.loadFontData();
                                                Browser.initKeyTables();
                                            }
                                            if (this.applyTitles) {
                                                Browser.applyOptions(Browser.titleOptions());
                                                Browser.instance.refreshTitles(null);
                                            }
                                            if (this.applyStyles) {
                                                Browser.applyStyles(Browser.styleOptions());
                                            }
                                            if (this.applyFonts) {
                                                Browser.applyFonts(Browser.fontOptions());
                                                // Fonts are reloaded right after their options are
                                                // applied.
                                                Browser.reloadFonts();
                                            }
                                            Browser.saveProfile();
                                        }
                                        // Every mode 7 run saves the session and then shows
                                        // Browser.text(999) with an empty title.
                                        Browser.saveSession(false);
                                        Browser.showMessage("", Browser.text(999), 0);
                                    }
                                } else {
                                    // Mode 8: processes pending window loads.
                                    WindowStack.processPendingLoads();
                                }
                            }
                        } else {
                            // Clearing Page.fetchingTitles elsewhere stops the walk, either
                            // between entries or while waiting on a request.
                            Page.fetchingTitles = true;
                            try {
                                while (true) {
                                    if (index >= Browser.speedDials.size() || !Page.fetchingTitles) {
                                        break;
                                    }
                                    Object[] array = Browser.entryAt(Browser.speedDials, index);
                                    // Unset entries are skipped without a request.
                                    if (!Browser.isUnset(array)) {
                                        long currentTimeMillis = System.currentTimeMillis();
                                        // titleInfo is cleared first, so only a reply to this
                                        // request can fill it.
                                        Page.titleInfo = null;
                                        // Entry 0 is the address; its protocol is stripped before
                                        // it is sent as u=.
                                        this.client.request(TextUtils.concat3("server:gettitle", "?u=", Browser.stripProtocol((String) array[0])), null, null);
                                        // Wait until the title request finishes, is cancelled or times out
                                        while (true) {
                                            // A client with no active page and no window left for
                                            // it means the request has ended.
                                            if (this.client.activePage() == null) {
                                                if (WindowStack.findLastWindow(this.client) == null) {
                                                    break;
                                                }
                                            }
                                            // Browser.networkTimeout is the timeout in milliseconds,
                                            // measured from when the request was sent.
                                            if (!Page.fetchingTitles || System.currentTimeMillis() - currentTimeMillis >= Browser.networkTimeout) {
                                                break;
                                            }
                                            Browser.waitOn(this, 50);
                                        }
                                        if (Page.titleInfo != null) {
                                            // Entries 1 and 2 take the fetched values, and then
                                            // defaults are applied to the entry.
                                            array[1] = Page.titleInfo[1];
                                            array[2] = Page.titleInfo[2];
                                            Browser.applyDefaults(array, array);
                                            WindowStack.closeMatching(45056, false);
                                        }
                                    }
                                    index++;
                                }
                            } catch (Exception e) {
                            }
                            // the titles are kept at once, as an edit keeps them
                            Browser.saveBookmarks();
                            // Reset after the loop ends or throws, and the speed-dial list is then
                            // redrawn.
                            Page.fetchingTitles = false;
                            Browser.refreshListFor(Browser.speedDials, true);
                        }
                    } else {
                        // Mode 11: refreshes the browser.
                        Browser.instance.refresh();
                    }
                } else {
                    // Mode 12: opens url as a file.
                    Browser.openFile(this.url);
                }
            } else {
                // Mode 13: shows the screen at level.
                Browser.showScreen(this.level);
            }
        } finally {
            // Whichever branch ran or threw, mode returns to the default, which selects the
            // navigation branch.
            this.mode = 16777215;
        }
    }
}
