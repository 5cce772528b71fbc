/*
 * One Gson target for two replies: a getmediainfo reply leaves curcamid and camnum null, and a
 * getcamerainfo reply leaves rtsp null.
 */
package com.milato.hihz.sgk.bean;

/**
 * Reply of /app/getmediainfo (rtsp) and /app/getcamerainfo (curcamid, camnum) on SGK devices.
 */
public class SGKMediaInfoBean {
    private InfoDTO info;

    public InfoDTO getInfo() {
        return info;
    }

    public static class InfoDTO {
        private String rtsp;
        /**
         * An Integer, unlike the int in SGKDeviceAttrBean, so an absent value is null.
         */
        private Integer curcamid;
        private Integer camnum;

        public String getRtsp() {
            return rtsp;
        }

        public Integer getCurcamid() {
            return curcamid;
        }

        public Integer getCamnum() {
            return camnum;
        }
    }
}
