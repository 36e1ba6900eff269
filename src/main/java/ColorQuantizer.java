/*
 * Reduces an image's colours to a palette with an octree. The constructor feeds every pixel into
 * the builder, merges nodes until the colour count fits, then fills the palette from the tree.
 * nearestColor later walks that same tree to map an ARGB value to a palette index.
 */
import javax.microedition.lcdui.Image;

public final class ColorQuantizer {
     private OctreeBuilder builder;
     /**
      * squares[d + 255] holds d * d for a channel difference d from -255 to 255. powers halves per
      * level, so level 1 adds 16384 and level 8 adds 128.
      */
     static int squares[], powers[];

     static {
          int i;
          squares = new int[511];
          for (i = -255; i <= 255; ++i) squares[i + 255] = i * i;
          powers = new int[9];
          for (i = 0; i < 9; ++i) powers[i] = 1 << (15 - i);
     }

     public final int[] palette() {
          return builder.palette;
     }

     public ColorQuantizer(Image im, int max, int limit, boolean detail,
    		 boolean withAlpha, ProgressListener listener) {
          // The tree is built for at most max colours and folded past limit nodes; detail turns on
          // the nearest-colour search, withAlpha chooses whether alpha splits the tree, and
          // listener follows the rows added.
          builder = new OctreeBuilder(im, max, limit, detail, withAlpha, listener);
          builder.addPixels();
          builder.reduce();
          // The palette is sized by the count reduce left, and count is zeroed before
          // storeAverageColor walks from the root.
          builder.palette = new int[builder.count];
          builder.count = 0;
          builder.root.storeAverageColor();
     }

     public final int nearestColor(int argb) {
          int r, g, b, a, n, nearest;
          OctreeNode node;
          r = (argb >> 16) & 0xFF;
          g = (argb >> 8) & 0xFF;
          b = argb & 0xFF;
          a = argb >>> 24;
          node = builder.root;
          if (builder.withAlpha) {
               while (true) {
                    // Each channel above the node's centre sets one bit, red in bit 0 up to alpha
                    // in bit 3. Red and blue above with green and alpha below give child 5.
                    n = (r > node.centerRed ? 1 : 0) | ((g > node.centerGreen ? 1 : 0) << 1)
                              | ((b > node.centerBlue ? 1 : 0) << 2)
                              | ((a > node.centerAlpha ? 1 : 0) << 3);
                    if (node.children[n] == null)
                         break;
                    node = node.children[n];
               }
          } else {
               while (true) {
                    n = (r > node.centerRed ? 1 : 0) | ((g > node.centerGreen ? 1 : 0) << 1)
                              | ((b > node.centerBlue ? 1 : 0) << 2);
                    if (node.children[n] == null)
                         break;
                    node = node.children[n];
               }
          }
          // The detail search starts at the leaf's parent, with bestDistance at its maximum so any
          // candidate beats it.
          if (builder.detail) {
              NearestMatch match;
              match = new NearestMatch();
              match.bestDistance = Integer.MAX_VALUE;
              node.parent.findNearestColor(r, g, b, a, match);
              nearest = match.bestIndex;
          } else
            nearest = node.paletteIndex;
          return nearest;
     }
}
