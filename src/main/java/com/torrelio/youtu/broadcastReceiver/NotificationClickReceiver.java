/*
 * Turns a notification click into an in-process connect request. Intents whose isFromReceiver
 * extra is true are ignored. A KEY_NOTIFICATION_CLICK action is answered by sending a
 * KEY_NOTIFICATION_CONNECT broadcast through LocalBroadcastManager, so only receivers registered
 * in this app's process get it.
 */
package com.torrelio.youtu.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.data.LogUtils;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getBooleanExtra("isFromReceiver",false)){
            return;
        }
        Actions action = Actions.stringOf(intent.getAction());
        // Any other action falls through the switch and does nothing.
        switch (action){
            case KEY_NOTIFICATION_CLICK:{
                LogUtils.eLog("eror","eee");
                Intent connectIntent = new Intent();
                connectIntent.setAction(Actions.KEY_NOTIFICATION_CONNECT.getKey());
                LocalBroadcastManager.getInstance(context).sendBroadcast(connectIntent);
                break;
            }

        }
    }
}
