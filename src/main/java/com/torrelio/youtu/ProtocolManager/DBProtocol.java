/*
 * Encodes a DBPacket into a little-endian byte buffer and gives subclasses helpers for decoding DB
 * replies into a DBResult. serialization first sizes the buffer with calcSerializaBufferSize, then
 * writes a 5-byte header and a body of length-prefixed command and key/value strings, so the
 * sizing and writing methods must agree byte for byte. Decoding is left to subclasses through
 * desrialize, which can call deserialCommonProtocl for the user id and command and then
 * deserialResults for the counted key/value pairs. Both decoders read 2-byte lengths through
 * readLength, which stores them in the shared lengthBytes scratch array.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.PacketManager.DBPacket;
import com.torrelio.youtu.PacketManager.PacketBase;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.data.DataUtils;
import com.torrelio.youtu.pojo2.CmdServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class DBProtocol extends ProtocolBase implements ProtocolInterface{
    /**
     * Two-byte scratch array that readLength overwrites on every call; its length also sets how
     * many bytes a length prefix takes.
     */
    protected  byte[] lengthBytes = new byte[2];

    @Override
    public boolean serialization(PacketBase packet) {
        try{
            // The buffer is exactly the computed size, so any exception while sizing or writing,
            // for example a null parameter value failing in getBytes, makes the method return
            // false.
            ByteBuffer byteBuffer = ByteBuffer.allocate(calcSerializaBufferSize(packet));
            // Little-endian applies to the user id int and to every 2-byte length written below.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            serializeProtocolHeader(packet,byteBuffer);
            serializeProtocolBody(packet,byteBuffer);
            packet.setSerializeData(byteBuffer);
            return true;
        } catch (Exception cExcpt) {
            return false;
        }
    }

    @Override
    public Object deserialization(ByteBuffer byteBuffer) {
        return desrialize(byteBuffer);
    }

    protected abstract Object desrialize(ByteBuffer byteBuffer);

    /**
     * Returns the next 2-byte length, or -1 when fewer than 2 bytes remain or the length exceeds
     * what is left; in the second case the 2 prefix bytes are already consumed, so callers stop
     * parsing.
     */
    private int readLength(ByteBuffer byteBuffer) {
        if (byteBuffer.remaining() < lengthBytes.length) {
            return -1;
        }
        byteBuffer.get(lengthBytes);
        int length = DataUtils.bytesToIntLittle2(lengthBytes,0);
        return (length >= 0 && length <= byteBuffer.remaining()) ? length : -1;
    }

    /**
     * Reads a 4-byte user id in the buffer's own byte order, then a length-prefixed command
     * string; on short input it returns early and leaves cmd unset.
     */
    protected void deserialCommonProtocl(ByteBuffer byteBuffer, DBResult dbResult) {
        if (byteBuffer.remaining() < 4) {
            return;
        }
        dbResult.userId = byteBuffer.getInt();
        int nCmdLen = readLength(byteBuffer);
        if (nCmdLen < 0) {
            return;
        }
        byte[] cmdArray = new byte[nCmdLen];
        byteBuffer.get(cmdArray, 0, nCmdLen);
        String cmd = new String(cmdArray);
        dbResult.cmd = CmdServer.getServerCmdByValue(cmd);
    }

    /**
     * Each pair that reads fully is kept even if a later pair is cut short, and a repeated key
     * overwrites the earlier value.
     */
    protected void deserialResults(ByteBuffer byteBuffer, DBResult dbResult) {
        if (!byteBuffer.hasRemaining()) {
            return;
        }
        // The count is an unsigned byte, 0 to 255.
        int cnt = byteBuffer.get() & 0xFF;
        for(int i = 0; i < cnt; i++) {
            int nKeyLen = readLength(byteBuffer);
            if (nKeyLen < 0) {
                break;
            }
            byte[] keyArray = new byte[nKeyLen];
            byteBuffer.get(keyArray, 0, nKeyLen);
            String key = new String(keyArray);
            int nValueLen = readLength(byteBuffer);
            if (nValueLen < 0) {
                break;
            }

            byte[] valueByteArray = new byte[nValueLen];
            byteBuffer.get(valueByteArray);

            String value = new String(valueByteArray);
            dbResult.result.put(key,value);

        }
    }

    /**
     * Writes 5 bytes, matching headBuffSize in calcSerializaBufferSize.
     */
    protected void serializeProtocolHeader(PacketBase packet,ByteBuffer byteBuffer)
    {
        byteBuffer.putInt(0);//userID
        byteBuffer.put((byte) 0x01);//CLIENT_SERVER_VERSION
    }
    protected void serializeProtocolBody(PacketBase packet,ByteBuffer byteBuffer)
    {
        DBPacket dbPacket = (DBPacket)packet;
        byte[] cmdArray = dbPacket.getCmd().getValue().getBytes(StandardCharsets.UTF_8);
        // Lengths are UTF-8 byte counts rather than char counts, which is why the string is
        // encoded before its length is written.
        byteBuffer.putShort((short) cmdArray.length);//cmdLen
        byteBuffer.put(cmdArray);//byte[]cmd
        serializeProtocolParams(dbPacket.getParams(),byteBuffer);
    }
    /**
     * No pair count precedes the pairs and a null map writes nothing; pairs follow the map's
     * iteration order.
     */
    protected void serializeProtocolParams(Map<String,String> params, ByteBuffer byteBuffer){
        if(params!=null){
            for (Map.Entry<String,String> entry:params.entrySet()){
                String key = entry.getKey();
                byte[] keyArray = key.getBytes(StandardCharsets.UTF_8);
                byteBuffer.putShort((short)keyArray.length);//param len
                byteBuffer.put(keyArray);//key
                String value = entry.getValue();
                byte[] valueArray = value.getBytes(StandardCharsets.UTF_8);
                byteBuffer.putShort((short)valueArray.length);//param len
                byteBuffer.put(valueArray);//value
            }
        }
    }

    /**
     * Must return exactly the bytes the header and body methods write. Example: command "abc" and
     * one param k to vv gives 5 + (3+2) + (1+2) + (2+2) = 17.
     */
    protected int calcSerializaBufferSize(PacketBase packet)
    {
        int bufferSize = 0;
        int headBuffSize  = 1 + 4 /*int userId */;
        bufferSize+= headBuffSize;
        DBPacket dbPacket = (DBPacket)packet;
        byte[] cmdArray = dbPacket.getCmd().getValue().getBytes(StandardCharsets.UTF_8);
        int cmdLen = cmdArray.length + 2;//short
        bufferSize+= cmdLen;
        Map<String, String> params = dbPacket.getParams();
        if(params!=null)
        {
            for (Map.Entry<String,String> entry:params.entrySet()){
                String key = entry.getKey();
                byte[] keyArray = key.getBytes(StandardCharsets.UTF_8);
                int keyLen = keyArray.length + 2;//short
                bufferSize+= keyLen;
                String value = entry.getValue();
                byte[] valueArray = value.getBytes(StandardCharsets.UTF_8);
                int valueLen = valueArray.length + 2;//short
                bufferSize+= valueLen;
            }
        }
        return bufferSize;
    }
}
