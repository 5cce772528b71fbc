/*
 * Keeps one lazily created loading dialog per fragment and shows or hides it through posts to the
 * main thread, so background work can call showLoading and forceDismissLoading and they still run
 * in call order. Permission requests go through PermissionRequestUtils with a wrapped callback. A
 * tip dialog is opened while the request is pending, and onRequestPermissionsResult closes it and
 * passes the result on. On a denial, a dialog whose action opens the app's details page in system
 * settings is shown before the caller's callback runs. restoredChild lets subclasses reuse pager
 * children that the child FragmentManager brought back.
 */
package com.milato.hihz;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.milato.hihz.dialog.AdvancedLoadingDialog;
import com.milato.hihz.dialog.PermissionDeniedTipDialog;
import com.milato.hihz.dialog.PermissionTipDialog;
import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.EventListener;
import com.milato.hihz.utils.PermissionRequestUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base of the tab fragments: a loading dialog callable from any thread, and permission requests
 * that explain themselves (tip at the top while the system asks; on denial a dialog leading to
 * the app's settings).
 */
public class BaseFragment extends Fragment {
    /**
     * Bound to the main looper, so the posted dialog work runs on the UI thread, in the order it
     * was posted, whatever thread made the call.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first showLoading builds it, then reused for every later show.
     */
    private AdvancedLoadingDialog mLoadingDialog = null;
    /**
     * Non-null only between a request that showed the tip and the next permission result.
     */
    private PermissionTipDialog mPermissionTipDialog = null;

    public void showLoading() {
        mUiHandler.post(() -> {
            // The post may run after the fragment was detached, and without a context no dialog
            // can be built.
            if (getContext() == null) {
                return;
            }
            if (mLoadingDialog == null) {
                mLoadingDialog = new AdvancedLoadingDialog(getContext());
            }
            // Repeated calls while the dialog is up do not show it a second time.
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        });
    }

    /**
     * The child page of this type that the pager restored after a rotation or restart, else a
     * new one.
     */
    protected <T extends Fragment> T restoredChild(Class<T> type, Supplier<T> create) {
        // Returns the first child of the given type that it finds, so two pages of one class would
        // both get that same instance.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return create.get();
    }

    /**
     * Posted through the same handler as showLoading, so a show posted earlier always runs first
     * and is then undone; nothing happens if the dialog was never created.
     */
    public void forceDismissLoading() {
        mUiHandler.post(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.forceDismiss();
            }
        });
    }

    public void requestPermissionsCompat(String[] permissions, PermissionRequestUtils.PermissionCallback callback) {
        // Worked out once and shared by the tip and the denial dialog, so both show the same two
        // texts.
        final Pair<String, String> text = PermissionRequestUtils.getUnifiedPermissionDescription(Arrays.asList(permissions));
        PermissionRequestUtils.PermissionCallback permissionCallback = new PermissionRequestUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied(List<String> deniedPermissions, boolean hasPermanentlyDenied) {
                // The denial dialog opens before the caller hears of the denial.
                showPermissionDenied(text);
                callback.onDenied(deniedPermissions, hasPermanentlyDenied);
            }
        };
        // The tip is shown only when requestPermissions returns something other than -1.
        if (PermissionRequestUtils.requestPermissions(this, permissions, permissionCallback) != -1) {
            // Replaces any earlier tip reference; requireContext throws if the fragment is already
            // detached.
            mPermissionTipDialog = new PermissionTipDialog(requireContext());
            mPermissionTipDialog.show();
            mPermissionTipDialog.setData(text.first, text.second);
        }
    }

    private void showPermissionDenied(Pair<String, String> text) {
        // The result can arrive after the fragment has left its activity, and then no dialog is
        // shown.
        if (getContext() == null) {
            return;
        }
        PermissionDeniedTipDialog dialog = new PermissionDeniedTipDialog(getContext());
        dialog.setEventListener(new EventListener<String>() {
            @Override
            public void onAction(EnumUtils.EventListenerAction action) {
                // The data is the scheme "package" with this app's package name, which is the form
                // the app-details settings screen takes.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().getPackageName(), null)));
            }
        });
        dialog.show();
        dialog.setData(text.first, text.second);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tip is closed and dropped before the result is passed on, so a second result without
        // a new request does nothing here.
        if (mPermissionTipDialog != null) {
            mPermissionTipDialog.dismiss();
            mPermissionTipDialog = null;
        }
        PermissionRequestUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A loading dialog still showing when the fragment is destroyed is dismissed here, so its
        // window does not outlive the host.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
