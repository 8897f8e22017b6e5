package com.torrelio.youtu.PoolManager;

import java.util.ArrayDeque;

/**
 * A free list of reusable items made by the factory. At most maxFree released items are kept;
 * get makes a new one when the list is empty.
 */
public class PoolManager {
    private final PoolManagerInterface m_factory;
    private final int m_maxFree;
    private final ArrayDeque<Object> m_free = new ArrayDeque<>();

    public PoolManager(PoolManagerInterface factory, int maxFree, int initCount) {
        m_factory = factory;
        m_maxFree = maxFree;
        // Null items from the factory are skipped.
        for (int i = 0; i < initCount; i++) {
            Object item = factory.createInstance();
            if (item != null) {
                m_free.push(item);
            }
        }
    }

    /**
     * Never fails on an empty list; a fresh item is made instead.
     */
    public synchronized Object getPoolItem() {
        Object item = m_free.poll();
        return item != null ? item : m_factory.createInstance();
    }

    public synchronized void releasePoolItem(Object item) {
        // Items beyond maxFree are dropped. A maxFree of 0 or less keeps none.
        if (item == null || m_free.size() >= m_maxFree) {
            return;
        }
        // The identity check stops a double release from storing the same item twice.
        for (Object free : m_free) {
            if (free == item) {
                return;
            }
        }
        m_free.push(item);
    }

    public synchronized void releasePool() {
        m_free.clear();
    }
}
