/*
 * Runs one non-blocking TCP connection for the shared network loop. connect() opens the channel
 * and starts a connect timer, send() frames a payload through the native send context and queues
 * it for flushWrites(), and onRead() feeds received bytes to the native receive context and
 * dispatches each complete frame. A reply's key finds the waiting packet in TimeoutControlor, and
 * the packet's callback gets the decoded result through ResultDispatcher. shutdown() is the single
 * teardown path; m_closed lets only its first caller release the channel, queue and context and
 * raise an event.
 */
package com.torrelio.youtu.NetworkFramework;

import android.text.TextUtils;

import com.torrelio.youtu.ContextManager.ContextItem;
import com.torrelio.youtu.ContextManager.ContextManager;
import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.ProtocolManager.ProtocolInterface;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.common.TimeoutInterface;
import com.torrelio.youtu.data.CLibUtils;
import com.torrelio.youtu.data.LogUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A framed TCP connection on the NetworkBase loop. It owns one ContextManager context (send and
 * receive codec contexts). Replies are matched to their packet through TimeoutControlor and handed
 * to ResultDispatcher. close() is local and raises no event; a remote close raises CE_CLOSE.
 */
public class TcpConnectionY extends ConnectionBase implements TimeoutInterface {
    /**
     * Connect timer length handed to TimeoutControlor; if it fires before the connect completes,
     * onTimeout shuts down and raises CE_CONNECT_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private final ConnectionInterface m_callback;
    /**
     * Set once by shutdown(); after that no connect success, send timeout or further close event
     * is raised.
     */
    private final AtomicBoolean m_closed = new AtomicBoolean(false);
    /**
     * Framed bytes waiting for the socket, oldest first, guarded by the deque's own monitor
     * because send() and flushWrites() may run on different threads.
     */
    private final ArrayDeque<ByteBuffer> m_writes = new ArrayDeque<>();
    private String m_host;
    private int m_port;
    /**
     * Caller's object, returned unchanged by getContext(); NodeServerLogout stores the login
     * result here.
     */
    private Object m_context;
    /**
     * ContextManager handle for this connection's send and receive codec contexts; 0 means
     * creation failed, and connect() treats that as a failed connect.
     */
    private long m_connectId;
    private SocketChannel m_channel;
    /**
     * These fields are volatile so threads other than the writer see current values through the
     * getters and dispatch().
     */
    private volatile boolean m_connected;
    private volatile long m_lastSendTime;
    private volatile long m_lastReviceTime;
    /**
     * Key from the latest buildConnectionContext(); dispatch() falls back to it for replies that
     * carry no context of their own.
     */
    private volatile String m_lastContext;
    /**
     * Counter behind buildConnectionContext(), touched only under that method's lock.
     */
    private int m_seq;

    public TcpConnectionY(ConnectionInterface cb) {
        m_callback = cb;
    }

    /**
     * Key of this connection's connect timer; onTimeout compares against it to tell a connect
     * timeout from a packet timeout.
     */
    private String connectKey() {
        return "connect:" + getConnectionId();
    }

    /**
     * Only starts the connect; the outcome arrives later through onConnected() or
     * onConnectFailed().
     */
    public void connect(String host, int port, Object context) {
        m_host = host;
        m_port = port;
        m_context = context;
        // Created before the channel, so every failure path below goes through shutdown(), which
        // releases it.
        m_connectId = ContextManager.getInstance().createContext();
        try {
            m_channel = SocketChannel.open();
            m_channel.configureBlocking(false);
            // The timer starts before connect(), so a connect that never completes still ends in
            // CE_CONNECT_TIMEOUT; this object is both the stored value and the timeout callback.
            TimeoutControlor.getInstance().add(connectKey(), this, CONNECT_TIMEOUT, this);
            m_channel.connect(new InetSocketAddress(host, port));
            // A zero context id or a refused registration counts as a failed connect; shutdown
            // then cancels the timer, and CE_CONNECT_FAIL is raised once.
            if (m_connectId == 0 || !NetworkBase.getInstance().register(this)) {
                onConnectFailed();
            }
        } catch (Exception e) {
            LogUtils.eLog(getClass().getName(), "[connect] " + host + ":" + port + " " + e);
            // Covers failures in opening, configuring or connecting the channel.
            onConnectFailed();
        }
    }

    SocketChannel getChannel() {
        return m_channel;
    }

    /**
     * Cancels the connect timer first so it cannot fire after success; if close() already ran, the
     * connection stays down and no event is raised.
     */
    void onConnected() {
        TimeoutControlor.getInstance().getAndDelelet(connectKey());
        if (!m_closed.get()) {
            m_connected = true;
            raise(ConnectionEvent.CE_CONNECT_SUCCESS, null);
        }
    }

    /**
     * CE_CONNECT_FAIL is raised only when this call performed the shutdown, so repeated failure
     * reports or an earlier close() stay silent.
     */
    void onConnectFailed() {
        if (shutdown()) {
            raise(ConnectionEvent.CE_CONNECT_FAIL, null);
        }
    }

    /**
     * Same guard for a remote close: CE_CLOSE is raised at most once and never after a local
     * close().
     */
    void onRemoteClosed() {
        if (shutdown()) {
            raise(ConnectionEvent.CE_CLOSE, null);
        }
    }

    /**
     * Local teardown; shutdown's result is ignored, so no event reaches the callback.
     */
    public void close() {
        shutdown();
    }

    /** Releases everything once; true for the caller that did it. */
    private boolean shutdown() {
        // compareAndSet lets only the first caller run the teardown, whether that is close, a
        // connect failure, a remote close or a connect timeout.
        if (!m_closed.compareAndSet(false, true)) {
            return false;
        }
        m_connected = false;
        // Cancels a connect timer that may still be pending.
        TimeoutControlor.getInstance().getAndDelelet(connectKey());
        try {
            if (m_channel != null) {
                m_channel.close();
            }
        } catch (Exception e) {
            LogUtils.eLog(getClass().getName(), "[close] " + e);
        }
        // Queued frames that were never written are dropped.
        synchronized (m_writes) {
            m_writes.clear();
        }
        // Released once, matching the createContext in connect().
        ContextManager.getInstance().releaseContext(m_connectId);
        return true;
    }

    private void raise(ConnectionEvent event, Object param) {
        m_callback.onConnectionEvent(event, this, param);
    }

    @Override
    public void onTimeout(String key, Object obj) {
        // A connect-timer key means the connect never completed; any other key belongs to an entry
        // registered with this connection as callback, and its stored object (the packet, for
        // NodeServerLogout.send) is passed on with CE_SEND_TIMEOUT.
        if (key.equals(connectKey())) {
            if (shutdown()) {
                raise(ConnectionEvent.CE_CONNECT_TIMEOUT, null);
            }
        } else if (!m_closed.get()) {
            raise(ConnectionEvent.CE_SEND_TIMEOUT, obj);
        }
    }

    /**
     * Frames the payload with the command through the native send context and queues it; wantWrite
     * then asks NetworkBase for a write pass.
     */
    public void send(byte[] payload, int cmd) {
        ContextItem sendContext = ContextManager.getInstance().getSendContext(m_connectId);
        // No send context exists, so the payload is dropped silently.
        if (sendContext == null) {
            return;
        }
        byte[] frame;
        // entry/leave bracket every use of the handle, as onRead() does, and finally pairs leave
        // with entry even on the early return below.
        sendContext.entry();
        try {
            // A zero handle means no native context, so the payload is dropped.
            if (sendContext.getContext() == 0) {
                return;
            }
            frame = CLibUtils.packetData(sendContext.getContext(), cmd, payload);
        } finally {
            sendContext.leave();
        }
        // Stamped when the frame is queued, not when it is written to the socket.
        m_lastSendTime = System.currentTimeMillis();
        synchronized (m_writes) {
            m_writes.add(ByteBuffer.wrap(frame));
        }
        NetworkBase.getInstance().wantWrite(this);
    }

    /** Writes what the socket takes; true when nothing is left queued. */
    boolean flushWrites() throws java.io.IOException {
        // Held for the whole flush so send() cannot add while the head buffer is being written.
        synchronized (m_writes) {
            while (!m_writes.isEmpty()) {
                ByteBuffer buffer = m_writes.peek();
                m_channel.write(buffer);
                // A partial write leaves the buffer at the head with its position advanced, so the
                // next call resumes mid-frame and frame order is kept.
                if (buffer.hasRemaining()) {
                    return false;
                }
                m_writes.poll();
            }
            return true;
        }
    }

    void onRead(byte[] data, int length) {
        // Stamped on every read, even when the bytes complete no frame.
        m_lastReviceTime = System.currentTimeMillis();
        ContextItem reviceContext = ContextManager.getInstance().getReviceContext(m_connectId);
        if (reviceContext == null) {
            return;
        }
        long ctx;
        reviceContext.entry();
        try {
            // A zero handle marks the first read: the native call is told so, and the handle it
            // returns is saved for later reads.
            boolean first = reviceContext.getContext() == 0;
            ctx = CLibUtils.getPacketDataV1(reviceContext.getContext(), data, length, first);
            if (first) {
                reviceContext.setContext(ctx);
            }
        } finally {
            reviceContext.leave();
        }
        byte[] frame;
        // checkCmd is polled until it returns null, so one read can yield several frames or none.
        while ((frame = CLibUtils.checkCmd(ctx)) != null) {
            dispatch(frame);
        }
    }

    /**
     * Decodes one frame, finds the packet waiting for it and hands the result and callback to
     * ResultDispatcher; anything unmatched is logged and dropped.
     */
    private void dispatch(byte[] frame) {
        // The first byte is the command, read unsigned (byte 0xFF gives 255, not -1); the rest is
        // the body.
        int cmd = frame[0] & 0xFF;
        ProtocolInterface protocol = ProtocolFactory.getProtocolInterface(cmd);
        // slice() makes the body start at position 0 for the protocol, and the little-endian order
        // applies to every multi-byte field the protocol reads.
        ResultBase result = protocol == null ? null : (ResultBase) protocol.deserialization(
                ByteBuffer.wrap(frame, 1, frame.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN));
        if (result == null) {
            LogUtils.eLog(getClass().getName(), "[dispatch] dropped frame cmd:" + cmd + " len:" + (frame.length - 1));
            return;
        }
        // Backend results name their own context; other results fall back to the latest key from
        // buildConnectionContext().
        String key = result instanceof DBResult ? ((DBResult) result).getContext() : m_lastContext;
        // An empty key skips the lookup; otherwise the waiting packet is taken from
        // TimeoutControlor under that key.
        Object object = TextUtils.isEmpty(key) ? null : TimeoutControlor.getInstance().getAndDelelet(key);
        // No entry, an entry that is not a packet, or a packet without a callback: nothing can
        // take the result.
        if (!(object instanceof PacketBase) || ((PacketBase) object).getResultCallback() == null) {
            LogUtils.eLog(getClass().getName(), "[dispatch] late or unknown reply, context:" + key);
            return;
        }
        PacketBase packet = (PacketBase) object;
        // Copies the request's tag, sub command and screen flag onto the result so the callback
        // sees them together with the reply.
        if (result instanceof DBResult && packet instanceof DBPacket) {
            DBResult dbResult = (DBResult) result;
            dbResult.tag = packet.getTag();
            dbResult.subCmd = ((DBPacket) packet).getSubCmd();
            dbResult.isScreen = ((DBPacket) packet).isScreen();
        }
        ResultInterface callback = packet.getResultCallback();
        // Node results and all others go to separate ResultDispatcher entry points.
        if (result instanceof NodeResult) {
            ResultDispatcher.getInstance().addNodeResult(callback, result, this);
        } else {
            ResultDispatcher.getInstance().addDBResult(callback, result, this);
        }
    }

    /** A fresh key per packet for replies that carry no context (cmd 5, node commands). */
    public synchronized String buildConnectionContext() {
        // Example: for connection id 7, the first two calls give conn:7:1 and then conn:7:2.
        m_lastContext = "conn:" + getConnectionId() + ":" + (++m_seq);
        return m_lastContext;
    }

    public boolean isConnected() {
        return m_connected;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public long getConnectId() {
        return m_connectId;
    }

    public Object getContext() {
        return m_context;
    }

    public long getLastReviceTime() {
        return m_lastReviceTime;
    }

    public long getLastSendTime() {
        return m_lastSendTime;
    }
}
