import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Loads an address into a window. The page renderer is not part of the program: the response is
 * shown as plain text lines (a stand-in renderer).
 */
public final class Navigator {

    private Navigator() {
    }

    /**
     * Opens an address for a worker: the server's title reply and sync link are read here, any
     * other address (server: and page replies on the server) is shown in the window.
     */
    public static boolean navigate(BrowserWindow window, String url, Thread caller) {
        try {
            return url != null && url.startsWith("server:gettitle") ? fetchTitle(url)
                    : Browser.command(531).equals(url) ? sync() : show(window, serverAddress(url));
        } finally {
            // the window the request was made in (marked by WorkerThread) is idle again
            if (caller instanceof WorkerThread && ((WorkerThread) caller).client != null) {
                ((WorkerThread) caller).client.loading = null;
            }
            // a preload waiting for this navigation goes on
            WindowStack.navigating = false;
        }
    }

    /** Loads url into the window and adds it to the window's history; false when it failed. */
    static boolean show(BrowserWindow window, String url) {
        if (window == null || TextUtils.isEmpty(url)) {
            return false;
        }
        url = Url.addHttpPrefix(url);
        Page page = new Page(url, url, new Vector());
        page.loading = true;
        window.loading = page;
        window.setWaiting(true);
        boolean ok;
        try {
            load(page, url);
            ok = true;
        } catch (Throwable e) {
            logError(e);
            page.lines.removeAllElements();
            page.lines.addElement(Browser.text(344));
            page.lines.addElement(TextUtils.nullToEmpty(e.getMessage()));
            ok = false;
        }
        page.loading = false;
        window.loading = null;
        window.setWaiting(false);
        remember(window, url, page);
        window.show(page);
        window.ready = ok && url.startsWith("http");
        Browser.pagesLoaded++;
        Browser.updateTitle();
        Browser.requestRepaint();
        return ok;
    }

    /**
     * Shows the page the page cache saved for an entry (its URL A and B) in the window, under its
     * address, as a step of the history; false when the cache has no readable copy.
     */
    static boolean showSaved(BrowserWindow window, String url, String urlA, String urlB) {
        CacheManager cache = CacheManager.instance;
        Object[] saved = cache == null ? null : cache.fetchEntry(urlA, urlB, true);
        java.io.DataInputStream in = saved == null ? null : (java.io.DataInputStream) saved[0];
        try {
            if (in == null) {
                return false;
            }
            // the body follows its length: a high byte, then the low 16 bits
            byte[] data = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
            in.readFully(data);
            Page page = new Page(url, url, new Vector());
            read(page, data);
            remember(window, url, page);
            window.show(page);
            Browser.updateTitle();
            Browser.requestRepaint();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            Browser.closeQuietly(in);
            Browser.closeQuietly(cache == null ? null : cache.currentFile);
        }
    }

    /**
     * Adds url and its page to the window's history after the current entry; the pages ahead are
     * dropped. The entry is also the newest of the global history (Browser.historyList), where an
     * earlier entry of the address gives way to it.
     */
    static void remember(BrowserWindow window, String url, Page page) {
        Object[] at = Browser.entryAt(window.history, window.historyPos);
        if (at != null && url.equals(at[0])) {
            // the same address again (a reload, or a reopened tab) takes the entry's place
            at[1] = page.title;
            at[8] = page;
        } else {
            if (!window.history.isEmpty()) {
                window.history.setSize(window.historyPos + 1);
            }
            at = new Object[]{url, page.title, null, null, null, null, null, null, page};
            window.history.addElement(at);
            window.historyPos = window.history.size() - 1;
        }
        for (int i = Browser.historyList.size(); --i >= 0; ) {
            Object[] e = Browser.entryAt(Browser.historyList, i);
            if (e != null && url.equals(e[0])) {
                Browser.historyList.removeElementAt(i);
            }
        }
        Browser.historyList.addElement(at);
    }

    /**
     * A server: address, or a page reply (command 60), as an address on the server (Browser.serverUrl).
     * What follows the server part goes as written, with only the characters escaped that cannot
     * stand in a request line (space, controls, non-ASCII and a few more): '%' is kept.
     */
    static String serverAddress(String url) {
        String reply = TextUtils.concat2(Browser.command(60), "?");
        String tail = url != null && url.startsWith("server:") ? url.substring(7) : url != null && url.startsWith(reply) ? TextUtils.concat2("reply?", url.substring(reply.length())) : null;
        if (tail == null) {
            return url;
        }
        StringBuffer sb = new StringBuffer(Browser.serverUrl);
        for (int i = 0; i < tail.length(); i++) {
            char c = tail.charAt(i);
            sb.append(c <= ' ' || c > 127 ? Url.encode(String.valueOf(c), false)
                    : "\"<>\\^`{|}\u007f".indexOf(c) >= 0 ? TextUtils.concat2("%", Browser.toHex(c, 2)) : String.valueOf(c));
        }
        return sb.toString();
    }

    /**
     * Reads the server's reply to server:gettitle?u=address into Page.titleInfo: {address, title,
     * icon}. The reply's first line is the title, its second the page's icon as base64 PNG, or
     * empty. A failed request leaves titleInfo null.
     */
    static boolean fetchTitle(String url) {
        try {
            String[] reply = TextUtils.splitOn(new String(fetch(serverAddress(url), null, 0), "UTF-8"), 0, '\n');
            String icon = reply.length > 1 ? reply[1].trim() : "";
            Page.titleInfo = new Object[]{url.substring(url.indexOf('=') + 1), reply[0].trim(),
                    icon.length() > 0 ? TextUtils.base64Decode(icon.getBytes()) : null};
            return true;
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    /**
     * The sync link (command 531): posts the modified bookmark lists (syncFlags bits 1 and 2 as
     * WorkerThread mode 4 sets them, or else their modified flags; the speed dial goes with the
     * first) to the server: a "list id" line per list, then a line per record: state, key, folder,
     * name, address, each escaped. When the server answers "ok" the records are marked synced and
     * the modified bits cleared. syncFlags is cleared in any case, which ends mode 4's wait.
     */
    static boolean sync() {
        StringBuffer sb = new StringBuffer();
        int bits = Browser.syncFlags | (Browser.currentList != null && Browser.currentList.modified ? 1 : 0)
                | (Browser.secondaryList != null && Browser.secondaryList.modified ? 2 : 0);
        PathTree[] trees = {Browser.currentList, Browser.currentList, Browser.secondaryList};
        for (int i = 0; i < 3; i++) {
            Vector records = trees[i] == null ? null : i == 1 ? Browser.speedDials : trees[i].records;
            if (records == null || (bits & (i < 2 ? 1 : 2)) == 0) {
                continue;
            }
            sb.append("list ").append(i == 1 ? "dial" : String.valueOf(trees[i].index)).append('\n');
            for (int r = 0; r < records.size(); r++) {
                Object[] rec = Browser.entryAt(records, r);
                if (rec == null) {
                    continue;
                }
                sb.append(Browser.getIntAt(rec, 5)).append('\t');
                for (int k = 0; rec[7] instanceof byte[] && k < ((byte[]) rec[7]).length; k++) {
                    sb.append(Browser.toHex(((byte[]) rec[7])[k] & 0xFF, 2));
                }
                sb.append('\t').append(Url.encode(rec.length > 9 ? (String) rec[9] : "", false)).append('\t')
                        .append(Url.encode((String) rec[1], false)).append('\t').append(Url.encode((String) rec[0], false)).append('\n');
            }
        }
        try {
            if (!new String(fetch(serverAddress("server:sync"), Browser.encodeChars(sb.toString()), 0), "UTF-8").startsWith("ok")) {
                return false;
            }
            if ((bits & 1) != 0 && Browser.currentList != null && Browser.currentList.records != null) {
                PathTree.flushPending();
                Browser.currentList.modified = false;
            }
            if ((bits & 2) != 0 && Browser.secondaryList != null) {
                Browser.secondaryList.modified = false;
            }
            Browser.lastServerContact = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            logError(e);
            return false;
        } finally {
            Browser.syncFlags = 0;
        }
    }

    /** Adds a failed request's error to the log of the connection view. */
    static void logError(Throwable e) {
        Browser.log("! ", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /** Reads the response of an address into the page's lines. */
    static void load(Page page, String url) throws Exception {
        read(page, fetch(url, null, 0));
    }

    /** Reads a page's body into its lines; the title is its title element, or else its first line. */
    static void read(Page page, byte[] data) throws Exception {
        String text = new String(data, "UTF-8");
        String[] lines = TextUtils.splitOn(text.replace('\r', ' '), 0, '\n');
        for (int i = 0; lines != null && i < lines.length; i++) {
            page.lines.addElement(lines[i]);
        }
        int title = text.toLowerCase().indexOf("<title>");
        int end = text.toLowerCase().indexOf("</title>");
        if (title >= 0 && end > title) {
            page.title = text.substring(title + 7, end).trim();
        } else if (lines != null && lines.length > 0 && lines[0].trim().length() > 0) {
            page.title = lines[0].trim();
        }
    }

    /** The body of an address; with post, an HTTP POST of those bytes. Redirects are followed a few times. */
    static byte[] fetch(String url, byte[] post, int redirects) throws Exception {
        Browser.log(post == null ? "GET " : "POST ", url);
        // a file address goes through the file layer, which opens the entries of zip archives too
        Connection c = url.startsWith("file:///") ? FileManager.openPath(null, url.substring(8), Connector.READ)
                : Connector.open(url, post == null ? Connector.READ : Connector.READ_WRITE, true);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (c instanceof HttpConnection) {
                HttpConnection http = (HttpConnection) c;
                http.setRequestProperty("User-Agent", Browser.getUserAgent());
                if (post != null) {
                    http.setRequestMethod(HttpConnection.POST);
                    http.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    out = http.openOutputStream();
                    out.write(post);
                    out.flush();
                    Browser.bytesSent += post.length;
                }
                int code = http.getResponseCode();
                String to = http.getHeaderField("Location");
                if (code >= 300 && code < 400 && to != null && redirects < 5) {
                    return fetch(to.indexOf("://") > 0 ? to : Url.buildString(new Url(new Url(url), to), true), null, redirects + 1);
                }
                if (code >= 400) {
                    throw new java.io.IOException(TextUtils.concat3(String.valueOf(code), " ", TextUtils.nullToEmpty(http.getResponseMessage())));
                }
            }
            in = c instanceof FileConnection2 ? ((FileConnection2) c).openInputStream() : ((InputConnection) c).openInputStream();
            byte[] data = FileManager.readFully(in);
            Browser.bytesReceived += data.length;
            return data;
        } finally {
            Browser.closeQuietly(out);
            Browser.closeQuietly(in);
            Browser.closeQuietly(c);
        }
    }
}
