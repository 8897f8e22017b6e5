/*
 * The outcomes a connection reports to its owner through ConnectionInterface.
 */
package com.torrelio.youtu.NetworkFramework;

public enum ConnectionEvent {
    CE_CONNECT_SUCCESS,
    CE_CONNECT_FAIL,
    CE_CONNECT_TIMEOUT,
    CE_CLOSE,
    CE_SEND_TIMEOUT
}
