package com.milato.hihz.utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtil {
    private static final String[] VIDEO_EXT = {"mp4", "mov", "ts", "avi", "mkv", "3gp"};
    private static final String[] IMAGE_EXT = {"jpg", "jpeg", "png", "bmp"};

    /** Object-key prefix of DVR logs in the OSS bucket. */
    public static String getOssDvrLogPath() {
        return "Android/";
    }

    /** Bytes as B/KB/MB/GB text. */
    public static String getFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** SD-card size given in MB as GB text, e.g. 30436 -> "29.7GB". */
    public static String getSDGBSize(double mb) {
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }

    private static boolean hasExt(String name, String[] exts) {
        if (name == null || !name.contains(".")) {
            return false;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (String e : exts) {
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFile(String name) {
        return hasExt(name, VIDEO_EXT);
    }

    public static boolean isImageFile(String name) {
        return hasExt(name, IMAGE_EXT);
    }

    /** Thumbnail file beside a local video (not matched by the media lists' filters). */
    public static String video2Thumb(String videoPath) {
        return videoPath + ".thumb";
    }

    /**
     * Recording time carried in a file name ("20240131_235959_0001.MP4",
     * "2024_0131_235959_001.TS"...): the first 14 digits as "yyyy-MM-dd HH:mm:ss", or "".
     */
    public static String fileTime(String name) {
        String d = name.substring(name.lastIndexOf('/') + 1).replaceAll("\\D", "");
        if (d.length() < 14) {
            return "";
        }
        return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
                + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
    }
}
