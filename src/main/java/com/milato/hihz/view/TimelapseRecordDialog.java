/*
 * Asks the user to confirm a timelapse recording. The cancel button only closes the dialog, while
 * the confirm button calls the DialogCallback's onSure and then closes it. Every constructor
 * applies R.style.DialogTheme and builds the content the same way: the width is fixed from the
 * dialog_w dimension and the height wraps the content.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.support.DialogCallback;

public class TimelapseRecordDialog extends Dialog implements View.OnClickListener {


    private View mView = null;


    private LayoutInflater mInflater = null;


    private TextView tv_cancel = null, tv_sure = null;


    private DialogCallback<Object> mCallback = null;


    private ViewGroup.LayoutParams mParams = null;


    public TimelapseRecordDialog(Context context) {
        super(context, R.style.DialogTheme);
        initView(context);
    }


    public TimelapseRecordDialog(Context context, int themeResId) {
        super(context, R.style.DialogTheme);
        initView(context);
    }


    protected TimelapseRecordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.DialogTheme);
        initView(context);
    }


    /**
     * Takes the window's own attributes object, sets a pixel width and a wrap-content height on
     * it, and passes it to setContentView so the dialog window gets that size.
     */
    private void initView(Context context) {
        mInflater = LayoutInflater.from(context);
        mView = mInflater.inflate(R.layout.time_lapse_record_dialog_layout, null, false);
        mParams = getWindow().getAttributes();
        mParams.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_w);
        mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(mView, mParams);
        tv_cancel = mView.findViewById(R.id.tv_time_lapse_cancel);
        tv_cancel.setOnClickListener(this);
        tv_sure = mView.findViewById(R.id.tv_time_lapse_sure);
        tv_sure.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_time_lapse_cancel) {
            dismiss();
        } else if (v.getId() == R.id.tv_time_lapse_sure) {
            // With no callback set, confirming just closes the dialog.
            if (mCallback != null) {
                mCallback.onSure();
            }
            // Dismiss comes after onSure, so the callback runs while the dialog is still showing.
            dismiss();
        }
    }


    public void setCallback(DialogCallback<Object> callback) {
        this.mCallback = callback;
    }


}
