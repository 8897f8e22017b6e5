/*
 * Puts the NodeDynamicData instance in memory and its Gson JSON on disk under NODE_DYNAMIC_DATA,
 * then flushes so the write is done before returning. init later rebuilds the object from that
 * JSON.
 */
package com.torrelio.youtu.network;

import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.pojo.NodeDynamicData;

/**
 * Saves the node measurements before the process ends.
 */
public class NodeCache {
    private static final NodeCache m_instance = new NodeCache();

    public static NodeCache getInstance() {
        return m_instance;
    }

    public void release() {
        LocalDataManager.getInstance().setData(LocalDataManager.CacheKey.NODE_DYNAMIC_DATA, NodeDynamicData.getInstance(),
                GsonUtil.getInstance().toJsonV1(NodeDynamicData.getInstance()));
        LocalDataManager.getInstance().flush();
    }
}
