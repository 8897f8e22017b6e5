package com.torrelio.youtu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torrelio.youtu.R;
import com.torrelio.youtu.ui.MainActivity;

/**
 * A short message dialog: refund information, the visitor's coupon-exchange notice, or a request to log in.
 */
public class Dialog2Msg extends DialogFragment {
    public enum DialogMsgEnum {
        refund,
        touristCouponExchange,
        needLogin
    }

    private final DialogMsgEnum type;

    public Dialog2Msg(Context context, DialogMsgEnum type) {
        this.type = type;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A null type throws NullPointerException at this switch. Every enum value sets a title, a
        // message and at least one button.
        switch (type) {
            case refund:
                // A null click listener just closes the dialog.
                builder.setTitle(R.string.ui_msg_refund_title).setMessage(R.string.ui_msg_refund)
                        .setPositiveButton(R.string.ui_ok, null);
                break;
            // The visitor notice and needLogin both offer login as the positive button. They
            // differ in the dismiss label: OK here, Cancel for needLogin.
            case touristCouponExchange:
                builder.setTitle(R.string.ui_msg_coupon_title).setMessage(R.string.ui_msg_coupon)
                        .setPositiveButton(R.string.ui_login, (d, which) -> MainActivity.goLoginActivity())
                        .setNegativeButton(R.string.ui_ok, null);
                break;
            case needLogin:
                builder.setTitle(R.string.ui_msg_login_title).setMessage(R.string.ui_msg_login)
                        .setPositiveButton(R.string.ui_login, (d, which) -> MainActivity.goLoginActivity())
                        .setNegativeButton(R.string.ui_cancel, null);
                break;
        }
        return builder.create();
    }
}
