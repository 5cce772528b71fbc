/*
 * Wraps the dashcam's CGI commands: it parses key=value responses, switches playback mode, brings
 * the recording state in line with a requested value, and corrects the camera clock. URLs come
 * from CameraCommand and are sent on background threads, mostly on ShortTimeTaskPool. Results are
 * handled in onPostExecute on the main thread, where listeners and toasts are called. The record
 * methods read the camera status first and send the record command only when the state has to
 * change. They share currentTimes within one helper instance to cap retries.
 */
package com.milato.hihz.cgi;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

/**
 * CGI 指令的业务代码薄装层
 */
public class DVRHelper {

    // 尝试的最大次数
    private final int MaxTimes = 3;
    // 当前尝试次数
    private int currentTimes = 0;

    /**
     * Splits the response on the platform line separator. It keeps only lines longer than 15
     * characters that contain '=' and split into exactly two parts, both trimmed. For example,
     * "Camera.Preview.MJPEG.status.record=Recording" becomes that key and value, while "a=b=c" is
     * dropped. A null response gives an empty map, and a repeated key keeps its last value.
     */
    public static HashMap<String, String> getMenuSettingValues(String scheme) {
        HashMap<String, String> tmpmap = new HashMap<String, String>();
        if (scheme != null) {
            String[] tmp = scheme.split(System.getProperty("line.separator"));
            for (String strp : tmp) {
                if (strp.length() > 15 && strp.contains("=")) {
                    String[] tmps = strp.trim().split("=");
                    if (tmps.length == 2) tmpmap.put(tmps[0].trim(), tmps[1].trim());
                }
            }
        }
        return tmpmap;
    }

    //进入或退出回放模式
    public static void setPlaybackMode(boolean flag) {
        // Runs on the default executor of AsyncTask.execute and has no onPostExecute, so the
        // camera's reply is discarded and the caller is not told whether the switch worked.
        new AsyncTask<Boolean, Integer, String>() {

            @Override
            protected String doInBackground(Boolean... booleans) {
                URL url;
                if (booleans[0]) {
                    url = CameraCommand.commandEnterPlayback();
                } else {
                    url = CameraCommand.commandExitPlayback();
                }
                if (url != null) {
                    return CameraCommand.sendRequest(url);
                }
                return null;
            }
        }.execute(flag);
    }

    //异步执行录制
    public void setCameraRecord(boolean flag, boolean toast) {
        setCameraRecord(flag, toast, null);
    }

    /**
     * Sends the record command only when the reported state differs from flag: when the camera is
     * recording and flag is false, or not recording and flag is true. If the camera already
     * records and flag is true, or the parsed map is empty, neither the record command nor the
     * listener is called.
     */
    public void setCameraRecord(boolean flag, boolean toast, OnSetCameraRecordListener listener) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before each attempt, including retries, and counts in
                // the same field that setCameraRecords uses.
                currentTimes += 1;
                Log.e("setCameraRecord", currentTimes + "");
            }

            @Override
            protected String doInBackground(String... strings) {
                URL url = CameraCommand.commandCameraStautsUrl();
                if (url != null) {
                    return CameraCommand.sendRequest(url);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null && s.contains("OK")) {
                    HashMap<String, String> menus = getMenuSettingValues(s);
                    if (menus.size() > 0) {
                        String status = menus.get("Camera.Preview.MJPEG.status.record");
                        if ("Recording".equals(status)) {
                            if (!flag) {
                                cameraRecord(toast, listener);
                            }
                        } else {
                            if (flag) {
                                cameraRecord(toast, listener);
                            } else {
                                if (listener != null) {
                                    listener.onRecordSetSuccess();
                                }
                            }
                        }
                    }
                } else {
                    // A failed status read reports failure, then retries while currentTimes is at
                    // most 3. Starting from 0, attempts 1 to 4 can run, so the listener may hear
                    // onRecordSetFailed up to four times and later onRecordSetSuccess if a retry
                    // works.
                    if (listener != null) {
                        listener.onRecordSetFailed();
                    }
                    if (currentTimes <= MaxTimes) {
                        setCameraRecord(flag, toast, listener);
                    }
                }

                super.onPostExecute(s);
            }
        }.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    //异步执行录制
    public void setCameraRecords(boolean flag, boolean toast, OnSetCameraRecordListener listener) {
        // Unlike setCameraRecord, this sends the record command whenever the camera reports
        // Recording, whatever flag is, and otherwise only when flag is true. Retries and the
        // shared counter work the same way.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                currentTimes += 1;
                Log.e("setCameraRecord", currentTimes + "");
            }

            @Override
            protected String doInBackground(String... strings) {
                URL url = CameraCommand.commandCameraStautsUrl();
                if (url != null) {
                    return CameraCommand.sendRequest(url);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null && s.contains("OK")) {
                    HashMap<String, String> menus = getMenuSettingValues(s);
                    if (menus.size() > 0) {
                        String status = menus.get("Camera.Preview.MJPEG.status.record");
                        if ("Recording".equals(status)) {
                            cameraRecord(toast, listener);
                        } else {
                            if (flag) {
                                cameraRecord(toast, listener);
                            } else {
                                if (listener != null) {
                                    listener.onRecordSetSuccess();
                                }
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onRecordSetFailed();
                    }
                    if (currentTimes <= MaxTimes) {
                        setCameraRecords(flag, toast, listener);
                    }
                }

                super.onPostExecute(s);
            }
        }.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }


    // Reads the camera clock on the pool, then syncs it as below.
    public static void syncCameraTime() {
        // Both the request and the parsing run on a pool thread, and the overload below may queue
        // one more request on the same pool. Nothing happens when no URL is built.
        ShortTimeTaskPool.getInstance().getPool().execute(() -> {
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) syncCameraTime(CameraCommand.sendRequest(url));
        });
    }

    //本机时间与行车记录仪同步
    public static void syncCameraTime(final String timeContent) {
        HashMap<String, String> menus = getMenuSettingValues(timeContent);
        if (menus.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            // If any field is missing or not a number, parseInt throws before set runs. The
            // calendar then keeps the current time, the offset is near zero, and no update is
            // sent.
            try {
                int time_reference_year = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.year"));
                // Calendar months are zero-based, so a camera month of 3 becomes Calendar.MARCH
                // (2).
                int time_reference_month = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1;
                int time_reference_day = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.day"));
                int time_reference_hour = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.hour"));
                int time_reference_minute = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.minute"));
                int time_reference_second = Integer.parseInt(menus.get("Camera.Preview.MJPEG.TimeStamp.second"));
                // set does not clear milliseconds, so the current millisecond value stays. That
                // error is under one second, which the 30-second limit absorbs.
                calendar.set(time_reference_year, time_reference_month, time_reference_day, time_reference_hour, time_reference_minute, time_reference_second);
            } catch (Exception e) {

            }

            // The offset is positive when the phone is ahead: a camera 45 seconds behind gives
            // 45000, which is above 30000 and triggers the time-setting request.
            long offset = System.currentTimeMillis() - calendar.getTimeInMillis();
            long limit = 30 * 1000;
            if (Math.abs(offset) > limit) {
                // This method only decides whether to send; what the URL carries is built by
                // CameraCommand.
                URL url = CameraCommand.commandCameraTimeSettingsUrl();
                if (url != null) {
                    new CameraCommand.SendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
                }
            }
        }
    }

    /**
     * The listener hears success only when the response contains OK, and failure otherwise.
     */
    private static void cameraRecord(final boolean toast, final OnSetCameraRecordListener listener) {
        // Shows a toast from the application context only when toast is true and the reply
        // contains OK; a failed command shows no toast.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {
                URL url = CameraCommand.commandCameraRecordUrl();
                if (url != null) {
                    return CameraCommand.sendRequest(url);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (toast && s != null && s.contains("OK")) {
                    Toast.makeText(VLCApplication.getAppContext(), VLCApplication.getAppContext().getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    if (s != null && s.contains("OK")) {
                        listener.onRecordSetSuccess();
                    } else {
                        listener.onRecordSetFailed();
                    }
                }
                super.onPostExecute(s);
            }
        }.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Both callbacks are invoked from onPostExecute, so they run on the main thread.
     */
    public interface OnSetCameraRecordListener {
        void onRecordSetSuccess();

        void onRecordSetFailed();
    }
}
