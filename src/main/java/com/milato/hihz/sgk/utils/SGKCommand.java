/*
 * Builds the HTTP request URLs for the camera's "/app/..." endpoints and holds static state that
 * every caller shares: the recording flags and the last device attribute bean stored. Each URL
 * builder reads CameraCommand.getCameraIp() when it is called, so a changed camera address applies
 * to the next URL built. The builders only return strings. sendRequestForImage is the one method
 * here that performs a request: it fetches a URL, over a Wi-Fi network when one is found, and
 * returns the response body as bytes.
 */
package com.milato.hihz.sgk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.sgk.bean.SGKDeviceAttrBean;
import com.milato.hihz.vlc.VLCApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SGKCommand {

    /**
     * isCurrentRecording and isRecording both start true. setIsRecording writes both of them, but
     * setIsCurrentRecording writes only the first, so the two flags can end up with different
     * values.
     */
    public static boolean isCurrentRecording = true;
    public static boolean isStopRecord = false;
    public static boolean isRecording = true;

    /**
     * Stays null until setDeviceAttrBean is called, so getDeviceAttrBean can return null.
     */
    public static SGKDeviceAttrBean mDeviceAttrBean;

    public static final String EMR = "emr";
    public static final String EVENT = "event";
    public static final String LOOP = "loop";
    public static final String MIC = "mic";
    public static final String REC = "rec";
    public static final String PARKING_MONITOR = "parking_monitor";
    public static final String GSR_SENSITIVITY = "gsr_sensitivity";
    public static final String PARK_GSR_SENSITIVITY = "park_gsr_sensitivity";
    public static final String SWITCH_CAM = "switchcam";
    public static final String REC_RESOLUTION = "rec_resolution";
    public static final String SD = "sd";
    public static final String REC_SPILT_DURATION = "rec_split_duration";


    public static String getParamItems() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getparamitems?param=all";
    }

    public static String getParamValue() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getparamvalue?param=all";
    }

    /**
     * The parameter name is appended as given, without encoding, so callers must pass a value that
     * is already URL-safe.
     */
    public static String getParamValue(String param) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getparamvalue?param=" + param;
    }


    public static String getDeviceAttr() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getdeviceattr";
    }

    /**
     * The int is written in decimal: 8 gives "...settimezone?timezone=8" and -5 gives
     * "timezone=-5".
     */
    public static String setTimeZone(int timeZone) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/settimezone?timezone=" + timeZone;
    }

    /**
     * The date text is appended unchanged, so its format is decided entirely by the caller.
     */
    public static String setSysTime(String date) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setsystime?date=" + date;
    }

    public static String getMediaInFo() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getmediainfo";
    }

    public static String getEnterPlayBack() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/playback?param=enter";
    }

    public static String getExitPlayBack() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/playback?param=exit";
    }

    public static String getEnterSetting() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setting?param=enter";
    }

    public static String getExitSetting() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setting?param=exit";
    }

    public static String snapshot() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/snapshot";
    }

    public static String setParamValue(String key, String value) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setparamvalue?param=" + key + "&value=" + value;
    }

    public static String reset() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/reset";
    }

    public static String sdFormat() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/sdformat";
    }

    public static String getSDInfo() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getsdinfo";
    }

    /**
     * SSID and password are percent-encoded, so characters such as '&', '#' or spaces reach the
     * camera as typed.
     */
    public static String setWiFiSSID(String param) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setwifi?wifissid=" + Uri.encode(param);
    }

    /**
     * Uses the same encoding as setWiFiSSID, so a password such as "a b&c" is sent as "a%20b%26c".
     */
    public static String setWiFiPwd(String param) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/setwifi?wifipwd=" + Uri.encode(param);
    }

    public static String wifiReboot() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/wifireboot";
    }

    /**
     * Unlike getParamValue(), which asks for "all", this asks only for the "rec" value.
     */
    public static String getParamsValue() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getparamvalue?param=rec";
    }

    /**
     * For example, getFileList("loop", 0, 19) gives "...getfilelist?folder=loop&start=0&end=19".
     */
    public static String getFileList(String param, int start, int end) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getfilelist?folder=" + param + "&start="+start+"&end="+end;
    }

    /**
     * The file name is appended as given, without encoding.
     */
    public static String getThumbNail(String file) {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getthumbnail?file=" + file;
    }

    public static String getCameraInfo() {
        return "http://" + CameraCommand.getCameraIp()
                + "/app/getcamerainfo";
    }

    public static void setDeviceAttrBean(SGKDeviceAttrBean deviceAttrBean) {
        mDeviceAttrBean = deviceAttrBean;
    }

    public static SGKDeviceAttrBean getDeviceAttrBean() {
        return mDeviceAttrBean;
    }

    public static void setIsRecording(boolean bool) {
        // The chained assignment gives both flags the same value in one step.
        isRecording = isCurrentRecording = bool;
    }

    public static boolean isIsRecording() {
        return isRecording;
    }

    public static boolean isIsCurrentRecording() {
        return isCurrentRecording;
    }

    public static void setIsCurrentRecording(boolean isCurrentRecording) {
        SGKCommand.isCurrentRecording = isCurrentRecording;
    }

    /**
     * 获取图片 流
     */
    public static byte[] sendRequestForImage(URL url) {
        //优先使用 WiFi 网络发起请求
        Network locationNetwork = null;
        // Returns the whole response body. It returns null on a non-200 status or on any
        // exception, so callers must check for null.
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) VLCApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Takes the first network whose type is TYPE_WIFI and stops looking. If no network
            // matches, locationNetwork stays null and the default network is used.
            Network[] networks = cm.getAllNetworks();
            for (Network tempNetwork : networks) {
                NetworkInfo info = cm.getNetworkInfo(tempNetwork);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    locationNetwork = tempNetwork;
                    break;
                }
            }
            // This sets a JVM-wide system property, so it affects every later URLConnection in the
            // process, not just this one.
            System.setProperty("http.keepAlive", "true");
            InputStream inputStream;
            HttpURLConnection urlConnection;
            //找到 WiFi 网络时通过它打开连接，否则使用默认网络
            if (locationNetwork != null) {
                // Network.openConnection binds the request to the Wi-Fi network, so it reaches the
                // camera even when the system's default network is a different one.
                urlConnection = (HttpURLConnection) locationNetwork.openConnection(url);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // setRequestProperty replaces any earlier Connection value, and the addRequestProperty
            // call on the next line adds a second one, so both values are sent.
            urlConnection.setRequestProperty("Connection", "HTTP/1.1");
            urlConnection.addRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Keep-Alive", "timeout=5, max=100");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // A connect that takes longer than 3 s, or a single read that stalls for more than 8
            // s, throws SocketTimeoutException. The catch below handles it and the method returns
            // null.
            urlConnection.setConnectTimeout(3000);//连接超出时间
            urlConnection.setReadTimeout(8000);//读取数据超出时间

            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // At this point byteArrayOutputStream is still null, so the finally block has nothing
            // to close.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            //接口返回的数据流
            inputStream = urlConnection.getInputStream();
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count = 0;
            //把接口返回的数据，写入到已经定义好的byteArrayOutputStream流中
            while ((count = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            inputStream.close();
            urlConnection.disconnect();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
