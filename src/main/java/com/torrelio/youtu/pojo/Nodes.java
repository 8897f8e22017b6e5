/*
 * Gson target for one area of the node list: its code, icon, name, sort value and the nodes in it.
 * Field names match the JSON keys, and every NodeBean value is a String, ids and ports included.
 */
package com.torrelio.youtu.pojo;

import java.util.List;

/**
 * One area of the node list, as the node list JSON holds it.
 */
public class Nodes {
    private String area_code;
    private String area_icon;
    private String area_name;
    private int area_sort;
    private List<NodeBean> list;

    public String getArea_code() {
        return area_code;
    }

    public String getArea_icon() {
        return area_icon;
    }

    public String getArea_name() {
        return area_name;
    }

    public int getArea_sort() {
        return area_sort;
    }

    public List<NodeBean> getList() {
        return list;
    }

    /**
     * The fields are package-private, so code in this package, such as UrgencyDomain, fills them
     * directly.
     */
    public static class NodeBean {
        String id;
        String name;
        String info;
        String ip;
        /**
         * Held as text, for example the part after the colon of "host:port" that UrgencyDomain
         * splits off.
         */
        String port;
        String delay_add;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getInfo() {
            return info;
        }

        public String getIp() {
            return ip;
        }

        public String getPort() {
            return port;
        }

        public String getDelay_add() {
            return delay_add;
        }
    }
}
