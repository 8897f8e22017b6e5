package com.torrelio.youtu.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class IpUtils {

    /** First IPv4 address of an up, non-loopback interface; "127.0.0.1" when there is none. */
    public static String getLocalIPAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                // IPv6 addresses are skipped; interface order decides which address wins when
                // several are up.
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }
}
