/*
 * Shows short text messages as toasts from any thread, with one shared slot so a new message
 * replaces the one on screen. Each public show method checks whether it is on the main thread and
 * either builds the toast at once or posts the work to the main handler. The plain variants read
 * the adjustable defaults below, while the icon and centre variants use their own fixed settings.
 * init must run before any show call, because every toast is built from the stored context.
 */
package com.milato.hihz.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.milato.hihz.R;

public class ToastUtils {
    /**
     * Application context kept from init, so holding it statically does not keep an activity
     * alive.
     */
    private static Context context;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The toast shown most recently; each show variant cancels it before replacing it, so messages
     * never queue up behind one another.
     */
    private static Toast currentToast = null;

    // 定义成员变量记录默认参数
    private static int defaultToastDuration = Toast.LENGTH_SHORT;
    private static int defaultGravity = Gravity.BOTTOM; // 默认在底部显示
    private static int defaultOffsetX = 0;
    /**
     * Offsets are in pixels and measured from the gravity edge, so with BOTTOM a value of 100
     * lifts the toast 100 px above the bottom.
     */
    private static int defaultOffsetY = 100; // 默认底部偏移100

    public static void init(Context context) {
        ToastUtils.context = context.getApplicationContext();
    }

    // 普通显示方法
    public static void show(String message) {
        show(message, defaultToastDuration, defaultGravity, defaultOffsetX, defaultOffsetY);
    }

    public static void show(CharSequence text) {
        show(text.toString(), defaultToastDuration, defaultGravity, defaultOffsetX, defaultOffsetY);
    }

    public static void show(String message, int duration, int gravity, int xOffset, int yOffset) {
        // When called off the main thread the toast is posted and appears later, so this method
        // returns before anything is shown.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast(message, duration, gravity, xOffset, yOffset);
        } else {
            mainHandler.post(() -> showToast(message, duration, gravity, xOffset, yOffset));
        }
    }

    private static void showToast(String message, int duration, int gravity, int xOffset, int yOffset) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        // Duration, gravity and offsets come from the caller, or from the defaults when reached
        // through show(String) or show(CharSequence).
        currentToast = Toast.makeText(context, message, duration);
        currentToast.setGravity(gravity, xOffset, yOffset);
        currentToast.show();
    }

    // 带图标显示方法
    public static void showWithIcon(String message, int iconResId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastWithIcon(message, iconResId);
        } else {
            mainHandler.post(() -> showToastWithIcon(message, iconResId));
        }
    }

    private static void showToastWithIcon(String message, int iconResId) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        // Always uses LENGTH_LONG and ignores the configured defaults; the text view built below
        // replaces the default toast view.
        currentToast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        // 创建自定义Toast视图
        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setTextSize(16);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Draws the icon to the left of the text, spaced 20 px away by the next line.
        tv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        tv.setCompoundDrawablePadding(20);

        currentToast.setView(tv);
        currentToast.show();
    }

    // 屏幕中央无图标显示方法
    public static void showCenterNoIcon(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showCenterToast(message);
        } else {
            mainHandler.post(() -> showCenterToast(message));
        }
    }

    private static void showCenterToast(String message) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        // 使用自定义布局
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast_center_layout, null);
        TextView tvMessage = toastView.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        currentToast = new Toast(context);
        currentToast.setDuration(Toast.LENGTH_SHORT);
        currentToast.setView(toastView);
        // Fixed at screen centre with zero offset and short duration, whatever the defaults are
        // set to.
        currentToast.setGravity(Gravity.CENTER, 0, 0);
        currentToast.show();
    }

    // 提供配置默认值的方法
    public static int getDefaultToastDuration() {
        return defaultToastDuration;
    }

    /**
     * Default setters affect only the two single-argument show methods; for example, after
     * setDefaultOffsetY(200), show("x") sits 200 px above the bottom.
     */
    public static void setDefaultToastDuration(int duration) {
        defaultToastDuration = duration;
    }

    public static int getDefaultGravity() {
        return defaultGravity;
    }

    public static void setDefaultGravity(int gravity) {
        defaultGravity = gravity;
    }

    public static void setDefaultOffsetX(int xOffset) {
        defaultOffsetX = xOffset;
    }

    public static void setDefaultOffsetY(int yOffset) {
        defaultOffsetY = yOffset;
    }
}
