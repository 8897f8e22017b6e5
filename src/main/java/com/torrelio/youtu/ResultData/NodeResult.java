/*
 * Holds what NodeProtocol.deserialResults decodes; dnsList starts empty so addresses are appended
 * directly.
 */
package com.torrelio.youtu.ResultData;

import java.util.ArrayList;
import java.util.List;

public class NodeResult extends ResultBase {
    public int result;
    public String config;
    public String session;
    public String intranetiIP;
    public List<String> dnsList = new ArrayList<>();
}
