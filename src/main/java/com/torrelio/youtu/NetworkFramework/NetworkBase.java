/*
 * Runs one daemon thread around a Selector. Other threads queue connections through register and
 * wantWrite, which wake the selector, and the loop drains both queues before handling the ready
 * keys. Each key's attached TcpConnectionY gets onConnected, onRead, onRemoteClosed or
 * onConnectFailed. register refuses until start has run, and after stop the loop closes every
 * registered channel and the selector.
 */
package com.torrelio.youtu.NetworkFramework;

import com.torrelio.youtu.data.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The shared non-blocking I/O loop of every TcpConnectionY: connects, reads and writes on one
 * thread, which is also the only thread that deserialises replies.
 */
public class NetworkBase implements Runnable {
    private static final NetworkBase m_instance = new NetworkBase();
    /**
     * Work from other threads is queued here because channel registration and interest changes are
     * made only on the loop thread.
     */
    private final Queue<TcpConnectionY> m_registers = new ConcurrentLinkedQueue<>();
    private final Queue<TcpConnectionY> m_writers = new ConcurrentLinkedQueue<>();
    private Selector m_selector;
    private Thread m_thread;

    public static NetworkBase getInstance() {
        return m_instance;
    }

    public synchronized void start() {
        if (m_thread != null) {
            return;
        }
        try {
            m_selector = Selector.open();
        } catch (IOException e) {
            LogUtils.eLog(getClass().getName(), "[start] " + e);
            return;
        }
        m_thread = new Thread(this, "NetworkBase");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /** Ends the loop and closes every channel; no connection events are raised. */
    public synchronized void stop() {
        if (m_thread != null) {
            m_thread.interrupt();
            // wakeup returns the loop from select at once, so it sees the interrupt.
            m_selector.wakeup();
            // Clearing the thread lets a later start open a new selector and thread.
            m_thread = null;
        }
    }

    synchronized boolean register(TcpConnectionY connection) {
        if (m_thread == null) {
            return false;
        }
        m_registers.add(connection);
        m_selector.wakeup();
        return true;
    }

    synchronized void wantWrite(TcpConnectionY connection) {
        if (m_thread != null) {
            m_writers.add(connection);
            m_selector.wakeup();
        }
    }

    @Override
    public void run() {
        Selector selector = m_selector;
        // One read buffer is reused for every channel. onRead receives its backing array and the
        // byte count, so it must use the bytes before the next read.
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                selector.select(500);
            } catch (IOException e) {
                LogUtils.eLog(getClass().getName(), "[run] select: " + e);
                break;
            }
            TcpConnectionY connection;
            while ((connection = m_registers.poll()) != null) {
                try {
                    SocketChannel channel = connection.getChannel();
                    // An already connected channel is registered for reading and told onConnected
                    // at once; a pending one waits for OP_CONNECT.
                    boolean connected = channel.isConnected();
                    channel.register(selector, connected ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, connection);
                    if (connected) {
                        connection.onConnected();
                    }
                } catch (IOException e) {
                    connection.onConnectFailed();
                }
            }
            while ((connection = m_writers.poll()) != null) {
                SelectionKey key = connection.getChannel().keyFor(selector);
                try {
                    // Write interest is added only once the connect has finished. A connecting key
                    // gets it when finishConnect succeeds.
                    if (key != null && (key.interestOps() & SelectionKey.OP_CONNECT) == 0) {
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                } catch (CancelledKeyException e) {
                    // closed by its owner meanwhile
                }
            }
            for (SelectionKey key : selector.selectedKeys()) {
                connection = (TcpConnectionY) key.attachment();
                SocketChannel channel = (SocketChannel) key.channel();
                // The flag tells the catch below whether the failure came from finishConnect, so
                // that case gets onConnectFailed rather than onRemoteClosed.
                boolean connecting = false;
                try {
                    if (key.isConnectable()) {
                        connecting = true;
                        channel.finishConnect();
                        connecting = false;
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        connection.onConnected();
                    }
                    if (key.isValid() && key.isReadable()) {
                        buffer.clear();
                        int n = channel.read(buffer);
                        // A negative count means end of stream: the key is cancelled and the rest
                        // of this key's handling is skipped.
                        if (n < 0) {
                            key.cancel();
                            connection.onRemoteClosed();
                            continue;
                        }
                        connection.onRead(buffer.array(), n);
                    }
                    // A true result from flushWrites drops write interest until the next
                    // wantWrite.
                    if (key.isValid() && key.isWritable() && connection.flushWrites()) {
                        key.interestOps(SelectionKey.OP_READ);
                    }
                } catch (Exception e) {
                    key.cancel();
                    if (connecting) {
                        connection.onConnectFailed();
                    } else {
                        connection.onRemoteClosed();
                    }
                }
            }
            // The selected set is cleared by hand; otherwise the same keys would be handled again
            // after the next select.
            selector.selectedKeys().clear();
        }
        // Reached on interrupt or a failed select; channels are closed without any connection
        // callback.
        for (SelectionKey key : selector.keys()) {
            try {
                key.channel().close();
            } catch (IOException ignored) {
            }
        }
        try {
            selector.close();
        } catch (IOException ignored) {
        }
    }
}
