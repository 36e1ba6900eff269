import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of archive images: keeps the index of the entries and the directory
 * tree, and copies entries to temporary connections for modification.
 */
public abstract class ArchiveContainer extends FileOperations
{
    /** Buffer mode used by this archive. */
    public static int bufferMode;

    /**
     * FileConnection2 that give access sequencial access to the compressed
     * zip file image.
     */
    protected FileConnection2 source;

    /**
     * This is opened in so can be used for data stored in archive image. It
     * also supports spliced streams.
     */
    protected SeekableStream input;

    /** If this is up to date with it's indices. */
    protected boolean upToDate;

    /** Tells the archive needs to be rebuilded. */
    protected boolean modified;

    /**
     * Hashtable whose keys are entry name in canonical form and whose values are
     * the archive entries.
     */
    protected Hashtable entries;

    /** Set once this container has been closed. */
    private boolean closed;

    /**
     * Tree used by list() and exists(): nested Hashtables with one path segment per level.
     * Directory keys end in '/', and file names are leaf keys.
     */
    private Hashtable directories;

    /** Lazy search, if entries are not initialized, fill it. */
    private void ensureLoaded() throws IOException
    {
	// A null table means not yet indexed, so the directory is only read on first use.
	if (entries == null)
	    readCentralDirectory();
    }

    /** Adds a brand new entry to the archive. Entry contents will be read
	from the data stream. */
    protected abstract ArchiveEntry writeEntry(SeekableStream data, String entryName, long timeModified, ProgressListener progress) throws IOException;

    /**
     * Obtain an entry in the Zip file.
     *
     * @param name Name of the entry to find.
     * @return the entry, null if not found.
     * @exception IOException if ocours IO error.
     */
    public final ArchiveEntry getEntry(String name) throws IOException
    {
        checkOpen();

	ensureLoaded();

	// A directory name gets a fresh entry when the tree has that path, otherwise null. The entry
	// table is never consulted for it.
	if (TextUtils.endsWithSlash(name))
	{
	    return (list(name) != null ? new ArchiveEntry(name) : null);
	}

        return (ArchiveEntry)entries.get(name);
    }

    /** Open a file */
    @Override
    public final FileConnection2 openFile(String filename, int mode) throws IOException
    {
	checkOpen();

	ensureLoaded();

        return new ArchiveFile(source, this, filename, mode);
    }

    /**
     * Write the changes back to the file, flush the entries' temporary
     * connections to the image and update the indices, then close this
     * container. This is not atomic, eventual failure will lead to data loss.
     *
     * @exception IOException if IO error ocours.
     */
    @Override
    public final void close() throws IOException
    {
        // Each entry with a temporary copy is removed from the image, appended again from its
        // copy, and the copy is then deleted.
        Enumeration entriesList = elements();

        // entry.connection might be modified on the process, so start
        // modifing the Image first!
        while (entriesList.hasMoreElements())
        {
            ArchiveEntry entry = (ArchiveEntry)entriesList.nextElement();
            if (entry.connection != null)
            {
		checkWritable();

		// Refresh here discards the entry, don't do anything on this handler after refresh
		ensureLoaded();

		ProgressListener progress = FileTask.progress;
		final boolean cancelled = progress != null && progress.isCancelled();

		// Removing first cuts out the old record, so getEntry below returns null and the copy is
		// appended as a new record. After a cancel only a new entry (marked as a directory, with no
		// record yet) is removed; an old one keeps its record.
		if (!cancelled || entry.directory)
		    remove(entry);
		
		final SeekableStream data = new SeekableFileStream(entry.connection);
		final String entryName = entry.getName();

		if (!cancelled)
		{
		    checkWritable();

		    ensureLoaded();

		    if (getEntry(entryName) == null)
		    {
			// add the entry to the new file
			if (progress != null)
			{
			    progress.showMessage(Browser.text(853), entryName);
			    progress.setProgress(0);
			    progress.setTotal(data.getLength());
			    progress.refresh();
			}

			long time = System.currentTimeMillis();

			// Add new zip entry to the entries tracking table
			entries.put(entryName, writeEntry(data, entryName, time, progress));
			addToTree(entryName);

			// now mark this archive for writing central directory
			upToDate = false;
		    }
		}
		else
		    data.close();

		// Once we have flushed it, don't need it anymore
		FileManager.unregister(TextUtils.concat2(entry.connection.getPath(), entry.connection.getName()));

		entry.connection.delete();
		entry.connection.close();
            }
        }

	// modified alone also forces a rewrite, for example after renaming a directory entry.
	if (modified)
	    upToDate = false;

	if (!upToDate)
	    writeCentralDirectory();


	Browser.instance.refresh();

        // Once closed, checkOpen throws, and the index, tree and streams are dropped.
        closed = true;

	entries = null;

	directories = null;

        if (input != null)
	{
            input.close();
	    input = null;
	}

	if (source != null)
	{
	    source.close();
	    source = null;
	}
    }

    /**
     * Only offsets strictly after start move. With start 100 and length -60, 300 becomes 240 and
     * 100 stays.
     */
    public final void shiftOffsets(int start, int length) throws IOException
    {
	Enumeration headers = elements();

	while (headers.hasMoreElements())
	{
	    ArchiveEntry entry = (ArchiveEntry)headers.nextElement();

	    if (entry.localHeaderOffset > start)
	    {
		entry.localHeaderOffset += length;
	    }
	}
    }

    protected abstract void removeEntry(ArchiveEntry entry) throws IOException;

    protected abstract void renameEntry(ArchiveEntry header, String newName) throws IOException;

    /**
     * Each entry starting with prefix gets newName plus the rest of its name. With prefix "a/" and
     * newName "b/", "a/x.txt" becomes "b/x.txt".
     */
    public final void renamePrefix(String prefix, String newName) throws IOException
    {
	checkWritable();

	ensureLoaded();

	Enumeration entries = this.entries.elements();

	int prefixLength = prefix.length();

	while (entries.hasMoreElements())
	{
	    ArchiveEntry entry = (ArchiveEntry)entries.nextElement();
	    String name = entry.getName();

	    if (name.startsWith(prefix))
		rename(entry, TextUtils.concat2(newName, name.substring(prefixLength)));
	}

	PathTree.remove(directories, prefix);
    }

    /**
     * Opens the archive file; an empty file gives an empty archive.
     */
    @Override
    public final void open(String path, boolean makeDevice) throws IOException
    {
	source = (FileConnection2)FileManager.openPath(null, path = TextUtils.stripLeadingSlash(path));

	if (source.isDirectory())
	{
	    source.close();
	    throw new IOException(TextUtils.concat3("Not a file: ", source.getPath(), source.getName()));
	}

	if (source.exists())
	{
	    input = new SeekableFileStream(source);

	    // An empty file starts with an empty index and upToDate false. A non-empty one is indexed
	    // lazily on first use.
	    if (input.getLength() == 0)
	    {
		entries = new Hashtable();
		upToDate = false;
	    }
	    else
		upToDate = true;

	    directories = new Hashtable();
	}
	else
	{
	    source.close();
	    throw new IOException(TextUtils.concat3("File does not exist: ", source.getPath(), source.getName()));
	}
    }

    /**
     * Sums getType() of the files directly under path. Subdirectories are added only when
     * includeSubdirs is set. Listed names are relative to path.
     */
    public final long directorySize(String path, boolean includeSubdirs) throws IOException
    {
	ensureLoaded();

	Enumeration directoryEntries = list(path);

	if (directoryEntries == null)
	    throw new IOException("Entry does not exist");

	long size = 0;

	while (directoryEntries.hasMoreElements())
	{
	    String entryName = (String)directoryEntries.nextElement();

	    if (TextUtils.endsWithSlash(entryName))
	    {
		if (includeSubdirs)
		    size += directorySize(TextUtils.concat2(path, entryName), true);
	    }
	    else
		size += ((ArchiveEntry)entries.get(TextUtils.concat2(path, entryName))).getType();
	}

	return size;
    }

    public abstract InputStream openStream(ArchiveEntry entry) throws IOException;

    protected abstract void readCentralDirectory() throws IOException;

    public final void addToTree(String filename)
    {
	PathTree.add(directories, filename);
    }

    public final boolean rename(ArchiveEntry header, String newName) throws IOException
    {
	final String oldName = header.getName();

	// File entries are rewritten in the image; directory entries only change name. Both move to
	// the new key in the table and the tree.
	if (!header.directory)
	{
	    checkWritable();

	    ensureLoaded();

	    renameEntry(header, newName);

	    upToDate = false;
	}
	else
	    header.setName(newName);
	
	modified = true;

	PathTree.remove(directories, oldName);
	PathTree.add(directories, newName);

	entries.remove(oldName);
	entries.put(newName, header);

	return true;
    }

    public final Enumeration list(String path)
    {
	Hashtable current = directories;

	// A null or empty path lists the root.
	if (path == null || path.length() == 0)
	    return current.keys();

	path = TextUtils.ensureTrailingSlash(path);

	int slash;

	// Each step takes one segment up to and including '/'; "a/b/" looks up "a/", then "b/". A
	// missing segment gives null.
	do
	{
	    slash = path.indexOf('/') + 1;

	    current = (Hashtable)current.get(path.substring(0, slash));

	    if (current == null)
		return null;

	    path = path.substring(slash);
	}
	while (path.length() != 0);

	return current.keys();
    }

    /**
     * Writes the Central Directory to the underlying outputstream.
     *
     * @exception IOException if IO errors ocours.
     */
    public abstract void writeCentralDirectory() throws IOException;

    /** Removes an entry from the archive.
     *
     * @param entry an entry in the archive. If the entry do not exists
     *              in this archive it will return false.
     * @return true if the entry has been removed and false
     *              otherwhise.
     */
    public final boolean remove(ArchiveEntry entry) throws IOException
    {
	// Returns false for null, a directory with contents, or a name not indexed. Only file entries
	// have their record cut from the image.
	if (entry == null)
	    return false;

	checkWritable();

        ensureLoaded();

	if (TextUtils.endsWithSlash(entry.getName()))
	{
	    Enumeration subentries = list(entry.getName());

	    if (subentries != null && subentries.hasMoreElements())
		return false;
	}

        if (!entries.containsKey(entry.getName()))
            return false;

	if (!entry.directory)
	{
	    removeEntry(entry);

	    upToDate = false;
	}

	entries.remove(entry.getName());

	PathTree.remove(directories, entry.getName());
	
        return true;
    }

    protected final void checkOpen()
    {
        if (closed)
            throw new IllegalStateException("Container is closed");
    }

    /** Copies the entry into a temporary connection so it can be read
	and modified. */
    public final void loadEntry(ArchiveEntry entry) throws IOException
    {
	ensureLoaded();

	if (!entries.containsKey(entry.getName()))
	{
	    checkWritable();

	    entries.put(entry.getName(), entry);
	}

	ProgressListener progress = FileTask.progress;

	// Nothing to copy when a copy already exists or the operation was cancelled; && binds tighter
	// than ||.
	if (entry.connection != null || progress != null && progress.isCancelled())
	    return;

	if (bufferMode == 1)
	{
	    try
	    {
		// Files get a memory buffer sized by getType(); directories pass -1. Any Throwable falls
		// back to a temporary file.
		entry.connection = new MemoryFileConnection(source.getPath(), (!entry.directory ? entry.getType() : -1), 4096);
	    }
	    catch (Throwable t)
	    {
	    }
	}

	if (entry.connection == null)
	{
	    entry.connection = (FileConnection2)FileManager.openPath(null, FileManager.newTempPath(source.getPath(), false));

	    entry.connection.create();
	}

	if (!entry.directory)
	{
	    if (progress != null)
	    {
		progress.showMessage(Browser.text(854), entry.getName());
		progress.refresh();
	    }

	    byte[] copyBuffer = new byte[65536];

	    final InputStream data = openStream(entry);
	    final OutputStream destination = entry.connection.openOutputStream();

	    if (progress != null)
	    {
		progress.setTotal(data.available());
		progress.refresh();	
	    }

	    int totalSize = 0;
	    int size;

	    try
	    {
		while ((size = data.read(copyBuffer)) > 0)
		{
		    destination.write(copyBuffer, 0, size);

		    totalSize += size;

		    if (progress != null)
		    {
			// getProgress gives the listener's total (TransferPanel): past it, the total is unknown.
			if (progress.getProgress() < totalSize)
			    progress.setTotal(-1);

			progress.setProgress(totalSize);
			progress.refresh();
		    }
		}
	    }
	    finally
	    {
		destination.close();

		data.close();
	    }
	}
    }

    public final boolean exists(String path)
    {
	Hashtable current = directories;

	int slash;

	do
	{
	    // A last segment without '/' is checked as a key of the final table. For "a/b.txt", "a/"
	    // is looked up, then key "b.txt".
	    slash = path.indexOf('/') + 1;

	    if (slash <= 0)
		return current.containsKey(path);

	    current = (Hashtable)current.get(path.substring(0, slash));

	    if (current == null)
		return false;

	    path = path.substring(slash);
	}
	while (path.length() != 0);

	return true;
    }

    public final boolean isReadOnly()
    {
	checkOpen();

	// Read-only when there is no source or source fails canWrite().
	return (source == null || !source.canWrite());
    }

    protected final void checkWritable() throws IOException
    {
	if (isReadOnly())
	    throw new IOException("Container is read only");
    }
    
    /** Returns all entries within this Zip Image.
     * @return an enumeration of entries.
     */
    public final Enumeration elements() throws IOException
    {
        checkOpen();

	ensureLoaded();

        return entries.elements();
    }

    /**
     * @return how much entries are in this Zip Image.
     */
    public final int entryCount() throws IOException
    {
        checkOpen();

	ensureLoaded();

        return entries.size();
    }
}
