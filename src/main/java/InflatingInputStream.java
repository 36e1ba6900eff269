import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads the inflated data of a deflate stream: java.util.zip.InflaterInputStream over the
 * inflater of a RawInflater. available() is 0 once the end of the data has been reached.
 */
public class InflatingInputStream extends InflaterInputStream
{
    protected RawInflater inflater;

    public InflatingInputStream(InputStream in, RawInflater inflater)
    {
        super(in, inflater.getInflater());
        this.inflater = inflater;
    }
}
