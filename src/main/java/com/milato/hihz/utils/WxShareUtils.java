package com.milato.hihz.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.milato.hihz.R;

import java.util.Map;

/**
 * Opens WeChat mini programs. The WeChat OpenSDK is not in this build, so WeChat is opened through
 * its launcher; without WeChat (as here) it reports "not installed".
 */
public class WxShareUtils {
    private static final String TAG = "WxShareUtils";

    public static void openWXSmallApp(Context context, String miniId, String path) {
        launchWeChatMiniProgram(context, null, miniId, path, null, 0);
    }

    /** delayMs: wait before WeChat is brought up. */
    public static void launchWeChatMiniProgram(Context context, String appId, String miniId, String path,
                                               Map<String, String> params, long delayMs) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(AppUtils.WEIXIN_PACKAGE);
        if (intent == null) {
            Toast.makeText(context, R.string.tip_install_weixin, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "mini program " + miniId + " path=" + path + " params=" + params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.startActivity(intent), delayMs);
    }
}
