/*
 * Reads the whole log file under the external cache directory, line by line, into one string and
 * shows it in a text view. A read error is logged, and whatever was read before it (possibly
 * nothing) is still shown.
 */
package com.torrelio.youtu.ui;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.data.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows the log file LogUtils writes (externalCacheDir/data_t/log.txt), read-only.
 */
public class LogActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_log;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initData() {
        super.initData();
        StringBuilder log = new StringBuilder();
        // try-with-resources closes the reader even when readLine throws; a missing file makes
        // FileReader throw FileNotFoundException, an IOException, so the text stays empty.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(getExternalCacheDir(), "data_t/log.txt")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // readLine strips line endings, so each line gets '\n' added back.
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            LogUtils.eLog(getClass().getSimpleName(), "[onCreate] " + e);
        }
        ((TextView) findViewById(R.id.log_text)).setText(log);
    }

    @Override
    public void onClick(View v) {
    }
}
