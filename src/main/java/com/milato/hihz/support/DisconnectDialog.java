/*
 * Confirmation dialog for a disconnect: it shows a message built from a string template and, on
 * confirm, calls the no-argument onSure of a DialogCallback before closing. initView runs from
 * every constructor, so the layout, window size and click listeners are ready before setContent or
 * setCallback is used. A tap outside closes it the same way cancel does.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milato.hihz.R;

public class DisconnectDialog extends Dialog implements View.OnClickListener {

    private TextView tv_content = null;
    private DialogCallback<Void> callback = null;

    public DisconnectDialog(@NonNull Context context) {
        super(context, R.style.loadingDialogTheme);
        initView();
    }

    /**
     * Every constructor applies loadingDialogTheme, whatever theme or cancel arguments are passed.
     */
    public DisconnectDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.loadingDialogTheme);
        initView();
    }

    protected DisconnectDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, R.style.loadingDialogTheme);
        initView();
    }

    private void initView() {
        setContentView(R.layout.disconnect_dialog_layout);

        // Width comes from the dialog_w dimension and height wraps the content, with the window
        // centred on screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) getContext().getResources().getDimension(R.dimen.dialog_w);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);

        tv_content = findViewById(R.id.tv_disconnect_content);
        findViewById(R.id.tv_disconnect_cancel).setOnClickListener(this);
        findViewById(R.id.tv_disconnect_sure).setOnClickListener(this);

    }

    /**
     * Fills the "{0}" slot of the disconnect_content template. Null or empty input replaces the
     * slot with nothing, so the message shows without a name.
     */
    public void setContent(String content) {
        if(!TextUtils.isEmpty(content)) {
            content = getContext().getString(R.string.disconnect_content).replace("{0}", content);
        } else {
            content = getContext().getString(R.string.disconnect_content).replace("{0}", "");
        }
        tv_content.setText(content);
    }

    public void setCallback(DialogCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Cancel only closes. Confirm notifies the callback first, so its work starts while the
        // dialog is still showing.
        if(view.getId() == R.id.tv_disconnect_cancel)   {
            dismiss();
        } else if (view.getId() == R.id.tv_disconnect_sure) {
            if(callback != null) {
                callback.onSure();
            }
            dismiss();
        }
    }
}
