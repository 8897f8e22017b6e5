package com.torrelio.youtu.data;

import android.content.Context;
import android.content.SharedPreferences;

/** One preferences file ("config") for the process. */
public class SharedPreferenceUtil {
    private static SharedPreferenceUtil m_instance;
    private final SharedPreferences m_prefs;

    private SharedPreferenceUtil(Context context) {
        // The application context is kept, so a passed activity is not held by the singleton.
        m_prefs = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceUtil getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (m_instance == null) {
            m_instance = new SharedPreferenceUtil(context);
        }
        return m_instance;
    }

    /** "" when the key is absent. */
    public String getString(String key) {
        return m_prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; a read right after already sees the new value.
        m_prefs.edit().putString(key, value).apply();
    }
}
