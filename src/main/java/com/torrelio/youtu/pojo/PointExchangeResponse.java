package com.torrelio.youtu.pojo;

/**
 * Reply of a points exchange.
 */
public class PointExchangeResponse {
    /**
     * Filled by Gson; a missing ret reads as 0.
     */
    private int ret;
    private String points;

    public int getRet() {
        return ret;
    }

    public String getPoints() {
        return points;
    }
}
