import javax.microedition.lcdui.Displayable;

/**
 * The connection to the server: the operation in progress (Browser.cacheHolder), through which
 * fields of the server's pages send their text.
 */
public final class Network {

    /** Sends text typed in a server field to the server, then shows next when given. */
    public void showText(String text, Displayable next) {
        Browser.openLink(TextUtils.concat3(Browser.serverUrl, Browser.serverUrl.indexOf('?') < 0 ? "?t=" : "&t=", Url.encode(text, true)), null);
        if (next != null) {
            Browser.midlet.show(next);
        }
    }
}
