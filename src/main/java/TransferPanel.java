/*
 * Paints a page in one of three forms. Normally it shows the transfer queue, with a title and
 * progress line for each row and a detail box for the selected transfer. When hidden is set it
 * shows a network progress view with direction arrows, timing text and an optional log pane. As
 * Browser.progressPanel it shows a centred info overlay. ProgressListener calls store position,
 * length, heading and subheading, which refresh and the overlay paint then pass on, while
 * showTransfer and showDetails format the text fields the hidden view draws. render places one
 * link per row at itemHeight spacing, and paint, scroll and activateFocus keep focusIndex,
 * selectedIndex and Browser.selectedTransfer equal. Changes that are not painted at once set
 * needsRepaint, which refresh2 later acts on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Renders the active transfer progress overlay and owns related state.
 */
public final class TransferPanel extends Page implements ProgressListener {
    public static String label;
    /**
     * Static, so setIndeterminate on any instance changes it for all instances.
     */
    static boolean enabled;
    private long position;
    private long length;
    /**
     * Reused by joinParts across calls to avoid a new buffer each time.
     */
    private StringBuffer builder;

    public boolean hidden;
    public int firstVisible;
    public int lastVisible;
    String message;
    public long startTime;
    String logText;

    int rowCount;
    /**
     * A second progress pair, drawn as its own percent bar under the main one in the overlay.
     */
    public int extraDone;
    public int extraTotal;
    boolean needsRepaint;

    private String subtitle;
    private String note;
    private String caption;
    private String hint;
    /**
     * The periodic job from startProgress; its startTime also drives the time-based progress in
     * the hidden view.
     */
    private TimerJob progressTask;
    private long progressDone;
    private long progressTotal;
    /**
     * Shared by all rows: each loading row that is painted moves it on, and it is drawn as the bar
     * value in place of the real done count.
     */
    private int scrollOffset;
    private String heading;
    private String subheading;
    public BrowserWindow target;
    public int selectedIndex;
    /**
     * One int[5] per painted row: transfer index, x, y relative to the panel top, width and
     * height. Entries are reused between paints, and only the first rowCount are current.
     */
    final Vector rowBuffers;

    public TransferPanel(BrowserWindow target) {
        this.target = target;
        selectedIndex = 0;
        rowBuffers = new Vector();
        // Ten rows are filled in advance so the first paint seldom has to grow the vector.
        ensureRowBuffers(10);
    }

    /**
     * Draws lines of width 7, 5, 3 and 1, each one pixel right of and below the last, which forms
     * a downward triangle. Starting at y 10 it fills rows 10 to 13 and returns 13, so a second
     * call can stack onto the first.
     */
    private static int drawStepLines(Graphics graphics, int x, int y) {
        for (int step = 6; step >= 0; step -= 2) {
            graphics.drawLine(x, y, x + step, y);
            ++x;
            ++y;
        }
        return y - 1;
    }

    private static int drawPercentBar(Graphics graphics, long done, long total, int x, int y, int lineH, int width) {
        // total must be positive, which both callers check. done 512 of 2048 gives 25 and the
        // label "25%", centred one line down, with the bar a further line down; the returned y is
        // two lines lower.
        int percent = (int) (done * 100L / total);
        graphics.setColor(UiPainter.palette[46]);
        String s = TextUtils.concat2(String.valueOf(percent), "%");
        y += lineH;
        UiPainter.drawText(graphics, 0, s, width >> 1, y, 17, 0);
        y += lineH;
        UiPainter.drawRatioBar(graphics, 7, y, width - 5, 5, done, total, false, false);
        return y;
    }

    private static int drawWrappedText(Graphics graphics, String text, int x, int y, int width) {
        int lh = lineHeight();
        // Returns the y below the last drawn line, so the detail box calls chain one block under
        // the last.
        String[] lines = TextUtils.splitLines(0, text, width);
        int k = 0;
        while (k < lines.length) {
            UiPainter.drawText(graphics, 0, lines[k], x, y, 20, 0);
            ++k;
            y += lh;
        }
        return y;
    }

    private static void setStateColor(Graphics graphics, Transfer transfer) {
        // Precedence is finished, then aborted, paused, failed and the default; paused and failed
        // share one colour, and the alpha byte is masked off.
        graphics.setColor(transfer.isFinished() ? UiPainter.palette[53] & 0xFFFFFF : (transfer.isAborted() ? UiPainter.palette[55] & 0xFFFFFF : (transfer.isPaused() ? UiPainter.palette[54] & 0xFFFFFF : (transfer.isFailed() ? UiPainter.palette[54] & 0xFFFFFF : UiPainter.palette[56] & 0xFFFFFF))));
    }

    public static void drawInfoPanel(Graphics graphics, String title, String text, long done, long total, int extraDone, int extraTotal) {
        UiPainter.drawInfoOverlay(graphics);
        Browser.paintBackground(graphics, false);
        // The frame height counts the wrapped lines, 3 more for a main bar, 1 for an extra bar and
        // 1 for the title: two text lines with a main bar and no extra bar give 6 line heights.
        String[] lines = TextUtils.wrapToWidth(0, text, 0, Browser.screenWidth - 16, -1);
        int count = lines.length;
        if (total > 0L) {
            count += 3;
        }
        if (extraTotal > 0) {
            ++count;
        }
        int top = Browser.screenHeight >> 2;
        int lineH = Browser.fontHeight(1, 0);
        int right = Browser.screenWidth - 10;
        ++count;
        UiPainter.fillFrame(graphics, 5, top, right, lineH * count, false);
        graphics.setColor(UiPainter.palette[96]);
        graphics.drawLine(7, top + lineH, right + 5 - 3, top + lineH);
        UiPainter.drawText(graphics, 1, title, right >> 1, top - 1, 17, 0);
        graphics.setColor(UiPainter.palette[46]);
        // Each line moves top down before it is drawn, and drawing stops at the first null entry;
        // the bars then continue from the last text line.
        for (int i = 0; i < lines.length && lines[i] != null; ++i) {
            String line = lines[i].trim();
            top += lineH;
            UiPainter.drawText(graphics, 0, line, right >> 1, top, 17, 0);
        }
        if (total > 0L) {
            top = drawPercentBar(graphics, done, total, 5, top, lineH, right);
        }
        if (extraTotal > 0) {
            // Starts from where the first bar ended, or right after the text when total is 0.
            drawPercentBar(graphics, extraDone, extraTotal, 5, top, lineH, right);
        }
    }

    private static int drawReverseStepLines(Graphics graphics, int x, int y) {
        for (int step = 0; step <= 6; step += 2) {
            graphics.drawLine(x, y, x + step, y);
            --x;
            ++y;
        }
        return y - 1;
    }

    private void ensureRowBuffers(int count) {
        while (rowBuffers.size() < count) {
            // New rows hold -1 in every slot; the vector only grows and never shrinks.
            int[] row = new int[]{-1, -1, -1, -1, -1};
            rowBuffers.addElement(row);
        }
    }

    static int lineHeight() {
        int lineH = Browser.fontHeight(0, 0);
        // A third of the font height is added as spacing, rounded down: 12 gives 16.
        return lineH + lineH / 3;
    }

    /**
     * Returns the pixel height of a single transfer queue row.
     */
    public static int itemHeight() {
        // Example: a header height of 16 gives 16 + 8 + 8 = 32 pixels per row, which
        // scrollToSelection uses for its scroll arithmetic.
        int header = headerHeight();
        return header + (header >> 1) + 8;
    }

    private static int headerHeight() {
        // The row header must fit both icon 58 and a line of text, so the taller of the two is
        // used.
        return Browser.maxInt(Browser.icons[58].getHeight(), Browser.fontHeight(0, 0));
    }

    private void clampSelection() {
        if ((Browser.transfers == null) || (Browser.transfers.isEmpty())) {
            selectedIndex = -1;
            return;
        }
        // Puts the index into 0 to size-1: 7 with five transfers becomes 4, and -1 with any
        // transfers becomes 0.
        selectedIndex = Browser.maxInt(Browser.minInt(selectedIndex, Browser.transfers.size() - 1), 0);
    }

    public final String joinParts(int intA, String textA, int intB, String textB, int intC, String textC) {
        if (builder == null) {
            builder = new StringBuffer();
        } else {
            builder.setLength(0);
        }
        // -1 leaves out a number and null leaves out a text: (3, "a", -1, "/", 10, "b") gives
        // "3a/10b".
        if (intA != -1) {
            builder.append(intA);
        }
        if (textA != null) {
            builder.append(textA);
        }
        if (intB != -1) {
            builder.append(intB);
        }
        if (textB != null) {
            builder.append(textB);
        }
        if (intC != -1) {
            builder.append(intC);
        }
        if (textC != null) {
            builder.append(textC);
        }
        return builder.toString();
    }

    @Override
    public final void refresh() {
        // subheading goes first and heading second, the same order the overlay paint uses for its
        // text and title.
        Browser.instance.showProgress(subheading, heading, position, length, extraDone, extraTotal);
    }

    @Override
    public final void advance(int amount) {
        position += amount;
    }

    @Override
    public final void setTotal(long total) {
        length = total;
    }

    @Override
    public final void showMessage(String heading, String subheading) {
        this.heading = heading;
        this.subheading = subheading;
    }

    public final void setMessage(String text, boolean immediate) {
        message = text;
        // Immediate mode repaints and services the repaint now; otherwise the change waits for
        // refresh2.
        if (immediate) {
            Browser.instance.repaint();
            Browser.instance.serviceRepaints();
        } else {
            needsRepaint = true;
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn unless the panel is open in the current tab, and the pending flag is
        // cleared since a repaint now would not be seen.
        if (!isShown()) {
            needsRepaint = false;
            return;
        }
        int headerH = headerHeight();
        int dia;
        // dia is headerH rounded up to an odd number (16 gives 17, 15 stays 15); it sets the
        // height of the selection highlight and the size of the wait circle.
        if ((headerH % 2) == 0) {
            dia = headerH + 1;
        } else {
            dia = headerH;
        }
        // A row takes step + half + 5 pixels: a header of 16 gives 19 + 8 + 5 = 32, which equals
        // itemHeight, so painted rows line up with the links from render.
        int step = headerH + 3;
        int half = headerH >> 1;
        int tabRight = target.x + target.width;
        int right = tabRight;
        // Rows leave room for a scrollbar on the right, and barLeft reaches over one on the left
        // so the detail box spans the full tab.
        if (!Browser.scrollBarLeft) {
            right -= Browser.scrollBarWidth;
        }
        int left = target.x;
        int barLeft = left;
        if (Browser.scrollBarLeft) {
            barLeft -= Browser.scrollBarWidth;
        }
        int top = target.y;
        int innerW = right - left;
        int bottom = Browser.screenHeight - Browser.footerHeight;
        int boxH = target.height;
        // The detail box takes four line heights plus 4, and rows must stop above listBottom.
        int barH = (lineHeight() << 2) + 4;
        int listBottom = bottom - barH;
        int boxColor;
        if (Browser.darkTheme) {
            boxColor = UiPainter.palette[109];
        } else {
            boxColor = UiPainter.palette[74];
        }
        UiPainter.fillPanel(graphics, left, top, innerW, boxH, boxColor, false);
        int rowY = top + 4 + 4;
        if (!hidden) {
            rowCount = 0;
            if (Browser.transfers == null) {
                needsRepaint = false;
            } else {
                clampSelection();
                // Rows scrolled above the top are not drawn, but y still advances past them so
                // later rows keep their positions.
                int y = rowY - target.page.scrollY;
                firstVisible = -1;
                lastVisible = -1;
                for (int idx = 0; idx < Browser.transfers.size(); ++idx) {
                    Transfer row = (Transfer) Browser.transfers.elementAt(idx);
                    if (row != null) {
                        if (y >= listBottom) {
                            break;
                        }
                        if (y > top) {
                            if (firstVisible == -1) {
                                firstVisible = idx;
                            }
                            lastVisible = idx;
                            if (selectedIndex == idx) {
                                int sel = UiPainter.palette[61] & 0xFFFFFF;
                                UiPainter.drawRoundedPanel(graphics, left + 4, y, innerW - 8, dia - 1, 0x29000000 | sel, 0, false);
                                graphics.setColor(sel);
                                graphics.drawRect(left + 4, y, innerW - 9, dia - 2);
                            }
                            ensureRowBuffers(rowCount + 5);
                            // ensureRowBuffers above keeps index rowCount in range.
                            int[] buf = (int[]) rowBuffers.elementAt(rowCount);
                            buf[0] = idx;
                            buf[1] = left + 1;
                            buf[2] = y - 1 - top;
                            buf[3] = innerW - 3;
                            buf[4] = step + half + 1;
                            ++rowCount;
                            int textRight = innerW - 3;
                            if (row.isStreaming() && row.getWaitTime() > 0) {
                                int circleX = right - dia - 4;
                                // The sweep is negative and proportional to the wait, so it turns
                                // clockwise from 12 o'clock. A wait of a quarter of networkTimeout gives
                                // -90 degrees and shade 63: red 63, green 192. Colour moves from
                                // green to red as the wait grows.
                                int sweep = row.getWaitTime() * -360 / Browser.networkTimeout;
                                int shade = Browser.absValue(sweep) * 255 / 360 & 0xFF;
                                graphics.setColor(255 - shade << 8 | shade << 16);
                                graphics.fillArc(circleX, y, dia, dia, 90, sweep);
                                graphics.setColor(0xD8D8D8);
                                graphics.drawArc(circleX, y, dia - 1, dia - 1, 90, 360);
                                // Text is narrowed by the circle plus a 7-pixel gap.
                                textRight -= dia + 7;
                            }
                            if (row.hasIcon()) {
                                int iconX = right - 4;
                                graphics.drawImage(Browser.icons[58], iconX, y, Graphics.RIGHT | Graphics.TOP);
                                // The icon sets textRight again, measured from left, in place of
                                // any width the circle removed.
                                textRight = iconX - Browser.icons[58].getWidth() - left - 3;
                            }
                            setStateColor(graphics, row);
                            UiPainter.drawText(graphics, 0, TextUtils.truncateToWidth(0, row.getTitle(), textRight), left + 3, y, 20, 0);
                        }
                        int bottomY = y + step;
                        // The progress line needs 6 pixels of room above the detail box, or the
                        // row and all rows after it are skipped.
                        if (bottomY >= listBottom - 6) {
                            break;
                        }
                        if (bottomY > top) {
                            progressTotal = row.getTotalSize();
                            progressDone = row.getDoneSize();
                            boolean isLoading = false;
                            // With no known total, a finished row shows a full bar (total = done).
                            // A streaming row shows a sweep that moves 5 of 100 per paint. Any
                            // other row gets total = 2 * done, or a fixed 50 of 100 when nothing
                            // has been done yet. In all three loading cases the bar draws
                            // scrollOffset, not done.
                            if (progressTotal <= 0L) {
                                if (row.isFinished()) {
                                    progressTotal = progressDone;
                                } else {
                                    if (row.isStreaming()) {
                                        progressTotal = 100L;
                                        scrollOffset = (scrollOffset + 5) % 100;
                                    } else {
                                        progressTotal = progressDone << 1;
                                        if (progressTotal <= 0L) {
                                            scrollOffset = 50;
                                            progressDone = 50L;
                                            progressTotal = 100L;
                                        }
                                    }
                                    isLoading = true;
                                }
                            }
                            int arrowEnd;
                            // Direction 2 draws two stacked green down-triangles plus an extra
                            // stroke; direction 1 draws one red triangle, and any other value one
                            // grey triangle.
                            if (row.direction == 2) {
                                graphics.setColor(0xFF00);
                                arrowEnd = drawStepLines(graphics, left + 2, bottomY);
                            } else if (row.direction == 1) {
                                graphics.setColor(0xFF0000);
                                arrowEnd = bottomY;
                            } else {
                                graphics.setColor(0xDDDDDD);
                                arrowEnd = bottomY;
                            }
                            drawStepLines(graphics, left + 2, arrowEnd);
                            if (row.direction == 2) {
                                graphics.setColor(0xB200);
                                graphics.drawLine(left + 2, bottomY + 3, left + 5, bottomY + 6);
                            } else if (row.direction == 1) {
                                graphics.setColor(0xB20000);
                            } else {
                                graphics.setColor(0x9B9B9B);
                            }
                            graphics.drawLine(left + 2, bottomY, left + 5, bottomY + 3);
                            UiPainter.drawRatioBar(graphics, left + 12, bottomY + 1, right - (left + 12) - 2, 5, !isLoading ? progressDone : scrollOffset, progressTotal, progressDone <= 0L && isLoading, isLoading && row.isStreaming());
                        }
                        // Moves down by half + 5 past the progress line to the next row's title.
                        y = bottomY + half + 5;
                    }
                }
                UiPainter.drawBorderBox(graphics, barLeft, listBottom, tabRight - barLeft - 1, barH, boxColor);
                if (Browser.infoShown) {
                    UiPainter.drawInfoOverlay(graphics);
                }
                // The selected transfer's name, its rate when streaming, its status, and then a
                // text for aborted, or the size text (a finished text once done) plus a paused or
                // failed note.
                if ((!Browser.transfers.isEmpty()) && (selectedIndex >= 0) && (selectedIndex < Browser.transfers.size())) {
                    Transfer sel = (Transfer) Browser.transfers.elementAt(selectedIndex);
                    if (sel != null) {
                        setStateColor(graphics, sel);
                        int textX = barLeft + 3;
                        int textY = drawWrappedText(graphics, sel.getName(), textX, listBottom + 2, tabRight - textX);
                        if (sel.isStreaming()) {
                            textY = drawWrappedText(graphics, TextUtils.concat3(Browser.text(371), TextUtils.formatSize(sel.getRate()), Browser.text(925)), textX, textY, tabRight - textX);
                        }
                        textY = drawWrappedText(graphics, sel.getStatusText(), textX, textY, tabRight - textX);
                        if (sel.isAborted()) {
                            textY = drawWrappedText(graphics, Browser.text(684), textX, textY, tabRight - textX);
                        } else {
                            if (!sel.isFinished()) {
                                textY = drawWrappedText(graphics, sel.getSizeText(), textX, textY, tabRight - textX);
                            } else {
                                textY = drawWrappedText(graphics, Browser.text(0), textX, textY, tabRight - textX);
                            }
                            if (sel.isPaused()) {
                                textY = drawWrappedText(graphics, Browser.text(37), textX, textY, tabRight - textX);
                            } else if (sel.isFailed()) {
                                // An error code of 0, or of 21 to 27, picks text 344; any other
                                // code picks text 38.
                                if ((sel.getErrorCode() == 0) || ((sel.getErrorCode() >= 21) && (sel.getErrorCode() < 28))) {
                                    textY = drawWrappedText(graphics, Browser.text(344), textX, textY, tabRight - textX);
                                } else {
                                    textY = drawWrappedText(graphics, Browser.text(38), textX, textY, tabRight - textX);
                                }
                            }
                        }
                        // The thumb appears only while the pointer is down (pointerDownTime is not
                        // -1).
                        if (Browser.instance.pointerDownTime != -1L) {
                            drawScrollbar(graphics, top, listBottom - top);
                        }
                    }
                }
            }
        } else {
            // The hidden view stacks a caption line, a message line and a progress line from rowY;
            // the timing text starts below them, and the log box starts four steps further down at
            // bottomLine.
            int y = top + 5 + (step << 1);
            y += half + 5;
            int bottomLine = y + (step << 2) + 5;
            int rest = bottom - bottomLine;
            int textW = innerW - 3;
            graphics.setColor(Browser.darkTheme ? UiPainter.palette[110] : UiPainter.palette[56]);
            if (caption != null) {
                UiPainter.drawText(graphics, 0, TextUtils.truncateToWidth(0, caption, textW), left + 3, rowY, 20, 0);
            }
            rowY += step;
            if (message != null) {
                UiPainter.drawText(graphics, 0, TextUtils.truncateToWidth(0, message, textW), left + 3, rowY, 20, 0);
            }
            rowY += step;
            // Stage 1 draws one green down-arrow and stage 2 two; stage 3 draws one red up-arrow
            // and stage 4 two.
            int stage = Browser.network.getStage();
            int arrowY;
            if ((stage == 1) || (stage == 2)) {
                graphics.setColor(0xFF00);
                arrowY = drawStepLines(graphics, left + 2, rowY);
                graphics.setColor(0xB200);
                graphics.drawLine(left + 2, rowY, left + 5, rowY + 3);
            } else {
                arrowY = rowY;
            }
            if (stage == 2) {
                graphics.setColor(0xFF00);
                drawStepLines(graphics, left + 2, arrowY);
                graphics.setColor(0xB200);
                graphics.drawLine(left + 2, arrowY, left + 5, arrowY + 3);
            }
            if ((stage == 3) || (stage == 4)) {
                graphics.setColor(0xFF0000);
                arrowY = drawReverseStepLines(graphics, left + 5, arrowY);
                graphics.setColor(0xB20000);
                graphics.drawLine(left + 5, rowY, left + 2, rowY + 3);
            }
            if (stage == 4) {
                graphics.setColor(0xFF0000);
                drawReverseStepLines(graphics, left + 5, arrowY);
                graphics.setColor(0xB20000);
                graphics.drawLine(left + 4, arrowY + 1, left + 2, arrowY + 3);
            }
            // Time-driven progress reaches 100 after networkTimeout milliseconds. With networkTimeout 5000, 2500
            // ms elapsed gives 50. This needs networkTimeout of at least 100 and a started progressTask.
            if (Browser.network.mode == 1) {
                Browser.network.progress.total = 100L;
                Browser.network.progress.done = (System.currentTimeMillis() - progressTask.startTime) / (Browser.networkTimeout / 100);
            }
            // Draws the values last set by showDetails or cleared by startProgress and
            // stopProgress, narrowed to int.
            UiPainter.drawRatioBar(graphics, left + 12, rowY + 1, right - (left + 12) - 2, 5, (int) progressDone, (int) progressTotal, false, false);
            graphics.setColor(Browser.darkTheme ? UiPainter.palette[110] : UiPainter.palette[56]);
            // The elapsed time is shown only once startTime is set to a value other than 0.
            if (startTime != 0L) {
                y = drawWrappedText(graphics, TextUtils.concat3(Browser.text(373), " ", TextUtils.formatDuration(System.currentTimeMillis() - startTime, true)), left, y, right - left);
            }
            if ((subtitle != null) && (subtitle.length() != 0)) {
                y = drawWrappedText(graphics, subtitle, left, y, right - left);
            }
            if (note != null) {
                y = drawWrappedText(graphics, note, left, y, right - left);
            }
            if ((hint != null) && (hint.length() > 0)) {
                y = drawWrappedText(graphics, joinParts(-1, Browser.text(594), -1, hint, -1, null), left, y + 5, right - left);
            }
            if (TextUtils.isNotEmpty(logText)) {
                UiPainter.drawBorderBox(graphics, left, bottomLine, right - 1, rest, boxColor);
                // Temporarily repurpose the tab's text area to render the log below the panel.
                int savedX = target.x;
                int savedY = target.y;
                int savedW = target.width;
                int savedH = target.height;
                int savedScroll = target.page.scrollY;
                int savedHeight = target.page.contentHeight;
                target.x = left + 2;
                target.y = bottomLine + 2;
                target.width = right - left - 4;
                target.height = bottom - bottomLine - 4;
                target.page.scrollY = 0;
                // A temporary page with the whole log as one line is laid out in the narrowed
                // bounds of target.
                Page log = new Page(null, null, new Vector());
                log.lines.addElement(logText);
                log.layout(target);
                if (log.contentHeight > target.height) {
                    // its last lines
                    log.scrollY = log.contentHeight - target.height;
                }
                log.paint(graphics, target);
                // Every saved value is put back, including the page's scroll and content height,
                // so the tab's own page is left as it was.
                target.x = savedX;
                target.y = savedY;
                target.width = savedW;
                target.height = savedH;
                target.page.scrollY = savedScroll;
                target.page.contentHeight = savedHeight;
            }
            if (Browser.infoShown) {
                UiPainter.drawInfoOverlay(graphics);
            }
        }
    }

    @Override
    public final void setIndeterminate(boolean indeterminate) {
        // Writes the static field, so the change applies to every panel.
        enabled = indeterminate;
    }

    public final void showTransfer(boolean indeterminate, long start, long total, long done, long spare, boolean repaint, String detail) {
        if (indeterminate) {
            if (total > 0L) {
                // Sizes are shown in kilobytes: 5,000,000 bytes becomes 4882.
                total >>= 10;
                showDetails(false, "", joinParts(-1, Browser.text(365), (int) total, Browser.text(367), -1, null), "", "", (int) total, 0, repaint, detail);
            } else {
                showDetails(false, "", joinParts(-1, Browser.text(365), -1, "?", -1, null), "", "", 0, 0, repaint, detail);
            }
        } else {
            total >>= 10;
            long doneKb = done >> 10;
            long elapsed = System.currentTimeMillis() - start;
            long speed;
            if (elapsed != 0L) {
                // Bytes per second; an elapsed time of 0 gives a speed of 0 rather than a division
                // by zero.
                speed = (int) (1000L * done / elapsed);
            } else {
                speed = 0L;
            }
            if (total > 0L) {
                // Remaining KB is turned back into bytes, divided by the speed and multiplied by
                // 1000 to give milliseconds. Total 2048 KB with 1,048,576 bytes done in 4000 ms
                // gives a speed of 262144, an ETA of 4000 ms and "50%". With a speed of 0, the
                // byte count itself is multiplied by 1000.
                long eta = Browser.absLong((speed != 0L ? (total - doneKb << 10) / speed : total - doneKb << 10) * 1000L);
                showDetails(false, TextUtils.concat2(String.valueOf(100L * doneKb / total), "%"), joinParts((int) doneKb, Browser.text(367), -1, "/", (int) total, Browser.text(367)), joinParts(-1, Browser.text(370), -1, TextUtils.formatDuration(Browser.absLong(eta), true), -1, null), joinParts(-1, Browser.text(371), (int) speed, Browser.text(372), -1, null), (int) total, (int) doneKb, repaint, detail);
            } else {
                // With an unknown total the bar is set to half of the done count, since the cast
                // binds before the shift.
                showDetails(false, "", joinParts((int) doneKb, Browser.text(367), -1, null, -1, null), joinParts(-1, Browser.text(371), (int) speed, Browser.text(372), -1, null), "", (int) doneKb, (int) doneKb >> 1, repaint, detail);
            }
        }
    }

    public final void showDetails(boolean open, String title, String message, String subtitle, String noteText, int total, int done, boolean repaint, String hint) {
        if (open && isShown()) {
            // Opening also scrolls the selection into view through openMenu.
            openMenu();
        }
        caption = TextUtils.truncateWithEllipsis(0, FileTask.describe(Browser.network.location), Browser.screenWidth - 6, null, 0);
        this.message = message;
        if (TextUtils.isNotEmpty(title)) {
            // A non-empty title is added in parentheses: "msg" and "50%" give "msg (50%)".
            this.message = TextUtils.concat4(this.message, " (", title, ")");
        }
        this.subtitle = subtitle;
        this.note = noteText;
        // With no positive total, the done count doubles as the total, so the bar draws full.
        progressTotal = total > 0 ? total : done;
        progressDone = done;
        this.hint = hint;
        // A repaint is requested only when asked for and the panel is visible; otherwise the flag
        // waits for refresh2.
        if (repaint && isShown()) {
            Browser.requestRepaint();
        } else {
            needsRepaint = true;
        }
    }

    @Override
    public final long getProgress() {
        return length;
    }

    @Override
    public final void setProgress(long progress) {
        position = progress;
    }

    public final void appendLog(String prefix, String line) {
        if (Browser.logEnabled) {
            // While logging is off, the line is not stored and only the repaint flag is set.
            logText = TextUtils.concat4(logText, prefix, line, "\n");
            Browser.requestRepaint();
        } else {
            needsRepaint = true;
        }
    }

    @Override
    public final String getMessage() {
        return heading;
    }

    @Override
    public final boolean isCancelled() {
        return FileTask.cancelled;
    }

    public final void startProgress() {
        // A task still running is kept and only the flag is set, so repeated calls start no second
        // timer.
        if (progressTask != null && !progressTask.finished) {
            needsRepaint = true;
            return;
        }
        progressTask = null;
        progressDone = progressTotal = 0L;
        progressTask = new TimerJob(38);
        // The time-based progress in paint measures elapsed time from this start time.
        progressTask.startTime = System.currentTimeMillis();
        progressTask.visible = !hidden;
        needsRepaint = true;
        // Runs now and then every 200 ms.
        Browser.instance.timer.scheduleAtFixedRate(progressTask, 0L, 200L);
    }

    public final void stopProgress() {
        // Does nothing when no task is running; otherwise it clears the bar values and cancels the
        // task.
        if (progressTask != null) {
            progressDone = progressTotal = 0L;
            progressTask.startTime = -1L;
            Browser.cancelTask(progressTask);
            progressTask = null;
        }
    }

    public final void clearLog() {
        logText = "";
        Browser.requestRepaint();
    }

    public final int getLogLength() {
        // logText starts as null and only clearLog or appendLog sets it.
        return logText.length();
    }

    public final String getLogText() {
        return logText;
    }

    public final synchronized void openMenu() {
        if (target == null) {
            // Without a window, the top window becomes the one the panel attaches to.
            target = WindowStack.getTopWindow();
        }
        kind = hidden ? 53361 : 17456;
        if (!isOpen()) {
            // The panel, which paints the list and the hidden view alike, opens in a popup over the
            // top window unless it is open; the popup's window becomes target.
            Browser.instance.openPopup(WindowStack.getTopWindow(), this);
        }
        // Runs whether or not a popup was just opened.
        scrollToSelection();
    }

    public final void scrollToSelection() {
        // Clamps first, then lays out so contentHeight is current before the scroll check.
        if ((hidden) || (target.page == null)) return;
        clampSelection();
        layout(target);
        if ((selectedIndex != -1) && (target.page != null) && (target.page.contentHeight > target.height)) {
            // Scrolls only when the page is taller than the viewport and the selected row ends
            // below it. The target is one row above the selection plus half a row: with rows of 32
            // and selection 5 that is 144, combined with the limit contentHeight - height.
            if ((selectedIndex + 1) * itemHeight() > target.height) {
                target.page.scrollTo(0, Browser.minInt((selectedIndex - 1) * itemHeight() + (itemHeight() >> 1), target.page.contentHeight - target.height));
            }
        }
    }

    public final void refresh2() {
        // Acts only on a pending repaint and never while the app is in the background.
        if (needsRepaint && !Browser.hidden) {
            // An open panel brings its tab forward, and screen 0 as well when showOnUpdate is set;
            // otherwise the browser does a general refresh. The flag is not cleared here.
            if (isOpen()) {
                Browser.instance.showTab(target);
                if (Browser.showOnUpdate) {
                    Browser.showScreen(0);
                }
            } else {
                Browser.instance.refresh(false);
            }
        }
    }

    /**
     * Returns whether the current logical selection is in the last rendered window.
     */
    public final boolean isSelectionVisible() {
        // firstVisible and lastVisible come from the last list paint, so this reflects that paint,
        // not later scrolling.
        return (selectedIndex != -1) && (selectedIndex >= firstVisible) && (selectedIndex <= lastVisible);
    }

    // ---- the panel as the page of a window: the transfers view, or the progress overlay ----

    /** The panel is the page of a window in its tab's stack. */
    boolean isOpen() {
        // The tab index is checked against the stack array before it is used to read the stack.
        return target != null && target.page == this && WindowStack.stacks != null && target.tabId < WindowStack.stacks.length
                && WindowStack.stacks[target.tabId] != null && WindowStack.stacks[target.tabId].contains(target);
    }

    /** The panel is open in the current tab. */
    boolean isShown() {
        return isOpen() && target.tabId == WindowStack.currentIndex;
    }

    /** The scroll thumb of the rows, which stand between y and y + h. */
    private void drawScrollbar(Graphics graphics, int y, int h) {
        if (contentHeight > h && h > 0) {
            // The thumb is h*h/contentHeight, at least 8: h 200 over content 400 gives 100, and
            // scrollY 100 puts it 100*100/200 = 50 below y.
            int thumb = Browser.maxInt(h * h / contentHeight, 8);
            int x = Browser.scrollBarLeft ? target.x : target.x + target.width - Browser.scrollBarWidth;
            UiPainter.drawScrollThumb(graphics, x, y + scrollY * (h - thumb) / (contentHeight - h), Browser.scrollBarWidth, thumb, true);
        }
    }

    /**
     * A link for each transfer row ("cmd:53297:" and the row: FIRE shows its properties), at the
     * place paint draws the row; the overlay has one link over the whole window (FIRE cancels).
     */
    public void render(int width, BrowserWindow tab, int height, boolean full, PathTree pathTree) {
        target = hostWindow = tab;
        elements.removeAllElements();
        links.removeAllElements();
        int h = itemHeight();
        int n = hidden || this == Browser.progressPanel ? 0 : Browser.transfers.size();
        for (int i = 0; i < n; i++) {
            // Links start 8 pixels down, like the first row in paint: with three transfers and
            // rows of 32 they sit at 8, 40 and 72, and contentHeight becomes 104.
            addLink(TextUtils.concat3(Browser.command(53297), ":", String.valueOf(i)), null, 0, 8 + i * h, width, h);
        }
        if (this == Browser.progressPanel) {
            addLink(null, null, 0, 0, width, height);
        }
        contentHeight = 8 + n * h;
        // With no links focus is -1; otherwise it is clamped to the new link count.
        focusIndex = links.isEmpty() ? -1 : Browser.clamp(focusIndex, 0, links.size() - 1);
    }

    public void paint(Graphics graphics, BrowserWindow w) {
        target = w;
        if (this == Browser.progressPanel) {
            // heading becomes the overlay title and subheading its text.
            drawInfoPanel(graphics, heading, subheading, position, length, extraDone, extraTotal);
            return;
        }
        // A change in transfer count leaves the links stale, so they are rebuilt before painting.
        if (!hidden && links.size() != Browser.transfers.size()) {
            layout(w);
        }
        // paint clamps selectedIndex, and the clamped value is copied back into focus and the
        // global selection.
        selectedIndex = focusIndex;
        paint(graphics);
        if (!hidden) {
            focusIndex = Browser.selectedTransfer = selectedIndex;
        }
    }

    /** Moves the selection a row and scrolls it into the rows above the detail box. */
    public boolean scroll(int dir, BrowserWindow w) {
        if (links.isEmpty() || this == Browser.progressPanel) {
            return false;
        }
        int row = Browser.clamp(focusIndex + dir, 0, links.size() - 1);
        focusIndex = selectedIndex = Browser.selectedTransfer = row;
        int h = itemHeight();
        // The visible height leaves out the detail box (four line heights plus 4) and 14 more
        // pixels. With rows of 32, a view of 200 and scrollY 0, moving to row 7 ends at 256, so
        // scrollY becomes 56.
        int view = w.height - (lineHeight() << 2) - 4 - 14;
        if (row * h < scrollY) {
            scrollY = row * h;
        } else if (row * h + h > scrollY + view) {
            scrollY = row * h + h - view;
        }
        return true;
    }

    public void activateFocus(boolean inNewTab) {
        if (this == Browser.progressPanel) {
            // Sets the global flag that isCancelled reports.
            FileTask.cancelled = true;
        } else if (focusIndex >= 0) {
            selectedIndex = Browser.selectedTransfer = focusIndex;
            // The focused row is selected before the command runs on Browser.selectedTransfer.
            Downloads.command(53297);
        }
    }
}
