package com.torrelio.youtu.data;

import android.content.Context;
import android.util.Log;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.BuildConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Errors always go to logcat, debug lines only in debug mode; every line goes to
 * externalCacheDir/data_t/log.txt (the Log screen), until releaseLog closes it for good.
 */
public final class LogUtils {
    private static BufferedWriter m_writer;
    /**
     * Once set, no file is reopened; later lines reach logcat only.
     */
    private static boolean m_released;

    public static void eLog(String tag, String msg) {
        Log.e(tag, msg);
        writeFile(tag, msg);
    }

    public static void dLog(String tag, String msg) {
        // Debug lines still reach the file when logcat output is off.
        if (BuildConfig.DEBUG || AppControl.getInstance().isDebug()) {
            Log.d(tag, msg);
        }
        writeFile(tag, msg);
    }

    private static synchronized void writeFile(String tag, String msg) {
        try {
            // The file is opened on first use, so lines logged before the context exists or
            // without external storage are skipped, not queued.
            if (m_writer == null) {
                Context context = App.getAppContext();
                if (m_released || context == null || context.getExternalCacheDir() == null) {
                    return;
                }
                File dir = new File(context.getExternalCacheDir(), "data_t");
                dir.mkdirs();
                // Opened for appending, so the file grows across runs.
                m_writer = new BufferedWriter(new FileWriter(new File(dir, "log.txt"), true));
            }
            m_writer.write(System.currentTimeMillis() + " " + tag + " " + msg + "\n");
            // Flushed after every line, so a crash loses at most the line being written.
            m_writer.flush();
        } catch (IOException e) {
            Log.e("LogUtils", "[writeFile] " + e);
        }
    }

    public static synchronized void releaseLog() {
        m_released = true;
        if (m_writer != null) {
            try {
                m_writer.close();
            } catch (IOException e) {
                Log.e("LogUtils", "[releaseLog] " + e);
            }
            m_writer = null;
        }
    }
}
