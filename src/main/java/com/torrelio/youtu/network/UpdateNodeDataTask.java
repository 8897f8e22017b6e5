/*
 * Polls every 2 s to decide whether to request fresh node data from the server. It sends the
 * request only when the user is logged in, no request went out in the last 5 s, and the stored
 * node data is older than the configured interval. A reply with ret "0" and a non-empty node list
 * reloads NodeBettweenData, persists the raw JSON and a new timestamp, and recalculates area
 * delays. That stored timestamp is what holds back the next request.
 */
package com.torrelio.youtu.network;

import android.util.Log;

import com.torrelio.youtu.CacheStruct.NodeBettweenData;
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UpdateNodeDataTask implements Runnable, ResultInterface {
    private static UpdateNodeDataTask instance = new UpdateNodeDataTask();

    public static UpdateNodeDataTask getInstance(){
        return instance;
    }

    /**
     * In-memory time of the last request; the stored timestamp changes only on a successful reply,
     * so this keeps a pending request from being resent. For example, a request at t with no reply
     * is resent at the poll at t+6 s, because at t+4 s only 4000 ms have passed.
     */
    private long requestTime = 0;
    @Override
    public void run() {
        boolean sendRequest = false;
        long curTime = System.currentTimeMillis();

        /*
        * 5秒钟内发送过一次数据请求，不再重复发送
        * */
        if(LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.IS_LOGIN) && UserInfo.getInstance().isLoginUser() && curTime - requestTime >= 5000) {
            /*
             * getInterval_get_node_pings 秒更新一次全部节点信息
             * */
            int interval_get_node_pings = 3600;
            String intervalText = UserInfo.getInstance().getInterval_get_node_pings();
            if(intervalText != null && !intervalText.isEmpty()){
                interval_get_node_pings = Integer.parseInt(intervalText);
            }
            // Age of the stored node data in whole seconds, compared against the interval below.
            long totalTime = (curTime - LocalDataManager.getInstance().getLong(LocalDataManager.CacheKey.NODE_BETTWEEN_DATA_TIME)) / 1000;
            if(totalTime >= interval_get_node_pings) {
                sendRequest = true;
            }
        }
        if(sendRequest){
            Log.d(getClass().getName(),"[run] send request");

            // Set before taking a pooled map, so if the pool gives none the request is skipped and
            // retried only after 5 s.
            requestTime = curTime;
            Map<String,String> map = CmdParamPoolManager.getInstance().getItem();
            if(map != null) {
                map.put("user", UserInfo.getInstance().getUsername());
                map.put("pass", UserInfo.getInstance().getPass());
                map.put("network_num","-1");
                map.put("lz4","1");
                DBConnectionControlor.getInstance().sendCmd4Packet(getClass().getSimpleName(),
                        CmdServer.USER_GET_NODE_DATA,
                        MsgType.USER_GET_NODE_DATA,
                        map,
                        false,
                        this,
                        null);
                // The map goes back to the pool after sendCmd4Packet returns, so it must not be
                // used past this point.
                CmdParamPoolManager.getInstance().releaseItem(map);
            }
        }
        // Reschedules on every run, whether or not a request was sent.
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this,2000,TimeUnit.MILLISECONDS);
    }

    public void go(){
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this,0,TimeUnit.MILLISECONDS);
    }
    /**
     * A non-"0" ret or an empty list leaves the stored data and timestamp unchanged, so a new
     * request follows about 5 s later. calcAreaDelay gets the same argument as in the speed test:
     * false for "cn" and true otherwise.
     */
    private void onResult(ReadPacket packet){
        if(packet.getReadJson().getRet().equals("0")){
            List<NodeBettweenData._node_data> list = packet.getReadJson().getNode_data();
            if(list != null && !list.isEmpty()){
                Log.d(getClass().getName(),"[onResult] [size]:" + list.size());

                NodeBettweenData.getInstance().init(list);
                String node_betweet_data = GsonUtil.getInstance().getJsonChile(packet.getData(),"node_data");
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_BETTWEEN_DATA,NodeBettweenData.getInstance(),node_betweet_data);
                LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_BETTWEEN_DATA_TIME,System.currentTimeMillis());
                String country = UserInfo.getInstance().getCountry();
                NodeListInfo.getInstance().calcAreaDelay(country.equals("cn") ? false : true);
            }
        }
    }
    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        // Results that do not convert to a packet are ignored.
        ReadPacket packet = ReadPacket.converFromDBResult((DBResult)result);
        if(packet != null)
            onResult(packet);
    }
}
