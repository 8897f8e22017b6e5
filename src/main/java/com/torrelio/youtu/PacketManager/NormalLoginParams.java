/*
 * Immutable holder for the fields of one normal node login, set in the constructor and only read
 * afterwards.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.common.AccelerateMode;
import com.torrelio.youtu.common.AccelerateRang;

/** The fields of a node login; a null connectData is left out on the wire. */
public class NormalLoginParams {
    private final String m_userName;
    private final String m_password;
    private final String m_connectData;
    private final AccelerateRang m_accelerateRang;
    private final AccelerateMode m_accelerateMode;
    private final int m_nodeId;

    /**
     * Arguments are stored as given, with no null or range checks, so a null connectData is
     * accepted.
     */
    public NormalLoginParams(String userName, String password, String connectData,
                             AccelerateRang accelerateRang, AccelerateMode accelerateMode, int nodeId) {
        m_userName = userName;
        m_password = password;
        m_connectData = connectData;
        m_accelerateRang = accelerateRang;
        m_accelerateMode = accelerateMode;
        m_nodeId = nodeId;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getPassword() {
        return m_password;
    }

    public String getConnectData() {
        return m_connectData;
    }

    public AccelerateRang getAccelerateRang() {
        return m_accelerateRang;
    }

    public AccelerateMode getAccelerateMode() {
        return m_accelerateMode;
    }

    public int getNodeId() {
        return m_nodeId;
    }
}
