/*
 * Gson target for every socket reply; each message id fills only the fields it carries, so unset
 * ints and longs stay 0 and lists and strings stay null.
 */
package com.milato.hihz.entity;

import java.util.List;

/**
 * A socket-protocol reply (JSON); rval 0 is success. param is a String or a list of one-key maps.
 */
public class RevEntity {

    /**
     * Because 0 means success, a reply without an rval field also reads as success.
     */
    private int rval;
    private int msg_id;
    private String type;
    /**
     * Declared as Object, so Gson yields either a String or a List of Maps here; callers must
     * check which before casting.
     */
    private Object param;
    private List<String> options;
    private String path;
    private List<String> listing;
    private int totalFileNum;
    private String firm_ver;
    private long total_space;
    private long free_space;
    private String ssid;
    private String passwd;

    public int getRval() {
        return rval;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public String getType() {
        return type;
    }

    public Object getParam() {
        return param;
    }

    public List<String> getOptions() {
        return options;
    }

    public String getPath() {
        return path;
    }

    public List<String> getListing() {
        return listing;
    }

    public int getTotalFileNum() {
        return totalFileNum;
    }

    public String getFirm_ver() {
        return firm_ver;
    }

    public long getTotal_space() {
        return total_space;
    }

    public long getFree_space() {
        return free_space;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPasswd() {
        return passwd;
    }
}
