/*
 * Carries the outcome reported back for a request, matched to it by the same tag. It holds a
 * ResponseEnum state plus an optional message type, return code, text and server. Each constructor
 * fills a different subset and leaves the rest null or 0.
 */
package com.torrelio.youtu.pojo2;

/**
 * 统一回调状态
 */
public class CmdResponse {
    private ResponseEnum state;
    private MsgType type;
    /**
     * Stays 0 unless setRet is called, since no constructor takes it.
     */
    private int ret;
    /**
     * Set only by the four-argument constructor; there is no setter, so responses built otherwise
     * report null.
     */
    private CmdServer mCmdServer;
    private String msg;
    private String tag;

    public CmdResponse(String tag, ResponseEnum state) {
        this.state = state;
        this.tag = tag;
    }

    public CmdResponse(String tag, ResponseEnum state, MsgType type) {
        this.state = state;
        this.type = type;
        this.tag = tag;
    }


    public CmdResponse(String tag, ResponseEnum state, String msg, CmdServer cmdServer) {
        this.state = state;
        this.msg = msg;
        this.tag = tag;
        this.mCmdServer = cmdServer;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ResponseEnum getState() {
        return state;
    }

    public void setState(ResponseEnum state) {
        this.state = state;
    }

    public MsgType getType() {
        return type;
    }

    public void setType(MsgType type) {
        this.type = type;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public CmdServer getCmdServer() {
        return mCmdServer;
    }

    @Override
    public String toString() {
        // The leading ", " and the missing separator before state make this text unsuitable for
        // parsing; treat it as log output only.
        return "CmdResponse{" +
                ", mCmdServer="+mCmdServer+
                "state=" + state +
                ", type=" + type +
                ", ret=" + ret +
                ", msg='" + msg + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }

    /**
     * The three states a response can carry; every constructor requires one.
     */
    public static enum ResponseEnum {
        showLoading, timeOut, requestError;
    }
}
