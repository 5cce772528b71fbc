/*
 * A mutable holder for one file download's progress. It records the file name and path, total
 * length, bytes received so far, a percent value, a position and count for a batch of files, plus
 * a code and an id. It does no computing; every value has to be set by the caller.
 */
package com.milato.hihz.entity;

public class DownloadFileEntity {

    private int code;
    private int idx;
    /**
     * Total length, to be read together with crtlen as the received count.
     */
    private long filelen;
    private long crtlen;
    private String filename;
    private String filepath;
    private long id;
    /**
     * Stored independently of crtlen and filelen: with crtlen 50 and filelen 200, percent stays at
     * its old value until setPercent(25) is called.
     */
    private int percent;
    private int filecount;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getFilelen() {
        return filelen;
    }

    public void setFilelen(long filelen) {
        this.filelen = filelen;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getFilecount() {
        return filecount;
    }

    public void setFilecount(int filecount) {
        this.filecount = filecount;
    }

    public long getCrtlen() {
        return crtlen;
    }

    public void setCrtlen(long crtlen) {
        this.crtlen = crtlen;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
