/*
 * Follows raw IPv4 packets in both directions and keeps one TcpContext per TCP connection. onSend
 * and onRevice pass each packet to onPackParse, which builds a key that is the same for both
 * directions and reads the TCP flags. It then routes the packet by those flags: a SYN creates or
 * reuses a context, ACK traffic updates handshake, send or receive statistics, and FIN or RST
 * closes the context and removes it from the map. When one connection sends more than three SYNs,
 * its destination goes into a block set and later SYNs to it are ignored. release closes every
 * context that is still open.
 */
package com.torrelio.youtu.VpnControl;

import com.torrelio.youtu.NativeProtocol.IPProtocolV4;
import com.torrelio.youtu.NativeProtocol.TcpProtocol;
import com.torrelio.youtu.PoolManager.PoolManager;
import com.torrelio.youtu.PoolManager.PoolManagerInterface;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.tcp.util.CommonMethods;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TcpStreamAnalysis implements PoolManagerInterface{

    /**
     * One shared instance, created when the class loads and reached through getInstance.
     */
    private static TcpStreamAnalysis mInstance = new TcpStreamAnalysis();
    public static TcpStreamAnalysis getInstance(){
        return mInstance;
    }
    protected PoolManager mPoolManager = new PoolManager(this,100,50);
    /**
     * Keyed by getKey, so both directions of one connection share a single context.
     */
    protected ConcurrentHashMap<String,TcpContext> mTcpConnections = new ConcurrentHashMap<String,TcpContext>();
    /**
     * Holds address:port strings of destinations that got too many SYNs; nothing in this class
     * removes entries.
     */
    protected CopyOnWriteArraySet mBlockSet = new CopyOnWriteArraySet<String>();
    protected String getKey(boolean isRev,IPProtocolV4 ip, TcpProtocol protocol) {
        // Received packets swap source and destination, so both directions give the same key. For
        // example, A:5000 to B:80 and the reply from B:80 to A:5000 both give A:5000:B:80.
        if (isRev) {
            return ip.getDestIp() + ":" + protocol.getDestPort() + ":"
                    + ip.getSrcIp() + ":" + protocol.getSrcPort();
        } else {
            return ip.getSrcIp() + ":" + protocol.getSrcPort() + ":"
                    + ip.getDestIp() + ":" + protocol.getDestPort();
        }
    }
    private synchronized TcpContext getTcpContext(String key) {
        return mTcpConnections.get(key);
    }
    private synchronized void putTcpContext(String key,TcpContext context) {
        mTcpConnections.put(key,context);
    }
    private synchronized void removeTcpContext(String key) {
        mTcpConnections.remove(key);
    }
    protected synchronized void onCloseTcp(String key,IPProtocolV4 ip, TcpProtocol protocol,TcpContext context){
        // A FIN or RST for a connection that is not tracked does nothing.
        if(context!=null){
            context.onCloseTcp();
            removeTcpContext(key);

            // Connections that never received a packet get their endpoints logged; if nothing was
            // sent either, the time since the last SYN is logged as well.
            if (context.mRevicedPackage == 0){
                if (context.mSendedPackage == 0){
                    LogUtils.eLog(getClass().getSimpleName(),"[onPackParse]  SrcIP:"+CommonMethods.ipIntToString(ip.getSrcIp())+"  DestIP:"+CommonMethods.ipIntToString(ip.getDestIp())+"  Flag:"+protocol.getFlag()+"    "+"建立连接时长:"+(System.currentTimeMillis() - context.mSynTime));
                }else{
                    LogUtils.eLog(getClass().getSimpleName(),"[onPackParse]  SrcIP:"+CommonMethods.ipIntToString(ip.getSrcIp())+"  DestIP:"+CommonMethods.ipIntToString(ip.getDestIp())+"  Flag:"+protocol.getFlag());
                }

            }
        }
    }
    protected void onPackParse(boolean isRev,byte[] ipData,int dataLength,String tag){
        IPProtocolV4 ip=new IPProtocolV4(ipData,0,dataLength);
        // Only IPv4 packets carrying TCP (protocol 6) are analysed; everything else is skipped.
        if(ip.getProtocolVersion()==4 && ip.getProtocol()==6 ){
            TcpProtocol protocol=new TcpProtocol(ipData,ip.getHeaderSize(),dataLength-ip.getHeaderSize());

            int flag=protocol.getFlag();
            String key=getKey(isRev,ip,protocol);
            TcpContext tcpContext =getTcpContext(key);
            // Flag bits are 0x10 ACK, 0x02 SYN, 0x04 RST and 0x01 FIN. A server's SYN+ACK enters
            // this branch but is skipped by the SYN check below.
            if ((0x10&flag)!=0 ){//ACK
                if((2&flag)==0) {//非syn
                    if ((flag & 0x05) != 0){//fin 与 rst
                        onCloseTcp(key,ip,protocol,tcpContext);
                    }else if (tcpContext == null){
                        //没有对应的连接记录,忽略
                    }else if(ip.getTotalSize() == ip.getHeaderSize()+protocol.getHeaderLen() && !isRev){//单纯的ack（完成了第一次连接）

                        // An outgoing segment with no payload beyond the headers marks the
                        // handshake as done; onFinishConnect ignores every call after the first.
                        tcpContext.onFinishConnect(isRev,ip,protocol);
                    }else if(isRev){//接收数据包
                        tcpContext.onRevicedData(ip,protocol);
                    }else {//发送数据, 不建立连接，也不拆卸连接
                        tcpContext.onSendingData(ip,protocol);
                    }
                }
            }else if(2==flag) {//syn
                //阻止反复发送SYN的地址
                if(mBlockSet.contains(ip.getDestIp()+":"+protocol.getDestPort())){
                    // Blocked destinations get no context, so their further SYNs are not tracked.
                    LogUtils.eLog(getClass().getSimpleName(),"[onPackParse] Block Host! DestIP:"+ip.getDestIp()+"  DestPort:"+protocol.getDestPort());
                    return;
                }
                // A retried SYN on the same key reuses its context, so the attempt count keeps
                // adding up.
                if (tcpContext == null) {//添加进管理里面去
                    tcpContext=new TcpContext(tag);
                    putTcpContext(key, tcpContext);
                }
                int connectCount = tcpContext.onStartConnect();
                // The fourth SYN on one connection blocks its destination and drops the context
                // without scoring it.
                if (connectCount > 3) {
                    mBlockSet.add(ip.getDestIp()+":"+protocol.getDestPort());
                    removeTcpContext(key);
                    LogUtils.eLog(getClass().getSimpleName(),"[onPackParse] Connect fail?  Send too many time SYN Package! DestIP:"+ip.getDestIp()+"  DestPort:"+protocol.getDestPort());
                }
            } else if ( (flag&0x01) != 0 || (flag&0x04) != 0){//fin 与Rst 均表示关闭连接
                // A FIN or RST without ACK also closes the connection.
                onCloseTcp(key,ip,protocol,tcpContext);
            }
        }
    }
    public void onRevice(byte[] data, int dataLength,String tag) {
        // Null or empty buffers are ignored.
        if(data!=null && dataLength>0) {
            onPackParse(true, data, dataLength,tag);
        }
    }
    public void onSend(byte[] data,int dataLength,String tag){
        if(data!=null && dataLength>0) {
            onPackParse(false, data, dataLength,tag);
        }
    }

    /**
     * Logs statistics for every connection still open, then clears them all.
     */
    public synchronized void release() {
        for (Map.Entry<String, TcpContext> entry :mTcpConnections.entrySet() ){
            TcpContext tcpContext = entry.getValue();
            tcpContext.onCloseTcp();
        }
        mTcpConnections.clear();
    }
    @Override
    public Object createInstance() {
        return null;
    }
}
