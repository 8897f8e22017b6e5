/*
 * Reads node-command replies into a NodeResult and sizes and writes session and logout bodies from
 * the packet's session string. cmd() is the single hook subclasses override to tag results with a
 * different command.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;

/** Node commands; session and logout bodies are the session string. Cmd22/Cmd30 differ only in cmd(). */
public class Cmd10Protocol extends NodeProtocol {

    /**
     * Overridden by Cmd22Protocol and Cmd30Protocol; the value ends up in result.protocol.
     */
    protected Cmd cmd() {
        return Cmd.CMD10;
    }

    @Override
    public Object deserialization(ByteBuffer byteBuffer) {
        // An empty body gives null, which dispatch() logs and drops.
        if (!byteBuffer.hasRemaining()) {
            return null;
        }
        NodeResult result = new NodeResult();
        result.protocol = cmd();
        deserialResults(byteBuffer, result);
        return result;
    }

    @Override
    int calcLogoutBufferSize(PacketBase packet) {
        // Must match what serializeLogoutData writes; both use the session string helpers on the
        // same value.
        return getStringParamsSize(((VpnPacket) packet).getSession());
    }

    @Override
    int calcSessionBufferSize(PacketBase packet) {
        return getStringParamsSize(((VpnPacket) packet).getSession());
    }

    @Override
    void serializeSessionData(PacketBase packet, ByteBuffer byteBuffer) {
        serializeStringParams(byteBuffer, ((VpnPacket) packet).getSession());
    }

    @Override
    void serializeLogoutData(PacketBase packet, ByteBuffer byteBuffer) {
        serializeStringParams(byteBuffer, ((VpnPacket) packet).getSession());
    }
}
