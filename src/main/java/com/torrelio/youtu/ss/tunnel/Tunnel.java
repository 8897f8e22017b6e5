package com.torrelio.youtu.ss.tunnel;

import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.tcp.LauncherTmtV2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a proxied TCP connection on the proxy's selector thread. Each tunnel has a brother:
 * what one side reads goes through its afterReceived/readUnpackData and the brother's beforeSend
 * to the brother's socket.
 */
public abstract class Tunnel {
    /** Kept free after each read so that beforeSend can frame the data in the same buffer. */
    private static final int HEADROOM = 64;
    /**
     * One buffer per tunnel, reused by every read and by onConnected.
     */
    private final ByteBuffer m_Buffer = ByteBuffer.allocate(20000);
    private final SocketChannel m_InnerChannel;
    private final Selector m_Selector;
    private InetSocketAddress m_ServerEP;
    /**
     * Empty means nothing is pending. It is replaced whole on each append.
     */
    private ByteBuffer m_SendRemain = ByteBuffer.allocate(0);
    private Tunnel m_BrotherTunnel;
    private boolean m_Disposed;
    protected InetSocketAddress m_DestAddress;

    protected Tunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        m_InnerChannel = innerChannel;
        m_Selector = selector;
        // A channel must be non-blocking before it can be registered with a selector.
        innerChannel.configureBlocking(false);
    }

    protected Tunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        // m_ServerEP is set only by this constructor. Accepted channels have none and are never
        // connected.
        this(SocketChannel.open(), selector);
        m_ServerEP = serverAddress;
    }

    protected abstract void onConnected(ByteBuffer buffer) throws Exception;

    protected abstract boolean isTunnelEstablished();

    protected abstract void beforeSend(ByteBuffer buffer) throws Exception;

    protected abstract void afterReceived(ByteBuffer buffer) throws Exception;

    /** True when buffer now holds the next payload to hand to the brother. */
    protected abstract boolean readUnpackData(ByteBuffer buffer, byte[] data);

    protected abstract void onDispose();

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        m_BrotherTunnel = brotherTunnel;
    }

    /** Connects to the server; destAddress is the target the server is asked for. */
    public void connect(InetSocketAddress destAddress) throws IOException {
        m_DestAddress = destAddress;
        // Keeps the tunnel's own socket out of the VPN.
        LauncherTmtV2 launcher = LauncherTmtV2.getInstance();
        if (launcher != null) {
            launcher.protect(m_InnerChannel.socket());
        }
        // Interest is registered before connect so the selector reports when the connection
        // completes.
        interest(SelectionKey.OP_CONNECT, true);
        m_InnerChannel.connect(m_ServerEP);
    }

    private void interest(int ops, boolean on) throws IOException {
        SelectionKey key = m_InnerChannel.keyFor(m_Selector);
        if (key == null) {
            // The tunnel is attached to the key; TcpProxyServer casts it back to dispatch events.
            m_InnerChannel.register(m_Selector, on ? ops : 0, this);
        } else {
            // Only the given bits are added or removed; other interests stay.
            key.interestOps(on ? key.interestOps() | ops : key.interestOps() & ~ops);
        }
    }

    protected void beginReceive() throws Exception {
        interest(SelectionKey.OP_READ, true);
    }

    protected void onTunnelEstablished() throws Exception {
        beginReceive();
        // Neither side reads until the tunnel is established.
        m_BrotherTunnel.beginReceive();
    }

    /**
     * True when all of buffer was written. Otherwise the rest is kept (after any earlier rest) and
     * sent when the socket is writable; every caller passes copyRemainData true.
     */
    protected boolean write(ByteBuffer buffer, boolean copyRemainData) throws Exception {
        if (!m_SendRemain.hasRemaining()) {
            // Writes until done or until the socket takes 0 bytes. New data is never written ahead
            // of an earlier rest.
            while (buffer.hasRemaining() && m_InnerChannel.write(buffer) > 0) {
            }
            if (!buffer.hasRemaining()) {
                return true;
            }
        }
        // For example, 100 bytes pending plus 300 unwritten gives a 400-byte rest, with the old
        // bytes first.
        ByteBuffer remain = ByteBuffer.allocate(m_SendRemain.remaining() + buffer.remaining());
        remain.put(m_SendRemain).put(buffer).flip();
        m_SendRemain = remain;
        interest(SelectionKey.OP_WRITE, true);
        return false;
    }

    public void onConnectable() {
        try {
            m_InnerChannel.finishConnect();
            // Connect interest is dropped before onConnected so the key is not reported as
            // connectable again.
            interest(SelectionKey.OP_CONNECT, false);
            onConnected(m_Buffer);
        } catch (Exception e) {
            LogUtils.eLog(getClass().getSimpleName(), "[onConnectable] " + m_ServerEP + " " + e);
            dispose();
        }
    }

    public void onReadable() {
        try {
            ByteBuffer buffer = m_Buffer;
            buffer.clear();
            // At most 20000 - 64 = 19936 bytes are read, leaving 64 for the brother's beforeSend
            // to add framing.
            buffer.limit(buffer.capacity() - HEADROOM);
            int bytesRead = m_InnerChannel.read(buffer);
            if (bytesRead > 0) {
                buffer.flip();
                afterReceived(buffer);
                // A subclass may yield several payloads from one read. The loop ends when
                // readUnpackData returns false.
                while (readUnpackData(buffer, null)) {
                    // Payloads that arrive before the tunnel is established are not forwarded.
                    if (isTunnelEstablished() && buffer.hasRemaining()) {
                        m_BrotherTunnel.beforeSend(buffer);
                        // The brother cannot take more: stop reading until it has sent its rest.
                        if (!m_BrotherTunnel.write(buffer, true)) {
                            interest(SelectionKey.OP_READ, false);
                        }
                    }
                }
            } else if (bytesRead < 0) {
                // -1 means the peer closed, so both sides are closed.
                dispose();
            }
        } catch (Exception e) {
            dispose();
        }
    }

    /** The rest is already in its sent form: it does not go through beforeSend again. */
    public void onWritable() {
        try {
            while (m_SendRemain.hasRemaining() && m_InnerChannel.write(m_SendRemain) > 0) {
            }
            if (!m_SendRemain.hasRemaining()) {
                interest(SelectionKey.OP_WRITE, false);
                // When established, the rest was the brother's data, so the brother resumes
                // reading. Before that, the rest was this side's own handshake, so this side waits
                // for the reply.
                if (isTunnelEstablished()) {
                    m_BrotherTunnel.beginReceive();
                } else {
                    beginReceive();
                }
            }
        } catch (Exception e) {
            dispose();
        }
    }

    /** Closes this side and its brother. */
    public void dispose() {
        // The flag stops the brother's dispose from calling back into this one.
        if (m_Disposed) {
            return;
        }
        m_Disposed = true;
        try {
            // Closing the channel also cancels its selection keys.
            m_InnerChannel.close();
        } catch (IOException e) {
            LogUtils.eLog(getClass().getSimpleName(), "[dispose] " + e);
        }
        onDispose();
        if (m_BrotherTunnel != null) {
            m_BrotherTunnel.dispose();
        }
    }
}
