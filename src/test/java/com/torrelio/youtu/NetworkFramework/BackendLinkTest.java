/*
 * Each test starts from the running backend link and a listener on three broadcast actions, then
 * drives one part of the network stack: H5 requests and their timeout, the DNS probe behind the
 * network state, handler registration during a network event, result dispatch after a throwing
 * callback, context reference counting, TCP close events and the login packet layout. Broadcasts
 * are told apart by their tag extra, and backend commands are withheld with drop and restored in
 * finally.
 */
package com.torrelio.youtu.NetworkFramework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.WebViewHandler;
import com.torrelio.youtu.ContextManager.ContextItem;
import com.torrelio.youtu.ContextManager.ContextManager;
import com.torrelio.youtu.DBControlor.LoginAndNodesTest;
import com.torrelio.youtu.NetworkMonitor.NetWorkMonitorManager;
import com.torrelio.youtu.NetworkMonitor.NetworkChangeNotification;
import com.torrelio.youtu.PacketManager.NormalLoginParams;
import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.StartAppTest;
import com.torrelio.youtu.common.AccelerateMode;
import com.torrelio.youtu.common.AccelerateRang;
import com.torrelio.youtu.network.TestWAN;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.ui.AccountScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/** The backend link started as MainService.init starts it (LoginAndNodesTest.startLink), against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BackendLinkTest {
    /**
     * Filled with the broadcasts of the three listened actions as they arrive; seen reads it by
     * tag.
     */
    private List<Intent> m_broadcasts;

    @Before
    public void setUp() throws Exception {
        LoginAndNodesTest.startLink();
        m_broadcasts = AccountScreenTest.listen(Actions.KEY_SHOW_LOADING, Actions.KEY_REQUEST_H5_DATA_SUCCESS, Actions.KEY_TIMEOUT);
    }

    /**
     * Keeps arrival order and skips intents that have another tag or none.
     */
    private List<String> seen(String tag) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : m_broadcasts) {
            if (tag.equals(intent.getStringExtra("tag"))) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void requestReachesItsCallbackAndAnUnansweredOneTimesOutOnce() throws Exception {
        String loading = Actions.KEY_SHOW_LOADING.getKey();
        WebViewHandler.requestForH5("answered", CmdServer.PAY_RESULT_NOTIFY, null, true);
        // Exactly two broadcasts are expected for this tag: the loading notice and the success.
        assertTrue(StartAppTest.waitFor(() -> seen("answered").size() == 2, 5000));
        // The loading notice is sent after the request, so a quick reply may come first.
        assertTrue(seen("answered").containsAll(List.of(loading, Actions.KEY_REQUEST_H5_DATA_SUCCESS.getKey())));

        StandIn.backend().drop("pay_result_notify");
        try {
            WebViewHandler.requestForH5("dropped", CmdServer.PAY_RESULT_NOTIFY, null, true);
            // Without an answer, the loading notice and a timeout must arrive within 13 s.
            assertTrue(StartAppTest.waitFor(() -> seen("dropped").size() >= 2, 13000));
            // Its result is ignored: this only waits 1.5 s more, so that a second timeout, if any,
            // would be caught by the equality check below.
            StartAppTest.waitFor(() -> seen("dropped").size() > 2, 1500);
            assertEquals(List.of(loading, Actions.KEY_TIMEOUT.getKey()), seen("dropped"));
        } finally {
            StandIn.backend().undrop("pay_result_notify");
        }
    }

    @Test
    public void dnsProbeIsAnsweredByTheDnsStandIn() {
        assertEquals(NetworkChangeNotification.NetWorkState.WIFI, NetworkChangeNotification.getInstance().getCurNetworkStateV1());
        assertFalse(UdpDatagram.checkDns("no.such.name.example", "127.0.0.1"));
        // the network goes: no DNS server answers any more, and the earlier success is not reported again
        String dns = System.getProperty("youtu.dns");
        // The DNS server the app probes is read from this property; the old value is put back in
        // finally so later tests probe the working one.
        System.setProperty("youtu.dns", "127.0.0.1:9");
        try {
            assertEquals(NetworkChangeNotification.NetWorkState.NONE, NetworkChangeNotification.getInstance().getCurNetworkStateV1());
        } finally {
            System.setProperty("youtu.dns", dns);
        }
    }

    @Test
    public void aHandlerRegisteredWhileANetworkEventIsDeliveredLeavesTheDeliveryWhole() {
        NetWorkMonitorManager monitor = NetWorkMonitorManager.getInstance();
        TestWAN screen = new TestWAN();
        // Its callback registers another handler from a second thread and joins it, so if register
        // waited for the delivery to finish, the test would hang instead of ending.
        TestWAN delivering = new TestWAN() {
            @Override
            public void onCapabilitiesChanged(int id, int type) {
                // meanwhile a screen registers on the main thread
                Thread main = new Thread(() -> monitor.register(screen));
                main.start();
                try {
                    main.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        monitor.register(delivering);
        try {
            StartAppTest.network(true);
        } finally {
            // The monitor is a singleton, so both handlers are removed even on failure to keep
            // them out of later tests.
            monitor.unregister(delivering);
            monitor.unregister(screen);
        }
    }

    @Test
    public void aCallbackThatThrowsLeavesLaterResultsHandled() throws Exception {
        List<Object> handled = new CopyOnWriteArrayList<>();
        DBResult later = new DBResult();
        // The first callback throws; the second, queued after it, must still be handled within 3
        // s, so the dispatcher carries on after a fault.
        ResultDispatcher.getInstance().addDBResult((r, c) -> { throw new IllegalStateException("callback fault"); }, new DBResult(), null);
        ResultDispatcher.getInstance().addDBResult((r, c) -> handled.add(r), later, null);
        assertTrue(StartAppTest.waitFor(() -> handled.contains(later), 3000));
    }

    @Test
    public void aSendContextReleasedInUseLastsUntilItsLastUserLeaves() {
        long index = ContextManager.getInstance().createContext();
        ContextItem send = ContextManager.getInstance().getSendContext(index);
        // Two users enter; releasing the context then must not clear it until both have left.
        send.entry();
        send.entry();
        ContextManager.getInstance().releaseContext(index);
        send.leave();
        assertTrue(send.getContext() != 0);
        send.leave();
        assertEquals(0, send.getContext());
    }

    @Test
    public void onlyARemoteCloseRaisesAnEvent() throws Exception {
        List<ConnectionEvent> events = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, on loopback with a backlog of two.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            TcpConnectionY local = new TcpConnectionY((e, c, p) -> events.add(e));
            local.connect("127.0.0.1", server.getLocalPort(), null);
            try (Socket peer = server.accept()) {
                assertTrue(StartAppTest.waitFor(() -> events.size() == 1, 3000));
                // Closing from this side must reach the peer as end of stream (-1) while adding no
                // event to the list.
                local.close();
                assertEquals(-1, peer.getInputStream().read());
            }
            TcpConnectionY remote = new TcpConnectionY((e, c, p) -> events.add(e));
            remote.connect("127.0.0.1", server.getLocalPort(), null);
            // The server accepts and closes at once, so the second connection sees a success and
            // then a close, making three events.
            server.accept().close();
            assertTrue(StartAppTest.waitFor(() -> events.size() == 3, 3000));
        }
        assertEquals(List.of(ConnectionEvent.CE_CONNECT_SUCCESS, ConnectionEvent.CE_CONNECT_SUCCESS, ConnectionEvent.CE_CLOSE), events);
    }

    @Test
    public void nodeLoginLeavesANullConnectDataOut() {
        List<List<String>> logins = new ArrayList<>();
        for (String connectData : new String[]{"cd", null}) {
            VpnPacket packet = new VpnPacket(null).setLoginType(VpnPacket.LoginType.LT_NORMAL)
                    .setNormalParam(new NormalLoginParams("u", "p", connectData, AccelerateRang.AR_GLOBAL, AccelerateMode.AM_SMART, 1));
            // Protocol 22 writes one login-type byte and then each string as a little-endian short
            // length followed by its bytes, which the loop below reads back.
            assertTrue(ProtocolFactory.getProtocolInterface(22).serialization(packet));
            ByteBuffer body = ByteBuffer.wrap(packet.getSerializaData().array()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(VpnPacket.LoginType.LT_NORMAL.getValue(), body.get());
            List<String> strings = new ArrayList<>();
            while (body.hasRemaining()) {
                // Reads the length prefix, then that many bytes; decoding uses the platform
                // charset.
                byte[] s = new byte[body.getShort()];
                body.get(s);
                strings.add(new String(s));
            }
            logins.add(strings);
        }
        assertEquals(List.of("u", "p", "cd", "2", "2", "1"), logins.get(0));
        // With a null connect data the field is left out entirely rather than written as an empty
        // string, so the list is one entry shorter.
        assertEquals(List.of("u", "p", "2", "2", "1"), logins.get(1));
    }
}
