/*
 * Writes into a MemoryFileConnection's in-memory buffer from a start offset, growing the array as
 * needed and raising target.size to the highest offset written. When growth fails, the buffer is
 * copied to a new temporary file named through FileManager. Every later write, flush and close
 * then goes to an output stream on that file, kept in target.fallbackOutput. All this state lives
 * on the target, so it is shared with anything else holding that connection, and close releases
 * the file stream and clears target.outputStream.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class BufferOutputStream extends OutputStream
{
    private final MemoryFileConnection target;
    private int offset;

    public BufferOutputStream(MemoryFileConnection file)
        throws IOException
    {
        this(file, 0);
    }

    public BufferOutputStream(MemoryFileConnection file, int offset)
        throws IOException
    {
        this.target = file;
        // With no buffer, writes go straight to the wrapped connection from offset, and this path
        // needs target.wrapped to be set.
        if(file.buffer == null && file.fallbackOutput == null)
            file.fallbackOutput = file.wrapped.openOutputStreamAt(offset);
        this.offset = offset;
    }

    // Moves the in-memory buffer into a temporary file and continues writing there.
    private void spill()
        throws IOException
    {
        if(target.wrapped == null)
        {
            // Runs once per target: when wrapped is already set, only a new stream at the current
            // offset is opened.
            target.wrapped = (FileConnection2)FileManager.openPath(null, FileManager.newTempPath(target.name, false));
            target.wrapped.create();
            OutputStream outputstream = target.wrapped.openOutputStream();
            // Only the first size bytes hold data, and the rest of the array is spare capacity.
            outputstream.write(target.buffer, 0, target.size);
            outputstream.close();
            target.buffer = null;
            System.gc();
        }
        target.fallbackOutput = target.wrapped.openOutputStreamAt(offset);
    }

    private void ensureCapacity(int needed)
    {
        if(offset + needed > target.buffer.length)
        {
            // Grows by growth when it is positive, else doubles, and always reaches at least
            // offset + needed. Example: length 1024, offset 1000, needed 100 gives 2048 with
            // growth 0 and 1280 with growth 256.
            int newLength = target.buffer.length + (target.growth > 0 ? target.growth : target.buffer.length);
            if(offset + needed > newLength)
                newLength = offset + needed;
            try
            {
                byte abyte1[] = new byte[newLength];
                System.arraycopy(target.buffer, 0, abyte1, 0, offset);
                target.buffer = abyte1;
            }
            catch(OutOfMemoryError error)
            {
                // Turning the error into a RuntimeException lets write catch it and spill to a
                // file instead.
                throw new RuntimeException((new StringBuffer()).append("Failed to expand buffer from ").append(target.buffer.length).append(" to ").append(newLength).toString());
            }
        }
    }

    @Override
    public final void close()
        throws IOException
    {
        if(target.fallbackOutput != null)
        {
            target.fallbackOutput.close();
            target.fallbackOutput = null;
        }
        target.outputStream = null;
    }

    @Override
    public final void flush()
        throws IOException
    {
        if(target.fallbackOutput != null)
            target.fallbackOutput.flush();
    }

    @Override
    public final void write(int i)
        throws IOException
    {
        do
        {
            if(target.fallbackOutput != null)
            {
                target.fallbackOutput.write(i);
                return;
            }
            try
            {
                ensureCapacity(1);
                target.buffer[offset++] = (byte)i;
                if(offset > target.size)
                    target.size = offset;
                return;
            }
            catch(RuntimeException exception) { }
            spill();
        } while(true);
    }

    @Override
    public final void write(byte abyte0[])
        throws IOException
    {
        write(abyte0, 0, abyte0.length);
    }

    @Override
    public final void write(byte abyte0[], int i, int j)
        throws IOException
    {
        do
        {
            if(target.fallbackOutput != null)
            {
                target.fallbackOutput.write(abyte0, i, j);
                return;
            }
            try
            {
                ensureCapacity(j);
                System.arraycopy(abyte0, i, target.buffer, offset, j);
                offset += j;
                if(offset > target.size)
                    target.size = offset;
                return;
            }
            catch(RuntimeException exception) { }
            spill();
        } while(true);
    }
}
