/*
 * Gives DataInput-style random access over a SeekableStream by caching it in 4096-byte BufferPage
 * blocks. Every read tracks a logical position; when it leaves the current page, fillBuffer finds
 * a cached page covering it or loads a new one, placing it to stop just short of the next cached
 * page or to end at the stream's end. Pages stay sorted by start offset, and when allocation fails
 * an existing page at one end is reloaded instead. seek, reset and skip move position, and seek
 * and reset mark the buffer stale so the next read goes back through fillBuffer.
 */
import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public final class PagedDataInput extends SeekableStream implements DataInput {

   /**
    * Size of each page, and also how far below the next cached page a new page may start.
    */
   private int pageSize = 4096;
   private byte[] buffer;
   /**
    * bufferPos indexes buffer and equals position minus the page's start; bufferLength is the
    * page's byte count, and -1 in both marks the buffer stale.
    */
   private int bufferPos;
   private int bufferLength;
   private SeekableStream source;
   private int position = 0;
   private int markPosition = 0;
   /**
    * BufferPage objects sorted by start; every lookup walks it from the front.
    */
   private Vector pages;
   private int length;

   public PagedDataInput(SeekableStream source) throws IOException {
      this(source, -1);
   }

   private PagedDataInput(SeekableStream source, int unused) throws IOException {
      this.source = source;
      this.length = this.source.getLength();
      this.source.mark(this.length + 256);
      this.pages = new Vector();
      // The first page is loaded immediately, for position 0.
      this.fillBuffer();
   }

   // Pages are kept sorted by start offset; when memory runs out, a page at the far end is reused.
   private boolean fillBuffer() throws IOException {
      BufferPage page = null;

      for(int index = 0; index < this.pages.size(); ++index) {
         BufferPage candidate = (BufferPage)this.pages.elementAt(index);
         // end is inclusive, so a page covers start through end.
         if(this.position >= candidate.start && this.position <= candidate.end) {
            page = candidate;
            break;
         }
      }

      if(page == null) {
         boolean seeked = false;
         for(int index = 0; index < this.pages.size(); ++index) {
            BufferPage next = (BufferPage)this.pages.elementAt(index);
            // Only the first page starting after position is considered; the loop stops there
            // either way.
            if(next.start > this.position) {
               // If that page starts within pageSize of position, the new page is loaded to end
               // right before it: a page at 8192 and position 5000 load 4096..8191.
               if(next.start - this.pageSize <= this.position) {
                  this.source.seek(next.start - this.pageSize);
                  seeked = true;
                  break;
               }
               break;
            }
         }

         if(!seeked) {
            // Near the end, the page is placed to end at length: length 10000 and position 9000
            // load 5904..9999, giving bufferPos 3096.
            if(this.position > this.length - this.pageSize) {
               this.source.seek(this.length - this.pageSize);
            } else {
               this.source.seek(this.position);
            }
         }

         try {
            page = new BufferPage(this.pageSize);
            page.loadFrom(this.source);
         } catch (OutOfMemoryError e) {
            // With no page to reuse, the error surfaces as a RuntimeException.
            if(this.pages.size() <= 0) {
               throw new RuntimeException("Consider this as \"OutOfMemoryError\"");
            }

            int reuseIndex;
            // A position before the first page reuses the last page, any other the first; it is
            // refilled from the already positioned source and removed so the insert below puts it
            // back in order.
            if(this.position < ((BufferPage)this.pages.elementAt(0)).start) {
               reuseIndex = this.pages.size() - 1;
            } else {
               reuseIndex = 0;
            }

            page = (BufferPage)this.pages.elementAt(reuseIndex);
            page.loadFrom(this.source);
            this.pages.removeElementAt(reuseIndex);
         }

         boolean inserted = false;

         // Inserted before the first page that starts later, keeping the list sorted; an equal
         // start goes after the existing page.
         for(int index = 0; index < this.pages.size(); ++index) {
            BufferPage other = (BufferPage)this.pages.elementAt(index);
            if(other.start > page.start) {
               this.pages.insertElementAt(page, index);
               inserted = true;
               break;
            }
         }

         if(!inserted) {
            this.pages.addElement(page);
         }
      }

      this.buffer = page.data;
      this.bufferLength = page.count;
      this.bufferPos = this.position - page.start;
      // False when the page holds no bytes, which stops the bulk read.
      return this.bufferLength > 0;
   }

   @Override
   public final void seek(int newPosition) {
      // Targets outside 0..length are clamped to the nearest bound.
      if(newPosition < 0) {
         this.position = 0;
      } else if(newPosition > this.length) {
         this.position = this.length;
      } else {
         this.position = newPosition;
      }

      // -1 in both makes bufferPos >= bufferLength true, forcing fillBuffer on the next read.
      this.bufferLength = -1;
      this.bufferPos = -1;
   }

   @Override
   public final int available() {
      return this.length - this.position;
   }

   @Override
   public final int getPosition() {
      return this.position;
   }

   @Override
   public final int getLength() {
      return this.length;
   }

   @Override
   public final void close() throws IOException {
      this.source.close();
   }

   @Override
   public final void mark(int readLimit) {
      // Records only the position; readLimit is ignored.
      this.markPosition = this.position;
   }

   @Override
   public final int read() throws IOException {
      // At or past length, -1 is returned without touching the pages.
      if (this.position >= this.length) {
    	  return -1;
      } else {
         if (this.bufferPos >= this.bufferLength) {
            this.fillBuffer();
         }

         ++position;
         return buffer[this.bufferPos++] & 255;
      }
   }

   @Override
   public final int read(byte[] target) throws IOException {
      return this.read(target, 0, target.length);
   }

   @Override
   public final int read(byte[] target, int offset, int count) throws IOException {
	  // The request is capped by available(): with 100 bytes left, a count of 4096 copies at most
	  // 100; with nothing left the result is -1, even for count 0.
	  int bytesRead=available();
      if (bytesRead <= 0) {
         return -1;
      } else {
    	 if (count <= bytesRead)
    	  bytesRead=count;
         int remaining = bytesRead;
         int chunk;
         for(; remaining > 0; remaining -= chunk) {
            // Refills whenever the current page is used up, so one call can copy across any number
            // of pages.
            if (this.bufferPos >= this.bufferLength && !this.fillBuffer()) {
               break;
            }

            chunk = Browser.minInt(remaining, this.bufferLength - this.bufferPos);
            System.arraycopy(this.buffer, this.bufferPos, target, offset, chunk);
            this.bufferPos += chunk;
            this.position += chunk;
            offset += chunk;
         }
         // Bytes actually copied, fewer than requested only if a page came back empty.
         return bytesRead - remaining;
      }
   }

   @Override
   public final boolean readBoolean() throws IOException {
      int value = this.read();
      if(value == -1) {
         throw new IOException("EOF");
      } else {
         return value != 0;
      }
   }

   @Override
   public final byte readByte() throws IOException {
      int value = this.read();
      if(value == -1) {
         throw new IOException("EOF");
      } else {
         return (byte)value;
      }
   }

   @Override
   public final char readChar() throws IOException {
      // High byte first, as DataInput requires; readShort, readInt and readLong use the same
      // big-endian order.
      return (char)(this.readUnsignedByte() << 8 | this.readUnsignedByte());
   }

   @Override
   public final void readFully(byte[] target) throws IOException {
      // A short read becomes an IOException instead of partial data.
      if(this.read(target) < target.length) {
         throw new IOException("EOF");
      }
   }

   @Override
   public final void readFully(byte[] target, int offset, int count) throws IOException {
      if(this.read(target, offset, count) < count) {
         throw new IOException("EOF");
      }
   }

   @Override
   public final int readInt() throws IOException {
      return this.readUnsignedByte() << 24 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
   }

   @Override
   public final long readLong() throws IOException {
      return (long)this.readUnsignedByte() << 56 | (long)this.readUnsignedByte() << 48 | (long)this.readUnsignedByte() << 40 | (long)this.readUnsignedByte() << 32 | (long)this.readUnsignedByte() << 24 | (long)this.readUnsignedByte() << 16 | (long)this.readUnsignedByte() << 8 | (long)this.readUnsignedByte();
   }

   @Override
   public final float readFloat() throws IOException {
      return Float.intBitsToFloat(this.readInt());
   }

   @Override
   public final double readDouble() throws IOException {
      return Double.longBitsToDouble(this.readLong());
   }

   /**
    * Bytes up to "\n", "\r" or "\r\n" as Latin-1 chars, as DataInput defines; null at the end of
    * the data.
    */
   @Override
   public final String readLine() throws IOException {
      StringBuffer line = new StringBuffer();
      int value = this.read();
      if(value == -1) {
         return null;
      }
      while(value != -1 && value != '\n') {
         if(value == '\r') {
            // A "\n" right after is part of the line end; any other byte is put back.
            value = this.read();
            if(value != '\n' && value != -1) {
               this.seek(this.position - 1);
            }
            break;
         }
         line.append((char)value);
         value = this.read();
      }
      return line.toString();
   }

   @Override
   public final short readShort() throws IOException {
      return (short)(this.readUnsignedByte() << 8 | this.readUnsignedByte());
   }

   @Override
   public final String readUTF() throws IOException {
      // A two-byte unsigned length, then that many bytes decoded through the platform's UTF-8
      // charset.
      byte[] bytes = new byte[this.readUnsignedShort()];
      this.readFully(bytes);
      return new String(bytes, 0, bytes.length, "UTF-8");
   }

   @Override
   public final int readUnsignedByte() throws IOException {
      // Goes through readByte, so end of data throws IOException("EOF") instead of returning -1;
      // the multi-byte readers inherit this.
      return this.readByte() & 255;
   }

   @Override
   public final int readUnsignedShort() throws IOException {
      return this.readShort() & '\uffff';
   }

   @Override
   public final void reset() {
      // markPosition starts at 0, so reset without a prior mark returns to the start; the buffer
      // is invalidated as in seek.
      this.position = this.markPosition;
      this.bufferLength = -1;
      this.bufferPos = -1;
   }

   @Override
   public final long skip(long count) {
      // Skips at most available() bytes.
      if(count > (long)this.available()) {
         count = (long)this.available();
      }

      // bufferPos moves with position: if it stays below bufferLength the next read continues in
      // the current page, otherwise fillBuffer reloads for the new position.
      this.bufferPos += count;
      this.position += count;
      return count;
   }

   @Override
   public final int skipBytes(int count) {
      return (int)this.skip((long)count);
   }
}
