import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * One transfer: a file fetched from an address (http: or file:) into a file of the device, with
 * its state, its byte counts and its rate. The download queue (Downloads) runs it; TransferPanel
 * shows it as a row.
 */
public final class Transfer {

    static final int QUEUED = 0, RUNNING = 1, PAUSED = 2, FINISHED = 3, FAILED = 4, ABORTED = 5;

    /** The source address and the target file (a file URL). */
    public final String url;
    public final String path;
    /** QUEUED, RUNNING, PAUSED, FINISHED, FAILED or ABORTED (stopped or skipped; it can be started again). */
    volatile int state;
    /** Bytes in the target file so far, and the size of the whole file (below 0 while unknown). */
    public long done;
    public long total = -1;
    /** 2 while receiving, 1 while sending, 0 otherwise (TransferPanel's arrows). */
    public int direction;
    /** Why it failed: 21 the source could not be read, 22 the server refused it, 1 the target could not be written. */
    int errorCode;
    String error;
    /** Time and count at the start of the current run, and time of the last bytes. */
    private long runStart;
    private long runDone;
    private long lastData;

    public Transfer(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public boolean isQueued() {
        return state == QUEUED;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    public boolean isFinished() {
        return state == FINISHED;
    }

    public boolean isFailed() {
        return state == FAILED;
    }

    public boolean isAborted() {
        return state == ABORTED;
    }

    /** Bytes are flowing: the panel shows the rate and the time since the last bytes. */
    public boolean isStreaming() {
        return state == RUNNING;
    }

    /** Milliseconds since the last bytes arrived while it runs, else 0. */
    public int getWaitTime() {
        return state == RUNNING ? (int) (System.currentTimeMillis() - lastData) : 0;
    }

    public boolean hasIcon() {
        return state == FINISHED;
    }

    /** The name of the target file. */
    public String getTitle() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getName() {
        return url;
    }

    public long getTotalSize() {
        return total;
    }

    public long getDoneSize() {
        return done;
    }

    /** Bytes per second in the current run. */
    public int getRate() {
        long ms = System.currentTimeMillis() - runStart;
        return state != RUNNING || ms <= 0 ? 0 : (int) ((done - runDone) * 1000L / ms);
    }

    /** The target file, or why it failed. */
    public String getStatusText() {
        return state == FAILED && error != null ? error : FileTask.describe(path);
    }

    public String getSizeText() {
        return total < 0 ? TextUtils.formatSize(done) : TextUtils.concat3(TextUtils.formatSize(done), " / ", TextUtils.formatSize(total));
    }

    public int getErrorCode() {
        return errorCode;
    }

    void setState(int state) {
        this.state = state;
        direction = state == RUNNING ? 2 : 0;
        Browser.requestRepaint();
    }

    private void fail(int code, String message) {
        errorCode = code;
        error = message;
        setState(FAILED);
    }

    /**
     * Runs the transfer from where it stands until the file is whole, it fails, or its state is
     * changed from outside (paused, stopped, deleted). A paused transfer goes on from its count:
     * a server that does not take the range sends the whole file, which is then written again.
     */
    synchronized void run() {
        // a worker that was let go may still hold it: the new one waits until it is free
        if (state != QUEUED) {
            return;
        }
        setState(RUNNING);
        Connection c = null;
        InputStream in = null;
        FileConnection2 file = null;
        OutputStream out = null;
        errorCode = 0;
        error = null;
        runStart = lastData = System.currentTimeMillis();
        try {
            long offset = done;
            if (url.startsWith("file:")) {
                FileConnection2 source = FileManager.openFile(url, Connector.READ);
                c = source;
                total = source.fileSize();
                in = source.openInputStream();
                FileManager.skipFully(in, offset);
            } else {
                c = Connector.open(url, Connector.READ, true);
                if (c instanceof HttpConnection) {
                    HttpConnection http = (HttpConnection) c;
                    http.setRequestProperty("User-Agent", Browser.getUserAgent());
                    if (offset > 0) {
                        http.setRequestProperty("Range", TextUtils.concat3("bytes=", String.valueOf(offset), "-"));
                    }
                    if (http.getResponseCode() >= 400) {
                        fail(22, TextUtils.concat3(String.valueOf(http.getResponseCode()), " ", http.getResponseMessage()));
                        return;
                    }
                    if (http.getResponseCode() != HttpConnection.HTTP_PARTIAL) {
                        offset = 0;
                    }
                    total = http.getLength() < 0 ? -1 : offset + http.getLength();
                }
                in = ((InputConnection) c).openInputStream();
            }
            try {
                file = FileManager.openFile(path, Connector.READ_WRITE);
                if (!file.exists()) {
                    file.create();
                } else if (offset == 0) {
                    file.truncate(0);
                }
                out = offset == 0 ? file.openOutputStream() : file.openOutputStreamAt(offset);
            } catch (Exception e) {
                fail(1, e.toString());
                return;
            }
            done = runDone = offset;
            byte[] buffer = new byte[4096];
            long painted = 0;
            for (int n; state == RUNNING && (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                done += n;
                Browser.bytesReceived += n;
                lastData = System.currentTimeMillis();
                if (lastData - painted > 200) {
                    painted = lastData;
                    Browser.requestRepaint();
                }
            }
            out.flush();
            if (state == RUNNING) {
                if (total >= 0 && done != total) {
                    fail(21, TextUtils.concat3(TextUtils.formatSize(done), " / ", TextUtils.formatSize(total)));
                } else {
                    total = done;
                    setState(FINISHED);
                }
            }
        } catch (Exception e) {
            if (state == RUNNING) {
                fail(21, e.toString());
            }
        } finally {
            Browser.closeQuietly(out);
            Browser.closeQuietly(file);
            Browser.closeQuietly(in);
            Browser.closeQuietly(c);
        }
    }

    /** Deletes the target file: a transfer that is deleted before it is whole leaves nothing. */
    void deleteFile() {
        FileConnection2 file = null;
        try {
            file = FileManager.openFile(path, Connector.READ_WRITE);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        } finally {
            Browser.closeQuietly(file);
        }
    }
}
