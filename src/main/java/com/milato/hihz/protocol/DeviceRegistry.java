/*
 * Maps lowercase device keys to DeviceHandler instances in a static table filled once when the
 * class loads. Most keys get a BaseDeviceHandler, which only stores and sets the device type. The
 * keys hs03, hs03t and f11p get an HS03Handler, which also sends a live DVR request. Lookups
 * lowercase the key as well, so matching ignores case.
 */
package com.milato.hihz.protocol;

import com.milato.hihz.common.Type;

import java.util.HashMap;
import java.util.Map;

public class DeviceRegistry {
    /**
     * Shared static table; it changes only inside the static block, since register is private and
     * called only from there.
     */
    private static final Map<String, DeviceHandler> MAP = new HashMap<>();
    static {
        // 添加各种设备对应的协议处理逻辑
        register("hidvr_f6", new BaseDeviceHandler(Type.DeviceType.HiDVR_F6));
        register("hidvr", new BaseDeviceHandler(Type.DeviceType.HIDVR));
        register("f6", new BaseDeviceHandler(Type.DeviceType.F6));
        register("f5", new BaseDeviceHandler(Type.DeviceType.F5));
        register("hidvr_pro", new BaseDeviceHandler(Type.DeviceType.HIDVR_PRO));
        register("hla_mac", new BaseDeviceHandler(Type.DeviceType.SG09_HLA));
        register("lipstick", new BaseDeviceHandler(Type.DeviceType.HZ_X1));
        register("hs01", new BaseDeviceHandler(Type.DeviceType.HS01));
        register("hs02", new BaseDeviceHandler(Type.DeviceType.HS02));
        register("u5e", new BaseDeviceHandler(Type.DeviceType.U5e));
        register("sg09e", new BaseDeviceHandler(Type.DeviceType.SG09e));
        register("hs02e", new BaseDeviceHandler(Type.DeviceType.HS02e));
        register("hs02te", new BaseDeviceHandler(Type.DeviceType.HS02te));
        register("hidvr_pro", new BaseDeviceHandler(Type.DeviceType.HIDVR_PRO));
        register("hidvr_prou", new BaseDeviceHandler(Type.DeviceType.HIDVR_PROU));
        register("hidvr_proue", new BaseDeviceHandler(Type.DeviceType.HIDVR_PROUE));
        register("hs02t", new BaseDeviceHandler(Type.DeviceType.HS02t));
        register("u5a", new BaseDeviceHandler(Type.DeviceType.U5a));
        register("sg09a", new BaseDeviceHandler(Type.DeviceType.SG09a));
        register("f6a", new BaseDeviceHandler(Type.DeviceType.F6a));
        register("sk-tech", new BaseDeviceHandler(Type.DeviceType.SG11));
        register("hidvra", new BaseDeviceHandler(Type.DeviceType.HIDVRa));
        register("sg09ch", new BaseDeviceHandler(Type.DeviceType.SG09ch));
        register("sg09ctu", new BaseDeviceHandler(Type.DeviceType.SG09ctu));
        register("f8s", new BaseDeviceHandler(Type.DeviceType.F8S));
        register("f8v", new BaseDeviceHandler(Type.DeviceType.F8V));
        register("sg18a", new BaseDeviceHandler(Type.DeviceType.SG18A));
        register("whidvr", new BaseDeviceHandler(Type.DeviceType.wHIDVR));
        register("wlipstick", new BaseDeviceHandler(Type.DeviceType.wLIPSTICK));
        register("wsg09p", new BaseDeviceHandler(Type.DeviceType.wSG09p));
        register("wf6", new BaseDeviceHandler(Type.DeviceType.wF6));
        register("waiways", new BaseDeviceHandler(Type.DeviceType.wAIWAYS));
        register("winfiniti", new BaseDeviceHandler(Type.DeviceType.wINFINITI));
        register("wemotion", new BaseDeviceHandler(Type.DeviceType.wEMOTION));

        // These three keys map to HS03Handler, so handling them also sends the "live" DVR request
        // after the type is stored.
        register("hs03", new HS03Handler(Type.DeviceType.HS03));
        register("hs03t", new HS03Handler(Type.DeviceType.HS03t));
        register("f11p", new HS03Handler(Type.DeviceType.F11P));
    }

    /**
     * Stores under the lowercased key, so "HS03" and "hs03" share one entry. A repeated key
     * replaces the earlier handler, so the last registration for a key is the one getHandler
     * returns.
     */
    private static void register(String battery, DeviceHandler handler) {
        MAP.put(battery.toLowerCase(), handler);
    }

    /**
     * Returns null for an unregistered key. A null key throws NullPointerException from
     * toLowerCase, which also uses the default locale.
     */
    public static DeviceHandler getHandler(String battery) {
        return MAP.get(battery.toLowerCase());
    }
}
