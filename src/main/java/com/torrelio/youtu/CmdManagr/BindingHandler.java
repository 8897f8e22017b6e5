/*
 * Sends the two phone-binding requests with the stored username and password and turns each reply
 * into a broadcast. Any failure goes out through onRequestError, a successful bind raises
 * KEY_USER_BIND, and a successful code request sends nothing.
 */
package com.torrelio.youtu.CmdManagr;

import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

/**
 * Phone binding: a request without a code asks the server to send one, a request with the code binds.
 */
public class BindingHandler implements DBRequestHandler.DBRequestInterface {

    private static String TAG = BindingHandler.class.getSimpleName();
    /**
     * The single instance passed with every request, because the static senders have no instance
     * of their own.
     */
    private static BindingHandler m_instance = new BindingHandler();

    @Override
    public void onRespone(ReadPacket pk) {
        LogUtils.dLog(TAG, "[onRespone][tag]:" + pk.getTag() + " " + pk.getData());
        // ret "0" means success; any other value is a failure.
        if (!pk.getReadJson().getRet().equals("0")) {
            // msg_type tells the screen which request failed (a code request stops its countdown).
            ViewBroadcastNotify.onRequestError("tag", pk.getTag(), "msg", pk.getReadJson().getMsg(), "msg_type", pk.getMsgType().getKey());
        } else if (pk.getMsgType() == MsgType.BIND_VALIDA_BY_PHONE) {
            ViewBroadcastNotify.sendBroadcast(Actions.KEY_USER_BIND.getKey(), "tag", pk.getTag());
        }
    }

    public static void getPhoneCaptcha(String tag, String phone, boolean isScreen) {
        // m_instance is passed as the handler whose onRespone gets the reply.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_BIND, MsgType.BIND_GET_PHONE_CODE, isScreen,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(), "phone", phone);
    }

    public static void bindPhone(String tag, String phone, String code, boolean isScreen) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_BIND, MsgType.BIND_VALIDA_BY_PHONE, isScreen,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(), "phone", phone, "code", code);
    }
}
