/*
 * A plain holder with a getter and a setter for each field: the message kind, a sha256 string and
 * a type string, all set by the caller before each segment request.
 */
package com.torrelio.youtu.pojo2;

/**
 * What a download sends with each segment request.
 */
public class SendPacket {
    private MsgType msgType;
    private String sha256;
    private String type;

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
