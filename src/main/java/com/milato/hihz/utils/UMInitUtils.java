/*
 * Starts Umeng analytics only after a connectivity check reports the device online. Otherwise it
 * logs a debug line and does not initialize, and nothing here tries again later.
 */
package com.milato.hihz.utils;

import android.content.Context;
import android.util.Log;

import com.milato.hihz.http.NetworkUtils;
import com.umeng.commonsdk.UMConfigure;

public class UMInitUtils {

    public static void initUM(final Context context) {
        NetworkUtils.checkInternetConnectivity(context, new NetworkUtils.InternetConnectivityListener() {
            @Override
            public void onInternetConnectivityChecked(boolean isConnected) {
                if (isConnected) {
                    // Internet connection available
                    {
                        UMConfigure.setLogEnabled(true);
                        // preInit runs before init with the same app key and channel. init then
                        // registers the device as a phone, with an empty push secret.
                        UMConfigure.preInit(context, "YOUR_UMENG_APP_KEY", "说明书二维码");
                        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "说明书二维码", UMConfigure.DEVICE_TYPE_PHONE, "");
                    }
                } else {
                    // No internet connection
                    Log.d("NetworkUtils", "No internet connection");
                }
            }
        });
    }
}
