/*
 * Runs Android runtime permission requests from an Activity or Fragment and routes each result to
 * a callback. A request first filters out the permissions already granted and calls onGranted at
 * once if none remain. Otherwise it stores the callback in a static SparseArray under a new
 * request code and asks the system. The host must pass its onRequestPermissionsResult to this
 * class's method of the same name, which removes the callback and reports onGranted or the denied
 * list. Helpers also check and request the overlay permission and choose dialog text for a list of
 * permissions.
 */
package com.milato.hihz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milato.hihz.R;
import com.milato.hihz.vlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequestUtils {

    // 用于生成唯一的请求码
    private static final AtomicInteger sRequestCodeGenerator = new AtomicInteger(1000);

    // 用于存储回调的Map，键为请求码，值为回调；在结果返回前持有强引用，避免回调被回收
    private static final SparseArray<PermissionCallback> sCallbackMap = new SparseArray<>();

    /**
     * 检查当前应用是否已获得指定权限
     *
     * @param context 上下文
     * @return 是否已获得权限
     */
    public static boolean isPermissionGranted(@NonNull Context context, String permission) {
        return ContextCompat.checkSelfPermission(
                context,
                permission
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 在Activity中请求权限
     *
     * @param activity 请求权限的Activity
     * @param callback 请求结果回调
     * @return 请求码，可用于onRequestPermissionsResult回调
     */
    public static int requestPermissions(@NonNull Activity activity, String[] permissions, PermissionCallback callback) {
        return requestPermissionsImpl(activity, permissions, callback);
    }

    /**
     * 在Fragment中请求权限
     *
     * @param fragment 请求权限的Fragment
     * @param callback 请求结果回调
     * @return 请求码，可用于onRequestPermissionsResult回调
     */
    public static int requestPermissions(@NonNull Fragment fragment, String[] permissions, PermissionCallback callback) {
        return requestPermissionsImpl(fragment, permissions, callback);
    }

    /**
     * 在Activity或Fragment中请求权限
     *
     * @param target   请求权限的target
     * @param callback 请求结果回调
     * @return 请求码，可用于onRequestPermissionsResult回调
     */
    private static <T> int requestPermissionsImpl(@NonNull T target, String[] permissions, PermissionCallback callback) {
        // An unattached Fragment has no context, so the method returns -1 without calling the
        // callback.
        Context context = getContext(target);
        if (context == null) {
            return -1;
        }

        // 检查是否已经拥有权限
        // 过滤出需要申请的权限
        List<String> permissionsToRequest = new ArrayList<>();
        // permissions must not be null, because a null array throws here.
        for (String perm : permissions) {
            if (!isPermissionGranted(context, perm)) {
                permissionsToRequest.add(perm);
            }
        }
        // -1 here also means onGranted has already run, so no result with that code will follow.
        if (permissionsToRequest.isEmpty()) {
            // 所有权限都已授予，直接回调
            callback.onGranted();
            return -1;
        }

        // 生成唯一请求码
        int requestCode = sRequestCodeGenerator.getAndIncrement();

        // 保存回调
        sCallbackMap.put(requestCode, callback);

        // 请求权限
        if (target instanceof Activity) {
            // Codes start at 1000 and rise by one per request. Only the missing permissions are
            // requested, so the result arrays match this filtered list and not the caller's array.
            // For a Fragment, the result arrives in the Fragment's own onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    (Activity) target,
                    permissionsToRequest.toArray(new String[0]),
                    requestCode
            );
        } else if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(
                    permissionsToRequest.toArray(new String[0]),
                    requestCode
            );
        }

        // The callback stays in sCallbackMap until a result with this code reaches
        // onRequestPermissionsResult.
        return requestCode;
    }

    /**
     * 在Activity的onRequestPermissionsResult中调用此方法处理权限请求结果
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 授权结果数组
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes that are unknown or already handled find no callback and are ignored, so results
        // for requests made elsewhere pass through.
        PermissionCallback callback = sCallbackMap.get(requestCode);
        if (callback == null) {
            return;
        }
        // Removed before the result is handled, so each code is handled at most once.
        sCallbackMap.remove(requestCode); // 移除回调，避免内存泄漏

        Context context = getCurrentContext();
        List<String> deniedPermissions = new ArrayList<>();
        boolean hasPermanentlyDenied = false;

        // permissions and grantResults are read at the same index. An empty grantResults leaves
        // deniedPermissions empty and is reported as onGranted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
                // 检查是否被永久拒绝
                if (context != null && !ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context,
                        permissions[i]
                )) {
                    // A single denied permission for which no rationale would be shown marks the
                    // whole result as permanently denied. The context is cast to Activity, so it
                    // must be one.
                    hasPermanentlyDenied = true;
                }
            }
        }

        // 通知回调结果
        if (deniedPermissions.isEmpty()) {
            // 所有权限都已授予
            callback.onGranted();
        } else {
            // 有权限被拒绝
            callback.onDenied(deniedPermissions, hasPermanentlyDenied);
        }
    }

    /**
     * 权限请求回调接口
     */
    public interface PermissionCallback {
        /**
         * 权限已授予时回调
         */
        void onGranted();

        /**
         * 权限被拒绝时回调
         *
         * @param deniedPermissions   被拒绝的权限列表
         * @param hasPermanentlyDenied 是否有权限被永久拒绝
         */
        void onDenied(List<String> deniedPermissions, boolean hasPermanentlyDenied);
    }

    /**
     * 检查是否拥有悬浮窗权限
     *
     * @param context 上下文
     * @return 是否已拥有权限
     */
    public static boolean hasOverlayPermission(@NonNull Context context) {
        // Settings.canDrawOverlays exists from API 23.
        return Settings.canDrawOverlays(context);
    }

    /**
     * 引导用户授予悬浮窗权限
     *
     * @param activity    请求权限的Activity
     * @param requestCode 请求码，用于onActivityResult处理
     */
    public static void requestOverlayPermission(@NonNull Activity activity, int requestCode) {
        // Returns without opening settings when the permission is already granted, so no
        // onActivityResult follows in that case.
        if (hasOverlayPermission(activity)) {
            return;
        }

        // The package: URI opens this app's own overlay settings page. The return arrives in
        // onActivityResult with requestCode; call hasOverlayPermission there to see what the user
        // chose.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())
        );
        activity.startActivityForResult(intent, requestCode);
    }

    // 私有工具方法
    private static Context getContext(Object target) {
        // Anything other than an Activity or Fragment gives null, which makes
        // requestPermissionsImpl return -1 without a callback.
        if (target instanceof Activity) {
            return (Activity) target;
        } else if (target instanceof Fragment) {
            return ((Fragment) target).getContext();
        }
        return null;
    }

    // 当前未获取前台 Activity，始终返回 null
    private static Context getCurrentContext() {
        return null;
    }
    /**
     * A call with one string binds to the two-argument overload above, because Java prefers the
     * fixed-arity method. This form needs every permission granted and returns true for an empty
     * list.
     */
    public static boolean isPermissionGranted(@NonNull Context context, String... permissions) {
        if (context == null) {
            return false;
        }
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first element decides the text, because every case returns. For example, [CAMERA,
     * RECORD_AUDIO] gets the camera strings. A null element makes the switch throw
     * NullPointerException.
     */
    public static Pair<String, String> getUnifiedPermissionDescription(List<String> permissions) {
        for (String perm : permissions) {
            switch (perm) {
                case android.Manifest.permission.READ_EXTERNAL_STORAGE:
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    return new Pair<>(
                            VLCApplication.getStringResource(R.string.dialog_permission_content2),
                            VLCApplication.getStringResource(R.string.dialog_permission_content3)
                    );
                case android.Manifest.permission.ACCESS_FINE_LOCATION:
                case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                    return new Pair<>(
                            VLCApplication.getStringResource(R.string.dialog_permission_content4),
                            VLCApplication.getStringResource(R.string.dialog_permission_content5)
                    );
                case android.Manifest.permission.RECORD_AUDIO:
                    return new Pair<>(
                            VLCApplication.getStringResource(R.string.dialog_permission_content10),
                            VLCApplication.getStringResource(R.string.dialog_permission_content11)
                    );
                case android.Manifest.permission.CAMERA:
                    return new Pair<>(
                            VLCApplication.getStringResource(R.string.dialog_permission_content6),
                            VLCApplication.getStringResource(R.string.dialog_permission_content7)
                    );
                // Any other first permission gets the generic pair, the same pair returned for an
                // empty list.
                default:
                    // 其他权限，返回默认描述
                    return new Pair<>(
                            VLCApplication.getStringResource(R.string.dialog_permission_content12),
                            VLCApplication.getStringResource(R.string.dialog_permission_content13)
                    );
            }
        }
        // 列表为空时返回默认描述
        return new Pair<>(
                VLCApplication.getStringResource(R.string.dialog_permission_content12),
                VLCApplication.getStringResource(R.string.dialog_permission_content13)
        );
    }
}
