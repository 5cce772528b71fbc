/*
 * Builds HTTP request URLs for the camera's /app/ endpoints, and fetches the bytes at a URL over a
 * Wi-Fi network when one exists. Every URL method reads CameraCommand.getCameraIp() at the moment
 * it is called, so a changed IP only affects URLs built afterwards. The class also keeps static
 * recording flags and a cached DeviceAttrBean. These are shared across the whole process and
 * change only through the setters below.
 */
package com.milato.hihz.yz.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.yz.bean.DeviceAttrBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class YZCommand {
    public static final String REC_SPILT_DURATION = "rec_split_duration";
    public static final String REC_RESOLUTION = "rec_resolution";
    public static final String SWITCH_CAM = "switchcam";
    public static final String GSR_SENSITIVITY = "gsr_sensitivity";
    public static final String PARK_GSR_SENSITIVITY = "park_gsr_sensitivity";
    public static final String PARKING_MONITOR = "parking_monitor";
    public static final String EMR = "emr";
    public static final String LOOP = "loop";
    public static final String MIC = "mic";
    public static final String SD = "sd";
    public static final String EVENT = "event";
    public static final String REC = "rec";
    /**
     * All three flags are plain static booleans, and isRecording and isCurrentRecording both start
     * true.
     */
    public static boolean isStopRecord = false;
    public static boolean isRecording = true;
    public static boolean isCurrentRecording = true;
    /**
     * Stays null until setDeviceAttrBean is called, so getDeviceAttrBean can return null.
     */
    public static DeviceAttrBean mDeviceAttrBean;

    public static String getDeviceAttr() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getdeviceattr";
    }

    public static String getEnterRecorder() {
        return "http://" + CameraCommand.getCameraIp() + "/app/enterrecorder";
    }

    public static String getExitRecorder() {
        return "http://" + CameraCommand.getCameraIp() + "/app/exitrecorder";
    }

    public static String getEnterSetting() {
        return "http://" + CameraCommand.getCameraIp() + "/app/setting?param=enter";
    }

    public static String getExitSetting() {
        return "http://" + CameraCommand.getCameraIp() + "/app/setting?param=exit";
    }

    public static String getParamItems() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getparamitems?params=all";
    }

    public static String getParamValue() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getparamvalue?params=all";
    }

    /**
     * paramItem is appended without encoding, so it must already be URL-safe text.
     */
    public static String getParamValue(String paramItem) {
        return "http://" + CameraCommand.getCameraIp() + "/app/getparamvalue?param=" + paramItem;
    }

    public static String setParamValue(String paramItem, String paramValue) {
        return "http://" + CameraCommand.getCameraIp() + "/app/setparamvalue?param=" + paramItem + "&value=" + paramValue;
    }

    public static String getMediaInFo() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getmediainfo";
    }

    /**
     * Produces the same URL as getParamValue(REC).
     */
    public static String getParamsValue() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getparamvalue?param=rec";
    }

    public static String getRecDurationValue() {
        return "http://" + CameraCommand.getCameraIp() +"/app/getrecduration";
    }

    public static String getSDInfo() {
        return "http://" + CameraCommand.getCameraIp() + "/app/getsdinfo";
    }

    public static String setWiFiSSID(String ssid) {
        // The SSID is percent-encoded so spaces or '&' cannot change the request.
        return "http://" + CameraCommand.getCameraIp() + "/app/setwifi?wifissid=" + Uri.encode(ssid);
    }

    /**
     * Each setwifi URL carries only one of the SSID or the password, so changing both takes two
     * separate requests.
     */
    public static String setWiFiPwd(String pwd) {
        return "http://" + CameraCommand.getCameraIp() + "/app/setwifi?wifipwd=" + Uri.encode(pwd);
    }

    public static String wifiReboot() {
        return "http://" + CameraCommand.getCameraIp() + "/app/wifireboot";
    }

    public static String sdFormat() {
        return "http://" + CameraCommand.getCameraIp() + "/app/sdformat";
    }

    public static String reset() {
        return "http://" + CameraCommand.getCameraIp() + "/app/reset";
    }

    public static String snapshot() {
        return "http://" + CameraCommand.getCameraIp() + "/app/snapshot";
    }

    public static String getEnterPlayBack() {
        return "http://" + CameraCommand.getCameraIp() + "/app/playback?param=enter";
    }

    public static String getExitPlayBack() {
        return "http://" + CameraCommand.getCameraIp() + "/app/playback?param=exit";
    }

    /**
     * start and end are written as decimal ints. folder is inserted verbatim.
     */
    public static String getFileList(String folder, int start, int end) {
        return "http://" + CameraCommand.getCameraIp() + "/app/getfilelist?folder=" + folder + "&start=" + start + "&end=" + end;
    }

    public static String getThumbNail(String file) {
        return "http://" + CameraCommand.getCameraIp() + "/app/getthumbnail?file=" + file;
    }

    /**
     * A negative offset is written with its sign, so -5 gives "timezone=-5".
     */
    public static String setTimeZone(int timezone) {
        return "http://" + CameraCommand.getCameraIp() + "/app/settimezone?timezone=" + timezone;
    }

    /**
     * date is inserted verbatim, without encoding.
     */
    public static String setSysTime(String date) {
        return "http://" + CameraCommand.getCameraIp() + "/app/setsystime?date=" + date;
    }

    public static void setDeviceAttrBean(DeviceAttrBean bean)
    {
        mDeviceAttrBean = bean;
    }

    public static DeviceAttrBean getDeviceAttrBean()
    {
        return mDeviceAttrBean;
    }

    /**
     * The chained assignment sets both flags to the same value. Only setIsCurrentRecording can
     * make them differ.
     */
    public static void setIsRecording(boolean isRecording) {
        YZCommand.isRecording = isCurrentRecording = isRecording;
    }

    public static boolean isIsRecording() {
        return isRecording;
    }

    public static boolean isIsCurrentRecording() {
        return isCurrentRecording;
    }

    public static void setIsCurrentRecording(boolean isCurrentRecording) {
        YZCommand.isCurrentRecording = isCurrentRecording;
    }


    /**
     * @param url 图片路径
     * @return 图片资源
     */
    public static byte[] sendRequestForImage(URL url) {
        ByteArrayOutputStream outStream = null;

        try {
            HttpURLConnection conn = null;
            // Depends on VLCApplication.getAppContext() being available to look up the
            // connectivity service.
            ConnectivityManager connManager = (ConnectivityManager)VLCApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connManager.getAllNetworks();
            Network activeNetwork = null;
            // Picks the first network reported as Wi-Fi. Opening the connection through that
            // Network sends the request over Wi-Fi even when another network is the system
            // default.
            for (Network network : networks) {
                NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // 找到WLAN网络
                    activeNetwork = network;
                    break;
                }
            }

            // 设置一下长连接
            System.setProperty("http.keepAlive", "true");
            if(activeNetwork!=null) {
                conn = (HttpURLConnection) activeNetwork.openConnection(url);
            }
            else {
                // 找不到WLAN网络，那就用回默认
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestProperty("Connection", "HTTP/1.1");
            // addRequestProperty appends a second value to the Connection header rather than
            // replacing "HTTP/1.1".
            conn.addRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Keep-Alive", "timeout=5, max=100");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // A connect taking over 3 s or a read stalling over 8 s throws a timeout, which the
            // catch below turns into a null return.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(8000);
            conn.connect();
            int result = conn.getResponseCode();
            if (result == 200) {
                InputStream inputStream = conn.getInputStream();
                outStream = new ByteArrayOutputStream();
                // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                byte[] data = outStream.toByteArray();
                inputStream.close();
                conn.disconnect();
                return data;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after a successful return. Closing a
            // ByteArrayOutputStream does not affect the array already taken from it.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when an exception was caught.
        return null;
    }
}
