import java.io.IOException;
import java.io.InputStream;

/** The byte stream of a file being imported, read a line at a time by FileTask.readLine: a buffer over the file's stream. */
public final class Request extends InputStream {
    private final InputStream in;
    private final byte[] buffer = new byte[1024];
    private int pos;
    private int count;

    public Request(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (pos == count) {
            count = Math.max(in.read(buffer, 0, buffer.length), 0);
            pos = 0;
        }
        return pos < count ? buffer[pos++] & 0xFF : -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
