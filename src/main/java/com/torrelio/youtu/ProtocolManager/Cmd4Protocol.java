package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;

/** Backend reply: u32 userId | str cmd | u8 count | count x {str key, str value}. */
public class Cmd4Protocol extends DBProtocol {

    @Override
    protected Object desrialize(ByteBuffer byteBuffer) {
        return readReply(byteBuffer, new DBResult(), Cmd.CMD4);
    }

    /** The common reply part, then readTail; null on short or malformed input. */
    protected DBResult readReply(ByteBuffer byteBuffer, DBResult result, Cmd protocol) {
        result.protocol = protocol;
        deserialCommonProtocl(byteBuffer, result);
        // A null cmd means the common part could not be read.
        if (result.cmd == null) {
            return null;
        }
        deserialResults(byteBuffer, result);
        // Tail errors become null instead of escaping to dispatch.
        try {
            readTail(byteBuffer, result);
        } catch (RuntimeException e) {
            return null;
        }
        return result;
    }

    protected void readTail(ByteBuffer byteBuffer, DBResult result) {
    }

    protected static byte[] readBytes(ByteBuffer byteBuffer) {
        // The length is a u32 in the buffer's order; for example, 03 00 00 00 little-endian is
        // followed by 3 bytes. A negative or oversized length throws a RuntimeException.
        byte[] bytes = new byte[byteBuffer.getInt()];
        byteBuffer.get(bytes);
        return bytes;
    }
}
