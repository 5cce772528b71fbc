/*
 * Converts between lowercase English setting keywords and localized resource strings, classifies a
 * file name as an image or a stream by its extension, and tests a node name for a "_back" marker.
 * changeString and exChangeString each run a fixed chain of String.replace calls, and every step
 * works on the output of the step before it. The two methods are not exact inverses: the reverse
 * direction maps some words to other keywords, as shown below.
 */
package com.milato.hihz.yz.utils;

import android.content.Context;
import android.text.TextUtils;

import com.milato.hihz.R;

import tw.com.a_i_t.IPCamViewer.FileNode;

public class TextStringUtils {

    /**
     * Returns null or "" unchanged. Later replacements also scan the localized text that earlier
     * ones inserted, so the order of the chain decides the result.
     */
    public static String changeString(Context context, String data) {
        String value = data;

        if (TextUtils.isEmpty(value)) {
            return value;
        }
        // Lowercasing first makes the matching case-insensitive, so "SEC" and "Sec" both reach the
        // "sec" rule.
        value = value.toLowerCase();
        // "second" comes first; otherwise "sec" would leave "ond" for the "on" replacement below.
        value = value.replace("second", context.getString(R.string.time_second));
        value = value.replace("sec", context.getString(R.string.time_second));
        value = value.replace("high", context.getString(R.string.high));
        value = value.replace("middle", context.getString(R.string.middle));
        // "middle" runs before "mid"; otherwise "middle" would become the localized middle text
        // followed by "dle".
        value = value.replace("mid", context.getString(R.string.middle));
        value = value.replace("low", context.getString(R.string.low));
        value = value.replace("off", context.getString(R.string.off));
        // Replaces "on" inside any word still present.
        value = value.replace("on", context.getString(R.string.open));
        // "minute" runs before "min" for the same reason: the reverse order would leave "ute"
        // behind.
        value = value.replace("minute", context.getString(R.string.time_minute));
        value = value.replace("min", context.getString(R.string.time_minute));
        value = value.replace("level0", context.getString(R.string.low));
        value = value.replace("level2", context.getString(R.string.middle));
        value = value.replace("level4", context.getString(R.string.high));
        value = value.replace("unknow", context.getString(R.string.unknow));
        return value;
    }

    /**
     * Each localized word is mapped back to an English keyword. Middle comes back as "mid", not
     * "middle", and the second text becomes uppercase "SEC", so running changeString and then this
     * method can change the input text.
     */
    public static String exChangeString(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        value = value.replace(context.getString(R.string.time_second), "SEC");
        value = value.replace(context.getString(R.string.time_second), "second");
        value = value.replace(context.getString(R.string.high), "high");
        value = value.replace(context.getString(R.string.middle), "mid");
        value = value.replace(context.getString(R.string.low), "low");
        value = value.replace(context.getString(R.string.off), "off");
        value = value.replace(context.getString(R.string.open), "on");
        value = value.replace(context.getString(R.string.time_minute), "minute");
        value = value.replace(context.getString(R.string.unknow), "unknow");
        return value;
    }

    /**
     * Returns all when the name is null or has no dot. Otherwise only the text after the last dot
     * counts. For example, "a.b.PNG" gives "PNG", which yields jpg. "clip.mp4", and "name." with
     * an empty extension, both fall through to ts.
     */
    public static FileNode.Format formatType(String str) {
        if (str == null || !str.contains(".")) {
            return FileNode.Format.all;
        }
        str = str.substring(str.lastIndexOf(".") + 1);
        if (str.equalsIgnoreCase("jpg") || str.equalsIgnoreCase("png") || str.equalsIgnoreCase("jpeg")) {
            return FileNode.Format.jpg;
        } else {
            return FileNode.Format.ts;
        }
    }

    /**
     * Returns true unless the name contains "_back". A null nodeName throws NullPointerException.
     */
    public static boolean yzCameraType(String nodeName) {
        return !nodeName.contains("_back");
    }
}
