/*
 * Password entry dialog that hands the typed text to a Callback on confirm and reports the close
 * icon separately. Neither button dismisses the dialog, and back presses and outside taps are
 * disabled, so the Callback owner decides when to dismiss it, e.g. after the password is accepted.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milato.hihz.R;

public class InputPswDialog extends Dialog implements View.OnClickListener {
    private LayoutInflater mInflater = null;
    private View mView = null;
    public ViewGroup.LayoutParams params = null;
    private TextView tv_dialog_sure = null;
    private ImageView iv_dialog_cancel = null;

    private Callback callback = null;

    private EditText et_input_psw = null;

    public InputPswDialog(@NonNull Context context) {
        // Every constructor applies DialogTheme, whatever theme or cancel arguments are passed.
        super(context, R.style.DialogTheme);
        init(context);
    }

    public InputPswDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    protected InputPswDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    private void init(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
        mView = mInflater.inflate(R.layout.input_psw_dialog_layout, null, false);

        // The window's attributes are reused as the content view's layout params: centred, width
        // from input_psw_dialog_w, and height wrapping the content.
        params = getWindow().getAttributes();
        ((WindowManager.LayoutParams) params).gravity = Gravity.CENTER;
        params.width = (int) getContext().getResources().getDimension(R.dimen.input_psw_dialog_w);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(mView, params);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        tv_dialog_sure = (TextView) mView.findViewById(R.id.tv_input_psw_sure);
        tv_dialog_sure.setOnClickListener(this);
        iv_dialog_cancel = (ImageView) mView.findViewById(R.id.iv_input_psw_close);
        iv_dialog_cancel.setOnClickListener(this);
        et_input_psw = (EditText) mView.findViewById(R.id.et_input_psw_input);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_input_psw_sure) {
            if (callback != null) {
                // Sends the raw field text, which may be empty; any checks are up to the callback.
                callback.onSure(et_input_psw.getText().toString());
            }
        } else if (view.getId() == R.id.iv_input_psw_close) {
            // Without a callback both buttons do nothing, since neither path dismisses.
            if (callback != null) {
                callback.onClose();
            }
        }
    }

    /**
     * onSure receives the entered text; onClose signals the close icon and leaves the dialog open.
     */
    public interface Callback {
        void onSure(String psw);

        void onClose();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
