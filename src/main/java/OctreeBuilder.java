/*
 * Builds the colour octree behind the quantizer. addPixels routes each pixel from the root down to
 * the current depth and adds its channels to the leaf it reaches, folding the tree a level when
 * filled passes limit. reduce then merges nodes until count is at most maxColors.
 */
import javax.microedition.lcdui.Image;

final class OctreeBuilder {
     private Image source;
     private int maxColors;
     private int limit;
     boolean detail;
     boolean withAlpha;
     private ProgressListener listener;

     int filled;
     int depth;
     
     int count;
     OctreeNode root;
     int[] palette;

     OctreeBuilder(Image source, int max, int limit, boolean details, boolean transparent, ProgressListener p) {
          int temp;
          this.source = source;
          maxColors = max;
          this.limit = limit;
          this.detail = details;
          withAlpha = transparent;
          listener = p;
          // depth is one less than the number of divisions by 4 that bring max to zero, kept
          // within 2 to 8. For 256 the divisions give 64, 16, 4, 1, 0, so depth is 5; a max of 0
          // gives 2.
          depth = 1;
          for (temp = max; temp != 0; ++depth) temp /= 4;
          if (depth > 1) --depth;
          if (depth > 8)
               depth = 8;
          else if (depth < 2) depth = 2;
          root = new OctreeNode(this);
     }

     final void addPixels() {
          int width, height, x, y, red, green, blue, alpha, level, n;
          OctreeNode current;
          int[] pixels;
          width = source.getWidth();
          height = source.getHeight();
          pixels = new int[width];
          if (listener != null) {
               listener.setProgress(0L);
               listener.setTotal((long) height);
          }
          for(y = 0; y < height; y++) {
               source.getRGB(pixels, 0, width, 0, y, width, 1);
               for(x = 0; x < width; x++) {
                    red = (pixels[x] >> 16) & 0xFF;
                    green = (pixels[x] >> 8) & 0xFF;
                    blue = pixels[x] & 0xFF;
                    alpha = pixels[x] >>> 24;
                    // This is checked before every pixel, so the tree is folded and depth
                    // shortened as soon as filled exceeds limit, before that pixel goes in.
                    if (filled > limit) {
                         root.collapseLeaves();
                         --depth;
                    }
                    for (level = 1, current = root; level <= depth; ++level) {
                         if (withAlpha)
                         n = (red > current.centerRed ? 1 : 0) | ((green > current.centerGreen ? 1
                                   : 0) << 1) | ((blue > current.centerBlue ? 1 : 0) << 2)
                                   | ((alpha > current.centerAlpha ? 1 : 0) << 3);
                         else
                         n = (red > current.centerRed ? 1 : 0) | (green
                                   > current.centerGreen ? 1 : 0) << 1
                                   | ((blue > current.centerBlue ? 1 : 0) << 2);
                         // The new node must link itself into current.children[n], since the next
                         // line reads it back.
                         if (current.children[n] == null)
                              new OctreeNode(current, n, level);
                         current = current.children[n];
                         // Visits nearer the root weigh more: 16384 at level 1, 8192 at level 2.
                         current.threshold += ColorQuantizer.powers[level];
                    }
                    ++current.count;
                    current.sumRed += red;
                    current.sumGreen += green;
                    current.sumBlue += blue;
                    current.sumAlpha += alpha;
               }
               if (listener != null)
                    listener.advance(1);
          }
     }

     final void reduce() {
          long s = 1L;
          // Each pass zeroes count before root.reduce runs and hands the returned value on to the
          // next pass.
          while (count > maxColors) {
               count = 0;
               s = root.reduce(s, 2147483647L);
          }
     }
}
