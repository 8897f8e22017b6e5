/*
 * Root result type; NodeProtocol reads protocol to decide on CMD10 addresses.
 */
package com.torrelio.youtu.ResultData;

import com.torrelio.youtu.pojo2.Cmd;

public class ResultBase {
    public Cmd protocol;
}
