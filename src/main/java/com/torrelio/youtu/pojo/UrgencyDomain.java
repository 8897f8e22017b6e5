/*
 * On each scheduled run, while no backend connection bean is selected, resolves the host named in
 * resource_temp_name and publishes one NodeBean per resolved address. getNodes returns the latest
 * published list, and release empties it.
 */
package com.torrelio.youtu.pojo;

import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.R;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.data.ResourceUtil;
import com.torrelio.youtu.network.TimerTaskScheduled;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The emergency way to the backend: every 30 s without a backend connection, the addresses of
 * the emergency domain (resource_temp_name, "host:port") are offered to node selection.
 */
public class UrgencyDomain implements Runnable {
    /**
     * The list is replaced as a whole and never changed in place, so volatile lets readers on
     * other threads see a complete list.
     */
    private static volatile List<Nodes.NodeBean> m_nodes = Collections.emptyList();

    public static void go() {
        TimerTaskScheduled.getInstance().addTask(new UrgencyDomain(), 30, 30, TimeUnit.SECONDS);
    }

    public static void release() {
        m_nodes = Collections.emptyList();
    }

    public static List<Nodes.NodeBean> getNodes() {
        return m_nodes;
    }

    @Override
    public void run() {
        // When a bean is selected, the previous list is kept as it is.
        if (DBConnectionControlor.getInstance().getCurrentSelectedBean() != null) {
            return;
        }
        String[] domain = ResourceUtil.getStringFromResouceId(R.string.resource_temp_name).split(":");
        List<Nodes.NodeBean> nodes = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(domain[0])) {
                Nodes.NodeBean node = new Nodes.NodeBean();
                // Every address shares id "0" and the host name; only the ip differs.
                node.id = "0";
                node.name = domain[0];
                node.ip = address.getHostAddress();
                node.port = domain[1];
                nodes.add(node);
            }
        } catch (UnknownHostException e) {
            LogUtils.eLog(UrgencyDomain.class.getName(), "[run] " + e);
        }
        // Published even after a failed lookup, in which case the list is empty.
        m_nodes = nodes;
    }
}
