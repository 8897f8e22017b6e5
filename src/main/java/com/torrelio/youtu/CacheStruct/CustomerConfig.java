/*
 * Holds the customer-service link as one replaceable singleton. stringToObject swaps in a
 * configuration parsed from JSON. openCustomer hands a type 2 value to Utils.openBrowser and fires
 * an ACTION_VIEW intent for any other type, keeping a readable error when no activity starts.
 */
package com.torrelio.youtu.CacheStruct;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrelio.youtu.R;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.utils.Utils;

/**
 * The customer-service entry, {"type":2,"value":"https://…","sub_type":1}: type 2 is a web page
 * (sub_type 2 inside the app, done by the caller; 1 in the browser), any other type a link that
 * an installed app opens.
 */
public class CustomerConfig {
    /**
     * Volatile so that a configuration swapped in by stringToObject is seen by every thread. Until
     * the first swap it is an empty instance whose type is 0.
     */
    private static volatile CustomerConfig instance = new CustomerConfig();
    private int type;
    private int sub_type;
    private String value;
    /**
     * Transient, so Gson neither fills nor writes it; only openCustomer sets it, and callers read
     * it after a false result.
     */
    private transient String errMsg;

    public static CustomerConfig getInstance() {
        return instance;
    }

    public static void stringToObject(String json) {
        CustomerConfig config = GsonUtil.getInstance().json2Bean(json, CustomerConfig.class);
        // When json2Bean yields null, the previous configuration stays in place.
        if (config != null) {
            instance = config;
        }
    }

    public int getType() {
        return type;
    }

    public int getSub_type() {
        return sub_type;
    }

    public String getValue() {
        return value;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public boolean openCustomer(Context context) {
        if (type == 2) {
            Utils.openBrowser(context, value);
            return true;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the context be a non-activity context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            errMsg = ResourceUtil.getStringFromResouceId(R.string.resource_customer_open_fail);
            return false;
        }
    }
}
