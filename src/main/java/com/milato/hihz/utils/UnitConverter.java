/*
 * Converts between pixels and dp or sp units using the display metrics of the given context's
 * resources. Each conversion has a float form that keeps fractions and an int form that rounds to
 * the nearest whole number.
 */
package com.milato.hihz.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 单位转换Converter
 *
 */
public class UnitConverter {
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPx(Context context, float dp){
        float px = dp * getDisplayMetrics(context).density;
        return px;
    }
    public static int dpToPx(Context context, int dp){
        // Adding 0.5 before the cast rounds to nearest for positive values: 3 dp at density 1.5 is
        // 4.5, plus 0.5 is 5.0, cast to 5. For negative input the cast truncates toward zero, so
        // -3 dp gives -4.
        int px = (int) (dp * getDisplayMetrics(context).density + 0.5f);
        return px;
    }

    public static float pxToDp(Context context, float px){
        float dp = px / getDisplayMetrics(context).density;
        return dp;
    }
    public static int pxToDp(Context context, int px){
        int dp = (int) (px / getDisplayMetrics(context).density + 0.5f);
        return dp;
    }

    public static float spToPx(Context context, float sp){
        // scaledDensity also folds in the user's font-size setting, so sp results follow that
        // setting while dp results do not.
        float px = sp * getDisplayMetrics(context).scaledDensity;
        return px;
    }
    public static int spToPx(Context context, int sp){
        int px = (int) (sp * getDisplayMetrics(context).scaledDensity + 0.5f);
        return px;
    }

    public static float pxToSp(Context context, float px){
        float sp = px / getDisplayMetrics(context).scaledDensity;
        return sp;
    }
    public static int pxToSp(Context context, int px){
        int sp = (int) (px / getDisplayMetrics(context).scaledDensity + 0.5f);
        return sp;
    }

}
