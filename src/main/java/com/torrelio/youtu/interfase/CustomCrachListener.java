package com.torrelio.youtu.interfase;

import com.torrelio.youtu.data.LogUtils;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/**
 * Logs the crash screen's events. A top-level class because the crash library serialises it.
 */
public class CustomCrachListener implements CustomActivityOnCrash.EventListener {
    private static final String TAG = "CustomCrachListener";

    @Override
    public void onLaunchErrorActivity() {
        LogUtils.eLog(TAG, "[onLaunchErrorActivity]");
        // The crashed process is about to be killed: write out what the log holds.
        LogUtils.releaseLog();
    }

    /**
     * These two events only log; unlike the error screen launch, they do not write the log out.
     */
    @Override
    public void onRestartAppFromErrorActivity() {
        LogUtils.eLog(TAG, "[onRestartAppFromErrorActivity]");
    }

    @Override
    public void onCloseAppFromErrorActivity() {
        LogUtils.eLog(TAG, "[onCloseAppFromErrorActivity]");
    }
}
