/*
 * Hands out numbered pairs of native contexts. createContext allocates a send context through
 * CLibUtils, writes its packet head and registers the pair under an index taken from a counter
 * that starts at 1, returning 0 on failure. Callers fetch either half by index and wrap each use
 * in entry and leave. releaseContext marks both halves for release and unregisters the index, but
 * the native memory is freed only once no user is still inside.
 */
package com.torrelio.youtu.ContextManager;

import com.torrelio.youtu.data.CLibUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ContextManager {
	private Map<Long, ContextItems> m_contexts 	= new ConcurrentHashMap<Long, ContextItems>();
	private AtomicInteger m_index		= new AtomicInteger(1);
	
	private static ContextManager m_instance = new ContextManager();
	
	public static ContextManager getInstance() {
		return m_instance;
	}
	
	protected long getIndex() {
		// Starts at 1, so 0 is free to mean failure in createContext.
		return m_index.getAndIncrement();
	}
	
	public long createContext() {
		long index = getIndex();
		ContextItems ctxItem = new ContextItems();
		if ( ctxItem.initContextIntem() ) {
			addItem(index, ctxItem);
			return index;
		}
		// The index already drawn is not reused.
		return 0;
	}
	
	public void  releaseContext(long index) {
		ContextItems ctxItem =  getItem(index);
		if (ctxItem != null ) {
			ctxItem.releaseContextItem();
			removeItem(index);
		}
	}
	
	/**
	 * Returns null for an unknown or already released index.
	 */
	public ContextItem getSendContext(long index) {
		ContextItems ctxItem =  getItem(index);
		if (ctxItem != null ) {
			return ctxItem.m_send;
		}
		return null;
	}
	
	public ContextItem getReviceContext(long index) {
		ContextItems ctxItem =  getItem(index);
		if (ctxItem != null ) {
			return ctxItem.m_revice;
		}
		return null;
	}
	

	private synchronized void addItem(long index, ContextItems ctxItem){
		m_contexts.put(index, ctxItem);
	}
	
	synchronized ContextItems  getItem( long index) {
		return m_contexts.get(index);
	}
	
	synchronized void   removeItem( long index) {
		m_contexts.remove(index);
	}
	
	private ContextManager(){
		
	}
	
	private  class ItemEx extends ContextItem {
		 private boolean m_release = false;
		 
		@Override
		protected void onEntry() {
			
		}

		/**
		 * Marks the item for release; while it is entered, destruction waits for the last leave.
		 */
		synchronized 
		void  release() {
			m_release = true;
			// A zero count means no user is inside; otherwise the last leave destroys the context
			// through onLeave.
			if (m_entry == 0) {
				destory();
			}
		}
		

		@Override
		protected void onLeave() {
			if (m_release && m_entry == 0) {
				destory();
			}
		}
		
		synchronized
		void destory() {
			// Zeroing m_context makes a second destory a no-op, so the release path and the
			// onLeave path do not free the native context twice.
			if (m_context != 0) {
				CLibUtils.releaseCtx(m_context);
				m_context= 0;
			}
		}
	}
	
	private class ContextItems {
		 ItemEx m_send   = new ItemEx();
		 ItemEx m_revice = new ItemEx();
		 
		 ContextItems() {
		}
		
		boolean initContextIntem() {
			 return  initSendContext()  && initReviceContext();
		}
		
		
		boolean initSendContext() {
			m_send.m_context = CLibUtils.createCtx();
			if (m_send.m_context != 0 ) {
				CLibUtils.packetHead(m_send.m_context);
				return true;
			} 
			
			return false;
		}
		
		
		void releaseContextItem() {
			//while it is entered, it cannot destory at once,
			//destory is deferred until the last leave
			m_send.release();
			m_revice.release();
		}
		
		/**
		 * The receive half gets no native context, so its m_context stays 0 and its destory does
		 * nothing.
		 */
		boolean initReviceContext() {
			return true;
		}
	}
}
