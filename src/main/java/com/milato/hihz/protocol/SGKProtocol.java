/*
 * Detects an SGK device by requesting its device-attribute JSON on the shared short-task pool.
 * connectSGKDVR parses the reply, saves the parsed bean in SGKCommand, and reports success when
 * the bean carries a non-empty softver. The volatile isCanceled flag is checked before the request
 * and before each callback. After cancel() no further callback is made, although a request already
 * sent still completes.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.sgk.SGKFileBrowserFragment;
import com.milato.hihz.sgk.SGKSettingsFragment;
import com.milato.hihz.sgk.bean.SGKDeviceAttrBean;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.GsonUtils;

import java.net.URL;

public class SGKProtocol implements IDeviceProtocol {

    /**
     * Holds the raw reply of the most recent probe, or null if none has returned yet.
     */
    String sgkConnectTaskResult = null;

    private volatile boolean isCanceled = false;

    private Context context;

    public SGKProtocol(Context context) {
        this.context = context;

    }


    @Override
    public Type getType() {
        return Type.SGK;
    }

    @Override
    public String getProtocolName() {
        return "SGK_PROTOCOL";
    }

    @Override
    public void connect(ProtocolCallback protocolCallback) {
        // Clears any earlier cancel so the new probe can report. A cancel made before connect is
        // therefore forgotten.
        isCanceled = false;
        Runnable task = () -> {

            if (isCanceled) return;

            URL cameraAttrURL = null;
            try {
                cameraAttrURL = new URL(SGKCommand.getDeviceAttr());
            } catch (Exception e) {
                if (isCanceled) return;

                // A malformed attribute URL fails at once, without sending a request.
                protocolCallback.onFailure("SGK URL Error");
                return;
            }

            sgkConnectTaskResult = CameraCommand.sendRequest(cameraAttrURL);

            connectSGKDVR(sgkConnectTaskResult, protocolCallback);
        };

        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    @Override
    public Fragment getFileFragment() {
        return new SGKFileBrowserFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new SGKSettingsFragment();
    }


    @Override
    public void cancel() {
        isCanceled = true;
    }

    @Override
    public void release() {
        cancel();
    }


    /**
     * The bean is stored in SGKCommand even when softver is empty and the probe fails. A missing
     * info object throws inside the try, so it ends in failure rather than a crash.
     */
    public void connectSGKDVR(String result, ProtocolCallback protocolCallback) {
        if (isCanceled) return;
        SGKDeviceAttrBean attrBean = null;
        try {

            if (result != null) {
                attrBean = GsonUtils.getInstance().getGson().fromJson(result, SGKDeviceAttrBean.class);
                if (attrBean != null) {
                    SGKCommand.setDeviceAttrBean(attrBean);
                    String softver = attrBean.getInfo().getSoftver();
                    if (softver != null && !softver.isEmpty()) {

                        if (isCanceled) return;
                        protocolCallback.onSuccess(SGKProtocol.this);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isCanceled) return;

        protocolCallback.onFailure("SGK Connect Failed");
    }
}
