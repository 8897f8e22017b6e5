/*
 * Keeps one shared pool of HashMap objects for command parameters. PoolManager calls back
 * createInstance to make new maps, and releaseItem empties each map before returning it, so every
 * borrower starts with an empty map.
 */
package com.torrelio.youtu.DBControlor;

import com.torrelio.youtu.PoolManager.PoolManager;
import com.torrelio.youtu.PoolManager.PoolManagerInterface;

import java.util.HashMap;
import java.util.Map;

public class CmdParamPoolManager implements PoolManagerInterface {
    private static final CmdParamPoolManager m_instance = new CmdParamPoolManager();
	
	public static CmdParamPoolManager getInstance() { 
		return m_instance; 
	}
	
	private PoolManager m_ItemPool = null;
	
	private CmdParamPoolManager() {
		m_ItemPool = new PoolManager(this, 20, 5);
	}
	
	public Map getItem() {
		return (Map) m_ItemPool.getPoolItem();
	}
	
	public void releaseItem(Map data) {
		data.clear();
		m_ItemPool.releasePoolItem(data);
	}

	@Override
	public Object createInstance() {
		return new HashMap();
	}
}
