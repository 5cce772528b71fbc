/*
 * Records a device type when handled: saves its value under "device_type" through SPUtils and sets
 * it on the application context.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import com.milato.hihz.common.Type;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

public class BaseDeviceHandler implements DeviceHandler {

    private final Type.DeviceType deviceType;

    public BaseDeviceHandler(Type.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void handle(Context context) {
        // Both steps use the application context, not the context passed in.
        SPUtils.put(VLCApplication.getAppContext(),
                "device_type", deviceType.getVal());
        VLCApplication.getAppContext().setDeviceType(deviceType);
    }
}
