import javax.microedition.lcdui.Displayable;

/**
 * The connection to the server: the operation in progress (Browser.network), through which
 * fields of the server's pages send their text.
 */
public final class Network {

    /** Sends text typed in a server field to the server, then shows next when given. */
    public void sendText(String text, Displayable next) {
        Browser.openLink(TextUtils.concat3(Browser.serverUrl, Browser.serverUrl.indexOf('?') < 0 ? "?t=" : "&t=", Url.encode(text, true)), null);
        if (next != null) {
            Browser.midlet.show(next);
        }
    }

    /** A server can be reached: one is set. */
    public static boolean isAvailable() {
        return Browser.hasServerUrl();
    }

    /** The server has answered since the start. */
    public static boolean isConnected() {
        return Browser.lastServerContact > 0;
    }

    /** The text box is the one the server asked for: a server field (kinds 8 and 12, which the editor sends to the server). */
    public static boolean isServerField(Object box) {
        return box instanceof InputBox && (((InputBox) box).kind == 8 || ((InputBox) box).kind == 12);
    }

    // ---- the operation's progress, shown by TransferPanel's hidden view ----
    /** 1 while the reply is waited for: the view's bar then runs on time (Browser.networkTimeout). */
    public int mode;
    /** What the operation works on, an address or a file path (FileTask.describe). */
    public String location;
    /** The bytes of the operation. */
    public final Transfer progress = new Transfer(null, null);
    /** 1 or 2 receiving, 3 or 4 sending, 0 neither (one or two arrows in the view). */
    int stage;

    public int getStage() {
        return stage;
    }
}
