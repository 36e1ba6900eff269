/*
 * Reads text lines from a wrapped Reader through its own 8192-char buffer. readLine scans the
 * buffer for '\n' or '\r', refilling through fill as needed and joining pieces in a StringBuffer
 * when a line spans several fills. A '\r' sets skipLF, so a '\n' right after it is swallowed at
 * the start of the next call. Only line reading is supported, and close releases both the reader
 * and the buffer.
 */
import java.io.IOException;
import java.io.Reader;

public final class LineReader extends Reader {

  private Reader reader;
  /**
   * buf holds chars already read; nextChar indexes the next unread one and nChars is one past the
   * last valid one.
   */
  private char[] buf;
  private int nChars;
  private int nextChar;

  private static int defaultBufferSize = 8192;
  private static int defaultLineSize = 80;
  private int markLimit = -1;
  private int markOffset = 0;
  /**
   * Set after a line ended in '\r', so a '\n' that starts the next call counts as part of that
   * line end.
   */
  private boolean skipLF = false;

  public LineReader(Reader in) {
    this(in, defaultBufferSize);
  }

  private LineReader(Reader in, int size) {
    // Reader(Object) makes the wrapped reader the lock that readLine and close synchronize on.
    super(in);
    if (size <= 0) {
      throw new IllegalArgumentException("Buffer size <= 0");
    } else {
      this.reader = in;
      this.buf = new char[size];
      this.nChars = 0;
      this.nextChar = 0;
    }
  }

  private String readLineInternal(boolean ignoreLF) throws IOException {
    String line;
    synchronized(this.lock) {
      if (this.reader == null) {
        throw new IOException("Stream closed");
      }

      // Only the first char looked at in this call may be a '\n' to skip; omitLF is cleared once
      // any text is taken.
      boolean omitLF = this.skipLF;
      StringBuffer lineBuffer = null;

      while(true) {
          if (this.nextChar >= this.nChars) {
              this.fill();
          }

          if (this.nextChar >= this.nChars) {
              // At end of input, text gathered since the last line end is returned, and with none,
              // null signals the end; "ab\r\ncd" yields "ab", "cd", then null.
              line = lineBuffer != null && lineBuffer.length() > 0 ? lineBuffer.toString() : null;
              break;
          }

          if (omitLF && this.buf[this.nextChar] == '\n') {
              ++this.nextChar;
          }

          this.skipLF = false;
          boolean eol = false;
          int index = this.nextChar;

          char ch;
          for(ch = 0; index < this.nChars; ++index) {
              ch = this.buf[index];
              if (ch == '\n' || ch == '\r') {
                  eol = true;
                  break;
              }
          }

          int start = this.nextChar;
          this.nextChar = index;
          if (eol) {
              if (lineBuffer == null) {
                  // The whole line lies within the buffer, so it is built straight from buf
                  // without a StringBuffer.
                  line = new String(this.buf, start, index - start);
              } else {
                    lineBuffer.append(this.buf, start, index - start);
                  line = lineBuffer.toString();
              }

            // Steps past the terminator, which is left out of the returned line.
            ++this.nextChar;
            if (ch == '\r') {
              this.skipLF = true;
            }
            break;
          }

          // No terminator before the buffer end: the piece is saved and the loop refills.
          if (lineBuffer == null) {
              lineBuffer = new StringBuffer(defaultLineSize);
          }

          lineBuffer.append(this.buf, start, index - start);
          omitLF = false;
      }
    }

    return line;
  }

  private void fill() throws IOException {
    int dst;
    if (this.markLimit < 0) {
      dst = 0;
    } else {
      dst = this.nextChar - this.markLimit;
      if (dst >= 0) {
        this.markLimit = -2;
        this.markOffset = 0;
        dst = 0;
      } else {
        if (this.buf.length >= 0) {
            System.arraycopy(this.buf, this.markLimit, this.buf, 0, dst);
          this.markLimit = 0;
        } else {
          char[] newBuffer = new char[0];
          System.arraycopy(this.buf, this.markLimit, newBuffer, 0, dst);
          this.buf = newBuffer;
          this.markLimit = 0;
        }

        this.nChars = dst;
        this.nextChar = dst;
      }
    }

    int read;
    do {
      // Repeats while the reader returns 0 chars; on -1, nChars and nextChar stay equal, so
      // readLine sees end of input.
      read = this.reader.read(this.buf, dst, this.buf.length - dst);
    } while(read == 0);

    if (read > 0) {
      this.nChars = read + dst;
      this.nextChar = dst;
    }
  }

  public final String readLine() throws IOException {
    return this.readLineInternal(false);
  }

  // Not supported: reads nothing and always returns 0.
  @Override
  public final int read(char[] target, int offset, int count) {
    return 0;
  }

  @Override
  public final void close() throws IOException {
    // Closing twice does nothing; after close, readLine throws "Stream closed".
    synchronized(this.lock) {
      if (this.reader != null) {
        this.reader.close();
        this.reader = null;
        this.buf = null;
      }
    }
  }
}
