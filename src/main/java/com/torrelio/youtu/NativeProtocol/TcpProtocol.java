package com.torrelio.youtu.NativeProtocol;

import com.torrelio.youtu.tcp.util.CommonMethods;

/**
 * A view over the TCP header at offset in a packet buffer; fields are read and written in place.
 */
public class TcpProtocol {
    private final byte[] m_Data;
    private final int m_Offset;

    public TcpProtocol(byte[] data, int offset, int length) {
        m_Data = data;
        m_Offset = offset;
    }

    public int getSrcPort() {
        return CommonMethods.readShort(m_Data, m_Offset);
    }

    public void setSrcPort(int port) {
        CommonMethods.writeShort(m_Data, m_Offset, port);
    }

    public int getDestPort() {
        return CommonMethods.readShort(m_Data, m_Offset + 2);
    }

    public void setDestPort(int port) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, port);
    }

    public long getSeqNumberU() {
        // Masked so the 32-bit field reads unsigned: 0xFFFFFFFF gives 4294967295, not -1.
        return CommonMethods.readInt(m_Data, m_Offset + 4) & 0xFFFFFFFFL;
    }

    public long getAckNumberU() {
        return CommonMethods.readInt(m_Data, m_Offset + 8) & 0xFFFFFFFFL;
    }

    /** In bytes. */
    public int getHeaderLen() {
        // The data offset counts 32-bit words: 5 gives 20 bytes.
        return ((m_Data[m_Offset + 12] >> 4) & 0x0F) * 4;
    }

    /** URG ACK PSH RST SYN FIN (the ECN bits are left out). */
    public int getFlag() {
        return m_Data[m_Offset + 13] & 0x3F;
    }

    public int getWindow() {
        return CommonMethods.readShort(m_Data, m_Offset + 14);
    }

    /** Stores the checksum over the IPv4 pseudo-header and the segment after the fields were changed. */
    public void computeChecksum(IPProtocolV4 ip) {
        // The TCP length for the pseudo-header, so the IP total size must be set first. For
        // example, a total of 60 with a 20-byte IP header gives 40.
        int length = ip.getTotalSize() - ip.getHeaderSize();
        // The pseudo-header as 16-bit words: both addresses split into halves, then the protocol
        // and the length. >>> keeps the high half unsigned.
        long sum = (ip.getSrcIp() >>> 16) + (ip.getSrcIp() & 0xFFFF) + (ip.getDestIp() >>> 16)
                + (ip.getDestIp() & 0xFFFF) + ip.getProtocol() + length;
        // Zeroed first because the sum covers this field.
        CommonMethods.writeShort(m_Data, m_Offset + 16, 0);
        CommonMethods.writeShort(m_Data, m_Offset + 16, CommonMethods.checksum(sum, m_Data, m_Offset, length));
    }
}
