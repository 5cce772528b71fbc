package com.milato.hihz.yz.bean;

import java.util.List;

/**
 * Reply of /app/getparamitems: the option texts of each setting.
 */
public class SettingParamItemsBean {
    private List<InfoDTO> info;

    public List<InfoDTO> getInfo() {
        return info;
    }

    public static class InfoDTO {
        private String name;
        private List<String> items;

        public String getName() {
            return name;
        }

        public List<String> getItems() {
            return items;
        }
    }
}
