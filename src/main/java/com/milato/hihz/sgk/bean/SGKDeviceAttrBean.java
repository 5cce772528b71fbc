/*
 * Gson target in which only info is mapped; its nested fields take the reply's key names as
 * spelled.
 */
package com.milato.hihz.sgk.bean;

/**
 * Reply of /app/getdeviceattr on SGK devices.
 */
public class SGKDeviceAttrBean {
    private InfoDTO info;

    public InfoDTO getInfo() {
        return info;
    }

    public static class InfoDTO {
        private String softver;
        private String ssid;
        /**
         * An int, so a missing key reads as 0 rather than null; the setters let callers overwrite
         * the counts after parsing.
         */
        private int camnum;
        private int curcamid;

        public String getSoftver() {
            return softver;
        }

        public String getSsid() {
            return ssid;
        }

        public int getCamnum() {
            return camnum;
        }

        public void setCamnum(int camnum) {
            this.camnum = camnum;
        }

        public int getCurcamid() {
            return curcamid;
        }

        public void setCurcamid(int curcamid) {
            this.curcamid = curcamid;
        }
    }
}
