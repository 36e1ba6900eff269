import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class FileConnectionCache {
  
	/**
	 * Length of the scheme prefix removed from every URL before path matching.
	 */
	private static int prefixLength = "file:///".length();
	/**
	 * Maps an archive path ending in '/', such as "e:/a.zip/", to its open archive; static, so all
	 * callers share one cache.
	 */
	private static Hashtable connectionCache = new Hashtable();
	/**
	 * Per archive key, how many openConnection calls went through that archive; closeTree removes
	 * the entry outright rather than lowering it.
	 */
	private static Hashtable refCounts = new Hashtable();
	  
	// Walks the path backwards looking for the innermost segment with a dot that can be opened as an archive;
	// opened archives are cached by their path (ending with '/') and reference-counted.
	public static Connection openConnection(String url, int mode) throws IOException {  
	    // Any other scheme is rejected before the cache is touched.
	    if (!url.startsWith("file:///")) {
	      throw new IllegalArgumentException("File URL expected");
	    } else {
	      String path = url.substring(prefixLength);
	      if (TextUtils.endsWithSlash(path)) {
	        int searchFrom = path.length() - 1;
	        int slashIndex;
	        String archiveKey;
	        FileOperations archive;
	          
	        while(true) {
	          // The candidate archive is the segment from the last dot at or before searchFrom up
	          // to the next slash; in "e:/a.zip/d/" the dot is at 4, the slash at 8 and the key is
	          // "e:/a.zip/".
	          int dotIndex = path.lastIndexOf(46, searchFrom);
	          if (dotIndex < 0) {
	            // No dotted segment is left, so the whole path is opened as a plain file.
	            return FileManager.openFile(path, mode);
	          }
	  
	          // The path ends in '/', so a slash after the dot is always found.
	          slashIndex = path.indexOf(47, dotIndex);
	          archiveKey = path.substring(0, slashIndex + 1);
	          archive = (FileOperations)connectionCache.get(archiveKey);
	          // A cached archive is reused without checking its extension again.
	          if (archive != null) {
	            break;
	          }
	          if (!FileTask.isArchiveType(path.substring(dotIndex, slashIndex))) {
	            // Not an archive extension: searchFrom moves to just before the slash that starts
	            // this segment, so the next pass sees only outer segments; for "e:/x.d/" it
	            // becomes 1 and no dot is found.
	            searchFrom = path.lastIndexOf(47, dotIndex - 1) - 1;
	            continue;
	          }
	          archive = new ZipArchive();
	          try {
	            // The archive is opened on the path without its trailing slash; if that throws,
	            // the segment is skipped like a non-archive and the error does not reach the
	            // caller.
	            archive.open(path.substring(0, slashIndex), false);
	          } catch (IOException e) {
	            searchFrom = path.lastIndexOf(47, dotIndex - 1) - 1;
	            continue;
	          }
	          connectionCache.put(archiveKey, archive);
	          break;
	        }

	        // Each successful open through an archive adds one to its count, starting from 1.
	        Integer count = (Integer)refCounts.get(archiveKey);
	        if (count == null) {
	          refCounts.put(archiveKey, new Integer(1));
	        } else {
	          refCounts.put(archiveKey, new Integer(count.intValue() + 1));
	        }
	  
	        // The archive gets the path below its key, e.g. "d/" for "e:/a.zip/d/", or an empty
	        // string for the archive root itself.
	        return archive.openFile(path.substring(slashIndex + 1), mode);
	      } else {
	          // Only the parent directory is searched, so the file's own extension, such as ".txt"
	          // in "e:/a.zip/b.txt", is never taken for an archive.
	          String parentPath = path.substring(0, path.lastIndexOf(47));
	          int searchFrom = parentPath.length() - 1;
	          while(true) {
	              int dotIndex = parentPath.lastIndexOf(46, searchFrom);
	              if(dotIndex < 0){   
	            	  return FileManager.openFile(path, mode);   
	              }
	              else{
	            	  // The dot lies inside parentPath and path continues there with '/', so
	            	  // indexOf always finds a slash.
	            	  int slashIndex = path.indexOf(47, dotIndex);
	            	  String archiveKey = path.substring(0, slashIndex + 1);
			          FileOperations archive = (FileOperations)connectionCache.get(archiveKey);
			          if (archive == null) {
			            if (!FileTask.isArchiveType(path.substring(dotIndex, slashIndex))) {
			              searchFrom = parentPath.lastIndexOf(47, dotIndex - 1) - 1;
			              continue;
			            }
			  
			            archive = new ZipArchive();
			            try {
			              archive.open(path.substring(0, slashIndex), false);
			            } catch (IOException e) {
			              searchFrom = parentPath.lastIndexOf(47, dotIndex - 1) - 1;
			              continue;
			            }
			            connectionCache.put(archiveKey, archive);
			          }
			  
			          Integer count = (Integer)refCounts.get(archiveKey);
			          if (count == null) {
			        	  refCounts.put(archiveKey, new Integer(1));
			          } else {
			        	  refCounts.put(archiveKey, new Integer(count.intValue() + 1));
			          }
			  
			          return archive.openFile(path.substring(slashIndex + 1), mode);
	              }
	          }
	      }
	    }
	}
	
	/**
	 * Tries every cached key and gathers failures as "key: exception" joined by "; ", throwing a
	 * single IOException only after all were attempted, so one failing archive does not keep the
	 * others open.
	 */
	public static void closeAll() throws IOException {
	      StringBuffer errors = new StringBuffer();
	      Enumeration keys = connectionCache.keys();
	      
	      while(keys.hasMoreElements()) {
	         String key = (String)keys.nextElement();
	
	         try {
	            closeTree(key);
	         } catch (Exception e) {
	            if(errors.length() > 0) {
	               errors.append("; ");
	            }
	            errors.append(key);
	            errors.append(": ");
	            errors.append(e.toString());
	         }
	      }
	
	      if(errors.length() > 0) {
	         throw new IOException(errors.toString());
	      }
	}
	
	/**
	 * True when path is itself a key or starts with one, e.g. "e:/a.zip/d/x" under "e:/a.zip/";
	 * the direct lookup avoids the scan for exact keys.
	 */
	public static boolean hasCachedPrefix(String path) {
	      boolean found=true;
	      if (!connectionCache.containsKey(path)) {
	         found = false;
	         Enumeration keys = connectionCache.keys();
	
	         while(keys.hasMoreElements()) {
	        	String key = (String)keys.nextElement();
	            if(path.startsWith(key)) {
	               found = true;
	               break;
	            }
	         }
	      }
	      return found;
	}
	
	 /**
	  * Closes every cached archive whose key extends path, recursively so the deepest keys go
	  * first, and only then the archive at path; when TextUtils.isEmpty reports the path empty
	  * nothing is closed.
	  */
	 public static void closeTree(String path) throws IOException {
	      if(!TextUtils.isEmpty(path)) {
	         // Keys are copied out before recursing because the recursive calls remove entries
	         // from connectionCache.
	         Vector children = new Vector();
	         Enumeration keys = connectionCache.keys();
	
	         while(keys.hasMoreElements()) {
	            String key = (String)keys.nextElement();
	            if(key.startsWith(path) && !key.equals(path)) {
	               children.addElement(key);
	            }
	         }
	
	         keys = children.elements();
	
	         while(keys.hasMoreElements()) {
	            closeTree((String)keys.nextElement());
	         }
	
	         FileOperations archive = (FileOperations)connectionCache.get(path);
	         // A path with no archive of its own only has its nested entries closed.
	         if(archive != null) {
	            archive.close();
	            connectionCache.remove(path);
	            refCounts.remove(path);
	         }
	      }
	}
}
