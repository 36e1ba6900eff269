/*
 * Provides little-endian int and short encoding on plain streams and rewrites a file whose new
 * content is described by a SplicedStream. rewriteEntries either copies the whole spliced stream
 * to a temporary file that then replaces the original, or, when the fast path is on, patches each
 * spliced region in place through rewriteTail, which shifts the file tail to fit the new bytes.
 * Afterwards it deletes the files the spliced parts were read from. Progress goes to an optional
 * ProgressListener, and every listener call is skipped when it is null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileStreamUtil {

	 /**
	  * Assembles four bytes low byte first, so 01 02 03 04 gives 0x04030201; a -1 from read at end
	  * of stream is masked to 255, not reported.
	  */
	 public static int readIntLE(InputStream input) throws IOException {
	      int value = 0;
	      	value = 0 | (input.read() & 255);
	      	value |= (input.read() & 255) << 8;
	      	value |= (input.read() & 255) << 16;
	      	value |= (input.read() & 255) << 24;
	      
	      return value;
	   }

	   /**
	    * Low byte first; the unsigned shift keeps the top byte within 0..255 even for negative
	    * values.
	    */
	   public static void writeIntLE(OutputStream output, int value) throws IOException {
		   output.write(value & 255);
		   output.write(value >> 8 & 255);
		   output.write(value >> 16 & 255);
		   output.write(value >>> 24);
	   }
	   
	   /**
	    * Returns 0..65535; as in readIntLE, end of stream reads as 255 bytes.
	    */
	   public static int readShortLE(InputStream input) throws IOException {
	      int value = 0;
	      value = 0 | (input.read() & 255);
	      value |= (input.read() & 255) << 8;
	      return value;
	   }

	   /**
	    * Only the low 16 bits of value are written.
	    */
	   public static void writeShortLE(OutputStream output, int value) throws IOException {
		   output.write(value & 255);
		   output.write(value >> 8 & 255);
	   }
   
	   // Replaces the bytes between start and end with data, shifting the rest of the file; returns the change in length.
	   private static int rewriteTail(FileConnection2 connection, byte[] data, int start, int end) throws IOException {
		      // Example: a 100-byte file with start 10 and end 30 gives oldLength 20; with 5 new
		      // bytes the 70-byte tail moves to offset 15 and the file is cut to 85, with 50 new
		      // bytes it moves to 60.
		      int oldLength = end - start;
		      int newLength = data.length;
		      // A range with end before start changes nothing and reports 0.
		      if(oldLength >= 0 && newLength >= 0) {
		         SeekableStream input = new SeekableFileStream(connection);
		         int fileLength = input.getLength();
		         input.seek(end);
		         OutputStream output;
		         byte[] buffer;
		         // Shrinking: copying front to back works because each destination lies before the
		         // bytes still to be read.
		         if(newLength < oldLength) {
		            buffer = new byte[65536];
		            output = connection.openOutputStreamAt((long)(start + newLength));
		
		            while(input.available() > 0) {
		               output.write(buffer, 0, input.read(buffer));
		            }
		
		            output.close();
		            input.close();
		            // The new length is fileLength plus the signed change, dropping the end bytes
		            // that are now duplicated.
		            connection.truncate((long)(fileLength + newLength - oldLength));
		         } else if(newLength > oldLength) {
		            buffer = new byte[65536];
		            // Tail size rounded up to whole 65536-byte chunks; chunkIndex << 16 is a
		            // chunk's offset from end.
		            int chunkCount = (input.available()+65536 - 1)/65536;
		            int chunkIndex = chunkCount - 1;
		            if(chunkCount > 0) {
		               // Bytes needed so the file reaches one past the last chunk's destination;
		               // with fileLength 100, start 10, newLength 200 and a single chunk this is
		               // 111, so 111 zero bytes from the still unused buffer grow the file to 211
		               // before a stream is opened at 210.
		               int padding = start + newLength + (chunkIndex << 16) - fileLength + 1;
		               if(padding > 0) {
		                  OutputStream paddingOutput = connection.openOutputStreamAt((long)fileLength);
		
		                  int chunk;
		                  for(; padding > 0; padding -= chunk) {
		                     chunk = Browser.minInt(padding, 65536);
		                     paddingOutput.write(buffer, 0, chunk);
		                  }
		
		                  paddingOutput.close();
		               }
		
		               // Move the tail chunk by chunk, starting from the last one.
		               do {
		                  // Chunks move last to first, so a chunk shifted right never lands on
		                  // source bytes not yet read.
		                  input.seek(end + (chunkIndex << 16));
		                  int count = input.read(buffer);
		                  // A read running past the original file length is trimmed so that only
		                  // old tail bytes are copied.
		                  if(input.getPosition() > fileLength) {
		                     count -= input.getPosition() - fileLength;
		                  }
		
		                  output = connection.openOutputStreamAt((long)(start + newLength + (chunkIndex << 16)));
		                  output.write(buffer, 0, count);
		                  output.close();
		                  --chunkIndex;
		               } while(chunkIndex >= 0);
		            }
		
		            input.close();
		         } else {
		            input.close();
		         }
		
		         // The new bytes are written last, once the tail sits in its final place.
		         output = connection.openOutputStreamAt((long)start);
		         output.write(data);
		         output.close();
		         return newLength - oldLength;
		      } else {
		         return 0;
		      }
	   }
	   
	   /**
	    * If truncating to the current size, which leaves the content as it is, throws, the
	    * connection is closed and a new one is opened from its URL; callers must continue with the
	    * returned connection.
	    */
	   public static FileConnection2 openWritable(FileConnection2 connection) throws IOException {
		   try {
			   connection.truncate(connection.fileSize());
		   } catch (Exception e) {
			   connection.close();
			   connection = (FileConnection2)FileManager.openPath(null,connection.getURL());
		   }
		   return connection;
	   }

	   public static FileConnection2 rewriteEntries(FileConnection2 connection, SplicedStream stream, ProgressListener listener, boolean writeBack) throws IOException {
		   /* Writes the spliced content back (in place or through a temporary file), then deletes the files
		      the spliced parts were read from. Returns the possibly reopened connection. */
		   FileConnection2 result = connection;
		   
		   OutputStream output; 
		   
		   // Parts are gathered once; both the write-back and the cleanup loop walk this list, and
		   // its size is the cleanup progress total.
		   Vector parts = new Vector();
		   stream.collect(parts);
		   if(writeBack) {
			 // Besides the flag, in-place patching needs computeOffset() below the stream length;
			 // otherwise the temporary-file copy is used.
			 if(useFastPath && stream.computeOffset() < stream.getLength()) {
				 // The reading stream is closed before the same file is made writable and patched.
				 stream.getRootStream().close();

				 if(listener != null) {
					 listener.setProgress(0L);
					 listener.setTotal((long)parts.size());
					 listener.refresh();
				 }

				 result = openWritable(connection);

				 for(int index = 0; index < parts.size(); ++index) {
					 SplicedStream part = (SplicedStream)parts.elementAt(index);
					 // Each part's replacement bytes go over its start..end range, in list order.
					 rewriteTail(result, part.getSplicedBytes(), part.getStart(), part.getEnd());
					 if(listener != null) {
						 listener.advance(1);
						 listener.refresh();
					 }
				 }

			 } else {
			 String path = connection.getPath();
			 // The full spliced content is first written to a temporary file at a path from
			 // FileManager.newTempPath.
			 String tempPath = FileManager.newTempPath(path, true);
			         
			 FileConnection2 tempFile = (FileConnection2)FileManager.openPath(null, tempPath);
			         
			 tempFile.create();
			         output = tempFile.openOutputStream();
			         // Rewinds so the copy starts at offset 0; progress here is counted in bytes.
			         stream.seek(0);
			         if(listener != null) {
			            listener.setProgress(0L);
			            listener.setTotal((long)stream.getLength());
			            listener.refresh();
			         }
			
			         byte[] buffer = new byte[65536];
			
			         try {
			            while(stream.available() > 0) {
			               int count = stream.read(buffer);
			               output.write(buffer, 0, count);
			               if(listener != null) {
			                  listener.advance(count);
			                  listener.refresh();
			               }
			            }
			         } catch(IOException e) {
			            output.close();
			            tempFile.close();
			            throw e;
			         }
			
			         output.flush();
			         output.close();
			         // The original is released by the reading stream, then deleted, and the
			         // temporary file takes its name.
			         stream.getRootStream().close();
			         FileConnection2 original = openWritable(connection);
			         String name = original.getName();
			         original.delete();
			         original.close();
			         boolean renamed = tempFile.rename(name);
			         tempFile.close();
			         // If the rename fails, the temporary file is moved to path plus name instead.
			         if(!renamed) {
			            FileTask.moveFile(tempPath, TextUtils.concat2(path, name), 4, null, null);
			         }
			
			         FileManager.unregister(tempPath);
			         // The result is a new connection on the original name, so callers must drop
			         // the one they passed in.
			         result = (FileConnection2)FileManager.openPath(path, name);
			       
			      }
		   } else {
			   // Nothing is written back, but the caller replaces the stream, so its file is released.
			   stream.getRootStream().close();
		   }
		   
	      // Second phase: progress restarts, counted in parts.
	      if(listener != null) {
	         listener.setProgress(0L);
	         listener.setTotal((long)(parts.size()));
	         listener.refresh();
	      }

		   SeekableStream source;
		   String sourcePath;
	      for(int index = 0; index < parts.size(); ++index) {
	         SplicedStream part = (SplicedStream)parts.elementAt(index);

	         source = part.getSpliced();
	         part.close();
	         // Only file-backed spliced sources have a file to remove; it is unregistered from
	         // FileManager and deleted after its stream is closed, and only these advance the
	         // progress.
	         if(source instanceof SeekableFileStream) {
	            FileConnection2 sourceFile = ((SeekableFileStream)source).getConnection();
	            source.close();
	            sourcePath = TextUtils.concat2(sourceFile.getPath(), sourceFile.getName());
	            if(listener != null) {
	               listener.showMessage(Browser.text(14), sourcePath);
	               listener.advance(1);
	               listener.refresh();
	            }

	            FileManager.unregister(sourcePath);
	            sourceFile.delete();
	            sourceFile.close();
	         } else {
	            source.close();
	         }
	      }
	      
	      return result;
	   }

	   // Off: MicroEmulator's openOutputStream(offset) cuts the file at the offset instead of
	   // overwriting from there, which would destroy the tail that rewriteTail moves.
	   private static boolean useFastPath = false;

	
}
