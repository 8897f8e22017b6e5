/*
 * Turns the monitor's per-network events into one overall NetWorkState and sends it to
 * NetworkChangeNotify listeners. A static instance registers itself with NetWorkMonitorManager in
 * its constructor. Then onAvailable adds a map entry, onCapabilitiesChanged sets that entry's
 * transport state, and onLost removes it. After the last two, the overall state is recomputed and
 * sent only if it differs from the last one sent. onNetworkStatusChange is empty, so below API 21
 * no notification is ever sent. getCurNetworkStateV1 also runs a DNS probe, with this object as
 * the thread's Runnable, and waits up to two seconds for success.
 */
package com.torrelio.youtu.NetworkMonitor;

import android.net.NetworkCapabilities;
import android.os.Build;

import com.torrelio.youtu.NetworkFramework.UdpDatagram;
import com.torrelio.youtu.data.LogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkChangeNotification implements NetWorkMonitorManager.NetWorkStatusChange, Runnable {

    /**
     * AVAILABLE marks a network seen but with no validated transport yet; NONE means no non-VPN
     * entry, or a failed probe in getCurNetworkStateV1.
     */
    public enum NetWorkState {
        AVAILABLE,
        NONE,
        WIFI,
        CELLULAR,
        ETHERNET,
        VPN,
    }


    /**
     * An entry starts as AVAILABLE and keeps that state until onCapabilitiesChanged assigns a
     * transport.
     */
    private class AdapterInfo {
        int netId;
        NetWorkState state;

        AdapterInfo(int id) {
            this.netId = id;
            this.state = NetWorkState.AVAILABLE;
        }
    }

    public interface NetworkChangeNotify {
        void onNetworkChange(NetWorkState state);
    }


    private static final NetworkChangeNotification instance = new NetworkChangeNotification();

    /**
     * Starts null, so the first call to notification always fires, even for NONE.
     */
    private NetWorkState lastSate;
    private Lock lock = new ReentrantLock();
    private List<NetworkChangeNotify> handlers = new LinkedList<>();

    private Thread mThread;
    /**
     * Written from the monitor's callback thread and read by getCurNetworkState from any caller's
     * thread.
     */
    private Map<Integer, AdapterInfo> adapteres = new ConcurrentHashMap<>();

    private List<String> dnsDomainList = new LinkedList<String>();
    private List<String> dnsServerList = new LinkedList<String>();
    /**
     * testing lets only one sendDns start a probe thread; dnsResult holds the latest outcome;
     * resultEvent is the monitor the probe uses to wake a waiting caller.
     */
    private AtomicBoolean testing = new AtomicBoolean(false);
    private AtomicBoolean dnsResult = new AtomicBoolean(false);
    private Object resultEvent = new Object();

    public static NetworkChangeNotification getInstance() {
        return instance;
    }

    public NetworkChangeNotification() {
        NetWorkMonitorManager.getInstance().register(this);

        dnsDomainList.add("www.baidu.com");
        dnsDomainList.add("www.apple.com");
        dnsServerList.add("8.8.8.8");
        dnsServerList.add("8.8.4.4");
        dnsServerList.add("180.76.76.76");

        // A first probe runs at construction without setting testing, so dnsResult can already be
        // true; sendDns clears it before starting its own probe.
        mThread = new Thread(this);
        mThread.start();
    }

    public NetWorkState getCurNetworkStateV1() {
        NetWorkState state = getCurNetworkState();
        // The probe runs only when the map gives a non-NONE state; with only VPN entries the
        // result is NONE and no DNS traffic is sent.
        if (state == NetWorkState.NONE || !sendDns()) {
            state = NetWorkState.NONE;
        }
        LogUtils.dLog(getClass().getName(), "[getCurNetworkStateV1]:" + state);
        return state;
    }

    public NetWorkState getCurNetworkState() {
        NetWorkState state = NetWorkState.NONE;
        if (adapteres.size() > 0) {
            // Returns the first non-VPN entry in ConcurrentHashMap iteration order, not insertion
            // order, so with wifi and cellular entries present either may win. AVAILABLE can be
            // returned as it stands.
            for (Map.Entry<Integer, AdapterInfo> entry : adapteres.entrySet()) {
                if (entry.getValue().state != NetWorkState.VPN) {
                    LogUtils.eLog(getClass().getName(), "id:" + entry.getKey() + "  valueL" + entry.getValue().state);
                    state = entry.getValue().state;
                    break;
                }
            }
        } else {
            // The map is filled only by callbacks registered on API 21 and later, so older devices
            // always reach this branch. On 21+ an empty map just gives NONE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int nType = NetWorkMonitorManager.getCurrentNetworkState();
                LogUtils.eLog(getClass().getName(), "getCurNetworkState: net:" + nType);
                // getAPNType values 2 to 4 become CELLULAR and 1 becomes WIFI; any other value
                // leaves NONE.
                switch (nType) {
                    case 2:
                    case 3:
                    case 4:
                        state = NetWorkState.CELLULAR;
                        break;
                    case 1:
                        state = NetWorkState.WIFI;
                        break;
                    default:
                        break;
                }
            }
        }
        LogUtils.dLog(getClass().getName(), "[getCurNetworkState]:" + state);
        return state;
    }

    public boolean networkIsBad() {
        // Uses only the map, with no DNS probe, unlike getCurNetworkStateV1.
        return this.getCurNetworkState() == NetWorkState.NONE;
    }

    public void removeNotify(NetworkChangeNotify notify) {
        lock.lock();
        handlers.remove(notify);
        lock.unlock();
    }

    public void addNotify(NetworkChangeNotify notify) {
        lock.lock();
        // Duplicates are judged by equals, so adding one listener twice still delivers each change
        // once.
        if (!handlers.contains(notify)) {
            handlers.add(notify);
        }
        lock.unlock();
    }

    private void notification(NetWorkState state) {
        LogUtils.eLog(getClass().getName(), "[notification]: state:" + state);
        // Drops repeats: three capability updates that all give WIFI notify listeners once.
        if (state != lastSate) {
            lastSate = state;
            lock.lock();
            // The lock is held during delivery, so addNotify and removeNotify from other threads
            // wait until every listener has run.
            for (NetworkChangeNotify notify : handlers) {
                notify.onNetworkChange(state);
            }
            lock.unlock();
        }
    }

    /**
     * Nothing to do in this class
     */

    @Override
    public void onNetworkStatusChange(int netType) {
    }

    @Override
    public void onAvailable(int id) {
        // Sends nothing itself; a put for an id already present resets that entry to AVAILABLE.
        adapteres.put(id, new AdapterInfo(id));
    }

    @Override
    public void onLost(int id) {
        adapteres.remove(id);
        // With wifi and cellular entries present, losing wifi leaves CELLULAR, and that change is
        // sent.
        notification(getCurNetworkState());
    }

    @Override
    public void onCapabilitiesChanged(int id, int type) {
        AdapterInfo info = adapteres.get(id);
        // Capabilities can arrive for an id with no entry yet, so one is created before its state
        // is set.
        if (null == info) {
            info = new AdapterInfo(id);
            adapteres.put(id, info);
        }
        LogUtils.dLog(getClass().getName(), "onCapabilitiesChanged: type:" + type);
        switch (type) {
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                info.state = NetWorkState.ETHERNET;
                break;
            case NetworkCapabilities.TRANSPORT_WIFI:
                info.state = NetWorkState.WIFI;
                break;
            case NetworkCapabilities.TRANSPORT_CELLULAR:
                info.state = NetWorkState.CELLULAR;
                break;
            case NetworkCapabilities.TRANSPORT_VPN:
                info.state = NetWorkState.VPN;
                break;
        }
        notification(getCurNetworkState());
    }

    /**
     * Only one probe thread starts at a time. A caller that joins a running probe waits on the
     * same event, unless it has already succeeded. A new probe clears dnsResult first, so on
     * timeout this returns false unless a probe has succeeded since.
     */
    private boolean sendDns() {
        if (testing.compareAndSet(false, true)) {
            dnsResult.set(false);
            mThread = new Thread(this);
            mThread.start();
        }
        synchronized (resultEvent) {
            try {
                if (!dnsResult.get()) {
                    // The wait is skipped when a success is already recorded; otherwise it ends at
                    // the probe's notify or after 2000 ms.
                    resultEvent.wait(2000);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // Every caller clears the flag after waiting, even if the probe thread is still running,
        // so the next call starts a fresh probe.
        testing.set(false);
        return dnsResult.get();
    }

    @Override
    public void run() {
        // Tries each domain against each server in list order, up to six checks, and stops at the
        // first success. notify wakes only one waiter; any others read true once their wait ends.
        for (String domain : dnsDomainList) {
            for (String server : dnsServerList) {
                if (UdpDatagram.checkDns(domain, server)) {
                    dnsResult.set(true);
                    synchronized (resultEvent) {
                        resultEvent.notify();
                    }
                    return;
                }
            }
        }
        // On total failure nothing is notified, so waiting callers sit out the full 2000 ms and
        // get false.
        dnsResult.set(false);
    }
}
