package com.torrelio.youtu.DBControlor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl.LoginMode;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.LoginHandler;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.NetworkBase;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** The backend link and the login, started as MainService.init starts them, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndNodesTest {
    private static final LocalDataManager DATA = LocalDataManager.getInstance();

    public static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private static List<ConnectionBase> connections() throws Exception {
        Field f = DBConnectionControlor.class.getDeclaredField("m_Connections");
        f.setAccessible(true);
        return (List<ConnectionBase>) f.get(DBConnectionControlor.getInstance());
    }

    /**
     * Reports a Wi-Fi network and, once per process (the singletons outlive a test), starts the link as
     * MainService.init does; returns when a backend connection is up.
     */
    public static void startLink() throws Exception {
        StandIn.startAll();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(ShadowNetwork.newInstance(100), caps);
        }
        Field worker = DBConnectionControlor.class.getDeclaredField("m_workThread");
        worker.setAccessible(true);
        if (worker.get(DBConnectionControlor.getInstance()) == null) {
            TimeoutControlor.getInstance().start();
            NetworkBase.getInstance().start();
            ResultDispatcher.getInstance().start();
            DBConnectionControlor.getInstance().start();
        }
        assertTrue("link up", waitFor(20000, () -> DBConnectionControlor.getInstance().getCurrentSelectedBean() != null));
    }

    /** A device login through the first-login timer's handler; returns when it is done. */
    public static void login() throws Exception {
        startLink();
        DATA.setData(CacheKey.LOGIN_MODE, LoginMode.INIT_LOGIN.ordinal());
        DATA.setData(CacheKey.IS_LOGIN, false);
        DBConnectionControlor.getInstance().onFirstLogin();
        assertTrue("logged in", waitFor(15000, () -> DATA.getBoolean(CacheKey.IS_LOGIN)));
    }

    @Test
    public void linkSaysHelloToTheListedNodesAndAdmitsTwo() throws Exception {
        startLink();
        assertTrue(waitFor(10000, () -> {
            try {
                return connections().size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        List<String> hosts = new ArrayList<>();
        for (ConnectionBase c : connections()) {
            hosts.add(((Nodes.NodeBean) c.getContext()).getIp());
        }
        hosts.sort(null);
        assertEquals(List.of("127.0.0.2", "127.0.0.3"), hosts);
    }

    @Test
    public void aFailedNodeWaitsWhileAnotherIsTried() {
        List<Nodes.NodeBean> picked = new ArrayList<>();
        DBNodeSelect select = new DBNodeSelect() {
            @Override
            protected void onSelectNode(Nodes.NodeBean node) {
                picked.add(node);
            }
        };
        select.selectNode();
        assertEquals(2, picked.size());
        select.selectNode();
        assertEquals("no new pick while two are in flight", 2, picked.size());
        Nodes.NodeBean failed = picked.get(0);
        Nodes.NodeBean good = picked.get(1);
        select.onNodeOptResult(failed, false);
        select.onNodeOptResult(good, true);
        picked.clear();
        select.selectNode();
        assertEquals(List.of(good), picked);
    }

    @Test
    public void firstLoginIsRetriedUntilAnsweredAndFindsTheDevicesAccountAgain() throws Exception {
        startLink();
        UserInfo.clear();
        DATA.setData(CacheKey.LOGIN_MODE, LoginMode.INIT_LOGIN.ordinal());
        DATA.setData(CacheKey.IS_LOGIN, false);
        StandIn.backend().drop("user_login");
        try {
            DBConnectionControlor.getInstance().onFirstLogin();
            assertFalse(waitFor(2000, () -> DATA.getBoolean(CacheKey.IS_LOGIN)));
        } finally {
            StandIn.backend().undrop("user_login");
        }
        assertTrue("retried", waitFor(15000, () -> DATA.getBoolean(CacheKey.IS_LOGIN)));
        assertEquals(LoginMode.LOGIN_VISITOR.ordinal(), DATA.getInt(CacheKey.LOGIN_MODE));
        String user = UserInfo.getInstance().getUsername();
        int accounts = StandIn.backend().accountCount();
        assertTrue(UserInfo.getInstance().isLoginUser());
        assertEquals("us", UserInfo.getInstance().getCountry());

        UserInfo.clear();
        login();
        assertEquals(user, UserInfo.getInstance().getUsername());
        assertEquals(accounts, StandIn.backend().accountCount());
    }

    @Test
    public void accountLoginWithAWrongPasswordStopsAndTheRightOneLogsTheUserIn() throws Exception {
        login();
        String user = UserInfo.getInstance().getUsername();
        String pass = UserInfo.getInstance().getPass();
        List<Intent> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(Actions.KEY_REQUEST_ERROR.getKey());
        filter.addAction(Actions.KEY_LOGIN_SUCCESS.getKey());
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("account".equals(intent.getStringExtra("tag"))) {
                    seen.add(intent);
                }
            }
        }, filter);

        UserInfo.getInstance().setPass(pass + "x");
        DATA.setData(CacheKey.LOGIN_MODE, LoginMode.LOGIN_USER.ordinal());
        LoginHandler.loginByAuto("account", true);
        assertTrue(waitFor(10000, () -> !seen.isEmpty()));
        assertEquals(Actions.KEY_REQUEST_ERROR.getKey(), seen.get(0).getAction());
        assertEquals(LoginMode.NO_LOGIN.ordinal(), DATA.getInt(CacheKey.LOGIN_MODE));

        seen.clear();
        UserInfo.clear();
        UserInfo.getInstance().setUsername(user);
        UserInfo.getInstance().setPass(pass);
        DATA.setData(CacheKey.LOGIN_MODE, LoginMode.LOGIN_USER.ordinal());
        LoginHandler.loginByAuto("account", true);
        assertTrue(waitFor(10000, () -> !seen.isEmpty()));
        assertEquals(Actions.KEY_LOGIN_SUCCESS.getKey(), seen.get(0).getAction());
        assertEquals(LoginMode.LOGIN_USER.ordinal(), DATA.getInt(CacheKey.LOGIN_MODE));
        assertTrue(UserInfo.getInstance().isNormalUser());
    }
}
