package com.torrelio.youtu.data;

import java.io.ByteArrayOutputStream;

/**
 * Little-endian byte helpers and the tunnel-open payloads (u8 type | str session | u16 port |
 * u8 flag | str domain [| str forward]); session comes first so a session login is its prefix.
 */
public final class DataUtils {

    /**
     * Reads a u16 LE at off. Example: bytes 0x50 0x00 give 80.
     */
    public static int bytesToIntLittle2(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    public static byte[] params4(byte type, int port, byte flag, String session, String domain) {
        return params(type, port, flag, session, domain).toByteArray();
    }

    public static byte[] params4FromForward(byte type, String forward, int port, byte flag, String session, String domain) {
        ByteArrayOutputStream out = params(type, port, flag, session, domain);
        // forward is appended after domain, so it is the only difference from params4.
        CLibUtils.writeStr(out, forward);
        return out.toByteArray();
    }

    private static ByteArrayOutputStream params(byte type, int port, byte flag, String session, String domain) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        CLibUtils.writeStr(out, session);
        // The port is written as u16 LE; only its low 16 bits are kept.
        out.write(port & 0xFF);
        out.write((port >> 8) & 0xFF);
        out.write(flag);
        CLibUtils.writeStr(out, domain);
        return out;
    }
}
