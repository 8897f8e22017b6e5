/*
 * Sends a periodic online report for the logged-in user and stores what the reply carries. go
 * keeps the Application and schedules run at once. run beats and then schedules itself 60 s later,
 * so the loop keeps itself going. addTask schedules beat alone, which gives one extra report and
 * leaves the 60 s cycle untouched. onResult copies the plan, the connect data and, when present,
 * the points into UserInfo and saves it.
 */
package com.torrelio.youtu.network;

import android.app.Application;

import com.torrelio.youtu.DBControlor.CmdParamPoolManager;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.ResultData.ResultBase;
import com.torrelio.youtu.ResultData.ResultInterface;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.CmdServer;
import com.torrelio.youtu.pojo2.MsgType;
import com.torrelio.youtu.pojo2.ReadJson;
import com.torrelio.youtu.pojo2.ReadPacket;
import com.torrelio.youtu.utils.Utils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Heartbeat: every 60 s while logged in it reports the user online and takes the plan, connect
 * data and points from the reply.
 */
public class HeartTask implements Runnable, ResultInterface {
    private static final HeartTask instance = new HeartTask();
    /**
     * Set by go and used for the device id, so go must run before any beat.
     */
    private Application m_app;

    public static HeartTask getInstance() {
        return instance;
    }

    public void go(Application app) {
        m_app = app;
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 0, TimeUnit.SECONDS);
    }

    /**
     * One extra beat after delayMs, e.g. to fetch the plan after a purchase.
     */
    public void addTask(int delayMs) {
        // A method reference is used instead of this, so the extra run calls beat only and never
        // schedules another 60 s run.
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this::beat, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        beat();
        TimerTaskScheduled.getInstance().addTaskWithOnlyOne(this, 60, TimeUnit.SECONDS);
    }

    private void beat() {
        // Both the stored IS_LOGIN flag and UserInfo must say logged in; otherwise the beat sends
        // nothing.
        if (LocalDataManager.getInstance().getBoolean(LocalDataManager.CacheKey.IS_LOGIN) && UserInfo.getInstance().isLoginUser()) {
            // The parameter map comes from a pool and is handed back right after sendCmd4Packet
            // returns.
            Map<String, String> map = CmdParamPoolManager.getInstance().getItem();
            map.put("user", UserInfo.getInstance().getUsername());
            map.put("pass", UserInfo.getInstance().getPass());
            map.put("dev_id", Utils.getDeviceId(m_app));
            DBConnectionControlor.getInstance().sendCmd4Packet(getClass().getSimpleName(), CmdServer.USER_ONLINE,
                    MsgType.USER_ONLINE, map, false, this, null);
            CmdParamPoolManager.getInstance().releaseItem(map);
        }
    }

    @Override
    public void onResult(ResultBase result, ConnectionBase connection) {
        ReadPacket packet = ReadPacket.converFromDBResult((DBResult) result);
        // Ret "0" marks success; any other reply leaves UserInfo unchanged. Plan and connect data
        // are overwritten even when they are null, but points only when the reply has them.
        if (packet != null && packet.getReadJson().getRet().equals("0")) {
            ReadJson json = packet.getReadJson();
            UserInfo.getInstance().setPlan(json.getPlan());
            UserInfo.getInstance().setConnectdata(json.getConnectdata());
            if (json.getPoints() != null) {
                UserInfo.getInstance().setPoints(json.getPoints());
            }
            UserInfo.getInstance().save();
        }
    }
}
