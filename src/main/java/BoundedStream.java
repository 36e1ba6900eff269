/*
 * Presents a window of a shared SeekableStream as a stream of its own, from offset start up to
 * end, optionally followed by one extra zero byte. Each read seeks the source to this window's
 * position first, so several windows or other readers can share one source without disturbing each
 * other's offsets. pos is kept in source coordinates, and getPosition and getLength turn it into
 * window-relative values.
 */
import java.io.IOException;

public final class BoundedStream extends SeekableStream
{
    private SeekableStream source;
    private int start;
    private int end;
    private int pos;
    private int markPos;
    private int padding;

    /**
     * A negative i starts the window at 0, and a negative j runs it to the source's full length
     * rather than j bytes. Example: i 10, j 20 gives start 10, end 30; i 10, j -1 on a 100-byte
     * source gives end 100.
     */
    public BoundedStream(SeekableStream inputstream, int i, int j)
        throws IOException
    {
        source = inputstream;
        if(i >= 0)
            start = i;
        else
            start = 0;
        if(j >= 0)
            end = start + j;
        else
            end = inputstream.getLength();
        pos = start;
        markPos = pos;
        padding = 0;
    }

    // Appends one zero byte after the end of the range.
    public final void enablePadding()
    {
        padding = 1;
    }

    @Override
    public final void seek(int i)
    {
        // The target is compared with and clamped to start and end as absolute source offsets.
        if(i != pos)
        {
            if(i < start)
                i = start;
            else
            if(i > end)
                i = end;
            pos = i;
        }
    }

    @Override
    public final int available()
    {
        return end - pos;
    }

    @Override
    public final int getPosition()
    {
        return pos - start;
    }

    @Override
    public final int getLength()
    {
        return end - start;
    }

    @Override
    public final void close()
    {
    }

    @Override
    public final void mark(int i)
    {
        markPos = pos;
    }

    @Override
    public final int read()
        throws IOException
    {
        int i;
        if(pos >= end)
        {
            // The pad byte is given out once, because padding drops to 0 here and neither seek nor
            // reset restores it.
            if(padding > 0)
            {
                padding--;
                i = 0;
            } else
            {
                i = -1;
            }
        } else
        {
            source.seek(pos++);
            i = source.read();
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
        // Reads no further than the window, then counts the pad byte in. Example: 3 bytes left,
        // padding 1, j 8: the source gives 3, abyte0[i + 3] is set to 0, and 4 is returned.
        int k = available();
        int l;
        if(k + padding <= 0)
        {
            l = -1;
        } else
        {
            if(j <= k)
                k = j;
            source.seek(pos);
            // When only the pad byte is left, k is 0 and the source is not read, so l starts at 0
            // and the pad alone is returned. With j 0, nothing is stored and 0 is returned.
            l = k > 0 ? source.read(abyte0, i, k) : 0;
            if(l > 0)
                pos += l;
            // A source that ends (-1) inside the window leaves the position, and the pad byte
            // follows there.
            if((pos >= end || l < 0) && l < j && padding > 0)
            {
                padding--;
                if(l < 0)
                    l = 0;
                abyte0[i + l++] = 0;
            }
        }
        return l;
    }

    @Override
    public final void reset()
    {
        pos = markPos;
    }

    @Override
    public final long skip(long l)
    {
        // Clamps to the bytes left in the window, and the pad byte is not counted.
        if(l > (long)available())
            l = available();
        pos += (int)l;
        return l;
    }
}
