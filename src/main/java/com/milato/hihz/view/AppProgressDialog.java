/*
 * Shows a centered, cancelable dialog with a fixed progress layout, at a width read from a
 * dimension resource. It closes at once through dismiss, or 500 ms later through dismissDelay,
 * which posts a message to the dialog's handler. dismiss removes any pending message of that kind,
 * so a delayed close cannot fire after the dialog has already closed.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.milato.hihz.R;

import java.util.Timer;
import java.util.TimerTask;

public class AppProgressDialog extends Dialog {
    private LayoutInflater mInflater = null;
    private View mView = null;
    private ViewGroup.LayoutParams params = null;
    private WindowManager.LayoutParams params2 = null;
    private Timer mTimer = null;
    private TimerTask task = null;
    private Handler mHandler = null;
    private final int HANDLER_APP_PROGRESS_DISMISS = 0x1000;
    public AppProgressDialog(Context context) {
        super(context, R.style.loadingDialogTheme);
        init(context);
    }

    public AppProgressDialog(Context context, int themeResId) {
        super(context, R.style.loadingDialogTheme);
        init(context);
    }

    protected AppProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        mView = mInflater.inflate(R.layout.app_progress_dialog_layout, null, false);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(params);


        // The window's attribute object gets center gravity and the resource width, and is then
        // passed to setContentView as the content's layout params.
        params2 = getWindow().getAttributes();
        params2.gravity = Gravity.CENTER;
        int w = (int) getContext().getResources().getDimension(R.dimen.change_video_w);
        params2.width = w;
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(mView, params2);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // The handler is bound to the Looper of the thread running init, so construction needs a
        // thread with a Looper. Its only job is to turn the delayed message into dismiss().
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == HANDLER_APP_PROGRESS_DISMISS) {
                    dismiss();
                }
            }
        };
    }

    /**
     * Queues the close instead of closing now. Calling it twice queues two messages, but the first
     * dismiss removes the other.
     */
    public void dismissDelay() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mHandler.sendEmptyMessageDelayed(HANDLER_APP_PROGRESS_DISMISS, 500);
    }

    @Override
    public void dismiss() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_APP_PROGRESS_DISMISS);
        }
        super.dismiss();
    }
}
