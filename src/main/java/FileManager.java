import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Static file helpers; setRegistry must be called before listRoots, openFile or getRootNames.
 */
public final class FileManager
{
    private static PlatformRegistry registry;
    private static Hashtable tempFiles = new Hashtable();

    /**
     * flag false with tempDir set uses tempDir; otherwise the directory of s. Example:
     * "a/b.c/d.txt" gives "a/" when flag is false, since the cut is the last slash before the
     * first dot, and "a/b.c/" when true.
     */
    public static String newTempPath(String s, boolean flag)
    {
        String s1;
        s = StringUtils.stripLeadingSlash(s);
        if(!flag)
        {
            if(IoUtil.tempDir.length() > 0)
            {
                IoUtil.prepareTempDir();
                s1 = IoUtil.tempDir;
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
        String s2 = StringUtils.concat2(s1, createTempName());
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
            return FileConnectionCache.openConnection(s, 3);
        else
            return Connector.open(s, 3);
    }

    public static Connection openPath(String s, String s1)
        throws IOException
    {
        return openPath(s, s1, 3);
    }

    public static Connection openPath(String s, String s1, int i)
        throws IOException
    {
        return FileConnectionCache.openConnection(StringUtils.concat3("file:///", StringUtils.isNotEmpty(s) ? StringUtils.ensureTrailingSlash(StringUtils.stripLeadingSlash(s)) : s, StringUtils.isNotEmpty(s1) ? StringUtils.stripLeadingSlash(s1) : s1), i);
    }

    public static void unregister(String s)
    {
        tempFiles.remove(StringUtils.stripLeadingSlash(s));
    }

    public static void setRegistry(PlatformRegistry platformregistry)
    {
        registry = platformregistry;
    }

    public static FileConnection2 openFile(String s, int i)
        throws IOException
    {
        if(!s.startsWith("file:///"))
            s = StringUtils.concat2("file:///", s);
        // Hex decoding applies only on build 3 with hexEncodedUrls, after the prefix is added.
        if(Config.versionBuild == 3 && Config.hexEncodedUrls)
            s = StringUtils.hexToString(s);
        return registry.openConnection(Connector.open(s, i));
    }

    public static String[] getRootNames()
    {
        return registry.getRootNames();
    }

    public static String createTempName()
    {
        // Name from the current time in uppercase hex, e.g. 255 ms gives "~FF.tmp"; two calls in
        // the same millisecond give the same name.
        return StringUtils.concat3("~", Long.toString(System.currentTimeMillis(), 16).toUpperCase(), ".tmp");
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
                    IoUtil.deletePath(s, false, true, true, null, null);
                }
                catch(IOException _ex) { } // files that cannot be deleted are left behind
        }
    }
}
