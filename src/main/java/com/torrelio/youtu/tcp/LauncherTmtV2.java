/*
 * Starts and stops a VPN service by binding an Activity to TmtV2VpnService with an intent carrying
 * a TmtV2Profile (server ip and port, a data string, package names and a UDP flag). Once bound,
 * the service receives this object as its VerifyCallback and the activity. Verification codes come
 * back through verifyCallback, are posted to a Handler that forwards them to the caller's
 * callback, and any code other than 200 unbinds. Two AtomicBooleans gate binding and unbinding so
 * that repeated start or stop calls are ignored. Static helpers read the app's version name and
 * SHA-1 signing certificate digest.
 */
package com.torrelio.youtu.tcp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.tcp.core.TmtV2Profile;
import com.torrelio.youtu.tcp.core.TmtV2VpnService;
import com.torrelio.youtu.tcp.core.TunConfig;
import com.torrelio.youtu.tcp.interfaces.VerifyCallback;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class LauncherTmtV2 implements VerifyCallback {

    private Intent intent;

    private Activity activity;

    /**
     * Each constructor call overwrites this, so getInstance returns the most recently constructed
     * launcher, or null before any.
     */
    private static LauncherTmtV2 Instance = null;
    private VerifyCallback verifyCallback;
    private TmtV2Profile tmtV2Profile;
    private TmtV2VpnService tmtV2VpnService;
    /**
     * Shared by all instances and read from Settings.Secure on a startVpn call while it is still
     * empty.
     */
    private static String androidId = "";

    /**
     * Paired with stopVpnService: after a bind it is start=true/stop=false, and after an unbind
     * the reverse.
     */
    private AtomicBoolean startVpnService = new AtomicBoolean(false);


    public static LauncherTmtV2 getInstance() {
        return Instance;
    }

    public LauncherTmtV2() {
        Instance = this;
    }


    /**
     * 返回码处理
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // This runs on the looper of the thread that built this object, with message.what as
            // the code. isUdp is read from tmtV2Profile, which startVpn sets.
            if (verifyCallback != null) {
                verifyCallback.verifyCallback(message.what, null, tmtV2Profile.isUdp);
            }
            return false;
        }
    });

    private Long mLastTimeStamp = 0L;

    public Long getLastTimeStamp() {
        return mLastTimeStamp;
    }

    public void setLastTimeStamp(Long lastTimeStamp) {
        mLastTimeStamp = lastTimeStamp;
    }

    /**
     * Does nothing until onServiceConnected has supplied the service.
     */
    public void protect(Socket socket) {
        if (tmtV2VpnService != null) {
            tmtV2VpnService.protect(socket);
        }
    }

    public void setVerifyCallback(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }


    public void startVpn(Activity activity, String ip, int port, String data, String packageNames[], boolean isUdp) {
        List<String> packageList = new ArrayList<>();
        // A null array becomes an empty package list.
        if (packageNames != null) {
            Collections.addAll(packageList, packageNames);
        }
        startVpn(activity, ip, port, data, packageList, isUdp);
    }

    private void startVpn(Activity activity, String ip, int port, String data, List<String> packageNames, boolean isUdp) {
        this.activity = activity;

        // A new profile and intent replace the old ones on every call, even when the bind below is
        // skipped because a service is already bound.
        tmtV2Profile = new TmtV2Profile();
        tmtV2Profile.ip = ip;
        tmtV2Profile.port = port;
        tmtV2Profile.data = data;
        tmtV2Profile.packageNames = packageNames;
        tmtV2Profile.isUdp = isUdp;


        if (androidId.isEmpty()) {
            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        intent = new Intent(activity, TmtV2VpnService.class);
        intent.putExtra("TmtProfile", tmtV2Profile);
        LogUtils.eLog("test", "[startVpn]");
        startVpn();
    }
    private AtomicBoolean stopVpnService = new AtomicBoolean(true);

    private void startVpn() {
        // For example, a first call sees start=false and stop=true, so it binds and flips the
        // flags. A second call without stopVpn fails the check and does nothing.
        if (!startVpnService.get() && stopVpnService.get()) {
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            startVpnService.set(true);
            stopVpnService.set(false);
        }
    }

    public void stopVpn() {
        // Unbinds only after a successful start, and flips the flags before unbindService.
        if (startVpnService.get() && !stopVpnService.get()) {
            startVpnService.set(false);
            stopVpnService.set(true);
            activity.unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // 在服务启动时就是调用此方法
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // The binder must be a TmtV2VpnService.VpnBinder, or the cast throws.
            tmtV2VpnService = ((TmtV2VpnService.VpnBinder) service).getService();
            tmtV2VpnService.setVerifyCallback(LauncherTmtV2.this);
            tmtV2VpnService.setActivity(activity);
        }

        // 在服务关闭时就是调用此方法
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, not on unbindService; the
            // reference is cleared so protect becomes a no-op.
            tmtV2VpnService.setVerifyCallback(null);
            tmtV2VpnService.stopSelf();
            tmtV2VpnService = null;
        }
    };

    @Override
    public void verifyCallback(int code, TunConfig config, boolean isUdp) {
        // The code is posted first, so the caller hears it even when a non-200 code then unbinds
        // the service.
        handler.sendEmptyMessage(code);
        if (code != 200) {
            stopVpn();
        }
    }

    @Override
    public void verifyCallbackV1(int code, String message) {

    }

    /**
     * 获取versionName
     */
    public static String getVersionName(Context context) {
        // Stays "" if the package lookup fails.
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }


    public static String getSHA1Signature(Context context) {
        try {
            // 获得当前应用签名信息
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is hashed.
            Signature sign = signs[0];
            byte[] rawCert = sign.toByteArray();
            final byte[] input = MessageDigest.getInstance("SHA1").digest(rawCert);
            StringBuilder hs = new StringBuilder();
            String temp;
            for (byte b : input) {
                // Masking with 0xFF keeps bytes unsigned. For example, byte -1 becomes 255, giving
                // "FF", and 0x0A gives "A", padded to "0A". A 20-byte digest therefore yields 40
                // hex characters.
                temp = Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
                if (temp.length() == 1) {
                    hs.append("0");
                }
                hs.append(temp);
            }
            return hs.toString().substring(0, hs.length());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when the package is not found or SHA1 is unavailable; other exceptions
        // propagate.
        return "";
    }

}
