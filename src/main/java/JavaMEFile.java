/*
 * Adapts a JSR-75 FileConnection to the program's FileConnection2 interface. Almost every method
 * forwards unchanged; the exceptions are openOutputStreamAt, which maps to the offset form of
 * openOutputStream, rename, which may encode the name and turns any failure into false, and
 * getName, getPath and getURL, which decode when Browser.convertFileNames is set. The static
 * listRoots decides which file-system roots are offered, based on Browser.memoryMode and
 * Browser.showAllRoots.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class JavaMEFile implements FileConnection2 {

   /**
    * The wrapped connection; each instance method here calls it directly.
    */
   private FileConnection fileConnection;

   /**
    * The cast throws ClassCastException unless the connection is a FileConnection.
    */
   public JavaMEFile(Connection connection) {
      this.fileConnection = (FileConnection)connection;
   }

   public static String[] listRoots() {
      String[] roots;
      // memoryMode 2 bypasses the registry and offers four fixed root names.
      if(Browser.memoryMode == 2) {
          return new String[]{"0:/", "1:/", "2:/", "4:/"};
      } else {
         Vector rootList = new Vector();
         // Roots are copied out of the registry enumeration so they can be counted and filtered.
         Enumeration enumeration = FileSystemRegistry.listRoots();

         while(enumeration.hasMoreElements()) {
        	 rootList.addElement(enumeration.nextElement());
         }

         roots = new String[rootList.size()];
         // Any nonzero memoryMode, or showAllRoots, keeps the full list in registry order.
         if(Browser.memoryMode != 0 || Browser.showAllRoots) {
            rootList.copyInto(roots);
            return roots;
         } else {
            int count = 0;

            // Only short root names are kept in this mode.
            for(int index = 0; index < rootList.size(); ++index) {
               String root = (String)rootList.elementAt(index);
               // Null entries and roots of six characters or more are dropped; a root such as
               // "e:/" stays.
               if(root != null && root.length() < 6) {
                  roots[count++] = root;
               }
            }

            // A shorter array is built only when something was dropped, so callers never see null
            // slots.
            if(count < rootList.size()) {
               String[] trimmed = new String[count];
               System.arraycopy(roots, 0, trimmed, 0, count);
               return trimmed;
            } else {
               return roots;
            }
         }
      }
   }

   @Override
   public final long availableSize() {
      return this.fileConnection.availableSize();
   }

   @Override
   public final long directorySize(boolean includeSubDirs) throws IOException {
      return this.fileConnection.directorySize(includeSubDirs);
   }

   @Override
   public final OutputStream openOutputStreamAt(long offset) throws IOException {
      return this.fileConnection.openOutputStream(offset);
   }

   @Override
   public final Enumeration list(String filter, boolean includeHidden) throws IOException {
      return this.fileConnection.list(filter, includeHidden);
   }

   @Override
   public final boolean rename(String newName) {
	  boolean renamed = false;
      // With convertFileNames set, the new name is passed through cp1251Encode before the
      // underlying rename.
      if(Browser.convertFileNames) {
         newName = TextUtils.cp1251Encode(newName);
      }

      try {
         this.fileConnection.rename(newName);
         // Reached only when the platform rename returned normally; any Throwable, including
         // runtime errors, leaves false.
         renamed = true;
      } catch (Throwable e) {
         // failure is reported through the return value
      }
      return renamed;
   }

   @Override
   public final void truncate(long byteOffset) throws IOException {
      this.fileConnection.truncate(byteOffset);
   }

   @Override
   public final void setHidden(boolean hidden) throws IOException {
      this.fileConnection.setHidden(hidden);
   }

   @Override
   public final boolean canRead() {
      return this.fileConnection.canRead();
   }

   @Override
   public final void setReadable(boolean readable) throws IOException {
      this.fileConnection.setReadable(readable);
   }

   @Override
   public final boolean canWrite() {
      return this.fileConnection.canWrite();
   }

   @Override
   public final void close() throws IOException {
      this.fileConnection.close();
   }

   @Override
   public final void create() throws IOException {
      this.fileConnection.create();
   }

   @Override
   public final void setWritable(boolean writable) throws IOException {
      this.fileConnection.setWritable(writable);
   }

   @Override
   public final void delete() throws IOException {
      this.fileConnection.delete();
   }

   @Override
   public final boolean exists() {
      return this.fileConnection.exists();
   }

   @Override
   public final long fileSize() throws IOException {
      return this.fileConnection.fileSize();
   }

   @Override
   public final String getName() {
      // Decodes with cp1251Decode when convertFileNames is set, the counterpart of the
      // cp1251Encode applied in rename.
      return Browser.convertFileNames?TextUtils.cp1251Decode(this.fileConnection.getName()):this.fileConnection.getName();
   }

   @Override
   public final String getPath() {
      // The directory path gets the same decoding as the name.
      return Browser.convertFileNames?TextUtils.cp1251Decode(this.fileConnection.getPath()):this.fileConnection.getPath();
   }

   @Override
   public final String getURL() {
      // The URL is decoded as one string, scheme included.
      return Browser.convertFileNames?TextUtils.cp1251Decode(this.fileConnection.getURL()):this.fileConnection.getURL();
   }

   @Override
   public final boolean isDirectory() {
      return this.fileConnection.isDirectory();
   }

   @Override
   public final boolean isHidden() {
      return this.fileConnection.isHidden();
   }

   @Override
   public final long lastModified() {
      return this.fileConnection.lastModified();
   }

   @Override
   public final Enumeration list() throws IOException {
      return this.fileConnection.list();
   }

   @Override
   public final void mkdir() throws IOException {
      this.fileConnection.mkdir();
   }

   @Override
   public final DataInputStream openDataInputStream() throws IOException {
      return this.fileConnection.openDataInputStream();
   }

   @Override
   public final DataOutputStream openDataOutputStream() throws IOException {
      return this.fileConnection.openDataOutputStream();
   }

   @Override
   public final InputStream openInputStream() throws IOException {
      return this.fileConnection.openInputStream();
   }

   @Override
   public final OutputStream openOutputStream() throws IOException {
      return this.fileConnection.openOutputStream();
   }

   @Override
   public final long totalSize() {
      return this.fileConnection.totalSize();
   }
}
