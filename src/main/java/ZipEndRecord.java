import java.io.IOException;
import java.io.InputStream;

/**
 * End Of Zip Archive Record
 * <p/>
 * <pre>
 * 50  4       End of central directory signature = 0x06054b50
 * 54  2 Number of this disk
 * 56  2 Disk where central directory starts
 * 58  2 Number of central directory records on this disk
 * 60 2 Total number of central directory records
 * 62 4 Size of central directory (bytes)
 * 66 4 Offset of start of central directory,
 * relative to start of archive
 * 70 2 Comment length (n)
 * 72 n Comment
 * </pre>
 */
final class ZipEndRecord {
  /**
   * The number of entries (records) in the central directory
   */
  public int entryCount;

  /**
   * The offset of the central directory from the start of the file
   */
  public int centralDirOffset;

  /**
   * The size of the central directory
   */
  public int centralDirSize;

  /**
   * The file comment or empty string
   */
  public String comment = "";

  public ZipEndRecord() {
  }

  public final boolean readFrom(InputStream in) throws IOException {
    if (FileStreamUtil.readIntLE(in) != 0x06054b50) {
      return false;
    }

    // The disk numbers and this disk's record count; skip() may pass over fewer bytes.
    FileManager.skipFully(in, 6);

    entryCount = FileStreamUtil.readShortLE(in);
    centralDirSize = FileStreamUtil.readIntLE(in);
    centralDirOffset = FileStreamUtil.readIntLE(in);

    final int commentLength = FileStreamUtil.readShortLE(in);
    if (commentLength > 0) {
      comment = TextUtils.decodeCodePage(in, commentLength,
          4);
    } else {
      comment = "";
    }

    return true;
  }

}
