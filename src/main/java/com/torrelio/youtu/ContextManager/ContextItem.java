package com.torrelio.youtu.ContextManager;

/**
 * Wraps a native context handle; entry and leave bracket a period of use so release can be
 * deferred until no one is using it.
 */
public abstract class ContextItem {
	protected long 	m_context 	= 0;
	protected  int m_entry 	 = 0;
	
	
	ContextItem() {
	}
	
	/**
	 * m_entry counts the users; it is raised only after onEntry returns.
	 */
	public synchronized void entry() {
		onEntry();
		m_entry++;
	}
	
	/**
	 * m_entry is lowered before onLeave, so a release requested during use is carried out in
	 * the onLeave of the last user.
	 */
	public synchronized void leave() {
		m_entry--;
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
