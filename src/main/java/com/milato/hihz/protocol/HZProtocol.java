/*
 * Detects and sets up a dashcam that answers the firmware-version CGI request. connect sends that
 * request in the background and checks the reply for "OK" and "FWversion". It takes the model
 * prefix before the first underscore and passes it to handleDvrMode before reporting success.
 * handleDvrMode then picks a way to work out the device type: the SG09 version probe, a registered
 * DeviceHandler, or the camera-count task. The last two outcomes store a DeviceType in SPUtils and
 * on the application object.
 */
package com.milato.hihz.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.milato.hihz.NewFileBrowserFragment;
import com.milato.hihz.Observable.HttpResultObservable;
import com.milato.hihz.SettingsFragment;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Type.DeviceType;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.OtherUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;

import net.tsz.afinal.core.AsyncTask;

public class HZProtocol implements IDeviceProtocol {

    private Context context;
    /**
     * Holds only the firmware-version probe, so cancel() can stop it; the background tasks started
     * later by handleDvrMode are not kept here.
     */
    private AsyncTask<Void, Void, String> task;

    public HZProtocol(Context context) {
        this.context = context;
    }


    @Override
    public Type getType() {
        return Type.HZ;
    }

    @Override
    public String getProtocolName() {
        return "HZ_PROTOCOL";
    }

    @Override
    public void connect(ProtocolCallback callback) {
        task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // doInBackground returns null when no URL can be built, and onPostExecute turns
                // that into the same failure as a missing reply.
                URL fwVersionURL = CameraCommand.commandFWVersionUrl();
                if (fwVersionURL != null) {
                    return CameraCommand.sendRequest(fwVersionURL);
                } else
                    return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    if (result.contains("OK") && result.contains("FWversion")) {
                        // The camera clock is synced on any reply holding both markers, even if
                        // the version string later turns out to be malformed.
                        DVRHelper.syncCameraTime();

                        String fwVersion = "0.0";

                        // "0.0" is the fallback passed to the parser. A value with no underscore,
                        // such as that fallback, takes the format-error branch.
                        fwVersion = CameraCommand.normalParseResult(result, "FWversion=", fwVersion);
                        if (fwVersion.contains("_")) {
                            // the device model is the part before the first underscore
                            String dvrType = fwVersion.split("_")[0];

                            dvrType = StringUtils.stringEmpty(dvrType, "");

                            if (OtherUtils.isNotEqualIgnoreCase(dvrType)) {
                                callback.onFailure("HZ Connect Failed");
                            } else {
                                // The SG09 and default paths only start background tasks, so the
                                // device type may be stored after onSuccess below has already
                                // returned.
                                handleDvrMode(dvrType);
                                callback.onSuccess(HZProtocol.this);
                            }

                        } else {
                            // fwVersion error
                            callback.onFailure("FWversion format error");
                        }
                    } else {
                        callback.onFailure("HZ Connect Failed");
                    }
                } else {
                    callback.onFailure("HZ Connect Failed");
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public Fragment getFileFragment() {
        return new NewFileBrowserFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new SettingsFragment();
    }


    @Override
    public void cancel() {
        if (task != null && !task.isCancelled()) {
            // Passing true lets the running request be interrupted. This stops only the connect
            // probe, not the type-detection tasks from handleDvrMode.
            task.cancel(true);
        }
    }

    @Override
    public void release() {
        cancel();
    }

    /**
     * Asks the device for its camera count and derives A60 or A60FR from the reply. onPostExecute
     * runs on the main thread because this is the platform AsyncTask.
     */
    private class GetCameraCountTask extends android.os.AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... args) {
            URL cameraCountTask = CameraCommand.commandCameraGetMidTotal();
            if (cameraCountTask != null) {
                return CameraCommand.sendRequest(cameraCountTask);
            } else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("milato", result + "");
            // Observers are notified with the raw reply, including null, before any parsing. An
            // empty or null reply stores no device type at all.
            HttpResultObservable.getInstance().update("REQUEST_DVR_CAMERA_COUNT", result);
            if (!TextUtils.isEmpty(result)) {

                // Takes the text after the first "<PROPERTY_MID_TOTAL>=" and keeps the rest of
                // that line. For example, if that line is "2" the type is A60FR, and if it is "1"
                // the type is A60.
                String[] tempStr = result.split(CameraCommand.PROPERTY_MID_TOTAL + "=");
                if (tempStr.length > 1) {

                    tempStr = tempStr[1].split(System.getProperty("line.separator"));
                    // This is a substring test: any first line containing the character 2 (such as
                    // "12") selects A60FR.
                    if (tempStr.length > 0 && tempStr[0].indexOf("2") > -1) {
                        SPUtils.put(VLCApplication.getAppContext(), "device_type", DeviceType.A60FR.getVal());
                        VLCApplication.getAppContext().setDeviceType(DeviceType.A60FR);
                    } else {
                        SPUtils.put(VLCApplication.getAppContext(), "device_type", DeviceType.A60.getVal());
                        VLCApplication.getAppContext().setDeviceType(DeviceType.A60);
                    }
                } else {
                    SPUtils.put(VLCApplication.getAppContext(), "device_type", DeviceType.A60.getVal());
                    VLCApplication.getAppContext().setDeviceType(DeviceType.A60);
                }
            }
        }
    }

    /**
     * Picks how the device type is found from the model prefix. Empty input goes straight to the
     * camera-count task. Otherwise the prefix is trimmed and lower-cased, so " SG09 " becomes
     * "sg09" and takes the SG09 branch. The SG09 check runs before the registry, so any registry
     * entry keyed "sg09" is never reached. Other keys use a registered handler, or the
     * camera-count task when there is none.
     */
    public void handleDvrMode(String dvrType) {
        if (TextUtils.isEmpty(dvrType)) {
            runDefaultTask();
            return;
        }

        String key = dvrType.trim().toLowerCase();

        if ("sg09".equals(key)) {
            identifyDvrTypeForSG09();
            return;
        }

        DeviceHandler handler = DeviceRegistry.getHandler(key);
        if (handler != null) {
            handler.handle(context);
        } else {
            runDefaultTask();
        }

    }

    private void runDefaultTask() {
        GetCameraCountTask getCameraCount = new GetCameraCountTask();
        // Runs on the shared short-task pool instead of the default serial executor.
        getCameraCount.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends the version request and scans the reply line by line for "Camera.Menu.FWversion"
     * (case-insensitive). The first such line that splits on '=' into exactly two parts supplies
     * the value. For example, "Camera.Menu.FWversion=HiDVR_Pro_1.0" gives HIDVR_PRO, and any other
     * value gives SG09. A reply that fails the checks, or has no such line, stores nothing.
     */
    private void identifyDvrTypeForSG09() {

        ShortTimeTask task = new ShortTimeTask(CameraCommand.getVersion());
        task.setCallback(new TaskCallback() {
            @Override
            public void onResult(HttpResultBean result) {
                // The reply must have HTTP code 200, be non-empty, and contain "0ok" in any letter
                // case.
                if (result != null && result.getCode() == 200 && !TextUtils.isEmpty(result.getResult()) && result.getResult().toLowerCase().indexOf("0ok") > -1) {
                    Log.e("hidvr", "sg09type=" + result.getResult());

                    String[] tempStr = result.getResult().split(System.getProperty("line.separator"));
                    if (tempStr != null && tempStr.length > 0) {
                        String ver = "";
                        for (String line : tempStr) {
                            if (line.toLowerCase().indexOf("Camera.Menu.FWversion".toLowerCase()) > -1) {
                                String[] opt = line.trim().split("=");
                                // Lines like "key=" split into one part and "a=b=c" into three, so
                                // both are skipped and the scan goes on.
                                if (opt.length == 2) {
                                    ver = opt[1].trim();
                                    break;
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(ver)) {
                            if (ver.toLowerCase().contains("HiDVR_Pro".toLowerCase())) {
                                SPUtils.put(VLCApplication.getAppContext(), "device_type", DeviceType.HIDVR_PRO.getVal());
                                VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVR_PRO);
                            } else {
                                SPUtils.put(VLCApplication.getAppContext(), "device_type", DeviceType.SG09.getVal());
                                VLCApplication.getAppContext().setDeviceType(DeviceType.SG09);
                            }
                        }
                        return;
                    }
                }
            }
        });
        task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }
}
