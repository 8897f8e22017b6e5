/*
 * Keeps the node list fresh by polling and rescheduling itself. Each run may send one
 * USER_GET_NODES request and always schedules the next run 2000 ms later. onResult takes the
 * "nodes" part of a successful reply, loads it into NodeListInfo, caches it together with its
 * fetch time and recomputes the area delays.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.DBControlor.CmdParamPoolManager;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadPacket;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Polls every 2 s and, while logged in, fetches the node list once an hour (at most one request
 * per 5 s), caching it under NODE_LIST.
 */
public class UpdateNodeListTask implements Runnable, ResultInterface {
    private static final UpdateNodeListTask instance = new UpdateNodeListTask();
    /**
     * Time of the last send, kept in memory only. It starts at 0, which lets the first eligible
     * poll send.
     */
    private long requestTime = 0;

    public static UpdateNodeListTask getInstance() {
        return instance;
    }

    public void go() {
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        long curTime = System.currentTimeMillis();
        // Sends only when logged in, at least 5000 ms after the last send, and at least an hour
        // after the last stored list. NODE_LIST_TIME changes only on a good reply, so a failed
        // request is retried. For example, with a send at t = 0, the polls at 2 s and 4 s skip and
        // the poll at 6 s sends again.
        if (LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.IS_LOGIN) && UserInfo.getInstance().isLoginUser()
                && curTime - requestTime >= 5000
                && curTime - LocalDataManager.getInstance().getLong(LocalDataManager.CacheKey.NODE_LIST_TIME) >= 3600 * 1000) {
            requestTime = curTime;
            Map<String, String> map = CmdParamPoolManager.getInstance().getItem();
            map.put("user", UserInfo.getInstance().getUsername());
            map.put("pass", UserInfo.getInstance().getPass());
            map.put("lz4", "1");
            DBConnectionControlor.getInstance().sendCmd4Packet(getClass().getSimpleName(), CmdServer.USER_GET_NODES,
                    MsgType.USER_GET_NODES, map, false, this, null);
            CmdParamPoolManager.getInstance().releaseItem(map);
        }
        // Runs on every pass, whether or not a request went out, which keeps the loop alive.
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 2000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        ReadPacket packet = ReadPacket.converFromDBResult((DBResult) result);
        if (packet != null && packet.getReadJson().getRet().equals("0")) {
            String nodes = GsonUtil.getInstance().getJsonChile(packet.getData(), "nodes");
            // A reply without nodes leaves the cached list and its time as they were.
            if (nodes != null) {
                NodeListInfo.getInstance().init(nodes);
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_LIST, nodes);
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_LIST_TIME, System.currentTimeMillis());
                // The argument is true unless the user's country is "cn", and a null country also
                // gives true.
                NodeListInfo.getInstance().calcAreaDelay(!"cn".equals(UserInfo.getInstance().getCountry()));
            }
        }
    }
}
