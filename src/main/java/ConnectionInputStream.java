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
        int b;
        if(target.buffer == null)
        {
            b = fallback().read();
        } else
        {
            b = position < target.size ? target.buffer[position] & 0xff : -1;
        }
        if(b >= 0)
            position++;
        return b;
    }

    @Override
    public final int read(byte buffer[], int offset, int length)
        throws IOException
    {
        int n;
        if(target.buffer == null)
        {
            n = fallback().read(buffer, offset, length);
        } else
        {
            n = target.size - position;
            if(n <= 0)
                return length == 0 ? 0 : -1;
            if(length < n)
                n = length;
            System.arraycopy(target.buffer, position, buffer, offset, n);
        }
        if(n > 0)
            position += n;
        return n;
    }

    @Override
    public final long skip(long count)
        throws IOException
    {
        long n = available();
        if(count > n)
            count = n;
        if(count <= 0)
            return 0;
        if(target.buffer == null)
            FileManager.skipFully(fallback(), count);
        position += (int)count;
        return count;
    }

    @Override
    public final boolean markSupported()
    {
        return true;
    }

    @Override
    public final void mark(int readLimit)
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
