/*
 * Measures round-trip delay to server nodes and stores the results in NodeDynamicData. go() reads
 * the current network state, subscribes to network changes and schedules run() after 2 s, and
 * run() then reschedules itself every 10 s. Each run opens a TcpConnectionY to every node whose
 * stored delay is stale or failed, with a SpeedTestContext attached. A successful connect sends a
 * CMD5 speed packet, and each reply is timed and answered by another packet until three samples
 * exist. The minimum sample, plus the node's delay_add, is stored, and the run after any tests
 * were started recalculates area delays and persists NodeDynamicData.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.ConnectionEvent;
import com.torrelio.youtu.NetworkFramework.ConnectionInterface;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.NetworkMonitor.NetworkChangeNotification;
import com.torrelio.youtu.PacketManager.Cmd5Packet;
import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.Cmd;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SpeedTestTask implements ConnectionInterface, Runnable, NetworkChangeNotification.NetworkChangeNotify, ResultInterface {
    /**
     * Set at the end of a run that started at least one test, so the next run, 10 s later,
     * recalculates area delays and persists the node data before starting new tests.
     */
    private boolean reCalcNodeDelay;
    /**
     * Updated by onNetworkChange; run() starts no tests while it is NONE, and onTestFailed records
     * nothing then.
     */
    private NetworkChangeNotification.NetWorkState m_networkState;
    private static SpeedTestTask instance = new SpeedTestTask();
    public static SpeedTestTask getInstance(){
        return instance;
    }
    /**
     * Each call subscribes again and schedules another run(), and every run() reschedules itself,
     * so a second call would start a second chain of runs.
     */
    public void go(){
        reCalcNodeDelay = false;
        m_networkState = NetworkChangeNotification.getInstance().getCurNetworkState();
        NetworkChangeNotification.getInstance().addNotify(this);
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this,2,TimeUnit.SECONDS);
    }
    /**
     * Per-connection state attached at connect time and read back in every callback through
     * getContext; it holds the node under test and its delay samples in arrival order.
     */
    protected static class SpeedTestContext extends ContextBase{
        private Nodes.NodeBean node;
        private List<Integer> delays;
        SpeedTestContext(Nodes.NodeBean node){
            this.node = node;
            delays = new LinkedList<>();
        }
        /**
         * Returns the sample count after adding, which onResult compares against three to decide
         * whether to stop.
         */
        int addDelay(int delay){
            delays.add(delay);
            return delays.size();
        }
        int getDelayedCount(){
            return delays.size();
        }
        /**
         * Skips -1 samples and returns -1 when there are no samples or only -1 ones; for example
         * samples [-1, 80, 45] give 45.
         */
        int getMinDelay(){
            int delay = -1;
            for (Integer current : delays){
                if(current == -1)
                    continue;
                if(delay == -1)
                    delay = current;
                else
                    delay = Math.min(delay,current);
            }
            return delay;
        }
    }
    /**
     * Stores the minimum sample for the node with the current time as its update time; that time
     * is what speedAreaNode later checks for staleness.
     */
    private void updateNodeDelay(SpeedTestContext context){
        int node_id = Integer.parseInt(context.node.getId().trim());
        int delay = context.getMinDelay();
        LogUtils.dLog(getClass().getName(),
                "[updateNodeDelay]  "
                + "ip:" + context.node.getIp() + "  " +
                "delay:" + delay + "  " +
                "name:" + context.node.getName()
        );
        // The node's delay_add is added only to a positive delay, so -1 (no valid sample) and 0
        // are stored unchanged; for example a minimum of 45 with delay_add "10" stores 55 with the
        // ping flag set, while -1 stores -1 with the flag cleared.
        if(delay > 0)
            delay += Integer.parseInt(context.node.getDelay_add().trim());
        NodeDynamicData.getInstance().setNodeDelay(node_id,delay,System.currentTimeMillis());
        NodeDynamicData.getInstance().setPingDelayFlag(node_id,delay > 0);
    }
    /**
     * Serializes the packet with the protocol registered for cmd, stamps the send time and
     * registers a timeout using the speed-socket timeout before the bytes are sent. On any
     * failure, a null packet or a failed serialization, the connection is closed and whatever
     * samples exist are recorded.
     */
    private boolean sendPacket(TcpConnectionY connection, int cmd, DBPacket sendPacket,String contextKey) {
        boolean result;
        if(sendPacket == null){
            LogUtils.eLog(getClass().getName(),"[sendPacket] packet is null");
            result = false;
        } else {
            boolean serializationSucc = ProtocolFactory.getProtocolInterface(cmd).serialization(sendPacket);
            if(serializationSucc) {
                sendPacket.setSendTime(System.currentTimeMillis());
                TimeoutControlor.getInstance().add(contextKey,
                        sendPacket,
                        SocketTypeTimeout.getInstance().getTimeoutFromSocketType(SocketTypeTimeout.SocketType.SocketSpeed),
                        connection);
                connection.send(sendPacket.getSerializaData().array(), cmd);
                result = true;
            } else {
                LogUtils.eLog(getClass().getName(),"[sendPacket] serialization is failed");
                result = false;
            }
        }
        if(!result) {
            connection.close();
            updateNodeDelay((SpeedTestContext)connection.getContext());
        }
        return result;
    }
    /**
     * Cmd5Packet is given this task, which implements ResultInterface, so the reply reaches
     * onResult; the timeout key comes from the connection's own context string.
     */
    public void onTest(TcpConnectionY connection){
        DBPacket packet = (DBPacket)new  Cmd5Packet(this).
                setSpeedType(Cmd5Packet.SpeedType.ST_GETNODE_INFO).
                setTag(getClass().getSimpleName()).
                setProtocol(Cmd.CMD5).builder();

        sendPacket(connection, Cmd.CMD5.getValue(),packet,connection.buildConnectionContext());
    }
    /**
     * Starts a test for each node in the group whose stored delay is due and returns true if any
     * connection was opened. A node is due when its stored delay is -1 and was last updated more
     * than 3 minutes ago, when its stored delay is -2, or when the last update is older than the
     * interval. For example a delay of 60 updated 2000 s ago is retested under the 1800 s default,
     * while a -1 updated 100 s ago is not.
     */
    private boolean speedAreaNode(Nodes nodes){
        long curTime = System.currentTimeMillis();
        boolean calcDelay = false;
        if(nodes != null){
            List<Nodes.NodeBean> list = nodes.getList();
            if(list != null && list.size() > 0) {
                for(Nodes.NodeBean nodeBean : list){
                    int node_id = Integer.parseInt(nodeBean.getId());
                    long curNodeTime = NodeDynamicData.getInstance().getNodeDelayUpdateTime(node_id);
                    int delay = NodeDynamicData.getInstance().getNodeDelay(node_id);

                    // Nodes on the loopback address are never tested.
                    if(nodeBean.getIp().equals("127.0.0.1"))
                        continue;

                    /*
                     * getInterval_test_delay 秒测速一次
                     * */
                    int interval_test_delay = 1800;
                    String intervalText = UserInfo.getInstance().getInterval_test_delay();
                    if(intervalText != null && !intervalText.isEmpty()){
                        interval_test_delay = Integer.parseInt(intervalText);
                    }

                    if(
                               (delay == -1 && curTime - curNodeTime > 3 * 60 * 1000)
                            || delay == -2
                            || ((curTime - curNodeTime) / 1000) > interval_test_delay){

                        LogUtils.dLog(getClass().getName(),"[speedAreaNode]: [host]:" + nodeBean.getIp()
                                + "[name]:" + nodeBean.getName() + "[speedTime]:" + curNodeTime + "[time]:" + curTime
                                + "[test_delay]:" + interval_test_delay + "[node id]:" + nodeBean.getId()
                                + "[delay]:" + delay);

                        // A new connection per node; this task receives its events, and the
                        // SpeedTestContext given to connect is what the callbacks read back.
                        TcpConnectionY connection = new TcpConnectionY(this);
                        connection.connect(nodeBean.getIp(),Integer.parseInt(nodeBean.getPort().trim()),new SpeedTestContext(nodeBean));
                        calcDelay = true;
                    }
                }
            }
        }
        return calcDelay;
    }
    @Override
    public void run() {
        boolean calcDelay = false;
        String country =UserInfo.getInstance().getCountry();

        if(country != null){
            // Results of the tests started by the previous run are folded in here first;
            // calcAreaDelay gets false for "cn" and true for any other country.
            if(reCalcNodeDelay){
                LogUtils.dLog(getClass().getName(),"[run]: on calc node delay");
                NodeListInfo.getInstance().calcAreaDelay(country.equals("cn") ? false : true);
                reCalcNodeDelay = false;
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_DYNAMIC_DATA,NodeDynamicData.getInstance(),
                        GsonUtil.getInstance().toJsonV1(NodeDynamicData.getInstance()));
            }

            // Tests only while the screen is not off and some network is present; otherwise the
            // stored delays stay as they are.
            if(App.getInstance().getScreenState() != App.SCREEN_STATE.ScreenOff && m_networkState != NetworkChangeNotification.NetWorkState.NONE){
                // Users in "cn" test only that area's nodes, all other users test every area group
                // except "cn".
                if(country.equals("cn")){
                    calcDelay = speedAreaNode(NodeListInfo.getInstance().getNodesWithArea(country));
                } else {
                    List<Nodes> nodesList = NodeListInfo.getInstance().getNodesList();
                    if(nodesList != null) {
                        for (Nodes nodes : nodesList) {
                            if (!nodes.getArea_code().equals("cn")) {
                                if(speedAreaNode(nodes))
                                    calcDelay = true;
                            }
                        }
                    }
                }
            }
            if(calcDelay)
                reCalcNodeDelay = true;
        }

        // Rescheduled on every run, even when the country is null, so the chain stops only when
        // the scheduler refuses new tasks.
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this,10,TimeUnit.SECONDS);
    }

    /**
     * With no network the failure is not recorded, so the node keeps its previous delay instead of
     * being marked failed.
     */
    private void onTestFailed(SpeedTestContext context){
        if(m_networkState != NetworkChangeNotification.NetWorkState.NONE) {
            updateNodeDelay(context);
        }
    }

    @Override
    public void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object value) {
        TcpConnectionY connectionY = (TcpConnectionY)connection;
        // A connect success starts the first probe; a send timeout closes the connection and then
        // takes the same failure path as a failed connect or a close.
        switch (event){
            case CE_CONNECT_SUCCESS:
                onTest(connectionY);
                break;
            case CE_SEND_TIMEOUT:
                connectionY.close();
                // falls through
            case CE_CONNECT_TIMEOUT:
            case CE_CONNECT_FAIL:
            case CE_CLOSE:
                LogUtils.eLog(getClass().getName(),"[onConnectionEvent]: event:" + event
                        + "  ip:" + connectionY.getHost() + "  id:" + connectionY.getConnectId());
                onTestFailed((SpeedTestContext)connectionY.getContext());
                break;
            default:
                break;
        }
    }
    @Override
    public void onNetworkChange(NetworkChangeNotification.NetWorkState networkState) {
        m_networkState = networkState;
    }

    /**
     * Each reply adds one sample of last receive time minus last send time, in milliseconds.
     */
    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        TcpConnectionY connectionY = (TcpConnectionY)connection;
        SpeedTestContext context = (SpeedTestContext)connectionY.getContext();

        int delayedCount = context.addDelay((int)(connectionY.getLastReviceTime() - connectionY.getLastSendTime()));
        // After three answered packets, the minimum is stored and the connection closed. Before
        // that, another speed packet is sent on the same connection.
        if(delayedCount >= 3){
            LogUtils.dLog(getClass().getName(),"[onResult] complate test!"
                    + " ip:" + connectionY.getHost() + "  id:" + connectionY.getConnectId());
            updateNodeDelay(context);
            connectionY.close();
        } else {
            LogUtils.dLog(getClass().getName(),"[onResult] test count:" + context.getDelayedCount()
                    + "  ip:" + connectionY.getHost() + "  id:" + connectionY.getConnectId());
            onTest(connectionY);
        }
    }
}
