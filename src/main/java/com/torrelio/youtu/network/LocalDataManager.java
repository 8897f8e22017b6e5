/*
 * Holds process-wide values keyed by CacheKey in a concurrent map, with SharedPreferences as the
 * copy on disk. init loads every saved entry back into the map and rebuilds the objects whose JSON
 * was saved. For NODE_DYNAMIC_DATA and NODE_BETTWEEN_DATA, the rebuilt object then replaces the
 * JSON string in memory. The typed getters fall back to a default when a key is missing or holds
 * another type. The two setData forms differ in what reaches disk, and save turns any non-scalar
 * value into a removal.
 */
package com.torrelio.youtu.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CacheStruct.CustomerConfig;
import com.torrelio.youtu.CacheStruct.NodeBettweenData;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.UserInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide values in memory. Scalars and the JSON given with an object are also saved in
 * preferences; IS_LOGIN and objects without JSON live in memory only.
 */
public class LocalDataManager {
    /**
     * The constant names are used as the preference keys. Renaming a constant orphans its saved
     * value, and a stored name with no matching constant makes valueOf throw in init.
     */
    public enum CacheKey {
        DEVICE_NAME, DEVICE_ID, IS_LOGIN, LOGIN_MODE, USER_INFO, PURCHASE_PRODUCT_DATA,
        H5RESOURCE_KYE, H5RESOURCE_DATA, ICON_KYE, AD_KYE, AD_CONFIG, CUSTOMER_CONFIG, JS_CONTEXT_MAP,
        USER_GET_PLANS, USER_ORDER_HISTORY, USER_GET_EXCHANGE_PLANS, USER_GET_POINT_HISTORY,
        SHARE_COUNT, SHARE_URL, ISSHARE, ISSIGNIN, NODE_LIST, NODE_LIST_TIME, NODE_LOAD_TIME,
        NODE_BETTWEEN_DATA, NODE_BETTWEEN_DATA_TIME, NODE_DYNAMIC_DATA
    }

    private static final LocalDataManager m_instance = new LocalDataManager();
    private final Map<CacheKey, Object> m_data = new ConcurrentHashMap<>();
    /**
     * Null until init runs, so init must come before any setData or flush.
     */
    private SharedPreferences m_prefs;

    public static LocalDataManager getInstance() {
        return m_instance;
    }

    /**
     * Loads the saved values and rebuilds the objects saved as JSON.
     */
    public void init() {
        m_prefs = App.getAppContext().getSharedPreferences("local_data", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : m_prefs.getAll().entrySet()) {
            m_data.put(CacheKey.valueOf(e.getKey()), e.getValue());
        }
        String json = getString(CacheKey.USER_INFO);
        if (json != null) {
            UserInfo.restore(json);
        }
        json = getString(CacheKey.CUSTOMER_CONFIG);
        if (json != null) {
            CustomerConfig.stringToObject(json);
        }
        json = getString(CacheKey.NODE_DYNAMIC_DATA);
        if (json != null) {
            NodeDynamicData.getInstance().restore(json);
            // From here on, getString(NODE_DYNAMIC_DATA) returns null, because the map holds the
            // object while the preferences still keep the JSON.
            m_data.put(CacheKey.NODE_DYNAMIC_DATA, NodeDynamicData.getInstance());
        }
        json = getString(CacheKey.NODE_BETTWEEN_DATA);
        if (json != null) {
            NodeBettweenData.getInstance().init(Arrays.asList(GsonUtil.getInstance().json2Bean(json, NodeBettweenData._node_data[].class)));
            m_data.put(CacheKey.NODE_BETTWEEN_DATA, NodeBettweenData.getInstance());
        }
    }

    public String getString(CacheKey key) {
        Object value = m_data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(CacheKey key) {
        Object value = m_data.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // A missing LOGIN_MODE reads as the ordinal of INIT_LOGIN; any other missing int reads as
        // 0.
        return key == CacheKey.LOGIN_MODE ? AppControl.LoginMode.INIT_LOGIN.ordinal() : 0;
    }

    public long getLong(CacheKey key) {
        Object value = m_data.get(key);
        // Missing times read as 0, so an interval test such as now - 0 >= 3600000 passes at once
        // and the first fetch is not delayed.
        return value instanceof Long ? (Long) value : 0;
    }

    public boolean getBoolean(CacheKey key) {
        return Boolean.TRUE.equals(m_data.get(key));
    }

    public Object getObject(CacheKey key) {
        return m_data.get(key);
    }

    /**
     * IS_LOGIN is kept in memory only, so after a restart getBoolean(IS_LOGIN) is false until it
     * is set again. Any value other than a String, Boolean, Long or Integer falls into save's
     * removal branch and deletes the saved entry.
     */
    public void setData(CacheKey key, Object value) {
        m_data.put(key, value);
        if (key != CacheKey.IS_LOGIN) {
            save(key, value);
        }
    }

    /**
     * persistJson null keeps the object in memory only; value null removes the key.
     */
    public void setData(CacheKey key, Object value, String persistJson) {
        // A null value drops the key from memory and, through save's removal branch, from disk as
        // well.
        if (value == null) {
            m_data.remove(key);
            save(key, null);
        } else {
            m_data.put(key, value);
            // Only the JSON string is written to disk; the object itself stays in memory.
            if (persistJson != null) {
                save(key, persistJson);
            }
        }
    }

    private void save(CacheKey key, Object value) {
        SharedPreferences.Editor editor = m_prefs.edit();
        if (value instanceof String) {
            editor.putString(key.name(), (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.name(), (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key.name(), (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key.name(), (Integer) value);
        } else {
            editor.remove(key.name());
        }
        // apply writes in the background; flush is the way to wait for those writes.
        editor.apply();
    }

    /**
     * Waits until the queued writes are on disk, for when the process ends right after.
     */
    public void flush() {
        m_prefs.edit().commit();
    }
}
