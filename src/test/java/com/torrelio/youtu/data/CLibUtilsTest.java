/*
 * Checks the CLibUtils frame codec and the payload layouts that ProtocolFactory's handlers write
 * and parse. Streams are built with packetHead, packetData and packetVpnV1, then read back through
 * getPacketDataV1 with checkCmd and unPacketVpnV1. Replies are assembled byte by byte with reply()
 * and writeStr and parsed by the handler for each protocol number. Numbers are read little-endian,
 * and each string is a 16-bit length followed by UTF-8 bytes, which the le and str helpers mirror.
 */
package com.torrelio.youtu.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrelio.youtu.PacketManager.Cmd4Packet;
import com.torrelio.youtu.PacketManager.Cmd5Packet;
import com.torrelio.youtu.PacketManager.Cmd6Packet;
import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.Cmd5Result;
import com.torrelio.youtu.ResultData.Cmd6ResultData;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.pojo2.CmdServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The frame codec and the payload layouts the transport rests on. */
public class CLibUtilsTest {

    /**
     * Every buffer checked or parsed here is read through this little-endian view.
     */
    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String str(ByteBuffer b) {
        // The length is a signed 16-bit value, and the bytes that follow are decoded as UTF-8.
        byte[] s = new byte[b.getShort()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    /** A backend reply: u32 userId | str cmd | u8 count | pairs, then the given tail. */
    private static byte[] reply(String cmd, String json, byte[] tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four zero bytes fill the user id slot.
        out.write(new byte[4], 0, 4);
        CLibUtils.writeStr(out, cmd);
        // Pair count 1: a single key "json" whose value is the JSON text.
        out.write(1);
        CLibUtils.writeStr(out, "json");
        CLibUtils.writeStr(out, json);
        // The tail is what a protocol appends after the pairs; it is empty for cmd 4.
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /** What a server reads from a stream fed in chunks of the given size. */
    private static List<byte[]> read(byte[] stream, int chunk) {
        List<byte[]> frames = new ArrayList<>();
        // Context 0 means none yet. The last argument is true only for the first chunk, and each
        // call returns the context to pass with the next chunk.
        long ctx = 0;
        for (int i = 0; i < stream.length; i += chunk) {
            byte[] part = Arrays.copyOfRange(stream, i, Math.min(stream.length, i + chunk));
            ctx = CLibUtils.getPacketDataV1(ctx, part, part.length, ctx == 0);
            // Drains every complete frame after each chunk, since one chunk can finish several
            // frames or none.
            for (byte[] frame; (frame = CLibUtils.checkCmd(ctx)) != null; ) {
                frames.add(frame);
            }
        }
        // Released once, after the last chunk.
        CLibUtils.releaseCtx(ctx);
        return frames;
    }

    @Test
    public void framesSurviveAnySplitAndTheHeadComesFirstOnce() {
        // These identity values end up in the head frame and are checked field by field below.
        CLibUtils.init("en", "youtujsq", "10.0.0.2", "dev-1", "1.3.05", 7);
        long ctx = CLibUtils.packetHead(CLibUtils.createCtx());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame carries its command byte, 4 or 5, then the payload. Cmd 5's empty payload
        // checks a frame that is only its command.
        out.writeBytes(CLibUtils.packetData(ctx, 4, new byte[]{'a', 'b', 'c'}));
        out.writeBytes(CLibUtils.packetData(ctx, 5, new byte[0]));
        CLibUtils.releaseCtx(ctx);
        byte[] stream = out.toByteArray();
        // Chunk size 1 splits every field, size 4 splits mid-frame, and the last case delivers the
        // whole stream at once; all three must yield the same three frames.
        for (int chunk : new int[]{1, 4, stream.length}) {
            List<byte[]> frames = read(stream, chunk);
            assertEquals(3, frames.size());
            // The head frame starts with byte 0 and comes first, once, before the two command
            // frames.
            assertEquals(0, frames.get(0)[0]);
            assertArrayEquals(new byte[]{4, 'a', 'b', 'c'}, frames.get(1));
            assertArrayEquals(new byte[]{5}, frames.get(2));
        }
        ByteBuffer head = le(read(stream, stream.length).get(0));
        // Skips the leading 0 byte.
        head.get();
        StringBuilder identity = new StringBuilder();
        // Five strings follow, the first five init arguments in order, and then the int user id.
        for (int i = 0; i < 5; i++) {
            identity.append(str(head)).append('|');
        }
        int userId = head.getInt();
        // The 7 passed to init comes back as the user id.
        assertEquals("en|youtujsq|10.0.0.2|dev-1|1.3.05|7", identity.toString() + userId);
        // The head closes with getSign over the six identity values joined without separators.
        assertEquals(CLibUtils.getSign("enyoutujsq10.0.0.2dev-11.3.057"), str(head));
    }

    @Test
    public void vpnDataFramesAreSeparateFromCommandFrames() {
        long pack = CLibUtils.createCtx();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Length argument 3 sends only the first three of the four bytes.
        out.writeBytes(CLibUtils.packetVpnV1(pack, (byte) 3, new byte[]{9, 8, 7, 6}, 3, -1L));
        out.writeBytes(CLibUtils.packetData(pack, 22, new byte[]{0}));
        byte[] stream = out.toByteArray();
        long ctx = CLibUtils.getPacketDataV1(0, stream, stream.length, true);
        // Both frames were fed, yet checkCmd returns nothing while the VPN frame is ahead of the
        // command frame.
        assertNull(CLibUtils.checkCmd(ctx));
        // unPacketVpnV1 returns the VPN payload alone, with no command byte, and a second call
        // finds no more.
        assertArrayEquals(new byte[]{9, 8, 7}, CLibUtils.unPacketVpnV1(ctx, null, null));
        assertNull(CLibUtils.unPacketVpnV1(ctx, null, null));
        // Once the VPN frame is taken, the command frame comes out as command byte 22 followed by
        // payload 0.
        assertArrayEquals(new byte[]{22, 0}, CLibUtils.checkCmd(ctx));
    }

    @Test
    public void dbRequestsAndRepliesRoundTrip() {
        DBPacket hello = (DBPacket) new Cmd4Packet(null, false).setCmd(CmdServer.USER_HELLO).setProtocol(Cmd.CMD4);
        hello.addParam("context", "c1");
        ProtocolFactory.getProtocolInterface(4).serialization(hello);
        ByteBuffer req = le(hello.getSerializaData().array());
        // A cmd 4 request is an int user id of 0 and a pair count byte of 1, followed by the cmd,
        // key and value strings and nothing else.
        assertEquals(0, req.getInt());
        assertEquals(1, req.get());
        assertEquals("user_hello|context|c1", str(req) + "|" + str(req) + "|" + str(req));
        assertEquals(0, req.remaining());

        DBResult result = (DBResult) ProtocolFactory.getProtocolInterface(4)
                .deserialization(le(reply("user_hello", "{\"ret\":\"0\",\"context\":\"c1\"}", new byte[0])));
        assertEquals(CmdServer.USER_HELLO, result.cmd);
        assertEquals(Cmd.CMD4, result.protocol);
        assertEquals("c1", result.getContext());

        Cmd6Packet segment = new Cmd6Packet(null, false);
        segment.setCmd(CmdServer.USER_DOWNLOAD).setProtocol(Cmd.CMD6);
        // Flag 5 is written right after the cmd string, followed by an int 0.
        segment.setFlag(5);
        segment.addParam("sha256", "ab");
        ProtocolFactory.getProtocolInterface(6).serialization(segment);
        req = le(segment.getSerializaData().array());
        // Position 5 skips the user id int and the pair count byte.
        req.position(5);
        assertEquals("user_download", str(req));
        assertEquals(5, req.getInt());
        assertEquals(0, req.getInt());
        assertEquals("sha256=ab", str(req) + "=" + str(req));
        assertEquals(0, req.remaining());

        // The cmd 6 tail is int type 2, int length 3, then the three stream bytes: 4 + 4 + 3 = 11
        // bytes.
        byte[] tail = le(new byte[11]).putInt(2).putInt(3).put(new byte[]{1, 2, 3}).array();
        String json = "{\"context\":\"c6\",\"seek\":\"5\"}";
        Cmd6ResultData data = (Cmd6ResultData) ProtocolFactory.getProtocolInterface(6)
                .deserialization(le(reply("user_download", json, tail)));
        assertEquals(2, data.type);
        assertArrayEquals(new byte[]{1, 2, 3}, data.stream);
        // data keeps the JSON text unchanged.
        assertEquals(json, data.data);
        assertEquals("c6", data.getContext());

        DBPacket speed = (DBPacket) new Cmd5Packet(null).setSpeedType(Cmd5Packet.SpeedType.ST_GETNODE_INFO).setProtocol(Cmd.CMD5);
        ProtocolFactory.getProtocolInterface(5).serialization(speed);
        // The speed request is four zero bytes followed by two bytes of 1, with no strings.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 1}, speed.getSerializaData().array());
        // 39 bytes: type byte 1, int status 1, int length 2, two data bytes, long 123, then five
        // ints; 1 + 4 + 4 + 2 + 8 + 20 = 39.
        byte[] info = le(new byte[39]).put((byte) 1).putInt(1).putInt(2).put(new byte[]{7, 7})
                .putLong(123L).putInt(10).putInt(20).putInt(30).putInt(40).putInt(50).array();
        Cmd5Result node = (Cmd5Result) ProtocolFactory.getProtocolInterface(5).deserialization(le(info));
        assertEquals(Cmd5Packet.SpeedType.ST_GETNODE_INFO, node.type);
        assertEquals(1, node.dbStatus);
        assertEquals(2, node.dataLen);
        assertEquals(123L, node.nodeTimeMs);
        // nodeTimeS is the last int, 50; the ints 10 to 40 before it are not asserted.
        assertEquals(50, node.nodeTimeS);
    }

    @Test
    public void nodeRepliesCarryTheAddressTailOnlyForCmd10() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The node reply is a leading byte 0, the config string, the session string, then twelve
        // address bytes.
        out.write(0);
        CLibUtils.writeStr(out, "ss://127.0.0.2,7001,s1");
        CLibUtils.writeStr(out, "s1");
        // Three groups of four bytes: the intranet address, then two DNS addresses. (byte) 200 is
        // negative as a Java byte, so the expected "200." form checks that octets are read
        // unsigned.
        out.writeBytes(new byte[]{10, 0, 0, 2, 8, 8, 8, 8, (byte) 200, 1, 1, 1});
        byte[] bytes = out.toByteArray();
        // Protocol 10 reads the twelve-byte tail into intranetiIP and dnsList.
        NodeResult tcp = (NodeResult) ProtocolFactory.getProtocolInterface(10).deserialization(le(bytes));
        assertEquals(Cmd.CMD10, tcp.protocol);
        assertEquals("s1", tcp.session);
        assertEquals("10.0.0.2", tcp.intranetiIP);
        assertEquals(Arrays.asList("8.8.8.8", "200.1.1.1"), tcp.dnsList);
        // Protocol 22 parses the same bytes but leaves the tail unread, so intranetiIP stays null
        // while config is set.
        NodeResult ss = (NodeResult) ProtocolFactory.getProtocolInterface(22).deserialization(le(bytes));
        assertEquals("ss://127.0.0.2,7001,s1", ss.config);
        assertNull(ss.intranetiIP);
    }
}
