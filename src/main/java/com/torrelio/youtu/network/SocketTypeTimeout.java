/*
 * Maps a kind of socket to a reply timeout.
 */
package com.torrelio.youtu.network;

/** Reply timeouts in ms per kind of socket. */
public class SocketTypeTimeout {
    private static final SocketTypeTimeout m_instance = new SocketTypeTimeout();

    public enum SocketType {
        SocketNomal,
        SocketSpeed
    }

    public static SocketTypeTimeout getInstance() {
        return m_instance;
    }

    public int getTimeoutFromSocketType(SocketType type) {
        // SocketSpeed gets 3000 ms; SocketNomal and null get 10000 ms.
        return type == SocketType.SocketSpeed ? 3000 : 10000;
    }
}
