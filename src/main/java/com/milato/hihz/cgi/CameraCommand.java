/*
 * Builds CGI request URLs for the camera and sends them. Every URL starts from getCameraIp, which
 * tries a configured host, then the Wi-Fi P2P address, then the Wi-Fi gateway. The get and set
 * helpers turn property names, or property/value pairs, into query arguments. sendRequest does a
 * blocking HTTP GET and can report the status to a Handler; normalParseResult pulls single values
 * out of the Key=Value reply. SendRequest runs one request off the main thread.
 */
package com.milato.hihz.cgi;

import android.os.AsyncTask;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.common.Config;
import com.milato.hihz.utils.DeviceTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.com.a_i_t.IPCamViewer.CameraUIConfig;

/**
 * Request builders for the camera's CGI: http://ip/cgi-bin/Config.cgi?action=..&property=..&value=..
 * Replies are text lines: "0", "OK", then "Key=Value" lines; errors carry "709".
 */
public class CameraCommand {

    private static final String TAG = "CameraCommand";

    public static final String CGI_PATH = "/cgi-bin/Config.cgi";
    public static final String ACTION_GET = "get";
    public static final String ACTION_SET = "set";
    public static final String ACTION_DEL = "del";

    public static final String PROPERTY_MID_TOTAL = "Camera.Preview.Source.mid_total";
    public static final String PROPERTY_CAMERASRC = "Camera.Preview.Source.1.Camid";
    public static final String COMMAND_CAMERAFRONT = "front";
    public static final String COMMAND_CAMERAREAR = "rear";
    public static final String COMMAND_DVR_TIME_LAPSE = "TimeLapseRecord";

    private static final String PROPERTY_SSID = "Net.WIFI_AP.SSID";
    private static final String PROPERTY_KEY = "Net.WIFI_AP.CryptoKey";
    private static final String PROPERTY_NET_TYPE = "Net.Dev.1.Type";

    /**
     * host[:port] of the camera: the "hihz.camera" / "camera_host" setting when set, else the
     * Wi-Fi P2P group owner, else the gateway of the Wi-Fi network; null when none is known.
     */
    public static String getCameraIp() {
        // A configured host wins even when the Wi-Fi network offers another address.
        String ip = Config.setting("hihz.camera", "camera_host");
        // An empty P2P address counts as absent.
        if (ip == null && !TextUtils.isEmpty(CameraUIConfig.getP2pIp())) {
            ip = CameraUIConfig.getP2pIp();
        }
        if (ip == null) {
            ip = DeviceTools.getWifiGateWay();
        }
        return "0.0.0.0".equals(ip) ? null : ip;
    }

    public static String buildArgument(String property, String value) {
        // Values are inserted as given; callers encode them when needed, as commandUpdateUrl does.
        return "property=" + property + "&value=" + value;
    }

    public static String buildArgument(String property) {
        return "property=" + property;
    }

    public static String buildArgumentList(String[] arguments) {
        StringBuilder list = new StringBuilder();
        for (String argument : arguments) {
            // Each argument gets a leading '&', so the result follows "action=..." directly; an
            // empty array gives an empty string.
            list.append('&').append(argument);
        }
        return list.toString();
    }

    /**
     * Returns null when no camera address is known or the URL cannot be formed, so callers must
     * check. Example: action "get" with list "&property=Video" gives the query
     * action=get&property=Video after CGI_PATH.
     */
    public static URL buildRequestUrl(String path, String action, String argumentList) {
        String ip = getCameraIp();
        if (ip == null) {
            return null;
        }
        try {
            return new URL("http://" + ip + path + "?action=" + action + argumentList);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static URL get(String... properties) {
        String[] args = new String[properties.length];
        // Several properties can go in one request, as in commandWifiInfoUrl.
        for (int i = 0; i < properties.length; i++) {
            args[i] = buildArgument(properties[i]);
        }
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgumentList(args));
    }

    /** set with property/value pairs. */
    private static URL set(String... pairs) {
        // Integer division drops an odd trailing element. Example: ("Video", "record") gives
        // "&property=Video&value=record".
        String[] args = new String[pairs.length / 2];
        for (int i = 0; i < args.length; i++) {
            args[i] = buildArgument(pairs[2 * i], pairs[2 * i + 1]);
        }
        return buildRequestUrl(CGI_PATH, ACTION_SET, buildArgumentList(args));
    }

    public static URL commandFWVersionUrl() {
        return get("Camera.Menu.FWversion");
    }

    /** The same firmware query as a String, for ShortTimeTask. */
    public static String getVersion() {
        return "http://" + getCameraIp() + CGI_PATH + "?action=get&property=Camera.Menu.FWversion";
    }

    /** A plain DVR protocol message ("live" heartbeat, "uploadfw" before a firmware upload). */
    public static String sendDvrProtocol(String params) {
        return "http://" + getCameraIp() + CGI_PATH + "?action=set&property=DvrProtocol&value=" + params;
    }

    public static URL commandTimeStampUrl() {
        return get("Camera.Preview.MJPEG.TimeStamp.*");
    }

    public static URL commandCameraStautsUrl() {
        return get("Camera.Preview.MJPEG.status.*");
    }

    /** Toggles recording. */
    public static URL commandCameraRecordUrl() {
        return set("Video", "record");
    }

    public static URL commandCameraSnapshotUrl() {
        return set("Video", "capture");
    }

    public static URL commandVoiceModeUrl(String mode) {
        return set("MovieAudio", mode);
    }

    public static URL commandCameraGetcamidUrl() {
        return get(PROPERTY_CAMERASRC);
    }

    public static URL commandCameraSwitchtoFrontUrl() {
        return set(PROPERTY_CAMERASRC, COMMAND_CAMERAFRONT);
    }

    public static URL commandCameraSwitchtoRearUrl() {
        return set(PROPERTY_CAMERASRC, COMMAND_CAMERAREAR);
    }

    public static URL commandCameraGetMidTotal() {
        return get(PROPERTY_MID_TOTAL);
    }

    /** Sets the camera clock to the phone's time. */
    public static URL commandCameraTimeSettingsUrl() {
        // Year, month, day, hour (24h), minute and second, each followed by '$'; Locale.US keeps
        // the digits ASCII.
        return set("TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.US).format(new Date()));
    }

    public static URL commandEnterPlayback() {
        return set("Playback", "enter");
    }

    public static URL commandExitPlayback() {
        return set("Playback", "exit");
    }

    public static URL commandGetMenuSettingsValuesUrl() {
        return get("Camera.Menu.*");
    }

    public static URL commandGetSdInformationValuesUrl() {
        return get("Camera.Menu.CardInfo.*");
    }

    public static URL commandWifiInfoUrl() {
        return get(PROPERTY_SSID, PROPERTY_KEY);
    }

    public static URL commandUpdateUrl(String ssid, String key) {
        // Uri.encode percent-encodes the SSID and key, so characters such as '&' or '=' cannot
        // split the query.
        return set(PROPERTY_SSID, Uri.encode(ssid), PROPERTY_KEY, Uri.encode(key));
    }

    /** Back to access-point mode and restart the network; the camera acknowledges each. */
    public static URL commandReactivateUrl() {
        // Two pairs in one request: "&property=Net.Dev.1.Type&value=AP&property=Net&value=reset".
        return set(PROPERTY_NET_TYPE, "AP", "Net", "reset");
    }

    /** Wi-Fi Direct mode for Android phones, then network restart. */
    public static URL commandAndroidModeUrl() {
        return set(PROPERTY_NET_TYPE, "P2P", "Net", "reset");
    }

    public static URL commandSetdeletesinglefileUrl(String path) {
        // A del action with the file path as the property and no value.
        return buildRequestUrl(CGI_PATH, ACTION_DEL, buildArgumentList(new String[]{buildArgument(path)}));
    }

    public static URL commandQueryAV1Url() {
        return get("Camera.Preview.RTSP.av");
    }

    public static String sendRequest(URL url) {
        // Uses five-second connect and read timeouts and no Handler.
        return sendRequest(url, 5000, null);
    }

    /**
     * GETs the URL and returns the body with "\n" line ends, or null on failure. A handler gets
     * message 8225 with the HTTP status (-1 when none) in arg1.
     */
    public static String sendRequest(URL url, int timeout, Handler handler) {
        // Stays -1 if opening the connection or reading the status fails; a status already read is
        // kept even when the body read fails afterwards, as when getInputStream throws for an
        // error code.
        int code = -1;
        String result = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            // The timeout applies to connecting and to each read separately, so a slow reply can
            // take longer than timeout in total.
            conn.setReadTimeout(timeout);
            code = conn.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line end, so replies with CRLF endings come back with plain
                // newlines.
                body.append(line).append('\n');
            }
            reader.close();
            result = body.toString();
        } catch (Exception e) {
            // Every failure, including a timeout, leaves the result null, and the error is only
            // logged.
            Log.e(TAG, url + " : " + e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike.
                conn.disconnect();
            }
        }
        if (handler != null) {
            // Sent in every case after the request, from the calling thread; arg2 is always 0.
            handler.sendMessage(handler.obtainMessage(8225, code, 0));
        }
        return result;
    }

    /** Text after key up to the end of its line, or def when the key is absent. */
    public static String normalParseResult(String result, String key, String def) {
        // The key matches its first occurrence anywhere in the text, even inside a longer name.
        // Example: for the lines A=1 and B=2, key "B=" starts right after the '=', stops at the
        // next newline and gives "2".
        int start = result == null ? -1 : result.indexOf(key);
        if (start < 0) {
            return def;
        }
        start += key.length();
        int end = result.indexOf('\n', start);
        // The last line may have no newline; the value is trimmed either way.
        return (end < 0 ? result.substring(start) : result.substring(start, end)).trim();
    }

    public static String normalParseResult(String result, String key) {
        return normalParseResult(result, key, "");
    }

    /** Sends one CGI request in the background; the reply goes to onPostExecute. */
    public static class SendRequest extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            // A blocking call with the five-second timeouts, run on the AsyncTask worker thread.
            return sendRequest(params[0]);
        }
    }
}
