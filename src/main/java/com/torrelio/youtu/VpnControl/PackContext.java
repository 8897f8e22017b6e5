package com.torrelio.youtu.VpnControl;

/**
 * One timed TCP segment: when it was last sent and when its ACK came back (0 until then).
 */
class PackContext {
    long mSeqNumber;
    private long mSendTime;
    private long mReviceTime;

    void onSending(long seqNumber) {
        mSeqNumber = seqNumber;
        mSendTime = System.currentTimeMillis();
        // Clears the receive time, so a resent segment only counts the ACK that arrives after this
        // send.
        mReviceTime = 0;
    }

    void onReviced() {
        mReviceTime = System.currentTimeMillis();
    }

    long getSendTime() {
        return mSendTime;
    }

    long getReviceTime() {
        return mReviceTime;
    }
}
