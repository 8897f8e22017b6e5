/*
 * Builds one text from the device id, the cached device name, the app version name and the device
 * details, and shows it. A click copies that same text to the clipboard and shows a toast when the
 * copy succeeds.
 */
package com.torrelio.youtu.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.utils.ToastUtil;
import com.torrelio.youtu.utils.Utils;

/**
 * Device id, device name, app version and the device details, with a copy button.
 */
public class DeviceInfoActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    /**
     * Set in initData and reused by onClick, so the copied text is exactly what is on screen; it
     * stays null until initData runs.
     */
    private String info;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_info;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initData() {
        super.initData();
        info = getString(R.string.device_info_text, Utils.getDeviceId(this),
                LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.DEVICE_NAME),
                Utils.getAppVersionName(this), Utils.deviceInfo());
        ((TextView) findViewById(R.id.device_info_text)).setText(info);
    }

    public void onClick(View v) {
        // The toast appears only when copyString reports success; a failed copy gives no feedback.
        if (Utils.copyString(this, info)) {
            ToastUtil.getInstance().ShowText(this, getString(R.string.resource_common_copy_success), Toast.LENGTH_SHORT);
        }
    }
}
