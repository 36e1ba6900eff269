import java.util.zip.CRC32;

/**
 * CRC-32 of zip entries and PNG chunks: java.util.zip.CRC32 (update, reset, getValue) under the
 * program's name.
 */
public final class Crc32Checksum extends CRC32
{
}
