/*
 * Numbers the focusable entries of a page so the user can pick one by typing digits. start() loads
 * the entries and sets the label padding, and paint() draws a label at each entry whose number
 * still begins with the typed digits. handleKey() builds Browser.instance.enteredNumber digit by
 * digit and, once it falls in range, focuses the matching entry and reacts as
 * Browser.numberKeyMode says. refreshTimer() eases the padding towards centerOffset and asks for
 * repaints, and reset() ends the sequence. The padding and timing fields are static, so every
 * instance shares them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageNumberInput {
  private final BrowserWindow window;

  private final Page page;

  /**
   * int[] entries from page.getFocusableEntries(); below, slots 0 and 1 are the position in the
   * page, 4 the focus index and 5 the label number.
   */
  private Vector entries;

  /**
   * Current padding around the number labels, animated towards centerOffset
   */
  private static int digitPadding;

  private static int centerOffset;

  /**
   * -1 while no sequence is running, which makes isInputTimedOut() return false.
   */
  private static int lastInputTime = -1;

  private Image[] digitImages;

  private Image[] highlightImages;

  /**
   * Maps a target image height to a scaled digit set, so each padding size is scaled only once.
   */
  private Hashtable scaledImageCache;

  public PageNumberInput(BrowserWindow window) {
    this.window = window;
    page = window.page;
  }

  /**
   * Expects images to hold all ten digits, indexed by digit value.
   */
  private static Image[] scaleImages(Image[] images, int size) {
    Image[] image = new Image[10];
    for (int i = 0; i < 10; i++) {
      image[i] = UiPainter.scaleImage(images[i],
          -1, size, false, true);
    }
    return image;
  }

  /**
   * True only once easing returns the current padding unchanged and that padding is nonzero.
   */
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

      // Each image is sized to its own glyph, so digits of different widths are laid side by side
      // by their widths in paint().
      int width = Browser.charsWidth(1, chars, 0);
      int height = Browser.fontHeight(1, 0);

      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();

      UiPainter.drawGradientRect(graphics,
          null, 0, 0, width + 1, height + 1,
          UiPainter.palette[37],
          UiPainter.palette[38], 0);

      // Render the number
      graphics.setColor(numberColor);
      UiPainter.drawChars(graphics, 1, chars, 0,
          chars.length, 0, 0, 0);

      images[i] = image;
    }
    return images;
  }

  public final void start() {
    entries = page.getFocusableEntries();

    // Compute initial offset
    digitPadding = -Browser.measureText(1, "1", 0) >> 1;
    // Start and target are equal, so easing begins at rest; a "1" 7 px wide gives -7 >> 1 = -4,
    // because the shift rounds toward negative infinity.
    centerOffset = digitPadding;
    lastInputTime = (int) System.currentTimeMillis();
  }

  public final void reset(boolean releaseEntries) {
    Browser.instance.enteredNumber = 0;

    // enteredNumber is cleared even without a page; releaseEntries only decides whether a repaint
    // follows.
    if (page != null) {
      entries = null;
      digitPadding = 0;
      lastInputTime = -1;

      digitImages = null;
      highlightImages = null;
      scaledImageCache = null;
    }

    if (releaseEntries) {
      Browser.instance.repaint();
    }
  }

  public final boolean handleKey(int keyCode) {
    // Any non-digit key ends the sequence, but the method still returns true, so the key counts as
    // handled.
    if (keyCode < '0' || keyCode > '9') {
      // Something else than a number!
      // Exit the entering sequence
      reset(true);
    } else {
      // The first and last entries' label numbers bound the valid input; an empty or null entries
      // would fail here.
      final int min = ((int[]) entries.firstElement())[5];
      final int max = ((int[]) entries.lastElement())[5];

      // Insert the key
      Browser.instance.enteredNumber = Browser.instance.enteredNumber * 10 + (keyCode - '0');

      // With labels 10..25, typing 1 then 2 gives 12, inside the range, so the entry at index 12 -
      // 10 = 2 is chosen.
      if (Browser.instance.enteredNumber >= min && Browser.instance.enteredNumber <= max) {
        // A valid value has been entered
        int i = Browser.instance.enteredNumber - min;

        final int foff;
        if (entries != null && entries.size() > i) {
          foff = ((int[]) entries.elementAt(i))[4];
          // reset() runs first so enteredNumber is 0 and the labels vanish before focus moves.
          reset(false);
          page.focusIndex = foff;
          page.updateFocus(false, true);

          // Mode 2 shows a link prompt when all the checks pass; if any fails, it falls through to
          // mode 1 and activates the focus directly.
          switch (Browser.numberKeyMode) {
            case 2: {
              String url = Browser.normalizeUrl(page.getLink(), false);

              if (url == null) {
                url = page.getUrl();
              }

              if (!window.hasFlag(2) &&
                  !window.hasFlag(8) &&
                  !Browser.isSpecialUrl(url) &&
                  !Browser.isWindowExcluded(window) &&
                  !page.loading &&
                  TextUtils.isNotEmpty(url) &&
                  !url.equals(Browser.emptySlotAddress()) &&
                  Browser.instance.showLinkPrompt(window, false, false, false)) {
                Browser.instance.updateLayout();
                break;
              }
            }
            case 1: {
              page.activateFocus(false);
              break;
            }
          }
          // Update the display and exit!
          Browser.instance.repaint();
        } else {
          reset(true);
        }
      } else if (Browser.instance.enteredNumber > max) {
        reset(true);
      } else {
        // A lone first digit must be able to start a label: with labels 10..25, digits 1..10 pass,
        // so 3 waits for a second digit while 0 resets; with labels all below 10, any digit here
        // is below min and resets.
        if (Browser.instance.enteredNumber < 10) {
          // Check that the first digit can start a valid number
          int start = min;
          int end = max;
          if (end >= 10) {
            start = 1;
            end = min;
          }
          if (Browser.instance.enteredNumber < start || Browser.instance.enteredNumber > end) {
            // This is an invalid start character,
            // exit the sequence
            reset(true);
            return true;
          }
        }
        Browser.requestRepaint();
      }
    }
    return true;
  }

  public final boolean paint(Graphics g) {
    if (hasEntries()) {
      final int entryCount = entries.size();

      // Get the current page number as characters
      String s = (Browser.instance.enteredNumber != 0 ? String.valueOf(Browser.instance.enteredNumber) : "");
      char[] enteredDigitChars = s.toCharArray();

      final int screenWidth = window.width;
      final int screenHeight = window.height;

      for (int i = 0; i < entryCount; ++i) {
        // Render a number under each focusable control
        final int[] entry = (int[]) entries.elementAt(i);

        // Determine the size of the number
        // and find out if it should be rendered
        final char[] chars = String.valueOf(entry[5]).toCharArray();
        // Typing 1 leaves 12 drawn but skips 7, which is no longer than the input, and 23, which
        // fails the prefix check below.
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

        // The 4 px is 2 px of margin on each side; the clamp keeps the whole label at least 2 px
        // inside the window.
        final int numberWidth = Browser.charsWidth(1, chars, 0) + 4;
        final int numberHeight = Browser.fontHeight(1, 0) + 4;

        // Create the display rectangle
        int nx = Browser.clamp(window.x - window.page.scrollX + entry[0],
            window.x + 2, window.x + screenWidth - 2 - numberWidth);

        int ny = Browser.clamp(window.y - window.page.scrollY + entry[1],
            window.y + 2, window.y + screenHeight - 2 - numberHeight);

        // Half the padding is taken from each side, so the rectangle grows or shrinks around its
        // centre; negative padding shrinks it.
        int x = nx - (digitPadding >> 1),
            y = ny - (digitPadding >> 1);

        UiPainter.drawFocusRect(g,
            x, y, numberWidth + digitPadding,
            numberHeight + digitPadding, true);

        if (Browser.useDigitImages) {
          // Draw number images

          if (digitImages == null) {
            digitImages = createDigitImages(UiPainter.palette[42]);
          }
          if (highlightImages == null) {
            highlightImages = createDigitImages(UiPainter.palette[43]);
          }

          Image[] perimg = null;

          // Only the non-highlighted digits use the scaled set; highlighted digits keep their
          // unscaled size.
          if (Browser.scaleCount > 0) {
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
            // Without scaling, digits start at the unpadded 2 px inset, whatever the padding.
            x = nx + 2;
            y = ny + 2;
          }

          for (int j = 0; j < chars.length; j++) {
            Image[] imgArray;
            // Digits already typed are highlighted only on labels of two or more digits.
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
              g.setColor(UiPainter.palette[43]);
            } else {
              g.setColor(UiPainter.palette[42]);
            }
            UiPainter.drawChars(g, 1,
                chars, j, 1, x, y, 0);
            x += Browser.charWidth(1, chars[j], 0);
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

      // Eases from the current padding towards centerOffset over 300 ms, timed from lastInputTime.
      digitPadding = Browser.easeCurve(
          digitPadding, centerOffset,
          0, lastInputTime, 300L, true);
      // A repaint is flagged only when the padding moved and none is pending yet.
      if (last != digitPadding &&
          !Browser.repaintPending) {
        Browser.repaintNeeded = true;
        Browser.repaintPending = true;
      }
    }
  }

  public final boolean hasEntries() {
    return (entries != null && !entries.isEmpty());
  }

}
