package com.torrelio.youtu.tcp.core;

/**
 * The settings the tun interface is built with.
 */
public class TunConfig {
    public String address = "10.8.0.2";
    public String dns = "8.8.8.8";
    /**
     * Default tun MTU; 1500 is the standard Ethernet payload size.
     */
    public int mtu = 1500;
}
