/*
 * A DBPacket for node info whose only request field is a speed type, which Cmd5Protocol writes as
 * one byte.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.ResultData.ResultInterface;

/** A node-info (speed) request; it has no backend command. */
public class Cmd5Packet extends DBPacket {
    private SpeedType m_speedType;

    public enum SpeedType {
        ST_GETNODE_INFO(1);

        private final int value;

        SpeedType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** null for an unknown value. */
        public static SpeedType valueOf(int value) {
            // Linear scan over the constants; this int overload is separate from the built-in
            // valueOf(String) name lookup.
            for (SpeedType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public Cmd5Packet(ResultInterface cb) {
        super(cb, false);
    }

    public Cmd5Packet setSpeedType(SpeedType speedType) {
        m_speedType = speedType;
        return this;
    }

    public SpeedType getSpeedType() {
        return m_speedType;
    }

    @Override
    protected boolean isComplete() {
        // Overrides DBPacket's check without calling super, so cmd and sub command are not
        // required; protocol and speed type are, because serialization reads
        // getSpeedType().getValue().
        return getProtocol() != null && m_speedType != null;
    }
}
