package com.torrelio.youtu.data;

import java.security.MessageDigest;

public final class FileValidateUtil {

    /**
     * Each constant holds the MessageDigest name of one supported digest.
     */
    public enum TypeEnum {
        SHA256("SHA-256");

        private final String algorithm;

        TypeEnum(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /** True when the digest of data equals expectedHex, ignoring case. */
    public static boolean validateByte(TypeEnum type, String expectedHex, byte[] data) {
        if (type == null || expectedHex == null || data == null) {
            return false;
        }
        // An unknown algorithm also gives false instead of an exception.
        try {
            return Encryptor.bytesToHexString(MessageDigest.getInstance(type.algorithm).digest(data))
                    .equalsIgnoreCase(expectedHex);
        } catch (Exception e) {
            return false;
        }
    }
}
