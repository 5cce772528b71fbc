package com.milato.hihz.utils;

import android.content.Context;

public class AppUtils {
    public static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final AppUtils instance = new AppUtils();

    public static AppUtils getInstance() {
        return instance;
    }

    public boolean isWeixinAvilible(Context context) {
        return Common.isInstalled(context, WEIXIN_PACKAGE);
    }
}
