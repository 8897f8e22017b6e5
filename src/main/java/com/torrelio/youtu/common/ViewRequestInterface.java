/*
 * Callback that receives a response packet together with the server, message type and message id
 * it belongs to.
 */
package com.torrelio.youtu.common;

import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

public interface ViewRequestInterface {
	public void onRespone(ReadPacket rPacket, CmdServer server, MsgType msgType, String msgId);
}
