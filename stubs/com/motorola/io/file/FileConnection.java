/*
 * Stand-in for the Motorola file connection (com.motorola.io.file.FileConnection), which no
 * registry serves: the Siemens stand-in under the Motorola name, over the same folders.
 */
package com.motorola.io.file;

import java.io.IOException;

public class FileConnection extends com.siemens.mp.io.file.FileConnection {

    /** Opens url, a "file:///root/path" address. */
    public FileConnection(String url) throws IOException {
        super(url);
    }
}
