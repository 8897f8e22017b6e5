/*
 * Singleton timer table: callers add an object under a key with a delay and a handler. Once the
 * delay has passed, the handler's onTimeout gets the key and object, unless getAndDelelet removed
 * the entry first. start must run before any other call, because it creates the maps and the item
 * pool and schedules run every 1000 ms on TimerTaskScheduled. Each entry lives in a pooled Item
 * that goes back to the pool once it fires or is removed.
 */
package com.torrelio.youtu.common;

import android.text.TextUtils;
import android.util.Log;

import com.torrelio.youtu.PoolManager.PoolManager;
import com.torrelio.youtu.PoolManager.PoolManagerInterface;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.TimerTaskScheduled;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TimeoutControlor implements PoolManagerInterface,Runnable{

	private static final int TIMEOUT_0 = 0;
	
	private  Map<String, Item>  m_Requests;
	private PoolManager m_ItemPool;
	private static final TimeoutControlor m_instance = new TimeoutControlor();
	private Map<String, Item> m_WaitExcute;
	private Thread m_workThread;
	
	public void start(){
		
		m_Requests = new ConcurrentHashMap<String, Item>();
		m_WaitExcute = new ConcurrentHashMap<String, Item>();
		m_ItemPool = new PoolManager(this, 50, 50);
		m_workThread = new Thread(this);
		m_workThread.start();
		TimerTaskScheduled.getInstance().addTask(this, 1000, 1000, TimeUnit.MILLISECONDS);
	}
	
	public void stop(){
		if(m_workThread != null && !m_workThread.isInterrupted()){
			LogUtils.eLog(getClass().getName(), "[stop]: thread exit!");
			m_workThread.interrupt();
		}

		m_ItemPool.releasePool();
	}
	
	public static TimeoutControlor getInstance(){
		return m_instance;
	}
	
	public boolean add(String key, Object object, int delaymills, TimeoutInterface handler){
		
		// Rejects an empty key, a zero delay, and a null object or handler; a negative delay is
		// accepted and fires on the next tick.
		if(TextUtils.isEmpty(key) || delaymills == TIMEOUT_0 || object == null || null == handler){
			LogUtils.eLog(getClass().getName(), "[add] key:" + key + "  delaymills:" + delaymills + "   object:" + object);
			return false;
		}
		
		Item item = null;
		
		synchronized (this) {
			item = m_Requests.get(key);
			// A pending key is not overwritten: the call returns false and the original timer
			// keeps running.
			if(item != null){
				LogUtils.eLog(getClass().getName(), "[add] existed key:" + key 
						+ "  delaymills:" + delaymills
						+ "     time:" + item.m_time
						+ "  delay:" + item.m_delay
						+ "     interval:" + (System.currentTimeMillis() - item.m_time));
				return false;
			} else {
				item = (Item)m_ItemPool.getPoolItem();
				item.init(object, handler, delaymills);
				m_Requests.put(key, item);
			}
		}
		return  true;
	}
	
	/**
	 * Cancels a pending timer and returns its object, or null if the key already fired or was
	 * never added.
	 */
	public synchronized Object getAndDelelet(String key) {
		Object result = null;
		Item item = m_Requests.remove(key);
		if (item != null) {
			result = item.m_object;
			m_ItemPool.releasePoolItem(item);
		}

		return result;
	}
	
	private boolean onTimeout(String key){
		
		Item item = null;
		synchronized (this) {
			item = m_Requests.remove(key);
		}
		
		// The handler runs outside the lock, so add and getAndDelelet calls from other threads are
		// not held up while it runs.
		if(item != null){
			item.m_handler.onTimeout(key, item.m_object);
		}else{
			return false;
		}
		m_ItemPool.releasePoolItem(item);
		return true;
	}

	@Override
	public Object createInstance() {
		return new Item();
	}
	
	protected class Item{
		TimeoutInterface m_handler;
		Object m_object;
		long m_time;
		int m_delay; 
		
		void init(Object obj, TimeoutInterface handler, int delay){
			this.m_handler = handler;
			this.m_object = obj;
			this.m_time = System.currentTimeMillis();
			this.m_delay = delay;
		}
	}
	@Override
	public void run() {
		
		long curTime = System.currentTimeMillis();
		m_WaitExcute.clear();
		
		synchronized (this) {
			Iterator<Map.Entry<String, Item>> it = m_Requests.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Item> entry = it.next();
				// Example: an item added at 10000 ms with delay 3000 fires on a tick at 13000 or
				// later; with ticks 1000 ms apart it can fire up to about a second after its
				// delay.
				if (curTime - entry.getValue().m_time >= entry.getValue().m_delay) {
					m_WaitExcute.put(entry.getKey(), entry.getValue());
					it.remove();
				}
			}
		}

		Iterator<Map.Entry<String, Item>> it = m_WaitExcute.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, Item> entry = it.next();
			// Handlers run after the lock is released; an exception from one is logged, the rest
			// still run, and each item goes back to the pool either way.
			try{
				entry.getValue().m_handler.onTimeout(entry.getKey(), entry.getValue().m_object);
			}catch(Exception e){
				Log.e(getClass().getName(), "[run] Error: Excute Handler: key:" + entry.getKey());
			}
			m_ItemPool.releasePoolItem(entry.getValue());
		}
	}
}
