package com.torrelio.youtu.ss.tunnel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * The app side of a proxied connection (an accepted socket): bytes pass unchanged.
 */
public class RawTunnel extends Tunnel {
    /**
     * Set by each read and cleared by the first readUnpackData, so onReadable's loop forwards one
     * read exactly once.
     */
    private boolean m_Received;

    public RawTunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        super(innerChannel, selector);
    }

    /** Never called: the socket was accepted, not connected. */
    @Override
    protected void onConnected(ByteBuffer buffer) {
    }

    @Override
    protected boolean isTunnelEstablished() {
        // The accepted socket is already connected, so its data may flow as soon as the brother
        // takes it.
        return true;
    }

    @Override
    protected void beforeSend(ByteBuffer buffer) {
    }

    @Override
    protected void afterReceived(ByteBuffer buffer) {
        m_Received = true;
    }

    /** What was read is the payload, once. */
    @Override
    protected boolean readUnpackData(ByteBuffer buffer, byte[] data) {
        boolean received = m_Received;
        m_Received = false;
        return received;
    }

    @Override
    protected void onDispose() {
    }
}
