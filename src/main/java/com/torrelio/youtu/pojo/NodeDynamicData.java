/*
 * Keeps one Entry per node id in a concurrent map. The setters create an entry on first use
 * through entry, while the getters never create one. For an unknown id, the getters answer -2 for
 * the delay and 0 for the time and the load. restore replaces the whole map with the one Gson
 * reads from the JSON.
 */
package com.torrelio.youtu.pojo;

import com.torrelio.youtu.data.GsonUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the client measured per node id: delay (-2 never tested, -1 failed), when, and the load
 * the backend reported. Saved as JSON under NODE_DYNAMIC_DATA.
 */
public class NodeDynamicData {
    private static final NodeDynamicData m_instance = new NodeDynamicData();
    private final ConcurrentHashMap<Integer, Entry> nodes = new ConcurrentHashMap<>();

    private static class Entry {
        /**
         * New entries start as never tested, even when only the load or the ping flag is being
         * set.
         */
        int delay = -2;
        long time;
        boolean pingOk;
        int load;
    }

    public static NodeDynamicData getInstance() {
        return m_instance;
    }

    private Entry entry(int nodeId) {
        Entry e = new Entry();
        // putIfAbsent makes two threads that reach a new id at the same time share one Entry.
        Entry old = nodes.putIfAbsent(nodeId, e);
        return old == null ? e : old;
    }

    public void restore(String json) {
        NodeDynamicData saved = GsonUtil.getInstance().json2Bean(json, NodeDynamicData.class);
        // JSON that parses to null leaves the current map as it was.
        if (saved != null) {
            nodes.clear();
            nodes.putAll(saved.nodes);
        }
    }

    public void setNodeDelay(int nodeId, int delay, long time) {
        Entry e = entry(nodeId);
        e.delay = delay;
        e.time = time;
    }

    public void setPingDelayFlag(int nodeId, boolean ok) {
        entry(nodeId).pingOk = ok;
    }

    public void setNodeLoad(int nodeId, int load) {
        entry(nodeId).load = load;
    }

    public int getNodeDelay(int nodeId) {
        Entry e = nodes.get(nodeId);
        return e == null ? -2 : e.delay;
    }

    public long getNodeDelayUpdateTime(int nodeId) {
        Entry e = nodes.get(nodeId);
        return e == null ? 0 : e.time;
    }

    public int getNodeLoad(int nodeId) {
        Entry e = nodes.get(nodeId);
        return e == null ? 0 : e.load;
    }
}
