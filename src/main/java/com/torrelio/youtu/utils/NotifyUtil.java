/*
 * Keeps the title, small icon and tap target in one process-wide instance that callers fill
 * through chained setters, and builds a fresh notification from the application context on each
 * showNotification call. The setters must run first, since showNotification reads the fields as
 * they stand. Posting under the fixed id replaces the earlier notification, and removeNotification
 * cancels that same id.
 */
package com.torrelio.youtu.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.R;
import com.torrelio.youtu.broadcastReceiver.NotificationClickReceiver;

/**
 * The app's one notification (id 1, the same id MainService shows in the foreground) on a fixed
 * channel: a tap opens the activity set here, its action goes to NotificationClickReceiver.
 */
public class NotifyUtil {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Created eagerly, so every getInstance caller shares the same title, icon and activity.
     */
    private static final NotifyUtil instance = new NotifyUtil();
    private String title;
    private int icon;
    private Class<? extends Activity> activityClass;

    public static NotifyUtil getInstance() {
        return instance;
    }

    public NotifyUtil setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotifyUtil setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public NotifyUtil setPendingIntent(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     * The builder posts on this id, so on Android 8 and later a channel with it must exist before
     * showNotification, or the system does not show the notification.
     */
    public String getChannelId() {
        return "youtu_service";
    }

    public CharSequence getChannelName() {
        return App.getAppContext().getString(R.string.notify_channel_name);
    }

    public void showNotification(String text, String actionText) {
        Context ctx = App.getAppContext();
        PendingIntent content = PendingIntent.getActivity(ctx, 0, new Intent(ctx, activityClass), PendingIntent.FLAG_IMMUTABLE);
        // The button's broadcast carries the KEY_NOTIFICATION_CLICK action, while a tap on the
        // body starts activityClass; both intents are immutable.
        PendingIntent action = PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, NotificationClickReceiver.class)
                .setAction(Actions.KEY_NOTIFICATION_CLICK.getKey()), PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(ctx, getChannelId()).setSmallIcon(icon).setContentTitle(title)
                        .setContentText(text).setContentIntent(content).addAction(0, actionText, action).build());
    }

    public void removeNotification() {
        ((NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
