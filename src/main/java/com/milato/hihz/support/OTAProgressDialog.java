/*
 * Shows firmware download progress with a percentage, size text, file name, status text, a confirm
 * button and a close icon. Code on any thread can call sendPercent and sendError, which post
 * messages to a Handler created during construction; its handleMessage then updates the views on
 * that thread. The close icon reports onCancel and dismisses, while the confirm button reports
 * update and leaves the dialog open. Every dismiss resets the views so the next show starts from
 * zero, and the dialog is non-cancelable, so back presses and outside taps do not close it.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milato.hihz.R;

public class OTAProgressDialog extends Dialog implements View.OnClickListener{
    /**
     * The log tag comes from the runtime class name, so a subclass logs under its own name.
     */
    private String Tag = this.getClass().getSimpleName();
    private TextView tv_percent = null;
    private TextView tv_size = null;
    private TextView tv_filename = null;
    private TextView tv_upload_sure = null;
    private ProgressBar pb_progress = null;
    private ImageView iv_close = null;
    private LayoutInflater mInflater = null;
    private View rootView = null;
    private Callback callback = null;
    private TextView tv_decribe = null;
    public OTAProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        initView();
    }

    protected OTAProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Runs after the field initializers, so the mHandler assigned here is not overwritten by the
     * null initializer declared further down.
     */
    private void initView(){
        mInflater = LayoutInflater.from(getContext());
        rootView = mInflater.inflate(R.layout.ota_upload_version_layout,null,false);
        setContentView(rootView);
        tv_percent = (TextView) rootView.findViewById(R.id.tv_show_download_percent);
        tv_size = (TextView) rootView.findViewById(R.id.tv_show_download_size);
        tv_filename = (TextView) rootView.findViewById(R.id.tv_show_download_filename);
        tv_decribe = (TextView) rootView.findViewById(R.id.tv_show_download_decribe);
        pb_progress = (ProgressBar) rootView.findViewById(R.id.pb_show_download_progress);
        tv_upload_sure = (TextView) rootView.findViewById(R.id.tv_upload_firware_sure);
        tv_upload_sure.setOnClickListener(this);
        rootView.findViewById(R.id.iv_show_download_close).setOnClickListener(this);
        setCancelable(false);

        // The no-argument Handler binds to the looper of the thread running the constructor, and
        // handleMessage touches the views on that thread. Building the dialog on a thread without
        // a looper throws here.
        mHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if(msg.what == CHANGE_DOWNLOAD_PERCENT){
                    int percent = msg.arg1;
                    // obj carries the ready-made size text from sendPercent, which is shown as is.
                    String str = (String) msg.obj;
                    setProgress(percent);
                    setDownloadSize(str);
                }else if(msg.what == CHANGE_DOWNLOAD_ERROR){
                    onError(true);
                }
            }
        };
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // The reset runs after the window is removed. It restores the placeholder texts, zero
        // progress, the default status text and colour, and the enabled confirm button.
        super.dismiss();
        tv_percent.setText("0%");
        tv_size.setText("0/0");
        tv_filename.setText("-");
        pb_progress.setProgress(0);
        tv_decribe.setText(R.string.download_file);
        tv_decribe.setTextColor(Color.argb(121,125,134,1));
        tv_upload_sure.setEnabled(true);
    }

    public void setFileName(String filename){
        if(!TextUtils.isEmpty(filename)){
            tv_filename.setText(filename);
        }
    }

    /**
     * Joins the parts with a slash and appends the unit to the total, so "3", "10", "MB" gives
     * 3/10MB.
     */
    public void setDownloadSize(String size,String total,String unit){
        tv_size.setText(size + "/" + total + unit);
    }

    public void setDownloadSize(String str){
        tv_size.setText(str);
    }

    /**
     * The label shows the value followed by a percent sign, so 45 gives 45%. The bar takes the raw
     * value, and its configured range decides how that is drawn.
     */
    public void setProgress(int progress){
        Log.e(Tag,"progress=" + progress);
        tv_percent.setText(progress+"%");
        pb_progress.setProgress(progress);
    }

    /**
     * Only true changes anything: the status switches to the failure text in opaque red. False
     * leaves the current text, which only dismiss restores.
     */
    public void onError(boolean isError){
        if(isError){
            tv_decribe.setText(R.string.down_failed);
            tv_decribe.setTextColor(Color.argb(255,255,0,0));
        }
    }
    /**
     * Close reports onCancel before dismissing. Confirm only reports update and keeps the dialog
     * showing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_show_download_close){
            if(callback != null){
                callback.onCancel();
            }
            dismiss();
        }else  if(v.getId() == R.id.tv_upload_firware_sure){
            if(callback != null){
                callback.update();
            }
        }
    }

    public interface Callback{
        public void onCancel();
        public void update();
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    private final int CHANGE_DOWNLOAD_PERCENT = 101;
    private final int CHANGE_DOWNLOAD_ERROR = 102;
    private Handler mHandler = null;

    /**
     * Only enqueues a message and returns without effect if there is no handler or context.
     * handleMessage later applies the progress and text on the handler's thread, in sending order.
     */
    public void sendPercent(int progress,String size){
        if(mHandler == null || getContext() == null){
            return ;
        }
        Message msg = new Message();
        msg.what = CHANGE_DOWNLOAD_PERCENT;
        msg.arg1 = progress;
        msg.obj = size;
        mHandler.sendMessage(msg);
    }

    public void sendError(){
        if(mHandler == null || getContext() == null){
            return ;
        }
        Message msg = new Message();
        msg.what = CHANGE_DOWNLOAD_ERROR;
        mHandler.sendMessage(msg);
    }
}
