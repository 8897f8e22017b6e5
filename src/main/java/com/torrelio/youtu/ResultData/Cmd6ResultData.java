/*
 * Adds a type, a byte array and a string to DBResult.
 */
package com.torrelio.youtu.ResultData;

public class Cmd6ResultData extends DBResult {
    public int type;
    public byte[] stream;
    public String data;

}
