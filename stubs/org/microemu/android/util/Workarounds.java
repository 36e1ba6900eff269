/*
 * Stand-in for MicroEmulator's Android helper org.microemu.android.util.Workarounds, which the
 * desktop MicroEmulator jars lack: parseLong hands on to Long.parseLong.
 */
package org.microemu.android.util;

public class Workarounds {

    public static long parseLong(String s) {
        return Long.parseLong(s);
    }
}
