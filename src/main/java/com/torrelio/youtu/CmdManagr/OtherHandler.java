/*
 * Sends the log upload and the share request, and handles only the share reply. On success the url
 * and count are stored in LocalDataManager; on failure the message is reported through
 * onRequestError.
 */
package com.torrelio.youtu.CmdManagr;

import com.torrelio.youtu.App;
import com.torrelio.youtu.common.DBRequestHandler;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.Utils;

/**
 * Log upload and the share information (link and count) the share page and QR code use.
 */
public class OtherHandler implements DBRequestHandler.DBRequestInterface {

    private static String TAG = OtherHandler.class.getSimpleName();
    private static OtherHandler m_instance = new OtherHandler();

    @Override
    public void onRespone(ReadPacket pk) {
        LogUtils.dLog(TAG, "[onRespone][tag]:" + pk.getTag() + " " + pk.getData());
        // Replies to the log upload stop here, so even a failed upload raises no error.
        if (pk.getMsgType() != MsgType.USER_GET_SHARE) return;
        if (pk.getReadJson().getRet().equals("0")) {
            String data = pk.getData();
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.SHARE_URL, GsonUtil.getInstance().getJsonChile(data, "url"));
            // The count is stored as 0 when string2Int cannot turn it into a number.
            LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.SHARE_COUNT, Utils.string2Int(GsonUtil.getInstance().getJsonChile(data, "count"), 0));
        } else {
            ViewBroadcastNotify.onRequestError(pk.getTag(), pk.getReadJson().getMsg());
        }
    }

    public static void postLogToTG(String tag, boolean isScreen, String log) {
        // Unlike the other requests, this one carries no credentials: only the log text, the
        // device id and the app version.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_POST_LOG, MsgType.USER_POST_LOG, isScreen,
                "log", log, "dev_id", Utils.getDeviceId(App.getAppContext()), "version", Utils.getAppVersionName(App.getAppContext()));
    }

    public static void getShare(String tag, boolean isScreen) {
        // LoginHandler calls this after each successful login, with isScreen false.
        DBRequestHandler.getInstance().sendCmd4Request(m_instance, tag, CmdServer.USER_GET_SHARE, MsgType.USER_GET_SHARE, isScreen,
                "user", UserInfo.getInstance().getUsername(), "pass", UserInfo.getInstance().getPass());
    }
}
