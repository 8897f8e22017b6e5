package com.torrelio.youtu.DBControlor;

import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UrgencyDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the backend nodes: every node of every area (never 127.0.0.1) and the emergency nodes,
 * in list order, up to the two connections kept. A node that failed waits 10 s before it is
 * tried again; while a pick is in flight (at most 20 s) no other pick is made.
 */
public abstract class DBNodeSelect {
    private final Map<String, Long> m_failTime = new HashMap<>();
    private final Map<String, Long> m_inFlight = new HashMap<>();

    private static String key(Nodes.NodeBean node) {
        return node.getIp() + ":" + node.getPort();
    }

    protected void selectNode() {
        List<Nodes.NodeBean> picked = new ArrayList<>();
        // Only the choice is made under the lock. onSelectNode runs after it, so a slow connect
        // never blocks onNodeOptResult.
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Long since : m_inFlight.values()) {
                // Any pick younger than 20 s blocks a new one. Older picks are dropped without
                // being marked failed.
                if (now - since < 20 * 1000) {
                    return;
                }
            }
            m_inFlight.clear();
            List<Nodes.NodeBean> candidates = new ArrayList<>();
            List<Nodes> areas = NodeListInfo.getInstance().getNodesList();
            if (areas != null) {
                for (Nodes nodes : areas) {
                    candidates.addAll(nodes.getList());
                }
            }
            candidates.addAll(UrgencyDomain.getNodes());
            for (Nodes.NodeBean node : candidates) {
                Long failed = m_failTime.get(key(node));
                // Taken in list order: areas by area_sort, then emergency nodes. Emergency nodes
                // are reached only when fewer than two earlier nodes qualify. Two entries with the
                // same ip:port can both be picked.
                if (picked.size() < 2 && !node.getIp().equals("127.0.0.1") && (failed == null || now - failed >= 10 * 1000)) {
                    m_inFlight.put(key(node), now);
                    picked.add(node);
                }
            }
        }
        for (Nodes.NodeBean node : picked) {
            onSelectNode(node);
        }
    }

    /**
     * Each picked node is expected to report here. ok clears its failure; a failure starts its 10
     * s wait.
     */
    protected synchronized void onNodeOptResult(Nodes.NodeBean node, boolean ok) {
        m_inFlight.remove(key(node));
        if (ok) {
            m_failTime.remove(key(node));
        } else {
            m_failTime.put(key(node), System.currentTimeMillis());
        }
    }

    protected abstract void onSelectNode(Nodes.NodeBean node);
}
