package com.torrelio.youtu.pojo;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Popups waiting for the main screen. The two kinds exclude each other, so only the latest one
 * is kept.
 */
public class PopupWindowQueue {
    public enum PopupType { NO_INTERNET, HAS_INTERNET }

    private static final PopupWindowQueue m_instance = new PopupWindowQueue();
    /**
     * set() overwrites, so a later popup replaces one still waiting.
     */
    private final AtomicReference<PopupType> m_pending = new AtomicReference<>();

    public static PopupWindowQueue getInstance() {
        return m_instance;
    }

    public void addNoInternetPopupWindows() {
        m_pending.set(PopupType.NO_INTERNET);
    }

    public void addHasInternetPopupWindows() {
        m_pending.set(PopupType.HAS_INTERNET);
    }

    /**
     * Takes the waiting popup, or null when there is none.
     */
    public PopupType poll() {
        // getAndSet takes and clears in one step, so each popup is handed out at most once, even
        // when two threads poll.
        return m_pending.getAndSet(null);
    }

    public void release() {
        // Drops a waiting popup without showing it.
        m_pending.set(null);
    }
}
