import javax.microedition.lcdui.Graphics;

/**
 * The toolbar in the soft-key bar: button 1 goes back, button 2 forward; each is drawn pressed,
 * enabled or greyed.
 */
public final class Toolbar {

    static final boolean[] enabled = new boolean[3];
    static final boolean[] pressed = new boolean[3];

    private Toolbar() {
    }

    public static void update(int button, boolean down, boolean enable) {
        BrowserWindow w = WindowStack.getTopWindow();
        pressed[button] = down;
        // After a navigation the button follows the history of the top window.
        enabled[button] = enable && w != null && w.history.size() > 1
                && (button == 1 ? w.historyPos > 0 : w.historyPos < w.history.size() - 1);
        Browser.requestRepaint();
    }

    /** Draws the buttons in the bar at y, at a third and two thirds of its width. */
    static void paint(Graphics g, int y, int height) {
        int size = height / 3;
        for (int b = 1; b <= 2; b++) {
            int cx = Browser.screenWidth * b / 3;
            g.setColor(enabled[b] ? UiPainter.palette[pressed[b] ? 43 : 46] : UiPainter.palette[43]);
            int x = b == 1 ? cx - size : cx + size;
            int dir = b == 1 ? -1 : 1;
            g.fillTriangle(x + dir * size, y + height / 2, x, y + height / 2 - size, x, y + height / 2 + size);
        }
    }
}
