package com.milato.hihz.utils;

import android.Manifest;
import android.content.Context;

public class PermissionUtils {
    private static PermissionUtils instance;
    private final Context mContext;

    private PermissionUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PermissionUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionUtils(context);
        }
        return instance;
    }

    /** True when both storage permissions are granted. */
    public boolean getStoragePermissionResult() {
        return PermissionRequestUtils.isPermissionGranted(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
