/*
 * Handles the HS03-family keys: stores the device type the same way BaseDeviceHandler does, then
 * sends the DVR protocol with the "live" parameter.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import com.milato.hihz.common.Type;
import com.milato.hihz.support.DvrBiz;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

public class HS03Handler implements DeviceHandler {
    private final Type.DeviceType deviceType;

    public HS03Handler(Type.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void handle(Context context) {
        SPUtils.put(VLCApplication.getAppContext(),
                "device_type", deviceType.getVal());
        VLCApplication.getAppContext().setDeviceType(deviceType);
        // This live request is the only step beyond BaseDeviceHandler, and it runs after the type
        // is saved and set.
        DvrBiz.getInstance().setParams("live").sendDvrProtocol();
    }
}
