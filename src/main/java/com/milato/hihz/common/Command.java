/*
 * Builds a plain String GET query for one CGI property on the current camera host, the same form
 * CameraCommand builds as a URL.
 */
package com.milato.hihz.common;

import com.milato.hihz.cgi.CameraCommand;

/**
 * CGI queries as URL strings for ShortTimeTask.
 */
public class Command {

    public static final String PROPERTY_TIMESTAMP = "Camera.Preview.MJPEG.TimeStamp.*";

    public static String getDefaultSetting(String property) {
        return "http://" + CameraCommand.getCameraIp() + CameraCommand.CGI_PATH + "?action=get&property=" + property;
    }
}
