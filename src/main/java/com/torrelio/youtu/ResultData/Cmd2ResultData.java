/*
 * Adds three public fields to DBResult; the class has no logic.
 */
package com.torrelio.youtu.ResultData;

public class Cmd2ResultData extends DBResult {
    public boolean bZip;
    public byte[] encryptData;
    public int type;
}
