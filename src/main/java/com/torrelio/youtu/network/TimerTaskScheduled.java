/*
 * Shared scheduler backed by a pool of five threads, used by the self-rescheduling tasks in this
 * package. After shutdownNow, every later add is ignored and addTaskWithOnlyOne returns null,
 * which ends the chains of tasks that reschedule themselves.
 */
package com.torrelio.youtu.network;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerTaskScheduled {
    static private TimerTaskScheduled instance = new TimerTaskScheduled();
    static public TimerTaskScheduled getInstance(){
        return instance;
    }
    private ScheduledExecutorService service;
    private AtomicBoolean bStop;
    public TimerTaskScheduled(){
        service = Executors.newScheduledThreadPool(5);
        bStop = new AtomicBoolean(false);
    }

    /**
     * Fixed delay is measured from the end of one execution to the start of the next.
     */
    public void addTask(Runnable task,int initialDelay,int delay,TimeUnit delayUnit){
        if(!bStop.get())
            service.scheduleWithFixedDelay(task, initialDelay, delay, delayUnit);
    }
    public ScheduledFuture<?> addTaskWithOnlyOne(Runnable task, int initialDelay, TimeUnit delayUnit){
        if(!bStop.get())
            return service.schedule(task, initialDelay, delayUnit);
        else
            return null;
    }
    public void shutdownNow(){
        // compareAndSet makes the shutdown happen once, even if it is called from several threads.
        if(bStop.compareAndSet(false,true))
            service.shutdownNow();
    }
}
