import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaPlayerCanvasTest {

    /** A file root of the emulator's file system for these tests. */
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/mpctest" + System.nanoTime());
        root.mkdirs();
    }

    @AfterClass
    public static void removeRoot() {
        Display.getDisplay(Browser.midlet).setCurrent(Browser.instance);
        File[] files = root.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        root.delete();
    }

    @Test
    public void filterFilesKeepsImagesOrVideosInTheirOrder() {
        String[] names = {"a.PNG", "b.mp3", "c.jpg", "d.mp4", "e.txt", "f.3GP", "g.jpeg"};
        assertArrayEquals(new String[] {"a.PNG", "c.jpg", "g.jpeg"}, MediaPlayerCanvas.filterFiles(names, true));
        assertArrayEquals(new String[] {"d.mp4", "f.3GP"}, MediaPlayerCanvas.filterFiles(names, false));
        assertEquals(0, MediaPlayerCanvas.filterFiles(new String[0], true).length);
    }

    /** Plays a locator without the player screen; gives the message shown, or null. */
    private static String play(String locator) throws Exception {
        Display display = Display.getDisplay(Browser.midlet);
        Emulator.showCanvas();
        Browser.mediaFolder().setPath("none");
        MediaPlayerCanvas player = new MediaPlayerCanvas(locator, false);
        // the player shows its alert on its own thread: look often, up to 2 s after the playback ended
        long end = System.currentTimeMillis() + 7000;
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
            Displayable shown = display.getCurrent();
            if (shown instanceof Alert) {
                return ((Alert) shown).getString();
            }
            if (player.playbackEnded) {
                end = Math.min(end, now + 2000);
            }
            Thread.sleep(5);
        }
        return null;
    }

    private static String file(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
        return "file:///" + root.getName() + "/" + name;
    }

    @Test
    public void aFileOfUnknownTypeIsLeftAlone() throws Exception {
        assertEquals(null, play(file("notes.txt", new byte[10])));
        assertEquals("none", Browser.mediaFolder().getPath());
    }

    @Test
    public void aKnownTypeIsOpenedAsAStreamOfThatType() throws Exception {
        // MicroEmulator plays no AMR or MP4: the player reports the format as unsupported
        String message = play(file("voice.AMR", new byte[32]));
        assertEquals(root.getName() + "/voice.AMR", Browser.mediaFolder().getPath());
        assertTrue(message, message.indexOf(Browser.text(745)) >= 0);
        message = play(file("clip.mp4", new byte[32]));
        assertEquals(root.getName() + "/clip.mp4", Browser.mediaFolder().getPath());
        assertTrue(message, message.indexOf(Browser.text(745)) >= 0);
    }

    /** A wave file: 8 kHz mono 8-bit PCM, n samples of silence. */
    private static byte[] wav(int n) {
        byte[] wav = new byte[44 + n];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            wav[i] = (byte) (header.charAt(i) == '.' ? 0 : header.charAt(i));
        }
        int[] fields = {4, 36 + n, 16, 16, 20, 1, 22, 1, 24, 8000, 28, 8000, 32, 1, 34, 8, 40, n};
        for (int i = 0; i < fields.length; i += 2) {
            for (int b = 0; b < 4; b++) {
                wav[fields[i] + b] |= (byte) (fields[i + 1] >> (8 * b));
            }
        }
        String data = "data";
        for (int i = 0; i < 4; i++) {
            wav[36 + i] = (byte) data.charAt(i);
        }
        for (int i = 44; i < wav.length; i++) {
            wav[i] = (byte) 128;
        }
        return wav;
    }

    @Test
    public void aWaveFileGetsAPlayer() throws Exception {
        String message = play(file("tone.wav", wav(800)));
        assertEquals(root.getName() + "/tone.wav", Browser.mediaFolder().getPath());
        // without a sound device the player may fail, but not for want of a player for the type
        assertFalse(message, message != null && message.indexOf(Browser.text(745)) >= 0);
    }

    @Test
    public void aToneSequenceNeedsTheToneDevice() throws Exception {
        // MicroEmulator has no tone device player
        String message = play("seq://-2,1,72,8");
        assertEquals("none", Browser.mediaFolder().getPath());
        assertTrue(message, message.indexOf(Browser.text(745)) >= 0);
        assertArrayEquals(new byte[] {-2, 1, 72, 8, 76, 16}, Media.parseSequence("-2,1, 72 8,76,16"));
    }

    /** The screen shown once the display shows one of that class. */
    private static Displayable shown(Class c) throws Exception {
        Display display = Display.getDisplay(Browser.midlet);
        for (int i = 0; i < 200 && !c.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    @Test
    public void theKeyTestAndTheGameOpenFromTheirAddressesAndTheirExitsReturn() throws Exception {
        Emulator.showCanvas();
        Browser.openLink("cmd:9101", null);
        MediaPlayerCanvas keys = (MediaPlayerCanvas) shown(MediaPlayerCanvas.class);
        Emulator.onEventThread(() -> keys.keyPressed(Canvas.KEY_NUM0));
        assertSame(Browser.instance, shown(Browser.class));
        Browser.openLink("cmd:9102", null);
        MediaPlayerCanvas game = (MediaPlayerCanvas) shown(MediaPlayerCanvas.class);
        assertSame(game, Browser.gameScreen);
        Emulator.onEventThread(() -> game.keyPressed(-7));
        assertSame(Browser.instance, shown(Browser.class));
        assertNull(Browser.gameScreen);
    }

    /** The players the emulator has open: MIDletBridge keeps each until it is closed. */
    private static int openPlayers() throws Exception {
        java.lang.reflect.Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((java.util.List) f.get(null)).size();
    }

    /** Waits until a player other than before plays alone, and still does a second later; gives the player. */
    private static MediaPlayerCanvas playingAlone(MediaPlayerCanvas before) throws Exception {
        MediaPlayerCanvas seen = null;
        long since = 0;
        for (long now = System.currentTimeMillis(), end = now + 10000; now < end; now = System.currentTimeMillis()) {
            MediaPlayerCanvas p = Browser.player;
            p = p != before && p != null && p.playbackEnded && openPlayers() == 1 ? p : null;
            if (p != seen) {
                seen = p;
                since = now;
            } else if (p != null && now - since >= 1000) {
                return p;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not one track playing: " + openPlayers() + " open");
    }

    @Test
    public void nowPlayingAfterHideTakesKeysAndQuickNextsLeaveOneTrackPlaying() throws Exception {
        try {
            javax.sound.sampled.AudioSystem.getClip().close();
        } catch (Exception e) {
            // no sound device: .ci/run starts one
            Assume.assumeNoException(e);
        }
        for (int i = 1; i <= 7; i++) {
            file("t" + i + ".wav", wav(8000 * 30));
        }
        Emulator.showCanvas();
        try {
            Browser.openFile("file:///" + root.getName() + "/t1.wav");
            MediaPlayerCanvas first = playingAlone(null);
            Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
            assertFalse(Browser.playerVisible);
            // Page → Now playing: the panel is back and takes its keys
            Browser.openLink("cmd:45063", null);
            assertTrue(Browser.playerVisible);
            Emulator.onEventThread(() -> Browser.instance.keyPressed(Canvas.KEY_NUM6));
            MediaPlayerCanvas second = playingAlone(first);
            assertTrue(Browser.mediaFolder().getPath().endsWith("t2.wav"));
            // the presses that come while a track is being changed go nowhere; the last track asked for plays alone
            for (int i = 0; i < 5; i++) {
                Emulator.onEventThread(() -> Browser.instance.keyPressed(Canvas.KEY_NUM6));
            }
            playingAlone(second);
        } finally {
            Media.playerCommand(53327);
        }
    }
}
