/*
 * Non-cancelable progress dialog for a firmware file download, showing percent, size text, file
 * name and a status line. Worker code reports through sendPercent and sendError, which post
 * messages to a Handler so the views are updated on that Handler's thread rather than the
 * caller's. The close icon notifies a Callback and then dismisses. dismiss resets every field, so
 * the same dialog can be shown again for a new download.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milato.hihz.R;

public class DvrVersionProgressDialog extends Dialog implements View.OnClickListener {
    private TextView tv_percent = null;
    private TextView tv_size = null;
    private TextView tv_filename = null;
    private ProgressBar pb_progress = null;
    private ImageView iv_close = null;

    private LayoutInflater mInflater = null;
    private View rootView = null;
    private Callback callback = null;
    private TextView tv_decribe = null;

    /**
     * Created in initView with the no-argument constructor, so it runs on the looper of the thread
     * that builds the dialog.
     */
    private Handler mHandler = null;
    private final int CHANGE_DOWNLOAD_PERCENT = 101;
    private final int CHANGE_DOWNLOAD_ERROR = 102;

    public DvrVersionProgressDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
        initView();
    }

    protected DvrVersionProgressDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        mInflater = LayoutInflater.from(getContext());
        rootView = mInflater.inflate(R.layout.show_download_layout, null, false);
        setContentView(rootView);

        tv_percent = rootView.findViewById(R.id.tv_show_download_percent);
        tv_size = rootView.findViewById(R.id.tv_show_download_size);
        tv_filename = rootView.findViewById(R.id.tv_show_download_filename);
        tv_decribe = rootView.findViewById(R.id.tv_show_download_decribe);
        pb_progress = rootView.findViewById(R.id.pb_show_download_progress);
        rootView.findViewById(R.id.iv_show_download_close).setOnClickListener(this);
        // The back key cannot close it; only the close icon does.
        setCancelable(false);

        mHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);

                // A progress message carries the percent in arg1 and the ready-made size text in
                // obj. It restores the normal status wording but not the color that onError(true)
                // set.
                if(msg.what == CHANGE_DOWNLOAD_PERCENT) {
                    int percent = msg.arg1;
                    String size = (String) msg.obj;
                    setProgress(percent);
                    setDownloadSize(size);
                    tv_decribe.setText(R.string.download_ota_file);
                } else if (msg.what == CHANGE_DOWNLOAD_ERROR) {
                    onError(true);
                }
            }
        };
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Resets the views after closing: 0%, "0/0", "-" as file name, an empty bar, and the normal
     * status text in the same color onError(false) uses.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        tv_percent.setText("0%");
        tv_size.setText("0/0");
        tv_filename.setText("-");
        pb_progress.setProgress(0);

        tv_decribe.setText(R.string.download_ota_file);
        tv_decribe.setTextColor(Color.argb(121,125,134, 1));
    }

    public void setFileName(String filename) {
        // Null or empty names are ignored, leaving the previous text or the default "-".
        if(!TextUtils.isEmpty(filename)) {
            tv_filename.setText(filename);
        }
    }

    /**
     * Joins the parts as download/size followed by unit, e.g. "3", "10", "MB" gives "3/10MB".
     */
    public void setDownloadSize(String download, String size, String unit) {
        tv_size.setText(download + "/" + size + unit);
    }

    public void setDownloadSize(String size) {
        tv_size.setText(size);
    }

    /**
     * Writes the same value to the label and the bar, e.g. 45 shows "45%".
     */
    public void setProgress(int progress) {
        tv_percent.setText(progress + "%");
        pb_progress.setProgress(progress);
    }

    public void onError(boolean error) {
        if(error) {
            tv_decribe.setText(R.string.down_failed);
            tv_decribe.setTextColor(Color.argb(255, 255, 0, 0));
        } else {
            tv_decribe.setText(R.string.download_ota_file);
            tv_decribe.setTextColor(Color.argb(121,125,134, 1));
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.iv_show_download_close) {
            if(callback != null) {
                callback.onCancel();
            }
            dismiss();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onCancel();
    }

    /**
     * Builds a fresh Message on each call. The percent and size are applied later on the Handler's
     * thread, in the order they were sent.
     */
    public void sendPercent(int percent, String size) {
        if(mHandler != null && getContext() != null) {
            Message msg = new Message();
            msg.what = CHANGE_DOWNLOAD_PERCENT;
            msg.arg1 = percent;
            msg.obj = size;
            mHandler.sendMessage(msg);
        }
    }

    public void sendError() {
        if(mHandler != null && getContext() != null) {
            Message msg = new Message();
            msg.what = CHANGE_DOWNLOAD_ERROR;
            mHandler.sendMessage(msg);
        }
    }
}
