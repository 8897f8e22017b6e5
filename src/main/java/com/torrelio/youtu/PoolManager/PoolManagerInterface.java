/*
 * Factory that PoolManager calls to create items, both up front and when its free list is empty.
 */
package com.torrelio.youtu.PoolManager;

public interface PoolManagerInterface {
    Object createInstance();
}
