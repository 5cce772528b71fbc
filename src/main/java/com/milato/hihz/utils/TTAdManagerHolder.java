package com.milato.hihz.utils;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the holder of the Pangle (CSJ) ad SDK, which is not part of this build.
 * The ad service never initialises: sInit stays false, so LoadActivity goes on to MainActivity.
 */
public class TTAdManagerHolder {
    private static final String TAG = "TTAdManagerHolder";

    public static boolean sInit = false;

    public static void init(Context context) {
        Log.i(TAG, "ad SDK not available, splash ads off");
    }
}
