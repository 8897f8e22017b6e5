/*
 * Cmd10Protocol's node handling, with results tagged CMD22.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.pojo2.Cmd;

public class Cmd22Protocol extends Cmd10Protocol {

    @Override
    protected Cmd cmd() {
        return Cmd.CMD22;
    }
}
