/*
 * Reads the backend reply like Cmd4Protocol, then a type byte, a zip flag and length-prefixed data
 * into Cmd2ResultData.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.ResultData.Cmd2ResultData;
import com.torrelio.youtu.ResultData.DBResult;
import com.torrelio.youtu.pojo2.Cmd;

import java.nio.ByteBuffer;

/** The backend reply, then u8 type | u8 zip | u32 len | data. */
public class Cmd2Protocol extends Cmd4Protocol {

    @Override
    protected Object desrialize(ByteBuffer byteBuffer) {
        return readReply(byteBuffer, new Cmd2ResultData(), Cmd.CMD2);
    }

    @Override
    protected void readTail(ByteBuffer byteBuffer, DBResult result) {
        Cmd2ResultData data = (Cmd2ResultData) result;
        // The type is read unsigned and any nonzero zip byte counts as zipped; with dispatch()'s
        // little-endian body, 03 01 04 00 00 00 plus four bytes gives type 3, bZip true and 4 data
        // bytes.
        data.type = byteBuffer.get() & 0xFF;
        data.bZip = byteBuffer.get() != 0;
        data.encryptData = readBytes(byteBuffer);
    }
}
