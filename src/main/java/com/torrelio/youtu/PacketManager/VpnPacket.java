/*
 * Request for a node command whose login type picks the operation; the login fields and the
 * session string ride along for the protocol to write.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.ResultData.ResultInterface;

/** A node command (cmd 10/22/30): login, session or logout. */
public class VpnPacket extends PacketBase {
    private LoginType m_loginType;
    private NormalLoginParams m_normalParam;
    private String m_session;

    /**
     * Each type carries a fixed code from getValue(); the CMD30 variants use two separate blocks,
     * 0x10 to 0x12 and 0x20 to 0x22, each in normal, session, logout order.
     */
    public enum LoginType {
        LT_NORMAL(0x01),
        LT_SESSION(0x02),
        LT_LOGOUT(0x03),
        LT_CMD30_TCP_NORMAL(0x20),
        LT_CMD30_TCP_SESSION(0x21),
        LT_CMD30_TCP_LOGOUT(0x22),
        LT_CMD30_SS_NORMAL(0x10),
        LT_CMD30_SS_SESSION(0x11),
        LT_CMD30_SS_LOGOUT(0x12);

        private final int value;

        LoginType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public VpnPacket(ResultInterface cb) {
        super(cb);
    }

    public VpnPacket setLoginType(LoginType loginType) {
        m_loginType = loginType;
        return this;
    }

    public LoginType getLoginType() {
        return m_loginType;
    }

    public VpnPacket setNormalParam(NormalLoginParams normalParam) {
        m_normalParam = normalParam;
        return this;
    }

    public NormalLoginParams getNormalParam() {
        return m_normalParam;
    }

    /**
     * Cmd10Protocol writes this string as the body of both session and logout commands.
     */
    public VpnPacket setSession(String session) {
        m_session = session;
        return this;
    }

    public String getSession() {
        return m_session;
    }
}
