/**
 * The box of a page element that holds an embedded control (the colour picker of MediaPlayerCanvas),
 * and the link whose parameters the control writes.
 */
public class Panel {

    public int x;
    public int y;
    public int width;
    /** The link the element belongs to; null when the control writes nowhere. */
    public Link link;

    public Panel(int x, int y, int width, Link link) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.link = link;
    }

    /** A link of a page and the query-like parameters sent when it is used ("n=…&c=…"). */
    public static class Link {

        public String params;

        public Link(String params) {
            this.params = params;
        }
    }
}
