/*
 * Start screen that mirrors login, node and connection state and toggles the connection. While the
 * screen is resumed, a main-thread Runnable calls showState once a second. showState reads the
 * cached login flags, the chosen node's delay, the VPN controller's state and any queued network
 * popup. Connect requests come from the button or from the notification's broadcast, and both go
 * through switchConnect. It stops a running connection, or asks for VPN consent and starts the
 * controller with the chosen node once consent is given. A switch-login broadcast clears the login
 * and opens LoginActivity.
 */
package com.torrelio.youtu.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.R;
import com.torrelio.youtu.VpnControl.VpnControlorV1;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.PopupWindowQueue;
import com.torrelio.youtu.pojo.UserInfo;

/**
 * The start screen: login state and user, the chosen node and its delay, the connection state
 * (refreshed every second while resumed), and the buttons to connect, choose a node and open the
 * account screen.
 */
public class MainActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    /**
     * Request code that routes the VPN consent result back to onActivityResult.
     */
    private static final int REQ_VPN = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The network popup now on screen, if any, kept so a newer one can replace it.
     */
    private AlertDialog popup;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    public static void goLoginActivity() {
        Context ctx = App.getAppContext();
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // an activity from it.
        ctx.startActivity(new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The node chosen in NodeActivity, else the first node of the first area.
     */
    static Nodes.NodeBean chosenNode() {
        Nodes.NodeBean node = (Nodes.NodeBean) AppControl.getInstance().getParam("chosen_node");
        // The choice is shared with NodeActivity through AppControl under chosen_node. The
        // fallback calls get(0) twice, so the cached node list and its first area must be
        // non-empty.
        return node != null ? node : NodeListInfo.getInstance().getNodesList().get(0).getList().get(0);
    }

    @Override
    protected void initData() {
        super.initData();
        IntentFilter filter = new IntentFilter(Actions.KEY_SWITCH_LOGIN.getKey());
        filter.addAction(Actions.KEY_NOTIFICATION_CONNECT.getKey());
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, filter);
        // The notification shows the connection state from the first screen on (VpnControlorV1
        // posts each change); its action toggles it (KEY_NOTIFICATION_CONNECT).
        VpnControlorV1.getInstance().showNotification();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Actions.stringOf(intent.getAction())) {
                case KEY_SWITCH_LOGIN:
                    // Logging out sets the mode to NO_LOGIN and IS_LOGIN to false before clearing
                    // the user, so the next showState tick shows the not-logged-in text.
                    LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.LOGIN_MODE, AppControl.LoginMode.NO_LOGIN.ordinal());
                    LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.IS_LOGIN, false);
                    UserInfo.clear();
                    goLoginActivity();
                    break;
                case KEY_NOTIFICATION_CONNECT:
                    switchConnect();
                    break;
            }
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showState();
            // Re-posting itself makes a one-second loop; onPause removes it, so no refresh runs
            // while the screen is not resumed.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed gives an immediate first refresh on each resume.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver lives from initData until onDestroy, not just while resumed, so
        // notification connect requests still work while this screen is in the background.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }

    private void showState() {
        LocalDataManager data = LocalDataManager.getInstance();
        String login = getString(R.string.main_not_logged_in);
        if (data.getBoolean(LocalDataManager.CacheKey.IS_LOGIN)) {
            boolean user = AppControl.LoginMode.ValueOf(data.getInt(LocalDataManager.CacheKey.LOGIN_MODE)) == AppControl.LoginMode.LOGIN_USER;
            login = getString(user ? R.string.main_login_user : R.string.main_login_visitor, UserInfo.getInstance().getUsername());
        }
        setText(R.id.main_login_state, login);
        Nodes.NodeBean node = chosenNode();
        // The node id is trimmed and parsed as an integer to look up its delay; a non-numeric id
        // throws NumberFormatException.
        setText(R.id.main_node, getString(R.string.main_node, node.getName(), delayText(this,
                NodeDynamicData.getInstance().getNodeDelay(Integer.parseInt(node.getId().trim())))));
        boolean stop = VpnControlorV1.getInstance().isStop();
        setText(R.id.main_state, getString(VpnControlorV1.getInstance().getStateText()));
        setText(R.id.main_connect, getString(stop ? R.string.main_connect : R.string.main_disconnect));
        // Each tick takes at most one queue entry, so a backlog drains one per second, each popup
        // replacing the previous one.
        PopupWindowQueue.PopupType type = PopupWindowQueue.getInstance().poll();
        if (type != null) {
            // Only the latest network state is worth showing.
            if (popup != null) {
                popup.dismiss();
            }
            popup = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setMessage(
                    type == PopupWindowQueue.PopupType.NO_INTERNET ? R.string.main_no_internet : R.string.main_has_internet).show();
        }
    }

    static String delayText(Context ctx, int delay) {
        // A delay of zero or below counts as unmeasured: 120 gives main_delay filled with 120, and
        // 0 gives main_delay_none.
        return delay > 0 ? ctx.getString(R.string.main_delay, delay) : ctx.getString(R.string.main_delay_none);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void switchConnect() {
        if (!VpnControlorV1.getInstance().isStop()) {
            VpnControlorV1.getInstance().stop();
            return;
        }
        // prepare returns a consent intent while the user has not yet consented, and null once
        // consent exists. The null case calls onActivityResult directly with RESULT_OK, so both
        // paths start the VPN in one place.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN);
        } else {
            onActivityResult(REQ_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a refused consent, leaves the connection stopped.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) {
            VpnControlorV1.getInstance().start(this, chosenNode());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_connect:
                switchConnect();
                break;
            case R.id.main_choose_node:
                startActivity(new Intent(this, NodeActivity.class));
                break;
            case R.id.main_account:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
        }
    }
}
