/*
 * Holds one decoded reply from a server: its command, target server, message type, tag, JSON text
 * and optional raw byte streams. The JSON text is parsed into a ReadJson on demand by getReadJson
 * and cached. Two factories build a packet from result objects, copying type, tag, server and
 * JSON. The Cmd6 variant also copies the byte stream.
 */
package com.torrelio.youtu.pojo2;

import android.text.TextUtils;

import com.torrelio.youtu.ResultData.Cmd6ResultData;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.data.GsonUtil;

/**
 * @desc 解析完成的命令
 *       <p>
 *       管理从服务器返回的命令对象
 */
public class ReadPacket {
	private Cmd cmd;
	private Object uid;
	//类型：CmdServer,机器类型，登录
	private CmdServer mCmdServer;
	//类型：具体类型DOWNLOAD_FILE
	private MsgType msgType;
	private String dataType;
	private String data;
	private ReadJson mReadJson;
	private boolean timeOut = false;
	private String tag;//操作标识

	private byte[] stream;
	private byte[] jsonData;
	private boolean bZip;
	private int paramtype;

	public ReadPacket(){}



	public ReadPacket(String tag, CmdServer cmdServer, MsgType msgType, boolean timeOut) {
		this.setTag(tag);
		this.setCmdServer(cmdServer);
		this.setMsgType(msgType);
		this.setTimeOut(timeOut);
	}

	public void setParamtype(int paramtype){
		this.paramtype=paramtype;
	}

	public int getParamtype(){
		return paramtype;
	}

	public void setbZip(boolean bZip){
		this.bZip=bZip;
	}

	public boolean getbZip(){
		return bZip;
	}

	public void setJsonData(byte[] jsonData){
		this.jsonData=jsonData;
	}

	public byte[] getJsonData(){
		return this.jsonData;
	}

	public byte[] getStream() {
		return stream;
	}
	public void setStream(byte[] stream) {
		this.stream = stream;
	}
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public Cmd getCmd() {
		return this.cmd;
	}


	/**
	 * Unknown numbers become Cmd.UNKNOWN, so getCmd returns non-null after this call.
	 */
	public void setCmd(int cmdNo) {
		this.cmd=Cmd.getCmdByValue(cmdNo);
	}

	public Object getUid() {
		return uid;
	}

	public void setUid(Object uid) {
		this.uid = uid;
	}

	public CmdServer getCmdServer() {
		return mCmdServer;
	}

	public void setCmdServer(CmdServer mCmdServer) {
		this.mCmdServer = mCmdServer;
	}

	/**
	 * Text that matches no server value, or null, becomes CmdServer.UNKNOWN.
	 */
	public void setCmdServer(String cmdServer) {
		this.mCmdServer = CmdServer.getServerCmdByValue(cmdServer);
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Caches the first non-null parse, and a later setData does not clear it, so set data before
	 * reading; null data gives null without parsing.
	 */
	public ReadJson getReadJson() {
		if (data == null) {
			return null;
		}
		if (mReadJson == null) {
			mReadJson= GsonUtil.getInstance().json2Bean(data, ReadJson.class);
		}
		return mReadJson;
	}

	public boolean isTimeOut() {
		return timeOut;
	}

	public void setTimeOut(boolean timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Returns null when the "json" entry is null or empty, so callers must check; a non-String
	 * entry makes the cast throw ClassCastException.
	 */
	public static ReadPacket converFromDBResult(DBResult dbResult){
		ReadPacket packet=null;
		String json= (String) dbResult.result.get("json");
		if(!TextUtils.isEmpty(json)){
			packet=new ReadPacket();
			packet.setMsgType(dbResult.subCmd);
			packet.setTag(dbResult.tag);
			packet.setCmdServer(dbResult.cmd);
			packet.setData(json);
		}
		return packet;
	}

	/**
	 * Cmd6ResultData must be a DBResult to be passed here; the stream is attached only when the
	 * JSON part exists, otherwise null comes back and the stream is dropped.
	 */
	public static ReadPacket converFromCmd6Result(Cmd6ResultData dbResult){
		ReadPacket packet=converFromDBResult(dbResult);
		if(packet!=null){
			packet.setStream(dbResult.stream);
		}
		return packet;
	}

	@Override
	public String toString() {
		// Leaves out stream, jsonData, bZip and paramtype.
		return "ReadPacket{" +
				"cmd=" + cmd +
				", uid=" + uid +
				", mCmdServer=" + mCmdServer +
				", msgType=" + msgType +
				", dataType='" + dataType + '\'' +
				", data='" + data + '\'' +
				", mReadJson=" + mReadJson +
				", timeOut=" + timeOut +
				", tag='" + tag + '\'' +
				'}';
	}
}
