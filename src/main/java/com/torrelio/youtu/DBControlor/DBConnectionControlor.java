/*
 * Keeps at most two verified TCP connections to database nodes and sends command packets over
 * them. A worker thread wakes every 2 seconds, or when notified, and asks the base class to select
 * a node whenever the connection list is empty and the network is up. onSelectNode then opens a
 * TcpConnectionY, sends a hello on connect, and adds the connection to the list when a hello or
 * CMD5 reply arrives. Outgoing packets go through sendCmd4/6Packet, sendDBPacket and sendPacket,
 * which register a timeout with TimeoutControlor before sending. onTimeout routes each expired key
 * by prefix to the first-login retry, purchase verification, speed test or send-timeout handling.
 */
package com.torrelio.youtu.DBControlor;

import android.text.TextUtils;

import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CmdManagr.LoginHandler;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.NetworkFramework.ConnectionEvent;
import com.torrelio.youtu.NetworkFramework.ConnectionInterface;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.NetworkMonitor.NetworkChangeNotification;
import com.torrelio.youtu.PacketManager.Cmd4Packet;
import com.torrelio.youtu.PacketManager.Cmd5Packet;
import com.torrelio.youtu.PacketManager.Cmd6Packet;
import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.ProtocolManager.ProtocolFactory;
import com.torrelio.youtu.ResultData.Cmd5Result;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.common.TimeoutControlor;
import com.torrelio.youtu.common.TimeoutInterface;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.network.SocketTypeTimeout;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.PopupWindowQueue;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.variable.WebViewModel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DBConnectionControlor extends DBNodeSelect implements ConnectionInterface, Runnable,
                                                                   NetworkChangeNotification.NetworkChangeNotify, ResultInterface, TimeoutInterface{
	/**
	 * Holds the live, verified connections, created by start. Index 0 serves ordinary packets and
	 * index 1 serves CMD6 packets when it exists. The synchronized methods below guard access to
	 * it.
	 */
	private List<ConnectionBase>			m_Connections = null;
	/**
	 * Besides running run(), this thread object is the monitor used to wake the worker early
	 * through notify.
	 */
	private Thread							m_workThread;
	
	/**
	 * run() reads this state to skip node selection while it is NONE; onNetworkChange keeps it
	 * current.
	 */
	private NetworkChangeNotification.NetWorkState	m_networkState = null;
	
	/**
	 * These suffixes follow the class name in TimeoutControlor keys, and onTimeout tells timers
	 * apart by these prefixes with startsWith.
	 */
	private final static String				TEST_CONNECTION_KEY = "TEST_CONNECTION_KEY";
	private final static String             FIRST_LOGIN_KEY = "FIRST_LOGIN_KEY";
	private final static String             IN_APP_PURCHASE_VERIFY = "IN_APP_PURCHASE_VERIFY";
	/**
	 * Created when the class loads, so the constructor registers for network changes even before
	 * start is called.
	 */
	private final static DBConnectionControlor m_instance = new DBConnectionControlor();
	
	DBConnectionControlor() {
		NetworkChangeNotification.getInstance().addNotify(this);
		LogUtils.dLog(getClass().getName(), "DBConnectionControlor");
	}
	
	public static DBConnectionControlor getInstance() {
		return m_instance;
	}

    /**
     * The controller is both the timer's param and its callback. The delay is 3000 when called
     * from start and 5 * 1000 when onFirstLogin reschedules itself.
     */
    protected void addFirstLoginTimer(int timeout) {
        TimeoutControlor.getInstance().add(getClass().getName() + FIRST_LOGIN_KEY, this, timeout, this);
    }
	
	public void start() {
		m_networkState = NetworkChangeNotification.getInstance().getCurNetworkState();
		m_Connections = new LinkedList<ConnectionBase>();
		m_workThread = new Thread(this);
		m_workThread.start();
		// The notify wakes the worker if it is already waiting, so node selection can start
		// without its 2-second wait. wait(500) then pauses the caller for at most 500 before the
		// first-login timer is set.
		synchronized(m_workThread) {
		    m_workThread.notify();
		    try {
                m_workThread.wait(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}

        addFirstLoginTimer(3000);
	}
	
	/**
	 * The interrupt makes run() leave its loop through InterruptedException; afterwards every
	 * listed connection is closed.
	 */
	public void stop() {
		m_workThread.interrupt();
		releaseAllConnections();
	}
	
	/**
	 * Each entry is cast to TcpConnectionY, so the list must hold only that type; entries are
	 * closed here but not removed.
	 */
	private synchronized void releaseAllConnections() {
		for (ConnectionBase connection : m_Connections) {
			TcpConnectionY connectionY = (TcpConnectionY) connection;
			connectionY.close();
		}
	}
	
	@Override
	public void onConnectionEvent(ConnectionEvent event, ConnectionBase connection, Object param) {
		switch (event) {
	        case CE_CONNECT_SUCCESS:
	        	onConnectSuccess((TcpConnectionY) connection);
	        	break;
	        case CE_CONNECT_FAIL:
	        	onConnectFailed((TcpConnectionY) connection);
	        	break;
	        case CE_CONNECT_TIMEOUT:
	        	onConnectTimeout((TcpConnectionY) connection);
	        	break;
	        case CE_CLOSE:
	        	onClosed((TcpConnectionY) connection);
	        	break;
	        case CE_SEND_TIMEOUT:
	        	LogUtils.eLog(getClass().getName(), "[onConnectionEvent] CE_SEND_TIMEOUT");
	        	onSendTimeout((TcpConnectionY)connection, (DBPacket)param);
	        	break;
	        default: 
	        	break;
		}
	}

	/**
	 * Gives the second connection to CMD6 callers when at least two exist, otherwise the first;
	 * null when the list is empty. Example: list [A] with cmd6 true returns A.
	 */
	protected synchronized TcpConnectionY getConnectionV1(boolean cmd6) {
	    TcpConnectionY connect = null;
        if (!m_Connections.isEmpty()) {
            if (cmd6 && m_Connections.size() > 1) {
                connect = (TcpConnectionY)m_Connections.get(1);
            }
            if (connect == null) {
                connect = (TcpConnectionY)m_Connections.get(0);
            }
        }
        return connect;
	}
	
	/**
	 * Wakes the worker only when no connection is left, so selectNode runs now rather than after
	 * up to 2 seconds.
	 */
	protected void notifyNodeSelect() {
	    if (m_Connections.isEmpty()) {
            synchronized(m_workThread) {
                m_workThread.notify();
            }
        }
	}
	
	/**
	 * Each pass either returns or removes one dead connection, so the loop ends as the list
	 * shrinks. Example: [A dead, B live] with cmd6 false removes A, then returns B.
	 */
	protected ConnectionBase getConnection(boolean cmd6) {    //true：返回文件传送服务器
	    while(true) {
            TcpConnectionY connection = getConnectionV1(cmd6);
    		if (connection != null && !connection.isConnected()) {
    		    removeConnection(connection);
    		}
    		else if (connection == null) {
    		    notifyNodeSelect();
    			return null;
    		}
    		else {
    		    return connection;
    		}
	    }
	}
	
	/**
	 * Returns true when the connection is already listed (it is never added twice) or is added;
	 * false only when it is absent and the list already holds max. Example: max 2, list [A, B], C
	 * gives false, and callers then close C.
	 */
	private synchronized boolean addConnection(ConnectionBase connection, int max) {
	    final boolean bRet = m_Connections.contains(connection);
	    if (bRet || (!bRet && m_Connections.size() >= max)) {
	        return bRet;
	    }
		m_Connections.add(connection);
		return true;
	}
	
	private synchronized boolean connectionExist(ConnectionBase connection) {
	    return m_Connections.contains(connection);
	}
	
	/**
	 * Tolerates an unlisted connection; the wake-up takes effect only if the list became empty.
	 */
	private synchronized void removeConnection(ConnectionBase connection) {
		if (m_Connections.contains(connection)) {
			m_Connections.remove(connection);
		}
		notifyNodeSelect();
	}
	
	/**
	 * Fails when the packet is null, serialization fails or the timeout cannot be registered, and
	 * any failure closes the connection and drops it from the list. The timeout is registered
	 * before the bytes go out, so a reply that never comes ends in onTimeout.
	 */
	private boolean sendPacket(TcpConnectionY connection, int whichCmd, DBPacket packet, String context) {
	    boolean bSuccess = true;
	    
	    if (packet == null) {
	        LogUtils.eLog(getClass().getName(), "[sendPacket] packet is null");
	        bSuccess = false;
	    }
	    else if (!ProtocolFactory.getProtocolInterface(whichCmd).serialization(packet)) {
	        LogUtils.eLog(getClass().getName(), "[sendPacket] serialization is failed");
	        bSuccess = false;
	    }
	    else {
	        // onSendTimeout compares this send time with the connection's last receive time.
	        packet.setSendTime(System.currentTimeMillis());
            // Recorded so the default branch of onTimeout can find which connection the expired
            // packet used.
            packet.setSendedConnection(connection);
	        bSuccess = TimeoutControlor.getInstance().add(context, packet, 
	        		SocketTypeTimeout.getInstance().getTimeoutFromSocketType(SocketTypeTimeout.SocketType.SocketNomal), this);
	        if (bSuccess) {
	            connection.send(packet.getSerializaData().array(), whichCmd);
	        }
	    }
	    if (!bSuccess) {
	        connection.close();
	        onClosed(connection);
	        LogUtils.eLog(getClass().getName(), "[sendPacket] send error! id:" + connection.getConnectionId());
	    }
	    else {
            LogUtils.dLog(getClass().getName(), "[sendPacket] sended! packet context: " + packet.getPacketContext() +
                    "   connection context:" + context + "  id:" + connection.getConnectionId() +
                    "  tid:" + Thread.currentThread().getId() + "  ip:" + connection.getHost() + "   port:" + connection.getPort());
	    }
	    return bSuccess;
	}
	
	/**
	 * Sends a CMD5 node-info request whose reply comes back through onResult to onCmd5Result.
	 */
	private void speedTestConnection(TcpConnectionY connection) {
		LogUtils.dLog(getClass().getName(), "[speedTestConnection]: ip:" + connection.getHost() + 
				      "  port:" + connection.getPort() + "   id:" + connection.getConnectionId());
		DBPacket packet = (DBPacket) new Cmd5Packet(this).setSpeedType(Cmd5Packet.SpeedType.ST_GETNODE_INFO)
				 .setTag(getClass().getSimpleName()).setProtocol(Cmd.CMD5).builder();
        sendPacket(connection, Cmd.CMD5.getValue(), packet, connection.buildConnectionContext());
	}

	
	private void sayHelloWithDB(TcpConnectionY connection) {
	    LogUtils.dLog(getClass().getName(), "[sayHelloWithDB]: ip:" + connection.getHost() + 
	      "  port:" + connection.getPort() + "   id:" + connection.getConnectionId());
	    DBPacket packet = new Cmd4Packet(this, false);
	    packet = (DBPacket) packet.setCmd(CmdServer.USER_HELLO).setSubCmd(MsgType.USER_HELLO)
                 .setTag(getClass().getSimpleName()).setProtocol(Cmd.CMD4);
	    // The context is the packet context plus the connect id; it serves as both the packet's
	    // "context" param and its timeout key.
	    String context = packet.getPacketContext() + ":" + connection.getConnectId();
	    packet.addParam("context", context);
	    sendPacket(connection, Cmd.CMD4.getValue(), packet, context);
	}
	
	/**
	 * The connection is not yet listed here; only a reply to this hello adds it.
	 */
	private void onConnectSuccess(TcpConnectionY connection) {
	    sayHelloWithDB(connection);
	}
	
	private void onConnectTimeout(TcpConnectionY connection) {
	    LogUtils.eLog(getClass().getName(), "[onConnectTimeout]: ip:" + connection.getHost() + 
	                    "  port:" + connection.getPort() + "   id:" + connection.getConnectionId());
        // The NodeBean was set as the connection's context in onSelectNode; reporting false tells
        // the base class the node failed.
        onNodeOptResult((Nodes.NodeBean)connection.getContext(), false);
	}
	
	private void onConnectFailed(TcpConnectionY connection) {
        LogUtils.eLog(getClass().getName(), "[onConnectFailed]: ip:" + connection.getHost() + 
                "  port:" + connection.getPort() + "   id:" + connection.getConnectionId());
        onNodeOptResult((Nodes.NodeBean)connection.getContext(), false);
	}
	
	private void onClosed(TcpConnectionY connection) {
		removeConnection(connection);
	}
	
	/**
	 * A timed-out CMD5 or hello means the node failed, so it is reported and the connection
	 * closed. For other packets the connection is kept if data arrived after the send or within
	 * 3000 of it. Example: sendTime 10000 with lastReviceTime 8000 keeps it (2000 < 3000), while
	 * 6000 closes it (4000).
	 */
	private void onSendTimeout(TcpConnectionY connect, DBPacket packet) {
	    LogUtils.eLog(getClass().getName(), "[onSendTimeout] id:" + ((connect == null)?"-1":connect.getConnectId())
	    			  + "   context:" + packet.getPacketContext());
	    if (connect != null) {
	    	boolean bClose = false;
    	    if (packet.getProtocol() == Cmd.CMD5) {
    	    	onNodeOptResult((Nodes.NodeBean)connect.getContext(), false);
    	    	bClose = true;
    	    }
    	    else if (packet.getCmd().equals(CmdServer.USER_HELLO)) {
	    		onNodeOptResult((Nodes.NodeBean)connect.getContext(), false);
	    		bClose = true;
    	    }
    	    else {
    	    	long lastReviceTime = connect.getLastReviceTime();
    	    	long sendTime = packet.getSendTime();
    	    	if (lastReviceTime > sendTime || (sendTime - lastReviceTime) < 3000) {  //已发送的其他消息有收到回复，则不断开连接
    	    		bClose = false;
    	    	}
    	    	else {
    	    		bClose = true;
    	    	}
    	    }
    	    if (bClose) {
    	    	LogUtils.eLog(getClass().getName(), "[onSendTimeout] close!");
       	    	connect.close();
            	onClosed(connect);
    	    }
	    }
	    // Runs even when the connection is null or was kept, so the packet's own timeout handling
	    // is always triggered.
	    packet.notifyTimeout();
	}
	
	@Override
	public void run() {
		LogUtils.eLog(getClass().getName(), "[Thread] START  thread id:" + Thread.currentThread().getId());
		// While any connection is listed the loop only waits. The list is read here without the
		// lock the other methods take.
		for (;;) {
            try {
                synchronized(m_workThread) {
                    m_workThread.wait(2 * 1000);
                }
                if (!m_Connections.isEmpty()) {
                	continue;
                }
                else if (!NetworkChangeNotification.NetWorkState.NONE.equals(m_networkState)) {
                	selectNode();
                }
                else {
                	LogUtils.dLog(getClass().getName(), "[Thread] network state:" + m_networkState);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
		}
		LogUtils.eLog(getClass().getName(), "[Thread] END  thread id:" + Thread.currentThread().getId());
	}

	/**
	 * Acts only on a real change and queues a popup; the worker sees the new state on its next
	 * wake-up.
	 */
	@Override
	public void onNetworkChange(NetworkChangeNotification.NetWorkState state) {
		if (m_networkState != state) {
			m_networkState = state;
			if (NetworkChangeNotification.NetWorkState.NONE.equals(state)) {
                PopupWindowQueue.getInstance().addNoInternetPopupWindows();
			}
			else {
			    PopupWindowQueue.getInstance().addHasInternetPopupWindows();
			}
		}
	}

	@Override
	protected void onSelectNode(Nodes.NodeBean nodeBean) {   //开始连接
	    LogUtils.dLog(getClass().getName(), "[onSelectNode] name:" + nodeBean.getName() + "   ip:" + nodeBean.getIp()
	    				+ "  port:" + nodeBean.getPort());
		// One new connection per selected node, with the NodeBean as its context. Integer.parseInt
		// throws NumberFormatException if the port string is not numeric.
		new TcpConnectionY(this).connect(nodeBean.getIp(), Integer.parseInt(nodeBean.getPort()), nodeBean);
	}

    /**
     * Schedules purchaseVerify 10 * 1000 later, but only when purchase data is stored.
     */
    protected void checkInAppPurchase() {
        String data = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.PURCHASE_PRODUCT_DATA);
        if (data == null) {
            return;
        }
        TimeoutControlor.getInstance().add(getClass().getName() + IN_APP_PURCHASE_VERIFY, this, 10 * 1000, this);
    }
	
	/**
	 * A nonzero dbStatus lists the connection (closing it when two are already listed) and reports
	 * success either way. Zero closes it and reports failure.
	 */
	protected void onCmd5Result(Cmd5Result result, TcpConnectionY connection) {
	    LogUtils.eLog(getClass().getName(), "[onCmd5Result] db status:" + result.dbStatus + "   ip:" + connection.getHost());
		if (result.dbStatus != 0) {
            if (!addConnection(connection, 2)) {    //db已有2个有效连接
                connection.close();
                onClosed(connection);
            }
 	        onNodeOptResult((Nodes.NodeBean)connection.getContext(), true);
		}
		else {
		    connection.close();
		    onClosed(connection);
		    onNodeOptResult((Nodes.NodeBean)connection.getContext(), false);
		}
	}
	
	/**
	 * Only a USER_HELLO reply is handled; any other CMD4 result reaching this controller is
	 * ignored.
	 */
	protected void OnCmd4Result(DBResult result, TcpConnectionY connection) {
	    LogUtils.dLog(getClass().getName(), "[OnCmd4Result] cmd:" + result.cmd + "   ip:" + connection.getHost()
	                  + "  port:" + connection.getPort() + "   id:" + connection.getConnectId());
	    if (result.cmd.equals(CmdServer.USER_HELLO)) {
	        if (!addConnection(connection, 2)) {    //db已有2个有效连接
                connection.close();
                onClosed(connection);
            }
	        checkInAppPurchase();
	        onNodeOptResult((Nodes.NodeBean)connection.getContext(), true);
	    }
	}
	
	/**
	 * Results of any protocol other than CMD5 or CMD4 are ignored.
	 */
	@Override
	public void onResult(ResultBase result, ConnectionBase connection) {
		if (result.protocol == Cmd.CMD5) {
			onCmd5Result((Cmd5Result)result, (TcpConnectionY )connection);
		}
		else if (result.protocol == Cmd.CMD4) {
		    OnCmd4Result((DBResult)result, (TcpConnectionY)connection);
		}
	}
	
	/**
	 * Goes through getConnection, so dead connections met along the way are removed as a side
	 * effect.
	 */
	public Nodes.NodeBean getCurrentSelectedBean() {
	    TcpConnectionY connection = (TcpConnectionY)getConnection(false);
	    if (connection != null) {
	        return (Nodes.NodeBean)connection.getContext();
	    }
	    return null;
	}
	
	/**
	 * Without a connection the packet is not sent, but its timeout is still registered, so the
	 * caller's timeout path runs later through onTimeout.
	 */
	private void sendPacket(DBPacket packet, int whichCmd, String context) {    // 参数依次：包，协议，文件传送包的上下文
        TcpConnectionY connection = (TcpConnectionY)getConnection(whichCmd == Cmd.CMD6.getValue());
        LogUtils.dLog(getClass().getName(), "[sendPacket] context:" + context);
        packet.addParam("context", context);
        if (connection == null) {
            LogUtils.eLog(getClass().getName(), "[sendPacket] no connection");
            TimeoutControlor.getInstance().add(context, packet, 
            		SocketTypeTimeout.getInstance().getTimeoutFromSocketType(SocketTypeTimeout.SocketType.SocketNomal), this);
            return ;
        }
        else {
            sendPacket(connection, whichCmd, packet, context);
        }
    }
	
	/**
	 * Boxed Integer, Long, Character, Boolean, Float and Double become text; any other type,
	 * including null, gives null. Example: 5L gives "5", while a Short gives null.
	 */
	private String getString(Object value) {
		if (value instanceof String) {
			return (String)value;
		}
		else if (value instanceof Integer || value instanceof Long || value instanceof Character
				|| value instanceof Boolean || value instanceof Float || value instanceof Double) {
			return String.valueOf(value);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Entries whose key or value converts to null or empty text are skipped. Example: {"uid": 7,
	 * "name": ""} adds only uid=7.
	 */
	private void fillDbPacketParams(DBPacket packet, String tag, Cmd cmd, CmdServer cmdServer, MsgType msgType,
            Map map, TimeoutInterface callback, Object param) {
		packet.setCmd(cmdServer).setSubCmd(msgType)
	           .setTag(tag).setProtocol(cmd);
		packet.setTimeoutCallback(callback, param);
		if (map != null && map.size() > 0) {
		    Iterator entries = map.entrySet().iterator();
		    while (entries.hasNext()) {
		        Map.Entry entry = (Map.Entry) entries.next();
		        String key = getString(entry.getKey());
		        String value = getString(entry.getValue());
		        if (!TextUtils.isEmpty(key)
		        		&& !TextUtils.isEmpty(value)) {
                    packet.addParam(key, value);
		        }
		    }
		}
	}

    /**
     * Returns false only when builder() yields null. A missing connection or a failed send still
     * returns true and shows up through the timeout path instead.
     */
    private boolean sendDBPacket(DBPacket packet, String tag, Cmd cmd, CmdServer cmdServer, 
    		MsgType msgType, Map map, TimeoutInterface callback, Object param) {
    	boolean bRet = true;
    	fillDbPacketParams(packet, tag, cmd, cmdServer, msgType, map, callback, param);
        packet = (DBPacket)packet.builder();
        if (packet != null) {
            sendPacket(packet, cmd.getValue(), packet.getPacketContext());
        }
        else {
        	bRet = false;
            LogUtils.eLog(getClass().getSimpleName(), "[sendDBPacket] packet is null! Cmd:" + cmd.getKey() 
            		+ "     subCmd:" + msgType.getKey());
        }
        return bRet;
    }
	
    /**
     * The Ex variants also hand param to the timeout callback; the plain ones pass null.
     */
    public boolean sendCmd4Packet(String tag, CmdServer cmdServer, MsgType msgType, Map map, boolean isScreen, 
    		ResultInterface resultCallback, TimeoutInterface timeoutCallback) {
        Cmd4Packet packet = new Cmd4Packet(resultCallback, isScreen);
        return sendDBPacket(packet, tag, Cmd.CMD4, cmdServer, msgType, map, timeoutCallback, null);
    }

    public boolean sendCmd4PacketEx(String tag, CmdServer cmdServer, MsgType msgType, Map map, boolean isScreen, 
    		ResultInterface resultCallback, TimeoutInterface timeoutCallback, Object param) {
        Cmd4Packet packet = new Cmd4Packet(resultCallback, isScreen);
        return sendDBPacket(packet, tag, Cmd.CMD4, cmdServer, msgType, map, timeoutCallback, param);
    }
    
    /**
     * CMD6 packets carry a flag and a byte stream and go over the second connection when two are
     * listed.
     */
    public boolean sendCmd6Packet(String tag, CmdServer cmdServer, MsgType msgType, Map map, boolean isScreen, 
    		ResultInterface resultCallback, TimeoutInterface timeoutCallback, int flag, byte[] data) {
        Cmd6Packet packet = new Cmd6Packet(resultCallback, isScreen);
        packet.setFlag(flag);
        packet.setStream(data);
        return sendDBPacket(packet, tag, Cmd.CMD6, cmdServer, msgType, map, timeoutCallback, null);
    }
    
    public boolean sendCmd6PacketEx(String tag, CmdServer cmdServer, MsgType msgType, Map map, boolean isScreen, 
    		ResultInterface resultCallback, TimeoutInterface timeoutCallback, Object param, int flag, byte[] data) {
        Cmd6Packet packet = new Cmd6Packet(resultCallback, isScreen);
        packet.setFlag(flag);
        packet.setStream(data);
        return sendDBPacket(packet, tag, Cmd.CMD6, cmdServer, msgType, map, timeoutCallback, param);
    }

    /**
     * Each time the timer fires while the user is not logged in and the mode is not NO_LOGIN, an
     * auto-login starts and the check is rescheduled 5 * 1000 later.
     */
    protected void onFirstLogin() {
        if (!LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.IS_LOGIN)
                && (AppControl.LoginMode.ValueOf(LocalDataManager.getInstance()
                .getInt(LocalDataManager.CacheKey.LOGIN_MODE)) != AppControl.LoginMode.NO_LOGIN)) {
            LoginHandler.loginByAuto(getClass().getSimpleName(), false);
            addFirstLoginTimer(5 * 1000);
        }
    }

    /**
     * Verification is requested only when the stored data exists and GsonUtil returns a non-empty
     * "order_id" value from it.
     */
    private void purchaseVerify() {
        String data = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.PURCHASE_PRODUCT_DATA);
        if (data == null) return;
        String oid = GsonUtil.getInstance().getJsonChile(data, "order_id");
        if (!TextUtils.isEmpty(oid)) {
            WebViewModel.requestToVerify("Billing", CmdServer.USER_PAY_VERIFY, oid,
                    data, false);
        }
    }
	@Override
	public void onTimeout(String key, Object param) {
		if (key.startsWith(getClass().getName() + FIRST_LOGIN_KEY)) {
            onFirstLogin();
        }
        else if (key.startsWith(getClass().getName() + IN_APP_PURCHASE_VERIFY)) {
            purchaseVerify();
        }
		else if (key.startsWith(getClass().getName() + TEST_CONNECTION_KEY)) {
			TcpConnectionY connection = (TcpConnectionY)param;
			// The speed test runs only if the connection is still listed when its timer fires.
			if (connectionExist(connection)) {
				LogUtils.dLog(getClass().getName(), "[TEST_CONNECTION_KEY]: ip:" + connection.getHost() + 
			    			  "   port:" + connection.getPort() + "   id:" + connection.getConnectId());
				speedTestConnection(connection);
			}
		}
		else {
		    DBPacket packet = (DBPacket)param;
		    onSendTimeout(packet.getSendedConnection(), packet);
		}
	}
}
