import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageNumberInput {
  private final BrowserWindow window;

  private final WebPage page;

  private Vector entries;

  /**
   * Current padding around the number labels, animated towards centerOffset
   */
  private static int digitPadding;

  private static int centerOffset;

  private static int lastInputTime = -1;

  private Image[] digitImages;

  private Image[] highlightImages;

  private Hashtable scaledImageCache;

  public PageNumberInput(BrowserWindow window) {
    this.window = window;
    page = window.page;
  }

  private static Image[] scaleImages(Image[] images, int size) {
    Image[] image = new Image[10];
    for (int i = 0; i < 10; i++) {
      image[i] = GraphicsUtil.scaleImage(images[i],
          -1, size, false, true);
    }
    return image;
  }

  public static boolean isInputTimedOut() {
    if (lastInputTime != -1) {
      int i = Browser.easeCurve(digitPadding, centerOffset,
          0, lastInputTime, 300L, true);
      if (i == digitPadding && i != 0) return true;
    }
    return false;
  }

  private static Image[] createDigitImages(int numberColor) {
    Image[] images = new Image[10];
    for (int i = 0; i < 10; i++) {
      char[] chars = new char[1];
      chars[0] = (char) (i + '0');

      int width = Browser.charsWidth2(1, chars, 0);
      int height = Browser.computeOffsetX(1, 0);

      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();

      GraphicsUtil.drawGradientRect(graphics,
          null, 0, 0, width + 1, height + 1,
          GraphicsUtil.palette[37],
          GraphicsUtil.palette[38], 0);

      // Render the number
      graphics.setColor(numberColor);
      GraphicsUtil.drawChars(graphics, 1, chars, 0,
          chars.length, 0, 0, 0);

      images[i] = image;
    }
    return images;
  }

  public final void start() {
    entries = page.getFocusableEntries();

    // Compute initial offset
    digitPadding = -Browser.measureText(1, "1", 0) >> 1;
    centerOffset = digitPadding;
    lastInputTime = (int) System.currentTimeMillis();
  }

  public final void reset(boolean releaseEntries) {
    BrowserCanvas.instance.enteredNumber = 0;

    if (page != null) {
      entries = null;
      digitPadding = 0;
      lastInputTime = -1;

      digitImages = null;
      highlightImages = null;
      scaledImageCache = null;
    }

    if (releaseEntries) {
      BrowserCanvas.instance.repaint();
    }
  }

  public final boolean handleKey(int keyCode) {
    if (keyCode < '0' || keyCode > '9') {
      // Something else than a number!
      // Exit the entering sequence
      reset(true);
    } else {
      final int min = ((int[]) entries.firstElement())[5];
      final int max = ((int[]) entries.lastElement())[5];

      // Insert the key
      BrowserCanvas.instance.enteredNumber = BrowserCanvas.instance.enteredNumber * 10 + (keyCode - '0');

      if (BrowserCanvas.instance.enteredNumber >= min && BrowserCanvas.instance.enteredNumber <= max) {
        // A valid value has been entered
        int i = BrowserCanvas.instance.enteredNumber - min;

        final int foff;
        if (entries != null && entries.size() > i) {
          foff = ((int[]) entries.elementAt(i))[4];
          reset(false);
          page.focusOffset = foff;
          page.updateFocus(false, true);

          switch (Browser.itemCount) {
            case 2: {
              String url = Browser.normalizeUrl(page.getLinkUrl(), false);

              if (url == null) {
                url = page.getUrl();
              }

              if (!window.hasFlag(2) &&
                  !window.hasFlag(8) &&
                  !Browser.isSpecialUrl(url) &&
                  !BrowserCanvas.isWindowExcluded(window) &&
                  !page.loading &&
                  StringUtil.isNotEmpty(url) &&
                  !url.equals("www.") &&
                  BrowserCanvas.instance.showLinkPrompt(window, false, false, false)) {
                BrowserCanvas.instance.updateLayout();
                break;
              }
            }
            case 1: {
              page.activateFocus(false);
              break;
            }
          }
          // Update the display and exit!
          BrowserCanvas.instance.repaint();
        } else {
          reset(true);
        }
      } else if (BrowserCanvas.instance.enteredNumber > max) {
        reset(true);
      } else {
        if (BrowserCanvas.instance.enteredNumber < 10) {
          // Check that the first digit can start a valid number
          int start = min;
          int end = max;
          if (end >= 10) {
            start = 1;
            end = min;
          }
          if (BrowserCanvas.instance.enteredNumber < start || BrowserCanvas.instance.enteredNumber > end) {
            // This is an invalid start character,
            // exit the sequence
            reset(true);
            return true;
          }
        }
        BrowserCanvas.requestRepaint();
      }
    }
    return true;
  }

  public final boolean paint(Graphics g) {
    if (hasEntries()) {
      final int entryCount = entries.size();

      // Get the current page number as characters
      String s = (BrowserCanvas.instance.enteredNumber != 0 ? String.valueOf(BrowserCanvas.instance.enteredNumber) : "");
      char[] enteredDigitChars = s.toCharArray();

      final int screenWidth = window.widthY;
      final int screenHeight = window.viewHeight();

      for (int i = 0; i < entryCount; ++i) {
        // Render a number under each focusable control
        final int[] entry = (int[]) entries.elementAt(i);

        // Determine the size of the number
        // and find out if it should be rendered
        final char[] chars = String.valueOf(entry[5]).toCharArray();
        if (enteredDigitChars.length >= chars.length) {
          continue; // Only render shorter numbers
        }

        boolean found = false;
        for (int j = enteredDigitChars.length; --j >= 0; ) {
          if (enteredDigitChars[j] != chars[j]) {
            found = true;
            break;
          }
        }

        if (found) {
          continue; // Do not render non-matching inputs
        }

        final int numberWidth = Browser.charsWidth2(1, chars, 0) + 4;
        final int numberHeight = Browser.computeOffsetX(1, 0) + 4;

        // Create the display rectangle
        int nx = Browser.clampWithDelta(window.ltX - window.page.scrollX + entry[0],
            window.ltX + 2, window.ltX + screenWidth - 2 - numberWidth);

        int ny = Browser.clampWithDelta(window.hashCount - window.page.scrollY + entry[1],
            window.hashCount + 2, window.hashCount + screenHeight - 2 - numberHeight);

        int x = nx - (digitPadding >> 1),
            y = ny - (digitPadding >> 1);

        GraphicsUtil.drawFocusRect(g,
            x, y, numberWidth + digitPadding,
            numberHeight + digitPadding, true);

        if (Browser.useDigitImages) {
          // Draw number images

          if (digitImages == null) {
            digitImages = createDigitImages(GraphicsUtil.palette[42]);
          }
          if (highlightImages == null) {
            highlightImages = createDigitImages(GraphicsUtil.palette[43]);
          }

          Image[] perimg = null;

          if (Browser.errorCount > 0) {
            // Scaled images are cached by their target height
            Integer key = new Integer(
                digitImages[0].getHeight() + digitPadding);

            if (scaledImageCache == null) {
              scaledImageCache = new Hashtable();
            }

            if (scaledImageCache.containsKey(key)) {
              perimg = (Image[]) scaledImageCache.get(key);
            } else {
              perimg = scaleImages(digitImages, key.intValue());
              scaledImageCache.put(key, perimg);
            }
            y += 2;
            x += 2;
          } else {
            x = nx + 2;
            y = ny + 2;
          }

          for (int j = 0; j < chars.length; j++) {
            Image[] imgArray;
            if (enteredDigitChars.length > j && chars.length > 1 && chars[j] == enteredDigitChars[j]) {
              imgArray = highlightImages;
            } else if (perimg != null) {
              imgArray = perimg;
            } else {
              imgArray = digitImages;
            }

            g.drawImage(imgArray[chars[j] - '0'], x, y, g.TOP | g.LEFT);
            x += imgArray[chars[j] - '0'].getWidth();
          }
        } else {
          // Draw digits one by one
          int j;
          y = ny + 2;
          x = nx + 2;
          for (j = 0; j < chars.length; j++) {
            if (enteredDigitChars.length > j && chars.length > 1 && chars[j] == enteredDigitChars[j]) {
              g.setColor(GraphicsUtil.palette[43]);
            } else {
              g.setColor(GraphicsUtil.palette[42]);
            }
            GraphicsUtil.drawChars(g, 1,
                chars, j, 1, x, y, 0);
            x += Browser.clampInt(1, chars[j], 0);
          }

        }
      }
      return true;
    }
    return false;
  }

  public final void refreshTimer() {
    if (hasEntries()) {
      int last = digitPadding;

      digitPadding = Browser.easeCurve(
          digitPadding, centerOffset,
          0, lastInputTime, 300L, true);
      if (last != digitPadding &&
          !BrowserCanvas.repaintPending) {
        BrowserCanvas.repaintNeeded = true;
        BrowserCanvas.repaintPending = true;
      }
    }
  }

  public final boolean hasEntries() {
    return (entries != null && !entries.isEmpty());
  }

}
