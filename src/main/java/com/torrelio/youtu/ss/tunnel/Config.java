package com.torrelio.youtu.ss.tunnel;

import java.net.InetSocketAddress;

/**
 * A tunnel's settings; ServerAddress is the server every tunnel of this config connects to.
 */
public abstract class Config {
    /**
     * Public and mutable. TmtV2VpnService treats null as a config that could not be read.
     */
    public InetSocketAddress ServerAddress;
}
