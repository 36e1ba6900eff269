import java.io.IOException;

/**
 * Back-end file operations: opening files, refreshing and creating directories.
 */
public abstract class FileOperations
{
    public abstract FileConnection2 openFile(String s, int i)
        throws IOException;

    public abstract void refresh()
        throws IOException;

    public abstract void makeDirectory(String s, boolean flag)
        throws IOException;
}
