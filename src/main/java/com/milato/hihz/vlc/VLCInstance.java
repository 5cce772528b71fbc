package com.milato.hihz.vlc;

import com.milato.hihz.utils.VlcUtils;

import org.videolan.libvlc.LibVLC;

/**
 * The one LibVLC of the app, built with VlcUtils' options.
 */
public class VLCInstance {
    private static LibVLC sLibVLC = null;

    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(VLCApplication.getAppContext(), VlcUtils.getInstance().getOptions());
        }
        return sLibVLC;
    }

    /** Releases the instance and builds a fresh one. */
    public static synchronized void restart() {
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
        get();
    }
}
