/*
 * The callback through which a connection reports each event, with an event-specific parameter.
 */
package com.torrelio.youtu.NetworkFramework;

public interface ConnectionInterface {
    void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object param);
}
