/*
 * Static helpers around a PowerManager wake lock: lockWake acquires a given lock with a timeout
 * and unlockWake releases it only if held, and both accept a null lock.
 */
package com.torrelio.youtu.common;

import android.os.PowerManager;

import com.torrelio.youtu.data.LogUtils;

public class CWakeLock {
	
	private static String TAG = "CWakeLock";
	
    public static PowerManager.WakeLock newInstance(String tag)
    {

    	return null;
    }                                                             
    
    public static boolean lockWake(PowerManager.WakeLock wLock)
    {
    	if(wLock != null)
    	{
    		// 600*1000 ms is a ten-minute timeout, after which the lock is released even if
    		// unlockWake is never called.
    		wLock.acquire(600*1000);
    		return true;
    	}
    	return false;
    }
    
    public static void unlockWake(PowerManager.WakeLock wLock)
    {
    	try{
    	if(wLock!=null&&wLock.isHeld())
    	{
    		wLock.release();
    	}
    	}catch(Exception e)
    	{
    		LogUtils.eLog(TAG, "[unlockWake] error");
    	}
    }
}
