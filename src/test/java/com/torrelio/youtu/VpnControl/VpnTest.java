/*
 * Drives the VPN controller through connect, failure, relay and disconnect under Robolectric
 * against the backend that StandIn.backend() serves, and also runs unit checks of TCP stream
 * analysis and header rewriting. setUp logs a device in and registers the service's binder so that
 * each connect() finds a started service, and tearDown stops the controller so the next test
 * starts from a stopped state. connect() grants a plan, starts the controller and returns the
 * TmtV2Profile taken from the started-service intent; tests parse its data with ShadowsocksConfig
 * to reach the session and proxy settings. segment() builds raw IPv4/TCP packets for the analysis
 * tests.
 */
package com.torrelio.youtu.VpnControl;

import static com.torrelio.youtu.StartAppTest.waitFor;
import static com.torrelio.youtu.ui.AccountScreenTest.logIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torrelio.youtu.App;
import com.torrelio.youtu.NativeProtocol.IPProtocolV4;
import com.torrelio.youtu.NativeProtocol.TcpProtocol;
import com.torrelio.youtu.R;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.ss.tunnel.shadowsocks.ShadowsocksConfig;
import com.torrelio.youtu.tcp.LauncherTmtV2;
import com.torrelio.youtu.tcp.core.TcpProxyServer;
import com.torrelio.youtu.tcp.core.TmtV2Profile;
import com.torrelio.youtu.tcp.core.TmtV2VpnService;
import com.torrelio.youtu.tcp.util.CommonMethods;
import com.torrelio.youtu.ui.MainActivity;
import com.torrelio.youtu.utils.NotifyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.EchoServer;
import standin.StandIn;

/** Connect, traffic and disconnect of the VPN against the stand-in node. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Static so that NodeServerLogout is started only by the first setUp that finds it false, not
     * once per test.
     */
    private static boolean s_started;
    private Application m_App;
    private TmtV2VpnService m_Service;
    /**
     * The intent of the service that connect() saw started, later handed to onBind by hand to play
     * the system's part.
     */
    private Intent m_Bound;

    @Before
    public void setUp() throws Exception {
        m_App = (Application) App.getAppContext();
        if (!s_started) {
            s_started = true;
            NodeServerLogout.getInstance().start();
        }
        // LauncherTmtV2 reads the device's ANDROID_ID once per process
        logIn("a1b2c3d4e5f60708", false);
        // Robolectric does not create bound services: the service's binder is registered
        m_Service = Robolectric.buildService(TmtV2VpnService.class).create().get();
        // With this binder registered, a bindService call for TmtV2VpnService's component connects
        // to the instance created above.
        shadowOf(m_App).setComponentNameAndServiceForBindService(new ComponentName(m_App, TmtV2VpnService.class), m_Service.new VpnBinder());
        // Clears earlier starts so that connect() waits only for the service start caused by the
        // current test.
        shadowOf(m_App).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Stops any connection a test left running, so the next test begins with isStop() true.
        VpnControlorV1.getInstance().stop();
    }

    /** Starts as MainActivity does, with node hk 1 of assets/test.txt. */
    private static void start() {
        // The JSON selects node id 1 on port 7001, and a freshly set-up plain Activity is passed
        // as the caller.
        VpnControlorV1.getInstance().start(Robolectric.buildActivity(Activity.class).setup().get(), GsonUtil.getInstance()
                .json2Bean("{\"id\":\"1\",\"name\":\"Hong Kong 1\",\"ip\":\"127.0.0.2\",\"port\":\"7001\"}", Nodes.NodeBean.class));
    }

    /** Connects with a plan the test grants; returns the profile LauncherTmtV2 bound the service with. */
    private TmtV2Profile connect() throws InterruptedException {
        // A plan must exist before start; without one the connect is refused, as
        // aNewDeviceWithoutAPlanIsRefusedWithAMessage shows with code 1.
        StandIn.backend().grantPlan(UserInfo.getInstance().getUsername(), 1, 1);
        start();
        assertFalse(VpnControlorV1.getInstance().isStop());
        // Polls for up to 5000 ms. peek leaves the intent queued so the next line can take it.
        assertTrue("bound", waitFor(() -> shadowOf(m_App).peekNextStartedService() != null, 5000));
        m_Bound = shadowOf(m_App).getNextStartedService();
        // The profile travels as a Serializable extra under "TmtProfile", and its data string
        // holds the session and the proxy config.
        return (TmtV2Profile) m_Bound.getSerializableExtra("TmtProfile");
    }

    private Notification notified() {
        // Connect, failure and disconnect all update this one notification, posted under
        // NotifyUtil.NOTIFICATION_ID.
        return shadowOf(m_App.getSystemService(NotificationManager.class)).getNotification(NotifyUtil.NOTIFICATION_ID);
    }

    /** A made-up IPv4/TCP segment 10.8.0.2:40000 → 192.0.2.1:443 (or the reverse) with the flags. */
    private static byte[] segment(boolean fromTarget, int flags) {
        // 40 bytes: a 20-byte IPv4 header followed by a 20-byte TCP header, with no payload.
        byte[] p = new byte[40];
        // Version 4 sits in the high nibble and a header length of 5 words (20 bytes) in the low
        // nibble.
        p[0] = 0x45;
        // Total length 40 goes in the low byte of the big-endian length field; p[2] stays 0.
        p[3] = 40;
        // Protocol number 6 is TCP.
        p[9] = 6;
        // fromTarget swaps the offsets. For an outgoing packet the target address goes in the
        // destination field (16); for a reply it goes in the source field (12). The ports at 20
        // and 22 swap the same way.
        CommonMethods.writeInt(p, fromTarget ? 12 : 16, 0xC0000201);
        CommonMethods.writeInt(p, fromTarget ? 16 : 12, 0x0A080002);
        CommonMethods.writeShort(p, fromTarget ? 22 : 20, 40000);
        CommonMethods.writeShort(p, fromTarget ? 20 : 22, 443);
        // The sequence number sits at TCP offset 4 (byte 24); tests overwrite it when they need
        // particular values.
        CommonMethods.writeInt(p, 24, 0xF0000000);
        // A data offset of 5 words makes the TCP header 20 bytes, with the flags byte right after
        // at 33.
        p[32] = 0x50;
        p[33] = (byte) flags;
        return p;
    }

    @Test
    public void connectLogsInBindsAndAFailedTunStopsWithAMessage() throws Exception {
        TmtV2Profile profile = connect();
        // The backend tracks the session id carried in the profile data, so when that id
        // disappears later the client has logged out.
        String session = ShadowsocksConfig.parse(profile.data).session;
        assertTrue(StandIn.backend().hasSession(session));
        // logged in and bound, no code from the service yet
        assertEquals(m_App.getString(R.string.main_connecting), notified().extras.getString(Notification.EXTRA_TEXT));
        // the system's part: the bind reaches onBind; under Robolectric Builder.addAddress throws, so no tun
        m_Service.onBind(m_Bound);
        // Waits up to 8000 ms for the controller to stop after the failure report.
        assertTrue(waitFor(() -> VpnControlorV1.getInstance().isStop(), 8000));
        assertEquals(m_App.getString(R.string.vpn_connect_fail, 500), ShadowToast.getTextOfLatestToast());
        assertEquals(m_App.getString(R.string.main_disconnected), notified().extras.getString(Notification.EXTRA_TEXT));
        // The logout completes asynchronously, hence polling instead of an immediate check.
        assertTrue("logged out", waitFor(() -> !StandIn.backend().hasSession(session), 5000));
    }

    @Test
    public void aNewDeviceWithoutAPlanIsRefusedWithAMessage() throws Exception {
        // The backend has granted no plan to this unseen device id, so the refusal arrives as code
        // 1.
        logIn("vpn-new-device", false);
        start();
        assertTrue(waitFor(() -> VpnControlorV1.getInstance().isStop(), 5000));
        assertEquals(m_App.getString(R.string.vpn_connect_fail, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proxyRelaysThroughAShadowsocksTunnelToTheTarget() throws Exception {
        // The proxy is built straight from the profile config with no tun, so the test drives it
        // with a plain socket.
        TcpProxyServer proxy = new TcpProxyServer(ShadowsocksConfig.parse(connect().data));
        try (Socket app = new Socket()) {
            // Binding first fixes the local port before connecting, so the NAT entry below can be
            // keyed by it.
            app.bind(new InetSocketAddress("127.0.0.1", 0));
            // the NAT entry the tun loop makes for the app's port
            proxy.m_Nat.put(app.getLocalPort(), new int[]{CommonMethods.ipStringToInt("127.0.0.1"), EchoServer.start()});
            app.connect(new InetSocketAddress("127.0.0.1", proxy.getPort()), 3000);
            // With this timeout, readFully below fails instead of hanging if the echo stops short.
            app.setSoTimeout(5000);
            // Seed 1 gives the same 50000 bytes each run, enough to span many reads and tunnel
            // frames.
            byte[] sent = new byte[50000];
            new Random(1).nextBytes(sent);
            app.getOutputStream().write(sent);
            byte[] echoed = new byte[sent.length];
            // readFully blocks until all 50000 bytes are back, so a short echo ends in the timeout
            // rather than a partial comparison.
            new DataInputStream(app.getInputStream()).readFully(echoed);
            assertArrayEquals(sent, echoed);
        } finally {
            // Runs even when an assertion fails, so the proxy's port and thread are not left to
            // later tests.
            proxy.stop();
        }
    }

    @Test
    public void analysisClosesOnRstAckAndRewrittenChecksumsHold() {
        TcpStreamAnalysis analysis = TcpStreamAnalysis.getInstance();
        // The analysis is a singleton. release clears connections left by other tests so the size
        // checks start from zero.
        analysis.release();
        // Flag 0x02 is SYN: an outgoing connect opens one tracked connection.
        analysis.onSend(segment(false, 0x02), 40, "ss");
        assertEquals(1, analysis.mTcpConnections.size());
        // 0x14 is RST plus ACK from the target, the reply to a refused connect, and it must remove
        // the connection.
        analysis.onRevice(segment(true, 0x14), 40, "ss");
        assertTrue("a refused connect is closed", analysis.mTcpConnections.isEmpty());

        // 0x18 is PSH plus ACK. The fields below are then rewritten to reverse the packet's
        // direction.
        byte[] p = segment(false, 0x18);
        IPProtocolV4 ip = new IPProtocolV4(p, 0, 40);
        TcpProtocol tcp = new TcpProtocol(p, 20, 20);
        // The source takes the former destination, the destination is set to the former source,
        // and the destination port changes too.
        ip.setSrcIp(ip.getDestIp());
        ip.setDestIp(0x0A080002);
        tcp.setDestPort(12345);
        ip.computeChecksum();
        // The TCP checksum takes ip so its pseudo-header is built from the rewritten addresses.
        tcp.computeChecksum(ip);
        // Summing a header whose checksum field is correct gives 0, so this verifies the 20-byte
        // IPv4 header.
        assertEquals(0, CommonMethods.checksum(0, p, 0, 20));
        // The starting sum is the TCP pseudo-header: the 16-bit halves of both rewritten
        // addresses, protocol 6 and TCP length 20. A zero result shows the TCP checksum covers the
        // new addresses and port.
        assertEquals(0, CommonMethods.checksum(0xC000 + 0x0201 + 0x0A08 + 0x0002 + 6 + 20, p, 20, 20));
    }

    @Test
    public void anAckEqualToASegmentsSequenceLeavesThatSegmentUnanswered() {
        TcpContext context = new TcpContext("ss");
        // Two outgoing PSH plus ACK segments with sequence numbers 1000 and 2000 and no payload
        // are recorded in that order.
        for (int seq : new int[]{1000, 2000}) {
            byte[] p = segment(false, 0x18);
            CommonMethods.writeInt(p, 24, seq);
            context.onSendingData(new IPProtocolV4(p, 0, 40), new TcpProtocol(p, 20, 20));
        }
        byte[] ack = segment(true, 0x10);
        // The acknowledgement number sits at byte 28 (TCP offset 8). 2000 acknowledges the data
        // before 2000, which answers the segment at 1000 but not the one starting at 2000.
        CommonMethods.writeInt(ack, 28, 2000);
        context.onRevicedData(new IPProtocolV4(ack, 0, 40), new TcpProtocol(ack, 20, 20));
        // A nonzero receive time marks a segment as answered; index 0 is the segment at sequence
        // 1000.
        assertTrue(context.mPackContextList.get(0).getReviceTime() != 0);
        assertEquals(0, context.mPackContextList.get(1).getReviceTime());
    }

    @Test
    public void disconnectLogsOutAndReleasesTheAnalysis() throws Exception {
        String session = ShadowsocksConfig.parse(connect().data).session;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView state = main.get().findViewById(R.id.main_state);
        // At setup MainActivity shows connecting, since the service has not reported yet.
        assertEquals(m_App.getString(R.string.main_connecting), state.getText().toString());
        // what the service reports once its tun is up
        LauncherTmtV2.getInstance().verifyCallback(200, null, false);
        // Idling the main looper for one second lets the posted state change reach the TextView.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(m_App.getString(R.string.main_connected), state.getText().toString());
        // One SYN is tracked so the disconnect has a connection to print and release.
        TcpStreamAnalysis.getInstance().onSend(segment(false, 0x02), 40, "ss");
        // disconnected from the notification's action while the main screen is paused
        main.pause();
        // The first notification action is the disconnect, and sending its PendingIntent takes the
        // same path as a tap.
        notified().actions[0].actionIntent.send();
        // Runs the broadcast and any work it posts on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VpnControlorV1.getInstance().isStop());
        // Text and action title are joined into one assert: after disconnect the notification says
        // disconnected and its action offers connect.
        assertEquals(m_App.getString(R.string.main_disconnected) + m_App.getString(R.string.main_connect),
                notified().extras.getString(Notification.EXTRA_TEXT) + notified().actions[0].title);
        // Disconnect releases TcpStreamAnalysis, so the SYN's connection is gone.
        assertTrue("scores printed and released", TcpStreamAnalysis.getInstance().mTcpConnections.isEmpty());
        // Exactly one unbound connection shows the binding made during connect() was released
        // once.
        assertEquals(1, shadowOf(m_App).getUnboundServiceConnections().size());
        assertTrue("logged out", waitFor(() -> !StandIn.backend().hasSession(session), 5000));
    }
}
