import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Deflate decoder handing on to java.util.zip.Inflater. UiPainter uses feed and drain to unpack the
 * pixels of 'C' images into a buffer given at construction.
 */
public final class RawInflater
{
    private Inflater inflater;
    private byte[] output;

    /**
     * Inflates into output. The format is taken from the first data fed: zlib when it starts with a
     * zlib header, raw deflate otherwise.
     */
    public RawInflater(byte[] output)
    {
        this.output = output;
    }

    /** Adds compressed input. */
    public void feed(byte[] data, int offset, int length)
    {
        if (inflater == null)
            inflater = new Inflater(!isZlibHeader(data, offset, length));
        inflater.setInput(data, offset, length);
    }

    /**
     * Inflates up to length bytes into dst at offset, or into the constructor's buffer when dst
     * is null. Returns the count, which is smaller only when the data ends or more input is needed.
     */
    public int drain(byte[] dst, int offset, int length) throws DataFormatException
    {
        if (dst == null)
            dst = output;
        int done = 0;
        while (done < length)
        {
            int n = inflater.inflate(dst, offset + done, length - done);
            if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()))
                break;
            done += n;
        }
        return done;
    }

    /** CMF method 8 with a window of at most 32 KiB, and the 16-bit header a multiple of 31. */
    private static boolean isZlibHeader(byte[] data, int offset, int length)
    {
        if (length < 2)
            return false;
        int cmf = data[offset] & 0xff;
        int flg = data[offset + 1] & 0xff;
        return (cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0;
    }
}
