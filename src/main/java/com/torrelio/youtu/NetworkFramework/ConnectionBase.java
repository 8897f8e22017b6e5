package com.torrelio.youtu.NetworkFramework;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ConnectionBase {
    /**
     * Shared by every subclass and starting at 1, so no connection gets id 0.
     */
    private static final AtomicInteger s_ids = new AtomicInteger(1);
    private final int m_connectionId = s_ids.getAndIncrement();

    /** Process-unique serial of this connection. */
    public int getConnectionId() {
        return m_connectionId;
    }

    /** What the owner passed to connect. */
    public abstract Object getContext();
}
