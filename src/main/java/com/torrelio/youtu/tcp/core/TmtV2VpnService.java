package com.torrelio.youtu.tcp.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.torrelio.youtu.NativeProtocol.IPProtocolV4;
import com.torrelio.youtu.NativeProtocol.TcpProtocol;
import com.torrelio.youtu.R;
import com.torrelio.youtu.VpnControl.TcpStreamAnalysis;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.ss.tunnel.shadowsocks.ShadowsocksConfig;
import com.torrelio.youtu.tcp.interfaces.VerifyCallback;
import com.torrelio.youtu.tcp.util.CommonMethods;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The VPN (SS mode). Bound by LauncherTmtV2 with the profile; a worker establishes the tun and
 * runs the tun loop: TCP is NAT-rewritten to the local TcpProxyServer (which tunnels it to the
 * node), UDP to port 53 goes through a protected socket, other packets are dropped. The state
 * goes to the VerifyCallback: 200 once the tun is up, 500 when it could not start, 503 when it
 * was lost.
 */
public class TmtV2VpnService extends VpnService implements Runnable {
    private static final int DNS_PORT = 53;
    private final VpnBinder m_Binder = new VpnBinder();
    /** Opened once the launcher is connected (callback and activity set). */
    private final CountDownLatch m_Launched = new CountDownLatch(1);
    private volatile VerifyCallback m_VerifyCallback;
    private volatile Activity m_Activity;
    private volatile boolean m_Stopping;
    private volatile ParcelFileDescriptor m_Tun;
    private volatile TcpProxyServer m_ProxyServer;
    private FileOutputStream m_TunOut;
    private TmtV2Profile m_Profile;

    public class VpnBinder extends Binder {
        public TmtV2VpnService getService() {
            return TmtV2VpnService.this;
        }
    }

    public void setVerifyCallback(VerifyCallback verifyCallback) {
        m_VerifyCallback = verifyCallback;
    }

    public void setActivity(Activity activity) {
        m_Activity = activity;
        // The latch opens here, so the worker waits for this call but not for setVerifyCallback. A
        // callback that is set only after a report is sent misses that report.
        m_Launched.countDown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder. Any other bind
        // carries the profile and starts a new worker, one per such bind.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        m_Profile = (TmtV2Profile) intent.getSerializableExtra("TmtProfile");
        new Thread(this, getClass().getSimpleName()).start();
        return m_Binder;
    }

    /** The launcher's unbind is the stop (the system keeps its own binding while the tun is up). */
    @Override
    public boolean onUnbind(Intent intent) {
        teardown();
        return false;
    }

    @Override
    public void onDestroy() {
        teardown();
        super.onDestroy();
    }

    @Override
    public void run() {
        TunConfig config = new TunConfig();
        try {
            // The result of the timed wait is not checked. After five seconds the worker goes on
            // without an activity, and establish then sets no configure intent.
            m_Launched.await(5, TimeUnit.SECONDS);
            ShadowsocksConfig ss = ShadowsocksConfig.parse(m_Profile.data);
            if (ss.ServerAddress == null) {
                throw new IOException("bad config " + m_Profile.data);
            }
            m_ProxyServer = new TcpProxyServer(ss);
            m_Tun = establish(config);
            if (m_Tun == null) {
                throw new IOException("establish() gave no tun");
            }
            verify(200, config);
            runTun(config);
        } catch (Exception e) {
            LogUtils.eLog(getClass().getSimpleName(), "[run] " + e);
        } finally {
            // Reached on every exit: 500 if no tun came up, including a bad config or a proxy
            // failure, and 503 if the tun was up and the loop ended. On a requested stop
            // m_Stopping is already set, so verify stays silent.
            verify(m_Tun == null ? 500 : 503, null);
            teardown();
        }
    }

    private ParcelFileDescriptor establish(TunConfig config) throws Exception {
        Builder builder = new Builder().setSession(getString(R.string.app_name)).setMtu(config.mtu)
                .addAddress(config.address, 32).addRoute("0.0.0.0", 0).addDnsServer(config.dns);
        // With an empty list, this app is excluded and the loop below adds nothing. With a list,
        // only those apps use the tun. The two kinds are never both added.
        if (m_Profile.packageNames.isEmpty()) {
            builder.addDisallowedApplication(getPackageName());
        }
        for (String packageName : m_Profile.packageNames) {
            builder.addAllowedApplication(packageName);
        }
        Activity activity = m_Activity;
        if (activity != null) {
            builder.setConfigureIntent(PendingIntent.getActivity(activity, 0,
                    new Intent(activity, activity.getClass()), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.establish();
    }

    /** Reports to the launcher, unless the stop was asked for. */
    private void verify(int code, TunConfig config) {
        VerifyCallback callback = m_VerifyCallback;
        if (!m_Stopping && callback != null) {
            callback.verifyCallback(code, config, m_Profile.isUdp);
        }
    }

    private void runTun(TunConfig config) throws Exception {
        FileInputStream in = new FileInputStream(m_Tun.getFileDescriptor());
        m_TunOut = new FileOutputStream(m_Tun.getFileDescriptor());
        int local = CommonMethods.ipStringToInt(config.address);
        byte[] packet = new byte[config.mtu];
        int length;
        while (!m_Stopping && (length = in.read(packet)) >= 0) {
            if (length == 0) {
                Thread.sleep(10);
                continue;
            }
            IPProtocolV4 ip = new IPProtocolV4(packet, 0, length);
            // Only IPv4 packets from the tun's own address are handled; anything else, IPv6
            // included, is dropped.
            if (ip.getProtocolVersion() != 4 || ip.getSrcIp() != local) {
                continue;
            }
            if (ip.getProtocol() == 6) {
                onTcpPacket(packet, length, ip, local);
            } else if (ip.getProtocol() == 17 && CommonMethods.readShort(packet, ip.getHeaderSize() + 2) == DNS_PORT) {
                // A copy is passed because the next read reuses packet while the relay thread
                // still needs it.
                relayDns(Arrays.copyOf(packet, length), config.mtu);
            }
        }
    }

    /**
     * App → target becomes target → proxy (the NAT entry keeps the target under the app's port);
     * proxy → app becomes target → app again.
     */
    private void onTcpPacket(byte[] packet, int length, IPProtocolV4 ip, int local) throws IOException {
        TcpProtocol tcp = new TcpProtocol(packet, ip.getHeaderSize(), length - ip.getHeaderSize());
        int proxyPort = m_ProxyServer.getPort();
        if (tcp.getSrcPort() == proxyPort) {
            int[] target = m_ProxyServer.m_Nat.get(tcp.getDestPort());
            if (target == null) {
                return;
            }
            ip.setSrcIp(target[0]);
            tcp.setSrcPort(target[1]);
            ip.setDestIp(local);
            // The IP checksum comes first because the TCP checksum covers a pseudo-header made
            // from the addresses just set.
            ip.computeChecksum();
            tcp.computeChecksum(ip);
            TcpStreamAnalysis.getInstance().onRevice(packet, length, "ss");
        } else {
            TcpStreamAnalysis.getInstance().onSend(packet, length, "ss");
            // Written on each outgoing packet, so the entry is refreshed rather than duplicated;
            // nothing here removes it.
            m_ProxyServer.m_Nat.put(tcp.getSrcPort(), new int[]{ip.getDestIp(), tcp.getDestPort()});
            ip.setSrcIp(ip.getDestIp());
            ip.setDestIp(local);
            tcp.setDestPort(proxyPort);
            ip.computeChecksum();
            tcp.computeChecksum(ip);
        }
        writeTun(packet, length);
    }

    /** Asks the query's DNS server over a protected socket and writes the answer back as its reply. */
    private void relayDns(byte[] packet, int mtu) {
        // Each query gets its own thread, so the up to five seconds a reply may take never holds
        // up the tun loop.
        new Thread(() -> {
            IPProtocolV4 ip = new IPProtocolV4(packet, 0, packet.length);
            int udp = ip.getHeaderSize();
            try (DatagramSocket socket = new DatagramSocket()) {
                // protect keeps the query out of the tun, which would otherwise route it back
                // here.
                protect(socket);
                socket.setSoTimeout(5000);
                // The payload starts after the 8-byte UDP header, and its size is the UDP length
                // field minus 8. It goes to the same server the app asked.
                socket.send(new DatagramPacket(packet, udp + 8, CommonMethods.readShort(packet, udp + 4) - 8,
                        InetAddress.getByName(CommonMethods.ipIntToString(ip.getDestIp())), DNS_PORT));
                // The reply reuses the query's IP header and keeps mtu bytes, so the answer is cut
                // to what fits after the headers.
                byte[] reply = Arrays.copyOf(packet, mtu);
                DatagramPacket answer = new DatagramPacket(reply, udp + 8, reply.length - udp - 8);
                socket.receive(answer);
                IPProtocolV4 replyIp = new IPProtocolV4(reply, 0, reply.length);
                replyIp.setSrcIp(ip.getDestIp());
                replyIp.setDestIp(ip.getSrcIp());
                replyIp.setTotalSize(udp + 8 + answer.getLength());
                replyIp.computeChecksum();
                // The UDP header is rebuilt: source 53, destination the query's source port,
                // length 8 plus the answer, and checksum 0, which IPv4 UDP reads as no checksum.
                CommonMethods.writeShort(reply, udp, DNS_PORT);
                CommonMethods.writeShort(reply, udp + 2, CommonMethods.readShort(packet, udp));
                CommonMethods.writeShort(reply, udp + 4, 8 + answer.getLength());
                CommonMethods.writeShort(reply, udp + 6, 0);
                writeTun(reply, udp + 8 + answer.getLength());
            } catch (IOException e) {
                LogUtils.eLog(getClass().getSimpleName(), "[relayDns] " + e);
            }
        }).start();
    }

    private void writeTun(byte[] packet, int length) throws IOException {
        // The loop and the relay threads write through one stream; the lock keeps each packet
        // whole.
        synchronized (m_TunOut) {
            m_TunOut.write(packet, 0, length);
        }
    }

    /** Idempotent: no more reports, proxy and tun closed (which ends the tun loop). */
    private void teardown() {
        m_Stopping = true;
        TcpProxyServer proxyServer = m_ProxyServer;
        if (proxyServer != null) {
            proxyServer.stop();
        }
        ParcelFileDescriptor tun = m_Tun;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                LogUtils.eLog(getClass().getSimpleName(), "[teardown] " + e);
            }
        }
    }
}
