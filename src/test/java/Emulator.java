import org.microemu.app.Headless;

/** Starts the program once in a headless MicroEmulator, as the start command does with a window. */
final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "BrowserMidlet"});
            for (int i = 0; i < 200 && (Browser.instance == null || WindowStack.stacks == null); i++) {
                Thread.sleep(50);
            }
        }
    }
}
