/*
 * Holds one settings option: an int index, size and frame-rate strings, an int type and a display
 * name. The ints read 0 and the strings null until they are set.
 */
package com.milato.hihz.entity;

public class JXWSetOneEntity {

    /**
     * 0 by default, which cannot be told apart from a real option at index 0.
     */
    private int Index;
    private String Size;
    private String FrameRate;
    /**
     * An int field that only shares its name with the Type class used elsewhere; it is not that
     * type.
     */
    private int Type;
    private String Name;

    public int getIndex() {
        return Index;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public String getFrameRate() {
        return FrameRate;
    }

    public void setFrameRate(String frameRate) {
        FrameRate = frameRate;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
