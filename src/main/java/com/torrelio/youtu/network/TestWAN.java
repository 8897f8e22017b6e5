/*
 * Decides whether the internet is reachable by opening TCP connections to port 80 of two fixed
 * hosts. go() registers for network status changes and seeds the cached state, which
 * setNetWorkState maps from an int. GetNetworkState() returns false at once with no network;
 * otherwise it starts at most one test thread, guarded by bTesting, and waits up to 3 s on
 * resultEvent. The test thread resolves each host and connects, and the connection callbacks write
 * isUnobstructed; a success also wakes the waiting caller. The ping-based helpers at the end read
 * system ping output instead.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.NetworkMonitor.NetWorkMonitorManager;
import com.torrelio.youtu.NetworkMonitor.NetworkChangeNotification;
import com.torrelio.youtu.VpnService.ConnectBase;
import com.torrelio.youtu.data.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestWAN extends ConnectBase implements Runnable, NetWorkMonitorManager.NetWorkStatusChange {
    private static String TAG = TestWAN.class.getSimpleName();

    /**
     * Latest reachability verdict, written by the connection callbacks and cleared by
     * setNetWorkState when the state becomes NONE.
     */
    private boolean isUnobstructed = false;
    private NetworkChangeNotification.NetWorkState netWorkState;
    private long stateUpdateTime;
    private static TestWAN instance = new TestWAN();
    private Object resultEvent = new Object();
    /**
     * Start time of the test run whose result last set isUnobstructed; failures from runs that are
     * not newer are ignored.
     */
    private long lastTime;
    /**
     * True while a test thread is in flight, so concurrent GetNetworkState calls share one test
     * instead of each starting a thread.
     */
    private AtomicBoolean bTesting;
    private List<DoMainInfo> domain;
    public TestWAN(){
        domain = initialize();
        bTesting = new AtomicBoolean(false);
    }
    /**
     * Caches the resolved address, so a host's DNS lookup is repeated only until it succeeds once.
     */
    private static class DoMainInfo{
        String domain;
        String ip;
        public DoMainInfo(String domain){
            this.domain = domain;
        }
    }
    private List<DoMainInfo> initialize(){
        List<DoMainInfo> list = new ArrayList<DoMainInfo>();
        list.add(new DoMainInfo("www.baidu.com"));
        list.add(new DoMainInfo("www.google.com"));
        return list;
    }
    /**
     * Maps 0 to NONE, 1 to WIFI and every other value to CELLULAR, so for example 2 or -1 both
     * mean CELLULAR.
     */
    public void setNetWorkState(int state,boolean updateTime){
        LogUtils.eLog(TAG,"[setNetWorkState]: [netType]:" + state);
        switch (state){
            case 0:
                netWorkState = NetworkChangeNotification.NetWorkState.NONE;
                break;
            case 1:
                netWorkState = NetworkChangeNotification.NetWorkState.WIFI;
                break;
            default:
                netWorkState = NetworkChangeNotification.NetWorkState.CELLULAR;
        }
        if(updateTime)
            stateUpdateTime = System.currentTimeMillis();
        if(netWorkState == NetworkChangeNotification.NetWorkState.NONE)
            isUnobstructed = false;
    }
    private Thread mThread;
    public void release(){
        if(mThread != null && mThread.isAlive()){
            mThread.interrupt();
        }
        NetWorkMonitorManager.getInstance().unregister(this);
    }
    public static TestWAN getInstance(){
        return instance;
    }
    public void go(){
        NetWorkMonitorManager.getInstance().register(this);
        setNetWorkState(NetWorkMonitorManager.getCurrentNetworkState(),false);
    }
    /**
     * With false, only the cached network type is consulted and nothing is tested; with true, a
     * live test runs and the call may block up to 3 s.
     */
    public boolean GetNetworkState(boolean bRealCheckNow){
        if(bRealCheckNow == false){
            return !(netWorkState == NetworkChangeNotification.NetWorkState.NONE);
        } else {
            return GetNetworkState();
        }
    }
    public boolean GetNetworkState() {

        if(netWorkState == NetworkChangeNotification.NetWorkState.NONE)
            return false;

        // Only the caller that flips the flag starts the thread; other callers just wait on the
        // same result event.
        if(bTesting.compareAndSet(false,true)){
            LogUtils.dLog(TAG, "[GetNetworkState]");
            testWANConnectionWithTCP();
        }
        try {
            synchronized (resultEvent){
                // Returns early when a success callback notifies; failures never notify, so a test
                // where every host fails waits the full 3000 ms and then returns the current
                // value.
                resultEvent.wait(3000);
                bTesting.compareAndSet(true,false);
            }
        } catch (InterruptedException e) {
            bTesting.compareAndSet(true,false);
        }
        return isUnobstructed;
    }
    /**
     * Runs on the connection's callback; the TestWAN.class lock is shared with the failure
     * callback so the verdict and lastTime change together.
     */
    @Override
    public void onConnectFinishCallback(Connection.HostInfo hostInfo) {
        ParamContext paramContext = ((ParamContext)hostInfo.getContext());
        synchronized (TestWAN.class){
            isUnobstructed = true;
            lastTime = paramContext.connectTime;
        }
        hostInfo.close();
        // Wakes every caller blocked in GetNetworkState, which then reads the verdict written just
        // above.
        synchronized (resultEvent){
            resultEvent.notifyAll();
        }
        LogUtils.eLog(TAG,"[onConnectFinishCallback]: [host]:" + hostInfo.getHost() + "[invalter time]:" + (System.currentTimeMillis() - paramContext.connectTime));
    }

    @Override
    public void onConnectFailCallback(Connection.HostInfo hostInfo,Connection.ConnectionState state) {
        synchronized (TestWAN.class){
            ParamContext paramContext = ((ParamContext)hostInfo.getContext());
            // All hosts of one run share one connectTime, so after one host of a run succeeds, the
            // other's failure from that run is not greater and is ignored; a failure from a later
            // run, for example started at 2000 after a success at 1000, clears the verdict.
            if(paramContext.connectTime > lastTime) {
                isUnobstructed = false;
                lastTime = paramContext.connectTime;
            }
        }
        hostInfo.close();

        LogUtils.eLog(TAG,"[onConnectFailCallback]: [host]:" + hostInfo.getHost() + "[state]:" + state);
    }
    private static class ParamContext extends ContextBase{
        long connectTime;
        boolean bSuccess;
        public ParamContext(long connectTime){
            this.connectTime = connectTime;
            bSuccess = false;
        }
    }
    /**
     * One timestamp is taken for the whole run and passed to every host's connection, which is
     * what lets the failure callback tell runs apart.
     */
    @Override
    public void run() {
        long nowTime = System.currentTimeMillis();
        for(DoMainInfo domainInfo : domain){
            testConnection(domainInfo,nowTime);
        }
    }
    @Override
    public void onNetworkStatusChange(int netWorkStatus) {
        setNetWorkState(netWorkStatus,true);
    }
    @Override
    public void onAvailable(int netWorkStatus) {}
    @Override
    public void onCapabilitiesChanged(int netWorkStatus,int netStatus) {}
    @Override
    public void onLost(int netWorkStatus) {}

    private void testWANConnectionWithTCP(){
        mThread = new Thread(this);
        mThread.start();
    }
    /**
     * The lookup runs on a helper thread that is waited on for at most 1 s; if it has not finished
     * by then, ip is still null and the host is skipped in this run.
     */
    private static void testConnection(DoMainInfo domainInfo,long time){
        if(domainInfo.ip == null) {
            try {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            domainInfo.ip = InetAddress.getByName(domainInfo.domain).getHostAddress();
                        } catch (UnknownHostException e) {
                            LogUtils.eLog(TAG, "[testConnection]:  failed ");
                        }
                    }
                });
                t.start();
                t.join(1000);
                t.interrupt();
            } catch (Exception e2){
                LogUtils.eLog(TAG, "[testConnection]:  join failed ");
            }
        }
        if(domainInfo.ip != null)
            Connection.getInstance().doConnection(domainInfo.ip,80,new ParamContext(time),instance);
    }
    /**
     * Tries the hosts in order and stops at the first one that pings successfully; an empty list
     * gives false.
     */
    private static boolean testWANConnection(List<String> domain) {
        boolean result = false;
        for(String doMain : domain){
            result = ping(doMain);
            if(result)
                break;
        }
        return result;
    }
    /**
     * Runs the system ping command and succeeds when a dotted-decimal address appears in its
     * output before three lines without one have been read. Any exception, including a failed
     * exec, gives false, and errors while closing the streams are ignored.
     */
    private static boolean ping(String doMain) {
        Process p = null;
        Runtime runTime = Runtime.getRuntime();
        InputStream input = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        boolean bRet = true;
        try {
            p =runTime.exec("ping " + doMain);
            input = p.getInputStream();
            isr = new InputStreamReader(input);
            br = new BufferedReader(isr);
            Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
            String line = "";
            int num = 0;
            boolean found = false;
            while ((line = br.readLine()) != null && num < 3) {
                Matcher m = pattern.matcher(line);
                if (m.find()){
                    LogUtils.dLog("TcpCoreService","[ping]: domain:" + doMain +  ":" + m.group(0));
                    found = true;
                    break;
                } else {
                    num++;
                }
            }
            if (!found) {
                bRet = false;
            }
        } catch (Exception e) {
            bRet = false;
            return bRet;
        } finally {
            try {
                input.close();
                isr.close();
                br.close();
            } catch (Exception e2) {
            }
        }
        return bRet;
    }
}
