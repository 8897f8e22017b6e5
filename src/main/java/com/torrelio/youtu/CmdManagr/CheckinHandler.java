/*
 * Either requests the check-in week or commits today's check-in for the stored account. On success
 * it keeps the ISSIGNIN flag in LocalDataManager in step with the server before broadcasting to
 * the sign-in screen. A failed reply goes to onRequestError instead, and nothing is cached.
 */
package com.torrelio.youtu.CmdManagr;

import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

/**
 * Daily check-in: reads the check-in week for the sign-in dialog and commits today's check-in.
 */
public class CheckinHandler implements DBRequestHandler.DBRequestInterface {

    private static String TAG = CheckinHandler.class.getSimpleName();
    private static CheckinHandler m_instance = new CheckinHandler();

    @Override
    public void onRespone(ReadPacket pk) {
        LogUtils.dLog(TAG, "[onRespone][tag]:" + pk.getTag() + " " + pk.getData());
        if (!pk.getReadJson().getRet().equals("0")) {
            ViewBroadcastNotify.onRequestError(pk.getTag(), pk.getReadJson().getMsg());
            return;
        }
        switch (pk.getMsgType()) {
            case USER_GET_CHECK_IN_INFO:
                // The flag is true only when the reply's today field is exactly "1"; any other
                // value gives false.
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.ISSIGNIN,
                        "1".equals(GsonUtil.getInstance().getJsonChile(pk.getData(), "today")));
                // The whole reply data is passed on under "data" for the receiver to read.
                ViewBroadcastNotify.sendBroadcast(Actions.KEY_SHOW_SIGN_IN.getKey(), "tag", pk.getTag(), "data", pk.getData());
                break;
            case USER_CHECK_IN:
                // Points first: the success listener re-reads UserInfo.
                UserInfo.getInstance().setPoints(GsonUtil.getInstance().getJsonChile(pk.getData(), "points"));
                // A committed check-in means today is done, so the flag is set without reading the
                // reply for it.
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.ISSIGNIN, true);
                ViewBroadcastNotify.sendBroadcast(Actions.KEY_SIGN_IN_SUCCESS.getKey(), "tag", pk.getTag());
                break;
            // Other message types get no success handling.
            default:
                break;
        }
    }

    public static void getCheckIn(String tag, boolean isScreen) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_CHECK_IN, MsgType.USER_GET_CHECK_IN_INFO, isScreen,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
    }

    /**
     * value is sent as the data field exactly as given.
     */
    public static void userCheckIn(String tag, String value, boolean isScreen) {
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_CHECK_IN, MsgType.USER_CHECK_IN, isScreen,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass(), "data", value);
    }
}
