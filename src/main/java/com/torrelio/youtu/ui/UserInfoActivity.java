/*
 * Shows the account screen: app version, a layout chosen by the stored login mode, plan expiry
 * lines, points, and red badges for sign-in and share. Clicks either open other screens (mostly
 * WebActivity, with a page key in the "h5_target" extra) or start a check-in request through
 * CheckinHandler. Results come back over the in-process LocalBroadcastManager bus to the Consumer
 * receiver. That receiver is registered in initData and unregistered in onDestroy. The receiver's
 * KEY_SHOW_SIGN_IN case opens Dialog2Signin, and that dialog's commit arrives in onSignInCommit,
 * which passes the chosen date to CheckinHandler.userCheckIn. Badges and points are read again
 * from LocalDataManager on every onResume.
 */
package com.torrelio.youtu.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.CheckinHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.VpnControl.VpnControlorV1;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.databinding.ActivityUserBinding;
import com.torrelio.youtu.dialog.Dialog2Msg;
import com.torrelio.youtu.dialog.Dialog2Signin;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.ReadJson;
import com.torrelio.youtu.utils.ToastUtil;
import com.torrelio.youtu.utils.Utils;
import com.torrelio.youtu.variable.InfoViewModel;

import java.util.List;

/**
 * Implementing Dialog2Signin.DialogSignIn lets the sign-in dialog created by the receiver call
 * back into onSignInCommit.
 */
public class UserInfoActivity extends BaseMvvmActivity<InfoViewModel, ActivityUserBinding> implements Dialog2Signin.DialogSignIn {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    private String TAG = "UserInfoActivity";

    private long lasttime;
    private int clicked;
    /**
     * Both this registration and the one removed in onDestroy use the application's
     * LocalBroadcastManager, so the same Consumer instance is taken off the same manager. Only
     * broadcasts sent inside this process reach it.
     */
    private void initBroadcastActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.KEY_SHOW_SIGN_IN.getKey());
        intentFilter.addAction(Actions.KEY_GET_SHARE.getKey());
        intentFilter.addAction(Actions.KEY_SIGN_IN_SUCCESS.getKey());
        intentFilter.addAction(Actions.KEY_SHOW_LOADING.getKey());
        intentFilter.addAction(Actions.KEY_REQUEST_ERROR.getKey());
        intentFilter.addAction(Actions.KEY_TIMEOUT.getKey());
        LocalBroadcastManager.getInstance(this.getApplication())
                .registerReceiver(Consumer, intentFilter);
    }

    @Override
    protected void initData() {
        super.initData();
        // Registering during initData means the receiver is already listening before any click can
        // start a check-in request.
        initBroadcastActions();
    }

    @Override
    protected void initViews() {
        super.initViews();
        initUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ISSHARE is set to true when a share entry is clicked, before WebActivity opens. So when
        // the user comes back from the share page, this check hides the share badge.
        if (LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.ISSHARE)) {
            getViewDataBinding().shareDot.setVisibility(View.GONE);
        } else {
            getViewDataBinding().shareDot.setVisibility(View.VISIBLE);
        }
        // Sign-in state and points can change while another screen is on top, so both are
        // refreshed each time the screen returns.
        setDot();
        setPoints();
    }

    void setPoints(){
        // Any failure while setting the points text is swallowed, leaving the previous text in
        // place. Visitors always see zero points, as initUi shows them.
        try{
            // The login mode is stored as an int and mapped back to the AppControl.LoginMode enum
            // with ValueOf before the comparison.
            getViewDataBinding().infoViewPoints.setText(AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE))
                    == AppControl.LoginMode.LOGIN_VISITOR ? "0" : UserInfo.getInstance().getPoints());
        }catch (Exception e){

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this.getApplication()).unregisterReceiver(Consumer);
    }

    /**
     * Handles the broadcast actions listed in initBroadcastActions. Only KEY_SHOW_LOADING filters
     * by the sender's tag; every other case reacts to any sender.
     */
    private BroadcastReceiver Consumer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.eLog("screen", "check ");

            // Actions.stringOf turns the action string back into its enum constant so that the
            // switch can match on it.
            switch (Actions.stringOf(intent.getAction())) {
                case KEY_SHOW_SIGN_IN:
                    hindLoading();
                    // The dialog receives the raw "data" extra. It is added as a fragment tagged
                    // with getTag(). commitAllowingStateLoss lets the add go through even after
                    // the activity state has been saved, where a plain commit would throw.
                    Dialog2Signin dialog2Signin = new Dialog2Signin(UserInfoActivity.this, intent.getStringExtra("data"));
                    getSupportFragmentManager().beginTransaction().add(dialog2Signin, getTag()).commitAllowingStateLoss();
                    setDot();
                    break;
                case KEY_SIGN_IN_SUCCESS:
                    hindLoading();
                    // initUi redraws points, name and plan lines with the new values. The sign-in
                    // badge is then hidden directly instead of being read again from the ISSIGNIN
                    // flag.
                    initUi();
                    getViewDataBinding().signinDot.setVisibility(View.GONE);
                    ToastUtil.getInstance().ShowText(App.getAppContext(), ResourceUtil.getStringFromResouceId(R.string.toast_other_sign_in_success), Toast.LENGTH_SHORT);
                    break;
                case KEY_GET_SHARE:
                    hindLoading();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The "data" extra is JSON; only its "url" field is sent, as plain text,
                    // through the system share chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, GsonUtil.getInstance().getJsonChile(intent.getStringExtra("data"), "url"));
                    Intent shareIntent = Intent.createChooser(sendIntent, "分享");
                    startActivity(shareIntent);
                    break;
                case KEY_SHOW_LOADING:
                    // Loading is shown only for requests tagged with this screen's tag, so
                    // requests from other screens do not show a spinner here.
                    if(intent.getStringExtra("tag").equals(getTag())){
                        showLoading();
                    }
                    break;
                // Failed or timed-out requests only close the loading view; nothing else on screen
                // changes.
                case KEY_REQUEST_ERROR:
                case KEY_TIMEOUT:
                    hindLoading();

                    break;
            }
        }
    };


    /**
     * Each plan of type 1 sets the normal head and normal expiry text, and each plan of type 2
     * sets the premium head and premium expiry text. Any plan, of whatever type, sets hasPlan and
     * rewrites the connected-devices line. The last matching plan decides the head: with plans
     * [type 2, type 1] the head ends up normal.
     */
    private void initPlan() {
        boolean hasPlan = false;
        // A null or empty plan list leaves hasPlan false, so the registered head is used.
        if (UserInfo.getInstance().getPlan() == null || UserInfo.getInstance().getPlan().size() <= 0) {

        } else {

            for (ReadJson.PlanBean planBean : UserInfo.getInstance().getPlan()) {
                if (planBean.getType() == 1) {
                    getViewDataBinding().infoViewHead.setBackgroundResource(R.drawable.ic_head_normal);
                    getViewDataBinding().infoViewNormalTime.setText(getResources().getString(R.string.resource_info_package_ordinary_expired)+planBean.getEnd_time());
                } else if (planBean.getType() == 2) {
                    getViewDataBinding().infoViewHead.setBackgroundResource(R.drawable.ic_head_super);
                    getViewDataBinding().infoViewSuperTime.setText(getResources().getString(R.string.resource_info_package_premium_expired)+planBean.getEnd_time());
                }
                getViewDataBinding().infoViewDevConnect.setText(getResources().getString(R.string.resource_info_device_connect)+UserInfo.getInstance().getConnect());
                hasPlan = true;
            }

        }

        if (!hasPlan) {
            getViewDataBinding().infoViewHead.setBackgroundResource(R.drawable.ic_head_registered);
        }

    }

    /**
     * Sets the version label, then picks the view set for the stored login mode. The LOGIN_USER
     * case changes no visibility of the order, refund, binding, shop or logout views, so for a
     * logged-in user they keep whatever visibility they already have.
     */
    private void initUi() {

        String msg=getResources().getString(R.string.resource_user_info_version);
        // For example, a label of "Version" and a version name of 2.1.0 give "Version  2.1.0",
        // joined with two spaces.
        String version=msg+ "  " + Utils.getAppVersionName(UserInfoActivity.this);
        getViewDataBinding().infoViewAppVersion.setText(version);
        AppControl.LoginMode mode = AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
        LogUtils.dLog(getClass().getSimpleName(), "[initUi]: [login mode]:" + mode);

        switch (mode) {
            case NO_LOGIN:
                getViewDataBinding().infoViewNoLogin.setVisibility(View.VISIBLE);
                getViewDataBinding().infoViewLogin.setVisibility(View.INVISIBLE);
                getViewDataBinding().infoViewGoLogin.setVisibility(View.VISIBLE);
                getViewDataBinding().infoViewBinding.setVisibility(View.GONE);
                getViewDataBinding().infoViewOrder.setVisibility(View.GONE);
                getViewDataBinding().infoViewRefund.setVisibility(View.GONE);
                getViewDataBinding().infoViewLogout.setVisibility(View.GONE);
                getViewDataBinding().memberButton.setVisibility(View.GONE);
                getViewDataBinding().infoViewSwitchLogin.setText(ResourceUtil.getStringFromResouceId(R.string.resource_user_switch_login));
                break;
            case LOGIN_VISITOR:
                getViewDataBinding().infoViewNoLogin.setVisibility(View.INVISIBLE);
                getViewDataBinding().infoViewLogin.setVisibility(View.VISIBLE);
                getViewDataBinding().memberButton.setVisibility(View.VISIBLE);
                getViewDataBinding().infoViewPoints.setText("0");
                getViewDataBinding().infoViewGoShop.setVisibility(View.GONE);
                getViewDataBinding().infoViewBinding.setVisibility(View.GONE);
                getViewDataBinding().infoViewOrder.setVisibility(View.GONE);
                getViewDataBinding().infoViewRefund.setVisibility(View.GONE);
                getViewDataBinding().infoViewGoLogin.setVisibility(View.GONE);
                getViewDataBinding().infoViewHead.setBackgroundResource(R.drawable.ic_head_tourists);
                getViewDataBinding().infoViewName.setText(R.string.resource_common_tourist_mode);
                getViewDataBinding().infoViewSwitchLogin.setText(ResourceUtil.getStringFromResouceId(R.string.resource_user_switch_login));
                // initPlan runs after the tourist head is set, so a visitor with a plan gets that
                // plan's head. A visitor with no plan gets the registered head.
                initPlan();
                break;
            case LOGIN_USER:
                getViewDataBinding().infoViewNoLogin.setVisibility(View.INVISIBLE);
                getViewDataBinding().infoViewLogin.setVisibility(View.VISIBLE);
                getViewDataBinding().infoViewPoints.setText(UserInfo.getInstance().getPoints());
                getViewDataBinding().infoViewHead.setBackgroundResource(R.drawable.ic_head_normal);
                getViewDataBinding().infoViewName.setText(UserInfo.getInstance().getUsername());
                getViewDataBinding().infoViewSwitchLogin.setText(ResourceUtil.getStringFromResouceId(R.string.resource_user_switch_login_1));
                initPlan();
                break;
        }
    }

    /**
     * The sign-in badge stays visible until the ISSIGNIN flag is true.
     */
    void setDot(){
        if (LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.ISSIGNIN)) {
            getViewDataBinding().signinDot.setVisibility(View.GONE);
        } else {
            getViewDataBinding().signinDot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks are dropped before any screen or request starts.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        Intent intent ;
        // For sign-in, share, reward and login, two view ids lead to the same action.
        switch (v.getId()) {
            case R.id.info_view_about:
                startActivity(new Intent(UserInfoActivity.this, AboutActivity.class));
                break;
            case R.id.info_view_log:
                startActivity(new Intent(UserInfoActivity.this, LogActivity.class));
                break;
            case R.id.info_view_device_info:
                startActivity(new Intent(UserInfoActivity.this, DeviceInfoActivity.class));
                break;
            case R.id.info_view_feedback:
                startActivity(new Intent(UserInfoActivity.this, FeedbackSelectActivity.class));
                break;
            case R.id.info_view_back:
                finish();
                break;
            case R.id.info_view_help:
                intent=new Intent(UserInfoActivity.this,WebActivity.class);
                intent.putExtra("h5_target","faq");
                startActivity(intent);
                break;
            case R.id.info_view_refund:
                Dialog2Msg dialog2Msg=new Dialog2Msg(UserInfoActivity.this, Dialog2Msg.DialogMsgEnum.refund);
                getSupportFragmentManager().beginTransaction().add(dialog2Msg, getTag()).commitAllowingStateLoss();
                break;
            case R.id.info_view_sign_in:
            case R.id.rtlSignIn:
                // The request is tagged with this screen's tag, which is the tag the
                // KEY_SHOW_LOADING case checks for.
                CheckinHandler.getCheckIn(getTag(),true);
                break;
            case R.id.info_view_share:
            case R.id.rtlShare:
                // The flag is written before the share page opens, so onResume hides the badge on
                // return.
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.ISSHARE, true);
                intent = new Intent(UserInfoActivity.this, WebActivity.class);
                intent.putExtra("h5_target", "share");
                startActivity(intent);
                break;
            case R.id.info_view_reward_point:
            case R.id.memberButton:
                intent = new Intent(UserInfoActivity.this, WebActivity.class);
                intent.putExtra("h5_target","reward");
                startActivity(intent);
                break;
            case R.id.info_view_binding:
                startActivity(new Intent(UserInfoActivity.this, SafeAndAccountActivity.class));
                break;
            case R.id.info_view_logout:
                // Switching or logging out is allowed only while the VPN controller reports it is
                // stopped. Otherwise a toast is shown and nothing is sent.
                if (VpnControlorV1.getInstance().isStop()) {
                    ViewBroadcastNotify.sendBroadcast(Actions.KEY_SWITCH_LOGIN.getKey());
                } else {
                    ToastUtil.getInstance().ShowText(getApplication(), ResourceUtil.getStringFromResouceId(R.string.toast_main_switch_card), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.info_view_go_shop:
                intent = new Intent(UserInfoActivity.this, WebActivity.class);
                intent.putExtra("h5_target","buy");
                startActivity(intent);
                // This screen closes after the shop page opens, so pressing back from the shop
                // does not return here.
                finish();
                break;
            case R.id.info_view_go_login:
            case R.id.info_view_no_login_go:
                MainActivity.goLoginActivity();
                break;
            case R.id.info_view_order:
                intent = new Intent(UserInfoActivity.this, WebActivity.class);
                intent.putExtra("h5_target","orderlist");
                startActivity(intent);
                break;
        }

    }

    @Override
    public void onSignInCommit(String date) {
        CheckinHandler.userCheckIn(getTag(),date,true);
    }

}
