/*
 * Base of every outgoing request. It holds the tag and protocol set by chained setters, the
 * serialised bytes the protocol layer stores back, send bookkeeping, and the fixed callback that
 * dispatch() hands the reply to. builder() is the completeness gate, and subclasses extend
 * isComplete().
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;

/** A request on its way: routing data, its serialised payload and the callback for its reply. */
public abstract class PacketBase {
    /**
     * Final and set at construction; a null callback makes dispatch() drop any reply to this
     * packet.
     */
    private final ResultInterface m_resultCallback;
    private String m_tag;
    private Cmd m_protocol;
    private ByteBuffer m_serializeData;
    private long m_sendTime;
    private TcpConnectionY m_sendedConnection;

    protected PacketBase(ResultInterface resultCallback) {
        m_resultCallback = resultCallback;
    }

    public PacketBase setTag(String tag) {
        m_tag = tag;
        return this;
    }

    public String getTag() {
        return m_tag;
    }

    public PacketBase setProtocol(Cmd protocol) {
        m_protocol = protocol;
        return this;
    }

    public Cmd getProtocol() {
        return m_protocol;
    }

    /** This packet when it is complete enough to send, else null. */
    public PacketBase builder() {
        // Subclass overrides decide completeness; a null return is the signal not to send.
        if (!isComplete()) {
            LogUtils.eLog(getClass().getName(), "[builder] incomplete packet, tag:" + m_tag + " protocol:" + m_protocol);
            return null;
        }
        return this;
    }

    /**
     * Only the protocol is needed here; DBPacket chains onto this check, and Cmd5Packet re-checks
     * the protocol directly.
     */
    protected boolean isComplete() {
        return m_protocol != null;
    }

    public void setSerializeData(ByteBuffer data) {
        m_serializeData = data;
    }

    /**
     * NodeServerLogout sends this buffer's backing array after the protocol's serialization() has
     * filled it.
     */
    public ByteBuffer getSerializaData() {
        return m_serializeData;
    }

    public void setSendTime(long time) {
        m_sendTime = time;
    }

    public long getSendTime() {
        return m_sendTime;
    }

    public void setSendedConnection(TcpConnectionY connection) {
        m_sendedConnection = connection;
    }

    public TcpConnectionY getSendedConnection() {
        return m_sendedConnection;
    }

    public ResultInterface getResultCallback() {
        return m_resultCallback;
    }
}
