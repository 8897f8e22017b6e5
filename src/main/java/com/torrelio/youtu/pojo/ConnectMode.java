/*
 * Names the three connection modes by their lowercase string values and turns a stored preference
 * string into one of them, falling back to AUTO when nothing matches.
 */
package com.torrelio.youtu.pojo;

import android.content.Context;
import android.text.TextUtils;

import com.torrelio.youtu.data.SharedPreferenceUtil;

public enum ConnectMode {
    AUTO("auto"), TCP("tcp"), SS("ss");

    private ConnectMode(String value) {
        this.value = value;
    }

    private String value;



    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "TCP" gives TCP; a null or unknown value matches no constant and
     * yields AUTO.
     */
    public static ConnectMode getConnectModeByValue(String value) {
        for (ConnectMode mode : ConnectMode.values()) {
            if (mode.getValue().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return ConnectMode.AUTO;
    }

    /**
     * Reads the connect_mode preference; a null or empty value skips the lookup and gives AUTO.
     */
    public static ConnectMode getDefaultMode(Context context) {
        String mode = SharedPreferenceUtil.getInstance(context).getString("connect_mode");
        if (!TextUtils.isEmpty(mode)) {
            return ConnectMode.getConnectModeByValue(mode);
        }
        return ConnectMode.AUTO;
    }
}
