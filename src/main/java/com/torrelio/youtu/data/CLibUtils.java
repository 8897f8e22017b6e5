package com.torrelio.youtu.data;

import com.torrelio.youtu.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The wire codec (there is no native library; this is it, in Java). Every frame is
 * u8 cmd | u32 LE length | payload. A pack context armed by packetHead puts one cmd-0 frame with
 * the client identity before its first frame. Cmd 3 frames carry tunnelled bytes.
 */
public final class CLibUtils {
    /**
     * A context stays here with its buffer until releaseCtx removes it.
     */
    private static final Map<Long, Ctx> m_ctxs = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so 0 can mean no context; packetHead returns 0 for an unknown one.
     */
    private static final AtomicLong m_ids = new AtomicLong(1);
    /**
     * Until init runs, the head carries five empty strings and user id 0.
     */
    private static String[] m_identity = {"", "", "", "", ""};
    private static int m_userId;

    /**
     * head means a cmd-0 identity frame is owed before the next frame. buf holds received bytes
     * not yet taken as frames, and only its first len bytes count.
     */
    private static class Ctx {
        boolean head;
        byte[] buf = new byte[0];
        int len;
    }

    public static void init(String lang, String channel, String ip, String deviceId, String appVersion, int userId) {
        m_identity = new String[]{lang, channel, ip, deviceId, appVersion};
        m_userId = userId;
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String getSign(String s) {
        try {
            return Utils.bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    public static long createCtx() {
        long id = m_ids.getAndIncrement();
        m_ctxs.put(id, new Ctx());
        return id;
    }

    public static void releaseCtx(long ctx) {
        m_ctxs.remove(ctx);
    }

    /**
     * Returns 0 when the context is unknown, otherwise the same id.
     */
    public static long packetHead(long ctx) {
        Ctx c = m_ctxs.get(ctx);
        if (c == null) {
            return 0;
        }
        synchronized (c) {
            c.head = true;
        }
        return ctx;
    }

    public static byte[] packetData(long ctx, int cmd, byte[] payload) {
        return packetVpnV1(ctx, (byte) cmd, payload, payload == null ? 0 : payload.length, -1L);
    }

    public static byte[] packetVpnV1(long ctx, byte cmd, byte[] data, int length, long reserved) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 64);
        Ctx c = m_ctxs.get(ctx);
        if (c != null) {
            synchronized (c) {
                // The flag is cleared under the lock, so only one caller writes the head even with
                // concurrent senders.
                if (c.head) {
                    c.head = false;
                    byte[] head = buildHead();
                    out.write(frameHeader(0, head.length), 0, 5);
                    out.write(head, 0, head.length);
                }
            }
        }
        // The frame uses length, not data.length, so data must hold at least that many bytes.
        // Example: cmd 3 with 10 bytes gives 03 0A 00 00 00, then the 10 bytes.
        out.write(frameHeader(cmd & 0xFF, length), 0, 5);
        if (length > 0) {
            out.write(data, 0, length);
        }
        return out.toByteArray();
    }

    private static byte[] frameHeader(int cmd, int length) {
        return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) cmd).putInt(length).array();
    }

    /**
     * Head payload: five strings, the user id as u32 LE, then the MD5 of the five strings joined
     * with the id in decimal.
     */
    private static byte[] buildHead() {
        String[] id = m_identity;
        StringBuilder signSrc = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : id) {
            writeStr(out, s);
            // Null strings sign as empty, matching the zero length writeStr writes for them.
            signSrc.append(s == null ? "" : s);
        }
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(m_userId).array(), 0, 4);
        writeStr(out, getSign(signSrc.toString() + m_userId));
        return out.toByteArray();
    }

    /** u16 LE byte length + UTF-8 bytes; null is written as length 0. */
    static void writeStr(ByteArrayOutputStream out, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        // Example: "ab" is written as 02 00 61 62.
        out.write(b.length & 0xFF);
        out.write((b.length >> 8) & 0xFF);
        out.write(b, 0, b.length);
    }

    public static long getPacketDataV1(long ctx, byte[] data, int length, boolean first) {
        // A new context is made on first or when ctx is 0; any previous one stays until
        // releaseCtx.
        if (ctx == 0 || first) {
            ctx = createCtx();
        }
        addPacketVpnV1(ctx, data, length);
        return ctx;
    }

    public static void addPacketVpnV1(long ctx, byte[] data, int length) {
        Ctx c = m_ctxs.get(ctx);
        // Bytes for an unknown context or a non-positive length are dropped.
        if (c == null || length <= 0) {
            return;
        }
        synchronized (c) {
            if (c.len + length > c.buf.length) {
                // The buffer at least doubles, so repeated appends stay cheap. Example: 100 bytes
                // held, capacity 128, 50 more gives max(150, 256) = 256.
                c.buf = Arrays.copyOf(c.buf, Math.max(c.len + length, c.buf.length * 2));
            }
            System.arraycopy(data, 0, c.buf, c.len, length);
            c.len += length;
        }
    }

    /** Next complete frame other than cmd 3, as [cmd][payload]; null while incomplete or when a cmd-3 frame is next. */
    public static byte[] checkCmd(long ctx) {
        return nextFrame(ctx, false);
    }

    /** Next complete cmd-3 payload, or null. outLen is not used. */
    public static byte[] unPacketVpnV1(long ctx, byte[] buf, int[] outLen) {
        byte[] frame = nextFrame(ctx, true);
        return frame == null ? null : Arrays.copyOfRange(frame, 1, frame.length);
    }

    private static byte[] nextFrame(long ctx, boolean vpn) {
        Ctx c = m_ctxs.get(ctx);
        if (c == null) {
            return null;
        }
        synchronized (c) {
            if (c.len < 5) {
                return null;
            }
            int cmd = c.buf[0] & 0xFF;
            int length = ByteBuffer.wrap(c.buf, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Each reader sees only the front frame: a cmd-3 frame blocks checkCmd, and any other
            // frame blocks unPacketVpnV1, until the matching reader takes it.
            if (c.len < 5 + length || (cmd == 3) != vpn) {
                return null;
            }
            byte[] frame = new byte[1 + length];
            frame[0] = (byte) cmd;
            System.arraycopy(c.buf, 5, frame, 1, length);
            // The unread bytes shift to the front, so the next frame starts at index 0.
            c.len -= 5 + length;
            System.arraycopy(c.buf, 5 + length, c.buf, 0, c.len);
            return frame;
        }
    }
}
