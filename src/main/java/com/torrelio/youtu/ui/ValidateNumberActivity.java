/*
 * Asks the user for the SMS code that binds the phone number passed in the "phone" extra. initData
 * registers the receiver, requests a code and starts the resend countdown on the get-code button,
 * and closes the screen if no phone was given. When VerifyCodeView reports complete input,
 * BindingHandler.bindPhone is sent. A tagged KEY_USER_BIND broadcast then shows a toast, returns
 * result 1 and closes the screen. onDestroy cancels the countdown and unregisters the receiver.
 */
package com.torrelio.youtu.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.CmdManagr.BindingHandler;
import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.databinding.ActivityValidateNumberBinding;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.utils.ToastUtil;
import com.torrelio.youtu.utils.Utils;
import com.torrelio.youtu.variable.ValidateNumberViewModel;
import com.torrelio.youtu.views.TimeCount;
import com.torrelio.youtu.views.VerifyCodeView;

public class ValidateNumberActivity extends BaseMvvmActivity<ValidateNumberViewModel, ActivityValidateNumberBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_validate_number;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    private String phone;

    private void initBroadcastActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.KEY_USER_BIND.getKey());
        intentFilter.addAction(Actions.KEY_SHOW_LOADING.getKey());
        intentFilter.addAction(Actions.KEY_REQUEST_ERROR.getKey());
        intentFilter.addAction(Actions.KEY_TIMEOUT.getKey());
        LocalBroadcastManager.getInstance(getApplication())
                .registerReceiver(Consumer, intentFilter);
    }

    private BroadcastReceiver Consumer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast whose "tag" extra is not this screen's tag is ignored, so results of
            // other screens' requests never change this one.
            if (!intent.getStringExtra("tag").equals(getTag())) {
                return;
            }
            switch (Actions.stringOf(intent.getAction())) {
                case KEY_USER_BIND:
                    hindLoading();
                    bindSuccess();
                    break;
                case KEY_SHOW_LOADING:
                    showLoading();
                    break;

                case KEY_REQUEST_ERROR:
                case KEY_TIMEOUT:

                    hindLoading();

                    // Only a failed code request cancels the countdown, so the user can ask for a
                    // new code at once. A failed bind request leaves the countdown running.
                    if(MsgType.getMsgTypeByKey(intent.getStringExtra("msg_type"))==MsgType.BIND_GET_PHONE_CODE)
                    {
                        timeCount.cancelCount();
                    }

                    break;

            }
        }
    };

    private void bindSuccess() {

        ToastUtil.getInstance().ShowText(getApplicationContext(), ResourceUtil.getStringFromResouceId(R.string.toast_user_bind_phone_success), Toast.LENGTH_SHORT);
        // Result code 1 tells the calling screen that binding succeeded.
        setResult(1);
        finish();
    }


    /**
     * Created in initData and cancelled in onDestroy, so initData must run before the activity is
     * destroyed.
     */
    private TimeCount timeCount;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeCount.cancelCount();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(Consumer);
    }

    @Override
    protected void initData() {
        super.initData();
        initBroadcastActions();
        if(getIntent()!=null&&getIntent().getExtras() != null){
            phone= getIntent().getExtras().getString("phone");
        }
        BindingHandler.getPhoneCaptcha(getTag(), phone,false);
        // The countdown drives the get-code button, and its isRun flag tells callers whether a
        // countdown is in progress.
        timeCount = new TimeCount(getViewDataBinding().validateNumberViewGetcode, this,false);
        if (!TextUtils.isEmpty(phone)) {
            if (!timeCount.isRun){
                timeCount.start();
            }
            // The on-screen message puts the phone number into the "code sent to" text.
            getViewDataBinding().validateNumberViewNumberInfo.setText(String.format("验证码已发送至 %s", phone));
        } else {
            finish();
        }

        getViewDataBinding().validateNumberCode.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
             // Runs once the code view reports complete input, and sends the entered code together
             // with the phone number under this screen's tag.
             BindingHandler.bindPhone(getTag(),phone,getViewDataBinding().validateNumberCode.getEditContent(),true);
            }

            @Override
            public void invalidContent() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.validate_number_view_back:
                finish();
                break;
            case R.id.validate_number_view_getcode:
                // A new code is requested only when no countdown is running; each request restarts
                // the countdown.
                if (!timeCount.isRun){
                    BindingHandler.getPhoneCaptcha(getTag(), phone,false);
                    timeCount.start();
                }
                break;
        }
    }
}
