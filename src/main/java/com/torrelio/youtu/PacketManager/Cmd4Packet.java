/*
 * Adds nothing to DBPacket; both constructor arguments go straight to it.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.ResultData.ResultInterface;

public class Cmd4Packet extends DBPacket {

    public Cmd4Packet(ResultInterface cb, boolean isScreen) {
        super(cb, isScreen);
    }
}
