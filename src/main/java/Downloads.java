import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * The download queue: the transfers of Browser.transfers, run one at a time by a worker thread
 * (Downloads.queue), the commands of the transfer menus, and the transfers view (a TransferPanel
 * in a side window).
 */
public final class Downloads implements Runnable {

    /** Finished and failed transfers; they stay rows of Browser.transfers until cleared. */
    public static final Vector completed = new Vector();
    public static final Vector failed = new Vector();
    /** A transfer is running. */
    public static boolean busy;
    /** The worker of the queue. */
    public static final Downloads queue = new Downloads();
    /** The transfers view, or null before it is first opened. */
    static TransferPanel view;
    /** The transfer the queue works on (it waits while that one is paused), or null. */
    private static Transfer current;
    private Thread worker;

    private Downloads() {
    }

    /** The queue has been started and has not stopped. */
    public boolean isRunning() {
        return worker != null;
    }

    public static Transfer current() {
        return current;
    }

    /** Transfers that are not finished. */
    public static int count() {
        int n = 0;
        for (int i = 0; i < Browser.transfers.size(); i++) {
            n += ((Transfer) Browser.transfers.elementAt(i)).isFinished() ? 0 : 1;
        }
        return n;
    }

    /**
     * Queues a download of url into targetPath (a file URL or a device path); with null, into
     * Browser.lastFolder (or the first root) under the name the address ends in. The queue starts.
     */
    public static Transfer add(String url, String targetPath) {
        String name = null;
        if (targetPath == null) {
            String folder = Browser.lastFolder;
            if (TextUtils.isEmpty(folder)) {
                String[] roots = FileManager.getRootNames();
                folder = roots == null || roots.length == 0 ? "" : roots[0];
            }
            name = Url.stripQuery(Url.clean(url));
            name = TextUtils.sanitize(name.substring(name.lastIndexOf('/') + 1));
            name = name.length() == 0 ? "index.html" : name;
            targetPath = TextUtils.concat2(TextUtils.ensureTrailingSlash(folder), name);
        }
        String path = targetPath.startsWith("file:") ? targetPath : TextUtils.concat2("file:///", TextUtils.stripLeadingSlash(targetPath));
        // a name that a file or another transfer has taken gets a number: "a(1).bin"
        String ext = name == null ? "" : TextUtils.extension(name);
        for (int n = 1; name != null && isTaken(path); n++) {
            path = TextUtils.concat6(path.substring(0, path.lastIndexOf('/') + 1), TextUtils.baseName(name), "(", String.valueOf(n), ")",
                    ext.length() == 0 ? "" : TextUtils.concat2(".", ext));
        }
        Transfer t = new Transfer(url, path);
        Browser.transfers.addElement(t);
        queue.start();
        return t;
    }

    private static boolean isTaken(String path) {
        for (int i = 0; i < Browser.transfers.size(); i++) {
            if (((Transfer) Browser.transfers.elementAt(i)).path.equals(path)) {
                return true;
            }
        }
        FileConnection2 file = null;
        try {
            file = FileManager.openFile(path, Connector.READ);
            return file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            Browser.closeQuietly(file);
        }
    }

    /** Starts the worker unless it runs. */
    synchronized void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
            if (view != null) {
                view.startProgress();
            }
        }
    }

    /** Runs the queued transfers one after another until none is left or the queue is stopped. */
    public void run() {
        Thread me = Thread.currentThread();
        while (worker == me) {
            Transfer t = current;
            if (t == null || !(t.isQueued() || t.isPaused())) {
                t = null;
                for (int i = 0; t == null && i < Browser.transfers.size(); i++) {
                    Transfer row = (Transfer) Browser.transfers.elementAt(i);
                    t = row.isQueued() ? row : null;
                }
                current = t;
            }
            if (t == null) {
                break;
            }
            if (t.isPaused()) {
                Browser.waitOn(this, 200);
                continue;
            }
            busy = true;
            t.run();
            busy = false;
            if (!Browser.transfers.contains(t)) {
                // deleted while it ran
                if (!t.isFinished()) {
                    t.deleteFile();
                }
            } else if (t.isFinished() || t.isFailed()) {
                (t.isFinished() ? completed : failed).addElement(t);
                MediaPlayerCanvas.playAlert(t.isFinished());
            }
            Browser.requestRepaint();
        }
        synchronized (this) {
            // a stop (53300) has already let the worker go
            if (worker == me || worker == null) {
                worker = null;
                current = null;
                if (view != null) {
                    view.stopProgress();
                }
            }
        }
        Browser.requestRepaint();
    }

    /** A queued or running transfer pauses: it keeps its bytes and the queue waits for it. */
    public static boolean pause(Transfer t) {
        if (t == null || !(t.isQueued() || t.isRunning())) {
            return false;
        }
        t.setState(Transfer.PAUSED);
        return true;
    }

    /** A paused, stopped or failed transfer is queued again (from its bytes) and the queue starts. */
    public static boolean resume(Transfer t) {
        if (t == null || !(t.isPaused() || t.isAborted() || t.isFailed())) {
            return false;
        }
        failed.removeElement(t);
        t.setState(Transfer.QUEUED);
        queue.start();
        return true;
    }

    /** Deletes a transfer: it stops and leaves the list, and a file that is not whole goes too. */
    public static void remove(Transfer t) {
        if (t == null) {
            return;
        }
        boolean running = t.isRunning();
        if (!t.isFinished()) {
            t.setState(Transfer.ABORTED);
        }
        Browser.transfers.removeElement(t);
        completed.removeElement(t);
        failed.removeElement(t);
        if (t == current) {
            current = null;
        }
        if (!running && !t.isFinished()) {
            // a running one is deleted by the worker once it has let go of the file
            t.deleteFile();
        }
    }

    /** The row of the transfers view that commands act on, or null. */
    static Transfer selected() {
        int i = Browser.selectedTransfer;
        return i >= 0 && i < Browser.transfers.size() ? (Transfer) Browser.transfers.elementAt(i) : null;
    }

    /**
     * Runs a command of the transfer menus; false for a command that is not one of them. The
     * current transfer is the queue's; the selected one is the row Browser.selectedTransfer.
     */
    public static boolean command(int cmd) {
        Transfer t = current;
        switch (cmd) {
            case 53291:
                if (!pause(t)) {
                    resume(t);
                }
                break;
            case 53301:
                for (int i = 0; i < Browser.transfers.size(); i++) {
                    resume((Transfer) Browser.transfers.elementAt(i));
                }
                break;
            case 53300:
                // the queue stops, and then, as for a skip, the current transfer
                synchronized (queue) {
                    queue.worker = null;
                }
                // falls through
            case 53303:
                // skip: the current transfer stops and the queue goes on with the next
                if (t != null && (t.isRunning() || t.isQueued())) {
                    t.setState(Transfer.ABORTED);
                }
                current = null;
                break;
            case 53292:
                remove(t);
                break;
            case 53294:
                remove(selected());
                break;
            case 53293:
            case 53295: {
                Vector v = cmd == 53293 ? failed : completed;
                while (!v.isEmpty()) {
                    remove((Transfer) v.lastElement());
                }
                break;
            }
            case 53296:
            case 53297: {
                Transfer p = cmd == 53296 ? t : selected();
                if (p != null) {
                    String state = p.isRunning() ? TextUtils.concat3(Browser.text(371), TextUtils.formatSize(p.getRate()), Browser.text(925))
                            : Browser.text(p.isFinished() ? 0 : p.isPaused() ? 37 : p.isFailed() ? 38 : p.isAborted() ? 684 : 553);
                    Browser.showMessage(Browser.text(331), TextUtils.concat7(p.getName(), "\n", p.getStatusText(), "\n", p.getSizeText(), "\n", state), 0);
                }
                break;
            }
            default:
                return false;
        }
        if (view != null && view.hostWindow != null) {
            view.layout(view.hostWindow);
        }
        Browser.requestRepaint();
        return true;
    }

    /** Opens the transfers view in a side window over the top window of the current tab. */
    public static void showView() {
        if (view == null) {
            view = new TransferPanel(null);
            view.kind = 17456;
            view.name = Browser.command(17456);
            view.title = Browser.text(683);
        }
        if (!view.isShown()) {
            Browser.instance.openPopup(WindowStack.getTopWindow(), view, true);
        }
        if (queue.isRunning()) {
            view.startProgress();
        }
    }
}
