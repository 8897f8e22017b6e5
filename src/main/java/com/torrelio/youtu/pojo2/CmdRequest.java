/*
 * Describes one outgoing request: its command, target server, message type, tag and payload. The
 * context string packs tag, command value, server value and type key joined by colons. The
 * constructors build it with makeContext, and contextSplit reads it back into a fresh request.
 * rebuildContextWithDownloadTask appends a task id to that string, and buildId draws a random id.
 */
package com.torrelio.youtu.pojo2;

/**
 * @desc 请求站点
 */
public class CmdRequest {


    //CMD的主要标识
    private Cmd cmd;
    //根据相应服务属性类型的划为为UI提供上下文
    private String context;
    //node标识
    private String tag;
    //请求的服务站点
    private CmdServer cmdServer;
    //请求的唯一标记
    private int id;
    //请求的具体类型
    private MsgType msgType;
    //发送的数据
    private Object obj;

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }

    public CmdRequest() {
    }

    public CmdRequest(String tag, Cmd cmd, CmdServer cmdServer, MsgType msgType) {
        this.tag = tag;
        this.cmd = cmd;
        this.cmdServer = cmdServer;
        this.msgType = msgType;
        context = makeContext(this.tag, this.cmd, this.cmdServer, this.msgType);
    }

    public CmdRequest(String tag, Cmd cmd, CmdServer cmdServer) {
        this.tag = tag;
        this.cmd = cmd;
        this.cmdServer = cmdServer;
        msgType = null;
        context = makeContext(this.tag, this.cmd, this.cmdServer, null);
    }

    /**
     * Builds "tag:cmdValue:serverValue:msgTypeKey", with an empty field for each null part.
     * Example: tag "n1", CMD4, SERVER_LOGIN, no type gives "n1:4:server_login:", which
     * contextSplit reads back.
     */
    public static String makeContext(String tag, Cmd cmd, CmdServer cmdServer, MsgType msgType) {
        String context = tag == null ? "" : tag;
        context += ":";
        context += cmd == null ? "" : cmd.getValue();
        context += ":";
        context += cmdServer == null ? "" : cmdServer.getValue();
        context += ":";
        context += msgType == null ? "" : msgType.getKey();
        return context;
    }

    /**
     * Starts again from the current fields, so calling it twice leaves one task id, not two; tag
     * "n1", CMD6, USER_DOWNLOAD, DOWNLOAD_FILE and id 17 give
     * "n1:6:user_download:DOWNLOAD_FILE:17".
     */
    public void rebuildContextWithDownloadTask(int taskId) {
        this.context = makeContext(this.tag, this.cmd, this.cmdServer, this.msgType);
        this.context += ":" + taskId;
    }

    /**
     * Returns null for a null or empty string, or one with fewer than three fields. String.split
     * drops trailing empty fields, so a bare final colon leaves the type null. A tag holding ':'
     * shifts every field, and a non-numeric second field makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static CmdRequest contextSplit(String context) {
        CmdRequest request = null;
        if (context != null && !context.isEmpty()) {
            String[] fields = context.split(":");
            if (fields.length > 2) {
                request = new CmdRequest();
                request.setTag(fields[0]);
                if (!fields[1].isEmpty()) {
                    // An unmatched number becomes Cmd.UNKNOWN rather than null.
                    request.setCmd(Cmd.getCmdByValue(Integer.parseInt(fields[1])));
                } else {
                    request.setCmd(null);
                }

                if (!fields[2].isEmpty()) {
                    // Lookup is by server value, as makeContext writes it.
                    request.setCmdServer(CmdServer.getServerCmdByValue(fields[2]));
                } else {
                    request.setCmdServer(null);
                }

                if (fields.length > 3) {
                    if (!fields[3].isEmpty()) {
                        // Keys match ignoring case; an unknown key gives MsgType.UNKNOWN.
                        request.setMsgType(MsgType.getMsgTypeByKey(fields[3]));
                    } else {
                        request.setMsgType(null);
                    }
                }
                // The whole input is stored as is, so a trailing task id survives only here.
                request.setContext(context);
            }

        }
        return request;
    }


    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * 设置命令操作类型
     */
    public void setCmd(Cmd cmd) {
        this.cmd = cmd;
    }

    /**
     * 获取命令类型
     */
    public Cmd getCmd() {
        return cmd;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public CmdServer getCmdServer() {
        return cmdServer;
    }

    public void setCmdServer(CmdServer cmdServer) {
        this.cmdServer = cmdServer;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public void buildId() {
        // Gives 0 to 99999; repeated calls can repeat an id, and id stays 0 until this runs.
        this.id = (int) (Math.random() * 100000);
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Only tag, server and type appear; command, context, id and payloads are left out.
        return "CmdRequest{" +
                "tag='" + tag + '\'' +
                ", cmdServer=" + cmdServer +
                ", msgType=" + msgType +
                '}';
    }
}
