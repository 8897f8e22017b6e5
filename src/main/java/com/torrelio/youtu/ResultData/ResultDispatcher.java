/*
 * Process-wide dispatcher that hands decoded results to their callbacks on background threads.
 * start builds an item pool, two queues and a two-thread executor running one ResultConsumer per
 * queue, so DB and node results are each delivered in arrival order and a slow callback of one
 * kind does not hold up the other. addDBResult and addNodeResult wrap the callback, result and
 * connection in a pooled Item and enqueue it; the consumer calls onResult and then returns the
 * Item to the pool. start must run before any add call, since the pool and queues are created
 * there.
 */
package com.torrelio.youtu.ResultData;

import com.torrelio.youtu.NetworkFramework.ConnectionBase;
import com.torrelio.youtu.PoolManager.PoolManager;
import com.torrelio.youtu.PoolManager.PoolManagerInterface;
import com.torrelio.youtu.data.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResultDispatcher implements PoolManagerInterface {
    private LinkedBlockingQueue<Item> m_DBResult;
    private LinkedBlockingQueue<Item> m_NodeResult;
    private PoolManager m_itemPools;
    private ThreadPoolExecutor m_threadExecutor;
    private final static ResultDispatcher m_instance = new ResultDispatcher();
    public static ResultDispatcher getInstance(){
        return m_instance;
    }
    public void start() {
        // The pool receives this dispatcher as its PoolManagerInterface, whose createInstance
        // returns fresh Items.
        m_itemPools = new PoolManager(this,50,10);
        m_DBResult = new LinkedBlockingQueue<>();
        m_NodeResult = new LinkedBlockingQueue<>();
        // Exactly two threads for the two consumers, which never return on their own, so both
        // threads stay occupied until stop.
        m_threadExecutor = new ThreadPoolExecutor(2,2,30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                runnable -> new Thread(runnable));
        ResultConsumer dBResultConsumer = new ResultConsumer(m_DBResult);
        m_threadExecutor.execute(dBResultConsumer);
        ResultConsumer nodeResultConsumer = new ResultConsumer(m_NodeResult);
        m_threadExecutor.execute(nodeResultConsumer);
    }

    public void stop(){
        if(m_threadExecutor != null){
            // shutdownNow interrupts the consumers blocked in take, ending their loops through the
            // outer catch; items still queued are never delivered.
            m_threadExecutor.shutdownNow();
        }
        if(m_itemPools != null){
            m_itemPools.releasePool();
        }
    }

    @Override
    public Object createInstance(){
        return new Item();
    }

    private void addItem(ResultInterface resultInterface,ResultBase result,ConnectionBase connectionBase,boolean isDb){
        Item item = (Item)m_itemPools.getPoolItem();
        item.m_callback = resultInterface;
        item.m_result = result;
        item.m_connection = connectionBase;
        if(isDb){
            // These queues are unbounded, so offer does not fail for capacity and producers never
            // block.
            m_DBResult.offer(item);
        }else{
            m_NodeResult.offer(item);
        }
    }

    public void addDBResult(ResultInterface callback,ResultBase result,ConnectionBase connection){
        addItem(callback,result,connection,true);
    }
    public void addNodeResult(ResultInterface callback,ResultBase result,ConnectionBase connection){
        addItem(callback,result,connection,false);
    }

    private static class Item{
        ResultInterface m_callback;
        ResultBase m_result;
        ConnectionBase m_connection;
    }

    private class ResultConsumer implements Runnable{
        private LinkedBlockingQueue<Item> m_results;
        public ResultConsumer(LinkedBlockingQueue<Item> results)
        {
            m_results = results;
        }
        @Override
        public void run() {
            LogUtils.eLog(getClass().getName(),"[Thread] START "+" thread id:" + Thread.currentThread().getId());
            try{
                while (true){
                    Item item = m_results.take();
                    if(item!=null){
                        LogUtils.dLog(getClass().getName(),"object:" + item.m_callback.getClass().getName());
                        // An exception from a callback is caught here, so later results of that
                        // kind are still handled and the item still goes back to the pool.
                        try {
                            item.m_callback.onResult(item.m_result,item.m_connection);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        m_itemPools.releasePoolItem(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.eLog(getClass().getName(),"[Thread] END "+" thread id:" + Thread.currentThread().getId());
            }
        }
    }
}
