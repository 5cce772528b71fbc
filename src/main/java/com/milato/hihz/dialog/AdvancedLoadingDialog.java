/*
 * Shows a fixed-size loading dialog with a gear animation and a message, and keeps it on screen
 * for at least one second when closed through delayedDismiss. show and dismiss re-post themselves
 * to the main thread when called from another thread, so either can be called from background
 * work. A message passed to setMessage before show is displayed once and then cleared; otherwise
 * the default loading text is used.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.widget.GearLoadingView;

/**
 * @Description: 通用等待弹窗
 */
public class AdvancedLoadingDialog extends BaseDialog {
    /**
     * 控制最短显示时间，单位：ms
     */
    private static final long MIN_SHOW_DURATION = 1000;

    /**
     * Main-thread handler, used both to re-post show and dismiss from other threads and to
     * schedule the delayed close.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set each time show runs on the main thread; delayedDismiss measures the elapsed time from
     * this value.
     */
    private long showTime;
    private String pendingMessage;

    /**
     * The Runnable that delayedDismiss posts when it has to wait before closing.
     */
    private final Runnable dismissRunnable = this::dismiss;

    private TextView tvContent = null;
    private GearLoadingView mGearLoadingView = null;

    public AdvancedLoadingDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_advanced_loading;
    }

    @Override
    protected void initialize() {
        setDialogCancelable(true);
        setDialogCancelOutside(false);

        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_160dp));
        setHeight((int) VLCApplication.getFloatDimension(R.dimen.dimens_160dp));

        tvContent = findViewById(R.id.tv_content);
        mGearLoadingView = findViewById(R.id.iv_loading);
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void show() {
        // Off the main thread the call is queued on the main looper and returns at once, so the
        // view work below only ever runs on the main thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show);
            return;
        }

        super.show();
        mGearLoadingView.startAnimation();
        showTime = System.currentTimeMillis();
        if(pendingMessage != null) {
            tvContent.setText(pendingMessage);
            pendingMessage = null;
        }else{
            tvContent.setText(StringUtils.stringEmpty(pendingMessage, R.string.dialog_loading_content1));
        }
    }

    @Override
    public void dismiss() {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::dismiss);
            return;
        }

        super.dismiss();
        mGearLoadingView.stopAnimation();
    }

    @Override
    public void delayedDismiss() {
        long diff = System.currentTimeMillis() - showTime;
        // Example: shown at time 0 and delayedDismiss at 300 ms posts the close 700 ms later; at
        // 1200 ms the dialog closes at once.
        if(diff < MIN_SHOW_DURATION) {
            handler.postDelayed(dismissRunnable, MIN_SHOW_DURATION - diff);
        }else {
            dismiss();
        }
    }

    @Override
    public void forceDismiss() {
        dismiss();
    }

    /**
     * Unlike setMessage, this changes the visible text right away; tvContent is bound in
     * initialize, so call it after that has run.
     */
    public void setContentMessage(String message) {
        tvContent.setText(message);
    }

    /**
     * Only stored; the next show displays it and resets it to null.
     */
    public void setMessage(String message) {
        pendingMessage = message;
    }
}
