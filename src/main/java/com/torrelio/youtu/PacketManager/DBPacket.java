/*
 * Backend request packet that adds a command and sub command, a parameter map, a screen flag and
 * an optional timeout callback to PacketBase. isComplete() adds cmd and sub command to the
 * protocol check, and getPacketContext() builds a per-packet string key that notifyTimeout passes
 * on.
 */
package com.torrelio.youtu.PacketManager;

import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutInterface;
import com.torrelio.youtu.pojo2.CmdRequest;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** A backend request: command, sub command and its own copy of the params. */
public abstract class DBPacket extends PacketBase {
    /**
     * Shared by all DBPacket instances; each packet takes the next value when constructed, the
     * first being 1.
     */
    private static final AtomicLong s_seq = new AtomicLong();
    private final long m_seq = s_seq.incrementAndGet();
    private final boolean m_isScreen;
    /**
     * Owned by this packet; getParams() hands out this same map, not a copy, so changes made
     * through it change what the protocol serializes.
     */
    private final Map<String, String> m_params = new HashMap<>();
    private CmdServer m_cmd;
    private MsgType m_subCmd;
    private TimeoutInterface m_timeoutCallback;
    private Object m_timeoutParam;

    protected DBPacket(ResultInterface cb, boolean isScreen) {
        super(cb);
        m_isScreen = isScreen;
    }

    public DBPacket setCmd(CmdServer cmd) {
        m_cmd = cmd;
        return this;
    }

    public CmdServer getCmd() {
        return m_cmd;
    }

    public DBPacket setSubCmd(MsgType subCmd) {
        m_subCmd = subCmd;
        return this;
    }

    public MsgType getSubCmd() {
        return m_subCmd;
    }

    public void addParam(String key, String value) {
        m_params.put(key, value);
    }

    public Map getParams() {
        return m_params;
    }

    public boolean isScreen() {
        return m_isScreen;
    }

    @Override
    protected boolean isComplete() {
        return super.isComplete() && m_cmd != null && m_subCmd != null;
    }

    /** Unique while in flight: the request's context plus a process-wide sequence number. */
    public String getPacketContext() {
        // Example: if makeContext yields X and this is the 42nd packet made, the key is X:42, so
        // two otherwise identical requests still differ.
        return CmdRequest.makeContext(getTag(), getProtocol(), m_cmd, m_subCmd) + ":" + m_seq;
    }

    public void setTimeoutCallback(TimeoutInterface cb, Object param) {
        m_timeoutCallback = cb;
        m_timeoutParam = param;
    }

    public void notifyTimeout() {
        if (m_timeoutCallback != null) {
            // Does nothing without a callback; the callback gets the packet itself when no param
            // was given.
            m_timeoutCallback.onTimeout(getPacketContext(), m_timeoutParam != null ? m_timeoutParam : this);
        }
    }
}
