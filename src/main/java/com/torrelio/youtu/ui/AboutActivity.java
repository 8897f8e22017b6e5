/*
 * Fills one about text from a string resource with the app name, version name and channel; the
 * screen has no clickable views to handle, so onClick is empty.
 */
package com.torrelio.youtu.ui;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.utils.Utils;

/**
 * App name, version and channel.
 */
public class AboutActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initData() {
        // The base setup runs first; the about_text format then takes exactly three arguments, in
        // this order: app name, version name, channel.
        super.initData();
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_text,
                getString(R.string.app_name), Utils.getAppVersionName(this), Utils.getChannel(this)));
    }

    @Override
    public void onClick(View v) {
    }
}
