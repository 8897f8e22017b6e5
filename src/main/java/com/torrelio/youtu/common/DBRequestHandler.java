/*
 * Singleton that sends command-4 and command-6 requests through DBConnectionControlor and routes
 * replies back to per-request callbacks. A public send method first registers the caller's
 * callback under the referer string. It then fills a pooled Map from alternating key/value strings
 * and sends the packet with this object as both result and timeout handler. For screen requests it
 * also shows a loading notice. Replies reach onResult, are converted to a ReadPacket and are
 * passed to the callback whose key equals the packet tag. Timeouts of screen requests raise a
 * timeout broadcast.
 */
package com.torrelio.youtu.common;

import com.torrelio.youtu.DBControlor.CmdParamPoolManager;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.ResultData.Cmd6ResultData;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBRequestHandler implements ResultInterface, TimeoutInterface{

	private static final DBRequestHandler m_instance = new DBRequestHandler();
	/**
	 * Keyed by referer: a new request with the same referer replaces the earlier callback, and
	 * entries stay after a reply arrives.
	 */
	protected Map<String, DBRequestInterface> m_callback = new ConcurrentHashMap<String, DBRequestInterface>();

	public static DBRequestHandler getInstance(){
		return m_instance;
	}

	protected boolean sendCmd4Request(String reference, CmdServer server, MsgType type, Map data, boolean isScreen){
		return DBConnectionControlor.getInstance().sendCmd4Packet(reference, server, type, data, isScreen, this, this);
	}

	protected boolean sendCmd6Request(String reference, CmdServer server, MsgType type, Map data, boolean isScreen, int flag, byte[] body){
		return DBConnectionControlor.getInstance().sendCmd6Packet(reference, server, type, data, isScreen, this, this, flag, body);
	}
	
	/**
	 * Example: params ("user","7","page","2") puts user=7 and page=2 into out; null or empty
	 * params add nothing, and an odd count throws IllegalArgumentException.
	 */
	protected void converParamsToMap(Map out, String... params){ 
		
		if(null == params || params.length == 0){
			return;
		}
		
		if(params.length%2 != 0){
			throw new IllegalArgumentException("[ViewBroadcastNotify] buildIntent");
		}
		
		for(int i=0; i<params.length; i+=2){
			out.put(params[i], params[i+1]);
		}
	}
	
	//params key value 
	public boolean sendCmd4Request(DBRequestInterface cb, String referer, CmdServer server, MsgType msgType, boolean isScreen, String... params){

		// The callback is registered before sending, so even a reply that arrives at once finds
		// it.
		m_callback.put(referer, cb);
		Map data = CmdParamPoolManager.getInstance().getItem(); 
		boolean ret = true;
		converParamsToMap(data, params); 
		
		ret = sendCmd4Request(referer, server, msgType, data, isScreen);
		
		if(ret && isScreen){
			ViewBroadcastNotify.showLogingNotify(referer);
		}
		// The pooled map goes back to the pool whatever the send returned.
		CmdParamPoolManager.getInstance().releaseItem(data); 
		return ret;
	}


	public boolean sendCmd6Request(DBRequestInterface cb, String referer, CmdServer server, MsgType msgType, boolean isScreen, int flag, byte[] body, String... params){

		m_callback.put(referer, cb);
		Map data = CmdParamPoolManager.getInstance().getItem();
		boolean ret = true;
		converParamsToMap(data, params);

		ret = sendCmd6Request(referer, server, msgType, data, isScreen, flag, body);

		if(ret && isScreen){
			ViewBroadcastNotify.showLogingNotify(referer);
		}
		CmdParamPoolManager.getInstance().releaseItem(data);
		return ret;
	}

	protected  void onResult(ReadPacket packet){
		// Lookup uses the packet tag, which has to equal the referer given at send time.
		DBRequestInterface cb = m_callback.get(packet.getTag());
		if(cb != null){
			cb.onRespone(packet);
		}else{
			LogUtils.eLog(getClass().getName(), "[onResult]: call back is not found! tag:" + packet.getTag());
		}
	}
	
	@Override
	public void onResult(ResultBase result, ConnectionBase connection) {
		
		ReadPacket rPacket = null;
		
		// Only these two result types are converted; any other type leaves the packet null and is
		// only logged.
		if(result instanceof Cmd6ResultData){
			rPacket = ReadPacket.converFromCmd6Result((Cmd6ResultData)result);
		}else if(result instanceof DBResult){
			rPacket = ReadPacket.converFromDBResult((DBResult)result);
		}
		
		if(rPacket != null){
			onResult(rPacket);
		}else{
			LogUtils.eLog(getClass().getName(), "[onResult]: result conver failed! protocol:" + result.protocol);
		}
	}

	@Override
	public void onTimeout(String key, Object obj) {
		
		DBPacket wPacket = (DBPacket)obj;
		
		// Timeouts of non-screen requests produce no notice; obj has to be a DBPacket or the cast
		// throws.
		if(wPacket.isScreen()){
			ViewBroadcastNotify.onTimeoutNotify(wPacket.getTag(), wPacket.getSubCmd());
		}
	}
	
	public  interface DBRequestInterface{
		public void onRespone(ReadPacket rPacket);
	}
}
