/**
 * Registers itself as Page.blankPage on construction, and its render draws nothing.
 */
public final class NullRenderer extends Page {
    public NullRenderer() {
        blankPage = this;
    }

    @Override
    public final void render(int first, BrowserWindow tab, int second, boolean flag, PathTree pathTree) {
    }
}
