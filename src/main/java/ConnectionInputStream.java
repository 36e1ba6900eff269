import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a MemoryFileConnection: its buffer, or after a spill the temporary file that replaced it
 * (through fallbackInput). mark and reset are supported, so SeekableFileStream can rewind.
 * Closing detaches it from the connection, like BufferOutputStream.
 */
final class ConnectionInputStream extends InputStream
{
    private final MemoryFileConnection target;
    private int position;
    private int markPosition;

    ConnectionInputStream(MemoryFileConnection file)
    {
        target = file;
    }

    // After a spill the file stream is opened at the current position.
    private InputStream fallback()
        throws IOException
    {
        if(target.fallbackInput == null)
        {
            target.fallbackInput = target.wrapped.openInputStream();
            FileManager.skipFully(target.fallbackInput, position);
        }
        return target.fallbackInput;
    }

    @Override
    public final int available()
        throws IOException
    {
        return (int)(target.fileSize() - position);
    }

    @Override
    public final int read()
        throws IOException
    {
        int i;
        if(target.buffer == null)
        {
            i = fallback().read();
        } else
        {
            i = position < target.size ? target.buffer[position] & 0xff : -1;
        }
        if(i >= 0)
            position++;
        return i;
    }

    @Override
    public final int read(byte abyte0[], int i, int j)
        throws IOException
    {
        int k;
        if(target.buffer == null)
        {
            k = fallback().read(abyte0, i, j);
        } else
        {
            k = target.size - position;
            if(k <= 0)
                return j == 0 ? 0 : -1;
            if(j < k)
                k = j;
            System.arraycopy(target.buffer, position, abyte0, i, k);
        }
        if(k > 0)
            position += k;
        return k;
    }

    @Override
    public final long skip(long l)
        throws IOException
    {
        long n = available();
        if(l > n)
            l = n;
        if(l <= 0)
            return 0;
        if(target.buffer == null)
            FileManager.skipFully(fallback(), l);
        position += (int)l;
        return l;
    }

    @Override
    public final boolean markSupported()
    {
        return true;
    }

    @Override
    public final void mark(int i)
    {
        markPosition = position;
    }

    @Override
    public final void reset()
        throws IOException
    {
        // The file stream is reopened at the mark on the next read.
        if(target.fallbackInput != null)
        {
            target.fallbackInput.close();
            target.fallbackInput = null;
        }
        position = markPosition;
    }

    @Override
    public final void close()
        throws IOException
    {
        if(target.fallbackInput != null)
        {
            target.fallbackInput.close();
            target.fallbackInput = null;
        }
        target.inputStream = null;
    }
}
