/*
 * Carries one ShortTimeTask result from the worker thread to onResult; both the task and
 * TaskCallback.onTaskDoing write into it.
 */
package com.milato.hihz.http;

/**
 * Outcome of a ShortTimeTask: HTTP status (-1 without one), body, and what the callback parsed.
 */
public class HttpResultBean {

    /**
     * Stays -1 when the connection fails before any status arrives.
     */
    private int code = -1;
    private String result;
    private Object obj;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
