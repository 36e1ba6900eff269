import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Media files: which files the player and the image viewer take, the player and viewer that are
 * open, and the state of the folder they show (Browser.mediaFolder()): the current file, its
 * image list and the playlist (MediaPlayerCanvas.playlist), through which next and previous page.
 */
public final class Media {

    private static final String[] IMAGES = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};
    private static final String[] VIDEOS = {".3gp", ".mpg", ".mpeg", ".mp4", ".wmv"};
    private static final String[] AUDIO = {".wav", ".wave", ".mp3", ".mid", ".midi", ".kar", ".amr", ".mmf",
            ".imy", ".bas", ".m4a", ".aac", ".jts", ".wma"};

    /** The folder state of the player and the viewer. */
    static final Media folder = new Media();

    /** The image viewer while it is open. */
    static MediaPlayerCanvas viewer;
    /** The player being replaced by another track, until its thread has finished. */
    private static MediaPlayerCanvas ending;
    /** The number of the last file asked for: a file asked for before it is not played. */
    private static int requests;

    /** The current file: a path without "file:///". */
    private String path;
    private String imageFolder;
    private String[] images;
    private int imageIndex;
    private String trackFolder;

    private Media() {
    }

    public static boolean isImage(String name) {
        return TextUtils.endsWithAny(IMAGES, TextUtils.toLowerString(name));
    }

    public static boolean isVideo(String name) {
        return TextUtils.endsWithAny(VIDEOS, TextUtils.toLowerString(name));
    }

    public static boolean isAudio(String name) {
        return TextUtils.endsWithAny(AUDIO, TextUtils.toLowerString(name));
    }

    /**
     * Opens a file (a path or a file: URL): an image in the viewer, an audio or video file in the
     * player, with the other such files of its folder to page through. False for other files.
     */
    public static boolean open(String url) {
        String p = TextUtils.stripLeadingSlash(url.startsWith("file://") ? url.substring(7) : url);
        int slash = p.lastIndexOf('/') + 1;
        String dir = p.substring(0, slash);
        String name = p.substring(slash);
        if (isImage(name)) {
            folder.imageFolder = dir;
            folder.images = MediaPlayerCanvas.filterFiles(list(dir, name), true);
            folder.imageIndex = indexOf(folder.images, name);
            folder.path = p;
            viewer = new MediaPlayerCanvas();
            Browser.midlet.show(viewer);
            viewer.loadImage(p);
            return true;
        }
        if (isAudio(name) || isVideo(name)) {
            String[] names = list(dir, name);
            Vector tracks = new Vector();
            for (int i = 0; i < names.length; i++) {
                if (isAudio(names[i]) || isVideo(names[i])) {
                    tracks.addElement(names[i]);
                }
            }
            String[] playlist = new String[tracks.size()];
            tracks.copyInto(playlist);
            folder.trackFolder = dir;
            folder.path = p;
            MediaPlayerCanvas.playlist = playlist;
            MediaPlayerCanvas.playlistIndex = indexOf(playlist, name);
            // a file the user chose takes the screen, even while another one plays in the background
            MediaPlayerCanvas.backPressed = false;
            play(p);
            return true;
        }
        return false;
    }

    /** The names in a folder, sorted; just the given name when the folder cannot be listed. */
    private static String[] list(String dir, String name) {
        FileConnection2 c = null;
        try {
            c = (FileConnection2) FileManager.openPath(null, dir, 1);
            String[] names = FileManager.toStringArray(c.list());
            TextUtils.sortStrings(names, 0, names.length, false);
            return names;
        } catch (Exception e) {
            return new String[] {name};
        } finally {
            Browser.closeQuietly(c);
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = names.length; --i >= 0; ) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /** Plays a file in the player, in place of the one playing; the change runs on a thread of its own. */
    private static void play(final String p) {
        final int request = ++requests;
        Browser.startThread(new Runnable() {
            public void run() {
                replacePlayer(p, request);
            }
        });
    }

    private static synchronized void replacePlayer(String p, int request) {
        if (request != requests) {
            // another file was asked for meanwhile: that one takes the player's place
            return;
        }
        MediaPlayerCanvas old = Browser.player;
        if (old != null) {
            // The old player's thread ends in finishPlayback, which must not start the next track
            // nor take the player of the new one. That thread may still be making its player: it
            // is released once it plays (or has ended), and the new one is made once it has ended.
            ending = old;
            boolean released = false;
            for (int i = 0; i < 400 && ending != null; i++) {
                if (!released && old.playbackEnded) {
                    released = true;
                    old.releasePlayer();
                    synchronized (old) {
                        old.notifyAll();
                    }
                }
                Browser.waitOn(folder, 25);
            }
            ending = null;
        }
        Browser.player = new MediaPlayerCanvas(TextUtils.concat2("file:///", p), true);
    }

    /** Takes a path typed in an editor: opens that file, or shows next when it is no media file. */
    public void showText(String text, Displayable next) {
        if (!open(text) && next != null) {
            Browser.midlet.show(next);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void nextImage() {
        showImage(imageIndex + 1);
    }

    public void previousImage() {
        showImage(imageIndex - 1);
    }

    private void showImage(int i) {
        if (viewer != null && images != null && i >= 0 && i < images.length) {
            imageIndex = i;
            path = TextUtils.concat2(imageFolder, images[i]);
            viewer.loadImage(path);
        }
    }

    public void nextTrack() {
        playTrack(MediaPlayerCanvas.playlistIndex + 1);
    }

    public void previousTrack() {
        playTrack(MediaPlayerCanvas.playlistIndex - 1);
    }

    private void playTrack(int i) {
        String[] playlist = MediaPlayerCanvas.playlist;
        if (playlist != null && i >= 0 && i < playlist.length) {
            MediaPlayerCanvas.playlistIndex = i;
            path = TextUtils.concat2(trackFolder, playlist[i]);
            play(path);
        }
    }

    /** The viewer has closed. */
    public static void closeViewer() {
        viewer = null;
        folder.images = null;
        Browser.requestRepaint();
    }

    /**
     * The thread of the player ends. Unless it is being replaced, the player is gone, and unless
     * stay is set, a video screen returns to the main screen.
     */
    public static void finishPlayback(boolean stay) {
        MediaPlayerCanvas p = ending;
        if (p != null) {
            p.fullscreenVideo = false;
            ending = null;
            synchronized (folder) {
                folder.notifyAll();
            }
            return;
        }
        p = Browser.player;
        Browser.player = null;
        Displayable current = Browser.midlet == null ? null : javax.microedition.lcdui.Display.getDisplay(Browser.midlet).getCurrent();
        if (!stay && p != null && current == p && Browser.canReturn()) {
            Browser.midlet.show(Browser.instance);
        }
        Browser.requestRepaint();
    }

    /** The commands of the player menu: 53324 pause or play, 53325 next, 53326 previous, 53327 stop. */
    public static void playerCommand(int command) {
        MediaPlayerCanvas p = Browser.player;
        if (p == null) {
            return;
        }
        if (command == 53325) {
            folder.nextTrack();
        } else if (command == 53326) {
            folder.previousTrack();
        } else if (command == 53324 || command == 53327) {
            // The player takes keys only in the foreground.
            boolean background = MediaPlayerCanvas.backPressed;
            MediaPlayerCanvas.backPressed = false;
            p.keyPressed(command == 53324 ? Canvas.FIRE : -7);
            if (command == 53324) {
                MediaPlayerCanvas.backPressed = background;
            }
        }
    }

    /** The bytes of a tone sequence file (.jts: the JSR-135 tone sequence format). */
    public static byte[] readSequence(String path) throws java.io.IOException {
        FileConnection2 c = null;
        InputStream in = null;
        try {
            c = (FileConnection2) FileManager.openPath(null, path, 1);
            in = c.openInputStream();
            return FileManager.readFully(in);
        } finally {
            Browser.closeQuietly(in);
            Browser.closeQuietly(c);
        }
    }

    /**
     * A tone sequence written as text, as the alert settings hold it: the byte values of the
     * JSR-135 format as decimal numbers split by commas or spaces, e.g. "-2,1,-3,30,64,8,66,8".
     */
    public static byte[] parseSequence(String text) {
        String[] parts = TextUtils.splitOn(text.replace(' ', ','), 0, ',');
        Vector values = new Vector();
        for (int i = 0; parts != null && i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() > 0) {
                values.addElement(new Integer(Integer.parseInt(part)));
            }
        }
        byte[] sequence = new byte[values.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = (byte) ((Integer) values.elementAt(i)).intValue();
        }
        return sequence;
    }
}
