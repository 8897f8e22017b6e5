/*
 * Drives UserInfoActivity, NodeActivity and small Utils helpers under Robolectric against the
 * backend of StandIn.backend(). It also provides the logIn, listen and open helpers that other
 * test classes import. logIn starts the link, waits for the first login, then logs in again under
 * a chosen device id, waiting for one KEY_LOGIN_SUCCESS broadcast per login mode. Screens opened
 * with open() collect in a static list that closeScreens tears down after each test. click waits
 * past the double-click guard and idles the main looper, so a tap's work is done before the test
 * reads the screen.
 */
package com.torrelio.youtu.ui;

import static com.torrelio.youtu.StartAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.LoginHandler;
import com.torrelio.youtu.DBControlor.LoginAndNodesTest;
import com.torrelio.youtu.R;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.dialog.Dialog2Msg;
import com.torrelio.youtu.dialog.Dialog2Signin;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;


/** The account screen (UserInfoActivity) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /**
     * Static because open is static; closeScreens empties it after each test.
     */
    private static final List<ActivityController<?>> s_screens = new ArrayList<>();

    /** Opens a screen that closeScreens destroys after the test, so no test leaves live activities behind. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        s_screens.add(screen);
        return screen;
    }

    @After
    public void closeScreens() {
        // Takes each screen to destroyed in lifecycle order, then empties the list for the next
        // test.
        for (ActivityController<?> screen : s_screens) screen.pause().stop().destroy();
        s_screens.clear();
    }

    /** Broadcasts of these actions, as they arrive. */
    public static List<Intent> listen(Actions... actions) {
        // Copy-on-write, because the receiver adds entries while callers iterate the list in
        // waitFor polls.
        List<Intent> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (Actions a : actions) filter.addAction(a.getKey());
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** The backend link started as MainService.init starts it, then a device login with a new device id (and an account login). */
    public static void logIn(String deviceId, boolean account) throws Exception {
        LoginAndNodesTest.startLink();
        // The link's own first login must finish, within 20 s, before the device id changes.
        assertTrue("first login", waitFor(() -> LocalDataManager.getInstance().getBoolean(CacheKey.IS_LOGIN), 20000));
        // The new ANDROID_ID makes the next device login come from a different device as far as
        // the backend is concerned.
        Settings.Secure.putString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        List<Intent> done = listen(Actions.KEY_LOGIN_SUCCESS);
        // The device login (INIT_LOGIN) always runs; account mode adds LOGIN_USER after it, in
        // that order.
        for (AppControl.LoginMode mode : account ? new AppControl.LoginMode[]{AppControl.LoginMode.INIT_LOGIN, AppControl.LoginMode.LOGIN_USER}
                : new AppControl.LoginMode[]{AppControl.LoginMode.INIT_LOGIN}) {
            // Stores the mode as its ordinal before each auto login.
            LocalDataManager.getInstance().setData(CacheKey.LOGIN_MODE, mode.ordinal());
            // A tag per mode tells apart the success broadcasts of the two logins, since done
            // collects both.
            String tag = "login-" + mode;
            LoginHandler.loginByAuto(tag, false);
            assertTrue(tag, waitFor(() -> done.stream().anyMatch(i -> tag.equals(i.getStringExtra("tag"))), 8000));
        }
    }

    private static void click(UserInfoActivity activity, int id) throws InterruptedException {
        // Waiting just over a second keeps this tap from being dropped after the previous one.
        Thread.sleep(1001); // Utils.isFastDoubleClick drops taps within a second of the last one
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends DialogFragment> T dialog(UserInfoActivity activity, Class<T> type) {
        // Returns the first fragment of the type, or null while the dialog is not added yet;
        // callers poll on that null.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElse(null));
    }

    @Test
    public void checkInShareRefundAndEachButtonOpensItsScreen() throws Exception {
        logIn("account-screen", false);
        // The grant comes after the first login, since only then is the username known; the
        // account login that follows picks up the plan.
        StandIn.backend().grantPlan(UserInfo.getInstance().getUsername(), 1, 30);
        logIn("account-screen", true);
        // Both flags false make the check-in and share dots visible.
        LocalDataManager.getInstance().setData(CacheKey.ISSIGNIN, false);
        LocalDataManager.getInstance().setData(CacheKey.ISSHARE, false);
        ActivityController<UserInfoActivity> screen = open(UserInfoActivity.class, null);
        UserInfoActivity activity = screen.get();
        TextView points = activity.findViewById(R.id.info_view_points);
        // Points before check-in, for the +10 comparison below.
        String before = UserInfo.getInstance().getPoints();
        assertEquals(before, points.getText().toString());
        assertEquals(UserInfo.getInstance().getUsername(), ((TextView) activity.findViewById(R.id.info_view_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.info_view_normal_time)).getText().toString().startsWith("Standard plan until "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_view_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_dot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_dot).getVisibility());

        // check-in: the week from the backend, then today's check-in
        click(activity, R.id.rtlSignIn);
        // Polls up to 5 s for the dialog, which appears once the week's check-in data arrives.
        assertTrue("sign-in dialog", waitFor(() -> dialog(activity, Dialog2Signin.class) != null, 5000));
        ViewGroup days = dialog(activity, Dialog2Signin.class).getDialog().findViewById(R.id.sign_in_days);
        // Seven days, and day one is not yet selected.
        assertEquals(7, days.getChildCount());
        assertFalse(days.getChildAt(0).findViewById(R.id.item_sign_in_select).isSelected());
        dialog(activity, Dialog2Signin.class).getDialog().findViewById(R.id.sign_in_commit).performClick();
        assertTrue("checked in", waitFor(() -> activity.findViewById(R.id.signin_dot).getVisibility() == View.GONE, 5000));
        // Check-in adds 10 to the shown points.
        assertEquals(Integer.parseInt(before) + 10, Integer.parseInt(points.getText().toString()));
        assertTrue(LocalDataManager.getInstance().getBoolean(CacheKey.ISSIGNIN));

        // share: the login fetched the share link; the share page clears the dot
        assertEquals("http://127.0.0.5/share?code=" + UserInfo.getInstance().getUsername(), LocalDataManager.getInstance().getString(CacheKey.SHARE_URL));
        // The share button starts an activity with h5_target "share"; pausing and resuming the
        // screen then shows the dot gone.
        click(activity, R.id.rtlShare);
        assertEquals("share", shadowOf(activity).getNextStartedActivity().getStringExtra("h5_target"));
        screen.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.share_dot).getVisibility());

        click(activity, R.id.info_view_refund);
        // Refund shows a Dialog2Msg rather than starting a screen.
        assertTrue(dialog(activity, Dialog2Msg.class).getDialog().isShowing());

        // Each row holds a button id, the expected activity class and the expected h5_target,
        // where null means no such extra. The shop comes last because it finishes this screen.
        Object[][] buttons = {{R.id.info_view_about, AboutActivity.class, null}, {R.id.info_view_log, LogActivity.class, null},
                {R.id.info_view_device_info, DeviceInfoActivity.class, null}, {R.id.info_view_feedback, FeedbackSelectActivity.class, null},
                {R.id.info_view_binding, SafeAndAccountActivity.class, null}, {R.id.info_view_help, WebActivity.class, "faq"},
                {R.id.memberButton, WebActivity.class, "reward"}, {R.id.info_view_order, WebActivity.class, "orderlist"},
                {R.id.info_view_go_shop, WebActivity.class, "buy"}};
        for (Object[] b : buttons) {
            click(activity, (Integer) b[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            assertEquals(b[2], started.getStringExtra("h5_target"));
        }
        assertTrue("the shop closes the account screen", activity.isFinishing());
    }

    @Test
    public void viewsFollowTheLoginMode() throws Exception {
        // Row 0 is the visitor made by the device login; row 1 is no login after the failed
        // account login.
        int[][] visible = {{R.id.info_view_login, R.id.memberButton}, {R.id.info_view_no_login, R.id.info_view_go_login}};
        int[][] hidden = {{R.id.info_view_no_login, R.id.info_view_go_login, R.id.info_view_go_shop, R.id.info_view_binding, R.id.info_view_refund},
                {R.id.info_view_login, R.id.info_view_binding, R.id.info_view_logout, R.id.memberButton}};
        // a device login makes a visitor; an account login with a wrong password then leaves no login
        logIn("login-modes", false);
        // Points are set to 25, so a shown 0 proves the visitor's points are hidden rather than
        // empty.
        UserInfo.getInstance().setPoints("25");
        for (int m = 0; m < 2; m++) {
            // A new screen on each pass, so the second pass reflects the changed login mode.
            UserInfoActivity activity = open(UserInfoActivity.class, null).get();
            for (int id : visible[m]) assertEquals(m + " " + id, View.VISIBLE, activity.findViewById(id).getVisibility());
            for (int id : hidden[m]) assertTrue(m + " " + id, activity.findViewById(id).getVisibility() != View.VISIBLE);
            if (m == 0) {
                assertEquals("Visitor", ((TextView) activity.findViewById(R.id.info_view_name)).getText().toString());
                assertEquals("a visitor sees no points", "0", ((TextView) activity.findViewById(R.id.info_view_points)).getText().toString());
                // A wrong password must drop LOGIN_MODE to NO_LOGIN, within 8 s, before the second
                // pass.
                LoginScreenTest.login(open(LoginActivity.class, null).get(), UserInfo.getInstance().getUsername(), "wrong");
                assertTrue(waitFor(() -> LocalDataManager.getInstance().getInt(CacheKey.LOGIN_MODE) == AppControl.LoginMode.NO_LOGIN.ordinal(), 8000));
            }
        }
    }

    /** A premium plan (the test's own grant) lists each area's title row, then its nodes. */
    @Test
    public void aPremiumPlanListsEveryNode() throws Exception {
        logIn("premium-nodes", false);
        // Plan type 2 is the premium grant, and the next login loads it.
        StandIn.backend().grantPlan(UserInfo.getInstance().getUsername(), 2, 30);
        logIn("premium-nodes", false);
        RecyclerView list = open(NodeActivity.class, null).get().findViewById(R.id.node_list);
        // Four rows. Row 2 is the Japan title, and tapping row 3 below it must choose node id 2.
        assertEquals(4, list.getChildCount());
        assertEquals("Japan", ((TextView) list.getChildAt(2).findViewById(R.id.item_node_super_title_name)).getText().toString());
        list.getChildAt(3).findViewById(R.id.item_node_super_click).performClick();
        assertEquals("2", MainActivity.chosenNode().getId());
    }

    @Test
    public void aTimeoutHidesTheLoading() {
        UserInfoActivity activity = open(UserInfoActivity.class, null).get();
        // Shows the loading dialog for this screen's tag; idling delivers the broadcast.
        ViewBroadcastNotify.showLogingNotify(activity.getTag());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A timeout for the same tag must hide the dialog.
        ViewBroadcastNotify.onTimeoutNotify(activity.getTag(), MsgType.USER_GET_CHECK_IN_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openApplicationReportsWhetherItStartedTheApp() throws Exception {
        // Registers a launcher activity for another package so openApplication can resolve it.
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(App.getAppContext().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(App.getAppContext().getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Returns true and starts exactly that activity; a package with no launcher gives false.
        assertTrue(Utils.openApplication(App.getAppContext(), "com.example.other", null));
        assertEquals(main, shadowOf((android.app.Application) App.getAppContext()).getNextStartedActivity().getComponent());
        assertFalse(Utils.openApplication(App.getAppContext(), "com.example.missing", null));
    }

    @Test
    public void aWordInAVersionIsMalformedAndAMissingMobileRadioIsNotAFault() {
        // 9 against 10 gives 1, so parts compare as numbers, not as text.
        assertEquals(1, Utils.versionCompare("1.9.0", "1.10.0"));
        // A non-numeric part makes the result -2.
        assertEquals(-2, Utils.versionCompare("1.3.05", "1.3.beta"));
        ConnectivityManager cm = App.getAppContext().getSystemService(ConnectivityManager.class);
        // No mobile network info at all, only a connected Wi-Fi: isInternetAvailable must still
        // return true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isInternetAvailable(open(AboutActivity.class, null).get()));
    }
}
