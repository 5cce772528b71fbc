/*
 * Describes one entry of a file listing. It holds file-type and list-type enums, path and
 * real-path strings, date and time display strings, a numeric time value, size, attribute bits, a
 * selection flag and a camera index. compareTo orders entries by the time string alone, leaving
 * timeVal and date unused for sorting.
 */
package com.milato.hihz.entity;

import com.milato.hihz.common.Type;

public class JXWFileInfoEntity implements Comparable<JXWFileInfoEntity>{

    /**
     * Starts as the unknow constant, so it is non-null unless a caller explicitly sets null.
     */
    private Type.FileType mFileType = Type.FileType.unknow;
    private String name;
    private String filePath;
    private String time;
    private String hmsTime;
    private String realPath;
    private String date;
    /**
     * Held alongside the time string, but compareTo never reads it.
     */
    private long timeVal;
    private long size;
    private boolean select;
    private int attr;
    /**
     * Starts as the unknow constant, for the same reason as mFileType.
     */
    private Type.FileListType mListType = Type.FileListType.unknow;
    private int cameraIndex;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTimeVal() {
        return timeVal;
    }

    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }

    public Type.FileType getmFileType() {
        return mFileType;
    }

    public void setmFileType(Type.FileType mFileType) {
        this.mFileType = mFileType;
    }

    public String getHmsTime() {
        return hmsTime;
    }

    public void setHmsTime(String hmsTime) {
        this.hmsTime = hmsTime;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public Type.FileListType getmListType() {
        return mListType;
    }

    public void setmListType(Type.FileListType mListType) {
        this.mListType = mListType;
    }

    /**
     * A null time sorts before a non-null one, two nulls are equal, and otherwise the strings
     * compare lexicographically. For example, "10:00:00" versus "09:30:00" gives a positive
     * result, but unpadded "9:30:00" would sort after "10:00:00".
     */
    @Override
    public int compareTo(JXWFileInfoEntity o) {
        if(o != null){
            if(time == null && o.getTime() == null){
                return 0;
            }else if(time == null && o.getTime() != null){
                return -1;
            }else if(time != null && o.getTime() == null){
                return 1;
            }else if(time != null && o.getTime() != null){
                return time.compareTo(o.getTime());
            }
        }else{
            // A null argument sorts this entry after it instead of throwing.
            return 1;
        }

        // Only satisfies the compiler, because the four null and non-null cases above cover every
        // pair of time values.
        return 1;
    }

    /**
     * Primitive int, so it reads 0 until set.
     */
    public int getCameraIndex() {
        return cameraIndex;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }
}
