/*
 * Reports whether Build.BRAND is exactly "OPPO" (case-sensitive) and whether hardware decoding is
 * supported, which returns false.
 */
package com.milato.hihz.utils;

import android.os.Build;

import java.util.HashSet;

public class MediaCodecUtil {
    private static final String TAG = "MediaCodecUtil";

    /**
     * 检查设备品牌是否在硬件解码黑名单中
     */
    public static boolean isInHardwareBlacklist() {
        String deviceName = Build.BRAND;
        HashSet<String> hashset = new HashSet<String>() {{
            add("OPPO");
        }};

        if (hashset.contains(deviceName)) {
            return true;
        }

        return false;
    }

    /**
     * 检查是否支持硬解，当前固定返回 false
     */
    public static boolean checkHardwareDecodeSupport() {
        return false;
    }
}
