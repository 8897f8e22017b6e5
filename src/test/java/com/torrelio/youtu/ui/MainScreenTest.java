package com.torrelio.youtu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.MainService;
import com.torrelio.youtu.NetworkFramework.NetworkBase;
import com.torrelio.youtu.R;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.StartAppTest;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.interfase.CustomCrachListener;
import com.torrelio.youtu.network.TestWAN;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.UrgencyDomain;
import com.torrelio.youtu.utils.NetStateUtils;
import com.torrelio.youtu.utils.NotifyUtil;
import com.torrelio.youtu.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String popup() {
        // Dialogs are posted from network callbacks; one second of main-looper time lets the
        // latest one appear before its message is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** Network watch, TestWAN through network.Connection, popups, UrgencyDomain. */
    @Test
    public void networkWatchReachesMainScreen() throws Exception {
        StandIn.startAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        // As MainService.init starts them: Robolectric's active network is a connected mobile one.
        TimeoutControlor.getInstance().start();
        NetworkBase.getInstance().start();
        ResultDispatcher.getInstance().start();
        TestWAN.getInstance().go();
        assertTrue(TestWAN.getInstance().GetNetworkState(true));
        // The backend link listens to NetworkChangeNotification and queues the popups.
        DBConnectionControlor.getInstance();
        StartAppTest.network(true);
        assertEquals(app.getString(R.string.main_has_internet), popup());
        StartAppTest.network(false);
        assertEquals(app.getString(R.string.main_no_internet), popup());
        // No active network: NetStateUtils gives 0, TestWAN reports no WAN without probing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TestWAN.getInstance().go();
        // With no active network, GetNetworkState(true) reports false.
        assertFalse(TestWAN.getInstance().GetNetworkState(true));
        // The link, started with no network, has no connection: the emergency domain's addresses
        // become node candidates.
        DBConnectionControlor.getInstance().start();
        new UrgencyDomain().run();
        // With no connection, the first candidate comes from the emergency domain's addresses.
        assertEquals("127.0.0.2", UrgencyDomain.getNodes().get(0).getIp());
        // When the listed nodes refuse the link, node selection reaches the backend at the emergency address.
        NodeListInfo.getInstance().init(Utils.getNodeList(app).replace("7001", "7009"));
        StartAppTest.network(true);
        assertTrue(StartAppTest.waitFor(() -> DBConnectionControlor.getInstance().getCurrentSelectedBean() != null, 10000));
        assertEquals("805", DBConnectionControlor.getInstance().getCurrentSelectedBean().getPort());
        // Restores the normal node list so later tests see it unchanged.
        NodeListInfo.getInstance().init(Utils.getNodeList(app));
    }

    @Test
    public void netStateTypes() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each case is {network type, mobile subtype, expected getAPNType}: Wi-Fi 1, EDGE 2, HSPA
        // 3, NR 4.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 0, 1},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, 3},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 4}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], c[1], true, NetworkInfo.State.CONNECTED));
            assertEquals(c[2], NetStateUtils.getAPNType(app));
        }
        // A disconnected network counts as none, whatever its type, and gives 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, NetStateUtils.getAPNType(app));
    }

    /** The notification's action reaches NotificationClickReceiver and MainActivity asks for VPN consent. */
    @Test
    public void notificationActionAsksForVpnConsent() throws Exception {
        // A non-null prepare result means consent is still needed, so MainActivity must start that
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotifyUtil.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.main_disconnected), n.extras.getString(Notification.EXTRA_TEXT));
        // The first notification action is the one that leads to the VPN consent request.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("consent", shadowOf(main.get()).getNextStartedActivityForResult().intent.getAction());
    }

    /** Screen state, crash screen, and the app's exit when its last screen finishes. */
    @Test
    public void screenStateCrashScreenAndExit() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.SCREEN_STATE.ScreenOff, app.getScreenState());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.SCREEN_STATE.UserPresent, app.getScreenState());

        CaocConfig config = CustomActivityOnCrash.getConfig();
        assertEquals(CrachActivity.class, config.getErrorActivityClass());
        assertTrue(config.getEventListener() instanceof CustomCrachListener);
        Activity crash = Robolectric.buildActivity(CrachActivity.class, new Intent()
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", config)
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "trace")).setup().get();
        assertEquals(R.drawable.ic_launch, shadowOf(((ImageView) crash.findViewById(R.id.crach_image)).getDrawable()).getCreatedFromResId());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // Finishing before destroy makes this the last screen closing, not a configuration change,
        // which triggers the exit steps asserted below.
        main.get().finish();
        main.pause().stop().destroy();
        // On exit the app stops MainService, removes its notification and turns off the crash
        // screen.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(CustomActivityOnCrash.getConfig().isEnabled());
    }

    /** Areas through the row bindings; the choice becomes the main screen's node (premium rows: AccountScreenTest). */
    @Test
    public void nodeListChoosesMainNode() {
        // Node 1 answers in 30 ms and node 2 in 80 ms; calcAreaDelay then gives each area its
        // fastest node's delay.
        NodeDynamicData.getInstance().setNodeDelay(1, 30, System.currentTimeMillis());
        NodeDynamicData.getInstance().setNodeDelay(2, 80, System.currentTimeMillis());
        NodeListInfo.getInstance().calcAreaDelay(true);
        // The main screen opens the account screen and the node list.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_account).performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.get().findViewById(R.id.main_choose_node).performClick();
        // Paused as it would be when the node list opens on top of it.
        main.pause();
        // No premium plan: one row per area; an area's row chooses its fastest node.
        Activity areas = Robolectric.buildActivity(NodeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = areas.findViewById(R.id.node_list);
        assertEquals(2, list.getChildCount());
        View hk = list.getChildAt(0);
        assertEquals("Hong Kong", text(hk, R.id.item_node_normal_name));
        assertEquals("30 ms", text(hk, R.id.item_node_normal_ms));
        assertEquals(R.mipmap.server_icon_hk, shadowOf(((ImageView) hk.findViewById(R.id.item_node_normal_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.server_icon_jp, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.item_node_normal_icon)).getDrawable()).getCreatedFromResId());
        // Hong Kong, at 30 ms, is the current choice and is marked selected.
        assertEquals(View.VISIBLE, hk.findViewById(R.id.item_node_selected).getVisibility());
        assertTrue(hk.findViewById(R.id.item_node_selected).isSelected());
        list.getChildAt(1).performClick();
        assertTrue(areas.isFinishing());
        assertEquals("2", MainActivity.chosenNode().getId());

        // Resuming makes the main screen redraw its node line from the new choice.
        main.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.main_node, "Japan 1", "80 ms"), text(main.get().getWindow().getDecorView(), R.id.main_node));
    }

    /** SafeAndAccountActivity hands a valid phone number to ValidateNumberActivity; its result 1 shows the bound phone. */
    @Test
    public void safeAndAccountStartsPhoneBinding() {
        Activity safe = Robolectric.buildActivity(SafeAndAccountActivity.class).setup().get();
        EditText phone = safe.findViewById(R.id.safe_phone);
        phone.setText("abc");
        // Non-numeric input starts no binding screen.
        safe.findViewById(R.id.safe_bind).performClick();
        assertNull(shadowOf(safe).getNextStartedActivityForResult());
        phone.setText("13800138000");
        safe.findViewById(R.id.safe_bind).performClick();
        Intent bind = shadowOf(safe).getNextStartedActivityForResult().intent;
        assertEquals(ValidateNumberActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("13800138000", bind.getStringExtra("phone"));
        // Result code 1 means the number was bound, and the screen shows it.
        shadowOf(safe).receiveResult(bind, 1, null);
        assertEquals(app.getString(R.string.safe_bound, "13800138000"), text(safe.getWindow().getDecorView(), R.id.safe_bound));
    }
}
