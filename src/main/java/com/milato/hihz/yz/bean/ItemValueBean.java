package com.milato.hihz.yz.bean;

/**
 * Reply of /app/getparamvalue?param=NAME: result 0 on success, info.value the current value.
 */
public class ItemValueBean {
    private int result;
    private InfoDTO info;

    public int getResult() {
        return result;
    }

    public InfoDTO getInfo() {
        return info;
    }

    public static class InfoDTO {
        private int value;

        public int getValue() {
            return value;
        }
    }
}
