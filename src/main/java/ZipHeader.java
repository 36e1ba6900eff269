import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Zip entry as its local and central headers describe it. Names are cp1251, one byte a char, as
 * ZipArchive.renameEntry assumes; the uncompressed size is FileEntry's type.
 */
public class ZipHeader extends ArchiveEntry
{
    /** General purpose flags; bit 3 (8) means a data descriptor follows the data. */
    public int flags;

    private int method;
    private int crc;
    private int dosTime;
    private int externalAttributes;

    /** Extra field length of the local header, which may differ from the central one. */
    private int localExtraLength;

    /** Data descriptor length: 16 with its signature, 12 without. */
    private int descriptorLength = 16;

    public ZipHeader()
    {
    }

    public ZipHeader(String name)
    {
	super(name);
    }

    public void setMethod(int method)
    {
	this.method = method;
    }

    public int getMethod()
    {
	return method;
    }

    public void setCrc(int crc)
    {
	this.crc = crc;
    }

    public int getCrc()
    {
	return crc;
    }

    /** The uncompressed size. */
    public void setSize(int size)
    {
	setType(size);
    }

    /** Sets the modification time, kept in DOS form (local time, 2-second steps). */
    public void setTime(long time)
    {
	Calendar c = Calendar.getInstance();
	c.setTime(new java.util.Date(time));
	int year = c.get(Calendar.YEAR);
	dosTime = year < 1980 ? (1 << 21) | (1 << 16)
	    : ((year - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DAY_OF_MONTH) << 16)
	    | (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
	setModified(time);
    }

    private void setDosTime(int dosTime)
    {
	this.dosTime = dosTime;
	Calendar c = Calendar.getInstance();
	c.set(Calendar.YEAR, 1980 + ((dosTime >> 25) & 0x7f));
	c.set(Calendar.MONTH, ((dosTime >> 21) & 0x0f) - 1);
	c.set(Calendar.DAY_OF_MONTH, (dosTime >> 16) & 0x1f);
	c.set(Calendar.HOUR_OF_DAY, (dosTime >> 11) & 0x1f);
	c.set(Calendar.MINUTE, (dosTime >> 5) & 0x3f);
	c.set(Calendar.SECOND, (dosTime << 1) & 0x3e);
	c.set(Calendar.MILLISECOND, 0);
	setModified(c.getTime().getTime());
    }

    /**
     * Length of the whole local record: header, name, local extra field, data and descriptor. The
     * name length is the current name's, since renameEntry rewrites the local name.
     */
    public int getRecordLength()
    {
	return 30 + TextUtils.length(name) + localExtraLength + compressedSize + ((flags & 8) != 0 ? descriptorLength : 0);
    }

    /**
     * Reads a local header with its name and extra field, leaving in at the start of the data.
     * Returns false when the signature is wrong.
     */
    public boolean readLocalHeader(InputStream in) throws IOException
    {
	if (FileStreamUtil.readIntLE(in) != 0x04034b50)
	    return false;
	FileStreamUtil.readShortLE(in); // version needed to extract
	readCommonFields(in);
	int nameLength = FileStreamUtil.readShortLE(in);
	localExtraLength = FileStreamUtil.readShortLE(in);
	setName(readName(in, nameLength));
	FileManager.skipFully(in, localExtraLength);

	// The local-header scan (over a PagedDataInput) takes the CRC and sizes that flag bit 3 leaves
	// out from the data descriptor: the first signature whose compressed size fits.
	if ((flags & 8) != 0 && compressedSize == 0 && in instanceof PagedDataInput)
	{
	    SeekableStream stream = (SeekableStream)in;
	    int start = stream.getPosition();
	    for (int at = start; (at = stream.search(new byte[] { 0x50, 0x4b, 0x07, 0x08 }, 0, 4, at, -1, null)) >= 0; at++)
	    {
		stream.seek(at + 4);
		int descriptorCrc = FileStreamUtil.readIntLE(stream);
		if (FileStreamUtil.readIntLE(stream) == at - start)
		{
		    crc = descriptorCrc;
		    compressedSize = at - start;
		    setType(FileStreamUtil.readIntLE(stream));
		    break;
		}
	    }
	    stream.seek(start);
	}
	return true;
    }

    /** The fields both headers hold in the same order: flags, method, time, CRC and the two sizes. */
    private void readCommonFields(InputStream in) throws IOException
    {
	flags = FileStreamUtil.readShortLE(in);
	method = FileStreamUtil.readShortLE(in);
	setDosTime(FileStreamUtil.readIntLE(in));
	crc = FileStreamUtil.readIntLE(in);
	compressedSize = FileStreamUtil.readIntLE(in);
	setType(FileStreamUtil.readIntLE(in));
    }

    /**
     * Reads a central header with its name, extra field and comment. Returns false when the
     * signature is wrong. From a seekable stream the entry's local header and descriptor are looked
     * at too, for getRecordLength, and the position is then restored.
     */
    public boolean readCentralHeader(InputStream in) throws IOException
    {
	if (FileStreamUtil.readIntLE(in) != 0x02014b50)
	    return false;
	FileStreamUtil.readShortLE(in); // version made by
	FileStreamUtil.readShortLE(in); // version needed to extract
	readCommonFields(in);
	int nameLength = FileStreamUtil.readShortLE(in);
	int extraLength = FileStreamUtil.readShortLE(in);
	int commentLength = FileStreamUtil.readShortLE(in);
	FileStreamUtil.readShortLE(in); // disk number
	FileStreamUtil.readShortLE(in); // internal attributes
	externalAttributes = FileStreamUtil.readIntLE(in);
	localHeaderOffset = FileStreamUtil.readIntLE(in);
	setName(readName(in, nameLength));
	FileManager.skipFully(in, extraLength + commentLength);
	localExtraLength = extraLength;

	if (in instanceof SeekableStream)
	{
	    SeekableStream stream = (SeekableStream)in;
	    int position = stream.getPosition();
	    stream.seek(localHeaderOffset + 26);
	    int localNameLength = FileStreamUtil.readShortLE(stream);
	    localExtraLength = FileStreamUtil.readShortLE(stream);
	    if ((flags & 8) != 0)
	    {
		stream.seek(localHeaderOffset + 30 + localNameLength + localExtraLength + compressedSize);
		descriptorLength = FileStreamUtil.readIntLE(stream) == 0x08074b50 ? 16 : 12;
	    }
	    stream.seek(position);
	}
	return true;
    }

    /** Writes the local header and name; with flag bit 3 the CRC and sizes are 0. Returns the byte count. */
    public int writeLocalHeader(OutputStream out) throws IOException
    {
	byte[] raw = TextUtils.encodeCodePage(name, 4);
	boolean descriptor = (flags & 8) != 0;
	FileStreamUtil.writeIntLE(out, 0x04034b50);
	FileStreamUtil.writeShortLE(out, 20);
	FileStreamUtil.writeShortLE(out, flags);
	FileStreamUtil.writeShortLE(out, method);
	FileStreamUtil.writeIntLE(out, dosTime);
	FileStreamUtil.writeIntLE(out, descriptor ? 0 : crc);
	FileStreamUtil.writeIntLE(out, descriptor ? 0 : compressedSize);
	FileStreamUtil.writeIntLE(out, descriptor ? 0 : type);
	FileStreamUtil.writeShortLE(out, raw.length);
	FileStreamUtil.writeShortLE(out, 0);
	out.write(raw);
	localExtraLength = 0;
	return 30 + raw.length;
    }

    /** Writes the central header and name, without extra field or comment. Returns the byte count. */
    public int writeCentralHeader(OutputStream out) throws IOException
    {
	byte[] raw = TextUtils.encodeCodePage(name, 4);
	FileStreamUtil.writeIntLE(out, 0x02014b50);
	FileStreamUtil.writeShortLE(out, 20);
	FileStreamUtil.writeShortLE(out, 20);
	FileStreamUtil.writeShortLE(out, flags);
	FileStreamUtil.writeShortLE(out, method);
	FileStreamUtil.writeIntLE(out, dosTime);
	FileStreamUtil.writeIntLE(out, crc);
	FileStreamUtil.writeIntLE(out, compressedSize);
	FileStreamUtil.writeIntLE(out, type);
	FileStreamUtil.writeShortLE(out, raw.length);
	FileStreamUtil.writeShortLE(out, 0); // extra field length
	FileStreamUtil.writeShortLE(out, 0); // comment length
	FileStreamUtil.writeShortLE(out, 0); // disk number
	FileStreamUtil.writeShortLE(out, 0); // internal attributes
	FileStreamUtil.writeIntLE(out, externalAttributes);
	FileStreamUtil.writeIntLE(out, localHeaderOffset);
	out.write(raw);
	return 46 + raw.length;
    }

    /** Reads exactly length name bytes and decodes them as cp1251. */
    private static String readName(InputStream in, int length) throws IOException
    {
	byte[] raw = new byte[length];
	for (int done = 0, n; done < length; done += n)
	{
	    n = in.read(raw, done, length - done);
	    if (n <= 0)
		throw new ZipFormatException("Truncated entry name");
	}
	return length > 0 ? TextUtils.decodeCodePage(new ByteArrayInputStream(raw), length, 4) : "";
    }
}
