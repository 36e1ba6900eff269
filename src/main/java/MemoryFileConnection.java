/*
 * Keeps a file's bytes in an in-memory array, or hands size queries, truncation and cleanup to a
 * wrapped FileConnection2 when one is set. The array starts at 32 bytes or more, and size counts
 * how many of its bytes are in use. Each open call creates its stream once and then returns that
 * same cached stream. checkOpen treats the connection as open while either the array or the
 * wrapped connection exists. close ends that state, so later stream opens throw IOException.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Memory-backed {@link FileConnection2} implementation.
 */
public final class MemoryFileConnection implements FileConnection2 {
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected FileConnection2 wrapped;
    protected InputStream fallbackInput;
    protected OutputStream fallbackOutput;
    protected String name;
    protected byte[] buffer;
    protected int growth;
    protected int size;

    public MemoryFileConnection(String name, int initialSize, int growthSize) {
        this.name = name;
        // Requests below 32 are raised, so a request of 10 allocates 32 bytes; size starts at 0
        // because no data is held yet.
        this.buffer = new byte[initialSize >= 32 ? initialSize : 32];
        this.growth = growthSize;
        this.size = 0;
    }

    private void checkOpen() throws IOException {
        // The array becomes null only in close, so this rejects any stream open after close unless
        // a wrapped connection is still set.
        if (this.buffer == null && this.wrapped == null) {
            throw new IOException("Connection is closed");
        }
    }

    @Override
    public final long availableSize() {
        // Without a wrapped connection, the free JVM heap stands in for free storage, because the
        // data lives on the heap.
        return this.wrapped != null ? this.wrapped.availableSize() : Runtime.getRuntime().freeMemory();
    }

    @Override
    public final long directorySize(boolean includeSubdirs) throws IOException {
        throw new IOException();
    }

    @Override
    public final OutputStream openOutputStreamAt(long offset) throws IOException {
        this.checkOpen();
        // Only the first call's offset counts, narrowed to int; later calls return the cached
        // stream and ignore the new offset.
        if (this.outputStream == null) {
            this.outputStream = new BufferOutputStream(this, (int) offset);
        }
        return this.outputStream;
    }

    @Override
    public final Enumeration list(String pattern, boolean includeHidden) throws IOException {
        throw new IOException();
    }

    @Override
    public final boolean rename(String newName) throws IOException {
        throw new IOException();
    }

    @Override
    public final void truncate(long newSize) throws IOException {
        if (this.wrapped != null) {
            this.wrapped.truncate(newSize);
        } else {
            this.size = (int) newSize;
            // The array shrinks only when the new size drops well below its capacity: below length
            // - 2*growth, or below a quarter of the length when growth is not positive. With
            // length 1000 and growth 100, truncating to 500 (under 800) copies 500 bytes into a
            // 600-byte array. With growth 0, size 100 (under 250) gets 200.
            if (this.size < (this.growth > 0 ? this.buffer.length - (this.growth << 1) : this.buffer.length / 4)) {
                int wanted = this.size + (this.growth > 0 ? this.growth : this.size);
                // With a size of 0 and no growth, wanted is 0, and the array stays at the 32-byte
                // minimum.
                int capacity = wanted < 32 ? 32 : wanted;
                try {
                    byte[] copy = new byte[capacity];
                    System.arraycopy(this.buffer, 0, copy, 0, this.size);
                    this.buffer = copy;
                } catch (OutOfMemoryError oom) {
                    // Keep the existing backing buffer when compaction cannot allocate.
                }
            }
        }
    }

    @Override
    public final void setHidden(boolean hidden) {
    }

    @Override
    public final boolean canRead() {
        return true;
    }

    @Override
    public final void setReadable(boolean readable) {
    }

    @Override
    public final boolean canWrite() {
        return true;
    }

    @Override
    public final void setWritable(boolean writable) {
    }

    @Override
    public final void create() {
    }

    @Override
    public final void delete() {
    }

    @Override
    public final boolean exists() {
        // The members from here on report fixed answers or do nothing, because an in-memory file
        // has no name, path, attributes or directory.
        return true;
    }

    @Override
    public final long fileSize() throws IOException {
        return this.wrapped != null ? this.wrapped.fileSize() : (long) this.size;
    }

    @Override
    public final String getName() {
        return null;
    }

    @Override
    public final String getPath() {
        return null;
    }

    @Override
    public final String getURL() {
        return null;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final long lastModified() {
        return System.currentTimeMillis();
    }

    @Override
    public final Enumeration list() throws IOException {
        throw new IOException();
    }

    @Override
    public final void mkdir() throws IOException {
        throw new IOException();
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        // Wraps the cached input stream, so this shares its read position with openInputStream.
        return new DataInputStream(this.openInputStream());
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        this.checkOpen();
        if (this.inputStream == null) {
            this.inputStream = new ConnectionInputStream(this);
        }
        return this.inputStream;
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        this.checkOpen();
        if (this.outputStream == null) {
            this.outputStream = new BufferOutputStream(this);
        }
        return this.outputStream;
    }

    @Override
    public final long totalSize() {
        return this.wrapped != null ? this.wrapped.totalSize() : Runtime.getRuntime().totalMemory();
    }

    @Override
    public final void close() throws IOException {
        // The cached streams are closed first, before the wrapped connection is unregistered under
        // its path plus name, then deleted and closed.
        if (this.inputStream != null) {
            this.inputStream.close();
        }
        if (this.outputStream != null) {
            this.outputStream.close();
        }
        if (this.wrapped != null) {
            FileManager.unregister(this.wrapped.getPath() + this.wrapped.getName());
            this.wrapped.delete();
            this.wrapped.close();
            this.wrapped = null;
        }
        // Nulling the array makes checkOpen fail from now on, and gc is asked to reclaim the freed
        // memory.
        this.buffer = null;
        System.gc();
    }
}
