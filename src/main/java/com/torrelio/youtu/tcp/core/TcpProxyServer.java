/*
 * Runs a non-blocking TCP server on an ephemeral local port, together with every tunnel, on one
 * Selector and one thread that the constructor starts. The tun loop fills m_Nat and rewrites app
 * packets so they reach getPort. onAccepted looks up the accepted socket's remote port in m_Nat,
 * pairs a RawTunnel for that socket with a ShadowsocksTunnel, and starts the remote connect. From
 * then on, run hands connect, read and write readiness to the Tunnel attached to each key. stop
 * ends the loop, which then disposes every tunnel and closes the server and the selector.
 */
package com.torrelio.youtu.tcp.core;

import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.ss.tunnel.RawTunnel;
import com.torrelio.youtu.ss.tunnel.Tunnel;
import com.torrelio.youtu.ss.tunnel.shadowsocks.ShadowsocksConfig;
import com.torrelio.youtu.ss.tunnel.shadowsocks.ShadowsocksTunnel;
import com.torrelio.youtu.tcp.util.CommonMethods;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local proxy the tun loop sends every app TCP connection to. Each accepted socket is paired
 * with a new ShadowsocksTunnel to the target its NAT entry names. One selector thread runs the
 * accepts and all tunnels.
 */
public class TcpProxyServer implements Runnable {
    /** App source port → {target ip, target port}, written by the tun loop's NAT. */
    public final Map<Integer, int[]> m_Nat = new ConcurrentHashMap<>();
    private final ShadowsocksConfig m_Config;
    private final Selector m_Selector;
    private final ServerSocketChannel m_Server;
    private volatile boolean m_Stopped;

    public TcpProxyServer(ShadowsocksConfig config) throws IOException {
        m_Config = config;
        m_Selector = Selector.open();
        m_Server = ServerSocketChannel.open();
        m_Server.configureBlocking(false);
        m_Server.socket().bind(new InetSocketAddress(0));
        m_Server.register(m_Selector, SelectionKey.OP_ACCEPT);
        new Thread(this, getClass().getSimpleName()).start();
    }

    public int getPort() {
        return m_Server.socket().getLocalPort();
    }

    public void stop() {
        m_Stopped = true;
        // wakeup makes a blocked select return so the flag is checked. Cleanup then runs on the
        // selector thread, not on the caller's thread.
        m_Selector.wakeup();
    }

    @Override
    public void run() {
        try {
            while (!m_Stopped) {
                m_Selector.select();
                Iterator<SelectionKey> keys = m_Selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // Removed by hand because the selector never clears the selected set, so a key
                    // left in it would be handled again.
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    // Each key gets one event per pass, in this order. A key that is both readable
                    // and writable is read now and written on a later pass, since it stays ready.
                    if (key.isAcceptable()) {
                        onAccepted();
                    } else if (key.isConnectable()) {
                        ((Tunnel) key.attachment()).onConnectable();
                    } else if (key.isReadable()) {
                        ((Tunnel) key.attachment()).onReadable();
                    } else if (key.isWritable()) {
                        ((Tunnel) key.attachment()).onWritable();
                    }
                }
            }
        } catch (Exception e) {
            // An exception that escapes a handler, such as an IOException from onAccepted, ends
            // the loop for all connections.
            LogUtils.eLog(getClass().getSimpleName(), "[run] " + e);
        }
        for (SelectionKey key : m_Selector.keys()) {
            if (key.attachment() instanceof Tunnel) {
                ((Tunnel) key.attachment()).dispose();
            }
        }
        try {
            m_Server.close();
            m_Selector.close();
        } catch (IOException e) {
            LogUtils.eLog(getClass().getSimpleName(), "[run] close " + e);
        }
    }

    private void onAccepted() throws IOException {
        SocketChannel local = m_Server.accept();
        // The remote port of the accepted socket is the app's source port, which the tun loop left
        // unchanged and used as the NAT key.
        int[] target = m_Nat.get(local.socket().getPort());
        if (target == null) {
            LogUtils.eLog(getClass().getSimpleName(), "[onAccepted] no NAT entry, port:" + local.socket().getPort());
            local.close();
            return;
        }
        try {
            String host = CommonMethods.ipIntToString(target[0]);
            Tunnel localTunnel = new RawTunnel(local, m_Selector);
            Tunnel remoteTunnel = new ShadowsocksTunnel(m_Config, m_Selector, host, target[1]);
            localTunnel.setBrotherTunnel(remoteTunnel);
            remoteTunnel.setBrotherTunnel(localTunnel);
            // Only the remote side connects now. The accepted socket is not registered with the
            // selector until beginReceive is called on it, as onTunnelEstablished does.
            remoteTunnel.connect(new InetSocketAddress(host, target[1]));
        } catch (Exception e) {
            LogUtils.eLog(getClass().getSimpleName(), "[onAccepted] port:" + local.socket().getPort() + " " + e);
            local.close();
        }
    }
}
