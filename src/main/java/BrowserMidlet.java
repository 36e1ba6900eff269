import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the main canvas, shows it, and is the MIDlet the rest of the program needs to
 * exit and to hand addresses to the platform.
 */
public final class BrowserMidlet extends MIDlet {

    protected void startApp() {
        if (Browser.instance == null) {
            Browser.midlet = this;
            Browser.start();
        }
        show(Browser.instance);
    }

    public void show(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Browser.shutdown();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
