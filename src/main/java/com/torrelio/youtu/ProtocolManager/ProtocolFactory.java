/*
 * Static registry mapping each supported Cmd value to one protocol instance, built once when the
 * class is initialized; every caller of getProtocolInterface shares that instance.
 */
package com.torrelio.youtu.ProtocolManager;

import com.torrelio.youtu.pojo2.Cmd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolFactory {
    private static final Map<Integer,ProtocolInterface> m_Protocols;
    static {
        m_Protocols = new ConcurrentHashMap<>();
        m_Protocols.put(Cmd.CMD2.getValue() ,new Cmd2Protocol());
        m_Protocols.put(Cmd.CMD4.getValue() ,new Cmd4Protocol());
        m_Protocols.put(Cmd.CMD5.getValue() ,new Cmd5Protocol());
        m_Protocols.put(Cmd.CMD6.getValue() ,new Cmd6Protocol());
        m_Protocols.put(Cmd.CMD10.getValue(),new Cmd10Protocol());
        m_Protocols.put(Cmd.CMD22.getValue(),new Cmd22Protocol());
        m_Protocols.put(Cmd.CMD30.getValue(),new Cmd30Protocol());
    }

    /**
     * Returns null for a command value with no registered protocol.
     */
    public static ProtocolInterface getProtocolInterface(int nProtocol)
    {
        return m_Protocols.get(nProtocol);
    }
}
