/*
 * A plain holder for a command number, a status code and two string payloads; the ints read 0 and
 * the strings null until they are set.
 */
package com.milato.hihz.entity;

public class JXWCmdEntity {
    private int Cmd;
    private int Status;
    private String Value;
    private String Str;

    public int getCmd() {
        return Cmd;
    }

    /**
     * Assigns the capitalised field; the parameter name differs only in case, so no this.
     * qualifier is needed.
     */
    public void setCmd(int cmd) {
        Cmd = cmd;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getStr() {
        return Str;
    }

    public void setStr(String str) {
        Str = str;
    }
}
