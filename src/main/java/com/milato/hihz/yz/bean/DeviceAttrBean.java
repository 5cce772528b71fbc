package com.milato.hihz.yz.bean;

/**
 * Reply of the YZ /app/getdeviceattr, /app/getmediainfo and /app/getsdinfo requests; each fills
 * its own part of info.
 */
public class DeviceAttrBean {
    private InfoDTO info;

    public InfoDTO getInfo() {
        return info;
    }

    public static class InfoDTO {
        private String softver;
        private String ssid;
        private String rtsp;
        private int camnum;
        private int curcamid;
        private int free;
        private int total;

        public String getSoftver() {
            return softver;
        }

        public String getSsid() {
            return ssid;
        }

        public String getRtsp() {
            return rtsp;
        }

        public int getCamnum() {
            return camnum;
        }

        public int getCurcamid() {
            return curcamid;
        }

        public int getFree() {
            return free;
        }

        public int getTotal() {
            return total;
        }
    }
}
