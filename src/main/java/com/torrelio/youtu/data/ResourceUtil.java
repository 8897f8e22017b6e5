package com.torrelio.youtu.data;

import com.torrelio.youtu.App;

public final class ResourceUtil {

    /**
     * An unknown id throws Resources.NotFoundException.
     */
    public static String getStringFromResouceId(int resId) {
        return App.getAppContext().getString(resId);
    }
}
