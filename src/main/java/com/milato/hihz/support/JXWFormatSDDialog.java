/*
 * Format-SD prompt with a format button and a close area, each reported to an optional
 * DialogListener; both also dismiss the dialog. Unlike the other dialogs here, its constructors
 * pass the theme and cancel arguments through to Dialog.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milato.hihz.R;

public class JXWFormatSDDialog extends Dialog implements View.OnClickListener {

    private TextView tv_one = null;

    private DialogListener listener = null;

    public JXWFormatSDDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public JXWFormatSDDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected JXWFormatSDDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Views come from format_sd_layout set directly on the dialog, so findViewById searches that
     * layout.
     */
    private void initView() {
        setContentView(R.layout.format_sd_layout);

        tv_one = findViewById(R.id.tv_format_sd_btn);
        tv_one.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener's onClick runs before dismiss, so it sees the dialog still showing.
        if(view.getId() == R.id.tv_format_sd_btn) {
            if(listener != null) {
                listener.onClick();
            }
            dismiss();
        } else if (view.getId() == R.id.rl_close_dialog) {
            // Here the order is reversed: dismiss runs first, then onClose.
            dismiss();
            if(listener != null) {
                listener.onClose();
            }
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener {
        void onClick();
        void onClose();
    }
}
