package com.milato.hihz.utils;

public class EnumUtils {

    /** What the user did in a dialog. */
    public enum EventListenerAction {
        CONFIRM
    }

    /** State of AdvancedIJKVideoPlayer. */
    public enum PlayState {
        IDLE, BUFFERING, PLAYING, COMPLETED, ERROR, PAUSED
    }

    /** Decoder choice for the GSY player (OtherUtils.applyPlaybackConfig). */
    public enum GSYHardwareConfigType {
        AUTO, SOFTWARE_DECODER, HARDWARE_DECODER
    }
}
