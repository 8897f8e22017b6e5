/*
 * Decoded DB reply holding a user id, a command and a map of string keys to values; getContext
 * pulls the "context" field out of a JSON string stored under "json".
 */
package com.torrelio.youtu.ResultData;

import android.text.TextUtils;

import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;

import java.util.HashMap;
import java.util.Map;

public class DBResult extends ResultBase {
    public int userId;
    public CmdServer cmd;
    public MsgType subCmd;
    public String tag;
    public Map<String, Object> result = new HashMap<>();

    public boolean isScreen;

    /**
     * Returns "" when "json" is missing or empty; a non-String stored under that key throws
     * ClassCastException.
     */
    public String getContext() {
        String json = (String) result.get("json");
        if (!TextUtils.isEmpty(json)) {
            return GsonUtil.getInstance().getJsonChile(json, "context");
        }
        return "";
    }
}
