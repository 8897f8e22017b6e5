/*
 * Error screen that CustomActivityOnCrash starts after an uncaught exception. onCreate reads the
 * library config and stack trace from the launching intent, shows the configured error image and
 * writes the trace to the error log. onClick then closes the app with that same config, so
 * onCreate must have run before any click.
 */
package com.torrelio.youtu.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrelio.youtu.R;
import com.torrelio.youtu.data.LogUtils;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * The crash library's error screen: logs the stack trace, shows the error image and closes the
 * app on request.
 */
public class CrachActivity extends AppCompatActivity {
    private CaocConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crach);
        // Kept in a field because closeApplication in onClick needs the same config.
        config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        ((ImageView) findViewById(R.id.crach_image)).setImageResource(config.getErrorDrawable());
        LogUtils.eLog(getClass().getSimpleName(), CustomActivityOnCrash.getStackTraceFromIntent(getIntent()));
    }

    public void onClick(View v) {
        CustomActivityOnCrash.closeApplication(this, config);
    }
}
