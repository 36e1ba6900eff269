import org.microemu.app.Headless;

/**
 * Starts the program once in a headless MicroEmulator, as the start command does with a window; the
 * record store is in memory, so no session of an earlier run is restored (and preloaded) under the tests.
 */
final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    /**
     * Runs r on the emulator's event thread, where the screens paint (the clip stack of UiPainter is
     * one for all), and waits for it; what r throws is thrown here.
     */
    static void onEventThread(final Runnable r) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        javax.microedition.lcdui.Display.getDisplay(Browser.midlet).callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                failure[0] = new RuntimeException(e);
            } finally {
                done.countDown();
            }
        });
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Shows the main canvas and waits until the emulator's event thread has done so: a queued change
     * of screen would otherwise replace an alert shown after it.
     */
    static void showCanvas() throws InterruptedException {
        javax.microedition.lcdui.Display.getDisplay(Browser.midlet).setCurrent(Browser.instance);
        onEventThread(() -> { });
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "BrowserMidlet"});
            // the start ends when the MIDlet has shown the main canvas
            for (int i = 0; i < 200 && (Browser.instance == null || WindowStack.stacks == null
                    || javax.microedition.lcdui.Display.getDisplay(Browser.midlet).getCurrent() != Browser.instance); i++) {
                Thread.sleep(50);
            }
        }
    }
}
