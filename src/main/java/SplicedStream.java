/*
 * Shows a base stream with one byte range [start, end) replaced by another stream's whole content,
 * without copying either. Each read maps its logical position to one of three regions: base before
 * start, the replacement from start to spliceEnd, and base again after that, offset by the length
 * change. Base may itself be a SplicedStream, so repeated edits form a chain that getRootStream
 * walks to the innermost stream, collect lists innermost first and computeOffset sums over. Until
 * splice is called, reads go straight to base.
 */
import java.io.IOException;
import java.util.Vector;

public final class SplicedStream extends SeekableStream
{
    private SeekableStream base;
    private int pos;
    private int markPos;
    private SeekableStream spliced;
    /**
     * spliceEnd is the logical position where the replacement ends, and spliceOffset is the
     * replacement's length, -1 while nothing is spliced.
     */
    private int spliceEnd;
    private int spliceOffset;
    private int start;
    private int end;
    /**
     * shift is the length change: the replacement length minus (end - start).
     */
    private int shift;

    public SplicedStream(SeekableStream inputstream)
    {
        base = inputstream;
        pos = 0;
        markPos = 0;
        clearState();
    }

    private void clearState()
    {
        spliced = null;
        System.gc();
        spliceEnd = -1;
        spliceOffset = -1;
        end = -1;
        start = -1;
        shift = 0;
    }

    // Replaces the range [i, j) of the base stream with the given stream; returns the change in length.
    public final int splice(SeekableStream inputstream, int i, int j)
        throws IOException
    {
        // A second call replaces the previous splice, so this object holds only one range.
        // Example: on a 100-byte base, 10 bytes replacing [20, 50) give spliceOffset 10, spliceEnd
        // 30, shift -20 and length 80.
        spliced = inputstream;
        start = i;
        end = j;
        spliceOffset = inputstream.getLength();
        spliceEnd = start + spliceOffset;
        shift = (spliceOffset - end) + start;
        return shift;
    }

    public final int splice(byte abyte0[], int i, int j)
        throws IOException
    {
        return splice(new MemoryInputStream(abyte0), i, j);
    }

    public final SeekableStream getRootStream()
    {
        SplicedStream stream;
        // Follows base links for as long as they are SplicedStreams.
        for(stream = this; stream.base instanceof SplicedStream; stream = (SplicedStream)stream.base);
        return stream.base;
    }

    @Override
    public final void seek(int i)
        throws IOException
    {
        if(i != pos)
        {
            if(i < 0)
                i = 0;
            else
            if(i > getLength())
                i = getLength();
            pos = i;
        }
    }

    public final void collect(Vector vector)
    {
        if(base instanceof SplicedStream)
            ((SplicedStream)base).collect(vector);
        vector.addElement(this);
    }

    @Override
    public final int available()
        throws IOException
    {
        return getLength() - pos;
    }

    @Override
    public final int getPosition()
    {
        return pos;
    }

    @Override
    public final int getLength()
        throws IOException
    {
        return base.getLength() + shift;
    }

    @Override
    public final void close()
    {
        // Drops only the splice, so reads afterwards go straight to base. Neither base nor the
        // replacement stream is closed.
        clearState();
    }

    public final int computeOffset()
        throws IOException
    {
        int i;
        // Adds the base chain's result to this level's own term. In the splice example, shift is
        // negative, so this level adds (100 - 50) + 10 = 60.
        if(base instanceof SplicedStream)
            i = ((SplicedStream)base).computeOffset();
        else
            i = 0;
        if(shift > 0)
            return i + (shift + (base.getLength() - end) + spliceOffset);
        if(shift < 0)
            return i + ((base.getLength() - end) + spliceOffset);
        else
            return i + spliceOffset;
    }

    public final SeekableStream getSpliced()
    {
        return spliced;
    }

    public final byte[] getSplicedBytes()
        throws IOException
    {
        byte abyte0[];
        // A MemoryInputStream gives its own array. Any other stream is read from 0 to its end into
        // a new one, which leaves its position at the end.
        if(spliced instanceof MemoryInputStream)
        {
            abyte0 = ((MemoryInputStream)spliced).getBuffer();
        } else
        {
            spliced.seek(0);
            abyte0 = (new MemoryInputStream(spliced, true, false)).getBuffer();
        }
        return abyte0;
    }

    public final int getStart()
    {
        return start;
    }

    public final int getEnd()
    {
        return end;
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
        if(spliceOffset < 0 || pos < start)
        {
            base.seek(pos);
            pos++;
            i = base.read();
        } else
        if(pos < spliceEnd)
        {
            spliced.seek(pos++ - start);
            i = spliced.read();
        } else
        {
            // In the splice example, logical 40 lies after spliceEnd 30 and reads base at 40 -
            // (-20) = 60.
            base.seek(pos - shift);
            pos++;
            i = base.read();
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
        int l = 0;
        if(spliceOffset < 0)
        {
            // With nothing spliced, logical and base positions are the same.
            base.seek(pos);
            l = base.read(abyte0, i, j);
            // At the end base returns -1, which must not move the position back.
            if(l > 0)
                pos += l;
        } else
        {
            int k = available();
            if(k <= 0)
                l = -1;
            else
            {
                if(j <= k)
                    k = j;
                // Each pass reads up to the next region border, with j reused as the count read.
                // Example: start 20, spliceEnd 30, pos 18 and 5 requested: base gives 2 bytes,
                // then the replacement gives 3 from its offset 0.
                for(; k > 0; k -= j)
                {
                    if(pos < start)
                    {
                        j = start - pos;
                        if(j > k)
                            j = k;
                        base.seek(pos);
                        j = base.read(abyte0, i, j);
                    } else
                    if(pos < spliceEnd)
                    {
                        j = spliceEnd - pos;
                        if(j > k)
                            j = k;
                        spliced.seek(pos - start);
                        j = spliced.read(abyte0, i, j);
                    } else
                    {
                        base.seek(pos - shift);
                        // Past the replacement, base holds the rest in one piece, so the whole
                        // remainder k is requested.
                        j = base.read(abyte0, i, k);
                    }
                    pos += j;
                    l += j;
                    i += j;
                }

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
        throws IOException
    {
        if(l > (long)available())
            l = available();
        pos += (int)l;
        return l;
    }
}
