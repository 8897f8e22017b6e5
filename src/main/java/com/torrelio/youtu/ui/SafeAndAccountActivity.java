/*
 * Checks the typed phone number and hands a valid one to ValidateNumberActivity in the phone
 * extra, then waits for its result. An invalid number only shows a toast. For this request, result
 * code 1 shows the bound phone, and any other result changes nothing.
 */
package com.torrelio.youtu.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.utils.ToastUtil;
import com.torrelio.youtu.utils.Utils;

/**
 * Takes a phone number and hands it to ValidateNumberActivity, which asks for the code and binds;
 * its result code 1 means the phone is bound.
 */
public class SafeAndAccountActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    private static final int REQ_BIND = 1;
    /**
     * Kept from the click, so the result handler shows the same number that was sent for binding.
     */
    private String phone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_safe_account;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    public void onClick(View v) {
        // Trimming before the check means the checked, sent and shown number has no surrounding
        // spaces.
        phone = ((EditText) findViewById(R.id.safe_phone)).getText().toString().trim();
        if (Utils.isMobileNumber(phone)) {
            startActivityForResult(new Intent(this, ValidateNumberActivity.class).putExtra("phone", phone), REQ_BIND);
        } else {
            ToastUtil.getInstance().ShowText(this, getString(R.string.safe_phone_invalid), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_BIND && resultCode == 1) {
            ((TextView) findViewById(R.id.safe_bound)).setText(getString(R.string.safe_bound, phone));
        }
    }
}
