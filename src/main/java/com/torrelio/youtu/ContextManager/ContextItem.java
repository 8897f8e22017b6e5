package com.torrelio.youtu.ContextManager;

/**
 * Wraps a native context handle; entry and leave bracket a period of use so release can be
 * deferred until no one is using it.
 */
public abstract class ContextItem {
	protected long 	m_context 	= 0;
	protected  boolean m_entry 	 = false;
	
	
	ContextItem() {
	}
	
	/**
	 * m_entry becomes true only after onEntry returns.
	 */
	public synchronized void entry() {
		onEntry();
		m_entry = true;
	}
	
	/**
	 * m_entry is cleared before onLeave, so a release requested during use is carried out in
	 * onLeave.
	 */
	public synchronized void leave() {
		m_entry = false;
		onLeave();
	}
	
	public long getContext() {
		return m_context;
	}
	
	public void setContext(long ctx){
		m_context = ctx;
	}
	
	protected abstract void onEntry();
	protected abstract void onLeave();
}
