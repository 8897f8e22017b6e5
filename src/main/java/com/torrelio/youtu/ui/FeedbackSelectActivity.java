/*
 * Sends the typed feedback, with the stored username and password, as a USER_FEEDBACK command
 * through DBRequestHandler, and this screen receives the reply. onRespone treats ret "0" as
 * success, shows a sent toast and closes; any other ret shows the server's msg and keeps the
 * screen open so the user can retry.
 */
package com.torrelio.youtu.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.ToastUtil;

/**
 * Sends the text the user writes as feedback (user_feedback) and closes once the backend takes it.
 */
public class FeedbackSelectActivity extends BaseMvvmActivity<Object, ViewDataBinding> implements DBRequestHandler.DBRequestInterface {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    public void onClick(View v) {
        // The trailing arguments are key/value pairs. The content is read from the field at click
        // time with no check, so an empty text is sent as it is.
        DBRequestHandler.getInstance().sendCmd4Request(this, getClass().getSimpleName(), CmdServer.USER_FEEDBACK, MsgType.USER_FEEDBACK, false,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(),
                "content", ((EditText) findViewById(R.id.feedback_text)).getText().toString());
    }

    @Override
    public void onRespone(ReadPacket pk) {
        boolean ok = pk.getReadJson().getRet().equals("0");
        // The toast and finish go through runOnUiThread, so the UI work runs on the main thread
        // whatever thread delivers the reply.
        runOnUiThread(() -> {
            ToastUtil.getInstance().ShowText(getApplicationContext(), ok ? getString(R.string.feedback_sent) : pk.getReadJson().getMsg(), Toast.LENGTH_SHORT);
            if (ok) {
                finish();
            }
        });
    }
}
