import java.io.InputStream;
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

    /** Loads url into the window and adds it to the window's history; false when it failed. */
    public static boolean navigate(BrowserWindow window, String url, Thread caller) {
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
            page.lines.removeAllElements();
            page.lines.addElement(Browser.errorMessage(55));
            page.lines.addElement(TextUtils.nullToEmpty(e.getMessage()));
            ok = false;
        }
        page.loading = false;
        window.loading = null;
        window.setWaiting(false);
        Object[] at = Browser.entryAt(window.history, window.historyPos);
        if (at != null && url.equals(at[0])) {
            // the same address again (a reload, or a reopened tab) takes the entry's place
            at[1] = page.title;
            at[8] = page;
        } else {
            if (!window.history.isEmpty()) {
                window.history.setSize(window.historyPos + 1);
            }
            window.history.addElement(new Object[]{url, page.title, null, null, null, null, null, null, page});
            window.historyPos = window.history.size() - 1;
        }
        window.show(page);
        Browser.pagesLoaded++;
        Browser.updateTitle();
        Browser.requestRepaint();
        return ok;
    }

    /** Reads the response of an address into the page's lines; the title is its first line. */
    static void load(Page page, String url) throws Exception {
        Connection c = Connector.open(url, Connector.READ, true);
        InputStream in = null;
        try {
            if (c instanceof HttpConnection && ((HttpConnection) c).getResponseCode() >= 400) {
                throw new java.io.IOException(((HttpConnection) c).getResponseMessage());
            }
            in = ((InputConnection) c).openInputStream();
            byte[] data = FileManager.readFully(in);
            Browser.bytesReceived += data.length;
            String text = new String(data, "UTF-8");
            String[] lines = TextUtils.splitOn(text.replace('\r', ' '), 0, '\n');
            for (int i = 0; lines != null && i < lines.length; i++) {
                page.lines.addElement(lines[i]);
            }
            if (lines != null && lines.length > 0 && lines[0].trim().length() > 0) {
                page.title = lines[0].trim();
            }
        } finally {
            Browser.closeQuietly(in);
            Browser.closeQuietly(c);
        }
    }
}
