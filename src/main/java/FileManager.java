import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Static file helpers; setRegistry must be called before listRoots, openFile or getRootNames.
 */
public final class FileManager
{
    private static PlatformRegistry registry;
    private static Hashtable tempFiles = new Hashtable();
    /** Folder of temporary files, a device path ending in '/'; "" puts them next to their file. */
    public static String tempDir = "";

    /**
     * flag false with tempDir set uses tempDir; otherwise the directory of s. Example:
     * "a/b.c/d.txt" gives "a/" when flag is false, since the cut is the last slash before the
     * first dot, and "a/b.c/" when true.
     */
    public static String newTempPath(String s, boolean flag)
    {
        String s1;
        s = TextUtils.stripLeadingSlash(s);
        if(!flag)
        {
            if(FileManager.tempDir.length() > 0)
            {
                FileManager.prepareTempDir();
                s1 = FileManager.tempDir;
            } else
            {
                int i = s.indexOf(".");
                if(i < 0)
                    s1 = s.substring(0, s.lastIndexOf('/') + 1);
                else
                    s1 = s.substring(0, s.lastIndexOf('/', i) + 1);
            }
        } else
        {
            s1 = s.substring(0, s.lastIndexOf('/') + 1);
        }
        String s2 = TextUtils.concat2(s1, createTempName());
        // Recorded so deleteTempFiles can remove it later unless unregister is called.
        tempFiles.put(s2, s2);
        return s2;
    }

    public static Enumeration listRoots()
    {
        return registry.listRoots();
    }

    public static Connection openConnection(String s, int i)
        throws IOException
    {
        // Always opens with mode 3, Connector.READ_WRITE, whatever i is.
        if(s.startsWith("file://"))
            return FileConnectionCache.openConnection(s, Connector.READ_WRITE);
        else
            return Connector.open(s, Connector.READ_WRITE);
    }

    public static Connection openPath(String s, String s1)
        throws IOException
    {
        return openPath(s, s1, Connector.READ_WRITE);
    }

    public static Connection openPath(String s, String s1, int i)
        throws IOException
    {
        return FileConnectionCache.openConnection(TextUtils.concat3("file:///", TextUtils.isNotEmpty(s) ? TextUtils.ensureTrailingSlash(TextUtils.stripLeadingSlash(s)) : s, TextUtils.isNotEmpty(s1) ? TextUtils.stripLeadingSlash(s1) : s1), i);
    }

    public static void unregister(String s)
    {
        tempFiles.remove(TextUtils.stripLeadingSlash(s));
    }

    public static void setRegistry(PlatformRegistry platformregistry)
    {
        registry = platformregistry;
    }

    public static FileConnection2 openFile(String s, int i)
        throws IOException
    {
        if(!s.startsWith("file:///"))
            s = TextUtils.concat2("file:///", s);
        // Hex decoding applies only on build 3 with hexEncodedUrls, after the prefix is added.
        if(Browser.fileApi == 3 && Browser.convertFileNames)
            s = TextUtils.cp1251Encode(s);
        return registry.openConnection(Connector.open(s, i));
    }

    public static String[] getRootNames()
    {
        return registry.getRootNames();
    }

    private static long lastTempTime;

    public static String createTempName()
    {
        // Name from the current time in uppercase hex, e.g. 255 ms gives "~FF.tmp"; a second call
        // in the same millisecond takes the next value, so two temp files never share a name.
        lastTempTime = Math.max(System.currentTimeMillis(), lastTempTime + 1);
        return TextUtils.concat3("~", Long.toString(lastTempTime, 16).toUpperCase(), ".tmp");
    }

    public static void deleteTempFiles()
    {
        // Deleted paths stay in the table; a later call tries them again.
        for(Enumeration enumeration = tempFiles.elements(); enumeration.hasMoreElements();)
        {
            String s = (String)enumeration.nextElement();
            if(s != null)
                try
                {
                    FileManager.delete(s, false, true, true, null, null);
                }
                catch(IOException _ex) { } // files that cannot be deleted are left behind
        }
    }

    /** Creates tempDir when it is missing; a failure shows later, when a temporary file is made. */
    public static void prepareTempDir()
    {
        try
        {
            makeDirs(tempDir);
        }
        catch(IOException _ex) { }
    }

    /** Creates the folder at path (a device path) and every missing folder above it. */
    public static void makeDirs(String path)
        throws IOException
    {
        path = TextUtils.ensureTrailingSlash(TextUtils.stripLeadingSlash(path));
        for(int i = path.indexOf('/') + 1; i > 0; i = path.indexOf('/', i) + 1)
        {
            FileConnection2 dir = (FileConnection2)openPath(null, path.substring(0, i));
            try
            {
                if(!dir.exists())
                    dir.mkdir();
            }
            finally
            {
                dir.close();
            }
        }
    }

    /** True for a listed name that is not a folder; folders are listed with a trailing '/'. */
    public static boolean isFile(String name)
    {
        return !TextUtils.endsWithSlash(name);
    }

    /**
     * Deletes the file or folder at path (a device path). A folder loses its contents first when
     * recursive is set; otherwise only an empty folder can go. files and dirs choose which kinds
     * may be deleted. listener, if not null, is shown each deleted path and can cancel; deleted, if
     * not null, receives them. Returns false when nothing was deleted.
     */
    public static boolean delete(String path, boolean recursive, boolean files, boolean dirs, ProgressListener listener, Vector deleted)
        throws IOException
    {
        FileConnection2 file = (FileConnection2)openPath(null, path);
        try
        {
            if(!file.exists())
                return false;
            if(file.isDirectory())
            {
                if(!dirs)
                    return false;
                if(recursive)
                {
                    String names[] = toStringArray(file.list());
                    for(int i = 0; i < names.length; i++)
                        delete(TextUtils.concat2(TextUtils.ensureTrailingSlash(path), names[i]), true, files, dirs, listener, deleted);
                }
            } else
            if(!files)
                return false;
            file.delete();
        }
        finally
        {
            file.close();
        }
        if(listener != null)
        {
            listener.showMessage(Browser.text(14), path);
            listener.advance(1);
            listener.refresh();
            if(listener.isCancelled())
                throw new IOException();
        }
        if(deleted != null)
            deleted.addElement(path);
        return true;
    }

    /** Skips exactly count bytes, reading where skip() makes no progress; throws at the end of the data. */
    public static void skipFully(InputStream in, long count)
        throws IOException
    {
        while(count > 0L)
        {
            long skipped = in.skip(count);
            if(skipped <= 0L)
            {
                if(in.read() < 0)
                    throw new EOFException();
                skipped = 1L;
            }
            count -= skipped;
        }
    }

    /** Everything left in the stream, which is not closed. */
    public static byte[] readFully(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        for(int n; (n = in.read(buffer)) >= 0;)
            out.write(buffer, 0, n);

        return out.toByteArray();
    }

    public static String[] toStringArray(Enumeration enumeration)
    {
        Vector vector = new Vector();
        while(enumeration.hasMoreElements())
            vector.addElement(enumeration.nextElement());
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }
}
