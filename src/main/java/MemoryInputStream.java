/*
 * Keeps a stream's whole content in one byte array and serves reads, seeks, mark and reset from
 * it, with the position clamped to the array bounds. One constructor drains an InputStream into
 * the array, and the other uses a given array as it is. SplicedStream uses this class to splice a
 * byte array and to load a spliced stream into memory.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MemoryInputStream extends SeekableStream
{
    private byte data[];
    private int position;
    private int markPosition;
    private int length;
    private InputStream source;

    public MemoryInputStream(InputStream inputstream, boolean flag, boolean flag1)
        throws IOException
    {
        source = null;
        data = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = new byte[8192];
        try
        {
            // Reads in 8 KiB chunks until read returns 0 or -1. Running out of memory here is
            // reported as an IOException, so callers handle it as a read failure.
            for(int i = 0; (i = inputstream.read(abyte0)) > 0;)
                bytearrayoutputstream.write(abyte0, 0, i);

            System.gc();
            data = bytearrayoutputstream.toByteArray();
            length = data.length;
            bytearrayoutputstream.close();
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            bytearrayoutputstream.close();
            throw new IOException("Consider this as \"OutOfMemoryError\"");
        }
        position = 0;
        markPosition = 0;
    }

    public MemoryInputStream(byte abyte0[])
    {
        source = null;
        // The array is used without copying, so later changes to it show through this stream.
        data = abyte0;
        position = 0;
        length = abyte0.length;
        markPosition = 0;
    }

    // Pulls bytes from the source until index i is buffered.
    private void fill(int i)
        throws IOException
    {
        if(source != null)
        {
            for(; length <= i; length++)
                data[length] = (byte)source.read();

        }
    }

    @Override
    public final void seek(int i)
    {
        if(i != position)
        {
            if(i < 0)
                position = 0;
            else
            if(i > data.length)
                position = data.length;
            else
                position = i;
        }
    }

    public final byte[] getBuffer()
    {
        // Returns the internal array itself, not a copy.
        return data;
    }

    @Override
    public final int available()
    {
        return data.length - position;
    }

    @Override
    public final int getPosition()
    {
        return position;
    }

    @Override
    public final int getLength()
    {
        return data.length;
    }

    @Override
    public final void close()
        throws IOException
    {
        if(source != null)
        {
            source.close();
            source = null;
        }
        // Drops the array for the garbage collector, and the stream cannot be read after this.
        data = null;
        System.gc();
    }

    @Override
    public final void mark(int i)
    {
        markPosition = position;
    }

    @Override
    public final int read()
        throws IOException
    {
        int i;
        if(position >= data.length)
        {
            i = -1;
        } else
        {
            fill(position);
            // Masking gives 0..255, so -1 only signals the end.
            i = data[position++] & 0xff;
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
        // Returns -1 when nothing is left, otherwise copies min(j, available). Example: with 10
        // left, j 4 copies 4, and j 0 copies nothing and returns 0.
        int k = available();
        if(k <= 0)
        {
            k = -1;
        } else
        {
            if(j <= k)
                k = j;
            fill(position + k - 1);
            System.arraycopy(data, position, abyte0, i, k);
            position += k;
        }
        return k;
    }

    @Override
    public final void reset()
    {
        position = markPosition;
    }

    @Override
    public final long skip(long l)
    {
        // Clamps to the bytes left, so skipping never passes the end.
        if(l > (long)available())
            l = available();
        position += (int)l;
        return l;
    }
}
