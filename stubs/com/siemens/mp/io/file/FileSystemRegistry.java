/*
 * Stand-in for the Siemens file API registry (com.siemens.mp.io.file), which no registry serves.
 * Over java.io: the roots are the sub-folders of the folder named by the system property
 * vendor.fs.root (default: <user.home>/.microemulator/filesystem), each given as "name/".
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {

    /** Root names "name/", sorted; empty if the folder is missing. */
    public static Enumeration listRoots() {
        File root = rootFolder();
        Vector roots = new Vector();
        String[] names = root.list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (new File(root, names[i]).isDirectory()) {
                    roots.addElement(names[i] + "/");
                }
            }
        }
        return roots.elements();
    }

    /** The folder that holds the roots. */
    static File rootFolder() {
        String rootName = System.getProperty("vendor.fs.root");
        if (rootName == null) {
            rootName = System.getProperty("user.home") + "/.microemulator/filesystem";
        }
        return new File(rootName);
    }
}
