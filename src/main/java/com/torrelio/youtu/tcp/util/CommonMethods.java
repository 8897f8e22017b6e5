/*
 * Reads and writes big-endian fields in byte arrays, and converts IPv4 addresses between dotted
 * text and ints, the forms that the packet views and the NAT use.
 */
package com.torrelio.youtu.tcp.util;

/**
 * Network-order helpers for the packet views: IPv4 addresses as ints, 16/32-bit fields, checksums.
 */
public final class CommonMethods {

    public static String ipIntToString(int ip) {
        return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static int ipStringToInt(String ip) {
        int result = 0;
        for (String part : ip.split("\\.")) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }

    public static int readInt(byte[] data, int offset) {
        return (readShort(data, offset) << 16) | readShort(data, offset + 2);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, value >>> 16);
        writeShort(data, offset + 2, value);
    }

    /** Unsigned. */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * The internet checksum (RFC 1071) of data[offset, offset+length) plus a partial sum (a
     * pseudo-header), ready to store.
     */
    public static int checksum(long sum, byte[] data, int offset, int length) {
        for (int i = 0; i < length - 1; i += 2) {
            sum += readShort(data, offset + i);
        }
        if ((length & 1) != 0) {
            // An odd last byte is summed as the high byte of a word whose low byte is zero.
            sum += (data[offset + length - 1] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            // Folds the carries back in; for example, 0x12345 becomes 0x2346.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) ~sum & 0xFFFF;
    }
}
