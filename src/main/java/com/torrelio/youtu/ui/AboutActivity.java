package com.torrelio.youtu.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrelio.youtu.R;
import com.torrelio.youtu.utils.Utils;

/**
 * App name, version and channel.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_text,
                getString(R.string.app_name), Utils.getAppVersionName(this), Utils.getChannel(this)));
    }
}
