package com.torrelio.youtu.data;

import com.torrelio.youtu.utils.Utils;

/*
 * The app hid some of its own strings (customer config, node lists) with a cipher that is not
 * in these sources. It is not rebuilt: encrypt and decrypt2 return an empty array, so nothing is
 * hidden or revealed. Only the hex helpers are real.
 */
public final class Encryptor {

    public static byte[] encrypt(byte[] data) {
        return new byte[0];
    }

    public static byte[] decrypt2(byte[] data) {
        return new byte[0];
    }

    public static String bytesToHexString(byte[] data) {
        return Utils.bytesToHex(data);
    }

    /** Two hex digits per byte, either case; an odd length throws IllegalArgumentException. */
    public static byte[] hexStringToByteArray(String hex) {
        // Checked first, so the loop never reads half a pair; a non-hex digit throws
        // NumberFormatException.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Example: "ff" gives -1 as a signed byte.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
