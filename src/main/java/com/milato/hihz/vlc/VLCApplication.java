/*
 * Application entry point that initializes shared services at process start and exposes the
 * instance statically. onCreate stores the instance first, then sets up the protocol manager,
 * toasts, the VLC libraries and instance, and the database, and derives Config.isChina from the
 * default locale language. Only if the stored "isAgreeIn" flag is true does it start the ad holder
 * (China locale only) and UMInitUtils. Static helpers read resources through the stored instance,
 * and deviceType starts at UNKNOW until it is set.
 */
package com.milato.hihz.vlc;

import android.app.Application;
import android.content.res.Resources;

import com.milato.hihz.common.Config;
import com.milato.hihz.common.Type;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.utils.DBUtil;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.TTAdManagerHolder;
import com.milato.hihz.utils.UMInitUtils;

import java.util.Locale;

import org.videolan.libvlc.LibVLC;

public class VLCApplication extends Application {

    public static final String TAG = "VLCApplication";

    public static final String SLEEP_INTENT = "tw.com.a_i_t.IPCamViewer.vlc.SleepIntent";

    private static VLCApplication instance;

    private Type.DeviceType deviceType = Type.DeviceType.UNKNOW;

    boolean isAgreeIn = false;
    String deviceLanguage = "zh";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other init calls, because the ad and statistics init below get their
        // context from getAppContext.
        instance = this;
        ProtocolManager.init(this);
        ToastUtils.init(this);
        // Native libraries are loaded before VLCInstance.get, so the instance can be created.
        LibVLC.loadLibraries();

        VLCInstance.get();

        DBUtil.getInstance().init(this);

        // Only the language code is checked, so any "zh" locale counts as China, whatever its
        // region.
        deviceLanguage = Locale.getDefault().getLanguage();
        if (deviceLanguage.equals("zh")) {
            Config.isChina = true;
        } else {
            Config.isChina = false;
        }

        // Defaults to false when nothing is stored, so the services below stay off until the flag
        // is saved as true.
        isAgreeIn = (Boolean) SPUtils.get(VLCApplication.this, "isAgreeIn", false);
        if (isAgreeIn) {
            //初始化穿山甲.
            if (Config.isChina) {
                TTAdManagerHolder.init(VLCApplication.getAppContext());
            }
            //初始化友盟统计.
            UMInitUtils.initUM(VLCApplication.getAppContext());
        }
    }

    public static VLCApplication getAppContext() {
        return instance;
    }

    /**
     * Returns null if called before onCreate has stored the instance.
     */
    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    /**
     * Unlike getAppResources, this has no null check, so call it only after onCreate.
     */
    public static String getStringResource(int resId) {
        return instance.getString(resId);
    }

    public static float getFloatDimension(int resId) {
        return instance.getResources().getDimension(resId);
    }

    public Type.DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Type.DeviceType deviceType) {
        this.deviceType = deviceType;
    }


}
