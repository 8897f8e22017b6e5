// Stands in for the server end of the client's wire codec: frames u8 cmd | u32 LE len | payload,
// strings u16 LE length + UTF-8. Written apart from the app's classes so the stand-ins check the client's bytes.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Wire {
    /** Next frame as [cmd][payload], null at end of stream. */
    static byte[] read(DataInputStream in) throws IOException {
        int cmd = in.read();
        if (cmd < 0) {
            return null;
        }
        byte[] h = new byte[4];
        in.readFully(h);
        int len = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (len < 0 || len > 16 << 20) {
            throw new EOFException("bad frame length " + len);
        }
        byte[] f = new byte[len + 1];
        f[0] = (byte) cmd;
        in.readFully(f, 1, len);
        return f;
    }

    static void write(OutputStream out, int cmd, byte[] payload) throws IOException {
        byte[] f = new Out().u8(cmd).u32(payload.length).bytes(payload).toByteArray();
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    static final class In {
        final ByteBuffer b;

        In(byte[] frame) {
            b = ByteBuffer.wrap(frame, 1, frame.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        }

        int u8() {
            return b.get() & 0xFF;
        }

        int u16() {
            return b.getShort() & 0xFFFF;
        }

        int u32() {
            return b.getInt();
        }

        byte[] bytes(int n) {
            byte[] a = new byte[n];
            b.get(a);
            return a;
        }

        String str() {
            return new String(bytes(u16()), StandardCharsets.UTF_8);
        }

        boolean more() {
            return b.hasRemaining();
        }
    }

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out u64(long v) {
            return u32((int) v).u32((int) (v >> 32));
        }

        Out bytes(byte[] a) {
            write(a, 0, a.length);
            return this;
        }

        Out str(String s) {
            byte[] a = s.getBytes(StandardCharsets.UTF_8);
            return u16(a.length).bytes(a);
        }
    }
}
