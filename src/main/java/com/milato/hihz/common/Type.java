/*
 * Holds the app's shared enums; each getVal returns either the ordinal or the name, so a
 * constant's position or spelling is the value that gets stored and sent.
 */
package com.milato.hihz.common;

/**
 * Enums shared across the app. Int values are the declaration order: they are stored (device_type)
 * and sent to the camera, so new constants go at the end.
 */
public class Type {

    /** Camera model; the value is kept in SharedPreferences "device_type". */
    public enum DeviceType {
        UNKNOW, SG09, A60, A60FR, HIDVR, F6, F5, HIDVR_PRO, HiDVR_F6, SG09_HLA, HZ_X1, HS01, HS02, HS03,
        wHIDVR, wLIPSTICK, wSG09p, SG09p, wF6, wAIWAYS, wINFINITI, wEMOTION, HIDVR_PROU, HIDVR_PROUE,
        HS02t, U5a, SG09a, HS03t, F6a, SG11, HIDVRa, SG09c, U5e, SG09e, HS02e, HS02te, SG09ch, SG09ctu,
        F11P, F8S, F8V, SG18A;

        /**
         * Returns the ordinal, so UNKNOW is 0 and SG09 is 1; reordering or inserting constants
         * changes what an already stored device_type value means.
         */
        public int getVal() {
            return ordinal();
        }
    }

    /** Model key of the firmware (OTA) server, also the name of its local download folder. */
    public enum DvrVersionType {
        /**
         * The order differs from DeviceType (F5 comes after HS03 here), which works only because
         * getVal returns the name rather than the ordinal.
         */
        SG09, A60, A60FR, HIDVR, F6, HIDVR_PRO, HiDVR_F6, SG09_HLA, HZ_X1, HS01, HS02, HS03, F5, wHIDVR,
        wLIPSTICK, wSG09p, SG09p, wF6, wAIWAYS, wINFINITI, wEMOTION, HIDVR_PROU, HIDVR_PROUE, HS02t, U5a,
        SG09a, HS03t, F6a, SG11, HIDVRa, SG09c, U5e, SG09e, HS02e, HS02te, SG09ch;

        /**
         * The name is the server key exactly as spelled, case included, e.g. "wF6".
         */
        public String getVal() {
            return name();
        }
    }

    /** Firmware upload state. */
    public enum UploadStatus {
        DEFAULT, DOING, SUCCESS, FAILED;

        public int getVal() {
            return ordinal();
        }
    }

    /** JXW picture-in-picture style (cmd 3028): which lens is shown. */
    public enum DUALCAM_SETTING {
        /**
         * getVal gives FRONT 0, BEHIND 1, BOTH 2 and BOTH2 3 as the cmd 3028 parameter.
         */
        DUALCAM_FRONT, DUALCAM_BEHIND, DUALCAM_BOTH, DUALCAM_BOTH2;

        public int getVal() {
            return ordinal();
        }
    }

    /** JXW working mode (cmd 3001): photo 0, movie 1, playback 2. */
    public enum WIFI_APP_MODE_CMD {
        WIFI_APP_MODE_PHOTO, WIFI_APP_MODE_MOVIE, WIFI_APP_MODE_PLAYBACK;

        public int getVal() {
            return ordinal();
        }
    }

    /** Row kind of the JXW file list, used as RecyclerView view type. */
    public enum FileListType {
        /**
         * Ordinals 0 to 4 become view type ids, so adding a constant adds a new view type.
         */
        category, categoryblank, item, itemblank, unknow;

        public int getVal() {
            return ordinal();
        }
    }

    /** Media kind of a JXW file. */
    public enum FileType {
        image, video, unknow;

        public int getVal() {
            return ordinal();
        }
    }
}
