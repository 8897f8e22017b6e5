/*
 * Holds the logged-in user as one shared instance built from JSON. restore swaps in an object
 * parsed by GsonUtil. save writes the current object back as JSON under the USER_INFO key of
 * LocalDataManager. clear replaces it with an empty object and saves that. restore does not
 * persist by itself, so a caller that wants the new user kept calls save after it. The login
 * checks read the stored LOGIN_MODE on every call and combine it with user_id, so they follow a
 * mode change without the object being touched.
 */
package com.torrelio.youtu.pojo;

import android.text.TextUtils;

import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo2.ReadJson;

import java.util.List;

/**
 * The logged-in user as the login reply describes it, saved under USER_INFO. A login reply
 * replaces the whole object.
 */
public class UserInfo {
    /**
     * Volatile so that a swap by restore or clear is seen by other threads. It starts as an empty
     * object and restore only assigns non-null results, so getInstance never returns null.
     */
    private static volatile UserInfo instance = new UserInfo();

    private String user_id;
    private String username;
    private String pass;
    private String country;
    private String connect;
    private String connectdata;
    private String points;
    private String home_page;
    private String interval_test_delay;
    private String interval_get_node_pings;
    private List<ReadJson.PlanBean> plan;
    private List<Version> version;

    public static UserInfo getInstance() {
        return instance;
    }

    /**
     * Takes the user from a login reply or the saved JSON; text that holds no object is ignored.
     */
    public static void restore(String json) {
        UserInfo user = GsonUtil.getInstance().json2Bean(json, UserInfo.class);
        if (user != null) {
            // The previous object is dropped, not merged, so any field the new JSON lacks is lost.
            instance = user;
        }
    }

    public static void clear() {
        // Because every field is null, isLoginUser is false afterwards whatever the stored mode
        // is, since user_id is empty.
        instance = new UserInfo();
        instance.save();
    }

    public void save() {
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.USER_INFO, GsonUtil.getInstance().toJson(this));
    }

    private static AppControl.LoginMode loginMode() {
        return AppControl.LoginMode.ValueOf(LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
    }

    public boolean isLoginUser() {
        AppControl.LoginMode mode = loginMode();
        // A null user_id counts as empty here, so a visitor or account mode on its own is not
        // enough.
        return (mode == AppControl.LoginMode.LOGIN_VISITOR || mode == AppControl.LoginMode.LOGIN_USER)
                && !TextUtils.isEmpty(user_id);
    }

    /**
     * An account user, not a visitor.
     */
    public boolean isNormalUser() {
        // Unlike isLoginUser, this ignores user_id and looks only at the stored mode.
        return loginMode() == AppControl.LoginMode.LOGIN_USER;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getCountry() {
        return country;
    }

    public String getConnect() {
        return connect;
    }

    public String getConnectdata() {
        return connectdata;
    }

    public void setConnectdata(String connectdata) {
        this.connectdata = connectdata;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getHome_page() {
        return home_page;
    }

    public String getInterval_test_delay() {
        return interval_test_delay;
    }

    public String getInterval_get_node_pings() {
        return interval_get_node_pings;
    }

    public List<ReadJson.PlanBean> getPlan() {
        return plan;
    }

    public void setPlan(List<ReadJson.PlanBean> plan) {
        this.plan = plan;
    }

    public List<Version> getVersion() {
        return version;
    }

    /**
     * A package the backend offers; type is "h5", "apk", "icon" or "ad".
     */
    public static class Version {
        private String type;
        private String name;
        private String version;
        private String sha256;
        private String pack_size;
        private String info;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getSha256() {
            return sha256;
        }

        public String getPack_size() {
            return pack_size;
        }

        public String getInfo() {
            return info;
        }
    }
}
