package com.milato.hihz.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static String getCurrentTimeString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** timestamp in seconds (Unix time, as the cameras send it). */
    public static String timestampToString(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp * 1000));
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-dd". */
    public static String extractDate(String time) {
        return time.split(" ")[0];
    }
}
