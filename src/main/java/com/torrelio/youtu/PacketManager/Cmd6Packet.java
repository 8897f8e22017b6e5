/*
 * Holds the flag and the optional byte stream that Cmd6Protocol writes after the command string.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.ResultData.ResultInterface;

/** A file-segment request: flag (the seek) and an optional byte stream. */
public class Cmd6Packet extends DBPacket {
    private int m_flag;
    /**
     * Cmd6Protocol sends a null stream as a zero-length stream.
     */
    private byte[] m_stream;

    public Cmd6Packet(ResultInterface cb, boolean isScreen) {
        super(cb, isScreen);
    }

    public void setFlag(int flag) {
        m_flag = flag;
    }

    public int getFlag() {
        return m_flag;
    }

    public void setStream(byte[] stream) {
        m_stream = stream;
    }

    public byte[] getStream() {
        return m_stream;
    }
}
