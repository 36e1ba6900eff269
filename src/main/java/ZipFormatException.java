import java.io.IOException;

/**
 * A damaged or unknown zip structure. It is an IOException, so ZipArchive's catch of IOException
 * starts the local-header repair for it too.
 */
public final class ZipFormatException extends IOException
{
    public ZipFormatException(String message)
    {
        super(message);
    }
}
