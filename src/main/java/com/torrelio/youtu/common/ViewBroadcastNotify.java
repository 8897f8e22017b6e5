/*
 * Static helpers that post UI notices as in-process LocalBroadcastManager intents. buildIntent
 * turns alternating key/value strings into string extras on an intent with the given action. The
 * notify methods send loading, timeout and request-error actions, each with a tag extra.
 */
package com.torrelio.youtu.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrelio.youtu.App;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.MsgType;

public class ViewBroadcastNotify{
	
	//params key,value
	public  static  Intent buildIntent(String keyName, String... params){
		
		// Example: ("tag","a1","msg","fail") gives extras tag=a1 and msg=fail; an odd count throws
		// IllegalArgumentException.
		if(params.length%2 != 0){
			throw new IllegalArgumentException("[ViewBroadcastNotify] buildIntent");
		}
		
		Intent intent = new Intent();
		intent.setAction(keyName);
		
		for(int i=0; i<params.length; i+=2){
			intent.putExtra(params[i], params[i+1]);
		}
		
		return intent;
	}

	public static boolean sendBroadcast(String keyName, String... params) {
		return sendBroadcast(buildIntent(keyName, params));
	}

	public static boolean sendBroadcast(Intent intent) { 
		// Returns true only if some receiver in this process is registered for the action.
		return LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	public static void showLogingNotify(String tag) {
		LogUtils.dLog("ViewBroadcastNotify", "[showLogingNotify]: tag:" + tag);
		sendBroadcast(buildIntent(Actions.KEY_SHOW_LOADING.getKey(), "tag", tag));
	}


	public static void onTimeoutNotify(String tag, MsgType type) {
		sendBroadcast(buildIntent(Actions.KEY_TIMEOUT.getKey(), "tag", tag, "msg_type", type.getKey()));
	}

	public static void onRequestError(String tag, String msg) {
		sendBroadcast(buildIntent(Actions.KEY_REQUEST_ERROR.getKey(), "tag", tag, "msg", msg));
	}
	
	/**
	 * Here the caller supplies every key/value pair, tag included; no fixed extras are added.
	 */
	public static void onRequestError(String... params) {
		sendBroadcast(buildIntent(Actions.KEY_REQUEST_ERROR.getKey(), params));
	}
}
