/*
 * Single action run for a device type that DeviceRegistry looks up by key.
 */
package com.milato.hihz.protocol;

import android.content.Context;

public interface DeviceHandler {
    void handle(Context context);
}
