/*
 * Starts the backend link workers once per process, then checks the link through private state
 * read by reflection and through the shared cache, waiting with StartAppTest.waitFor while the
 * main looper runs. The login test makes the StandIn backend drop user_login so the first attempt
 * goes unanswered, and restores it in a finally block so later tests get replies.
 */
package com.torrelio.youtu.DBControlor;

import static com.torrelio.youtu.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrelio.youtu.AppControl.LoginMode;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.NetworkBase;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.StartAppTest;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** The backend link and the login, started as MainService.init starts them, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndNodesTest {
    /**
     * The shared cache that holds the login state; the tests set it up and read it back.
     */
    private static final LocalDataManager DATA = LocalDataManager.getInstance();

    @SuppressWarnings("unchecked")
    private static List<ConnectionBase> connections() throws Exception {
        // Reads the private connection list on each call, so a waiting loop sees connections as
        // they are added.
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
        StartAppTest.network(true);
        Field worker = DBConnectionControlor.class.getDeclaredField("m_workThread");
        worker.setAccessible(true);
        // A non-null worker thread shows that the workers were already started in this process.
        if (worker.get(DBConnectionControlor.getInstance()) == null) {
            TimeoutControlor.getInstance().start();
            NetworkBase.getInstance().start();
            ResultDispatcher.getInstance().start();
            DBConnectionControlor.getInstance().start();
        }
        // A selected node is taken as the sign that a backend connection is up.
        assertTrue("link up", waitFor(() -> DBConnectionControlor.getInstance().getCurrentSelectedBean() != null, 20000));
    }

    @Test
    public void linkSaysHelloToTheListedNodesAndAdmitsTwo() throws Exception {
        startLink();
        assertTrue(waitFor(() -> {
            try {
                return connections().size() == 2;
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so a reflection failure fails the
                // test here.
                throw new AssertionError(e);
            }
        }, 10000));
        List<String> hosts = new ArrayList<>();
        for (ConnectionBase c : connections()) {
            hosts.add(((Nodes.NodeBean) c.getContext()).getIp());
        }
        // Sorted in natural order because the connections may be listed in any order.
        hosts.sort(null);
        assertEquals(List.of("127.0.0.2", "127.0.0.3"), hosts);
    }

    @Test
    public void aFailedNodeWaitsWhileAnotherIsTried() {
        List<Nodes.NodeBean> picked = new ArrayList<>();
        // Overriding onSelectNode records each pick without opening a connection.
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
        // One node reports failure and the other success; the next round must pick only the good
        // one, so the failed node is held back.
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
        // The mode is stored as an enum ordinal and is read back the same way below.
        DATA.setData(CacheKey.LOGIN_MODE, LoginMode.INIT_LOGIN.ordinal());
        DATA.setData(CacheKey.IS_LOGIN, false);
        StandIn.backend().drop("user_login");
        try {
            DBConnectionControlor.getInstance().onFirstLogin();
            // With no answer, the device must stay logged out for at least two seconds.
            assertFalse(waitFor(() -> DATA.getBoolean(CacheKey.IS_LOGIN), 2000));
        } finally {
            StandIn.backend().undrop("user_login");
        }
        // After undrop the login must succeed within 15 s without a new call, so the controller
        // retried it on its own; it ends in visitor mode.
        assertTrue("retried", waitFor(() -> DATA.getBoolean(CacheKey.IS_LOGIN), 15000));
        assertEquals(LoginMode.LOGIN_VISITOR.ordinal(), DATA.getInt(CacheKey.LOGIN_MODE));
        String user = UserInfo.getInstance().getUsername();
        int accounts = StandIn.backend().accountCount();
        assertTrue(UserInfo.getInstance().isLoginUser());
        assertEquals("us", UserInfo.getInstance().getCountry());

        UserInfo.clear();
        DATA.setData(CacheKey.IS_LOGIN, false);
        // A second first-login from a cleared state must reach the same user name without the
        // backend gaining an account.
        DBConnectionControlor.getInstance().onFirstLogin();
        assertTrue("logged in", waitFor(() -> DATA.getBoolean(CacheKey.IS_LOGIN), 15000));
        assertEquals(user, UserInfo.getInstance().getUsername());
        assertEquals(accounts, StandIn.backend().accountCount());
    }
}
