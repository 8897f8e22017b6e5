/*
 * Ends node sessions with one connection each. add() opens a TcpConnectionY carrying the login
 * result, a successful connect sends a CMD22 LT_LOGOUT packet with that login's session, and the
 * reply or any other connection event closes the connection and forgets it. The shared set tracks
 * live connections so stop() can close them all, and m_Running gates new work. close() raises no
 * event, so closing inside a callback does not re-enter onConnectionEvent.
 */
package com.torrelio.youtu.VpnControl;

import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.ConnectionEvent;
import com.torrelio.youtu.NetworkFramework.ConnectionInterface;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.Cmd;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ends node sessions: each add() sends LT_LOGOUT with the login's session on a connection of its
 * own. Runs between start() and stop() (the network infrastructure's lifetime).
 */
public class NodeServerLogout implements ConnectionInterface, ResultInterface {
    /**
     * Reply wait passed to TimeoutControlor; on expiry the connection raises CE_SEND_TIMEOUT,
     * which ends in done().
     */
    private static final int TIMEOUT = 10000;
    private static final NodeServerLogout m_instance = new NodeServerLogout();
    /**
     * A concurrent set because add(), stop() and the connection callbacks may touch it from
     * different threads.
     */
    private final Set<TcpConnectionY> m_Connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile so a stop() on one thread is seen by add() on another.
     */
    private volatile boolean m_Running;

    public static NodeServerLogout getInstance() {
        return m_instance;
    }

    /**
     * Sends a node command (cmd 22) on the connection; the reply comes back to the packet's
     * callback through ResultDispatcher. Returns the key the reply is awaited under.
     */
    static String send(TcpConnectionY connection, VpnPacket packet) {
        // A fresh key for each packet; dispatch() looks node replies up by this latest key.
        String key = connection.buildConnectionContext();
        packet.setProtocol(Cmd.CMD22);
        // Serialization fills the packet's buffer, which is sent below as a CMD22 frame.
        ProtocolFactory.getProtocolInterface(Cmd.CMD22.getValue()).serialization(packet);
        // Registered before sending so that even a fast reply finds the packet; the connection is
        // the timeout callback.
        TimeoutControlor.getInstance().add(key, packet, TIMEOUT, connection);
        connection.send(packet.getSerializaData().array(), Cmd.CMD22.getValue());
        return key;
    }

    public void start() {
        m_Running = true;
    }

    public void stop() {
        m_Running = false;
        for (TcpConnectionY connection : m_Connections) {
            connection.close();
        }
        // close() raises no event, so done() is not called for these connections and the set is
        // cleared here instead.
        m_Connections.clear();
    }

    public void add(String ip, int port, NodeResult login) {
        if (!m_Running) {
            return;
        }
        TcpConnectionY connection = new TcpConnectionY(this);
        // Added before connect() because a failed connect can call back into done() before
        // connect() returns; added later, the remove would come first and the entry would stay.
        m_Connections.add(connection);
        connection.connect(ip, port, login);
    }

    @Override
    public void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object param) {
        TcpConnectionY connectionY = (TcpConnectionY) connection;
        if (event == ConnectionEvent.CE_CONNECT_SUCCESS) {
            // The login result given to add() is the connection's context, and its session is what
            // gets logged out.
            send(connectionY, new VpnPacket(this).setLoginType(VpnPacket.LoginType.LT_LOGOUT)
                    .setSession(((NodeResult) connectionY.getContext()).session));
        } else {
            LogUtils.dLog(getClass().getName(), "[onConnectionEvent] " + event + " ip:" + connectionY.getHost());
            // A connect failure or timeout, a remote close or a send timeout each end this
            // connection's attempt.
            done(connectionY);
        }
    }

    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        // Reached through ResultDispatcher with the connection the reply arrived on.
        LogUtils.dLog(getClass().getName(), "[onResult] logout result:" + ((NodeResult) result).result);
        done((TcpConnectionY) connection);
    }

    private void done(TcpConnectionY connection) {
        // close() acts only once because of shutdown's guard, so a connection that is already shut
        // down is just removed.
        connection.close();
        m_Connections.remove(connection);
    }
}
