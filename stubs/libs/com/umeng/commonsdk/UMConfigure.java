// Stand-in for UMeng analytics' UMConfigure: logs the calls, sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";
    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * Ignored, unlike the library, where this turns SDK logging on.
     */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.d(TAG, "preInit " + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d(TAG, "init " + channel);
    }
}
