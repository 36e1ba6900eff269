import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses what is written to it into the target stream: java.util.zip.DeflaterOutputStream.
 * finish() ends the data and leaves the target open; close() also closes the target.
 */
public final class DeflatingOutputStream extends DeflaterOutputStream
{
    private final RawDeflater deflater;

    public DeflatingOutputStream(OutputStream out, RawDeflater deflater)
    {
        super(out, deflater);
        this.deflater = deflater;
    }

    /** Compressed bytes written to the target so far; after finish() the whole count. */
    public int getBytesWritten()
    {
        return (int)deflater.getBytesWritten();
    }
}
