package com.milato.hihz.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;

import com.milato.hihz.vlc.VLCApplication;

public class DeviceTools {

    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Dark status-bar icons on a light background when light is true. */
    public static void setLightStatusBar(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Gateway of the current Wi-Fi (DHCP), dotted; null without Wi-Fi. */
    public static String getWifiGateWay() {
        WifiManager wm = (WifiManager) VLCApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || wm.getDhcpInfo() == null) {
            return null;
        }
        return NetWorkUtils.intToIp(wm.getDhcpInfo().gateway);
    }
}
