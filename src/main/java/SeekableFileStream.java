/*
 * Gives seek and mark/reset over a FileConnection2 whose input stream only reads forward. Moving
 * forward skips bytes. Moving back rewinds the stream, through a mark at byte 0 when the stream
 * supports one or else by reopening it, and then skips from the start. Length and available come
 * from the connection's file size, with the position tracked here, and after close every checked
 * method throws IOException.
 */
import java.io.IOException;
import java.io.InputStream;

public final class SeekableFileStream extends SeekableStream
{
    private boolean resettable;
    private int position;
    private int markPosition;
    private FileConnection2 connection;
    private InputStream stream;

    public SeekableFileStream(FileConnection2 fileconnection)
        throws IOException
    {
        // close with null fields only clears them, and the constructor then needs a non-null
        // connection or checkOpen throws.
        connection = null;
        stream = null;
        close();
        connection = fileconnection;
        checkOpen();
        int i = position;
        position = 0;
        stream = connection.openInputStream();
        if(resettable = stream.markSupported())
            stream.mark(available() + 256);
        // position was 0, so i is 0 and this seek does nothing.
        seek(i);
        position = 0;
        markPosition = 0;
    }

    private void checkOpen()
        throws IOException
    {
        if(connection == null)
            throw new IOException("Stream is closed");
        else
            return;
    }

    private void checkReady()
        throws IOException
    {
        checkOpen();
        if(stream == null)
            throw new IOException("Stream is paused");
        else
            return;
    }

    public final FileConnection2 getConnection()
    {
        return connection;
    }

    @Override
    public final void seek(int i)
        throws IOException
    {
        checkReady();
        if(i != position)
        {
            if(i < 0)
                i = 0;
            else
            if(i > getLength())
                i = getLength();
            if(i < position)
            {
                // Going backwards: rewind to the start and skip forward again.
                if(resettable)
                {
                    // Example: at 500, seek(100) rewinds to byte 0 and skips 100, while at 100,
                    // seek(300) just skips 200. skipFully throws EOFException if the data ends
                    // first.
                    stream.reset();
                } else
                {
                    stream.close();
                    stream = connection.openInputStream();
                }
                FileManager.skipFully(stream, i);
            } else
            {
                FileManager.skipFully(stream, i - position);
            }
            position = i;
        }
    }

    @Override
    public final int available()
        throws IOException
    {
        checkReady();
        // Recomputed from fileSize on every call, so a file that grows or shrinks changes the
        // result.
        return (int)(connection.fileSize() - (long)position);
    }

    @Override
    public final int getPosition()
    {
        return position;
    }

    @Override
    public final int getLength()
        throws IOException
    {
        checkReady();
        return (int)connection.fileSize();
    }

    @Override
    public final void close()
        throws IOException
    {
        if(stream != null)
        {
            stream.close();
            stream = null;
        }
        connection = null;
    }

    @Override
    public final void mark(int i)
    {
        // The read limit is ignored: mark only records the position, and reset seeks back to it,
        // rewinding if needed.
        markPosition = position;
    }

    @Override
    public final int read()
        throws IOException
    {
        int i;
        checkReady();
        if(available() <= 0)
        {
            i = -1;
        } else
        {
            position++;
            i = stream.read();
        }
        return i;
    }

    @Override
    public final int read(byte abyte0[])
        throws IOException
    {
        return read(abyte0, 0, abyte0.length);
    }

    @Override
    public final int read(byte abyte0[], int i, int j)
        throws IOException
    {
        checkReady();
        int k = available();
        if(k <= 0)
        {
            k = -1;
        } else
        {
            if(j <= k)
                k = j;
            k = stream.read(abyte0, i, k);
            position += k;
        }
        return k;
    }

    @Override
    public final void reset()
        throws IOException
    {
        checkReady();
        seek(markPosition);
    }

    @Override
    public final long skip(long l)
        throws IOException
    {
        checkReady();
        if(l > (long)available())
            l = available();
        // Clamped first, so skipFully is asked only for bytes within the file size.
        FileManager.skipFully(stream, l);
        position += (int)l;
        return l;
    }
}
