package com.torrelio.youtu.tcp.interfaces;

import com.torrelio.youtu.tcp.core.TunConfig;

/**
 * How TmtV2VpnService reports its state: code 200 when the tun is up, any other code when it could
 * not be started or was lost (the service then tears down).
 */
public interface VerifyCallback {
    /**
     * config carries the tun settings; any code other than 200 means the tun failed to start or
     * was lost.
     */
    void verifyCallback(int code, TunConfig config, boolean isUdp);

    void verifyCallbackV1(int code, String message);
}
