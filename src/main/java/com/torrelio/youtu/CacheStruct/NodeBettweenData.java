package com.torrelio.youtu.CacheStruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delays between nodes (src node id to dst node id, ms) as user_get_node_data returns them.
 */
public class NodeBettweenData {
    private static final NodeBettweenData m_instance = new NodeBettweenData();
    /**
     * Replaced whole by init and never changed in place, so readers take no lock.
     */
    private volatile Map<String, Integer> m_delays = new HashMap<>();

    public static class _node_data {
        private String src;
        private String dst;
        private int delay;
    }

    public static NodeBettweenData getInstance() {
        return m_instance;
    }

    public void init(List<_node_data> list) {
        Map<String, Integer> delays = new HashMap<>();
        for (_node_data d : list) {
            // The key is "src:dst", for example "3:7", and ids are used untrimmed. A repeated pair
            // keeps the last delay.
            delays.put(d.src + ":" + d.dst, d.delay);
        }
        m_delays = delays;
    }

    /**
     * -1 when the pair is unknown.
     */
    public int getDelay(String src, String dst) {
        Integer delay = m_delays.get(src + ":" + dst);
        return delay == null ? -1 : delay;
    }
}
