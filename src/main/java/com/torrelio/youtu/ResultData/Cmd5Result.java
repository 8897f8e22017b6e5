/*
 * Plain holder that extends ResultBase rather than DBResult, so it carries no user id, command or
 * result map; it has no behaviour.
 */
package com.torrelio.youtu.ResultData;

import com.torrelio.youtu.PacketManager.Cmd5Packet;

public class Cmd5Result extends ResultBase {
    public Cmd5Packet.SpeedType type;
    public int dbStatus;
    public int dataLen;
    public byte[] data;
    public long nodeTimeMs;
    public int uploadBandwith;
    public int downloadBandwith;
    public int memUsage;
    public int cpuUsage;
    public int nodeTimeS;
}
