/*
 * Declares the file operations the program uses on a device file or folder, on top of a plain
 * Connection. PlatformRegistry.openConnection returns one of several implementations, chosen by
 * Browser.fileApi. FileManager, BufferOutputStream and SeekableFileStream work through this
 * interface.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection2 extends Connection
{
    /**
     * FileManager.delete joins these names onto the folder path to recurse, and FileManager.isFile
     * treats names ending in '/' as folders.
     */
    public abstract Enumeration list() throws IOException;

    public abstract Enumeration list(String s, boolean flag) throws IOException;

    public abstract DataInputStream openDataInputStream() throws IOException;

    public abstract DataOutputStream openDataOutputStream() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract void mkdir() throws IOException;

    public abstract void setReadable(boolean flag) throws IOException;

    public abstract void setWritable(boolean flag) throws IOException;

    public abstract void setHidden(boolean flag) throws IOException;

    /**
     * BufferOutputStream calls this on a new temporary file before opening its output stream.
     */
    public abstract void create() throws IOException;

    public abstract void delete() throws IOException;

    public abstract boolean canWrite();

    public abstract boolean exists();

    public abstract boolean canRead();

    public abstract boolean rename(String s) throws IOException;

    public abstract void truncate(long l) throws IOException;

    public abstract boolean isDirectory();

    public abstract boolean isHidden();

    public abstract long availableSize();

    public abstract long directorySize(boolean flag) throws IOException;

    /**
     * SeekableFileStream takes its length and available count from this value.
     */
    public abstract long fileSize() throws IOException;

    public abstract long lastModified();

    public abstract long totalSize();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getURL();

    /**
     * Opens a stream that writes from byte offset l, and BufferOutputStream uses it to resume
     * writing at its current offset.
     */
    public abstract OutputStream openOutputStreamAt(long l) throws IOException;

    @Override
    public abstract void close() throws IOException;
}
