/*
 * Runs a tunnel to the configured server with a native framing layer from CLibUtils. On connect it
 * sends a login packet carrying the session, target domain and port. After that, every outgoing
 * buffer is wrapped by packetVpnV1 and incoming bytes go to an unpack context. Two native handles,
 * mPacketCtx and mUnPacketCtx, are created lazily on first use and kept until onDispose releases
 * them and resets the first-read and first-write flags. The first decoded reply is taken as the
 * login answer. Later data is appended to the unpack context, and readUnpackData drains decoded
 * payloads.
 */
package com.torrelio.youtu.ss.tunnel.shadowsocks;

import android.text.TextUtils;

import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.data.CLibUtils;
import com.torrelio.youtu.data.DataUtils;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.ss.tunnel.Tunnel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Selector;

public class ShadowsocksTunnel extends Tunnel {

    private ShadowsocksConfig config;   // 配置文件
    private boolean m_TunnelEstablished;// 连接是否已经建立完成

    /**
     * These are native context handles, where 0 means "not created yet". The lazy helpers and
     * releaseCtx both test for that value.
     */
    private Long mPacketCtx = 0L;           // 打包ctx
    private Long mUnPacketCtx = 0L;         // 解包ctx

    /**
     * Stays true until a login reply decodes, which switches afterReceived to streaming mode.
     */
    private boolean isFirstRead = true;     // 首次接受数据
    private boolean isFirstWrite = true;    // 首次发送数据

    /**
     * 要连接的域名
     */
    private  String	domian;
    /**
     * 要连接的端口
     */
    private int		port;

    /**
     * The socket connects to config.ServerAddress, while domain and port are the final target
     * named inside the login packet.
     */
    public ShadowsocksTunnel(ShadowsocksConfig config, Selector selector, String domain, int port) throws Exception {
        super(config.ServerAddress, selector);// 连接主机
        this.config = config;
        this.domian = domain;
        this.port = port;
    }

    @Override
    protected void onConnected(ByteBuffer buffer) {
        try {
            // A non-empty forward host selects CMD30 with login type LT_CMD30_SS_SESSION and the
            // forward host. Otherwise CMD22 with LT_SESSION is used.
            if(!TextUtils.isEmpty(config.forward)){
                // 3.0
                buffer.clear();
                buffer.put(packetData(Cmd.CMD30, DataUtils.params4FromForward((byte) VpnPacket.LoginType.LT_CMD30_SS_SESSION.getValue(), config.forward, port, (byte) 0, config.session, domian)));
                buffer.flip();
            }else{
                // 2.2
                buffer.clear();
                buffer.put(packetData(Cmd.CMD22, DataUtils.params4((byte) VpnPacket.LoginType.LT_SESSION.getValue(), port, (byte)0, config.session, domian)));
                buffer.flip();
            }

            // Both outcomes mark the tunnel established. When write returns true,
            // onTunnelEstablished is notified; otherwise only receiving from the server begins.
            if (write(buffer, true)){//尝试发送剩余数据
                m_TunnelEstablished = true;
                this.onTunnelEstablished();//通知连接已建立。
            } else {
                m_TunnelEstablished = true;
                this.beginReceive();//开始侦听远程服务器的数据。
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.dispose();// the handshake failed: close both sides
        }
    }

    @Override
    protected boolean isTunnelEstablished() {
        return m_TunnelEstablished;
    }

    @Override
    protected void beforeSend(ByteBuffer buffer) {
        try {
            LogUtils.dLog(getClass().getName(), "beforeSend : " + domian+ ":" + port + "   发送数据大小: " + buffer.limit());

            if(isFirstWrite) {
                // 加密发送
                isFirstWrite = false;
                // The encoder reads the backing array from index 0 up to limit, ignoring position.
                // Encoding shares mPacketCtx with the login packet.
                byte[] temp = packetVpnData(buffer.array(), buffer.limit());
                buffer.clear();
                if(buffer.capacity() < temp.length){
                    buffer = ByteBuffer.allocate(temp.length);
                }
                buffer.put(temp);
                buffer.flip();
            }else{
                // 加密发送
                byte[] temp = packetVpnData(buffer.array(), buffer.limit());
                buffer.clear();
                if(buffer.capacity() < temp.length){
                    buffer = ByteBuffer.allocate(temp.length);
                }
                buffer.put(temp);
                buffer.flip();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void afterReceived(ByteBuffer buffer) {
        if(isFirstRead){
            // 解密返回数据
            LogUtils.dLog(getClass().getName(), "afterReceived 1: " + domian+ ":" + port + "   接收数据大小: " + buffer.limit());
            // unPacketData feeds the bytes into mUnPacketCtx, creating it on the first call. It
            // returns non-null only once a reply command can be extracted.
            byte[] data = this.unPacketData(buffer.array(), buffer.limit());
            if (data != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The reply starts with a command byte and then a status byte; both are read past.
                // Only a decoded reply ends the first-read phase.
                byteBuffer.get();//command
                byteBuffer.get();//status
                isFirstRead = false;
                byteBuffer.clear();
            }
        }else{
            LogUtils.dLog(getClass().getName(), "afterReceived 2: " + domian+ ":" + port + "   接收数据大小: " + buffer.limit());
            // After login, bytes are only appended here, and decoding is deferred to
            // readUnpackData.
            CLibUtils.addPacketVpnV1(mUnPacketCtx, buffer.array(), buffer.limit());
        }

    }

    @Override
    protected boolean readUnpackData(ByteBuffer byteBuffer, byte[] data) {
        // The buffer is cleared, then filled with at most one decoded payload from the unpack
        // context, then flipped. On false it is left empty with limit 0.
        byteBuffer.clear();

        byte[] result = CLibUtils.unPacketVpnV1(mUnPacketCtx, data, null);
        boolean has = false;
        if (result != null) {
            has = true;
            byteBuffer.put(result);
        }

        byteBuffer.flip();
        return has;
    }


    @Override
    protected void onDispose() {
        LogUtils.dLog(this.getClass().getSimpleName(), "onDispose ... " + m_DestAddress.toString());
        // Resetting both flags and releasing the contexts returns the object to its pre-login
        // state.
        isFirstRead = true;
        isFirstWrite = true;
        this.releaseCtx();
    }

    private byte[] packetData(Cmd cmdData, byte[] data) {
        // The context is created by createCtx and then passed through packetHead, and the result
        // is kept. packetVpnData shares it, so the login and data packets use one context.
        if (mPacketCtx == 0L) mPacketCtx = CLibUtils.packetHead(CLibUtils.createCtx());
        return CLibUtils.packetData(mPacketCtx, cmdData.getValue(), data);
    }

    private byte[] packetVpnData(byte[] data, int length) {
        if (mPacketCtx == 0L) mPacketCtx = CLibUtils.packetHead(CLibUtils.createCtx());
        return CLibUtils.packetVpnV1(mPacketCtx, (byte) 3, data, length, -1L);
    }

    private byte[] unPacketData(byte[] data, int length) {
        // The first call creates the context from a 0 handle with the flag true; later calls
        // append with false. If creation yields 0, null is returned and the next call tries
        // creating again.
        if (mUnPacketCtx == 0L) {
            mUnPacketCtx = CLibUtils.getPacketDataV1(0L, data, length, true);
        } else {
            CLibUtils.getPacketDataV1(mUnPacketCtx, data, length, false);
        }
        if (mUnPacketCtx == 0L) return null;
        return CLibUtils.checkCmd(mUnPacketCtx);
    }

    private void releaseCtx(){
        // Each non-zero handle is released once and then zeroed, so a repeated call does nothing.
        if(mUnPacketCtx != 0L){
            CLibUtils.releaseCtx(mUnPacketCtx);
            mUnPacketCtx = 0L;
        }
        if(mPacketCtx != 0L){
            CLibUtils.releaseCtx(mPacketCtx);
            mPacketCtx = 0L;
        }
    }
}
