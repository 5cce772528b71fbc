package com.milato.hihz.utils;

public class NetWorkUtils {

    /** An IPv4 address as Android's WifiManager gives it (low byte first) to dotted text. */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
