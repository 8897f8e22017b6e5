package com.torrelio.youtu.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Live activities of the app: the first one to appear starts the app, and the last one to finish
 * ends it (activityCallback.onAppExit).
 */
public class ActivityUtil {
    /**
     * If null, tracking still works but nothing is reported.
     */
    public static ActivityCallback activityCallback;
    private static final List<Activity> activities = new ArrayList<>();

    public interface ActivityCallback {
        void onStart();

        void onAppExit();
    }

    public static void addActivity(Activity activity) {
        // Checked before the add, so onStart fires only on the step from empty to one.
        if (activities.isEmpty() && activityCallback != null) {
            activityCallback.onStart();
        }
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        // Removed first, so the emptiness check sees the list without it.
        activities.remove(activity);
        // A recreated activity (rotation) is not finishing, so it does not end the app.
        if (activities.isEmpty() && activity.isFinishing() && activityCallback != null) {
            activityCallback.onAppExit();
        }
    }
}
