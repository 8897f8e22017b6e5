package com.torrelio.youtu.NativeProtocol;

import com.torrelio.youtu.tcp.util.CommonMethods;

/**
 * A view over the IPv4 header at offset in a packet buffer; fields are read and written in place.
 */
public class IPProtocolV4 {
    private final byte[] m_Data;
    private final int m_Offset;

    /**
     * length is not kept, and no field access is checked against the buffer's end.
     */
    public IPProtocolV4(byte[] data, int offset, int length) {
        m_Data = data;
        m_Offset = offset;
    }

    public int getProtocolVersion() {
        // The upper nibble of byte 0; 4 for IPv4.
        return (m_Data[m_Offset] >> 4) & 0x0F;
    }

    /** In bytes. */
    public int getHeaderSize() {
        // IHL counts 32-bit words: 5 gives 20 bytes, 15 gives 60.
        return (m_Data[m_Offset] & 0x0F) * 4;
    }

    public int getTotalSize() {
        return CommonMethods.readShort(m_Data, m_Offset + 2);
    }

    public void setTotalSize(int size) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, size);
    }

    public int getProtocol() {
        return m_Data[m_Offset + 9] & 0xFF;
    }

    public int getSrcIp() {
        return CommonMethods.readInt(m_Data, m_Offset + 12);
    }

    public void setSrcIp(int ip) {
        CommonMethods.writeInt(m_Data, m_Offset + 12, ip);
    }

    public int getDestIp() {
        return CommonMethods.readInt(m_Data, m_Offset + 16);
    }

    public void setDestIp(int ip) {
        CommonMethods.writeInt(m_Data, m_Offset + 16, ip);
    }

    /** Stores the header checksum after the fields were changed. */
    public void computeChecksum() {
        // Zeroed first because the sum covers the whole header, this field included.
        CommonMethods.writeShort(m_Data, m_Offset + 10, 0);
        CommonMethods.writeShort(m_Data, m_Offset + 10, CommonMethods.checksum(0, m_Data, m_Offset, getHeaderSize()));
    }
}
