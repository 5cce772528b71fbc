package com.milato.hihz.utils;

import android.content.Context;

public class AppInfoUtils {

    public static String getVersionName(Context context) {
        return Common.getAppVersionName(context);
    }
}
