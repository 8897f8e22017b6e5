/*
 * Starts TCP connects to ip:port and reports how each one ends. doConnection wraps each attempt in
 * a HostInfo, which owns a TcpConnectionY and receives that connection's events. HostInfo turns
 * those events into either a success callback or a failure callback carrying a ConnectionState.
 * The singleton keeps every HostInfo in a concurrent set until close removes it, and release
 * closes all of them.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.ConnectionEvent;
import com.torrelio.youtu.NetworkFramework.ConnectionInterface;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.VpnService.ConnectBase;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** TCP reachability probes on TcpConnectionY: reports whether ip:port accepts a connection. */
public class Connection {
    private static final Connection m_instance = new Connection();
    /**
     * The set is backed by a ConcurrentHashMap, so release can iterate over it while close removes
     * entries, without a ConcurrentModificationException.
     */
    private final Set<HostInfo> m_hosts = Collections.newSetFromMap(new ConcurrentHashMap<HostInfo, Boolean>());

    public enum ConnectionState {
        CONNECT_FAIL,
        CONNECT_TIMEOUT,
        CLOSED
    }

    public static Connection getInstance() {
        return m_instance;
    }

    /**
     * The HostInfo is added before connect starts, so release can also close an attempt that is
     * still pending.
     */
    public void doConnection(String ip, int port, ContextBase ctx, ConnectBase cb) {
        HostInfo hostInfo = new HostInfo(ip, ctx, cb);
        m_hosts.add(hostInfo);
        hostInfo.m_connection.connect(ip, port, ctx);
    }

    public void release() {
        for (HostInfo hostInfo : m_hosts) {
            hostInfo.close();
        }
    }

    public class HostInfo implements ConnectionInterface {
        private final String m_host;
        private final ContextBase m_context;
        private final ConnectBase m_callback;
        private final TcpConnectionY m_connection = new TcpConnectionY(this);

        HostInfo(String host, ContextBase context, ConnectBase callback) {
            m_host = host;
            m_context = context;
            m_callback = callback;
        }

        public ContextBase getContext() {
            return m_context;
        }

        public String getHost() {
            return m_host;
        }

        public void close() {
            m_connection.close();
            m_hosts.remove(this);
        }

        @Override
        public void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object param) {
            // Events never remove this HostInfo from m_hosts; only close does that. Events other
            // than these four are ignored.
            switch (event) {
                case CE_CONNECT_SUCCESS:
                    m_callback.onConnectFinishCallback(this);
                    break;
                case CE_CONNECT_FAIL:
                    m_callback.onConnectFailCallback(this, ConnectionState.CONNECT_FAIL);
                    break;
                case CE_CONNECT_TIMEOUT:
                    m_callback.onConnectFailCallback(this, ConnectionState.CONNECT_TIMEOUT);
                    break;
                case CE_CLOSE:
                    m_callback.onConnectFailCallback(this, ConnectionState.CLOSED);
                    break;
                default:
                    break;
            }
        }
    }
}
