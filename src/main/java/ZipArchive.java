import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Zip image. endRecord.centralDirOffset is also the point where new data is appended. Every write
 * or splice adds its length change to it, so it must always match the stream contents.
 */
public final class ZipArchive extends ArchiveContainer
{
    /** End of central directory archive entry. */
    private ZipEndRecord endRecord;

    public ZipArchive()
    {
        endRecord = new ZipEndRecord();
    }

    /**
     * Indexes Local File Headers reading from the archive stream. Used in case Central
     * Directory was corrupted.
     *
     * @param progress listener informed of the progress, may be null.
     * @exception IOException if I/O error occours or the operation is cancelled.
     */
    private void readLocalHeaders(ProgressListener progress) throws IOException
    {
	// Scanning restarts at the first byte, and the index is rebuilt from an empty table. Any
	// entries read from a damaged Central Directory are dropped.
	input.seek(0);

	PagedDataInput pagedInput = new PagedDataInput(input);

        byte signature[] = new byte[] { 0x50, 0x4b, 0x03, 0x04 };

        entries = new Hashtable();

	if (progress != null)
	{
	    progress.showMessage(Browser.text(581), "Local Headers");
	    progress.setProgress(0);
	    progress.setTotal(input.getLength());
	    progress.setIndeterminate(false);
	    progress.refresh();
	}

        // Each pass looks for the next local header signature. The loop only runs to its end when
        // cancelled, and then the index is discarded and an exception is thrown.
        while (progress == null || !progress.isCancelled())
        {
            int pos = pagedInput.search(signature, 0, 4, -1, -1, progress);
            if (pos >= 0)
            {
		pagedInput.seek(pos);

                ZipHeader header = new ZipHeader(); // Local Header

                header.readLocalHeader(pagedInput);

                // The offset comes from where the signature matched, so it stays right even
                // without a Central Directory.
                header.localHeaderOffset = pos;

                // A later header with the same name replaces the earlier one.
                entries.put(header.getName(), header);
		addToTree(header.getName());

		if (progress != null)
		{
		    progress.showMessage(progress.getMessage(), header.getName());
		    progress.setProgress(pos);
		    progress.refresh();

		    if (progress.isCancelled())
		    {
			entries = null;
			throw new IOException();
		    }
		}
            }
            else
            {
                // No more local headers. The same buffer is reused to find the end record. Its
                // position becomes the append point, so a later rewrite truncates the old
                // directory there. If it is not found, the file end is used.
                signature[0] = 0x50;
                signature[1] = 0x4b;
                signature[2] = 0x05;
                signature[3] = 0x06;

                pos = pagedInput.search(signature, 0, 4, -1, -1, progress);
                if (pos >= 0)
                    endRecord.centralDirOffset = pos;
                else
                    endRecord.centralDirOffset = (int)source.fileSize();

                return;
            }
        }

	entries = null;
	throw new IOException();
    }

    @Override
    protected final ArchiveEntry writeEntry(SeekableStream data, String entryName, long timeModified, ProgressListener progress) throws IOException
    {
	/* Create new local Header */
        ZipHeader header = new ZipHeader(entryName);

        header.setTime(timeModified);
        // Method 8 (deflate) with flag bit 3 set: the CRC and sizes are not known when the local
        // header is written, so a data descriptor after the data carries them.
        header.setMethod(8);
	header.flags = 8;
        header.localHeaderOffset = endRecord.centralDirOffset;

	FileConnection2 connection = null;

	// In buffer mode 1 a memory connection is tried first. Any Throwable, including running out of
	// memory, falls back to a temporary file.
	if (bufferMode == 1)
	{
	    try
	    {
		connection = new MemoryFileConnection(source.getPath(), -1, -1);
	    }
	    catch (Throwable t)
	    {
	    }
	}

	if (connection == null)
	{
	    connection = (FileConnection2)FileManager.openPath(null, FileManager.newTempPath(source.getPath(), false));

	    connection.create();
	}
	
	// The old append point is kept because it is where the new record is spliced in.
	int entryOffset = endRecord.centralDirOffset;

	OutputStream output = connection.openOutputStream();

        // Each write moves centralDirOffset on by the bytes written, so it ends just past the new
        // record. For example, a 40-byte header, 1000 deflated bytes and the 16-byte descriptor
        // move it by 1056.
        endRecord.centralDirOffset += header.writeLocalHeader(output);

        CRC32 checksum = new CRC32();

        Deflater deflater = new Deflater(Browser.deflateLevel, true);
        DeflaterOutputStream deflateOut = new DeflaterOutputStream(output, deflater);

	int size = 0;

        if (data != null)
        {
	    byte dataBuffer[] = new byte[8192];

            // Reads until available() reports zero. A null data stream gives an empty deflated
            // entry with size 0.
            while (data.available() > 0)
            {
		int numRead = data.read(dataBuffer);
		
                deflateOut.write(dataBuffer, 0, numRead);

                checksum.update(dataBuffer, 0, numRead);

		size += numRead;

		if (progress != null)
		{
		    progress.advance(numRead);
		    progress.refresh();
		}
            }

	    data.close();
        }

        // finish() must come before getBytesWritten(), so that the count includes the final
        // deflate output.
        deflateOut.finish();

	int numBytes = (int)deflater.getBytesWritten();

        endRecord.centralDirOffset += numBytes;

        /* Entry details. */

	header.setSize(size);
        header.setCompressedSize(numBytes);
	header.setCrc((int)checksum.getValue());

	/* Write data descriptor */
	if ((header.flags & 8) != 0)
	{
	    // The descriptor is a signature, the CRC, the compressed size and getType(), four
	    // little-endian ints, which makes the 16 added below.
	    FileStreamUtil.writeIntLE(output, 0x08074b50);
	    FileStreamUtil.writeIntLE(output, header.getCrc());
	    FileStreamUtil.writeIntLE(output, header.getCompressedSize());
	    FileStreamUtil.writeIntLE(output, header.getType());
	    endRecord.centralDirOffset += 16;
	}

        deflateOut.close();

	/* Update stream to include new entry */
	input = new SplicedStream(input);

	((SplicedStream)input).splice(new SeekableFileStream(connection), entryOffset, entryOffset);

	return header;
    }

    @Override
    protected final void removeEntry(ArchiveEntry entry) throws IOException
    {
	if (entry instanceof ZipHeader)
	{
	    ZipHeader header = (ZipHeader)entry;
		
	    /* Cut the local record of the removed entry out of the stream */
	    input = new SplicedStream(input);
	    // Cuts [localHeaderOffset, localHeaderOffset + record length) out of the stream. The value
	    // splice returns is treated as the signed change in length: it is added to the append
	    // point and to every later header. If splice reports -60, a header at 300 moves to 240.
	    final int lengthChange = ((SplicedStream)input).splice(new byte[] {}, header.localHeaderOffset, header.localHeaderOffset + header.getRecordLength());

	    /* Update endRecord */
	    endRecord.centralDirOffset += lengthChange;

	    /* Update entries offset */
	    shiftOffsets(header.localHeaderOffset, lengthChange);
	}
    }

    @Override
    protected final void renameEntry(ArchiveEntry entry, String newName) throws IOException
    {
	ZipHeader header = (ZipHeader)entry;
	    
	/* Build the new local header */
	final byte[] name = TextUtils.encodeCodePage(newName, 4);

	/* Write the new name */
	final byte[] renameData = new byte[4 + name.length];

	// Offset 28 is the extra field length, which follows the 26-byte fixed part and the 2-byte
	// name length. It is copied so that the replacement keeps it.
	input.seek(header.localHeaderOffset + 28);

	// Extra field length
	input.read(renameData, 2, 2);

	// Name length
	renameData[0] = (byte)name.length;
	renameData[1] = (byte)(name.length >>> 8);

	// New name
	System.arraycopy(name, 0, renameData, 4, name.length);

	/* Update stream to include new entry */
	input = new SplicedStream(input);

	// Replaces both length fields and the old name, starting at offset 26. Extra field data stays
	// in place. An 8-byte name renamed to a 12-byte one grows the stream, and later offsets, by 4.
	final int lengthChange = ((SplicedStream)input).splice(renameData, header.localHeaderOffset + 26, header.localHeaderOffset + 26 + 4 + TextUtils.length(header.getName()));

	/* Update endRecord */
	endRecord.centralDirOffset += lengthChange;

	/* Update entries offset */
	shiftOffsets(header.localHeaderOffset, lengthChange);

	// The name is changed only after the splice, so getName() above still gives the old name's
	// length.
	entry.setName(newName);
    }

    @Override
    public final InputStream openStream(ArchiveEntry entry) throws IOException
    {
        // A null entry gives null, not an exception.
        if (entry == null)
	    return null;

        checkOpen();

        ZipHeader header = (ZipHeader)entry; 

        // Now we check the Local Header.
        ZipHeader localHeader = new ZipHeader();

        // The local header is read again only to check its signature and to leave input at the
        // start of the data. Its size fields are not used; with flag bit 3 they may be zero.
        input.seek(header.localHeaderOffset);

        if (!localHeader.readLocalHeader(input))
            throw new ZipFormatException("Wrong Local Header signature");

        // The data length comes from the header passed in, not from the local header just read.
        BoundedStream bounded = new BoundedStream(input, input.getPosition(), header.getCompressedSize());
	InputStream reader = bounded;

        switch (header.getMethod())
        {
        // Stored entries are returned as they are, limited to compressedSize bytes.
        case 0:
            break;
        case 8:
	    bounded.enablePadding();

            final Inflater inf = new Inflater(true);

	    // When this is -1, InflaterStream.available() defers to the inflating stream.
	    final int uncompressedSize = header.getType();

	    reader = new InflaterStream(reader, inf, uncompressedSize); 
            break;
        default:
            throw new ZipFormatException("Unknown compression method " + header.getMethod());
        }

	return reader;
    }

    /**
     * Indexes the contents of an zip file using the Central Directory if
     * available, using Local File Headers otherwise.
     *
     * @exception ZipFormatException if damaged zip file detected and cannot be repaired.
     * @exception IOException if IO errors ocours.
     */
    @Override
    protected final void readCentralDirectory() throws IOException
    {
	ProgressListener progress = FileTask.progress;

	try
	{
	    input.seek(0);

	    PagedDataInput pagedInput = new PagedDataInput(input);

	    // The end record is at least 22 bytes and its comment at most 65535, so it starts between
	    // maximumStart and minimumEnd. For a 100000-byte file these are 34443 and 99978.
	    final int minimumEnd = input.getLength() - 22;
	    final int maximumStart = Browser.maxInt(0, minimumEnd - 65535);

	    if (progress != null)
	    {
		progress.showMessage(Browser.text(581), "Central Directory");
		progress.setProgress(0);
		progress.setTotal(0);
		progress.setIndeterminate(true);
		progress.refresh();
	    }

	    // A record with no comment sits exactly at minimumEnd, so that spot is tried before
	    // searching the window.
	    pagedInput.seek(minimumEnd);

	    if (!endRecord.readFrom(pagedInput))
	    {
		// On some rare cases, the ENDREC is not at the end.
		// Or it is perhaps not a zip at all!
		int pos = pagedInput.search(new byte[] { 0x50, 0x4b, 0x05, 0x06 }, 0, 4, maximumStart, minimumEnd, progress);

                if (pos < 0)
                {
		    entries = new Hashtable();

                    throw new ZipFormatException("Central Directory not found, probably not a zip file");
                 }
                else
                {
		    pagedInput.seek(pos);

                    endRecord.readFrom(pagedInput);
                }
            }

	    if (progress != null)
	    {
		progress.setIndeterminate(false);
	    }

            // Here we have read an ENDREC but are not aware if this info is
            // complete and correct. So we proceed and hope for the best.
            // Every Central Directory Header takes at least 46 bytes, so the
            // declared count cannot exceed what the stream can hold.
            if (endRecord.entryCount < 0 || endRecord.entryCount > input.getLength() / 46)
            {
                throw new ZipFormatException("Wrong Central Directory entry count");
            }

            // A capacity of count * 1.5 + 1 stays under Hashtable's default 0.75 load, so loading
            // never rehashes. For 100 entries the capacity is 151.
            entries = new Hashtable(endRecord.entryCount + (endRecord.entryCount / 2) + 1);

	    pagedInput.seek(endRecord.centralDirOffset);

	    if (progress != null)
	    {
		if (progress.isCancelled())
		{
		    entries = null;
		    throw new IOException();
		}

		progress.setProgress(0);
		progress.setTotal(endRecord.entryCount);
		progress.refresh();
	    }

            // A duplicate name keeps the last header. Any header without the central signature
            // rejects the whole directory, and the catch below then indexes local headers.
            for (int i = 0; i < endRecord.entryCount; i++)
            {
                // Central Directory Header
                final ZipHeader centralHeader = new ZipHeader();

                if (!centralHeader.readCentralHeader(pagedInput))
                {
                    throw new ZipFormatException("Wrong Central Directory signature");
                }

                entries.put(centralHeader.getName(), centralHeader);

		addToTree(centralHeader.getName());

		if (progress != null)
		{
		    progress.showMessage(progress.getMessage(), centralHeader.getName());
		    progress.advance(1);
		    progress.refresh();

		    if (progress.isCancelled())
		    {
			entries = null;
			throw new IOException();
		    }
		}
            }
        }
	catch (IOException exception)
	{
	    /* Repairing needs write access; the archive is then no longer up to date */

	    checkWritable();

	    // Repair needs write access, since checkWritable throws on a read-only container. A
	    // cancelled read is rethrown without repair. If repair also fails, both messages are
	    // joined. modified makes the next save write the rebuilt Central Directory.
	    upToDate = false;
	    modified = true;

	    if (progress != null && progress.isCancelled())
		throw new IOException();

	    try
	    {
		readLocalHeaders(progress);
	    }
	    catch (IOException e)
	    {
		throw new IOException(exception.toString() + ", " + e.toString());
	    }

	}
    }

    @Override
    public final void writeCentralDirectory() throws IOException
    {
	// Nothing to write when upToDate. Spliced edits are written out first; only when modified is
	// the directory cut off and rewritten.
	if (upToDate)
	    return;

	checkWritable();

	ProgressListener progress = FileTask.progress;

	if (progress != null)
	{
	    progress.showMessage(Browser.text(386), source.getName());
	    progress.refresh();
	}

	// elements() may load the index from input, so it is called before input is closed or replaced
	// below.
	Enumeration enumeration = elements();

	// Size and count are rebuilt from the entries written, not from the values read earlier.
	endRecord.centralDirSize = 0;
	endRecord.entryCount = 0;

	if (input instanceof SplicedStream)
	    source = FileStreamUtil.rewriteEntries(source, (SplicedStream)input, progress, modified);
	else
	    input.close();
	
	if (modified)
        {
	    source = FileStreamUtil.openWritable(source);

	    /* write the CentralDirectory */

	    source.truncate(endRecord.centralDirOffset);
	    OutputStream output = source.openOutputStreamAt(endRecord.centralDirOffset);

	    if (progress != null)
	    {
		progress.setProgress(0);
		progress.setTotal(entryCount());
		progress.refresh();
	    }

	    while (enumeration.hasMoreElements())
	    {
		ZipHeader centralHeader = (ZipHeader)enumeration.nextElement();

		endRecord.centralDirSize += centralHeader.writeCentralHeader(output);
		endRecord.entryCount++;

		if (progress != null)
		{
		    progress.advance(1);
		    progress.refresh();
		}
	    }

	    // End record: signature, two disk numbers of 0, the entry count on this disk and in total,
	    // directory size, directory offset, then comment length and comment.
	    FileStreamUtil.writeIntLE(output, 0x06054b50);
	    FileStreamUtil.writeShortLE(output, 0);
	    FileStreamUtil.writeShortLE(output, 0);
	    FileStreamUtil.writeShortLE(output, endRecord.entryCount);
	    FileStreamUtil.writeShortLE(output, endRecord.entryCount);
	    FileStreamUtil.writeIntLE(output, endRecord.centralDirSize);
	    FileStreamUtil.writeIntLE(output, endRecord.centralDirOffset);

	    byte[] raw = TextUtils.encodeCodePage(endRecord.comment, 4);

	    FileStreamUtil.writeShortLE(output, raw.length);

	    if (raw.length > 0)
		output.write(raw);

	    output.flush();
	    output.close();
        }

	upToDate = true;
	modified = false;

	// From here input reads the rewritten file directly rather than a chain of splices.
	input = new SeekableFileStream(source);

	Browser.instance.refresh();
    }
}
