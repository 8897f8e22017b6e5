/*
 * Writes a file-segment request after the common header and reads its reply, which extends the
 * backend reply with a type, a stream and the json text from the result map.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.Cmd6Packet;
import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.ResultData.Cmd6ResultData;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Request: header | str cmd | u32 flag | u32 streamLen | stream | pairs to the end.
 * Reply: the backend reply, then u32 type | u32 streamLen | stream.
 */
public class Cmd6Protocol extends Cmd4Protocol {

    @Override
    protected int calcSerializaBufferSize(PacketBase packet) {
        byte[] stream = ((Cmd6Packet) packet).getStream();
        // The 8 covers the flag and stream-length ints, and a null stream adds no bytes; for
        // example, a 100-byte stream adds 108.
        return super.calcSerializaBufferSize(packet) + 8 + (stream == null ? 0 : stream.length);
    }

    @Override
    protected void serializeProtocolBody(PacketBase packet, ByteBuffer byteBuffer) {
        Cmd6Packet cmd6Packet = (Cmd6Packet) packet;
        byte[] cmdArray = cmd6Packet.getCmd().getValue().getBytes(StandardCharsets.UTF_8);
        // The command name goes out as a u16 byte count followed by its UTF-8 bytes, so non-ASCII
        // names count bytes, not characters.
        byteBuffer.putShort((short) cmdArray.length);
        byteBuffer.put(cmdArray);
        byte[] stream = cmd6Packet.getStream();
        byteBuffer.putInt(cmd6Packet.getFlag());
        // A null stream is written as length 0 with nothing after it, matching the size
        // calculation.
        byteBuffer.putInt(stream == null ? 0 : stream.length);
        if (stream != null) {
            byteBuffer.put(stream);
        }
        // The params fill the rest of the buffer.
        serializeProtocolParams(cmd6Packet.getParams(), byteBuffer);
    }

    @Override
    protected Object desrialize(ByteBuffer byteBuffer) {
        return readReply(byteBuffer, new Cmd6ResultData(), Cmd.CMD6);
    }

    @Override
    protected void readTail(ByteBuffer byteBuffer, DBResult result) {
        Cmd6ResultData data = (Cmd6ResultData) result;
        data.type = byteBuffer.getInt();
        data.stream = readBytes(byteBuffer);
        // A missing json entry leaves data null; a non-string entry throws, and readReply then
        // returns null.
        data.data = (String) result.result.get("json");
    }
}
