/*
 * A started service, never bound, that keeps the app's background machinery running. On API 26 and
 * up onCreate first puts it in the foreground with a low-importance channel and notification.
 * init() then starts the controllers, loads H5 resources and the customer config, and launches the
 * periodic tasks. onDestroy calls release(), leaves the foreground and kills the whole process,
 * which ends every singleton with it.
 */
package com.torrelio.youtu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.torrelio.youtu.CacheStruct.CustomerConfig;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.NetworkBase;
import com.torrelio.youtu.ResultData.ResultDispatcher;
import com.torrelio.youtu.VpnControl.NodeServerLogout;
import com.torrelio.youtu.VpnControl.VPNTrack;
import com.torrelio.youtu.VpnControl.VpnControlorV1;
import com.torrelio.youtu.common.CWakeLock;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.network.Connection;
import com.torrelio.youtu.network.HeartTask;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.NodeCache;
import com.torrelio.youtu.network.SpeedTestTask;
import com.torrelio.youtu.network.TestWAN;
import com.torrelio.youtu.network.TimerTaskScheduled;
import com.torrelio.youtu.network.UpdateNodeDataTask;
import com.torrelio.youtu.network.UpdateNodeListTask;
import com.torrelio.youtu.network.UpdateNodeLoadTask;
import com.torrelio.youtu.pojo.PopupWindowQueue;
import com.torrelio.youtu.pojo.ResourceManager;
import com.torrelio.youtu.pojo.UrgencyDomain;
import com.torrelio.youtu.ui.MainActivity;
import com.torrelio.youtu.utils.NetStateUtils;
import com.torrelio.youtu.utils.NotifyUtil;

public class MainService extends Service {
    /**
     * Holds the lock from CWakeLock.newInstance, tagged with this class's simple name and created
     * in init.
     */
    PowerManager.WakeLock m_WakeLock;
    private long lastTime;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.dLog(getClass().getName(),"[onCreate]");
        // Matches App.onStartService, which uses startForegroundService on the same API levels;
        // startForeground must follow soon after.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager  nManager=(NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MainActivity.class);

            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);//设置为主Activity category
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);//设置activity 启动模式

            // Tapping the notification opens MainActivity as the launcher entry in a new task,
            // resetting the task if needed.
            PendingIntent pintent =  PendingIntent.getActivities(this, 0,new Intent[]{notificationIntent},PendingIntent.FLAG_IMMUTABLE);
            // The channel must exist before a notification is posted to it; IMPORTANCE_LOW posts
            // it without sound.
            NotificationChannel channel=new NotificationChannel(NotifyUtil.getInstance().getChannelId(),NotifyUtil.getInstance().getChannelName(),NotificationManager.IMPORTANCE_LOW);
            nManager.createNotificationChannel(channel);
            // The id must stay nonzero, because startForeground rejects 0.
            startForeground(NotifyUtil.NOTIFICATION_ID, new Notification.Builder(getApplicationContext(),NotifyUtil.getInstance().getChannelId())
                    .setContentIntent(pintent)
                   .setContentTitle(getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.resource_main_service_notification_content_title))
                   .setContentText(getResources().getString(R.string.resource_main_service_notification_content))
                   .setSmallIcon(R.drawable.ic_launch).build());
            // NotifyUtil's notification (same id) replaces it: the VPN state and its action.
            VpnControlorV1.getInstance().showNotification();


            }
        // init runs on every API level, after any foreground setup.
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.dLog(getClass().getName(),"[onStartCommand] [intent]:"+intent+"[start id]:"+startId+"[flags]:"+flags);
        // Only logs; the return value comes from the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.dLog(getClass().getName(),"[onDestroy] 1");
        release();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtils.dLog(getClass().getName(),"[onDestroy] 2");
            stopForeground(true);
        }

        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * The scheduler is shut down first. The five controllers started in init are then stopped in
     * exactly the reverse order, and VPNTrack is stopped last.
     */
    private void release(){
        TimerTaskScheduled.getInstance().shutdownNow();
        PopupWindowQueue.getInstance().release();
        UrgencyDomain.release();
        TestWAN.getInstance().release();
        NodeCache.getInstance().release();
        Connection.getInstance().release();
        DBConnectionControlor.getInstance().stop();
        ResultDispatcher.getInstance().stop();
        NodeServerLogout.getInstance().stop();
        NetworkBase.getInstance().stop();
        TimeoutControlor.getInstance().stop();
        VPNTrack.getInstance().stop();
    }
    /**
     * Controllers start before the resource loading and the periodic tasks at the end of this
     * method.
     */
    private void init(){
        TimeoutControlor.getInstance().start();
        NetworkBase.getInstance().start();
        NodeServerLogout.getInstance().start();
        ResultDispatcher.getInstance().start();
        DBConnectionControlor.getInstance().start();
        NetStateUtils.getAPNType(this);
        m_WakeLock = CWakeLock.newInstance(getClass().getSimpleName());
        LogUtils.dLog(getClass().getName(),"[init]");
        TestWAN.getInstance().go();
        UrgencyDomain.go();


        // With no cached H5 resource key the bundled default is loaded; otherwise the cached
        // resources are read into memory.
        String h5ResourceKey = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.H5RESOURCE_KYE);
        LogUtils.dLog(getClass().getName(),"[init] [key]:"+ h5ResourceKey) ;
        if(h5ResourceKey == null || h5ResourceKey.isEmpty()){
            ResourceManager.loadDefaultH5Resource();
        }else{
            ResourceManager.loadH5ResourceToMemory();
        }

        // Fall back to the bundled customer config when nothing is cached
        String customerConfigCache = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.CUSTOMER_CONFIG);
        // The bundled resource string is hex ciphertext, so it goes through AppControl.DecryptStr
        // before CustomerConfig.stringToObject parses it.
        if(TextUtils.isEmpty(customerConfigCache)){
            String configData = AppControl.DecryptStr(ResourceUtil.getStringFromResouceId(R.string.resource_customer_config));
            CustomerConfig.stringToObject(configData);
        }


        // HeartTask receives the Application. The five tasks start last, after the controllers and
        // the resources are ready.
        HeartTask.getInstance().go(getApplication());
        UpdateNodeDataTask.getInstance().go();
        SpeedTestTask.getInstance().go();
        UpdateNodeListTask.getInstance().go();
        UpdateNodeLoadTask.getInstance().go();




    }
}
