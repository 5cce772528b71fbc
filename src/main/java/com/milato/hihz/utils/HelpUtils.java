package com.milato.hihz.utils;

public class HelpUtils {

    /** 4 bytes, big-endian. */
    public static int byteArrayToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
