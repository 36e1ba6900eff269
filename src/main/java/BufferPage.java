/*
 * Holds one block of bytes read from a SeekableStream and the stream offsets of its first and last
 * bytes.
 */
import java.io.IOException;

public final class BufferPage {

   public int start;
   public int end;
   public int count;
   public byte[] data;

   public BufferPage(int size) {
      this.data = new byte[size];
   }

   public final void loadFrom(SeekableStream source) throws IOException {
      this.start = source.getPosition();
      this.count = source.read(this.data);
      // end is inclusive: 4096 bytes read at offset 8192 give end 12287, and a shorter read moves
      // end down.
      this.end = this.start + this.count - 1;
   }

   @Override
   public final String toString() {
      return TextUtils.concat5("[", String.valueOf(this.start), "..", String.valueOf(this.end), "]");
   }
}
