package com.milato.hihz.yz.bean;

import java.util.List;

/**
 * Reply of /app/getparamvalue for all settings: each value indexes that setting's items.
 */
public class SettingParamValueBean {
    private List<InfoDTO> info;

    public List<InfoDTO> getInfo() {
        return info;
    }

    public static class InfoDTO {
        private String name;
        private int value;

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }
}
