/*
 * Stand-in for the Siemens file connection (com.siemens.mp.io.file.FileConnection), which no
 * registry serves. Thin over java.io.File: "file:///root/path" is the file root/path under the
 * folder of the FileSystemRegistry stand-in. Only the members ProprietaryFileConnection calls.
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Maps each connection onto one java.io.File; once close clears it, the query methods answer
 * false, null, 0 or -1, and every other call throws IOException through file().
 */
public class FileConnection implements Connection {

    private final String url;
    private File file;

    /** Opens url, a "file:///root/path" address. */
    public FileConnection(String url) throws IOException {
        if (!url.startsWith("file:///")) {
            throw new IOException("File URL expected: " + url);
        }
        this.url = url;
        this.file = new File(FileSystemRegistry.rootFolder(), url.substring(8));
    }

    private File file() throws IOException {
        if (file == null) {
            throw new IOException("Connection is closed");
        }
        return file;
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    public boolean isDirectory() {
        return file != null && file.isDirectory();
    }

    public boolean canRead() {
        return file != null && file.canRead();
    }

    public boolean canWrite() {
        return file != null && file.canWrite();
    }

    public boolean isHidden() {
        return file != null && file.isHidden();
    }

    public void setReadable(boolean readable) throws IOException {
        file().setReadable(readable);
    }

    public void setWritable(boolean writable) throws IOException {
        file().setWritable(writable);
    }

    /** java.io cannot hide a file; nothing happens. */
    public void setHidden(boolean hidden) throws IOException {
        file();
    }

    public long fileSize() throws IOException {
        return file().length();
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        return size(file(), includeSubDirs);
    }

    private static long size(File dir, boolean includeSubDirs) {
        long total = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                total += includeSubDirs ? size(files[i], true) : 0;
            } else {
                total += files[i].length();
            }
        }
        return total;
    }

    public long availableSize() {
        return file == null ? -1 : FileSystemRegistry.rootFolder().getUsableSpace();
    }

    public long totalSize() {
        return file == null ? -1 : FileSystemRegistry.rootFolder().getTotalSpace();
    }

    public long lastModified() {
        return file == null ? 0 : file.lastModified();
    }

    public String getName() {
        return file == null ? null : file.getName() + (file.isDirectory() ? "/" : "");
    }

    /** The path of the parent folder, "/root/dir/". */
    public String getPath() {
        String path = url.substring(7);
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public String getURL() {
        return url;
    }

    public Enumeration list() throws IOException {
        return list("*", false);
    }

    /** Names in the folder, folders with a trailing '/'; filter may hold one '*' wildcard. */
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        String[] names = file().list();
        if (names == null) {
            throw new IOException("Not a folder: " + url);
        }
        Arrays.sort(names);
        int star = filter.indexOf('*');
        Vector result = new Vector();
        for (int i = 0; i < names.length; i++) {
            File f = new File(file, names[i]);
            boolean match = star < 0 ? names[i].equals(filter)
                    : names[i].startsWith(filter.substring(0, star)) && names[i].endsWith(filter.substring(star + 1))
                            && names[i].length() >= filter.length() - 1;
            if (match && (includeHidden || !f.isHidden())) {
                result.addElement(f.isDirectory() ? names[i] + "/" : names[i]);
            }
        }
        return result.elements();
    }

    public void mkdir() throws IOException {
        if (!file().mkdir()) {
            throw new IOException("Cannot make folder: " + url);
        }
    }

    public void create() throws IOException {
        if (!file().createNewFile()) {
            throw new IOException("Cannot create: " + url);
        }
    }

    public void delete() throws IOException {
        if (!file().delete()) {
            throw new IOException("Cannot delete: " + url);
        }
    }

    /** Renames within the same folder; the connection then refers to the new name. */
    public void rename(String newName) throws IOException {
        File target = new File(file().getParentFile(), newName);
        if (!file.renameTo(target)) {
            throw new IOException("Cannot rename: " + url);
        }
        file = target;
    }

    public void truncate(long length) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file(), "rw");
        try {
            if (raf.length() > length) {
                raf.setLength(length);
            }
        } finally {
            raf.close();
        }
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file());
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    /** Writes from byte offset on, over what is there, without cutting the rest. */
    public OutputStream openOutputStream(long offset) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file(), "rw");
        raf.seek(offset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                raf.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                raf.write(b, off, len);
            }

            public void close() throws IOException {
                raf.close();
            }
        };
    }

    public void close() {
        file = null;
    }
}
