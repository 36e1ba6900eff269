/*
 * Adapts a device-specific file connection to the FileConnection2 interface by keeping the
 * connection passed to the constructor and forwarding each call to it. Most methods hand results
 * and exceptions straight back. rename instead turns any failure into false. The two data-stream
 * methods wrap the plain streams, and openOutputStreamAt maps onto the offset overload of
 * openOutputStream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

import com.siemens.mp.io.file.FileConnection;

/**
 * Adapter exposing a Siemens file connection (build 2) as FileConnection2.
 */
public class ProprietaryFileConnection implements FileConnection2 {

   /**
    * The wrapped connection. Every method after construction acts on it, and close closes it.
    */
   private FileConnection fileConnection;

   public ProprietaryFileConnection(Connection connection) {
      // The cast throws ClassCastException here when the connection is not of this file type, so a
      // wrong kind fails at construction rather than on first use.
      this.fileConnection = (FileConnection)connection;
   }

   public final long availableSize() {
      return this.fileConnection.availableSize();
   }

   public final long directorySize(boolean includeSubDirs) throws IOException {
      return this.fileConnection.directorySize(includeSubDirs);
   }

   public final OutputStream openOutputStreamAt(long offset) throws IOException {
      // Writing starts at the given byte offset instead of byte 0. Transfer uses this when it
      // resumes to append after the bytes it already holds.
      return this.fileConnection.openOutputStream(offset);
   }

   public final Enumeration list(String filter, boolean includeHidden) throws IOException {
      return this.fileConnection.list(filter, includeHidden);
   }

   public final boolean rename(String newName) {
      // Any Throwable, errors included, becomes false, so callers test the result instead of
      // catching. The cause is lost.
      try {
         this.fileConnection.rename(newName);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public final void truncate(long byteOffset) throws IOException {
      // Transfer calls this with 0 so that a download restarted from the beginning does not keep
      // stale bytes past the new end.
      this.fileConnection.truncate(byteOffset);
   }

   public final void setHidden(boolean hidden) throws IOException {
      this.fileConnection.setHidden(hidden);
   }

   public final boolean canRead() {
      return this.fileConnection.canRead();
   }

   public final void setReadable(boolean readable) throws IOException {
      this.fileConnection.setReadable(readable);
   }

   public final boolean canWrite() {
      return this.fileConnection.canWrite();
   }

   public final void close() throws IOException {
      this.fileConnection.close();
   }

   public final void create() throws IOException {
      this.fileConnection.create();
   }

   public final void setWritable(boolean writable) throws IOException {
      this.fileConnection.setWritable(writable);
   }

   public final void delete() throws IOException {
      this.fileConnection.delete();
   }

   public final boolean exists() {
      return this.fileConnection.exists();
   }

   public final long fileSize() throws IOException {
      return this.fileConnection.fileSize();
   }

   public final String getName() {
      return this.fileConnection.getName();
   }

   public final String getPath() {
      return this.fileConnection.getPath();
   }

   public final String getURL() {
      return this.fileConnection.getURL();
   }

   public final boolean isDirectory() {
      return this.fileConnection.isDirectory();
   }

   public final boolean isHidden() {
      return this.fileConnection.isHidden();
   }

   public final long lastModified() {
      return this.fileConnection.lastModified();
   }

   public final Enumeration list() throws IOException {
      return this.fileConnection.list();
   }

   public final void mkdir() throws IOException {
      this.fileConnection.mkdir();
   }

   public final DataInputStream openDataInputStream() throws IOException {
      // Each call opens a new input stream. Closing the returned DataInputStream also closes that
      // stream.
      return new DataInputStream(this.fileConnection.openInputStream());
   }

   public final DataOutputStream openDataOutputStream() throws IOException {
      return new DataOutputStream(this.fileConnection.openOutputStream());
   }

   public final InputStream openInputStream() throws IOException {
      return this.fileConnection.openInputStream();
   }

   public final OutputStream openOutputStream() throws IOException {
      return this.fileConnection.openOutputStream();
   }

   public final long totalSize() {
      return this.fileConnection.totalSize();
   }
}
