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
            // the start ends when the MIDlet has shown the main canvas
            for (int i = 0; i < 200 && (Browser.instance == null || WindowStack.stacks == null
                    || javax.microedition.lcdui.Display.getDisplay(Browser.midlet).getCurrent() != Browser.instance); i++) {
                Thread.sleep(50);
            }
        }
    }
}
