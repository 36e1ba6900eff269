import java.util.zip.Deflater;

/**
 * Deflate compressor: java.util.zip.Deflater. nowrap true gives raw deflate data (zip entries),
 * false the zlib format (PNG). level -1 is the default level.
 */
public final class RawDeflater extends Deflater
{
    public RawDeflater(int level, boolean nowrap)
    {
        super(level, nowrap);
    }
}
