/*
 * Holds one received message as a string msgid, a nested InfoDTO carrying integer status and
 * value, and an integer time, each read and written through plain getters and setters with no
 * checks.
 */
package com.milato.hihz.yz.bean;

public class SocketReceiveBean {

    private String msgid;
    private InfoDTO info;
    private Integer time;

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public InfoDTO getInfo() {
        return info;
    }

    public void setInfo(InfoDTO info) {
        this.info = info;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    /**
     * Both fields are boxed Integers, so a value that was never set reads back as null rather than
     * 0.
     */
    public static class InfoDTO {

        private Integer status;

        public void setStatus(Integer status) {
            this.status = status;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        private Integer value;


    }
}
