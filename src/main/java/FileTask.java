import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Context of a file operation: the folder it works in, the file names chosen for it, and the
 * progress listener and cancel flag shared by the long file operations (archive indexing and
 * writing, bookmark import and export).
 */
public final class FileTask
{
    /** Listener of the running file operation, or null; TransferPanel implements it. */
    public static ProgressListener progress;

    /** Set to stop the running file operation; TransferPanel.isCancelled returns it. */
    public static boolean cancelled;

    /** Extensions of the path segments that open as archives. */
    private static final String[] archiveTypes = { ".zip", ".jar" };

    /** Folder of the operation, a device path ending in '/'. */
    private final String basePath;

    /** File names, relative to the folder, for an export and an import. */
    public String exportPath;
    public String importPath;

    /** Bytes consumed by the last readLine. */
    public int lastReadCount;

    public FileTask(String basePath)
    {
        this.basePath = TextUtils.ensureTrailingSlash(basePath);
    }

    public String getBasePath()
    {
        return basePath;
    }

    /** Ends the operation: its listener is dropped and the cancel flag cleared. */
    public void finish()
    {
        progress = null;
        cancelled = false;
    }

    /** A location as the user reads it: a file URL as its device path, "" for none. */
    public static String describe(String location)
    {
        return location == null ? "" : location.startsWith("file:///") ? location.substring(8) : location;
    }

    /** True when a path segment with this extension (dot included, any case) opens as an archive. */
    public static boolean isArchiveType(String extension)
    {
        return TextUtils.endsWithAny(archiveTypes, extension.toLowerCase());
    }

    /**
     * Reads one line from in: skips offset bytes, then reads up to and including '\n', at most
     * limit bytes. The count goes to task.lastReadCount (0 at the end of the data, when "" is
     * returned). The line is decoded as UTF-8 when utf8 is set, as cp1251 otherwise.
     */
    public static String readLine(FileTask task, InputStream in, int offset, int limit, boolean utf8)
        throws IOException
    {
        FileManager.skipFully(in, offset);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int count = 0;
        int b;
        while(count < limit && (b = in.read()) >= 0)
        {
            count++;
            if(b == '\n')
                break;
            line.write(b);
        }
        task.lastReadCount = count;
        byte[] raw = line.toByteArray();
        return utf8 ? new String(raw, "UTF-8") : TextUtils.decodeCodePage(new java.io.ByteArrayInputStream(raw), raw.length, 4);
    }

    /** The whole content of the file at path (a device path). */
    public static byte[] readFile(String path)
        throws IOException
    {
        FileConnection2 file = (FileConnection2)FileManager.openPath(null, path, Connector.READ);
        InputStream in = null;
        try
        {
            in = file.openInputStream();
            return FileManager.readFully(in);
        }
        finally
        {
            Browser.closeQuietly(in);
            file.close();
        }
    }

    /** Makes the file at path (a device path) hold data, creating it when missing. */
    public static void writeFile(String path, byte[] data)
        throws IOException
    {
        FileConnection2 file = (FileConnection2)FileManager.openPath(null, path);
        OutputStream out = null;
        try
        {
            if(file.exists())
                file.truncate(0L);
            else
                file.create();
            out = file.openOutputStream();
            out.write(data);
            out.flush();
        }
        finally
        {
            Browser.closeQuietly(out);
            file.close();
        }
    }

    /**
     * Copies the file from to the path to (both device paths) through a buffer of bufferKb KiB,
     * then deletes from. listener, if not null, is advanced by the bytes copied; moved, if not
     * null, receives to. Returns false when from does not exist.
     */
    public static boolean moveFile(String from, String to, int bufferKb, ProgressListener listener, Vector moved)
        throws IOException
    {
        FileConnection2 source = (FileConnection2)FileManager.openPath(null, from);
        FileConnection2 target = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            if(!source.exists())
                return false;
            target = (FileConnection2)FileManager.openPath(null, to);
            if(target.exists())
                target.truncate(0L);
            else
                target.create();
            in = source.openInputStream();
            out = target.openOutputStream();
            byte[] buffer = new byte[bufferKb > 0 ? bufferKb << 10 : 4096];
            for(int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
                if(listener != null)
                {
                    listener.advance(n);
                    listener.refresh();
                }
            }
            out.close();
            out = null;
            in.close();
            in = null;
            source.delete();
        }
        finally
        {
            Browser.closeQuietly(in);
            Browser.closeQuietly(out);
            Browser.closeQuietly(target);
            source.close();
        }
        if(moved != null)
            moved.addElement(to);
        return true;
    }
}
