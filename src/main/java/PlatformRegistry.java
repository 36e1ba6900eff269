/*
 * Routes root listing and connection wrapping to one of four file APIs by Browser.fileApi, read on
 * every call so a change takes effect at once. Each case pairs a source of roots with the
 * FileConnection2 class that openConnection wraps around a connection from Connector.open.
 */
import com.siemens.mp.io.file.FileSystemRegistry;

import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Selects the file API by Browser.fileApi; any other value makes every method return null.
 */
public class PlatformRegistry
{

    public PlatformRegistry()
    {
    }

    public Enumeration listRoots()
    {
        switch(Browser.fileApi)
        {
        default:
            return null;

        case 3:
            // With memoryMode 2, the roots come from JavaMEFile's own array, wrapped as an
            // Enumeration. Otherwise they come from the javax.microedition.io.file registry.
            if(Browser.memoryMode == 2)
                return new ArrayEnumeration(JavaMEFile.listRoots());
            else
                return javax.microedition.io.file.FileSystemRegistry.listRoots();

        case 1:
            return ListingFileConnection.listRoots();

        case 2:
            return FileSystemRegistry.listRoots();

        case 5:
            return com.motorola.io.file.FileSystemRegistry.listRoots();
        }
    }

    public FileConnection2 openConnection(Connection connection)
    {
        switch(Browser.fileApi)
        {
        default:
            return null;

        case 3:
            // The wrapper takes a connection that is already open, which FileManager.openFile
            // supplies.
            return new JavaMEFile(connection);

        case 1:
            return new ListingFileConnection(connection);

        case 2:
            return new ProprietaryFileConnection(connection);

        case 5:
            return new VendorFileConnection(connection);
        }
    }

    public String[] getRootNames()
    {
        switch(Browser.fileApi)
        {
        default:
            return null;

        case 3:
            return JavaMEFile.listRoots();

        case 1:
            return ListingFileConnection.rootNames();

        case 2:
            return FileManager.toStringArray(FileSystemRegistry.listRoots());

        case 5:
        {
            String as[] = FileManager.toStringArray(com.motorola.io.file.FileSystemRegistry.listRoots());
            // Removes the first character of each root name, while the other cases return names as
            // their source gives them.
            for(int i = 0; i < as.length; i++)
                as[i] = as[i].substring(1);

            return as;
        }
        }
    }
}
