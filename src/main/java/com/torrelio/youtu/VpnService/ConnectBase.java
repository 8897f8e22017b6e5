package com.torrelio.youtu.VpnService;

import com.torrelio.youtu.network.Connection;

/**
 * Callbacks for one connect attempt: one on success, one with the state it failed in.
 */
public abstract class ConnectBase {
    public abstract void onConnectFinishCallback(Connection.HostInfo hostInfo);

    public abstract void onConnectFailCallback(Connection.HostInfo hostInfo, Connection.ConnectionState state);
}
