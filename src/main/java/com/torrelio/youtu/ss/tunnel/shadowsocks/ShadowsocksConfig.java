package com.torrelio.youtu.ss.tunnel.shadowsocks;

import com.torrelio.youtu.ss.tunnel.Config;

import java.net.InetSocketAddress;

public class ShadowsocksConfig extends Config {

    public String forward;  // 转发ip
    public String session;  // session

    /**
     * ss://192.168.0.100,2013,AAAAAABBB,192.168.2.111
     */
    public static ShadowsocksConfig parse(String value){
        ShadowsocksConfig result = new ShadowsocksConfig();
        try{
            String regex = "ss://";
            String[] data = value.split(regex)[1].split(",");
            String ip = data[0];
            int port = Integer.parseInt(data[1]);

            result.session = data[2];
            if(data.length > 3){
                result.forward = data[3];
            }

            // The address is set last, so a failure above leaves ServerAddress at whatever Config
            // starts it with.
            result.ServerAddress = new InetSocketAddress(ip, port);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
