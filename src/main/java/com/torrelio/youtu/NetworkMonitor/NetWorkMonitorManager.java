/*
 * Watches connectivity and passes each event on to registered NetWorkStatusChange listeners. init
 * stores the Application and registers with the system in one of two ways: a ConnectivityManager
 * network callback on Lollipop and later, or a CONNECTIVITY_CHANGE broadcast receiver on earlier
 * versions. On the callback path, each event's Network becomes an int id, and every listener gets
 * onAvailable, onLost or onCapabilitiesChanged. On the receiver path, the current APN type is read
 * and passed to onNetworkStatusChange. No events are delivered until init has run, but listeners
 * may register before or after it.
 */
package com.torrelio.youtu.NetworkMonitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.torrelio.youtu.App;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.utils.NetStateUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetWorkMonitorManager {

    public static final String TAG = "NetWorkMonitor >>> : ";

    /**
     * On API 21 and later only the last three methods are ever called, each with the id parsed
     * from the Network. Below 21 only onNetworkStatusChange is called, with the value from
     * getAPNType.
     */
    public interface NetWorkStatusChange {
        void onNetworkStatusChange(int netType);

        void onAvailable(int id);

        void onLost(int id);

        void onCapabilitiesChanged(int id, int type);
    }

    /**
     * Copy-on-write list: a register or unregister from another thread while a callback is
     * iterating leaves that iteration on its own snapshot.
     */
    List<NetWorkStatusChange> netWorkStateChangedHandlers = new CopyOnWriteArrayList<>();

    /**
     * Matched case-insensitively against the action of each broadcast the receiver gets.
     */
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private static NetWorkMonitorManager ourInstance = null;


    private Application application;

    /**
     * The null check and creation run under the class lock, so threads that race on the first call
     * all get one instance.
     */
    public static NetWorkMonitorManager getInstance() {
        synchronized (NetWorkMonitorManager.class) {
            if (ourInstance == null) {
                ourInstance = new NetWorkMonitorManager();
            }
        }
        return ourInstance;
    }

    private NetWorkMonitorManager() {
    }

    /**
     * Rejects null before touching the system service, so a failed call leaves nothing registered.
     */
    public void init(Application app) {
        if (app == null)
            throw new NullPointerException("application can not be null");
        application = app;
        initMonitor();
    }

    private void initMonitor() {
        ConnectivityManager cm = (ConnectivityManager)
                application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The request comes from builder defaults with no transport added, so callbacks cover
            // networks of any transport the request matches.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ANDROID_NET_CHANGE_ACTION);
            application.registerReceiver(receiver, filter);
        }
    }

    private void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            application.unregisterReceiver(receiver);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
                // The state is read fresh through the static helper rather than from the intent's
                // extras, so listeners get the getAPNType value current at delivery.
                postNetState(NetWorkMonitorManager.getCurrentNetworkState());
            }
        }
    };


    /**
     * Listener methods run on whatever thread the platform uses to deliver these callbacks, not
     * necessarily the thread that called init.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            {
                LogUtils.eLog(getClass().getName(), "[onAvailable]:  id:" + network.toString());
                // Parses the Network's string form as its int id; a network whose string is "101"
                // reaches listeners as id 101.
                onAvailableNotify(Integer.parseInt(network.toString()));
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            {
                LogUtils.eLog(getClass().getName(), "[onLost]:  id:" + network.toString());
                onLostNotify(Integer.parseInt(network.toString()));
            }
        }

        // This method and the other purely logging overrides below tell no listener anything; only
        // available, lost and capability changes are forwarded.
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            LogUtils.eLog(getClass().getName(), "[onLosing]");
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Only validated networks are forwarded. Transports are tested in the order wifi,
            // cellular, VPN, ethernet and the first match wins, so a network listing both wifi and
            // VPN transports is reported as TRANSPORT_WIFI. A network with none of the four sends
            // nothing.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    LogUtils.eLog(getClass().getName(), "[onCapabilitiesChanged]: TRANSPORT_WIFI id:" + network.toString());
                    onCapabilitiesChangedNotify(Integer.parseInt(network.toString()), NetworkCapabilities.TRANSPORT_WIFI);
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    LogUtils.eLog(getClass().getName(), "[onCapabilitiesChanged]: TRANSPORT_CELLULAR id:" + network.toString());
                    onCapabilitiesChangedNotify(Integer.parseInt(network.toString()), NetworkCapabilities.TRANSPORT_CELLULAR);
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    LogUtils.eLog(getClass().getName(), "[onCapabilitiesChanged]: TRANSPORT_VPN id:" + network.toString());
                    onCapabilitiesChangedNotify(Integer.parseInt(network.toString()), NetworkCapabilities.TRANSPORT_VPN);
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    LogUtils.eLog(getClass().getName(), "[onCapabilitiesChanged]: TRANSPORT_ETHERNET id:" + network.toString());
                    onCapabilitiesChangedNotify(Integer.parseInt(network.toString()), NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                // Unvalidated updates are only logged, so listeners keep whatever type they last
                // got for this id.
                LogUtils.eLog(getClass().getName(), "[onCapabilitiesChanged]: TRANSPORT_ETHERNET id:" + network.toString() + " NO HAVE VALIDATED");
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            LogUtils.eLog(getClass().getName(), "[onLinkPropertiesChanged]");
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onUnavailable() {
            LogUtils.eLog(getClass().getName(), "[onUnavailable]");
            super.onUnavailable();
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            LogUtils.eLog(getClass().getName(), "[onBlockedStatusChanged]: blocked:" + blocked);
            super.onBlockedStatusChanged(network, blocked);
        }
    };


    /**
     * 注册状态切换事件
     *
     * @param handler 状态切换回调
     */
    public void register(NetWorkStatusChange handler) {
        if (handler != null) {
            // Null is ignored silently; a handler registered twice receives every event twice.
            netWorkStateChangedHandlers.add(handler);
        }
    }

    /**
     * 取消状态切换时间
     *
     * @param handler 状态切换回调
     */
    public void unregister(NetWorkStatusChange handler) {
        if (handler != null && netWorkStateChangedHandlers != null) {
            // remove drops only the first matching entry, so a handler registered twice needs two
            // unregister calls.
            netWorkStateChangedHandlers.remove(handler);
        }
    }

    private void postNetState(int state) {
        // Listeners are called in registration order on the caller's thread; an exception thrown
        // by one stops delivery to the rest.
        LogUtils.eLog(getClass().getName(), "[postNetState] netType:" + state);
        if (netWorkStateChangedHandlers != null) {
            for (NetWorkStatusChange netWorkStateChange : netWorkStateChangedHandlers) {
                netWorkStateChange.onNetworkStatusChange(state);
            }
        }
    }

    /**
     * Same fan-out as postNetState: each id-based notify walks the current snapshot in
     * registration order on the callback thread.
     */
    private void onAvailableNotify(int id) {
        if (netWorkStateChangedHandlers != null) {
            for (NetWorkStatusChange netWorkStateChange : netWorkStateChangedHandlers) {
                netWorkStateChange.onAvailable(id);
            }
        }
    }

    private void onLostNotify(int id) {
        if (netWorkStateChangedHandlers != null) {
            for (NetWorkStatusChange netWorkStateChange : netWorkStateChangedHandlers) {
                netWorkStateChange.onLost(id);
            }
        }
    }

    private void onCapabilitiesChangedNotify(int id, int type) {
        if (netWorkStateChangedHandlers != null) {
            for (NetWorkStatusChange netWorkStateChange : netWorkStateChangedHandlers) {
                netWorkStateChange.onCapabilitiesChanged(id, type);
            }
        }
    }

    public static int getCurrentNetworkState() {
        // Does not use the Application passed to init, so it can be called before init.
        return NetStateUtils.getAPNType(App.getAppContext());
    }
}
