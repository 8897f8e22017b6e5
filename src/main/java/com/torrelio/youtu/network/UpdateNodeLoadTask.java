/*
 * Polls the same way as the node list task, but for node loads. Each run sends at most one
 * USER_GET_NODE_LOAD request and always reschedules itself 2000 ms later. onResult writes each
 * reported load into NodeDynamicData by node id and records the fetch time under NODE_LOAD_TIME.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.DBControlor.CmdParamPoolManager;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadJson;
import com.torrelio.youtu.pojo2.ReadPacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Polls every 2 s and, while logged in, fetches the node loads every 5 minutes (at most one
 * request per 5 s) into NodeDynamicData, which is saved with the delays.
 */
public class UpdateNodeLoadTask implements Runnable, ResultInterface {
    private static final UpdateNodeLoadTask instance = new UpdateNodeLoadTask();
    private long requestTime = 0;

    public static UpdateNodeLoadTask getInstance() {
        return instance;
    }

    public void go() {
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        long curTime = System.currentTimeMillis();
        // Sends only when logged in, at least 5000 ms after the last send, and at least 300000 ms
        // (5 min) after the last stored load time. For example, with loads stored at t = 0 and no
        // send since, the first poll at or after t = 300 s sends.
        if (LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.IS_LOGIN) && UserInfo.getInstance().isLoginUser()
                && curTime - requestTime >= 5000
                && curTime - LocalDataManager.getInstance().getLong(LocalDataManager.CacheKey.NODE_LOAD_TIME) >= 300 * 1000) {
            requestTime = curTime;
            Map<String, String> map = CmdParamPoolManager.getInstance().getItem();
            map.put("user", UserInfo.getInstance().getUsername());
            map.put("pass", UserInfo.getInstance().getPass());
            DBConnectionControlor.getInstance().sendCmd4Packet(getClass().getSimpleName(), CmdServer.USER_GET_NODE_LOAD,
                    MsgType.USER_GET_NODE_LOAD, map, false, this, null);
            CmdParamPoolManager.getInstance().releaseItem(map);
        }
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 2000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        ReadPacket packet = ReadPacket.converFromDBResult((DBResult) result);
        // A reply whose ret is other than "0" changes nothing.
        if (packet != null && packet.getReadJson().getRet().equals("0")) {
            List<ReadJson.NodeLoadBean> loads = packet.getReadJson().getNode_load();
            if (loads != null) {
                // Ids missing from the reply keep their previous load, and ids not seen before get
                // a new entry.
                for (ReadJson.NodeLoadBean load : loads) {
                    NodeDynamicData.getInstance().setNodeLoad(load.getId(), load.getLoad());
                }
                // Set only when the list is present. A reply without node_load is therefore
                // requested again on the next allowed poll, about 6 s later.
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_LOAD_TIME, System.currentTimeMillis());
            }
        }
    }
}
