/*
 * Holds an image with its index, pixels, position and frames; imageFor returns it only for a
 * non-null, equal key window in mode 1.
 */
import javax.microedition.lcdui.Image;

public final class ImageSlot {
     public Image image; public int index; public int[] pixels;
     public int x; public int y; public Image[] frames; public BrowserWindow key;

     public ImageSlot() {
     }

     public final Image imageFor(BrowserWindow ti) {
          if (ti == null || ti.mode != 1 || !ti.equals(key))
               return null;
          return image;
     }
}
