/*
 * Holds the union of the fields any backend command may return. A reply fills only the fields its
 * command carries, and every other field keeps its default, null for the strings and lists.
 */
package com.torrelio.youtu.pojo2;

import com.torrelio.youtu.CacheStruct.NodeBettweenData;

import java.util.List;

/**
 * The JSON of a backend reply: ret ("0" on success), msg, and the fields of each command.
 */
public class ReadJson {
    private String ret;
    private String msg;
    /**
     * Kept as the strings the backend sends; UserInfo has setters for points and connectdata that
     * take the same form.
     */
    private String points;
    private String connectdata;
    private List<PlanBean> plan;
    private List<NodeBettweenData._node_data> node_data;
    private List<NodeLoadBean> node_load;

    public String getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getPoints() {
        return points;
    }

    public String getConnectdata() {
        return connectdata;
    }

    public List<PlanBean> getPlan() {
        return plan;
    }

    public List<NodeBettweenData._node_data> getNode_data() {
        return node_data;
    }

    public List<NodeLoadBean> getNode_load() {
        return node_load;
    }

    /**
     * type 1 is the standard plan, 2 the premium one.
     */
    public static class PlanBean {
        /**
         * Read as an int, unlike the string fields around it.
         */
        private int type;
        private String end_time;

        public int getType() {
            return type;
        }

        public String getEnd_time() {
            return end_time;
        }
    }

    /**
     * Pairs a node id with its load figure, one entry per element of a reply's node_load list.
     */
    public static class NodeLoadBean {
        private int id;
        private int load;

        public int getId() {
            return id;
        }

        public int getLoad() {
            return load;
        }
    }
}
