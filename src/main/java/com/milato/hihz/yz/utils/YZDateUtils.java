package com.milato.hihz.yz.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The YZ/SGK devices write times as yyyyMMddHHmmss, both in file lists and in setsystime.
 */
public class YZDateUtils {
    private static final String DVR_FORMAT = "yyyyMMddHHmmss";

    /**
     * "20240102081500" becomes "2024-01-02 08:15:00"; a value that does not parse is kept as is.
     */
    public static String convertDateFormat(String time) {
        try {
            Date date = new SimpleDateFormat(DVR_FORMAT, Locale.US).parse(time);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * The phone's current time for /app/setsystime?date=.
     */
    public static String convertSysTimeFormat() {
        return new SimpleDateFormat(DVR_FORMAT, Locale.US).format(new Date());
    }
}
