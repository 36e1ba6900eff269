import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Virtual File used by ArchiveContainer for supporting files within an archive image.
 */
public final class ArchiveFile implements FileConnection2
{
    /** Connection to the Zip file in the file system. */
    private FileConnection2 delegate;

    /** A reference to the Zip Image used by this connection. */
    private ArchiveContainer container;

    /** Current operational mode. */
    private int mode;

    /** Path of the archive file, used as root of the entry paths. */
    private String root;

    /** Path of the parent of file referred by this connection. */
    private String parentPath;

    /** The name of the file referred in this connection. */
    private String name;

    /** Used to support access to a zip entry. */
    private ArchiveEntry entry;

    /** Is this entry a directory? */
    private boolean directory;

    /** Creates a virtual file, for access global zip entries, or zip contents.
     * @param delegate connection to the archive file.
     * @param container the Archive used by this connection.
     * @param path the path referred by this connection.
     * @param mode access mode used for resolving multifile entries.
     */
    public ArchiveFile(FileConnection2 delegate, ArchiveContainer container, String path, int mode) throws IOException
    {
        this.delegate = delegate;

        this.container = container;

        this.mode = mode;

        root = TextUtils.concat3(delegate.getPath(), delegate.getName(), "/");

        // The split ignores a trailing slash, so a directory keeps it in name. "a/b/" gives
        // parentPath "a/" and name "b/"; "x.txt" gives "" and "x.txt".
        int splitPoint = path.lastIndexOf('/', path.length() - 2) + 1;

	parentPath = path.substring(0, splitPoint);
	name = path.substring(splitPoint);

	entry = container.getEntry(path);

	// An unknown path gets a placeholder marked as a directory. It joins the container only
	// through create, mkdir or loadEntry.
	if (entry == null)
	{
	    entry = new ArchiveEntry(TextUtils.concat2(parentPath, name));
	    entry.directory = true;
	}

	// Decided by path form alone: an empty name is the root, and a trailing slash marks a
	// directory.
	directory = name.length() == 0 || TextUtils.endsWithSlash(name);
    }

    @Override
    public final long availableSize()
    {
	return delegate.availableSize();
    }

    @Override
    public final long directorySize(boolean includeSubdirs) throws IOException
    {
	if (!directory)
	    throw new IOException("Entry is a file");

	return container.directorySize(TextUtils.concat2(parentPath, name), includeSubdirs);
    }

    @Override
    public final OutputStream openOutputStreamAt(long offset) throws IOException
    {
	// Needs an existing entry that is not a directory; see exists(). Writing goes to the
	// temporary copy that loadEntry makes.
	if (!exists() || directory)
	    throw new IOException("Entry does not exist or is a directory");

	container.modified = true;

	container.loadEntry(entry);
	return entry.connection.openOutputStreamAt(offset);
    }

    @Override
    public final Enumeration list(String filter, boolean includeHidden) throws IOException
    {
	Enumeration untypedList = list();

	Vector files = new Vector();

	while (untypedList.hasMoreElements())
	    files.addElement(untypedList.nextElement());

	return files.elements();
    }

    /** Renames a file.
     *
     * @param newName new name of file or directory.
     * @exception IOException if I/O error happens.
     */
    @Override
    public final boolean rename(String newName) throws IOException
    {
	// A directory renames every entry whose name starts with its path. A file renames one entry.
	// The new name stays under parentPath.
	if (directory)
	    container.renamePrefix(entry.getName(), TextUtils.concat2(parentPath, newName));
	else
	    container.rename(entry, TextUtils.concat2(parentPath, newName));

	return true;
    }

    @Override
    public final void truncate(long byteOffset) throws IOException
    {
	if (!exists() || directory)
	    throw new IOException("Entry does not exist or is a directory");

	container.modified = true;

	container.loadEntry(entry);
	entry.connection.truncate(byteOffset);
    }

    @Override
    public final void close()
    {
    }

    @Override
    public final void setHidden(boolean hidden)
    {
    }

    @Override
    public final boolean canRead()
    {
	return true;
    }

    @Override
    public final void setReadable(boolean readable)
    {
    }

    @Override
    public final boolean canWrite()
    {
	return !container.isReadOnly();
    }

    @Override
    public final void create() throws IOException
    {
	if (exists() || directory)
	    throw new IOException("Entry already exists or is a directory");

	container.modified = true;

	container.loadEntry(entry);
	container.addToTree(entry.getName());
    }

    @Override
    public final void setWritable(boolean writable)
    {
    }

    @Override
    public final void delete() throws IOException
    {
	if (!exists())
	    throw new IOException("Entry does not exist");

	// Only an empty directory may be deleted.
	if (directory && container.list(TextUtils.concat2(parentPath, name)).hasMoreElements())
	    throw new IOException("Directory is not empty");

	// The temporary copy is unregistered and deleted before the entry leaves the container.
	if (entry.connection != null)
	{
	    FileManager.unregister(TextUtils.concat2(entry.connection.getPath(), entry.connection.getName()));

	    entry.connection.delete();
	    entry.connection.close();
	}

	container.modified = true;

	if (!container.remove(entry))
	    throw new IOException("Entry not deleted or not found");
    }

    /**
     * True when the entry exists: the root, or a name found in the container's
     * tree.
     */
    @Override
    public final boolean exists()
    {
	return entry.getName().length() <= 0 || container.exists(entry.getName());
    }

    /**
     * Returns size of the entry.
     *
     * @return File size.
     * @exception IOException if the entry is a directory or I/O error occours.
     */
    @Override
    public final long fileSize() throws IOException
    {
	if (directory)
	    throw new IOException("Entry is a directory");

	// A loaded copy gives the current size, including writes not yet flushed.
	if (entry.connection != null)
	    return entry.connection.fileSize();

	// For a negative getType() the entry is copied out, and the size of that copy is returned.
	if (entry.getType() < 0)
	{
	    container.loadEntry(entry);
	    return entry.connection.fileSize();
	}
	
	return entry.getType();
    }

    /** Returns name of the file referenced by this connection. */
    @Override
    public final String getName()
    {
        return name;
    }

    /** Returns parent path of the file referenced by this connection,
        with trailing directory slash character ('/') included. */
    @Override
    public final String getPath()
    {
        return TextUtils.concat2(root, parentPath);
    }

    @Override
    public final String getURL()
    {
        return TextUtils.concat4("file://", root, parentPath, name);
    }

    @Override
    public final boolean isDirectory()
    {
        return directory;
    }

    @Override
    public final boolean isHidden()
    {
        return false;
    }

    @Override
    public final long lastModified()
    {
	final long time = entry.getModified();
	return (time < 0 ? delegate.lastModified() : time);
    }

    /** List all elements in this "directory" */
    @Override
    public final Enumeration list() throws IOException
    {
	if (!exists() || !directory)
            throw new IOException("Entry does not exist or is a file");

        return container.list(TextUtils.concat2(parentPath, name));
    }

    /** Adds this directory to the archive. */
    @Override
    public final void mkdir() throws IOException
    {
	if (exists() || !directory)
            throw new IOException("Entry already exists or is a file");

	container.modified = true;
	container.addToTree(entry.getName());
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException
    {
	return new DataInputStream(openInputStream());
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException
    {
	return new DataOutputStream(openOutputStream());
    }

    /** Opens an InputStream on the entry. */
    @Override
    public final InputStream openInputStream() throws IOException
    {
        if (!exists() || directory)
            throw new IOException("Entry does not exist or is a directory");

	// Mode 1 reads straight from the archive unless a temporary copy already exists.
	if (mode != 1)
	    container.loadEntry(entry);

	return (entry.connection != null ? entry.connection.openInputStream() : container.openStream(entry));
    }

    /** Opens an OutputStream on the entry. */
    @Override
    public final OutputStream openOutputStream() throws IOException
    {
	if (!exists() || directory)
            throw new IOException("Entry does not exist or is a directory");

	container.modified = true;

	container.loadEntry(entry);
	return entry.connection.openOutputStream();
    }

    @Override
    public final long totalSize()
    {
	return delegate.totalSize();
    }

    public final long getCompressedSize() throws IOException
    {
	if (directory)
	    throw new IOException("Entry is a directory");

	return entry.getCompressedSize();
    }
}
