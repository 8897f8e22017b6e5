// Stand-in for me.jessyan:autosize (not served here): adapts each created activity's density so the screen width is
// the manifest's design_width_in_dp (the real display size when setUseDeviceSize(true)).
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class AutoSize {
    public static void initCompatMultiProcess(Context context) {
        Application app = (Application) context.getApplicationContext();
        int designWidth;
        try {
            designWidth = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("design_width_in_dp");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AutoSizeConfig config = AutoSizeConfig.getInstance();
                if (config.mOnAdaptListener != null) config.mOnAdaptListener.onAdaptBefore(activity, activity);
                int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
                if (config.mUseDeviceSize) {
                    Point size = new Point();
                    activity.getWindowManager().getDefaultDisplay().getRealSize(size);
                    widthPx = size.x;
                }
                float density = (float) widthPx / designWidth;
                for (DisplayMetrics dm : new DisplayMetrics[]{activity.getResources().getDisplayMetrics(), app.getResources().getDisplayMetrics()}) {
                    dm.scaledDensity = dm.scaledDensity / dm.density * density;
                    dm.density = density;
                    dm.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
                }
                if (config.mOnAdaptListener != null) config.mOnAdaptListener.onAdaptAfter(activity, activity);
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
