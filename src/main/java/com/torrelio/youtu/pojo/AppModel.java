package com.torrelio.youtu.pojo;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the H5 page lists it. The icon is transient, so Gson sends only the names.
 */
public class AppModel {
    private String appName;
    private String appPackageName;
    /**
     * Transient, so Gson leaves it out and only the two names are serialised.
     */
    private transient Drawable image;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
