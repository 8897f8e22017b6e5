/*
 * Writes a node-info request's single speed-type byte and reads the node's status and load figures
 * into a Cmd5Result. Reading goes field by field in wire order, and any short or malformed body
 * gives null.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.Cmd5Packet;
import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.ResultData.Cmd5Result;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;

/**
 * Request: header | u8 speedType. Reply: u8 speedType | u32 dbStatus | u32 dataLen | data |
 * u64 nodeTimeMs | u32 upload | u32 download | u32 mem | u32 cpu | u32 nodeTimeS.
 */
public class Cmd5Protocol extends DBProtocol {

    @Override
    protected int calcSerializaBufferSize(PacketBase packet) {
        // One byte for the speed type on top of a fixed 5.
        return 5 + 1;
    }

    @Override
    protected void serializeProtocolBody(PacketBase packet, ByteBuffer byteBuffer) {
        // Only the low 8 bits of the code are written.
        byteBuffer.put((byte) ((Cmd5Packet) packet).getSpeedType().getValue());
    }

    @Override
    protected Object desrialize(ByteBuffer byteBuffer) {
        try {
            Cmd5Result result = new Cmd5Result();
            result.protocol = Cmd.CMD5;
            // An unknown code reads as a null type rather than failing.
            result.type = Cmd5Packet.SpeedType.valueOf(byteBuffer.get() & 0xFF);
            result.dbStatus = byteBuffer.getInt();
            result.data = Cmd4Protocol.readBytes(byteBuffer);
            // Taken from the array, so it always equals the length prefix just read.
            result.dataLen = result.data.length;
            result.nodeTimeMs = byteBuffer.getLong();
            result.uploadBandwith = byteBuffer.getInt();
            result.downloadBandwith = byteBuffer.getInt();
            result.memUsage = byteBuffer.getInt();
            result.cpuUsage = byteBuffer.getInt();
            result.nodeTimeS = byteBuffer.getInt();
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
