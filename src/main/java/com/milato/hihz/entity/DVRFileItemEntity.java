/*
 * A serializable record of one recorder file: name, path, format, raw and formatted size, date and
 * time strings, a thumbnail path, a duration and a selection flag. Being Serializable lets a whole
 * item be put into an intent or bundle. compareTo sorts items chronologically using only the date
 * and time strings.
 */
package com.milato.hihz.entity;

import java.io.Serializable;

public class DVRFileItemEntity implements Comparable<DVRFileItemEntity>, Serializable {

    private String name;
    private String path;
    private String format;
    private String date;
    /**
     * Selection state lives on the item itself, so it travels with the item when the item is
     * serialized.
     */
    private boolean select;
    /**
     * Holds a display string that is set separately from size; nothing here keeps the two in step.
     */
    private String formatSize;
    private String time;
    private long size;

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    private String thumb;
    private float duration;
    private String hmstime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHmstime() {
        return hmstime;
    }

    public void setHmstime(String hmstime) {
        this.hmstime = hmstime;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }


    public String getFormatSize() {
        return formatSize;
    }

    public void setFormatSize(String formatSize) {
        this.formatSize = formatSize;
    }

    /**
     * Orders by date string, then by time string, both compared lexicographically, with null
     * sorting before any value at each level. Because comparison is by characters, the fields must
     * be fixed-width and zero-padded: "09:05" sorts before "10:00", but "9:05" sorts after
     * "10:00", since '9' is greater than '1'.
     */
    @Override
    public int compareTo(DVRFileItemEntity o) {
        if(o != null){
            if(getDate() != null && o.getDate() != null){
                // Dates differ, so the date alone decides and the time is not looked at.
                if(getDate().compareTo(o.getDate()) != 0){
                    return getDate().compareTo(o.getDate());
                }else{
                    if(getTime() != null && o.getTime() != null){
                        return getTime().compareTo(o.getTime());
                    }else if(getTime() == null && o.getTime() == null){
                        return 0;
                    }else if(getTime() == null){
                        return -1;
                    }else if(o.getTime() == null){
                        return 1;
                    }
                }
            }else if(getDate() == null && o.getDate() == null){
                if(getTime() != null && o.getTime() != null){
                    return getTime().compareTo(o.getTime());
                }else if(getTime() == null && o.getTime() == null){
                    return 0;
                }else if(getTime() == null){
                    return -1;
                }else if(o.getTime() == null){
                    return 1;
                }
            }else if(getDate() == null){
                return -1;
            }else if(o.getDate() == null){
                return 1;
            }
        }else{
            // A null argument sorts this item after it instead of throwing.
            return 1;
        }

        // Only satisfies the compiler; every branch above already returns a value.
        return 0;
    }
}
