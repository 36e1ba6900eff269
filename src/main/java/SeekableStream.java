/*
 * Adds absolute seek, position and length to InputStream, and declares mark/reset always
 * supported, with each subclass keeping its own position fields. search builds a scan for a byte
 * pattern on those primitives alone, so it works on any subclass.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream
{
    public SeekableStream()
    {
    }

    public abstract void seek(int i)
        throws IOException;

    public abstract int getPosition();

    public abstract int getLength()
        throws IOException;

    // Scans forward for the four-byte pattern in abyte0, starting at k (if non-negative)
    // and stopping at l (if non-negative), reporting progress to refreshable.
    public final int search(byte abyte0[], int i, int j, int k, int l, ProgressListener refreshable)
        throws IOException
    {
        // The start position is saved so the scan can seek back when it ends.
        int i1 = getPosition();
        if(k >= 0)
            seek(k);
        k = 0;
        // Progress advances every j1 bytes, about 1% of what is left. With fewer than 100 bytes
        // left, j1 is 0 and no advance is reported.
        int j1 = available() / 100;
        if(refreshable != null)
        {
            refreshable.showMessage(Browser.text(581), TextUtils.concat3("searching ", new String(abyte0, 0, 4), " ..."));
            refreshable.setIndeterminate(false);
            refreshable.setProgress(getPosition());
            refreshable.setTotal((long)(getPosition() + available()));
            refreshable.refresh();
            if(refreshable.isCancelled())
                return -1;
        }
        int k1 = -1;
        int i2 = 0;
        do
        {
            if(available() <= 0)
                break;
            byte byte0 = (byte)read();
            // k counts matched bytes and k1 holds the candidate's start. Example: pattern ABCD
            // over xABABCD read from 0: the second A fails against C but matches the first byte,
            // so k1 becomes 3 and k becomes 1. B, C and D follow, and 3 is returned.
            if(byte0 == abyte0[k])
            {
                if(k1 < 0)
                    k1 = getPosition() - 1;
                k++;
                if(k >= 4)
                    break;
            } else
            if(byte0 == abyte0[0])
            {
                k1 = getPosition() - 1;
                k = 1;
            } else
            {
                k = 0;
                k1 = -1;
            }
            // l is an absolute position checked after each byte, so a match that is found ends
            // before position l.
            if(l >= 0 && getPosition() >= l)
                break;
            if(refreshable == null)
                continue;
            if(++i2 == j1)
            {
                refreshable.advance(i2);
                i2 = 0;
                refreshable.refresh();
            }
            if(refreshable.isCancelled())
                return -1;
        } while(true);
        seek(i1);
        return k >= 4 ? k1 : -1;
    }

    @Override
    public final boolean markSupported()
    {
        return true;
    }
}
