/*
 * Notice dialog with two actions: one opens the system Wi-Fi settings screen and closes the
 * dialog, the other only closes it. Every constructor uses DialogTheme and the same init, whatever
 * theme or cancel arguments are given.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milato.hihz.R;

public class GetDvrLogDialog extends Dialog implements View.OnClickListener {

    private View mView = null;
    private LayoutInflater mInflater = null;

    public GetDvrLogDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    public GetDvrLogDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    protected GetDvrLogDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        mView = mInflater.inflate(R.layout.get_dvr_log_dialog_layout, null, false);
        mView.findViewById(R.id.tv_dvr_log_change_net).setOnClickListener(this);
        mView.findViewById(R.id.tv_dvr_log_i_know).setOnClickListener(this);
        // -2 is WRAP_CONTENT, so the content view sizes itself in both directions.
        setContentView(mView, new ViewGroup.LayoutParams(-2, -2));
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tv_dvr_log_change_net) {
            // The settings screen is launched from the dialog's context first, then the dialog
            // closes so it does not cover that screen on return.
            getContext().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            dismiss();
        } else if (view.getId() == R.id.tv_dvr_log_i_know) {
            dismiss();
        }
    }
}
