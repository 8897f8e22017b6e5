/*
 * Encodes a VpnPacket into a little-endian buffer whose first byte is the login type, followed by
 * data chosen by that type, and decodes a node reply into a NodeResult. serialization sizes the
 * buffer with calcSerializaBufferSize and fills it with serializeProtocolData; both switch on the
 * same login-type groups, so a new type must be added to both. Normal logins send six
 * length-prefixed strings built here, while session and logout data come from the four abstract
 * hooks a subclass supplies. Decoding reads a status byte and, on 0, length-prefixed config and
 * session strings plus three IPv4 addresses for CMD10.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.NormalLoginParams;
import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.PacketManager.VpnPacket;
import com.torrelio.youtu.ResultData.NodeResult;
import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.pojo2.Cmd;
import com.torrelio.youtu.utils.UtilsIp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public abstract class NodeProtocol extends  ProtocolBase implements ProtocolInterface {

    @Override
    public boolean serialization(PacketBase packet) {
        try{
            // Any exception here or below, including a computed size smaller than what is written,
            // makes the method return false.
            int serializeSize = calcSerializaBufferSize(packet);
            LogUtils.eLog(getClass().getName(),"[serialization]: size:" +serializeSize);
            ByteBuffer byteBuffer = ByteBuffer.allocate(serializeSize);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            VpnPacket vnPacket = (VpnPacket)packet;
            // This byte is the 1-byte header counted as headBuffSize in calcSerializaBufferSize.
            byteBuffer.put((byte)vnPacket.getLoginType().getValue());//登录类型
            serializeProtocolData(packet,byteBuffer);
            packet.setSerializeData(byteBuffer);
            return true;
        } catch (Exception cExcpt) {
            return false;
        }
    }

    /**
     * Reads a 2-byte length in the buffer's current byte order; a value of 0x8000 or more is
     * negative as a short and is rejected, as is any length longer than the bytes left.
     */
    private int readLength(ByteBuffer byteBuffer) {
        if (byteBuffer.remaining() < 2) {
            return -1;
        }
        short length = byteBuffer.getShort();
        return (length >= 0 && length <= byteBuffer.remaining()) ? length : -1;
    }

    protected void deserialResults(ByteBuffer byteBuffer, NodeResult result) {
        // Read without a check, so the caller must pass at least one remaining byte; the status is
        // kept even when the rest of the reply is absent.
        byte res = byteBuffer.get();
        result.result = res;
        if(res==0)//0为成功 其他为失败
        {
            // A success reply with no further bytes leaves config and session null.
            if(byteBuffer.hasRemaining()){
                int configLen = readLength(byteBuffer);
                if (configLen < 0) {
                    return;
                }
                byte[] configArray = new byte[configLen];
                byteBuffer.get(configArray,0,configLen);
                result.config = new String(configArray);
                int sessionLen = readLength(byteBuffer);
                if (sessionLen < 0) {
                    return;
                }
                byte[] sessionArray = new byte[sessionLen];
                byteBuffer.get(sessionArray,0,sessionLen);
                result.session = new String(sessionArray);
                // result.protocol must be set before this call; the 12 bytes are three 4-byte IPv4
                // addresses, the intranet address and then two DNS servers appended to dnsList.
                if(Cmd.CMD10 == result.protocol && byteBuffer.remaining() >= 12){
                    byte[] ipBytes = new byte[4];
                    byteBuffer.get(ipBytes);
                    result.intranetiIP = UtilsIp.byteToIp(ipBytes);//内网IP
                    ipBytes = new byte[4];
                    byteBuffer.get(ipBytes);
                    result.dnsList.add(UtilsIp.byteToIp(ipBytes));//dns
                    ipBytes = new byte[4];
                    byteBuffer.get(ipBytes);
                    result.dnsList.add(UtilsIp.byteToIp(ipBytes));//dns
                }
            }
        }
    }

    /**
     * Counts UTF-8 bytes plus a 2-byte prefix for each non-null string, mirroring
     * serializeStringParams, where null strings are also skipped. Example: ("ab", null, "15")
     * gives 4 + 0 + 4 = 8.
     */
    protected int getStringParamsSize(String ...strings){
        int size = 0;
        int stringLenSize = 2;
        for (String str:strings) {
            if(str != null){
                size += str.getBytes(StandardCharsets.UTF_8).length + stringLenSize;
            }
        }
        return size;
    }

    /**
     * 所有传输的数据统一带上2个字节的长度 计算包大小要一起加上
     */
    protected void serializeStringParams(ByteBuffer byteBuffer,String ...strings){
        for (String str:strings) {
            if(str != null){
                // Logs the char count, which differs from the encoded byte count for non-ASCII
                // text.
                LogUtils.eLog(getClass().getName(),"[serializeStringParams]  [length]:" + str.length());
                byte[] array = str.getBytes(StandardCharsets.UTF_8);
                byteBuffer.putShort((short) array.length);//param len
                byteBuffer.put(array);//value
            }
        }
    }

    protected int calcSerializaBufferSize(PacketBase packet)
    {
        int bufferSize = 0;
        int headBuffSize  = 1;
        bufferSize+= headBuffSize;
        VpnPacket vnPacket = (VpnPacket)packet;
        // A login type outside these groups adds nothing here and writes nothing in
        // serializeProtocolData, leaving a packet that holds only the type byte.
        switch (vnPacket.getLoginType()){
            case LT_NORMAL:
            case LT_CMD30_TCP_NORMAL:
            case LT_CMD30_SS_NORMAL:{
                NormalLoginParams normalParam = vnPacket.getNormalParam();
                // The same six values in the same order as serializeProtocolData writes; the last
                // three are sent as their String.valueOf text.
                int paramsSize = getStringParamsSize(
                        normalParam.getUserName()             ,
                        normalParam.getPassword()             ,
                        normalParam.getConnectData()   ,
                        String.valueOf(normalParam.getAccelerateRang().getValue())         ,
                        String.valueOf(normalParam.getAccelerateMode().getValue())         ,
                        String.valueOf(normalParam.getNodeId())
                );
                bufferSize += paramsSize;
            }
            break;
            case LT_SESSION:
            case LT_CMD30_TCP_SESSION:
            case LT_CMD30_SS_SESSION:
                bufferSize += calcSessionBufferSize(packet);
                break;
            case LT_LOGOUT:
            case LT_CMD30_TCP_LOGOUT:
            case LT_CMD30_SS_LOGOUT:
                bufferSize += calcLogoutBufferSize(packet);
                break;
            default:
        }

        return bufferSize;
    }
    protected void serializeProtocolData(PacketBase packet,ByteBuffer byteBuffer)
    {
        VpnPacket vnPacket = (VpnPacket)packet;
        switch (vnPacket.getLoginType()){
            case LT_NORMAL:
            case LT_CMD30_TCP_NORMAL:
            case LT_CMD30_SS_NORMAL:{
                NormalLoginParams normalLoginParams = vnPacket.getNormalParam();
                serializeStringParams(byteBuffer,
                        normalLoginParams.getUserName()             ,
                        normalLoginParams.getPassword()             ,
                        normalLoginParams.getConnectData()   ,
                        String.valueOf(normalLoginParams.getAccelerateRang().getValue())         ,
                        String.valueOf(normalLoginParams.getAccelerateMode().getValue())         ,
                        String.valueOf(normalLoginParams.getNodeId())
                );
            }
            break;
            case LT_SESSION:
            case LT_CMD30_TCP_SESSION:
            case LT_CMD30_SS_SESSION:
                serializeSessionData(packet,byteBuffer);
                break;
            case LT_LOGOUT:
            case LT_CMD30_TCP_LOGOUT:
            case LT_CMD30_SS_LOGOUT:
                serializeLogoutData(packet,byteBuffer);
                break;
            default:
        }
    }

    /**
     * Each size hook must return exactly the bytes its matching serialize hook writes, since the
     * buffer is allocated from it; a shortfall throws and makes serialization return false, while
     * any excess stays as zero bytes.
     */
    abstract int calcLogoutBufferSize(PacketBase packet);
    abstract int calcSessionBufferSize(PacketBase packet);
    abstract void serializeSessionData(PacketBase packet, ByteBuffer byteBuffer);
    abstract void serializeLogoutData(PacketBase packet, ByteBuffer byteBuffer);
}
