import java.io.IOException;

/**
 * Back-end file operations: opening the archive, opening files in it, and closing it.
 */
public abstract class FileOperations
{
    public abstract FileConnection2 openFile(String s, int i)
        throws IOException;

    public abstract void close()
        throws IOException;

    public abstract void open(String s, boolean flag)
        throws IOException;
}
