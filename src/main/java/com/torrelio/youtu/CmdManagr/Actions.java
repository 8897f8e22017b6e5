/*
 * Names the local broadcasts the request handlers send to screens. stringOf maps a received action
 * string back to its constant.
 */
package com.torrelio.youtu.CmdManagr;

/**
 * Local broadcast actions; each key is "com.torrelio.youtu." + the constant's name.
 */
public enum Actions {
    KEY_SHOW_LOADING,
    KEY_TIMEOUT,
    KEY_REQUEST_ERROR,
    KEY_REQUEST_H5_DATA_SUCCESS,
    KEY_PURCHASE_BEGIN,
    KEY_SHOW_SIGN_IN,
    KEY_SIGN_IN_SUCCESS,
    KEY_GET_SHARE,
    KEY_USER_BIND,
    KEY_SWITCH_LOGIN,
    KEY_LOGIN_SUCCESS,
    KEY_NOTIFICATION_CLICK,
    KEY_NOTIFICATION_CONNECT,
    KEY_START_DOWNLOAD,
    KEY_DOWNLOADING,
    KEY_DOWNLOAD_SUCCESS,
    KEY_DOWNLOAD_FAIL;

    public String getKey() {
        return "com.torrelio.youtu." + name();
    }

    public static Actions stringOf(String action) {
        for (Actions a : values()) {
            if (a.getKey().equals(action)) {
                return a;
            }
        }
        // Each constant's key is compared in turn, so an action outside this set, or null, gives
        // null.
        return null;
    }
}
