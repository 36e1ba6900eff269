/*
 * Wraps a Generic Connection Framework connection so it can be used as a FileConnection2. Whether
 * reading, writing and file size work is decided by which framework interfaces the wrapped
 * connection implements. A folder listing is the text read from the connection's input stream,
 * split into trimmed, non-empty lines. Calls the framework cannot serve either throw an
 * IOException from unsupported() or do nothing and return a fixed answer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Adapter for handsets whose file access is the plain Generic Connection Framework (build 1): a
 * file is read and written through the connection's streams, and reading a folder gives its
 * listing, one name a line, folders ending in '/'. What the framework cannot tell is answered
 * plainly (the connection exists, is no folder, has no name), and what it cannot do throws.
 */
public final class ListingFileConnection implements FileConnection2 {

   /**
    * Every stream, the size and close go to this connection; its type decides which of them work.
    */
   private Connection connection;

   public ListingFileConnection(Connection connection) {
      this.connection = connection;
   }

   /** The roots, from the listing of "file:///". */
   public static Enumeration listRoots() {
      return new ArrayEnumeration(rootNames());
   }

   public static String[] rootNames() {
      try {
         return FileManager.toStringArray(readListing(Connector.openInputStream("file:///")));
      } catch (IOException e) {
         return new String[0];
      }
   }

   /**
    * The whole stream is decoded with the platform's default charset before splitting on '\n';
    * trim also strips the '\r' of CRLF lines, so "a/\r\nb.txt\n\n" gives "a/" and "b.txt". The
    * stream is closed even when reading fails.
    */
   private static Enumeration readListing(InputStream in) throws IOException {
      Vector names = new Vector();
      try {
         String[] lines = TextUtils.splitOn(new String(FileManager.readFully(in)), 0, '\n');
         for(int i = 0; lines != null && i < lines.length; i++) {
            String name = lines[i].trim();
            if(name.length() > 0) {
               names.addElement(name);
            }
         }
      } finally {
         in.close();
      }
      return names.elements();
   }

   /**
    * A new exception on each call, which the caller throws.
    */
   private static IOException unsupported() {
      return new IOException("Not supported");
   }

   public final long availableSize() {
      return -1L;
   }

   public final long directorySize(boolean includeSubDirs) throws IOException {
      throw unsupported();
   }

   /**
    * A plain stream writes only from the start, so offset 0 is allowed and any other offset
    * throws.
    */
   public final OutputStream openOutputStreamAt(long offset) throws IOException {
      if(offset != 0L) {
         throw unsupported();
      }
      return this.openOutputStream();
   }

   /**
    * The filter and the hidden flag are ignored: the whole listing is returned.
    */
   public final Enumeration list(String filter, boolean includeHidden) throws IOException {
      return this.list();
   }

   /**
    * Reports failure instead of throwing.
    */
   public final boolean rename(String newName) {
      return false;
   }

   public final void truncate(long byteOffset) throws IOException {
      throw unsupported();
   }

   /**
    * No-op, as are setReadable, setWritable and create.
    */
   public final void setHidden(boolean hidden) {
   }

   public final boolean canRead() {
      return this.connection instanceof InputConnection;
   }

   public final void setReadable(boolean readable) {
   }

   public final boolean canWrite() {
      return this.connection instanceof OutputConnection;
   }

   public final void close() throws IOException {
      this.connection.close();
   }

   public final void create() {
   }

   public final void setWritable(boolean writable) {
   }

   public final void delete() throws IOException {
      throw unsupported();
   }

   /**
    * The framework has no existence test, so true is returned.
    */
   public final boolean exists() {
      return true;
   }

   /**
    * The size is known only through a ContentConnection, whose getLength may itself return -1.
    */
   public final long fileSize() throws IOException {
      if(this.connection instanceof ContentConnection) {
         return ((ContentConnection)this.connection).getLength();
      }
      throw unsupported();
   }

   /**
    * Name, path and URL are all null.
    */
   public final String getName() {
      return null;
   }

   public final String getPath() {
      return null;
   }

   public final String getURL() {
      return null;
   }

   public final boolean isDirectory() {
      return false;
   }

   public final boolean isHidden() {
      return false;
   }

   public final long lastModified() {
      return 0L;
   }

   /**
    * The listing is whatever text the connection reads, taken one line per name.
    */
   public final Enumeration list() throws IOException {
      return readListing(this.openInputStream());
   }

   public final void mkdir() throws IOException {
      throw unsupported();
   }

   public final DataInputStream openDataInputStream() throws IOException {
      return new DataInputStream(this.openInputStream());
   }

   public final DataOutputStream openDataOutputStream() throws IOException {
      return new DataOutputStream(this.openOutputStream());
   }

   /**
    * Streams come only from an InputConnection; any other connection throws here, as it also does
    * through openDataInputStream.
    */
   public final InputStream openInputStream() throws IOException {
      if(this.connection instanceof InputConnection) {
         return ((InputConnection)this.connection).openInputStream();
      }
      throw unsupported();
   }

   public final OutputStream openOutputStream() throws IOException {
      if(this.connection instanceof OutputConnection) {
         return ((OutputConnection)this.connection).openOutputStream();
      }
      throw unsupported();
   }

   public final long totalSize() {
      return -1L;
   }
}
