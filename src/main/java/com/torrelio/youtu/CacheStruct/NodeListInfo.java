/*
 * Keeps the node areas, parsed by Gson and sorted by area_sort. They are loaded from the cached
 * node list or, when that cache is empty, from Utils.getNodeList. calcAreaDelay combines the
 * per-node delays from NodeDynamicData with the node-to-node delays from NodeBettweenData into one
 * best delay per area code, which getAreaDelay returns. Both the list and the delay map are built
 * aside and published by one volatile write, so a reader sees either the old whole or the new
 * whole.
 */
package com.torrelio.youtu.CacheStruct;

import android.text.TextUtils;

import com.torrelio.youtu.App;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The node list by area: the cached NODE_LIST, else the bundled list. Readers get a list that is
 * never changed; a new list replaces it whole.
 */
public class NodeListInfo {
    private static NodeListInfo m_instance;
    private volatile List<Nodes> m_nodes;
    private volatile Map<String, Integer> m_areaDelay = new HashMap<>();

    private NodeListInfo() {
        String json = LocalDataManager.getInstance().getString(LocalDataManager.CacheKey.NODE_LIST);
        if (TextUtils.isEmpty(json)) {
            json = Utils.getNodeList(App.getAppContext());
        }
        init(json);
    }

    public static synchronized NodeListInfo getInstance() {
        if (m_instance == null) {
            m_instance = new NodeListInfo();
        }
        return m_instance;
    }

    public void init(String json) {
        Nodes[] nodes = GsonUtil.getInstance().json2Bean(json, Nodes[].class);
        // A list that does not parse leaves the current one in place; on the first load m_nodes
        // then stays null, which getNodesWithArea and calcAreaDelay allow for.
        if (nodes == null) {
            LogUtils.eLog(getClass().getName(), "[init] bad node list");
            return;
        }
        List<Nodes> list = new ArrayList<>(Arrays.asList(nodes));
        Collections.sort(list, (a, b) -> Integer.compare(a.getArea_sort(), b.getArea_sort()));
        m_nodes = Collections.unmodifiableList(list);
    }

    public List<Nodes> getNodesList() {
        return m_nodes;
    }

    public Nodes getNodesWithArea(String areaCode) {
        if (m_nodes != null) {
            for (Nodes nodes : m_nodes) {
                if (nodes.getArea_code().equals(areaCode)) {
                    return nodes;
                }
            }
        }
        return null;
    }

    /**
     * The best delay of each area. Direct users measured every area themselves; the others (cn)
     * measured only cn nodes, so an area costs a cn node's delay plus that node's delay to it.
     */
    public void calcAreaDelay(boolean direct) {
        // Read once into a local so that a concurrent init cannot change the list mid-loop.
        List<Nodes> list = m_nodes;
        if (list == null) {
            return;
        }
        NodeDynamicData dynamic = NodeDynamicData.getInstance();
        Nodes cn = getNodesWithArea("cn");
        Map<String, Integer> areaDelay = new HashMap<>();
        for (Nodes area : list) {
            int best = -1;
            for (Nodes.NodeBean node : area.getList()) {
                if (direct) {
                    best = min(best, dynamic.getNodeDelay(Integer.parseInt(node.getId().trim())));
                } else if (cn != null) {
                    for (Nodes.NodeBean c : cn.getList()) {
                        int first = dynamic.getNodeDelay(Integer.parseInt(c.getId().trim()));
                        // Inside the cn area the cn node's own delay is the whole cost; an unknown
                        // pair gives -1 and is skipped. E.g. a first delay of 40 ms and a second
                        // of 25 ms give 65 ms.
                        int second = area == cn ? 0 : NodeBettweenData.getInstance().getDelay(c.getId(), node.getId());
                        if (first > 0 && second >= 0) {
                            best = min(best, first + second);
                        }
                    }
                }
            }
            // The value stays -1 when no node gave a positive delay.
            areaDelay.put(area.getArea_code(), best);
        }
        m_areaDelay = areaDelay;
    }

    private static int min(int best, int delay) {
        // Non-positive delays count as unmeasured and are ignored, and -1 as best means none yet.
        // E.g. min(-1, 80) is 80, min(80, 50) is 50, and min(50, 0) stays 50.
        return delay <= 0 ? best : (best < 0 ? delay : Math.min(best, delay));
    }

    /**
     * -1 when nothing is known for the area.
     */
    public int getAreaDelay(String areaCode) {
        Integer delay = m_areaDelay.get(areaCode);
        return delay == null ? -1 : delay;
    }
}
