/*
 * Stand-in for the Motorola file API registry (com.motorola.io.file), which no registry serves.
 * Same roots as the Siemens stand-in, each given as "/name/".
 */
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {

    /** Root names "/name/"; the folders are listed by the Siemens stand-in. */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = com.siemens.mp.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement("/" + e.nextElement());
        }
        return roots.elements();
    }
}
