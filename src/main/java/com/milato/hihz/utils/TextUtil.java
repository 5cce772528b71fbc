/*
 * Validates user-entered text and decides whether a firmware version string is newer than the
 * installed one for a given device model. The phone-number and Wi-Fi helpers each test one string
 * against an anchored regular expression. isNewVersion chooses a branch from an if/else-if chain
 * keyed on the model code. In most branches it splits both strings on a separator, parses one
 * numeric segment of each as a number and returns true only when the new number is strictly
 * larger. Any failed check falls through to false, and the class keeps no state between calls.
 */
package com.milato.hihz.utils;

import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.common.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static methods and no fields, so callers need no instance and calls cannot affect one
 * another.
 */
public class TextUtil {
    /**
     * Compiles the pattern again on every call. Because the pattern is anchored with ^ and $,
     * find() behaves like a full match: the input must be exactly 11 characters, begin with 1,
     * then one character from the bracket class, then nine digits. A null argument makes
     * Pattern.matcher throw a NullPointerException.
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        String pattern = "^1[3|4|5|7|8]\\d{9}$"; // 手机号码的正则表达式
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(phoneNumber);
        return matcher.find();
    }

    /**
     * String.matches must match the whole string, so every character has to be an ASCII letter,
     * digit, underscore or hyphen. The + needs at least one character, so "" returns false. For
     * example "Home_Net-2" passes, but "Home Net" fails on the space. Calling this with null
     * throws a NullPointerException.
     */
    public static boolean verifyWifiName(String name) {
        if(name.matches("^[a-z0-9A-Z_-]+$")){
            return true;
        }
        return false;
    }

    /**
     * Stricter than verifyWifiName: only ASCII letters and digits are allowed, with at least one
     * character. For example "abc123" passes, while "abc_123" and "" fail.
     */
    public static boolean verifyWifiPsw(String name) {
        if(name.matches("^[a-z0-9A-Z]+$")){
            return true;
        }
        return false;
    }

    /**
     * 版本号比较
     *
     * @param oldVersion
     * @param newVersion
     * @param deviceModel
     * @return 新版本号大于旧版本号时返回true
     */
    public static boolean isNewVersion(String oldVersion, String newVersion, int deviceModel) {
        // TextUtils.isEmpty is true for both null and "". This guard therefore lets every later
        // split and toLowerCase call on the two versions run without null checks. An unknown or
        // missing version never reports an update.
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
            return false;
        }

        // The first branch whose DeviceType value equals deviceModel wins, and the rest are
        // skipped. A model code that matches no branch goes straight to the final return false.
        // Most branches follow the same steps: split, check there are enough pieces, parse one
        // piece of each string, give both the same value on failure, reject zero, then require new
        // > old.
        if (Type.DeviceType.A60.getVal() == deviceModel
                || Type.DeviceType.A60FR.getVal() == deviceModel
        ) {
            // 以“-”分隔，比较第三段
            String version1 = oldVersion;
            // Only this branch splits on "-", and it needs at least four pieces. The third piece
            // (index 2) is compared. For example "A-B-104-C" against "A-B-105-C" gives 104 and
            // 105, so the result is true. A string with only three pieces fails the length check
            // and ends as false.
            String version2 = newVersion;
            String[] versionStrings1 = version1.split("-");
            String[] versionStrings2 = version2.split("-");
            if (versionStrings1.length > 3 && versionStrings2.length > 3) {
                long v1 = 0, v2 = 0;
                try {
                    // Long.parseLong accepts leading zeros and a sign, so "0105" becomes 105.
                    // Letters or an empty piece make it throw NumberFormatException, which is
                    // caught below.
                    v1 = Long.parseLong(versionStrings1[2]);
                    v2 = Long.parseLong(versionStrings2[2]);
                } catch (Exception e) {
                    // Both values get the same non-zero number. The zero check then passes and v2
                    // > v1 is false, so the method reaches the final return false. A piece that
                    // cannot be parsed therefore never counts as an update.
                    v1 = 1231;
                    v2 = 1231;
                }
                // A piece that parses to zero in either string, such as "000", means no update,
                // even if the other value is larger.
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                // The test is strict, so two equal versions give false. If v2 is not larger,
                // control leaves the chain and reaches the final return false.
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.SG09.getVal() == deviceModel) {
            // This branch splits on "_" and needs at least two pieces, then compares index 1. For
            // example "SG09_104" against "SG09_105" gives true. Unlike most later branches, it
            // does not check that newVersion names the model.
            String[] versionStrings1 = oldVersion.split("_");
            String[] versionStrings2 = newVersion.split("_");
            if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                long v1 = 0, v2 = 0;
                try {
                    v1 = Long.parseLong(versionStrings1[1]);
                    v2 = Long.parseLong(versionStrings2[1]);
                } catch (Exception e) {
                    v1 = 1231;
                    v2 = 1231;
                }
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.HIDVR.getVal() == deviceModel) {
            // Uses the same steps as the SG09 branch: split on "_", compare index 1, and no
            // model-name check on newVersion.
            String[] versionStrings1 = oldVersion.split("_");
            String[] versionStrings2 = newVersion.split("_");
            if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                long v1 = 0, v2 = 0;
                try {
                    v1 = Long.parseLong(versionStrings1[1]);
                    v2 = Long.parseLong(versionStrings2[1]);
                } catch (Exception e) {
                    v1 = 1231;
                    v2 = 1231;
                }
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.F6.getVal() == deviceModel) {
            // Uses the same index-1 steps with no model-name check. Any string whose second "_"
            // piece is larger counts as newer.
            String[] versionStrings1 = oldVersion.split("_");
            String[] versionStrings2 = newVersion.split("_");
            if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                long v1 = 0, v2 = 0;
                try {
                    v1 = Long.parseLong(versionStrings1[1]);
                    v2 = Long.parseLong(versionStrings2[1]);
                } catch (Exception e) {
                    v1 = 1231;
                    v2 = 1231;
                }
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.F5.getVal() == deviceModel) {
            // Uses the same index-1 steps with no model-name check on newVersion.
            String[] versionStrings1 = oldVersion.split("_");
            String[] versionStrings2 = newVersion.split("_");
            if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                long v1 = 0, v2 = 0;
                try {
                    v1 = Long.parseLong(versionStrings1[1]);
                    v2 = Long.parseLong(versionStrings2[1]);
                } catch (Exception e) {
                    v1 = 1231;
                    v2 = 1231;
                }
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.HIDVR_PRO.getVal() == deviceModel) {
            // First, newVersion must contain "hidvr_pro" in any letter case, or the method returns
            // false. The number is read at index 2 because the tag itself contains an underscore:
            // "HIDVR_PRO_105" splits into ["HIDVR","PRO","105"]. At least three pieces are
            // therefore required.
            if (newVersion.toLowerCase().contains("hidvr_pro")) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 2 && versionStrings2.length > 2) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[2]);
                        v2 = Long.parseLong(versionStrings2[2]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HiDVR_F6.getVal() == deviceModel) {
            // The tag "HiDVR_F6" contains an underscore, so the number sits at index 2. For
            // example "HiDVR_F6_105" splits into ["HiDVR","F6","105"]. The tag check is
            // case-insensitive because both sides are lowercased.
            if (newVersion.toLowerCase().contains("HiDVR_F6".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 2 && versionStrings2.length > 2) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[2]);
                        v2 = Long.parseLong(versionStrings2[2]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09_HLA.getVal() == deviceModel) {
            // newVersion only has to contain "hla" somewhere, in any case. The number is then read
            // from index 1, as in the plain SG09 format.
            if (newVersion.toLowerCase().contains("HLA".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HZ_X1.getVal() == deviceModel) {
            // The underscore in "HZ_X1" moves the number to index 2. For example "HZ_X1_105" gives
            // ["HZ","X1","105"].
            if (newVersion.toLowerCase().contains("HZ_X1".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 2 && versionStrings2.length > 2) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[2]);
                        v2 = Long.parseLong(versionStrings2[2]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS01.getVal() == deviceModel) {
            // The model-name check is a substring test, so any newVersion containing "hs01"
            // passes. The number is read from index 1.
            if (newVersion.toLowerCase().contains("HS01".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS02.getVal() == deviceModel) {
            // "hs02" also appears inside strings such as "HS02t_105" or "HS02e_105", so this check
            // accepts them too. Which branch runs depends only on deviceModel, not on the string.
            if (newVersion.toLowerCase().contains("HS02".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS03.getVal() == deviceModel) {
            // As in the HS02 branch, "hs03" also matches longer tags that start with it, such as
            // "HS03t". The number is read from index 1.
            if (newVersion.toLowerCase().contains("HS03".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wHIDVR.getVal() == deviceModel) {
            // Requires "whidvr" in newVersion and compares the pieces at index 1.
            if (newVersion.toLowerCase().contains("wHIDVR".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wLIPSTICK.getVal() == deviceModel) {
            // This model accepts two newVersion formats. This arm handles the wHZ_X1 format, whose
            // number is at index 2 of newVersion. The wTR-01 format is handled in the else-if
            // further down.
            if (newVersion.toLowerCase().contains("wHZ_X1".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    // v1 has no initializer. Java still accepts the code because every path
                    // through the try assigns v1, and so does the catch.
                    long v1, v2 = 0;
                    try {
                        // The installed version may be in either format. With the wHZ_X1 tag the
                        // number is at index 2. With the wTR-01 tag it is at index 1, because the
                        // hyphen is not a split point: "wTR-01_104" gives ["wTR-01","104"]. Any
                        // other old format sets v1 to 0, which the zero check turns into false.
                        if (oldVersion.toLowerCase().contains("wHZ_X1".toLowerCase())) {
                            v1 = Long.parseLong(versionStrings1[2]);
                        } else if (oldVersion.toLowerCase().contains("wTR-01".toLowerCase())) {
                            v1 = Long.parseLong(versionStrings1[1]);
                        } else {
                            v1 = 0;
                        }
                        // The length check only requires two pieces, but index 2 is read here and
                        // possibly above. With exactly two pieces, an
                        // ArrayIndexOutOfBoundsException is thrown, and the catch handles it like
                        // a parse failure, so the result is false.
                        v2 = Long.parseLong(versionStrings2[2]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            } else if (newVersion.toLowerCase().contains("wTR-01".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1, v2 = 0;
                    try {
                        if (oldVersion.toLowerCase().contains("wHZ_X1".toLowerCase())) {
                            v1 = Long.parseLong(versionStrings1[2]);
                        } else if (oldVersion.toLowerCase().contains("wTR-01".toLowerCase())) {
                            v1 = Long.parseLong(versionStrings1[1]);
                        } else {
                            v1 = 0;
                        }
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wSG09p.getVal() == deviceModel) {
            // Requires "wsg09p" in newVersion and compares the pieces at index 1.
            if (newVersion.toLowerCase().contains("wSG09p".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09p.getVal() == deviceModel) {
            // The "sg09p" check also matches strings containing "wSG09p". Only deviceModel decides
            // which of the two branches runs.
            if (newVersion.toLowerCase().contains("SG09p".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09c.getVal() == deviceModel) {
            if (newVersion.toLowerCase().contains("SG09c".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                // No number is parsed here. The only conditions are that both strings split into
                // at least two "_" pieces and that newVersion names the model.
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    //可以检测到新的版本
                    if (newVersion.compareTo(oldVersion) > 0) {
                        // compareTo compares the whole strings character by character. "SG09c_105"
                        // is greater than "SG09c_104", so this returns true. Because the
                        // comparison is not numeric, "SG09c_9" also ranks above "SG09c_10", since
                        // '9' > '1'. Any difference earlier in the string, such as in the prefix,
                        // decides the result before the numbers are reached.
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wF6.getVal() == deviceModel) {
            // This branch parses with Integer.parseInt and widens the result to long. A piece
            // above 2147483647 therefore throws NumberFormatException and gives false, while the
            // Long.parseLong branches accept values up to 9223372036854775807.
            if (newVersion.toLowerCase().contains("wF6".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Integer.parseInt(versionStrings1[1]);
                        v2 = Integer.parseInt(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wAIWAYS.getVal() == deviceModel) {
            // Same index-1 steps, requiring "waiways" in newVersion.
            if (newVersion.toLowerCase().contains("wAIWAYS".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wINFINITI.getVal() == deviceModel) {
            // Same index-1 steps, requiring "winfiniti" in newVersion.
            if (newVersion.toLowerCase().contains("wINFINITI".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.wEMOTION.getVal() == deviceModel) {
            // Same index-1 steps, requiring "wemotion" in newVersion.
            if (newVersion.toLowerCase().contains("wEMOTION".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HIDVR_PROU.getVal() == deviceModel) {
            // The tag has one underscore, so the number is at index 2: "HIDVR_PROU_105" gives
            // ["HIDVR","PROU","105"]. These strings also contain "hidvr_pro", but the branch is
            // chosen by deviceModel alone.
            if (newVersion.toLowerCase().contains("HIDVR_PROU".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 2 && versionStrings2.length > 2) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[2]);
                        v2 = Long.parseLong(versionStrings2[2]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HIDVR_PROUE.getVal() == deviceModel) {
            // The tag "HIDVR_PROU_en" has two underscores, so at least four pieces are needed and
            // index 3 is compared. For example "HIDVR_PROU_en_105" splits into
            // ["HIDVR","PROU","en","105"], and 105 is compared.
            if (newVersion.toLowerCase().contains("HIDVR_PROU_en".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 3 && versionStrings2.length > 3) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[3]);
                        v2 = Long.parseLong(versionStrings2[3]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS02t.getVal() == deviceModel) {
            // Same index-1 steps, requiring "hs02t" in newVersion.
            if (newVersion.toLowerCase().contains("HS02t".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.U5a.getVal() == deviceModel) {
            // Same index-1 steps, requiring "u5a" in newVersion.
            if (newVersion.toLowerCase().contains("U5a".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09a.getVal() == deviceModel) {
            // Same index-1 steps, requiring "sg09a" in newVersion.
            if (newVersion.toLowerCase().contains("SG09a".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09ch.getVal() == deviceModel) {
            // Same index-1 steps, requiring "sg09ch" in newVersion.
            if (newVersion.toLowerCase().contains("SG09ch".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS03t.getVal() == deviceModel) {
            // Same index-1 steps, requiring "hs03t" in newVersion.
            if (newVersion.toLowerCase().contains("HS03t".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.F6a.getVal() == deviceModel) {
            // Same index-1 steps, requiring "f6a" in newVersion.
            if (newVersion.toLowerCase().contains("F6a".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG11.getVal() == deviceModel) {
            // The required tag is "sk-tech", not a model name. Its hyphen stays in the first
            // piece, so "SK-TECH_105" splits into ["SK-TECH","105"] and index 1 is compared.
            if (newVersion.toLowerCase().contains("SK-TECH".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HIDVRa.getVal() == deviceModel) {
            // Splits on the two-character sequence "_V", which is case-sensitive. "HIDVRa_V105"
            // gives ["HIDVRa","105"], while a lowercase "_v105" does not split, leaves one piece
            // and ends as false. There is no model-name check on newVersion.
            String[] versionStrings1 = oldVersion.split("_V");
            String[] versionStrings2 = newVersion.split("_V");
            if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                long v1 = 0, v2 = 0;
                try {
                    // Before parsing, the two pieces are logged joined with no separator, at error
                    // level under the tag "otaVersionBean". This happens on every call that passes
                    // the length check in this branch.
                    Log.e("otaVersionBean", versionStrings1[1] + versionStrings2[1]);
                    v1 = Long.parseLong(versionStrings1[1]);
                    v2 = Long.parseLong(versionStrings2[1]);
                } catch (Exception e) {
                    v1 = 1231;
                    v2 = 1231;
                }
                if (v1 == 0 || v2 == 0) {
                    return false;
                }
                if (v2 > v1) {
                    return true;
                }
            }
        } else if (Type.DeviceType.U5e.getVal() == deviceModel) {
            // Same index-1 steps, requiring "u5e" in newVersion.
            if (newVersion.toLowerCase().contains("U5e".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.SG09e.getVal() == deviceModel) {
            // Same index-1 steps, requiring "sg09e" in newVersion.
            if (newVersion.toLowerCase().contains("SG09e".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS02e.getVal() == deviceModel) {
            // "hs02e" does not occur inside "hs02te", so this check does not accept HS02te
            // strings.
            if (newVersion.toLowerCase().contains("HS02e".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        } else if (Type.DeviceType.HS02te.getVal() == deviceModel) {
            // Same index-1 steps, requiring "hs02te" in newVersion.
            if (newVersion.toLowerCase().contains("HS02te".toLowerCase())) {
                String[] versionStrings1 = oldVersion.split("_");
                String[] versionStrings2 = newVersion.split("_");
                if (versionStrings1.length > 1 && versionStrings2.length > 1) {
                    long v1 = 0, v2 = 0;
                    try {
                        v1 = Long.parseLong(versionStrings1[1]);
                        v2 = Long.parseLong(versionStrings2[1]);
                    } catch (Exception e) {
                        v1 = 1231;
                        v2 = 1231;
                    }
                    if (v1 == 0 || v2 == 0) {
                        return false;
                    }
                    if (v2 > v1) {
                        return true;
                    }
                }
            }
        }
        // Reached when no branch returned true. This covers an unknown model, a missing model name
        // in newVersion, too few pieces, a parse failure, or a new number that is not strictly
        // larger.
        return false;
    }
}
