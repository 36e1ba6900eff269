import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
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
        Browser.getCurrentPageState().setPath("none");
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
        assertEquals("none", Browser.getCurrentPageState().getPath());
    }

    @Test
    public void aKnownTypeIsOpenedAsAStreamOfThatType() throws Exception {
        // MicroEmulator plays no AMR or MP4: the player reports the format as unsupported
        String message = play(file("voice.AMR", new byte[32]));
        assertEquals(root.getName() + "/voice.AMR", Browser.getCurrentPageState().getPath());
        assertTrue(message, message.indexOf(Browser.errorMessage(745)) >= 0);
        message = play(file("clip.mp4", new byte[32]));
        assertEquals(root.getName() + "/clip.mp4", Browser.getCurrentPageState().getPath());
        assertTrue(message, message.indexOf(Browser.errorMessage(745)) >= 0);
    }

    @Test
    public void aWaveFileGetsAPlayer() throws Exception {
        // 8 kHz mono 8-bit PCM, 0.1 s of silence
        byte[] wav = new byte[44 + 800];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            wav[i] = (byte) (header.charAt(i) == '.' ? 0 : header.charAt(i));
        }
        int[] fields = {4, 36 + 800, 16, 16, 20, 1, 22, 1, 24, 8000, 28, 8000, 32, 1, 34, 8, 40, 800};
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
        String message = play(file("tone.wav", wav));
        assertEquals(root.getName() + "/tone.wav", Browser.getCurrentPageState().getPath());
        // without a sound device the player may fail, but not for want of a player for the type
        assertFalse(message, message != null && message.indexOf(Browser.errorMessage(745)) >= 0);
    }

    @Test
    public void aToneSequenceNeedsTheToneDevice() throws Exception {
        // MicroEmulator has no tone device player
        String message = play("seq://-2,1,72,8");
        assertEquals("none", Browser.getCurrentPageState().getPath());
        assertTrue(message, message.indexOf(Browser.errorMessage(745)) >= 0);
        assertArrayEquals(new byte[] {-2, 1, 72, 8, 76, 16}, Media.parseSequence("-2,1, 72 8,76,16"));
    }
}
