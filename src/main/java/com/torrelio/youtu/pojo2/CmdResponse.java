package com.torrelio.youtu.pojo2;

/**
 * 统一回调状态
 */
public class CmdResponse {
    private ResponseEnum anEnum;
    private MsgType type;
    private int ret;
    private CmdServer mCmdServer;
    private String msg;
    private String tag;

    /**
     * Constructors set only some fields; unset ones stay null, and ret stays 0.
     */
    public CmdResponse(String tag, ResponseEnum anEnum) {
        this.anEnum = anEnum;
        this.tag = tag;
    }

    public CmdResponse(String tag, ResponseEnum anEnum, MsgType type) {
        this.anEnum = anEnum;
        this.type = type;
        this.tag = tag;
    }


    public CmdResponse(String tag, ResponseEnum anEnum, String msg, CmdServer cmdServer) {
        this.anEnum = anEnum;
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

    public ResponseEnum getAnEnum() {
        return anEnum;
    }

    public void setAnEnum(ResponseEnum anEnum) {
        this.anEnum = anEnum;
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
        // The leading ", " and the missing separator before anEnum make this text unsuitable for
        // parsing; treat it as log output only.
        return "CmdResponse{" +
                ", mCmdServer="+mCmdServer+
                "anEnum=" + anEnum +
                ", type=" + type +
                ", ret=" + ret +
                ", msg='" + msg + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }

    /**
     * Callback states reported to the caller: loading shown, timed out, or request failed.
     */
    public static enum ResponseEnum {
        showLoading, timeOut, requestError;
    }
}
