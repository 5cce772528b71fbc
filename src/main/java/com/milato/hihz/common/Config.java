/*
 * Holds process-wide static state that screens read and write directly: storage paths, flags for
 * the connected camera type and session, and run settings. setting resolves a value from a system
 * property first, then from SharedPreferences.
 */
package com.milato.hihz.common;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;

/**
 * App-wide mutable settings, paths and connection state.
 */
public class Config {

    public static String SDCARD_ROOT;
    public static String FILE_ROOT;
    public static String VERSION_DOWNLOAD_PATH;
    /** Folder the DVR log files are downloaded to, ending with a separator. */
    public static String PATH_DVR_LOG = appRoot() + "HiDvr" + File.separator + "DvrLog" + File.separator;

    public static boolean isChina = false;
    /** True while a JXW (Novatek) camera is connected. */
    public static boolean isOtherConnectDvr = false;
    /** Set once the password of a protected device was entered. */
    public static boolean isAllowUserSee = false;
    /** Number of camera lenses of the JXW device, 0 = not yet known. */
    public static int CAMERACOUNT = 0;
    public static int CURRENT_PAGE_IDX = 0;
    public static Type.WIFI_APP_MODE_CMD JXW_DVR_MODE = null;
    /** Session token of the socket protocol, sent as "token" in every request. */
    public static int DVR_SESSION = 0;
    /** Live stream URL of the socket protocol device. */
    public static String RTSP_URL;

    /**
     * Runs during class initialisation for PATH_DVR_LOG. If Config is first used before the app
     * context exists, or the app folder is unavailable, the public external storage root is used
     * instead.
     */
    private static String appRoot() {
        Context ctx = VLCApplication.getAppContext();
        File dir = ctx != null ? ctx.getExternalFilesDir(null) : null;
        return (dir != null ? dir.getAbsolutePath() : Environment.getExternalStorageDirectory().getPath()) + File.separator;
    }

    /**
     * A run setting: the system property of that name, else the SharedPreferences key, else null.
     * The camera address ("hihz.camera" / "camera_host") and the server base URL ("hihz.server" /
     * "server_url") are read here.
     */
    public static String setting(String property, String prefKey) {
        // A system property overrides the stored preference; SharedPreferences are read only when
        // the property is empty and a context exists.
        String value = System.getProperty(property);
        Context ctx = VLCApplication.getAppContext();
        if (TextUtils.isEmpty(value) && ctx != null) {
            value = (String) SPUtils.get(ctx, prefKey, "");
        }
        // Empty strings from either source become null, so callers test only for null, as
        // getCameraIp does.
        return TextUtils.isEmpty(value) ? null : value;
    }
}
