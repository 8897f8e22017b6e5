/*
 * Login screen that starts LoginHandler.loginByAuto and follows its progress through local
 * broadcasts. A click stores the mode under LOGIN_MODE and starts the login with this screen's
 * tag. The submit button selects LOGIN_USER, and only when both fields are filled, after the
 * username and password are saved in UserInfo. Any other view uses INIT_LOGIN. The receiver is
 * registered in initData and removed in onDestroy, and acts only on broadcasts carrying this tag.
 * It shows the loading view, closes on success, or hides loading and shows a toast on a request
 * error or a timeout.
 */
package com.torrelio.youtu.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.LoginHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.utils.ToastUtil;

/**
 * Account login (username and password) or visitor login, both through LoginHandler.loginByAuto;
 * closes when the login succeeds.
 */
public class LoginActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initData() {
        super.initData();
        // One filter covers all four login actions; onReceive tells them apart by action.
        IntentFilter filter = new IntentFilter(Actions.KEY_LOGIN_SUCCESS.getKey());
        filter.addAction(Actions.KEY_SHOW_LOADING.getKey());
        filter.addAction(Actions.KEY_REQUEST_ERROR.getKey());
        filter.addAction(Actions.KEY_TIMEOUT.getKey());
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are matched to their caller by tag. One sent for another tag, or one with
            // no tag extra (null), is ignored.
            if (!getTag().equals(intent.getStringExtra("tag"))) {
                return;
            }
            switch (Actions.stringOf(intent.getAction())) {
                case KEY_SHOW_LOADING:
                    showLoading();
                    break;
                case KEY_LOGIN_SUCCESS:
                    hindLoading();
                    finish();
                    break;
                case KEY_REQUEST_ERROR:
                    hindLoading();
                    // The error text shown is the broadcast's msg extra.
                    ToastUtil.getInstance().ShowText(getApplicationContext(), intent.getStringExtra("msg"), Toast.LENGTH_SHORT);
                    break;
                case KEY_TIMEOUT:
                    hindLoading();
                    ToastUtil.getInstance().ShowText(getApplicationContext(), getString(R.string.login_timeout), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // INIT_LOGIN is the mode for every view except the submit button.
        AppControl.LoginMode mode = AppControl.LoginMode.INIT_LOGIN;
        if (v.getId() == R.id.login_submit) {
            String user = ((EditText) findViewById(R.id.login_username)).getText().toString().trim();
            String pass = ((EditText) findViewById(R.id.login_password)).getText().toString();
            // Without both, loginByAuto would fall back to a device login.
            if (user.isEmpty() || pass.isEmpty()) {
                return;
            }
            UserInfo.getInstance().setUsername(user);
            UserInfo.getInstance().setPass(pass);
            mode = AppControl.LoginMode.LOGIN_USER;
        }
        // The mode is stored as its ordinal, so reordering LoginMode's constants would change what
        // stored values mean.
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.LOGIN_MODE, mode.ordinal());
        // The result comes back only through the broadcasts handled by the receiver above, tagged
        // with this same tag.
        LoginHandler.loginByAuto(getTag(), true);
    }
}
