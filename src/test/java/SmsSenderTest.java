/*
 * Checks that SmsSender appends a line of number, tab and message to sms.txt in the directory
 * named by the sms.outbox.dir property, then shows an INFO alert, or writes nothing and shows an
 * ERROR alert when the number is refused. The second test goes through Browser.handleCommand and
 * the number prompt, and sends the address of the page on show. alertOn polls because the emulator
 * sets the alert on its event thread. Each test restores the property, the current screen and the
 * shown page in finally, because the emulator is shared by every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsSenderTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** The alert the display shows; the emulator makes it current on its event thread. */
    private static Alert alertOn(Display display) throws InterruptedException {
        // Polls up to 1000 times at 5 ms, about five seconds; if another screen is current by
        // then, the cast below throws ClassCastException.
        for (int i = 0; i < 1000 && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(5);
        }
        return (Alert) display.getCurrent();
    }

    @Test
    public void theStandInRecordsTheMessageAndABadNumberFails() throws Exception {
        File dir = Files.createTempDirectory("sms").toFile();
        File outbox = new File(dir, "sms.txt");
        // Kept so finally can put it back; System.setProperty rejects a null value, so an absent
        // property is cleared instead.
        String old = System.getProperty("sms.outbox.dir");
        System.setProperty("sms.outbox.dir", dir.getPath());
        Display display = Display.getDisplay(Browser.midlet);
        // alerts of earlier work are gone before this one's are looked for
        Emulator.showCanvas();
        try {
            // only a leading '+' and the digits of the number are kept
            new SmsSender("+49 (30) 123-45", "hello there").run();
            // The file holds UTF-8 text: "+49 (30) 123-45" becomes "+493012345", then a tab, the
            // message and a newline.
            assertEquals("+493012345\thello there\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
            Alert sent = alertOn(display);
            assertEquals(Browser.text(71), sent.getString());
            assertSame(AlertType.INFO, sent.getType());

            // With the file gone, the exists check below shows that the refused send wrote
            // nothing.
            outbox.delete();
            Emulator.showCanvas();
            new SmsSender("call me", "lost").run();
            assertFalse(outbox.exists());
            Alert failed = alertOn(display);
            assertEquals(Browser.text(55), failed.getString());
            assertSame(AlertType.ERROR, failed.getType());
            // A distinct object shows that a new alert was raised, not the one left from the first
            // send.
            assertTrue(failed != sent);
        } finally {
            // Puts the main canvas back so later tests do not find this alert current.
            display.setCurrent(Browser.instance);
            if (old == null) {
                System.clearProperty("sms.outbox.dir");
            } else {
                System.setProperty("sms.outbox.dir", old);
            }
            outbox.delete();
            dir.delete();
        }
    }

    @Test
    public void sendAddressAsksForANumberAndSendsTheAddressOfTheShownPage() throws Exception {
        File dir = Files.createTempDirectory("sms").toFile();
        File outbox = new File(dir, "sms.txt");
        System.setProperty("sms.outbox.dir", dir.getPath());
        Display display = Display.getDisplay(Browser.midlet);
        BrowserWindow w = WindowStack.getTopWindow();
        Page shown = w.page;
        // A page with a known url makes the sent address predictable.
        w.show(new Page("http://p.example/", "P", new java.util.Vector()));
        try {
            String[] numbers = {"+4930", "5551234", "12"};
            for (int i = 0; i < numbers.length; i++) {
                Emulator.showCanvas();
                Browser.instance.handleCommand(53402, w);
                BookmarksTest.answer(numbers[i]);
                // the last number is too short: the message is not sent
                assertEquals(Browser.text(i < 2 ? 71 : 55), alertOn(display).getString());
            }
            // Only the two accepted numbers appear, in order, appended to the one file.
            assertEquals("+4930\thttp://p.example/\n5551234\thttp://p.example/\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        } finally {
            // The page shown before the test goes back into the window.
            w.show(shown);
            display.setCurrent(Browser.instance);
            System.clearProperty("sms.outbox.dir");
            outbox.delete();
            dir.delete();
        }
    }
}
