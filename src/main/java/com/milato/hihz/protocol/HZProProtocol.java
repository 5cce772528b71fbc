/*
 * Connects to an HZPro camera by fetching its firmware version on a background thread. The device
 * is accepted only when the reply and the parsed version pass the checks, and the result is
 * reported through the callback. connect keeps the task in a field so that cancel and release can
 * stop it. This protocol also supplies the device's file browser and settings fragments.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.hzPro.HZProFileBrowserFragment;
import com.milato.hihz.hzPro.HZProSettingsFragment;
import com.milato.hihz.utils.OtherUtils;
import com.milato.hihz.utils.StringUtils;

import java.net.URL;

import net.tsz.afinal.core.AsyncTask;

public class HZProProtocol implements IDeviceProtocol {
    private AsyncTask<Void, Void, String> task;
    private Context context;

    public HZProProtocol(Context context) {
        this.context = context;
    }

    @Override
    public Type getType() {
        return Type.HZPro;
    }

    @Override
    public String getProtocolName() {
        return "HZPro_PROTOCOL";
    }

    @Override
    public void connect(final ProtocolCallback callback) {

        // doInBackground returns null when no command URL is built, and onPostExecute treats that
        // as a failure.
        task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String command = null;
                URL cmdFullUrl = CameraCommand.commandFWVersionUrl();
                if (cmdFullUrl != null) {
                    command = CameraCommand.sendRequest(cmdFullUrl);
                }
                return command;
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply must contain both "OK" and "FWversion". Camera time is synced before
                // the version check, so it syncs even when the keyword test then fails.
                if (result != null && result.contains("OK") && result.contains("FWversion")) {
                    DVRHelper.syncCameraTime();
                    // Takes the text after "FWversion=", defaulting to "0.0", and passes it
                    // through stringEmpty with "" before the keyword test.
                    String version = StringUtils.stringEmpty(CameraCommand.normalParseResult(result, "FWversion=", "0.0"), "");
                    if (OtherUtils.containsSpecialKeyword(version)) {
                        callback.onSuccess(HZProProtocol.this);
                    } else {
                        callback.onFailure("HZ Connect Failed");
                    }
                } else {
                    callback.onFailure("HZ Connect Failed");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Fragment getFileFragment() {
        return new HZProFileBrowserFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new HZProSettingsFragment();
    }

    @Override
    public void cancel() {
        // cancel(true) also allows interrupting the running request. A task that is null or
        // already cancelled is left alone.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void release() {
        // Release only cancels a pending connect; it clears neither the task nor the context.
        cancel();
    }
}
