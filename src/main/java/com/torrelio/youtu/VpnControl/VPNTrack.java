package com.torrelio.youtu.VpnControl;

import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo.Nodes;

/**
 * Tracks the running VPN session: its node and since when. stop() ends it and prints the scores
 * of the connections TcpStreamAnalysis still holds; it does nothing while no session runs.
 */
public class VPNTrack {
    private static final VPNTrack m_instance = new VPNTrack();
    private Nodes.NodeBean m_Node;
    private long m_StartTime;

    public static VPNTrack getInstance() {
        return m_instance;
    }

    /**
     * A second start overwrites the node and start time without a stop log or a release.
     */
    public synchronized void start(Nodes.NodeBean node) {
        m_Node = node;
        m_StartTime = System.currentTimeMillis();
        LogUtils.dLog(getClass().getName(), "[start] node:" + node.getName() + " ip:" + node.getIp());
    }

    public synchronized void stop() {
        // Only the first stop after a start logs and releases; repeated stops return here.
        if (m_Node == null) {
            return;
        }
        LogUtils.dLog(getClass().getName(), "[stop] node:" + m_Node.getName() + " time:" + (System.currentTimeMillis() - m_StartTime) + "ms");
        m_Node = null;
        TcpStreamAnalysis.getInstance().release();
    }
}
