package com.milato.hihz.utils;

import android.net.Uri;

import com.milato.hihz.cgi.CameraCommand;

import java.util.Arrays;
import java.util.List;

public class DVRCommand {

    /**
     * Some API_ constants share their names with the methods below that send them; Java keeps
     * fields and methods in separate namespaces, so API_DVR_SD_INFO() passes the field
     * API_DVR_SD_INFO as the property.
     */
    public static final String API_DVR_MENU = "Camera.Menu.*";
    public static final String DVR_PREVIEW = "Camera.Preview.*";
    public static final String API_DVR_PREVIEW_STATUS = "Camera.Preview.MJPEG.status.*";
    public static final String API_DVR_PREVIEW_RECORD_STATUS = "Camera.Preview.MJPEG.status.record";
    public static final String API_DVR_SD_INFO = "Camera.Menu.CardInfo.*";
    public static final String API_DVR_IMEI = "GetImei";

    public static final String DVR_SYNC_TIME = "TimeSettings";
    public static final String RECORD = "record";
    public static final String CAPTURE = "capture";


    public static final String SD = "SD0";
    public static final String EVENT = "Event";
    public static final String RECORDING = "Recording";
    public static final String PHOTO = "photo";
    public static final String TIMELAPSE = "TimeLapse";
    public static final String DCIM = "DCIM";
    public static final String FW_VERSION = "Camera.Menu.FWversion";

    public static final String CGI_PATH = "/cgi-bin/Config.cgi";

    /**
     * These action fields are not final, so reassigning one changes every URL built afterwards.
     */
    public static String ACTION_SET = "set";
    public static String ACTION_GET = "get";
    public static String ACTION_DEL = "del";
    public static String ACTION_DIR = "dir";

    public static String ACTION_ON = "ON";
    public static String ACTION_OFF = "OFF";
    public static String ACTION_ENABLE = "ENABLE";
    public static String ACTION_DISABLE = "DISABLE";

    public static final String FORMAT = "format";
    /**
     * 还原默认设置，恢复出厂设置
     */
    public static final String FACTORY_RESET = "FactoryReset";
    public static final String RESET = "reset";

    public static final String SETTING_ITEM1 = "Camera.Menu.GSensor";//碰撞触发功能
    public static final String SETTING_ITEM1_VALUE = "GSensor";

    public static final String SETTING_ITEM2 = "Camera.Menu.VolAdj";
    public static final String SETTING_ITEM2_VALUE = "Camera.Menu.VolAdj";

    public static final String SETTING_ITEM3 = "Camera.Menu.LoopingVideo";//循环录影
    public static final String SETTING_ITEM3_VALUE = "LoopingVideo";//循环录影

    public static final String SETTING_ITEM4 = "Camera.Menu.ParkingMonitor";//停车监控
    public static final String SETTING_ITEM4_VALUE = "ParkingMonitor";//停车监控

    public static final String SETTING_ITEM5 = "Camera.Menu.MovieAudio";//录音
    public static final String SETTING_ITEM5_VALUE = "MovieAudio";//录音

    public static final String SETTING_ITEM6 = "Camera.Menu.TimeLapseRecord";//延时录影
    public static final String SETTING_ITEM6_VALUE = "TimeLapseRecord";//延时录影

    public static final String SETTING_ITEM7 = "Camera.Menu.FlipSensor";//重力变向
    public static final String SETTING_ITEM7_VALUE = "FlipSensor";//重力变向

    public static final String SETTING_ITEM8 = "Camera.Menu.CatEnable";//隐私缩放模块
    public static final String SETTING_ITEM8_VALUE = "CatEnable";//隐私缩放模块

    public static final String SETTING_ITEM9 = "Camera.Menu.safeDriverPrompt";//专心驾车提醒

    public static final String SETTING_ITEM10 = "Camera.Menu.CardInfo.Total";//SD卡总容量

    public static final String SETTING_ITEM11 = "Camera.Menu.CardInfo.Free";//SD卡空余容量

    public static final String SETTING_ITEM12 = "Camera.Menu.GPSWatermark";//GPS 水印
    public static final String SETTING_ITEM12_VALUE = "GPSWatermark";//GPS 水印

    /**
     * Holds the same property and value strings as SETTING_ITEM12.
     */
    public static final String SETTING_ITEM13 = "Camera.Menu.GPSWatermark";
    public static final String SETTING_ITEM13_VALUE = "GPSWatermark";

    public static final String SETTING_ITEM14 = "Camera.Menu.SscarAudio";//静音模式
    public static final String SETTING_ITEM14_VALUE = "SscarAudio";

    public static final String SETTING_ITEM15 = "Camera.Menu.VoiceTimbre";//提示音/按键音
    public static final String SETTING_ITEM15_VALUE = "VoiceTimbre";

    public static final String SETTING_ITEM16 = "Camera.Menu.Videores";//录影尺寸
    public static final String SETTING_ITEM16_VALUE = "Videores";

    public static final String SETTING_ITEM17 = "Camera.Menu.PowerSound";//开机提示音
    public static final String SETTING_ITEM17_VALUE = "PowerSound";

    public static final String WIFI_AP_SSID = "Net.WIFI_AP.SSID";
    public static final String WIFI_AP_CRYPTO_KEY = "Net.WIFI_AP.CryptoKey";

    public static final String WIFI_AP2_SSID = "Net.WIFI_STA.AP.2.SSID";
    public static final String WIFI_AP2_CRYPTO_KEY = "Net.WIFI_STA.AP.2.CryptoKey";


    /**
     * Arrays.asList returns a fixed-size list: elements can be replaced, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> DEFAULT_DVR_IP_LIST = Arrays.asList("192.168.1.1", "192.168.63.9");

    public static final String VIDEO = "Video";

    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_ALL = "all";

    /**
     * Stays null until setDvrFWVersion is called; it is public, so it can also be assigned
     * directly.
     */
    public static String dvrFWVersion = null;

    public static String API_DVR_SYNC_TIME() {
        // The pattern puts a $ after each of year, month, day, hour, minute and second, including
        // a trailing one, and the value is appended without encoding.
        return buildValueDvrUrl(ACTION_SET, DVR_SYNC_TIME, DateFormatUtils.getCurrentTimeString("yyyy$MM$dd$HH$mm$ss$"));
    }

    public static String API_DVR_PREVIEW() {
        return buildDvrUrl(ACTION_GET, DVR_PREVIEW);
    }

    public static String API_DVR_TAKE_PHOTO() {
        // Taking a photo and controlling recording both set the Video property and differ only in
        // the value, capture or record.
        return buildValueDvrUrl(ACTION_SET, VIDEO, CAPTURE);
    }

    public static String API_DVR_RECORD_STATUS() {
        return buildDvrUrl(ACTION_GET, API_DVR_PREVIEW_STATUS);
    }

    public static String API_DVR_RECORD_CONTROL() {
        return buildValueDvrUrl(ACTION_SET, VIDEO, RECORD);
    }

    public static String API_DVR_FW_VERSION() {
        return buildDvrUrl(ACTION_GET, FW_VERSION);
    }

    public static String API_DVR_SETTING() {
        return buildDvrUrl(ACTION_GET, API_DVR_MENU);
    }

    public static String API_DVR_SD_INFO() {
        return buildDvrUrl(ACTION_GET, API_DVR_SD_INFO);
    }

    public static String API_DVR_IMEI() {
        return buildDvrUrl(ACTION_GET, API_DVR_IMEI);
    }

    public static String API_DVR_FORMAT_SD() {
        return buildValueDvrUrl(ACTION_SET, SD, FORMAT);
    }

    public static String API_DVR_SET_VALUE(String item, String value) {
        // Neither item nor value is encoded here, so a value containing & or spaces must be
        // encoded by the caller.
        return buildValueDvrUrl(ACTION_SET, item, value);
    }

    public static String API_DVR_FACTORY() {
        return buildValueDvrUrl(ACTION_SET, FACTORY_RESET, RESET);
    }

    public static String API_DVR_WIFI_INFO() {
        // Four property parameters without a value are sent in one request, so the query is built
        // by hand instead of through buildDvrUrl.
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(CameraCommand.getCameraIp());
        builder.append(CGI_PATH);
        builder.append("?action=");
        builder.append(ACTION_GET);
        builder.append("&property=");
        builder.append(WIFI_AP_SSID);
        builder.append("&property=");
        builder.append(WIFI_AP_CRYPTO_KEY);
        builder.append("&property=");
        builder.append(WIFI_AP2_SSID);
        builder.append("&property=");
        builder.append(WIFI_AP2_CRYPTO_KEY);
        return builder.toString();
    }

    /**
     * Only the two values are encoded; property and property2 are inserted as given.
     */
    public static String API_DVR_SET_WIFI(String property, String value, String property2, String value2) {
        // The second property/value pair is passed as extra segments, giving
        // ...&property=p&value=v&property=p2&value=v2; both values are percent-encoded.
        return buildValueDvrUrl(ACTION_SET, property, Uri.encode(value), "property=" + property2, "value=" + Uri.encode(value2));
    }

    /**
     * All five arguments are concatenated raw, so for example property DCIM, format FORMAT_ALL,
     * count "10" and from "0" yield
     * ...?action=dir&property=DCIM&format=all&count=10&from=0&backward= followed by the backward
     * argument.
     */
    public static String API_DVR_FILE(String property, String format, String count, String from, String backward) {
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(CameraCommand.getCameraIp());
        builder.append(CGI_PATH);
        builder.append("?action=");
        builder.append(ACTION_DIR);
        builder.append("&property=" + property);
        builder.append("&format=" + format);
        builder.append("&count=" + count);
        builder.append("&from=" + from);
        builder.append("&backward=" + backward);
        LogUtils.d("API_DVR_FILE", builder.toString());
        return builder.toString();
    }

    public static String API_DVR_DOWNLOAD_FILE(String downloadUrl) {
        return "http://" + CameraCommand.getCameraIp() + downloadUrl;
    }

    public static String buildDvrUrl(String action, String property, String... valueArray) {
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(CameraCommand.getCameraIp());
        builder.append(CGI_PATH);
        builder.append("?action=");
        builder.append(action);
        builder.append("&property=");
        builder.append(property);
        // A varargs call with no extras passes an empty array, so valueArray is null only when a
        // caller passes null explicitly.
        if (valueArray != null) {
            for (String s : valueArray) {
                if (s != null && !s.isEmpty()) {
                    builder.append("&");
                    builder.append(s);
                }
            }
        }
        // The complete URL is logged at error level on each call.
        LogUtils.e("BuildValueDvrUrl", builder.toString());
        return builder.toString();
    }

    /**
     * Unlike buildDvrUrl, a value parameter is always added; StringBuilder appends a null value as
     * the text "null", and the extras follow with the same skipping rules.
     */
    public static String buildValueDvrUrl(String action, String property, String value, String... valueArray) {
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(CameraCommand.getCameraIp());
        builder.append(CGI_PATH);
        builder.append("?action=");
        builder.append(action);
        builder.append("&property=");
        builder.append(property);
        builder.append("&value=");
        builder.append(value);
        if (valueArray != null) {
            for (String s : valueArray) {
                if (s != null && !s.isEmpty()) {
                    builder.append("&");
                    builder.append(s);
                }
            }
        }
        LogUtils.e("BuildValueDvrUrl", builder.toString());
        return builder.toString();
    }

    /**
     * 判断DVR返回数据是否设置成功
     */
    public static boolean isDvrResponseSuccess(String response) {
        // The test is a case-sensitive substring match anywhere in the reply, so a body such as
        // "0\nOK\n" counts as success.
        if (response == null)
            return false;
        if (response.contains("OK")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据key获取相应的value值
     */
    public static String getDvrValueByKey(String response, String key) {
        if (response == null || key == null)
            return null;
        // A reply without "OK" returns null even when it contains the requested key.
        if (!isDvrResponseSuccess(response)) {
            return null;
        }
        // Removing carriage returns lets replies with CRLF line endings split cleanly on newlines;
        // each line is then trimmed before matching.
        String[] array = response.replace("\r", "").split("\n");
        for (String s : array) {
            s = s.trim();
            // The first line whose text begins with the key followed by "=" wins, so a lookup of
            // "Camera.Menu.CardInfo.Free" does not match the line for Total.
            if (s.startsWith(key + "=")) {
                // A split limit of 2 keeps any further "=" in the value: "Net.WIFI_AP.SSID=ab=c"
                // gives "ab=c", and "Net.WIFI_AP.SSID=" gives "".
                String[] temp = s.split("=", 2);
                return temp.length > 1 ? temp[1].trim() : "";
            }
        }
        // Null here means the key was absent, which callers can tell apart from "" for a key
        // present with an empty value.
        return null;
    }

    /**
     * 根据key获取相应的value值
     */
    public static String getDvrValueByKey(String response, String key, String defaultValue) {
        if (response == null || key == null)
            return defaultValue;
        if (!isDvrResponseSuccess(response)) {
            return defaultValue;
        }
        String[] array = response.replace("\r", "").split("\n");
        for (String s : array) {
            s = s.trim();
            if (s.startsWith(key + "=")) {
                String[] temp = s.split("=", 2);
                return temp.length > 1 ? temp[1].trim() : "";
            }
        }
        return defaultValue;
    }

    public static String getDvrFWVersion() {
        return dvrFWVersion;
    }

    /**
     * The stored value is shared by the whole process and written without synchronization.
     */
    public static void setDvrFWVersion(String dvrFWVersion) {
        DVRCommand.dvrFWVersion = dvrFWVersion;
    }
}
