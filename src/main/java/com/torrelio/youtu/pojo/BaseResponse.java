/*
 * Plain holder for a response's ret and context strings, with getters and setters that store
 * values without any checks.
 */
package com.torrelio.youtu.pojo;

public class BaseResponse {

    private String ret;

    private String context;


    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }
}
