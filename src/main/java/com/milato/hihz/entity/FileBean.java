/*
 * A plain record linking a remote file URL to its local path, together with the expected length, a
 * database row id and a completion flag.
 */
package com.milato.hihz.entity;

public class FileBean {
    /**
     * Primitive long, so it reads 0 until set, the same as a real id of 0.
     */
    private long dbID;
    private String fileurl;
    /**
     * Expected length, 0 until set.
     */
    private long filelen;
    private boolean status;//false:代表还没下载，true代表完成。

    private String localpath;

    public String getFileurl() {
        return fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public long getDbID() {
        return dbID;
    }

    public void setDbID(long dbID) {
        this.dbID = dbID;
    }

    public long getFilelen() {
        return filelen;
    }

    public void setFilelen(long filelen) {
        this.filelen = filelen;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }
}
