/*
 * Detects a YZ device by requesting its device-attribute JSON on the shared short-task pool.
 * connectYZDVR parses the reply with Gson and saves the bean in YZCommand. A non-empty softver
 * then decides the outcome, with its model prefix checked when it has one. The volatile isCanceled
 * flag is checked before the request and before each callback, so no callback fires after
 * cancel().
 */
package com.milato.hihz.protocol;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.OtherUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.yz.YZFileBrowserFragment;
import com.milato.hihz.yz.YZSettingsFragment;
import com.milato.hihz.yz.bean.DeviceAttrBean;
import com.milato.hihz.yz.utils.YZCommand;

import java.net.URL;

public class YZProtocol implements IDeviceProtocol {

    /**
     * Holds the raw reply of the most recent probe, or null before any has returned.
     */
    String yzConnectTaskResult = null;

    private volatile boolean isCanceled = false;

    private Context context;

    public YZProtocol(Context context) {
        this.context = context;

    }


    @Override
    public Type getType() {
        return Type.YZ;
    }

    @Override
    public String getProtocolName() {
        return "YZ_PROTOCOL";
    }

    @Override
    public void connect(ProtocolCallback protocolCallback) {
        // Resets the flag for the new run, so a cancel() made before this call does not stop it.
        isCanceled = false;
        Runnable task = () -> {

            if (isCanceled) return;

            URL cameraAttrURL = null;
            try {
                cameraAttrURL = new URL(YZCommand.getDeviceAttr());
            } catch (Exception e) {
                if (isCanceled) return;

                // A malformed attribute URL fails at once, without sending a request.
                protocolCallback.onFailure("YZ URL Error");
                return;
            }

            yzConnectTaskResult = CameraCommand.sendRequest(cameraAttrURL);

            connectYZDVR(yzConnectTaskResult, protocolCallback);
        };

        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    @Override
    public Fragment getFileFragment() {
        return new YZFileBrowserFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new YZSettingsFragment();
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
     * Parses the JSON reply and decides the result on the calling pool thread. A null reply, an
     * empty softver, or a parse error falls through to the failure at the end. A missing info
     * object throws inside the try and also fails.
     */
    public void connectYZDVR(String result, ProtocolCallback protocolCallback) {
        if (isCanceled) return;
        DeviceAttrBean attrBean = null;
        try {

            if (result != null) {
                attrBean = GsonUtils.getInstance().getGson().fromJson(result, DeviceAttrBean.class);
                if (attrBean != null) {
                    YZCommand.setDeviceAttrBean(attrBean);
                    String softver = attrBean.getInfo().getSoftver();
                    if (softver != null && !softver.isEmpty()) {

                        if (isCanceled) return;

                        // For example, softver "AB12_V1.0" gives the prefix "AB12", which the
                        // helper check can still reject. A softver with no underscore, such as
                        // "V1.0", succeeds without that check.
                        if (softver.contains("_")) {
                            String dvrType = softver.split("_")[0];

                            dvrType = StringUtils.stringEmpty(dvrType, "");

                            if (OtherUtils.isNotEqualIgnoreCase(dvrType)) {
                                protocolCallback.onFailure("YZ Connect Failed");
                            } else {
                                protocolCallback.onSuccess(YZProtocol.this);
                            }
                        } else {
                            protocolCallback.onSuccess(YZProtocol.this);
                        }

                        // Prevents the fall-through failure report after a decision has been made
                        // above.
                        return;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isCanceled) return;

        protocolCallback.onFailure("YZ Connect Failed");
    }

}
