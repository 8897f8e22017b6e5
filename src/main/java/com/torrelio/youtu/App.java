/*
 * Sets up the whole app process when it starts. onCreate first stores the static instance and
 * application context, because later steps read them through getInstance, getAppContext and
 * mAppContext. It then brings up network monitoring and local data, starts MainService, begins
 * tracking the screen state, and in config() sets up crash handling, screen-size adaptation, the
 * device name and the native library. The exit callback given to ActivityUtil undoes this: it
 * disables the crash handler, stops the VPN and the service, removes the notification and releases
 * logging.
 */
package com.torrelio.youtu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.google.firebase.FirebaseApp;
import com.torrelio.youtu.NetworkMonitor.NetWorkMonitorManager;
import com.torrelio.youtu.NetworkMonitor.NetworkChangeNotification;
import com.torrelio.youtu.VpnControl.VpnControlorV1;
import com.torrelio.youtu.data.CLibUtils;
import com.torrelio.youtu.data.IpUtils;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.interfase.CustomCrachListener;
import com.torrelio.youtu.interfase.ScreenListener;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.ui.CrachActivity;
import com.torrelio.youtu.ui.MainActivity;
import com.torrelio.youtu.utils.ActivityUtil;
import com.torrelio.youtu.utils.NotifyUtil;
import com.torrelio.youtu.utils.Utils;

import java.net.SocketException;
import java.util.Locale;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;

public class App extends Application {
    /**
     * Screen phases reported by ScreenListener; onCreate sets ScreenOn before any callback
     * arrives.
     */
    public enum SCREEN_STATE{
        ScreenOff,
        ScreenOn,
        UserPresent

    }
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static App instance;
    private static Context mAppContext;
    private SCREEN_STATE screenState;
    private long screenTime;

    /**
     * Locks on this so the state and its wall-clock timestamp in milliseconds are written together
     * as a pair.
     */
    private void updateScreenSate(SCREEN_STATE state){
        synchronized (this) {
            screenState = state;
            screenTime = System.currentTimeMillis();
        }
    }

    public SCREEN_STATE getScreenState(){
        return screenState;
    }
    public long getLastScreenTime(){
        return screenTime;
    }

    /**
     * Intent last built by onStartService; onStopService can only stop the service through this
     * reference.
     */
    private Intent service;

    /**
     * The Intent is built before the existence check, so service is set even when MainService is
     * already running, and onStopService can still stop it. On API 26 and up
     * startForegroundService is used, which depends on MainService.onCreate calling
     * startForeground on those versions.
     */
    public void onStartService(){

        service = new Intent(App.mAppContext,MainService.class);
        if(Utils.isServiceExisted(this,MainService.class.getName())){
            return;
        }
        LogUtils.dLog(getClass().getName(),"[onStartService] [SDK_INT]:"+Build.VERSION.SDK_INT+"[VERSION_CODES.O]:"+Build.VERSION_CODES.O);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

    }

    /**
     * Does nothing if onStartService never ran; clearing the field makes repeated calls harmless.
     */
    public void onStopService(){
        LogUtils.dLog(getClass().getName(),"[onStopService]");
        if(service != null){
            stopService(service);
            service = null;
        }
    }

    public static App getInstance(){
        return instance;
    }

    /**
     * Logs the hex output of AppControl.EncryptStr for a fixed customer-config JSON.
     */
    public void test() {
        LogUtils.dLog(getClass().getName(),"[test]: customerConfig:"+AppControl.EncryptStr("{\"type\": 2, \"value\":\"https://support.example/chat?_type=wpa&qidian=true\", \"sub_type\":1 }"));
    }

    /**
     * Logs, at error level, the hex output of AppControl.EncryptStr for a sample node-list JSON.
     */
    public void EncryptNodes(){
          LogUtils.eLog(getClass().getName(),"[EncryptNodes]:"+AppControl.EncryptStr("[\n" +
                  "      {\n" +
                  "         \"area_code\" : \"hk\",\n" +
                  "         \"area_icon\" : \"hk\",\n" +
                  "         \"area_name\" : \"China hongkong\",\n" +
                  "         \"area_sort\" : 1,\n" +
                  "         \"list\" : [\n" +
                  "            {\n" +
                  "               \"area\" : \"8\",\n" +
                  "               \"bandwidth\" : \"131072000\",\n" +
                  "               \"delay_add\" : \"0\",\n" +
                  "               \"fav\" : 0,\n" +
                  "               \"icon\" : \"hk\",\n" +
                  "               \"id\" : \"28\",\n" +
                  "               \"info\" : \"honhkong azure |can watch netflix\",\n" +
                  "               \"ip\" : \"203.0.113.10\",\n" +
                  "               \"key\" : \"KEY_PLACEHOLDER\",\n" +
                  "               \"load_add\" : \"0\",\n" +
                  "               \"machine_id\" : \"634\",\n" +
                  "               \"name\" : \"hongkong azure 01\",\n" +
                  "               \"network_num\" : \"1\",\n" +
                  "               \"node_id\" : \"634\",\n" +
                  "               \"port\" : \"12682\",\n" +
                  "               \"status\" : \"0\",\n" +
                  "               \"type\" : \"1\",\n" +
                  "               \"update_time\" : \"2021-02-16 14:05:54\"\n" +
                  "            }]}]"));
    }

    /**
     * Installed into ActivityUtil.activityCallback in onCreate; onStart is empty.
     */
    private ActivityUtil.ActivityCallback activityCallback = new ActivityUtil.ActivityCallback() {
        @Override
        public void onStart() {

        }

        // builder is null if config() has not run yet. The crash handler is disabled before
        // teardown begins, and logging is released last so the steps before it can still log.
        @Override
        public void onAppExit() {
            LogUtils.dLog(getClass().getName(),"[onAppExit]");
            if(builder != null){
                builder.enabled(false);
            }

            // The VPN is stopped only when it is not already stopped.
            if(!VpnControlorV1.getInstance().isStop()) {
                VpnControlorV1.getInstance().stop();
            }
            onStopService();
            NotifyUtil.getInstance().removeNotification();
            LogUtils.releaseLog();

        }
    };


    /**
     * Kept so onAppExit can switch off the same crash configuration that config() applied.
     */
    private CaocConfig.Builder builder;


    /**
     * mAppContext and instance must be set first because FirebaseApp, onStartService and config()
     * read them. LocalDataManager.init must come before config(), which reads DEVICE_NAME from it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        instance = this;

        ActivityUtil.activityCallback = activityCallback;
        NetworkChangeNotification.getInstance();
        NetWorkMonitorManager.getInstance().init(this);
        updateScreenSate(SCREEN_STATE.ScreenOn);

        // Firebase is initialised for every channel except exactly "googletry".
        if (!Utils.getChannel(this).equals("googletry")) {
            FirebaseApp.initializeApp(getAppContext());
        }

        LocalDataManager.getInstance().init();
        onStartService();

        // Each callback records its phase and time through updateScreenSate.
        new ScreenListener(this).begin(new ScreenListener.ScreenStateListener() {

            @Override
            public void onUserPresent() {
                LogUtils.dLog(getClass().getName(),"[onCreate][onUserPresent]");
                updateScreenSate(SCREEN_STATE.UserPresent);
            }

            @Override
            public void onScreenOn() {
                LogUtils.dLog(getClass().getName(),"[onCreate][onScreenOn]");
                updateScreenSate(SCREEN_STATE.ScreenOn);
            }

            @Override
            public void onScreenOff() {
                LogUtils.dLog(getClass().getName(),"[onCreate][onScreenOff]");
                updateScreenSate(SCREEN_STATE.ScreenOff);
            }
        });

        LogUtils.eLog(getClass().getName(),"[onCreate]");
        // Sets the title, icon and tap target (MainActivity) that NotifyUtil uses when it builds
        // its notification.
        NotifyUtil.getInstance().setTitle(getResources().getString(R.string.app_name)).setIcon( R.drawable.ic_launch).setPendingIntent(MainActivity.class);
        config();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * The crash handler runs silently in the background with no details or restart button. It
     * ignores crashes within 2000 ms of the last one, restarts into MainActivity, shows
     * CrachActivity and reports to CustomCrachListener.
     */
    private void config(){
        builder = CaocConfig.Builder.create();
        builder.backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT);
        builder.enabled(true)
                .showErrorDetails(false)
                .showRestartButton(false)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .errorDrawable(R.drawable.ic_launch)
                  .restartActivity(MainActivity.class)
                  .errorActivity(CrachActivity.class)
                .eventListener(new CustomCrachListener()).apply();

        /**
         * 适配组件 入口初始化
         * */

        AutoSize.initCompatMultiProcess(this);
        // The listener only logs each adapted target; setUseDeviceSize(true) makes adaptation use
        // the full device size.
        AutoSizeConfig.getInstance().setOnAdaptListener(new onAdaptListener() {
            @Override
            public void onAdaptBefore(Object target, Activity activity) {
                LogUtils.eLog(getClass().getSimpleName(), String.format(Locale.ENGLISH, "%s onAdaptBefore!", target.getClass().getName()));
            }

            @Override
            public void onAdaptAfter(Object target, Activity activity) {
                LogUtils.eLog(getClass().getSimpleName(), String.format(Locale.ENGLISH, "%s onAdaptAfter!", target.getClass().getName()));
            }
        }).setUseDeviceSize(true); //使用设备实际尺寸做适配


        // The device name is resolved once and cached. It comes from the cache, then the
        // "bluetooth_name" secure setting (any exception is ignored), then Build.MODEL. It is
        // stored only when non-empty, so an empty result is tried again on the next launch.
        String name = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.DEVICE_NAME);
        if(name == null || name.isEmpty()){
            try {
                name = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
            } catch (Exception e) {
            }
            if(name == null || name.isEmpty()) {
                name = Build.MODEL;
            }
            if(!name.isEmpty()){
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.DEVICE_NAME,name);
            }
        }

        // The user id stays 0 when it is empty; otherwise it is trimmed and parsed, and a
        // non-numeric id throws NumberFormatException out of onCreate.
        int userId = 0;
        if(!TextUtils.isEmpty(UserInfo.getInstance().getUser_id())) {
            userId = Integer.parseInt(UserInfo.getInstance().getUser_id().trim());
        }
        // getIp(1000) can block this thread for up to one second while the local address is looked
        // up.
        CLibUtils.init(Utils.getApplicationLanguage(),Utils.getChannel(this),getIp(1000),Utils.getDeviceId(App.getAppContext()),Utils.getAppVersionName(mAppContext),userId);
        Log.d(getClass().getName(),"[sign]:"+CLibUtils.getSign("yuutto"+Utils.getAppVersionName(App.getAppContext())));
        Log.d(getClass().getName(),"[dev_id]:"+Utils.getDeviceId(App.getAppContext()));
    }



    private String getIp(int msecond) {
        final String[] LocalIp = {"127.0.0.1"};
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalIp[0] = IpUtils.getLocalIPAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            trd.start();
            trd.join(msecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return LocalIp[0];
    }



    /**
     * Only logs the named trim level with its numeric value; other levels just reach super.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level){
            case TRIM_MEMORY_RUNNING_MODERATE:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_RUNNING_MODERATE 5");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_RUNNING_LOW 10");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_RUNNING_CRITICAL 15");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_UI_HIDDEN 20");
                break;
            case TRIM_MEMORY_BACKGROUND:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_BACKGROUND 40");
                break;
            case TRIM_MEMORY_MODERATE:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_MODERATE 60");
                break;
            case TRIM_MEMORY_COMPLETE:
                LogUtils.dLog(getClass().getName(),"[onTrimMemory]:TRIM_MEMORY_COMPLETE 80");
                break;
        }
        super.onTrimMemory(level);
    }

    /**
     * Plain int sum; results past Integer.MAX_VALUE wrap around to negative values.
     */
    public int testAdd(int a,int b){
        return a+b;
    }

}
