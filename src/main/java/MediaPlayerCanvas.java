/*
 * One canvas that serves as five different screens, chosen by the constructor: a color picker
 * drawn into a panel, a key test screen, an image viewer with panning and fit-to-screen, a player
 * for audio and video locators, and a falling-block game. Paint, the key handlers and the pointer
 * handlers branch on the mode flags set there, checking game, image viewer, media and key test in
 * that order, while the color picker is served by the pointer code, adjustChannel and
 * drawColorPanel. Work off the event thread goes through run, on a thread started by
 * Browser.startThread: the game loop, the image size update that loadImage waits for on imageLock,
 * or media playback that realizes a player, starts it and polls its state every 250 ms until it
 * stops. Static fields such as the playlist, backPressed, exitRequested, volumeLevel and alertBusy
 * are shared by all instances, so the volume carries over between tracks and a new alert waits
 * until the previous alert player has finished.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The same object is the Runnable its worker thread runs, the command listener of the form built
 * for video, and the listener of the player it creates, so all callbacks land on the fields of one
 * instance.
 */
public final class MediaPlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    /**
     * The playlist is shared between player instances; the player info draws it as a position
     * label, run moves on to the next track while it is set, and exiting playback clears it to
     * null.
     */
    public static String lastMediaName, playlist[], currentTitle;
    /**
     * playlistIndex is zero based; the player info shows it plus one over the playlist length, so
     * index 2 of a five entry playlist reads 3/5.
     */
    public static int lastVolumeSetting, playlistIndex;
    /**
     * backPressed records that the left soft key left audio playing in the background; while it is
     * set, keyPressed ignores keys for media screens and new players start without a full redraw.
     * exitRequested stops playback from continuing with the playlist.
     */
    public static boolean backPressed, exitRequested;

    // set while the alert player is busy, a new alert waits for it
    private static volatile boolean alertBusy;
    /**
     * Shared volume in steps of 20 between 0 and 100; the key handlers only add 20 while it is at
     * most 80 and only subtract 20 while it is at least 20, so it cannot leave that range.
     */
    private static int volumeLevel = 20;
    /**
     * run notifies this lock after the image size has been updated; loadImage waits on it in 50 ms
     * slices while decoding is set.
     */
    private static final Object imageLock = new Object();

    /**
     * Exactly one screen mode is chosen by each constructor: colorMode, keyTestMode, layoutDone
     * for the image viewer, mediaFromUrl with videoFile for playback, or gameActive. decoding is
     * true only while run updates the image size and repaints.
     */
    private boolean layoutDone, colorMode, videoFile, mediaFromUrl, keyTestMode, gameActive,
            dragging, waitingForKey, needsRedraw, muted, layoutInitialized, decoding;

    private String eventName, keyLabel; // name of pressed key

    /**
     * pressX and pressY hold where the pointer went down, lastX and lastY its latest point,
     * lastDragX and lastDragY the previous drag point used for pan deltas. panX and panY are the
     * image center on screen, and panStepX and panStepY a sixth of the screen per key press.
     */
    int lastDragX, lastDragY, pressX, pressY, lastX, lastY, screenWidth, screenHeight, panX,
            panY, imageWidth, imageHalfWidth, imageHeight, imageHalfHeight,
            panStepX, panStepY, keyCode, gameAction, repeatCount,
            menuState1, menuState2, menuState3;

    /**
     * Counts taps for the double tap: the first tap schedules a 300 ms timer job and a second tap
     * while the count reaches 2 leaves the screen.
     */
    public byte tapCount;

    private VolumeControl volumeControl;
    private VideoControl videoControl;
    private Player player;
    /**
     * savedMediaTime is -1 whenever there is nothing to resume. lastDrawTime is -1 while the video
     * is visible, otherwise the time the info panel was drawn over it.
     */
    private long savedMediaTime, lastDrawTime;
    /**
     * On resume playStartTime is moved back by the time already played, so the clock skips the
     * pause: started at 10000, paused at 15000 gives pausedElapsed 5000, and a resume at 20000
     * sets playStartTime to 15000, so the display continues at 5 seconds.
     */
    private long playStartTime, pauseTime, pausedElapsed;
    private boolean paused, imageFitted, fullScreenPending, showControls;
    private Image image;
    private StringBuffer labelBuffer;
    /**
     * Pending 1.5 second job that hides the command bar; a new press cancels it and a release
     * schedules a fresh one.
     */
    private TimerJob controlsHideTask;

    /**
     * dragSliderIndex locks a drag to the channel whose bar was pressed first, while decreaseIndex
     * and increaseIndex mark a held minus or plus button for highlighting; -1 means none. Digits 0
     * and 1 of channelIndex are alpha, 2 and 3 red, 4 and 5 green, 6 and 7 blue.
     */
    private int dragSliderIndex = -1, decreaseIndex = -1, increaseIndex = -1,
    // selected hex digit of the color, 0..7
            channelIndex, originalColor, currentColor;
    public boolean playbackEnded, fullscreenVideo, fullRedraw;
    private boolean hasAlpha;

    private String mediaUrl, fileName;
    public String[] labelLines;

    /**
     * One int array of x, y, width and height per channel, filled by drawSlider on each draw and
     * hit tested by pointerPressed.
     */
    private Object[] barRects, minusRects, plusRects;
    /**
     * Slot 0 is the tap area of the play time, slots 1 to 5 the volume bars; the int arrays are
     * allocated only by the media constructor and rewritten by drawPlayerInfo on every draw.
     */
    private final Object[] volumeBarRects = new Object[6];
    /**
     * Alpha, red, green and blue, each scaled by 100, so a channel runs from 0 to 25500 and the
     * plus and minus steps can be a whole unit or sixteen units.
     */
    private int[] channelValues;

    public int lineHeight;
    private int digitWidth;
    private Panel colorPanel;
    private TetrisGame game;

    // color picker
    public MediaPlayerCanvas(int originalColor, String label, Panel panel, int width, boolean hasAlpha) {
        this.originalColor = originalColor;
        this.currentColor = originalColor;
        this.hasAlpha = hasAlpha;
        // Without alpha the selection starts on digit 2, the high red digit, so the two alpha
        // digits are never selected.
        if (!this.hasAlpha) {
            channelIndex = 2;
        }
        this.colorPanel = panel;
        colorMode = true;
        layoutDone = false;
        videoFile = false;
        mediaFromUrl = false;
        keyTestMode = false;
        // Four slots for alpha, red, green and blue, even when alpha is not shown, so channel
        // numbers match the digit pairs of the hex string.
        this.barRects = new Object[4];
        this.minusRects = new Object[4];
        this.plusRects = new Object[4];
        this.channelValues = new int[4];
        // Derives the slider values from the starting color before anything is drawn.
        splitColorChannels();
        this.lineHeight = Browser.fontHeight(0, 0);
        // determine widest digit
        digitWidth = 0;
        // Every hex digit is measured and the widest plus 2 pixels becomes the fixed cell width,
        // so the digits of the hex value line up in columns whatever the font.
        for (int i = 0; i < 16; i++) {
            digitWidth = Browser.maxInt(Browser.charWidth(0, "0123456789ABCDEF".charAt(i), 0), digitWidth);
        }
        digitWidth += 2;
        // split string into lines fitting the panel
        this.labelLines = TextUtils.splitLines(0, label, width - 6);
    }

    // key test screen
    public MediaPlayerCanvas(boolean ignored) {
        // Until the first key or tap only the prompt is painted; recordKey and pointerPressed
        // clear this.
        this.waitingForKey = true;
        this.keyTestMode = true;
        this.eventName = "";
        this.keyLabel = "";
        keyCode = 0;
        gameAction = 0;
        videoFile = mediaFromUrl = colorMode = layoutDone = false;
        // full screen like the other screens, so sizeChanged hands the main canvas the screen size
        setFullScreenMode(true);
    }

    // image viewer, activates full screen mode, draw toolbar
    public MediaPlayerCanvas() {
        // Frees memory before the viewer loads an image.
        Browser.releaseMemory(0, null);
        layoutDone = true;
        colorMode = videoFile = mediaFromUrl = keyTestMode = false;
        Browser.instance.hideMenu(true, null);
        // On devices that need delayed full screen, the switch waits until paint runs, which then
        // recomputes the layout for the new size and repaints.
        this.fullScreenPending = Browser.delayedFullScreen || Browser.deviceType == 2;
        if (!this.fullScreenPending) {
            // activates full screen
            setFullScreenMode(true);
        }
        // Command identifiers handed to paintCommands for the left, middle and right soft key
        // labels.
        menuState1 = 27;
        menuState2 = 81;
        menuState3 = 4;
        Browser.instance.paintCommands(null, menuState1, menuState2, menuState3);
    }

    // plays the given media locator
    public MediaPlayerCanvas(String name, boolean enterPV) {
        playbackEnded = false;
        // Locators shorter than four characters leave every mode flag false and start no thread,
        // so such an instance draws nothing and ignores input.
        if (name != null && name.length() >= 4) {
            mediaUrl = name;
            fileName = name.substring(name.lastIndexOf('/') + 1);
            mediaFromUrl = true;
            videoFile = Media.isVideo(fileName);
            colorMode = false;
            layoutDone = false;
            keyTestMode = false;
            player = null;
            // enterPV marks a player that takes over the screen; a player started while
            // backPressed is set keeps playing without full redraws.
            fullRedraw = enterPV;
            fullscreenVideo = enterPV;
            if (backPressed) {
                fullRedraw = false;
            }
            menuState1 = 61;
            menuState2 = 62;
            menuState3 = 3;
            // Only a visible player needs a layout and command labels; alert players skip both.
            if (enterPV) {
                computeLayout();
                Browser.instance.paintCommands(null, menuState1, menuState2, menuState3);
            }
            exitRequested = false;
            // Buffers reused by drawPlayerInfo on every draw, so painting allocates no new
            // rectangles.
            for (int i = 0; i < 6; i++) {
                volumeBarRects[i] = new int[4];
            }
            this.labelBuffer = new StringBuffer();
            // Realizing and playing the media happens in run on the new thread, so the constructor
            // returns at once.
            Browser.startThread(this);
        }
    }

    // easter egg game
    public MediaPlayerCanvas(int boardWidth, int boardHeight, int pieceSize, int dropDelay, boolean plus) {
        // Each new instance starts with game null, so this branch builds the game.
        this.gameActive = true;
        if (game == null) {
            menuState1 = 62;
            menuState2 = 28;
            menuState3 = 14;
            computeLayout();
            Object[] startData = null;
            // A stored game is restored only when plus is false and all four sizes are 0; the
            // assignment inside the condition runs only then, and a record that cannot be
            // deserialized falls back to a fresh start array.
            if (plus || boardWidth != 0 || boardHeight != 0 || pieceSize != 0 || dropDelay != 0
                    || (startData = TetrisGame.deserialize(Browser.readRecord("egg"))) == null) {
                // Slots 0, 1, 3 and 10 are board width, board height, piece size and drop delay. The
                // other slots stay null.
                startData = new Object[] {new Integer(boardWidth), new Integer(boardHeight),
                        null, new Integer(pieceSize), null, null, null, null, null, null, new Integer(dropDelay)};
            }
            // The board height leaves out the info line at the top and the soft key bar at the
            // bottom.
            game = new TetrisGame(startData, this.screenWidth, this.screenHeight - getTopInset() - getMenuHeight(), getTopInset(), this, this);
            Browser.instance.paintCommands(null, menuState1, menuState2, menuState3);
            Browser.startThread(this);
        } else {
            game.start();
        }
    }

    /**
     * Steps the player down its states one at a time, rereading the state after each call, so a
     * started player is stopped, deallocated and closed in one pass. Any exception is swallowed,
     * so the field reset below always runs.
     */
    public final synchronized void releasePlayer() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED
                        || player.getState() == Player.UNREALIZED) {
                    player.close();
                }
                // When the device flag zeroStatePlaying is set, a player that reports closed is
                // still stopped, deallocated and closed again.
                if (player.getState() == Player.CLOSED && Browser.zeroStatePlaying) {
                    player.stop();
                    player.deallocate();
                    player.close();
                }
            }
        } catch (Exception e) {
        }
        // Releases the claim an alert player took in run, so the next alert can start.
        if (this == Browser.alertPlayer) {
            alertBusy = false;
        }
        player = null;
        fullRedraw = false;
        Browser.playerVisible = false;
        // -1 marks that there is no saved position to resume from.
        savedMediaTime = -1;
        paused = false;
    }

    public final void paint(Graphics graphics) {
        // Applies the full screen switch postponed by the image viewer constructor; the end of
        // paint then recomputes the layout for the new size.
        if (fullScreenPending && (layoutDone || videoFile)) {
            setFullScreenMode(true);
        }
        try {
            if (gameActive) {
                if (game != null) {
                    game.paint(graphics);
                    // A paused game shows command 91 on the left soft key; a finished game is
                    // dimmed with a translucent panel only when the alpha and dim settings allow
                    // it.
                    if (game.paused) {
                        menuState1 = 91;
                    } else if (game.gameOver && Browser.dimPaused && Browser.alphaSupported) {
                        UiPainter.drawRoundedPanel(graphics, 0, 0, graphics.getClipWidth(), graphics.getClipHeight(),
                                UiPainter.palette[112], 0, true);
                    }
                    Browser.instance.paintCommands(graphics, menuState1, menuState2, menuState3);
                    if (Browser.infoShown) {
                        UiPainter.drawInfoOverlay(graphics);
                    }
                }
            } else if (layoutDone) {
                // Layout is computed on the first paint, when getWidth and getHeight already
                // reflect full screen mode.
                if (!layoutInitialized) {
                    computeLayout();
                    layoutInitialized = true;
                }
                if (image != null) {
                    graphics.setColor(Browser.darkTheme ? UiPainter.palette[109] : 0xEEEEEE);
                    graphics.fillRect(0, 0, graphics.getClipWidth(),
                            graphics.getClipHeight());
                    // The image is centered on the pan point, so panX and panY are its center and
                    // the scroll methods clamp them by half the image size.
                    graphics.drawImage(image, panX, panY, Graphics.HCENTER
                            | Graphics.VCENTER);
                    graphics.setColor(Browser.contrastColor(graphics
                            .getColor()));
                    if (showControls) {
                        Browser.instance.paintCommands(graphics, menuState1, menuState2, menuState3);
                        if (Browser.infoShown) {
                            UiPainter.drawInfoOverlay(graphics);
                        }
                    }
                }
            } else if (mediaFromUrl && !videoFile) {
                if (fullRedraw) {
                    Browser.requestRepaint();
                } else {
                    Browser.playerVisible = false;
                    Browser.releaseMemory(0, null);
                    Browser.midlet.show(Browser.instance);
                }
            } else if (videoFile) {
                // The video is hidden before the info panel is drawn, and lastDrawTime lets the
                // loop in run show the video again one second later.
                if (fullRedraw) {
                    clearBackground(graphics);
                    fullRedraw = false;
                }
                if (needsRedraw) {
                    if (videoControl != null) {
                        videoControl.setVisible(false);
                    }
                    clearBackground(graphics);
                    drawPlayerInfo(graphics, true);
                    lastDrawTime = System.currentTimeMillis();
                    needsRedraw = false;
                }
            } else if (keyTestMode) {
                graphics.setColor(Browser.darkTheme ? UiPainter.palette[109] : 0xEEEEEE);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(Browser.darkTheme ? UiPainter.palette[110] : 0);
                int j = Browser.fontHeight(0, 0);
                String s = TextUtils.concat3("Press any key ", hasPointerEvents() ? "or tap on screen" : "", "...");
                UiPainter.drawText(graphics, 0, s, 5, 5, Graphics.TOP | Graphics.LEFT, 0);
                // offsetX is the vertical position of the next text line: one line below the
                // prompt plus 5 pixels of gap.
                int offsetX = 5 + j;
                offsetX += 5;
                if (!waitingForKey) {
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Keycode: ", String.valueOf(keyCode)), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    offsetX += j;
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Label: ", keyLabel), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    offsetX += j;
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Action: ", String.valueOf(gameAction)), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    offsetX += j;
                    offsetX += 5;
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Event: ", eventName), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    offsetX += j;
                    offsetX += 10;
                    if (hasPointerEvents()) {
                        UiPainter.drawText(graphics, 0,
                                TextUtils.concat7(String.valueOf(pressX), ";", String.valueOf(pressY), " : ", String.valueOf(lastX), ";", String.valueOf(lastY)), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        UiPainter.drawText(graphics, 0, "-no pointer events...", 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
                offsetX += j;
                offsetX += 5;
                UiPainter.drawText(graphics, 0,
                        TextUtils.concat3("Press 0 ", hasPointerEvents() ? "or double tap " : "", "to quit."), 5, offsetX, Graphics.TOP | Graphics.LEFT, 0);
            }
            // Runs once after a deferred full screen switch, so the layout uses the enlarged size;
            // it also recenters the image.
            if (fullScreenPending) {
                fullScreenPending = false;
                computeLayout();
                repaint();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Keeps image files when imagePath is true and video files otherwise, in their original order;
     * an input with no match yields an empty array.
     */
    public static String[] filterFiles(String files[], boolean imagePath) {
        Vector mediaFiles = new Vector(files.length);
        for (int f = 0; f < files.length; f++) {
            if ((imagePath && Media.isImage(files[f]))
                    || (!imagePath && Media.isVideo(files[f]))) {
                mediaFiles.addElement(files[f]);
            }
        }
        files = new String[mediaFiles.size()];
        mediaFiles.copyInto(files);
        return files;
    }

    /**
     * Commands come from the Back command of the video form; while video is playing they are
     * forwarded as the -6 soft key.
     */
    public final void commandAction(Command command, Displayable d) {
        if (videoFile) {
            keyPressed(-6);
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // Copies a volume change made elsewhere into the shared level, so the volume bars show it.
        if (event.equals("volumeChanged")) {
            if (source != null) {
                if (this.volumeControl != null) {
                    volumeLevel = volumeControl.getLevel();
                }
            }
        }
        // Releasing the player sets it to null, which ends the polling loop in run on its next
        // pass.
        if (event.equals("endOfMedia")) {
            releasePlayer();
        }
    }

    /**
     * Plays a short alert for success or failure using the configured alert type; any previous
     * alert player is released first. Unknown types do nothing, and any exception during setup is
     * swallowed.
     */
    public static void playAlert(boolean success) {
        int i;
        if (Browser.alertPlayer != null) {
            Browser.alertPlayer.releasePlayer();
        }
        try {
            switch (Browser.alertType) {
                case 1:
                    // A tone setting is note and duration separated by a comma, for example
                    // "72,300" plays note 72 for 300 ms; a part that does not parse uses 90 or
                    // 500, and a string without a comma throws and is swallowed below.
                    String s = success ? Browser.toneOn : Browser.toneOff;
                    i = s.indexOf(',');
                    Manager.playTone(TextUtils.parseIntOrDefault(s.substring(0, i), 90),
                            TextUtils.parseIntOrDefault(s.substring(i + 1), 500),
                            Browser.alertVolume);
                    break;
                case 2:
                    s = success ? Browser.sequenceOn : Browser.sequenceOff;
                    Browser.alertPlayer = new MediaPlayerCanvas(
                            TextUtils.concat2("seq://", s), false);
                    break;
                case 4:
                    s = success ? Browser.fileOn : Browser.fileOff;
                    // File alerts accept paths with or without the file scheme prefix.
                    if (!s.startsWith("file:///")) {
                        s = TextUtils.concat2("file:///", s);
                    }
                    Browser.alertPlayer = new MediaPlayerCanvas(s, false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void drawButton(Graphics g, int color, int x, int y,
                                   int w, int h, int digits) {
        // Dark border, lighter inner frame, then the color itself inset by 3 pixels, with its hex
        // value on top in a contrasting color.
        g.setColor(UiPainter.palette[46]);
        g.fillRect(x, y, w, h);
        g.setColor(UiPainter.palette[47]);
        g.fillRect(x + 1, y + 1, w - 2,
                h - 2);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, w - 6,
                h - 6);
        g.setColor(Browser.contrastColor(color));
        String s = Browser.toHex(color, digits);
        int textWidth = Browser.measureText(0, s, 0);
        // With HCENTER, x + textWidth/2 + (w - textWidth)/2 puts the text center at x + w/2
        // whenever w >= textWidth.
        int midX = x + (textWidth >> 1);
        // Centers the text line vertically: with a height of 30 and a font height of 12, the text
        // starts 9 pixels below y.
        int yPos = y + ((h >> 1) - (Browser.fontHeight(0, 0) >> 1));
        // center text horizontally and vertically
        UiPainter.drawText(g, 0, s, midX + (Browser.absValue(w - textWidth) >> 1), yPos, Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * Draws the playback panel with the file name, the play time and five volume bars, recording
     * the time and bar rectangles that pointerPressed hit tests. ownScreen means the canvas has no
     * footer to leave out.
     */
    public final void drawPlayerInfo(Graphics g, boolean ownScreen) {
        Browser.paintBackground(g, ownScreen);
        int fontHeight = Browser.fontHeight(0, 0);
        // top of the info panel, a quarter down the free area
        int top = Browser.screenHeight - (ownScreen ? 0 : Browser.footerHeight)
                - (videoFile ? Browser.footerHeight : 0) >> 2;
        int w = Browser.screenWidth - 10;
        // The panel is eight text lines high.
        int h = fontHeight << 3;

        // cover volume bars and media info
        UiPainter.drawShadowPanel(g, 4, top - 1, w + 2, h + 2, UiPainter.palette[46], true);
        UiPainter.fillFrame(g, 5, top, w, h, true);

        // draw name of file
        int y = top + (fontHeight >> 1);
        g.setColor(UiPainter.palette[46]);
        String title = TextUtils.truncateWithEllipsis(0, fileName, Browser.maxX - 14, null, 0);
        UiPainter.drawText(g, 0, title, Browser.maxX >> 1, y, Graphics.TOP | Graphics.HCENTER, 0);

        // draw separator line between title and time
        y += fontHeight + (fontHeight >> 1);
        g.setColor(UiPainter.palette[96]);
        g.drawLine(7, y, w + 2, y);

        y += fontHeight >> 1;
        int dy;
        String time;
        // While playing, the clock shows time since playStartTime in color 46; while paused it
        // freezes at the pause time with a "||" prefix; otherwise it shows dashes. The last two
        // use color 47.
        if (player != null
                && (player.getState() == Player.STARTED || (!paused
                && player.getState() == Player.CLOSED && Browser.zeroStatePlaying))) {
            time = TextUtils.formatDuration(System.currentTimeMillis() - playStartTime, true);
            dy = 46;
        } else if (player != null
                && player.getState() == Player.PREFETCHED && paused) {
            time = TextUtils.concat2("|| ", TextUtils.formatDuration(pauseTime - playStartTime, true));
            dy = 47;
        } else {
            dy = 47;
            time = "--.--.--";
        }
        int timeWidth = Browser.measureText(1, time, 0);
        g.setColor(UiPainter.palette[dy]);
        int x = Browser.maxX >> 1;
        y += fontHeight;
        UiPainter.drawText(g, 1, time, x, y, Graphics.TOP | Graphics.HCENTER, 0);

        // tap area of the time, toggles pause
        int timeRect[] = (int[]) volumeBarRects[0];
        // The tap area is centered like the text, so a tap on the clock toggles pause.
        timeRect[0] = (Browser.maxX >> 1) - (timeWidth >> 1);
        timeRect[1] = y;
        timeRect[2] = timeWidth;
        timeRect[3] = Browser.fontHeight(1, 0);

        // bottom of the volume bars
        y += fontHeight << 2;
        int barWidth = w >> 3;
        // filled part shows the current volume, 1px offset for border above bars
        UiPainter.drawGradientRect(g, null, 11, y - volumeLevel / 20 * fontHeight + 1,
                barWidth, volumeLevel / 20 * fontHeight, UiPainter.palette[16], UiPainter.palette[17], 0);
        g.setColor(UiPainter.palette[96]);
        // Bar i is i lines tall and all bars share one bottom edge, giving a rising staircase;
        // each outline is also stored as tap area i, which sets volume i times 20.
        for (int i = 1; i < 6; i++) {
            g.drawRect(10, y - i * fontHeight, barWidth, i * fontHeight);

            int b[] = (int[]) volumeBarRects[i];
            b[0] = 10;
            b[1] = y - i * fontHeight;
            b[2] = barWidth;
            b[3] = i * fontHeight;
        }
        if (playlist != null) {
            labelBuffer.setLength(0);
            String playlistLabel = labelBuffer.append(playlistIndex + 1)
                    .append('/').append(playlist.length).toString();
            int labelWidth = Browser.charsWidth(1, playlistLabel.toCharArray(), 0);
            // align right, one line above the bars
            UiPainter.drawText(g, 0, playlistLabel, Browser.maxInt(Browser.maxX - 10 - labelWidth, 25), y - fontHeight,
                    Graphics.TOP | Graphics.LEFT, 0);
            labelBuffer.setLength(0);
        }
        if (videoFile && showControls) {
            // -1 leaves the left and middle labels empty, so video shows only the right command.
            Browser.instance.paintCommands(g, -1, -1, menuState3);
        }
    }

    /**
     * Draws a small triangle of 1 pixel wide columns whose height grows by 2 per column, from 1 to
     * h/2 columns: for h 10 the heights are 1, 3, 5 and 7. Direction -1 steps right so the tip
     * points left, direction 1 steps left so the tip points right.
     */
    private static void drawTicks(Graphics g, int x, int y, int h, int direction) {
        for (int i = 1; i < h / 2; i++) {
            g.drawRect(x - (i * direction), y + (h >> 1) - i + 1, 1, 2 * i - 1);
        }
    }

    private int drawSlider(Graphics g, int channel, int x, int y, int width, int barHeight, int gap) {

        // Row layout: minus box at x, a gap, the bar, a gap, then the plus box; each box is
        // barHeight square, and the bar fills the width that is left.
        int barWithGapX = x + barHeight + 2 * gap;
        int innerBarWidth = width - 4 * gap - 2 * barHeight;

        // highlight minus, and draw tick '-'
        if (decreaseIndex == channel) {
            g.setColor(UiPainter.palette[47]);
            g.drawRect(x, y, barHeight, barHeight);
        }
        g.setColor(channelColor(channel));
        drawTicks(g, x + (barHeight >> 2), y, barHeight, -1);
        int[] minusRect = new int[]{x, y, barHeight, barHeight};
        minusRects[channel] = minusRect;

        // highlight plus, and draw tick '+'
        if (increaseIndex == channel) {
            g.setColor(UiPainter.palette[47]);
            g.drawRect(barWithGapX + innerBarWidth + gap, y, barHeight, barHeight);
        }
        g.setColor(channelColor(channel));
        drawTicks(g, barWithGapX + innerBarWidth + 2 * gap + (barHeight >> 2) + (barHeight >> 1), y, barHeight, 1);
        int[] plusRect = new int[]{barWithGapX + innerBarWidth + gap, y, barHeight, barHeight};
        plusRects[channel] = plusRect;

        // draw value
        g.fillRect(barWithGapX + 1, y, (innerBarWidth - 1)
                * (channelValues[channel] / 255) / 100, barHeight);

        // draw border of horizontal bar
        g.setColor(UiPainter.palette[46]);
        g.drawRect(barWithGapX, y, innerBarWidth, barHeight);
        // draw border below and right
        g.setColor(UiPainter.palette[47]);
        g.drawLine(barWithGapX + 1, y + barHeight + 1, barWithGapX + innerBarWidth + 1, y + barHeight + 1);
        g.drawLine(barWithGapX + innerBarWidth + 1, y + barHeight + 1, barWithGapX + innerBarWidth + 1, y + 1);

        // The rectangles are replaced on every draw, so hit tests always use the last painted
        // layout.
        int[] barRect = new int[]{barWithGapX, y, innerBarWidth, barHeight};
        barRects[channel] = barRect;

        // Returns the top of the next row, one and a half lines lower.
        y += this.lineHeight;
        y += this.lineHeight >> 1;

        return y;
    }

    private static int channelColor(int channel) {
        // Channel 0, alpha, uses the normal text color instead of a primary color.
        return channel == 1 ? 0xFF0000 : (channel == 2 ? 0x00FF00 : (channel == 3 ? 0x0000FF : UiPainter.palette[46]));
    }

    /**
     * Pans by x and clamps so the image never leaves a gap at a screen edge: with a 240 pixel
     * screen and a 400 pixel image, panX stays between 40 and 200. Callers only pan when the image
     * is wider than the screen.
     */
    private void scrollHorizontal(int x) {
        panX += x;
        if (x > 0) {
            if (panX - imageHalfWidth > 0) {
                panX = imageHalfWidth;
            }
        } else {
            if (panX + imageHalfWidth < screenWidth) {
                panX = screenWidth - imageHalfWidth;
            }
        }
    }

    /**
     * The same clamping vertically; callers only pan when the image is taller than the screen.
     */
    private void scrollVertical(int y) {
        panY += y;
        if (y > 0) {
            if (panY - imageHalfHeight > 0) {
                panY = imageHalfHeight;
            }
        } else {
            if (panY + imageHalfHeight < screenHeight) {
                panY = screenHeight - imageHalfHeight;
            }
        }
    }

    private void clearBackground(Graphics g) {
        g.setColor(Browser.darkTheme ? UiPainter.palette[109] : 0xEEEEEE);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // hides the command bar again
    public final void hideControls() {
        // Only the image viewer and video show a command bar that can be hidden.
        if ((layoutDone || videoFile) && showControls) {
            showControls = false;
            repaint();
        }
    }

    /**
     * Image viewer actions for a key code: close, toggle fit to screen, recenter, pan, step to the
     * neighbouring image, or toggle the command bar. Every case but image navigation ends with a
     * repaint.
     */
    private void handleAction(int keyCode) {
        long width, height;
        switch (Browser.instance.mapKey(keyCode)) {
            case -7:
                // Closing drops the image reference and returns the display to the browser.
                Media.closeViewer();
                image = null;
                Browser.midlet.show(Browser.instance);
                break;
            case -6:
                // Recomputing the layout also recenters the image for the new size.
                computeLayout();
                if (!imageFitted) {
                    try {
                        long imgHeight = image.getHeight();
                        long imgWidth = image.getWidth();
                        // fit large dimension, then calculate the other side
                        if (imgHeight > imgWidth) {
                            height = getHeight();
                            width = (height * 1000L) / (imgHeight * 1000L / imgWidth);
                            if (width > getWidth()) {
                                // adjust height
                                width = getWidth();
                                height = (width * 1000L) / (imgWidth * 1000L / imgHeight);
                            }
                        } else {
                            width = getWidth();
                            height = (width * 1000L) / (imgWidth * 1000L / imgHeight);
                            if (height > getHeight()) {
                                // height is still above limit, adjust width
                                height = getHeight();
                                width = (height * 1000L) / (imgHeight * 1000L / imgWidth);
                            }
                        }
                        image = UiPainter.scaleImage(image, (int) width, (int) height, true, false);
                        imageFitted = true;
                        updateImageSize();
                        // A successful fit breaks out here and skips the reload below.
                        break;
                    } catch (Throwable t) {
                        // If scaling fails, memory is released and the image stays unfitted.
                        Browser.releaseMemory(0, null);
                        break;
                    }
                }
                // When already fitted, the unscaled image is loaded again from its path, restoring
                // its original size.
                imageFitted = false;
                loadImage(mediaUrl);
                break;
            case -5:
            case Canvas.FIRE:
                // reset to centered position
                panX = screenWidth >> 1;
                panY = screenHeight >> 1;
                break;
            case Canvas.UP:
                if (screenHeight < imageHeight) {
                    // Vertical panning only happens when the image is taller than the screen.
                    scrollVertical(panStepY);
                }
                break;
            case Canvas.LEFT:
                if (screenWidth < imageWidth) {
                    scrollHorizontal(panStepX);
                    break;
                }
                // image fits, show the previous one
                Browser.mediaFolder().previousImage();
                // Returns without the trailing repaint once another image has been requested.
                return;
            case Canvas.RIGHT:
                if (screenWidth < imageWidth) {
                    scrollHorizontal(-panStepX);
                    break;
                }
                // image fits, show the next one
                Browser.mediaFolder().nextImage();
                return;
            case Canvas.DOWN:
                if (screenHeight < imageHeight) {
                    scrollVertical(-panStepY);
                }
                break;
            case Canvas.KEY_STAR:
                showControls = !showControls;
                repaint();
                break;
            default:
                break;
        }
        repaint();
    }

    // PAUSE button
    private boolean togglePause() {
        if (!paused
                && player != null && player.getState() == Player.STARTED) {
            savedMediaTime = player.getMediaTime();
            try {
                player.stop();
                // pausedElapsed keeps the played time so the resume can rebuild playStartTime from
                // it.
                pauseTime = System.currentTimeMillis();
                pausedElapsed = pauseTime - playStartTime;
            } catch (Throwable e) {
                savedMediaTime = -1;
                return false;
            }
            // toggle AFTER try block
            paused = true;
        } else if (paused
                && player != null && player.getState() == Player.PREFETCHED
                && savedMediaTime >= 0) {
            // Resuming needs a prefetched player and a saved media time of 0 or more; a failed
            // start discards the saved time and reports failure.
            paused = false;
            try {
                playStartTime = System.currentTimeMillis() - pausedElapsed;
                player.start();
            } catch (Throwable e) {
                savedMediaTime = -1;
                return false;
            }
            savedMediaTime = -1;
        }
        if (videoFile) {
            // For video the info panel is shown so the new paused or playing state is visible.
            hideVideo();
        }
        return true;
    }

    private void hideVideo() {
        // Asks paint for a background clear and the info panel, hiding the video overlay
        // meanwhile; run shows the video again a second after the panel is drawn.
        fullRedraw = needsRedraw = true;
        if (videoControl != null) {
            videoControl.setVisible(false);
        }
        showControls = true;
    }

    private void scheduleHideControls() {
        // Each call creates a new job that fires after 1.5 seconds.
        controlsHideTask = new TimerJob(54);
        controlsHideTask.target = this;
        controlsHideTask.cancelled = false;
        Browser.instance.timer.schedule(controlsHideTask, 1500L);
    }

    private void cancelHideControls() {
        if (controlsHideTask != null) {
            // The job is marked cancelled and loses its target before the timer is asked to drop
            // it.
            controlsHideTask.cancelled = true;
            controlsHideTask.target = null;
        }
        Browser.cancelTask(controlsHideTask);
        controlsHideTask = null;
    }

    private void updateImageSize() {
        if (image != null) {
            // Cached sizes and halves used by the scroll clamps and by the checks whether panning
            // is possible.
            imageWidth = image.getWidth();
            imageHalfWidth = imageWidth >> 1;
            imageHeight = image.getHeight();
            imageHalfHeight = imageHeight >> 1;
        }
    }

    // called when the canvas becomes visible
    protected final void showNotify() {
        // The game resumes only while its screen is visible, and hideNotify stops it again.
        Browser.markActivity(false);
        if (gameActive) {
            if (game != null) {
                game.start();
            }
        } else {
            repaint();
        }
    }

    // called when the canvas is not visible anymore
    protected final void hideNotify() {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Routes a key to the current mode. Every key counts as activity and cancels the pending hide
     * of the command bar.
     */
    public final void keyPressed(int keycode) {
        Browser.markActivity(false);
        cancelHideControls();
        // On media screens, keys are ignored once playback was sent to the background with the
        // left soft key.
        if (!(mediaFromUrl || videoFile) || !backPressed) {
            Browser browser = Browser.instance;
            // calculate internal keycode and translate it to an action
            int internalCode = Browser.instance.mapKey(keycode);
            int action = browser.keyAction(internalCode);
            Browser.instance.keyRepeatTime = -1;
            if (gameActive) {
                if (game != null) {
                    // The left soft key toggles the game between paused and running and sets the
                    // command labels to match; a finished game shows command 91 and 61.
                    if (internalCode == -6) {
                        if (game.paused) {
                            game.togglePause();
                            menuState1 = 62;
                        } else {
                            game.pause();
                            if (game.gameOver) {
                                menuState1 = 91;
                                menuState3 = 61;
                            } else {
                                menuState1 = 62;
                                menuState3 = 14;
                            }
                        }
                        game.start();
                    } else if (internalCode == -7) {
                        // On the right soft key a finished game is saved under "egg", while a
                        // running game is abandoned and its record deleted, so the next start is
                        // fresh.
                        if (game.gameOver) {
                            Browser.writeRecord("egg", game.serialize());
                        } else {
                            // leave the running game
                            game.gameOver = true;
                            game.paused = true;
                            game = null;
                            Browser.gameScreen = null;
                            Browser.deleteRecord("egg");
                        }
                        if (Browser.canReturn()) {
                            Browser.midlet.show(Browser.instance);
                            Browser.instance.repaint();
                        }
                    } else {
                        game.handleKey(internalCode);
                    }
                }
            } else if (layoutDone) {
                handleAction(internalCode);
            } else if ((mediaFromUrl || videoFile)
                    && (player != null || (action == -6 || action == -7))) {
                // audio control while playing
                if (player != null && (player.getState() == Player.STARTED
                        || (player.getState() == Player.PREFETCHED && paused)
                        || (player.getState() == Player.CLOSED && Browser.zeroStatePlaying))) {
                    if (action == Canvas.UP && volumeControl != null) {
                        VolumeControl control = volumeControl;
                        // Raising or lowering the volume also unmutes.
                        muted = false;
                        control.setMute(muted);
                        if (volumeLevel <= 80) {
                            volumeLevel += 20;
                            volumeControl.setLevel(volumeLevel);
                        }
                        if (videoFile) {
                            hideVideo();
                        }
                    } else if (action == Canvas.DOWN && volumeControl != null) {
                        VolumeControl control = volumeControl;
                        muted = false;
                        control.setMute(muted);
                        if (volumeLevel >= 20) {
                            volumeLevel -= 20;
                            volumeControl.setLevel(volumeLevel);
                        }
                        if (videoFile) {
                            hideVideo();
                        }
                    } else if (action != Canvas.FIRE && action != -5) {
                        if (action == Canvas.LEFT) {
                            Browser.mediaFolder().previousTrack();
                        } else if (action == Canvas.RIGHT) {
                            Browser.mediaFolder().nextTrack();
                        }
                    } else {
                        // Both FIRE and the -5 select key toggle pause.
                        togglePause();
                        // update Pause/Play button display
                        menuState2 = paused ? 91 : 62;
                    }
                    Browser.requestRepaint();
                }
                if (action == -6 || action == -7) {
                    // For audio, -6 returns to the browser and keeps playing in the background,
                    // while -7 also stops playback and clears the playlist. For video both keys
                    // stop playback.
                    if (!videoFile) {
                        Browser.playerVisible = false;
                        if (Browser.canReturn()) {
                            Browser.midlet.show(Browser.instance);
                            Browser.instance.repaint();
                        }
                        if (action == -7) {
                            exitRequested = true;
                            playlist = null;
                            releasePlayer();
                        }
                        Browser.requestRepaint();
                        fullRedraw = false;
                        // keep playing in the background
                        backPressed = action == -6;
                        Browser.releaseMemory(0, null);
                    } else {
                        exitRequested = true;
                        playlist = null;
                        releasePlayer();
                        if (Browser.canReturn()) {
                            Browser.midlet.show(Browser.instance);
                            Browser.instance.repaint();
                        }
                    }
                }
            } else if (keyTestMode) {
                // on [0] quit test mode
                if (keycode == Canvas.KEY_NUM0) {
                    Browser.midlet.show(Browser.instance);
                } else {
                    eventName = "pressed";
                    recordKey(keycode);
                    repaint();
                }
            }
        }
    }

    /**
     * Keeps the raw code, its game action and its key name for the test screen; the first key also
     * ends the waiting prompt.
     */
    private void recordKey(int keycode) {
        waitingForKey = false;
        keyCode = keycode;
        gameAction = getGameAction(keycode);
        keyLabel = getKeyName(keycode);
    }

    /**
     * Repeats are recorded on the test screen and forwarded to keyPressed in the game; other modes
     * ignore them.
     */
    public final void keyRepeated(int keycode) {
        Browser.markActivity(false);
        if (keyTestMode) {
            eventName = "repeated";
            recordKey(keycode);
            repaint();
        } else if (gameActive) {
            // a repeated exit has no effect
            int action = Browser.instance.mapKey(keycode);
            // Held soft keys are not repeated, so holding one does not pause and resume or exit
            // several times.
            if (!(action == -6
                    || action == -7)) {
                keyPressed(keycode);
            }
        }
    }

    public final void keyReleased(int keycode) {
        Browser.markActivity(false);
        if (keyTestMode) {
            eventName = "released";
            recordKey(keycode);
            repaint();
        } else {
            Browser.instance.keyRepeatTime = -1;
            // With softKeysOnRelease on pointer devices, releasing raw key 112 or 113 acts as the
            // left soft key.
            if (Browser.softKeysOnRelease && hasPointerEvents()
                    && (keycode == 112
                    || keycode == 113)) {
                keyPressed(-6);
            }
        }
    }

    /**
     * Follows a drag: in the game it turns finger movement into moves, in the color picker it
     * keeps moving the held slider, and in the image viewer it pans or switches images.
     */
    public final void pointerDragged(int x, int y) {
        Browser.markActivity(false);
        // Media screens work in view coordinates, so pointer positions are converted first.
        int internalX = mediaFromUrl ? Browser.toViewX(x, y) : x;
        int internalY = mediaFromUrl ? Browser.toViewY(x, y) : y;
        lastX = internalX;
        lastY = internalY;
        if (gameActive) {
            if (dragging && game != null) {
                int dx = pressX - lastX;
                int dy = pressY - lastY;
                // Each block size of horizontal movement sends one step and moves the anchor: with
                // a block size of 10, dragging from x 100 to 78 gives dx 22 and one LEFT step,
                // then measures from 78.
                if (Browser.absValue(dx) >= TetrisGame.blockSize) {
                    game.handleKey(dx > 0 ? Canvas.LEFT : Canvas.RIGHT);
                    pressX = lastX;
                    pressY = lastY;
                }
                if (Browser.absValue(dy) >= TetrisGame.blockSize) {
                    // Dragging up sends UP once and ends the drag through pointerReleased, while
                    // dragging down keeps sending DOWN steps.
                    game.handleKey(dy > 0 ? Canvas.UP : Canvas.DOWN);
                    if (dy > 0) {
                        pointerReleased(x, y);
                    } else {
                        pressX = lastX;
                        pressY = lastY;
                    }
                }
            }
        } else if (keyTestMode) {
            repaint();
        } else if (colorMode) {
            // is set in pointerPressed first and cleared in pointerReleased
            if (dragSliderIndex != -1) {
                // Repeating the press at the new point lets the locked slider follow the finger.
                pointerPressed(internalX, internalY);
            }
        } else if (dragging) {
            // Distance is measured from the press point, not from the last drag point.
            int distance = Browser.absValue(pressX - lastX);
            if (lastDragX > internalX) {
                if (screenWidth >= imageWidth) {
                    // image fits, a drag of more than 1/10 switches to the next one
                    if (distance > getWidth() / 10) {
                        pointerReleased(internalX, internalY);
                        Browser.mediaFolder().nextImage();
                    }
                    return;
                }
                // A wider image pans by the movement since the last drag point.
                scrollHorizontal(-(lastDragX - internalX));
            } else if (internalX > lastDragX) {
                if (screenWidth >= imageWidth) {
                    // image fits, a drag of more than 1/10 switches to the previous one
                    if (distance > getWidth() / 10) {
                        pointerReleased(internalX, internalY);
                        Browser.mediaFolder().previousImage();
                    }
                    return;
                }
                scrollHorizontal(internalX - lastDragX);
            }
            // Vertical drags pan only when the image is taller than the screen.
            if (lastDragY > internalY && screenHeight < imageHeight) {
                scrollVertical(-(lastDragY - internalY));
            } else if (internalY > lastDragY && screenHeight < imageHeight) {
                scrollVertical(internalY - lastDragY);
            }
            lastDragX = internalX;
            lastDragY = internalY;
            repaint();
        }
    }

    public final void pointerPressed(int screenX, int screenY) {
        Browser.markActivity(false);
        // A press always shows the command bar and cancels its pending hide.
        cancelHideControls();
        showControls = true;
        int x = mediaFromUrl ? Browser.toViewX(screenX, screenY) : screenX;
        int y = mediaFromUrl ? Browser.toViewY(screenX, screenY) : screenY;

        // On screens with a command bar, a press on a command is remembered and only acted on if
        // the release lands on the same command.
        if (layoutDone || mediaFromUrl || videoFile || gameActive) {
            Browser.instance.pressedItem = Browser.instance.itemAt(x, y, null);
            if (Browser.instance.pressedItem instanceof Command) {
                repaint();
                return;
            } else {
                Browser.instance.pressedItem = null;
                // On video, a tap elsewhere only shows the info panel over the video.
                if (videoFile) {
                    hideVideo();
                    return;
                }
            }
        }

        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;

        if (keyTestMode) {
            waitingForKey = false;
            repaint();
        }

        // Applies a press to the color controls: a bar press sets that channel from the position,
        // a minus or plus press steps it, then the color is rebuilt and sent to the panel link.
        // Presses that hit nothing return without change.
        if (colorMode) {
            for (int i = 0; i <= 3; i++) {
                if (Browser.pointInRect((int[]) barRects[i], x, y)) {
                    // lock to current channel
                    if (dragSliderIndex == -1 || dragSliderIndex == i) {
                        int[] rect = (int[]) barRects[i];
                        dragSliderIndex = i;
                        // calculate value percentage from pressX
                        channelValues[i] = (x - rect[0]) * 255 * 100 / rect[2];
                        channelIndex = (i << 1) + 1;
                    }
                } else if (Browser.pointInRect((int[]) minusRects[i], x, y)) {
                    decreaseIndex = i;
                    // The step is 100, one unit, for the first presses and 1600, one high hex
                    // digit, after that; the matching digit is selected and the value clamped to 0
                    // to 25500.
                    int step = nextRepeatDelay();
                    channelValues[i] = Browser.maxInt(0, channelValues[i]
                            - step);
                    channelIndex = (i << 1)
                            + (step == 100 ? 1 : 0);
                } else if (Browser.pointInRect((int[]) plusRects[i], x, y)) {
                    increaseIndex = i;
                    int step = nextRepeatDelay();
                    channelValues[i] = Browser.minInt(255 * 100,
                            channelValues[i] + step);
                    channelIndex = (i << 1) + (step == 100 ? 1 : 0);
                } else {
                    continue;
                }
                // The scaled channels are divided back to bytes and packed as alpha, red, green
                // and blue.
                currentColor = (channelValues[0] / 100 << 24) | (channelValues[1] / 100 << 16)
                        | (channelValues[2] / 100 << 8) | (channelValues[3] / 100);
                sendColorParams();
                Browser.requestRepaint();
                return;
            }
            return;
        }
        if (mediaFromUrl || videoFile) {
            // A tap on the play time acts like FIRE and toggles pause.
            if (Browser.pointInRect((int[]) volumeBarRects[0], x, y)) {
                // play/pause
                keyPressed(Canvas.FIRE);
                return;
            }
            for (int i = 1; volumeControl != null && i < 6; i++) {
                if (Browser.pointInRect((int[]) volumeBarRects[i], x, y)) {
                    // Bar i sets volume i times 20, so bar 3 gives 60; tapping the lowest bar
                    // while at 20 sets 0.
                    int level = i * 20;
                    // tapping the lowest bar again mutes
                    if (volumeLevel == level && level == 20) {
                        volumeLevel = 0;
                        volumeControl.setLevel(volumeLevel);
                        return;
                    }
                    volumeLevel = level;
                    volumeControl.setLevel(volumeLevel);
                    return;
                }
            }
        }
        // The drag starting point is set only at the start of a drag, not on repeated presses
        // during one.
        if (layoutDone || keyTestMode || gameActive) {
            if (!dragging) {
                lastDragX = x;
                lastDragY = y;
                dragging = true;
            }
            if (!gameActive) {
                // first press is staggered for double tap
                if (tapCount++ == 0) {
                    Browser.instance.doubleTapTask = new TimerJob(46);
                    Browser.instance.doubleTapTask.target = this;
                    Browser.instance.timer.schedule(Browser.instance.doubleTapTask, 300L);
                } else if (tapCount == 2) {
                    if (keyTestMode) {
                        Browser.midlet.show(Browser.instance);
                    } else {
                        handleAction(-7);
                    }
                    tapCount = 0;
                    Browser.instance.resetDoubleTap();
                }
            }
        }
    }

    /**
     * Ends a drag or a held color button, triggers a command if the release lands on the command
     * that was pressed, and schedules the command bar to hide.
     */
    public final void pointerReleased(int screenX, int screenY) {
        Browser.markActivity(false);
        int x = mediaFromUrl ? Browser.toViewX(screenX, screenY) : screenX;
        int y = mediaFromUrl ? Browser.toViewY(screenX, screenY) : screenY;

        // slider end or repeat channel buttons end
        dragSliderIndex = -1;
        decreaseIndex = -1;
        increaseIndex = -1;

        // The step count for the color buttons restarts unless a key is still repeating, so the
        // next press steps by 100 again.
        if (!Browser.instance.isKeyRepeating()) {
            repeatCount = 0;
        }
        dragging = false;
        lastX = x;
        lastY = y;
        if (layoutDone || mediaFromUrl || videoFile || gameActive) {
            // only a release on the pressed command triggers it
            if (Browser.instance.pressedItem instanceof Command
                    && Browser.instance.pressedItem == Browser.instance.itemAt(x, y, null)) {
                // Left, middle and right commands become the -6 key, FIRE and the -7 key.
                if (Browser.instance.pressedItem == Browser.commands[Browser.leftCommand]) {
                    keyPressed(-6);
                } else if (Browser.instance.pressedItem == Browser.commands[Browser.middleCommand]) {
                    keyPressed(Canvas.FIRE);
                } else if (Browser.instance.pressedItem == Browser.commands[Browser.rightCommand]) {
                    keyPressed(-7);
                }
            }
            Browser.instance.pressedItem = null;
            repaint();
        }
        if (keyTestMode) {
            repaint();
        }
        // After any release in the image viewer or video, the command bar hides again after 1.5
        // seconds.
        if ((layoutDone || videoFile) && showControls) {
            scheduleHideControls();
        }
    }

    // step for the color buttons, grows after some repeats
    private int nextRepeatDelay() {
        int delay;
        if (repeatCount > 8) {
            delay = 1600;
        } else {
            delay = 100;
            repeatCount++;
        }
        return delay;
    }

    private void computeLayout() {
        // Media screens use the browser's view size instead of the canvas size. Each call also
        // recenters the image, so panning is lost.
        screenWidth = mediaFromUrl ? Browser.maxX : getWidth();
        screenHeight = (mediaFromUrl ? Browser.maxY : getHeight());
        panStepX = screenWidth / 6;
        panStepY = screenHeight / 6;
        // center image initially
        panX = screenWidth >> 1;
        panY = (screenHeight >> 1);
    }

    /**
     * Passes the new size to the browser first, then recomputes this layout and the game area.
     */
    public synchronized final void sizeChanged(int w, int h) {
        Browser.instance.sizeChanged(w, h);
        computeLayout();
        if (gameActive && game != null) {
            game.setLayout(w, h - getTopInset() - getMenuHeight(), getTopInset());
        }
        repaint();
    }

    private static int getTopInset() {
        // The top inset is one text line while the info line is shown and 0 otherwise.
        return Browser.infoShown ? Browser.fontHeight(0, 0) : 0;
    }

    private static int getMenuHeight() {
        // With soft keys hidden only a 3 pixel margin is kept at the bottom.
        return Browser.softKeysHidden ? 3 : Browser.footerHeight;
    }

    /**
     * Thread body, chosen by mode: the game loop, the size update for a loaded image, or media
     * playback from creating the player until it stops.
     */
    public final void run() {
        if (gameActive) {
            game.runLoop();
        } else if (layoutDone) {
            // decoding brackets the size update and repaint; the notify wakes loadImage, which
            // waits while decoding is set.
            decoding = true;
            updateImageSize();
            repaint();
            decoding = false;
            try {
                synchronized (imageLock) { imageLock.notify(); }
            } catch (Exception e) {
            }
        } else if (exitRequested) {
            // When an exit was requested before playback began, the thread only clears the
            // playlist.
            playlist = null;
        } else {
            FileConnection2 resource = null;
            InputStream stream = null;
            try {
                try {
                    // wait until a previous alert has finished
                    while (alertBusy) {
                        Browser.waitOn(this, 100);
                    }
                    String contentType = null;
                    try {
                        if (this == Browser.alertPlayer) {
                            alertBusy = true;
                        }
                        releasePlayer();
                        // Player mode 4 skips the locator and goes straight to the stream
                        // fallback.
                        if (Browser.playerMode == 4) {
                            throw new Exception();
                        }
                        player = Manager.createPlayer(mediaUrl);
                        if (player == null) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // fall back to a stream with a content type guessed from the file name
                        if (mediaUrl.startsWith("seq://")) {
                            contentType = "audio/x-tone-seq";
                        } else {
                            String name = TextUtils.toLowerString(fileName);
                            if (name.endsWith(".wav") || name.endsWith(".wave")) {
                                contentType = "audio/x-wav";
                            } else if (name.endsWith(".mp3")) {
                                contentType = "audio/mpeg";
                            } else if (name.endsWith(".mid") || name.endsWith(".midi") || name.endsWith(".kar")) {
                                contentType = "audio/midi";
                            } else if (name.endsWith(".amr")) {
                                contentType = "audio/amr";
                            } else if (name.endsWith(".mmf")) {
                                contentType = "audio/mmf";
                            } else if (name.endsWith(".imy")) {
                                contentType = "audio/imy";
                            } else if (name.endsWith(".bas")) {
                                contentType = "audio/bas";
                            } else if (name.endsWith(".m4a")) {
                                contentType = "audio/x-m4a";
                            } else if (name.endsWith(".aac")) {
                                contentType = "audio/x-aac";
                            } else if (name.endsWith(".jts")) {
                                contentType = "audio/x-tone-seq";
                            } else if (name.endsWith(".wma")) {
                                contentType = "audio/wma";
                            } else if (name.endsWith(".3gp")) {
                                contentType = "video/3gpp";
                            } else if (name.endsWith(".mpg") || name.endsWith(".mpeg")) {
                                contentType = "video/mpeg";
                            } else if (name.endsWith(".mp4")) {
                                contentType = "video/mp4";
                            } else if (name.endsWith(".wmv")) {
                                contentType = "video/wmv";
                            } else {
                                // unsupported file type
                                return;
                            }
                            releasePlayer();
                            Browser.mediaFolder().setPath(mediaUrl.substring(8));
                        }
                        // Tone sequences play on the device tone player and get their sequence
                        // through ToneControl below; every other type plays from a stream opened
                        // on the file.
                        if ("audio/x-tone-seq".equals(contentType)) {
                            player = Manager.createPlayer("device://tone");
                        } else {
                            resource = (FileConnection2) FileManager.openPath(null, Browser.mediaFolder().getPath(), 1);
                            stream = resource.openInputStream();
                            player = Manager.createPlayer(stream, contentType);
                        }
                    }

                    if (player == null) {
                        throw new MediaException("unsupported");
                    }
                    player.realize();
                    player.addPlayerListener(this);
                    if ("audio/x-tone-seq".equals(contentType)) {
                        ToneControl control = (ToneControl) player.getControl("ToneControl");
                        if (mediaUrl.startsWith("seq://")) {
                            control.setSequence(Media.parseSequence(mediaUrl.substring(6)));
                        } else {
                            control.setSequence(Media.readSequence(Browser.mediaFolder().getPath()));
                        }
                    }
                    fullRedraw = true;
                    videoControl = null;
                    // Full screen video plays either directly on this canvas or as an item in a
                    // form with a Back command, depending on videoInForm.
                    if (fullscreenVideo && videoFile) {
                        videoControl = (VideoControl) player.getControl("VideoControl");
                        if (videoControl != null) {
                            if (!Browser.videoInForm) {
                                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                                try {
                                    setFullScreenMode(true);
                                    videoControl.setDisplayFullScreen(true);
                                } catch (MediaException e) {
                                }
                            } else {
                                Form form = new Form(fileName);
                                Item item = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                                item.setLayout(Item.LAYOUT_CENTER);
                                form.append(item);
                                form.addCommand(new Command(Browser.text(4), Command.BACK, 2));
                                form.setCommandListener(this);
                                Browser.midlet.show(form);
                                fullRedraw = false;
                            }
                        }
                    }
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    if (volumeControl != null) {
                        // Alert players use the alert volume, full screen players the shared
                        // volume level.
                        if (!fullscreenVideo) {
                            volumeControl.setLevel(Browser.alertVolume);
                        } else {
                            volumeControl.setLevel(volumeLevel);
                        }
                    }
                    playStartTime = System.currentTimeMillis();
                    // Full screen audio becomes visible over the browser unless it was sent to the
                    // background.
                    if (fullscreenVideo && fullRedraw && !backPressed && !videoFile) {
                        Browser.playerVisible = true;
                        Browser.midlet.show(Browser.instance);
                    }
                    // A failed prefetch is ignored, because start prefetches by itself.
                    try {
                        player.prefetch();
                    } catch (Exception e) {
                    }
                    player.start();
                    if (videoFile && !Browser.videoInForm) {
                        if (videoControl != null) {
                            videoControl.setVisible(true);
                        }
                        lastDrawTime = -1L;
                        Browser.midlet.show(this);
                    }
                    // Polls every 250 ms: it shows the video again a second after the info was
                    // drawn, repaints while a full redraw is wanted, and stops when the player is
                    // gone or is not playing, paused or in the closed state zeroStatePlaying
                    // treats as playing.
                    while (true) {
                        if (videoFile) {
                            // show the video again a second after the info was drawn
                            if (lastDrawTime != -1L && System.currentTimeMillis() - lastDrawTime > 1000L) {
                                if (videoControl != null) {
                                    videoControl.setVisible(true);
                                }
                                fullRedraw = true;
                                lastDrawTime = -1L;
                            }
                            if (fullscreenVideo && fullRedraw) {
                                repaint();
                            }
                        } else if (fullscreenVideo && fullRedraw && !backPressed) {
                            Browser.instance.repaint();
                        }
                        playbackEnded = true;
                        if (player == null || player.getState() != Player.STARTED
                                && (player.getState() != Player.PREFETCHED || !paused)
                                && (player.getState() != Player.CLOSED || !Browser.zeroStatePlaying)) {
                            break;
                        }
                        Browser.waitOn(this, 250);
                    }
                } catch (Throwable t) {
                    String message = t.toString();
                    // Errors that mention "unsupported" get two explanatory text lines before the
                    // message.
                    if (message.toLowerCase().indexOf("unsupported") != -1) {
                        message = TextUtils.concat5(Browser.text(743), "\n", Browser.text(745), "\n", message);
                    }
                    Browser.showMessage(null, message, 1);
                }
            } finally {
                // Runs on every exit from playback: closes the stream and file, and lets full
                // screen players finish through Media.finishPlayback while others release their
                // player here.
                playbackEnded = true;
                fullRedraw = false;
                Browser.playerVisible = false;
                Browser.closeQuietly(stream);
                Browser.closeQuietly(resource);
                if (fullscreenVideo) {
                    Media.finishPlayback(false);
                } else {
                    releasePlayer();
                }
                if (this == Browser.alertPlayer) {
                    alertBusy = false;
                }
            }
            // continue with the next entry of the playlist
            if (playlist != null && !exitRequested && fullscreenVideo && Browser.autoPlayNext) {
                Browser.requestRepaint();
                Browser.mediaFolder().nextTrack();
            }
        }
    }

    /**
     * Shows a placeholder icon, lets run update its size and repaint, then decodes the image on
     * the calling thread. The wait lasts at least one 50 ms slice, or until notified, and
     * continues while decoding is set.
     */
    public final Image loadImage(String path) {
        mediaUrl = path;
        image = Browser.icons[58];
        // load async, while current image stays visible
        Browser.startThread(this);
        do {
            try {
                synchronized (imageLock) {
                    imageLock.wait(50);
                }
            } catch (Exception e) {
            }
        } while (decoding);
        image = UiPainter.loadImageWithFallback(path, null);
        // When decoding fails, an image just large enough for an error message is built and shown
        // instead, so callers always get a non-null image.
        if (image == null) {
            // show an error label instead of the image
            String message = Browser.text(549);
            image = Image.createImage(Browser.measureText(0, message, 0),
                    Browser.fontHeight(0, 0));
            final Graphics g = image.getGraphics();
            g.setColor(Browser.darkTheme ? UiPainter.palette[109]
                    : UiPainter.palette[73]);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Browser.darkTheme ? UiPainter.palette[110]
                    : 0);
            UiPainter.drawText(g, 0, message, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        // A newly loaded image shows the command bar, which hides again after 1.5 seconds.
        showControls = true;
        updateImageSize();
        repaint();
        scheduleHideControls();
        return image;
    }

    public final boolean isStepping() {
        // True while a minus or plus color button is held.
        return decreaseIndex != -1 || increaseIndex != -1;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Returns the key code itself when the key has no game action or is not valid, so the test
     * screen still shows a value.
     */
    public final int getGameAction(int keyCode) {
        int action = 0;
        try {
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        return action == 0 ? keyCode : action;
    }

    /**
     * Unknown key codes read "<unknown>" instead of throwing.
     */
    public final String getKeyName(int keyCode) {
        String value = "<unknown>";
        try {
            value = super.getKeyName(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        return value;
    }

    private void splitColorChannels() {
        // Unsigned shift keeps alpha positive: 0x80FF0000 gives alpha 12800, red 25500, and green
        // and blue 0.
        channelValues[0] = (currentColor >>> 24) * 100;
        channelValues[1] = ((currentColor >> 16) & 0xFF) * 100;
        channelValues[2] = ((currentColor >> 8) & 0xFF) * 100;
        channelValues[3] = (currentColor & 0xFF) * 100;
    }

    private void sendColorParams() {
        // Keeps the n value of the current link parameters and sets c to the color as a signed
        // decimal, so an alpha of 0x80 or more gives a negative number.
        if (colorPanel.link != null) {
            colorPanel.link.params = TextUtils.concat4("n=", Browser.extractParam(colorPanel.link.params, "n"), "&c=", Integer.toString(currentColor));
        }
    }

    public final void adjustChannel(int keyCode) {
        if (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) {
            // cycle through the eight hex digits
            channelIndex = (channelIndex + (keyCode == Canvas.LEFT ? -1 : 1) + 8) % 8;
            if (!hasAlpha && channelIndex < 2) {
                channelIndex = keyCode == Canvas.LEFT ? 7 : 2;
            }
        } else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
            int colorValue = keyCode == Canvas.UP ? 1 : -1;
            // delta is one unit at the selected digit and mask covers only that digit: digit 3
            // gives 0x00010000 and 0x000F0000.
            int delta = (0x10000000 >> (channelIndex << 2)) * colorValue;
            int mask = (0xF0000000 >>> (channelIndex << 2));
            int upper = currentColor >>> 24;
            int keep = currentColor & (~mask);
            // change the selected digit only, without carry into the others
            int seg = currentColor + delta & mask;
            currentColor = seg | keep;
            if (channelIndex > 1) {
                // For red, green or blue digits the alpha byte saved before the change is put
                // back.
                currentColor = (currentColor & 0x00FFFFFF) | (upper << 24);
            }
        }
        sendColorParams();
        Browser.requestRepaint();
    }

    public final void drawColorPanel(Graphics g) {
        // Both swatches are three lines high and just under half the panel wide, the original on
        // the left and the current color on the right.
        int rectHeight = lineHeight * 3;
        int rectWidth = (colorPanel.width / 2) - 8;
        int left = colorPanel.x + 2;
        int y = colorPanel.y + 2;
        g.setColor(UiPainter.palette[46]);
        // a single line is centered
        int textX = labelLines.length == 1
                ? left + (colorPanel.width >> 1) - (Browser.measureText(0, labelLines[0], 0) >> 1) - 2
                : left;
        for (int i = 0; i < labelLines.length; i++) {
            UiPainter.drawText(g, 0, labelLines[i], textX + 2, y, Graphics.TOP | Graphics.LEFT, 0);
            y += this.lineHeight;
        }
        int panelLeft = colorPanel.x + 2;
        int rectY = y + (this.lineHeight >> 1);
        int originalX = panelLeft + 2;
        int currentX = colorPanel.width + panelLeft - 6 - rectWidth;

        int digits;
        if (hasAlpha) {
            digits = 8;
        } else {
            digits = 6;
        }
        // original and current color side by side
        drawButton(g, originalColor, originalX, rectY, rectWidth, rectHeight, digits);
        drawButton(g, currentColor, currentX, rectY, rectWidth, rectHeight, digits);
        int endY = rectY + rectHeight + this.lineHeight;

        // Slider values are derived again from currentColor on every draw, so changes made with
        // the keys show on the bars.
        splitColorChannels();

        int sliderX = panelLeft + 2;
        int barHeight = this.lineHeight - 2;
        int sliderWidth = currentX + rectWidth - sliderX;
        // The gap inside each slider row equals the left margin from the panel edge.
        int gap = sliderX - colorPanel.x;
        if (hasAlpha) {
            endY = drawSlider(g, 0, sliderX, endY, sliderWidth, barHeight, gap);
        }
        endY = drawSlider(g, 1, sliderX, endY, sliderWidth, barHeight, gap);
        endY = drawSlider(g, 2, sliderX, endY, sliderWidth, barHeight, gap);
        endY = drawSlider(g, 3, sliderX, endY, sliderWidth, barHeight, gap);

        // current value in hex, each digit in the color of its channel
        String colorString = Browser.toHex(currentColor, 8);
        // Shift binds weaker than plus and minus, so the whole expression is halved: with the
        // panel at x 0, 200 pixels wide, 6 digits and a cell of 10, the start is 70.
        int startX = colorPanel.x + colorPanel.width - (hasAlpha ? 6 : 8) * digitWidth >> 1;
        int i = colorString.length();
        // skip alpha digits without alpha channel
        while (--i >= (hasAlpha ? 0 : 2)) {
            int color = channelColor(i >> 1);
            g.setColor(color);
            UiPainter.drawText(g, 0, colorString.substring(i, i + 1), startX + (i * digitWidth), endY + 4, Graphics.TOP | Graphics.LEFT, 0);
            // The selected digit gets a bar just above it and another one and a half lines lower.
            if (i == channelIndex) {
                // underline and overline the selected digit
                g.setColor(color);
                g.fillRect(digitWidth * i + startX, endY + 1, digitWidth - 2, 2);
                g.fillRect(digitWidth * i + startX, this.lineHeight + endY + (this.lineHeight >> 1), digitWidth - 2,
                        2);
            }
        }
    }

    public final boolean isImageMode() {
        // Only the image viewer constructor sets this flag.
        return layoutDone;
    }

}
