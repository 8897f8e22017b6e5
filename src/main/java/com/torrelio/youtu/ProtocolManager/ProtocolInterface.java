/*
 * Contract for registered protocols: serialization reports success as a boolean, deserialization
 * returns an untyped result.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.PacketBase;

import java.nio.ByteBuffer;

public interface ProtocolInterface {
    boolean serialization(PacketBase packet);
    Object deserialization(ByteBuffer data);
}
