package com.torrelio.youtu.utils;

public class UtilsIp {

    /** "a.b.c.d" from 4 bytes in order. */
    public static String byteToIp(byte[] b) {
        // & 0xFF turns a signed byte into 0..255 (byte -64 gives 192). Needs at least 4 bytes; any
        // beyond the fourth are ignored.
        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
    }
}
