/*
 * Builds each dialog's content when it is first shown: onCreate sets the layout, then initialize
 * and initListener run in that order, so listeners are wired after the views are set up. The
 * window size and gravity helpers write straight to the dialog's window attributes.
 */
package com.milato.hihz.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the app's dialogs: the layout is set and initialize/initListener run in onCreate, i.e. on
 * the first show(); the size/gravity setters are meant for initialize.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initialize();
        initListener();
    }

    protected abstract int getLayoutId();

    protected abstract void initialize();

    protected abstract void initListener();

    /**
     * A value of 0 means leave that dimension alone, so setWidth keeps the height and setHeight
     * keeps the width; MATCH_PARENT and WRAP_CONTENT are negative and pass through.
     */
    private void setAttributes(int width, int height) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (width != 0) {
            lp.width = width;
        }
        if (height != 0) {
            lp.height = height;
        }
        getWindow().setAttributes(lp);
    }

    protected void setWidth(int width) {
        setAttributes(width, 0);
    }

    protected void setHeight(int height) {
        setAttributes(0, height);
    }

    protected void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    /** Screen width less margin on each side. */
    protected void applyFullWidthLayoutWithMargin(int margin) {
        // Example: a screen 1080 px wide with a margin of 40 gives a width of 1080 - 80 = 1000 px.
        setWidth(getContext().getResources().getDisplayMetrics().widthPixels - 2 * margin);
    }

    protected void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    protected void setDialogCancelOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    /**
     * Both just dismiss the dialog here; subclasses can override them.
     */
    public void delayedDismiss() {
        dismiss();
    }

    public void forceDismiss() {
        dismiss();
    }
}
