/*
 * Collects statistics for one TCP connection and turns them into a score out of 30 when the
 * connection closes. onStartConnect stamps each SYN and onFinishConnect stamps the first completed
 * handshake. onSendingData and onRevicedData then count bytes, packets, retransmissions and
 * duplicates, and time up to ten outgoing segments in the shared mPackContextList. onCloseTcp runs
 * printInfo and calcTcpData, which turn those samples and counters into connect, transport,
 * retransmission and jitter scores and log them. onFinishConnect, onSendingData and onRevicedData
 * are synchronized on the instance; the scoring path is not.
 */
package com.torrelio.youtu.VpnControl;

import com.torrelio.youtu.NativeProtocol.IPProtocolV4;
import com.torrelio.youtu.NativeProtocol.TcpProtocol;
import com.torrelio.youtu.data.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *@description 本类的作用是处理一条tcp的连接请求。 从SYN到FIN过程当中传送的所有包，包括正常传送、包的重传、重复接收，经过这个类的处理后，返回重传率或重复接收率，并在关闭时输出统计与得分
 *
 */
public class TcpContext {
    //统计接收的参数
    protected long mConnectedTime = 0;
    /**
     * mDown adds up the IP total size of every received packet, and mRevicedPackage counts every
     * received packet, duplicates included.
     */
    protected long mDown = 0;
    protected int mRevicedPackage = 0;
    /**
     * Highest ACK and sequence numbers seen so far in received packets; a received ACK or segment
     * that does not go above them is counted in mDuplicateCount.
     */
    protected long mRevLastAck;
    protected long mRevLastSeq;
    protected int mDuplicateCount = 0;
    public TcpContext(String tag){
        initStatistics();
        mTag=tag;
        // Random id from 0 to 999999 that tags this connection's log lines; nothing here prevents
        // two connections from getting the same id.
        mId=(int)(Math.random()*1000000)%1000000;
        mRevLastAck=mRevLastSeq=0;
    }
    protected void initStatistics(){
        //统计接收参数
        mPackContextList.clear();
        // Index of the first sample not yet acknowledged; onRevicedData resumes its scan from
        // here.
        mRevicedPackIndex=0;

        // Starting at zero lets the first outgoing segment with a nonzero sequence count as new
        // data rather than as a retransmission.
        mSendLastSeqNumber=0;
    }
    //--------------------评分函数---------------------------

    protected String mTag;
    protected int mId;
    /**
     * @description: 根据重传情况获取得分
     */
    protected int getRetransmissionFraction() {
        int nFraction;
        // Above 50 sent packets the ratio is scored, otherwise the raw count is scored (exactly 50
        // uses the count). For example, 1 retransmission in 60 packets is about 0.0167 and scores
        // 8, while 3 retransmissions in 20 packets score 4.
        if (mSendedPackage > 50) {
            double badPackRate = (double) mRetransmissionCount / mSendedPackage;
            if (badPackRate < 0.01) {
                nFraction = 10;
            } else if (badPackRate < 0.02) {
                nFraction = 8;
            } else if (badPackRate < 0.03) {
                nFraction = 6;
            } else if (badPackRate < 0.05) {
                nFraction = 4;
            } else {
                nFraction = 2;
            }
        } else {
            if (mRetransmissionCount == 0) {
                nFraction = 10;
            } else if (mRetransmissionCount == 1) {
                nFraction = 8;
            } else if (mRetransmissionCount == 2) {
                nFraction = 6;
            } else if (mRetransmissionCount < 5) {
                nFraction = 4;
            } else {
                nFraction = 2;
            }
        }
        return nFraction;
    }
    /**
     * @description: 连接时间得分
     */
    protected int getConnectTimeFraction(long timeDiff){
        int nFraction;
        // A connection whose handshake never completed scores 0 for connecting.
        if (mConnectedTime == 0){
            nFraction = 0;
        }else{
            // Thresholds are milliseconds from the last SYN to the first completed handshake; for
            // example, 150 ms scores 4 and 1200 ms scores 1.
            if(timeDiff < 100){
                nFraction = 5;
            }else if(timeDiff < 200){
                nFraction = 4;
            }else if(timeDiff < 500){
                nFraction = 3;
            }else if(timeDiff < 1000){
                nFraction = 2;
            }else{
                nFraction = 1;
            }
        }
        return nFraction;
    }
    /**
     * Maps the smoothed jitter from calcTcpData, in ms, to a score of 1 to 5; for example, 30 ms
     * scores 4.
     */
    protected int getJitterTimeFraction(double timeDiff){
        int nFraction;
        if (timeDiff < 10){
            nFraction = 5;
        }else if(timeDiff < 50){
            nFraction = 4;
        }else if(timeDiff < 100){
            nFraction = 3;
        }else if(timeDiff < 500){
            nFraction = 2;
        }else{
            nFraction = 1;
        }
        return nFraction;
    }
    /**
     * Maps the average sample round trip in ms to a score of 2 to 10; for example, 300 ms scores
     * 6.
     */
    protected int getTransportTimeFraction(long timeDiff){
        return timeDiff < 100 ? 10 : timeDiff < 200 ? 8 : timeDiff < 500 ? 6 : timeDiff < 1000 ? 4 : 2;
    }

    protected long mLastAckNumber;
    protected long mLastSeqNumber;
    /**
     * onStartConnect adds one for each SYN, and TcpStreamAnalysis blocks the destination once the
     * count goes above 3.
     */
    int mConnectCount=0;//连接次数
    /**
     * @description: 第一次成功建立连接
     */
    public synchronized int onFinishConnect(boolean isServer, IPProtocolV4 ip, TcpProtocol protocol) {
        // Only the first completed handshake is recorded; later calls just return the same elapsed
        // time.
        if(mConnectedTime== 0){
            mConnectedTime= System.currentTimeMillis();
            if (!isServer){
                mLastAckNumber= protocol.getAckNumberU();
                mLastSeqNumber= protocol.getSeqNumberU();
            }else{
                LogUtils.dLog("TcpStreamAnalysis","[onFinishConnect] 2 connect success!  Id:"+mId);
            }
        }
        // Milliseconds from the most recent SYN to the first completed handshake.
        return (int)(mConnectedTime - mSynTime);
    }
    /**
     * @description: 请求建立连接
     * 着重考察是否经过多次尝试才成功
     */
    public int onStartConnect() {
        // A retried SYN overwrites the start time, so connect time is measured from the last
        // attempt.
        mSynTime= System.currentTimeMillis();
        mConnectCount++;
        return mConnectCount;
    }
    //-----------评分函数 end-----------------------------
    //统计发送参数
    protected long mUp = 0;
    protected int mSendedPackage = 0;
    protected long mSynTime = 0;
    /**
     * @description: 关闭当次tcp连接，输出这次连接的统计与得分
     */
    public void onCloseTcp(){
        printInfo();
    }
    private void printInfo() {
        // mConnectedTime stays 0 when no handshake completed, so only the time since the last SYN
        // is logged and no score is computed.
        if (mConnectedTime == 0){
            LogUtils.eLog("TcpStreamAnalysis","[printInfo]: Connect fail! time:"+(System.currentTimeMillis()-mSynTime)+"   Id:"+mId);
        }else{
            calcTcpData();
        }
    }
    /**
     * Only the first ten new outgoing sequence numbers are sampled for round-trip timing.
     */
    private static final int MAX_PACKAGE = 10;
    protected ArrayList<PackContext> mPackContextList = new ArrayList<>();
    protected int mRevicedPackIndex;
    protected void calcTcpData(){
        Iterator<PackContext> iterator = mPackContextList.iterator();
        long totalTime = 0;
        double jitter = 0;
        long lastRev = 0;
        DecimalFormat format = new DecimalFormat("#.00");
        while(iterator.hasNext()){
            PackContext context = iterator.next();
            // Samples that were never acknowledged are removed, so they count in neither the
            // average nor the jitter.
            if (context.getReviceTime() == 0){
                iterator.remove();
                continue;
            }
            // Round trip of this sample: the time the ACK arrived minus the time the segment was
            // sent.
            long time = context.getReviceTime() - context.getSendTime();
            if (lastRev != 0){
                // Each step moves the estimate 1/16 of the way toward half the gap between two ACK
                // arrivals. For example, with jitter at 0 and a 40 ms gap, the target is 20 and
                // jitter becomes 1.25.
                jitter = jitter + (Math.abs(context.getReviceTime() - lastRev)/2 - jitter)/16; //平滑的抖动估计,每次修正1/16
            }
            lastRev = context.getReviceTime();
            totalTime += time;
        }
        // The four scores add up to at most 30: connect 5, transport 10, retransmission 10 and
        // jitter 5.
        int nConnectFraction = 0;
        if (mConnectedTime != 0){
            nConnectFraction = getConnectTimeFraction(mConnectedTime - mSynTime);
        }
        int nJitterFraction = 0;
        int nTransportFraction = 0;
        int nBadPackFraction = 0;
        // With no acknowledged samples left, the transport, retransmission and jitter scores stay
        // 0.
        if(mPackContextList.size() > 0){
            nJitterFraction = getJitterTimeFraction(jitter);
            nTransportFraction = getTransportTimeFraction(totalTime/mPackContextList.size());
            nBadPackFraction = getRetransmissionFraction();
            LogUtils.dLog("TcpStreamAnalysis","[calcTcpData]: [测试包数]:"+mPackContextList.size()+"/个"+" [接受包平均时间]:"+totalTime/mPackContextList.size()+"/ms"
                    +" [连接时间]"+(mConnectedTime-mSynTime)+"/ms"+" [抖动]:"+format.format(jitter)+"/ms"+" [上传]:"+mUp+"/Byte"+" [下载]:"+mDown+"/Byte"
                    +" [发送包数]:"+mSendedPackage+"/个"+" [接受包数:]:"+mRevicedPackage+"/个"+" [重传个数]:"+mRetransmissionCount+"/个" +" [重传率]:"+format.format((double)mRetransmissionCount/mSendedPackage * 100)+"%"+"[重复接收率]:"+format.format((double)mDuplicateCount/mRevicedPackage * 100)+"%"
                               +"  [连接Id]:"+mId
);
        }else{
            LogUtils.dLog("TcpStreamAnalysis","[calcTcpData]: [测试包数]:"+mPackContextList.size()+"/个"+" [接受包平均时间]:"+0+"/ms"
                    +" [连接时间]"+(mConnectedTime-mSynTime)+"/ms"+" [抖动]:"+0+"/ms"+" [上传]:"+mUp+"/Byte"+" [下载]:"+mDown+"/Byte"
                    +" [发送包数]:"+mSendedPackage+"/个"+" [接受包数:]:"+mRevicedPackage+"/个"+" [重传个数]:"+mRetransmissionCount+"/个" +" [重传率]:"+format.format((double)mRetransmissionCount/mSendedPackage * 100)+"%"
                    +"  [连接Id]:"+mId
            );
        }
        // A connection that completed but carried no data (nothing sent, or one packet sent and
        // nothing received) is logged with a score of -1 instead of a sum.
        if (nConnectFraction != 0 && (mSendedPackage == 0 || (mSendedPackage == 1 && mRevicedPackage == 0))){
            LogUtils.dLog("TcpStreamAnalysis","[calcTcpData]: "+" 无任何传输数据"+" [连接]:"+nConnectFraction+"[最后得分(总分30分)]:"+(-1));
        }else{
            LogUtils.dLog("TcpStreamAnalysis","[calcTcpData]: "+" 各项得分"+" [连接]:"+nConnectFraction +"[传输]:"+nTransportFraction +"[重传率]:"+nBadPackFraction +"[抖动]:"+nJitterFraction
                    +"   [最后得分(总分30分)]:"+(nConnectFraction+nTransportFraction+nBadPackFraction+nJitterFraction));
        }
    }
    //----------下载时统计的数据-------------
    public synchronized double onRevicedData(IPProtocolV4 ip, TcpProtocol protocol){
        double badPackRate = 0;
        long ackNumberU = protocol.getAckNumberU();
        long seqNumberU = protocol.getSeqNumberU();
        mDown += ip.getTotalSize();
        mRevicedPackage++;
        // 0x10 is the TCP ACK flag; only packets that carry it are checked for duplicates.
        if(( protocol.getFlag() & 0x10) != 0){
            // Derived from the IP total length minus the IP and TCP headers; zero marks a pure ACK
            // with no payload.
            int length = (ip.getTotalSize()-ip.getHeaderSize()-protocol.getHeaderLen())*4;
            if(length == 0){//ack数据包
                if(mRevLastAck < ackNumberU){
                    mRevLastAck = ackNumberU;
                }else{
                    mDuplicateCount++;
                }
            }else{//普通数据包
                if( mRevLastSeq < seqNumberU){
                    mRevLastSeq = seqNumberU;
                }else{
                    mDuplicateCount++;
                }
            }
        }
        if (protocol.getWindow() < 100) {//窗口过小,有可能是接收端已经很拥挤需要限制发送端的流速
            LogUtils.dLog("TcpStreamAnalysis","[onRevicedData]: 窗口大小为:"+protocol.getWindow()+"  Id:"+mId
            );
        }
        // Duplicate rate in percent, reported only past 50 received packets with more than 5
        // duplicates; for example, 10 duplicates in 100 packets returns 10.0.
        if (mRevicedPackage>50 && mDuplicateCount > 5){//该连接有50个以上的包时才统计
            badPackRate = ((double)mDuplicateCount/mRevicedPackage) * 100;
        }
        // Samples were added in rising sequence order, so one ACK number can mark every pending
        // sample below it; an ACK equal to a sample's sequence still asks for that segment. The
        // scan stops at the first sample not below the ACK, and mRevicedPackIndex keeps where the
        // next scan begins.
        if (mRevicedPackIndex<MAX_PACKAGE) {
            // For example, with samples at sequences 100, 200 and 300, an ACK of 250 marks the
            // first two and leaves the index at 2.
            int index=mRevicedPackIndex;
            while(index<MAX_PACKAGE && index < mPackContextList.size() ){
                if(mPackContextList.get(index).mSeqNumber == ackNumberU){
                    break;
                }else if( mPackContextList.get(index).mSeqNumber < ackNumberU){
                    mPackContextList.get(index).onReviced();
                    mRevicedPackIndex=++index;
                }else{
                    break;
                }
            }
            // Once the tenth sample is acknowledged, the index is pushed past MAX_PACKAGE so the
            // outer check skips every later scan.
            if(mRevicedPackIndex == MAX_PACKAGE) mRevicedPackIndex++;
        }
        return badPackRate;
    }
    //--------------重传数据统计--------------------
    protected long mSendLastSeqNumber;
    protected int mRetransmissionCount;//超时重传包的次数
    public synchronized double onSendingData(IPProtocolV4 ip, TcpProtocol protocol){
        double badPackRate = 0;
        long seqNumberU = protocol.getSeqNumberU();
        mUp += ip.getTotalSize();
        // A sequence above the last sampled one is treated as new data; anything else counts as a
        // retransmission.
        if(seqNumberU > mSendLastSeqNumber){
                mLastSeqNumber = seqNumberU;
                if (mPackContextList.size() < MAX_PACKAGE) {
                    PackContext packContext=new PackContext();
                    packContext.onSending(seqNumberU);
                    mPackContextList.add(packContext);
                    mSendLastSeqNumber = seqNumberU;
                }
        } else{
                //出现超时重传的现象
                int index=0;
                // A linear search calls onSending again on the matching sample, if there is one; a
                // resend of an unsampled segment is still counted.
                while(index<mPackContextList.size()) {
                    if(mPackContextList.get(index).mSeqNumber==seqNumberU){
                        mPackContextList.get(index).onSending(seqNumberU);
                        break;
                    }else{
                        index++;
                    }
                }
                mRetransmissionCount++;
            }
        mSendedPackage++;
        // Retransmission rate in percent once there are more than 5 retransmissions; for example,
        // 6 in 120 sends returns 5.0.
        if (mRetransmissionCount > 5){
            badPackRate = ((double)mRetransmissionCount/mSendedPackage) * 100;
        }
        return badPackRate;
    }


}
