/*
 * Runs downloads against a local HTTP server that serves the same 3 MiB of seeded random bytes
 * from every path, and checks the transfers' states, the files they write into a fresh folder of
 * the emulator filesystem, and the Downloads view and menus. Transfers run on their own threads,
 * so tests add one and then poll its state with waitFor. The server records each Range header it
 * receives, which lets a test check the offset a resumed transfer asked for. The last test writes
 * two entries into a zip through FileConnectionCache and saves it on a separate thread, so the
 * progress overlay can be cancelled while the save runs. The data, ranges and folder are static
 * and shared by all tests and the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DownloadsTest {

    private static File root;
    private static HttpServer server;
    /**
     * 3 << 20 is 3,145,728 bytes.
     */
    private static final byte[] data = new byte[3 << 20];
    /** The Range headers the server was sent. */
    private static final Vector ranges = new Vector();

    /** Serves data at /fast and, in 16 KB pieces 10 ms apart, at /slow; both take "Range: bytes=n-". */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // no alert sound from the finished transfers
        Browser.alertType = 0;
        // A fixed seed gives the same content each run; downloaded files are compared with it byte
        // for byte.
        new Random(7).nextBytes(data);
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/dltest" + System.nanoTime());
        root.mkdirs();
        // Port 0 lets the system choose a free port on loopback, which url() reads back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) {
                try {
                    String range = x.getRequestHeaders().getFirst("Range");
                    // A header of the form "bytes=n-" is parsed by skipping the six characters of
                    // "bytes=" and dropping the final dash, so "bytes=100000-" gives 100000; a
                    // header of any other shape throws and falls to the catch.
                    int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                    if (range != null) {
                        ranges.addElement(range);
                        // A ranged request gets status 206 and a Content-Range from the offset to
                        // the last byte, and the body length is what remains; from 100000 that is
                        // 3,045,728 bytes.
                        x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    }
                    x.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                    OutputStream out = x.getResponseBody();
                    boolean slow = x.getRequestURI().getPath().startsWith("/slow");
                    // The data goes out in 16 KB pieces; on /slow a 10 ms pause follows each of
                    // the 192 pieces, so a whole file takes about 2 s, leaving time to pause or
                    // delete a transfer mid-way.
                    for (int at = from; at < data.length; at += 16384) {
                        out.write(data, at, Math.min(16384, data.length - at));
                        if (slow) {
                            Thread.sleep(10);
                        }
                    }
                    out.close();
                } catch (Exception e) {
                    // the client went away
                }
                // The exchange is closed even when writing failed.
                x.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        // Only the folder's direct files are deleted before the folder itself, which is enough for
        // the flat files these tests create.
        Browser.alertType = 1;
        server.stop(0);
        File[] files = root.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        root.delete();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void waitFor(Transfer t, int state) throws InterruptedException {
        // a finished transfer is filed under the completed ones when its run has returned
        for (int i = 0; i < 1000 && (t.state != state || state == Transfer.FINISHED && !Downloads.completed.contains(t)); i++) {
            Thread.sleep(20);
        }
        assertEquals(state, t.state);
    }

    @Test
    public void aDownloadArrivesWholeAndShowsInTheView() throws Exception {
        // With no path given, add puts the file into lastFolder, named after the last path segment
        // without its query, as the next assertion shows.
        Browser.lastFolder = root.getName() + "/";
        Transfer t = Downloads.add(url("/fast/file.bin?x=1"), null);
        assertEquals("file:///" + root.getName() + "/file.bin", t.path);
        waitFor(t, Transfer.FINISHED);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "file.bin").toPath()));
        assertEquals(data.length, t.getTotalSize());
        assertTrue(Downloads.completed.contains(t));
        assertTrue(Browser.transfers.contains(t));
        // the same name again gets a number
        Transfer again = Downloads.add(url("/fast/file.bin"), null);
        // A name already taken gets "(1)" before its extension.
        assertEquals("file:///" + root.getName() + "/file(1).bin", again.path);
        waitFor(again, Transfer.FINISHED);
        // Open folder shows the folder the downloads went to
        BrowserWindow home = WindowStack.getFirstWindow(WindowStack.currentIndex);
        // The command navigates the home window to the folder the downloads went to.
        Browser.instance.handleCommand(53304, home);
        assertEquals("file:///" + root.getName() + "/", home.page.url);

        // the view: a row link for each transfer, painted in a side window over the top window
        Display.getDisplay(Browser.midlet).setCurrent(Browser.instance);
        Downloads.showView();
        BrowserWindow top = WindowStack.getTopWindow();
        assertSame(Downloads.view, top.page);
        Image img = Image.createImage(Browser.screenWidth, Browser.screenHeight);
        // After a paint on the event thread, the view has one link per transfer.
        Emulator.onEventThread(() -> Browser.instance.paint(img.getGraphics()));
        assertEquals(Browser.transfers.size(), top.page.links.size());
        int row = Browser.transfers.indexOf(t);
        // the menus read the row from the link
        assertEquals(row, Browser.entryIndex((String) ((Object[]) top.page.links.elementAt(row))[0]));
        // a finished transfer's row has the menu of finished transfers
        top.page.focusIndex = Browser.selectedTransfer = row;
        Emulator.onEventThread(() -> Browser.instance.keyPressed(-6));
        assertEquals(41227, WindowStack.getTopWindow().page.kind);
        Browser.instance.hideMenu(false, null);
        Browser.instance.goBack(top);

        // clearing the completed ones keeps their files
        assertTrue(Downloads.command(53295));
        assertFalse(Browser.transfers.contains(t));
        assertTrue(new File(root, "file.bin").exists());
        assertFalse(Downloads.command(45068));
    }

    @Test
    public void pauseResumeAndDeleteFollowTheirRules() throws Exception {
        Transfer t = Downloads.add(url("/slow"), root.getName() + "/slow.bin");
        waitFor(t, Transfer.RUNNING);
        // Waiting past 100000 bytes makes the resume offset non-zero, so the Range check below
        // means something.
        while (t.done < 100000) {
            Thread.sleep(5);
        }
        // A second pause returns false because the transfer is already paused, and it stays the
        // current transfer.
        assertTrue(Downloads.pause(t));
        assertFalse(Downloads.pause(t));
        assertSame(t, Downloads.current());
        Thread.sleep(100);
        // An unchanged byte count across 100 ms shows that reading has stopped.
        long kept = t.done;
        Thread.sleep(100);
        assertEquals(kept, t.done);
        assertTrue(Downloads.resume(t));
        assertFalse(Downloads.resume(t));
        waitFor(t, Transfer.FINISHED);
        // it went on from its bytes
        assertEquals("bytes=" + kept + "-", ranges.lastElement());
        assertArrayEquals(data, Files.readAllBytes(new File(root, "slow.bin").toPath()));
        // A finished transfer can be neither paused nor resumed.
        assertFalse(Downloads.pause(t));
        assertFalse(Downloads.resume(t));

        // deleting one that runs stops it and takes its part of a file away
        Transfer gone = Downloads.add(url("/slow"), root.getName() + "/gone.bin");
        waitFor(gone, Transfer.RUNNING);
        while (gone.done == 0) {
            Thread.sleep(5);
        }
        // Removal takes the transfer out of the list at once; its partial file disappears only
        // after the run stops, so the loop below polls for up to 2 s.
        Downloads.remove(gone);
        assertFalse(Browser.transfers.contains(gone));
        for (int i = 0; i < 100 && new File(root, "gone.bin").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(new File(root, "gone.bin").exists());
        assertTrue(new File(root, "slow.bin").exists());

        // a stopped one starts again with "start all"
        Transfer stopped = Downloads.add(url("/slow"), root.getName() + "/stopped.bin");
        waitFor(stopped, Transfer.RUNNING);
        // This command aborts the running transfer, and the loop waits for the queue to stop
        // before the next command starts it again; it then finishes with the whole file.
        assertTrue(Downloads.command(53300));
        assertTrue(stopped.isAborted());
        for (int i = 0; i < 100 && Downloads.queue.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Downloads.queue.isRunning());
        assertTrue(Downloads.command(53301));
        waitFor(stopped, Transfer.FINISHED);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "stopped.bin").toPath()));
    }

    /** Adds an entry of data to the archive through the file layer; the archive is saved later. */
    private static void addEntry(String zip, String name) throws Exception {
        FileConnection2 file = (FileConnection2) FileConnectionCache.openConnection(zip + name, 3);
        file.create();
        OutputStream out = file.openOutputStream();
        // Writing the data twice makes a 6,291,456-byte entry, large enough for the save to show
        // its overlay.
        out.write(data);
        out.write(data);
        out.close();
        file.close();
    }

    @Test
    public void aLongArchiveSaveShowsTheOverlayAndFireCancelsIt() throws Exception {
        File zip = new File(root, "a.zip");
        ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(zip));
        z.putNextEntry(new ZipEntry("old.txt"));
        z.write("old".getBytes());
        z.close();
        final String path = "file:///" + root.getName() + "/a.zip/";
        addEntry(path, "one.bin");
        addEntry(path, "two.bin");
        Display.getDisplay(Browser.midlet).setCurrent(Browser.instance);
        // A fresh TransferPanel is set as FileTask's progress before the save begins.
        FileTask.progress = new TransferPanel(null);
        final Throwable[] failure = new Throwable[1];
        Thread save = new Thread() {
            public void run() {
                try {
                    FileConnectionCache.closeTree(path.substring(8));
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        };
        save.start();
        // Polls up to 2000 times, 2 ms apart, for the progress panel to open.
        for (int i = 0; i < 2000 && (Browser.progressPanel == null || !Browser.progressPanel.isOpen()); i++) {
            Thread.sleep(2);
        }
        TransferPanel overlay = Browser.progressPanel;
        assertSame(overlay, WindowStack.getTopWindow().page);
        assertEquals(Browser.text(853), overlay.getMessage());
        // At this point the overlay's progress equals one entry's size, 6,291,456.
        assertEquals(2 * data.length, overlay.getProgress());
        Image img = Image.createImage(Browser.screenWidth, Browser.screenHeight);
        Emulator.onEventThread(() -> Browser.instance.paint(img.getGraphics()));
        // FIRE on the overlay (its one link) cancels: the entry being written is finished, the other is dropped
        WindowStack.getTopWindow().page.activateFocus(false);
        assertTrue(FileTask.cancelled);
        // The save thread gets up to 20 s to end, and it must not have thrown.
        save.join(20000);
        assertEquals(null, failure[0]);
        // Ending the progress and finishing a FileTask close the overlay, which the loop waits
        // for.
        Browser.instance.endProgress(true, null);
        new FileTask(root.getName()).finish();
        for (int i = 0; i < 100 && overlay.isOpen(); i++) {
            Thread.sleep(20);
        }
        assertFalse(overlay.isOpen());
        ZipFile saved = new ZipFile(zip);
        // The saved archive holds the old entry plus exactly one new entry of full size.
        assertEquals(2, saved.size());
        assertTrue(saved.getEntry("old.txt") != null);
        ZipEntry written = saved.getEntry("one.bin") != null ? saved.getEntry("one.bin") : saved.getEntry("two.bin");
        assertEquals(2 * data.length, written.getSize());
        saved.close();
    }
}
