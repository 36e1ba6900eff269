public final class NullRenderer extends Page {
    public NullRenderer() {
        // Each new instance replaces the shared blankPage.
        blankPage = this;
    }

    /**
     * Draws nothing for any arguments.
     */
    @Override
    public final void render(int first, BrowserTab tab, int second, boolean flag, PathTree pathTree) {
    }
}
