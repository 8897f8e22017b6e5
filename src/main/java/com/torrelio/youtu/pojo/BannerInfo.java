/*
 * Gson-mapped holder for one banner entry. The JSON keys banner, event and event_value fill the
 * three fields, and @Expose marks each one for a Gson instance set to handle only exposed fields.
 */
package com.torrelio.youtu.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannerInfo {
    @SerializedName("banner")
    @Expose
    private String banner;
    @SerializedName("event")
    @Expose
    private Integer event;
    @SerializedName("event_value")
    @Expose
    private String eventValue;

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public Integer getEvent() {
        return event;
    }

    public void setEvent(Integer event) {
        this.event = event;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }
}
