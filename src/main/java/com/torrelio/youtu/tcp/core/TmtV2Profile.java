package com.torrelio.youtu.tcp.core;

import java.io.Serializable;
import java.util.List;

/**
 * The start parameters LauncherTmtV2 hands to TmtV2VpnService: the node, its ss:// config
 * (data), the apps to route (empty: all but this one) and the mode flag.
 */
public class TmtV2Profile implements Serializable {
    public String ip;
    public int port;
    public String data;
    /**
     * Must not be null, because establish calls isEmpty on it.
     */
    public List<String> packageNames;
    /**
     * Only handed on to the VerifyCallback.
     */
    public boolean isUdp;
}
