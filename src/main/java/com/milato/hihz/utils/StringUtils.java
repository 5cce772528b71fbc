/*
 * Null-safe helpers for strings and boxed numbers: fallbacks for missing values, blank checks,
 * split and join, trimming, case changes, Wi-Fi name and password checks, last-character reads and
 * number formatting. The stringEmpty and intEmpty overloads share one rule: a null Integer or
 * Double, or a null or whitespace-only String, is replaced by the given default or by a string
 * resource read through VLCApplication. The three decimal formatters strip trailing zeros and
 * round to at most two decimals with HALF_UP.
 */
package com.milato.hihz.utils;

import com.milato.hihz.vlc.VLCApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtils {

    /**
     * 字符串为空时返回默认字符串
     * 对于null 直接返回给定字符串
     * 对于空字符 直接返回给定字符串
     *
     * @param stringPar      请求字符串
     * @param stringParSubst 给定字符串
     * @return String
     */
    public static String stringEmpty(String stringPar, String stringParSubst) {
        // A whitespace-only value counts as empty, so "  " gives stringParSubst, while " a " is
        // returned with its spaces.
        return !isBlank(stringPar) ? stringPar : stringParSubst;
    }

    /**
     * 字符串为空时返回默认字符串
     * 对于null 资源内容
     *
     * @param stringPar   请求字符串
     * @param resourceItd 给定字符串  资源ID
     * @return String
     */
    public static String stringEmpty(String stringPar, int resourceItd) {
        return !isBlank(stringPar) ? stringPar :
                VLCApplication.getStringResource(resourceItd);
    }

    /**
     * 整型为空时返回默认字符串
     *
     * @param stringPar   整型请求字符串
     * @param resourceItd 给定字符串  资源ID
     * @return String
     */
    public static String stringEmpty(Integer stringPar, int resourceItd) {
        // isBlank(Integer) is only a null check, so 0 is returned as "0".
        return !isBlank(stringPar) ? stringPar.toString() :
                VLCApplication.getStringResource(resourceItd);
    }

    public static String stringEmpty(Double stringPar, String stringParSubst) {
        return !isBlank(stringPar) ? stringPar.toString() : stringParSubst;
    }

    public static String stringEmpty(Integer stringPar, String stringParSubst) {
        return !isBlank(stringPar) ? stringPar.toString() : stringParSubst;
    }

    /**
     * int
     * 整型为空时返回默认字符串
     *
     * @param stringPar           请求字符串
     * @param default_place_index 给定字符串  资源ID
     * @return String
     */
    public static String intEmpty(Integer stringPar, int default_place_index) {
        // Gives the same result as stringEmpty(Integer, int).
        return stringPar != null ? stringPar.toString() :
                VLCApplication.getStringResource(default_place_index);
    }

    public static int intNumEmpty(Integer stringPar, int default_place_index) {
        return stringPar != null ? stringPar :
                default_place_index;
    }


    public static String intEmpty(Integer stringPar, String stringParSubst) {
        return stringPar != null ? stringPar.toString() : stringParSubst;
    }

    public static double doubleEmpty(Double stringPar, double stringParSubst) {
        return stringPar != null ? stringPar : stringParSubst;
    }

    public static int intEmptyPlaceholder(Integer intPar, int defaultInt) {
        return intPar != null ? intPar : defaultInt;
    }

    /**
     * 判断字符串是否为空 注：包含空字符/空格
     *
     * @param stringPar 请求字符串
     * @return boolean 为空返回true
     */
    public static boolean isBlank(String stringPar) {
        // trim removes every character up to U+0020, so a string made only of spaces, tabs or
        // newlines is blank.
        return stringPar == null || stringPar.trim().isEmpty();
    }

    public static boolean isBlank(Integer i) {
        return i == null ? true : false;
    }

    public static boolean isBlank(Double i) {
        return i == null ? true : false;
    }

    /**
     * 分割字符串
     *
     * @param str 原字符串
     * @param by  要从哪里分割
     * @return 返回分割后的String数组
     */
    public static String[] split(String str, String by) {
        if (isBlank(str)) {
            return new String[0];
        }
        // by is a regular expression, so "." or "|" must be escaped. String.split also drops
        // trailing empty strings, for example "a,b,," gives [a, b].
        return str.split(by);
    }

    /**
     * 组合字符串
     *
     * @param array "af" , "dff" , " fjccc"
     * @param split ","
     * @return 组合为String "af,dff,fjccc"
     */
    public static String join(String[] array, String split) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder bld = new StringBuilder();
        // Elements are appended as they are, with no trimming, and a null element becomes "null".
        // The separator goes only between elements, so {"a","b"} with "," gives "a,b".
        for (int i = 0; i < array.length; i++) {
            bld.append(array[i]);
            if (i != array.length - 1) {
                bld.append(split);
            }
        }
        return bld.toString();
    }

    /**
     * 空判断,两个都为空也相等!!!!!!
     */
    public static boolean equalsIgnoreNull(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }

        if (str1 == null || str2 == null) {
            return false;
        }
        // Case is ignored, so "Ab" equals "aB".
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * 截取字符串
     *
     * @param str    原字符串
     * @param length 需要截取的长度
     * @return String
     */
    public static String safeSubstring(String str, int length) {
        if (isBlank(str)) {
            return "";
        }
        // length counts UTF-16 chars. A negative length makes substring throw. Whitespace-only
        // input returns "" rather than itself.
        if (str.length() > length) {
            return str.substring(0, length);
        }
        return str;
    }

    /**
     * 去除所有空格字符
     *
     * @param str 原字符串
     * @return Sting
     */
    public static String removeAllWhitespaces(String str) {
        if (!isBlank(str)) {
            // \\s+ removes spaces, tabs and line breaks anywhere, for example "a b\tc" gives
            // "abc".
            return str.replaceAll("\\s+", "");
        }
        return "";
    }

    public static String capitalize(String str) {
        if (isBlank(str)) {
            return "";
        }
        // Only the first char changes. A leading space stays, so " x" is returned unchanged.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String decapitalize(String str) {
        if (isBlank(str)) {
            return "";
        }
        // Same rule as capitalize, but lowers the first char.
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * 只允许字母、数字、下划线、横线作为wifi名称
     */
    public static boolean verifyWifiName(String wifiName) {
        // wifiName must not be null. matches needs the whole string to fit, so an empty name
        // fails, and so does any space or non-ASCII letter.
        return wifiName.matches("^[a-z0-9A-Z_\\-]+$");
    }

    /**
     * 只允许字母、数字作为wifi密码
     */
    public static boolean verifyWifiPsw(String wifiName) {
        // Needs at least one char, all ASCII letters or digits: "abc123" passes, "abc 123" fails.
        return wifiName.matches("^[a-z0-9A-Z]+$");
    }

    public static char getLastChar(String str) {
        if (str != null && str.length() > 0) {
            return str.charAt(str.length() - 1);
        }
        // '\0' marks null or empty input, so a string that really ends in that char cannot be told
        // apart from it.
        return '\0';
    }

    /**
     * 取字符串最后一位数字，非数字或为9时返回0
     */
    public static int getLastDigitConverted(String str) {
        if (str == null || str.isEmpty()) {
            return 0;
        }

        char lastChar = str.charAt(str.length() - 1);
        // Character.isDigit also accepts non-ASCII decimal digits, and getNumericValue maps them
        // to 0-9.
        if (!Character.isDigit(lastChar)) {
            return 0;
        }

        int num = Character.getNumericValue(lastChar);
        // Examples: "ab7" gives 7, "ab9" gives 0, "abc" gives 0.
        return (num == 9) ? 0 : num;
    }

    public static String formatNumber(int number) {
        // Pads to at least two characters: 5 gives "05", 123 stays "123", -5 gives "-5".
        return String.format("%02d", number);
    }

    public static String formatNumberWithDefault(String value, String defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            BigDecimal bigDecimal = new BigDecimal(value);
            // 去除无效的零
            BigDecimal stripped = bigDecimal.stripTrailingZeros();
            // A scale above 2 means more than two decimals. "3.14159" becomes 3.14, "2.500" strips
            // to 2.5 and is kept, and "100" prints as 100 because toPlainString avoids the 1E+2
            // form that stripTrailingZeros produces.
            if (stripped.scale() > 2) {
                stripped = stripped.setScale(2, java.math.RoundingMode.HALF_UP);
            }
            return stripped.toPlainString();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String formatNumber(String value) {
        try {
            // Unparseable text is returned unchanged. A null value is not checked first, and the
            // NullPointerException from new BigDecimal is not caught.
            BigDecimal bigDecimal = new BigDecimal(value);
            // 去除无效的零
            BigDecimal stripped = bigDecimal.stripTrailingZeros();
            if (stripped.scale() > 2) {
                stripped = stripped.setScale(2, java.math.RoundingMode.HALF_UP);
            }
            return stripped.toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static String formatNumber(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays 0.1 and 2.675
        // becomes 2.68. NaN or infinity throws NumberFormatException.
        BigDecimal bigDecimal = BigDecimal.valueOf(value);
        // 去除无效的零
        BigDecimal stripped = bigDecimal.stripTrailingZeros();
        if (stripped.scale() > 2) {
            stripped = stripped.setScale(2, java.math.RoundingMode.HALF_UP);
        }
        return stripped.toPlainString();
    }
}
