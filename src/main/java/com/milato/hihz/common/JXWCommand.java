/*
 * Builds the HTTP GET URLs for JXW camera commands, reading the camera address fresh on every call
 * so a changed address takes effect at once.
 */
package com.milato.hihz.common;

import android.net.Uri;

import com.milato.hihz.cgi.CameraCommand;

/**
 * URLs of the JXW (Novatek) protocol: http://ip/?custom=1&cmd=N[&par=P|&str=S]; see CmdCode.
 */
public class JXWCommand {

    private static String url(int cmd) {
        return "http://" + CameraCommand.getCameraIp() + "/?custom=1&cmd=" + cmd;
    }

    public static String getDefaultSetting(int cmd) {
        return url(cmd);
    }

    public static String getDefaultSetting(int cmd, String str) {
        // str is appended exactly as given, unlike setWifiSetting, so the caller must pass a value
        // that is already URL-safe.
        return url(cmd) + "&str=" + str;
    }

    public static String setCommandParams(int cmd) {
        return url(cmd);
    }

    public static String setCommandParams(int cmd, int par) {
        return url(cmd) + "&par=" + par;
    }

    public static String setWifiSetting(int cmd, String str) {
        return url(cmd) + "&str=" + Uri.encode(str);
    }

    /** Thumbnail (4001) or screennail (4002) of a file on the camera. */
    public static String getVideoThumb(int cmd, String realPath) {
        return "http://" + CameraCommand.getCameraIp() + realPath + "?custom=1&cmd=" + cmd;
    }
}
