/*
 * Inflates a stream and makes available() report how many uncompressed bytes are still to come
 * when the entry size is known.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class InflaterStream extends InflaterInputStream
{
    private final int uncompressedSize;

    InflaterStream(InputStream input, Inflater inf, int uncompressedSize)
    {
        super(input, inf);

	this.uncompressedSize = uncompressedSize;
    }

    @Override
    public final int available() throws IOException
    {
	// -1 means the size is unknown.
	if (uncompressedSize == -1)
	    return super.available();

	// With 1000 expected and 400 inflated, this gives 600.
	return (super.available() != 0 ? uncompressedSize - inf.getTotalOut() : 0);
    }
}
