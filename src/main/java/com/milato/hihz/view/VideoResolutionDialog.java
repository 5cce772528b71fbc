/*
 * Presents a choice between two video resolutions for one settings entry. setData stores the entry
 * and highlights the option that matches its current value. A click on an option reports the
 * entry's property with "2K" or "1080P" to the listener, and the close area dismisses the dialog.
 * Picking an option does not close the dialog itself.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class VideoResolutionDialog extends Dialog implements View.OnClickListener {
    private TextView tv_one = null;
    private TextView tv_two = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;

    public VideoResolutionDialog(Context context) {
        super(context);
        initView();
    }

    public VideoResolutionDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected VideoResolutionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }
    /**
     * Every constructor calls this, so the option views exist before setData or any click arrives.
     */
    private void initView() {
        setContentView(R.layout.video_resolution_layout);
        tv_one = findViewById(R.id.tv_layout1);
        tv_two = findViewById(R.id.tv_layout2);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Option clicks do nothing until both setListener and setData have supplied a listener and
        // an entry.
        if (v.getId() == R.id.tv_layout1) {
            if (listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property, "2K");
            }
        } else if (v.getId() == R.id.tv_layout2) {
            if (listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property, "1080P");
            }
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }

    }

    /**
     * A null entry is ignored and the previously stored one is kept.
     */
    public void setData(SettingsFragment.SettingMenu settingMenu) {
        if (settingMenu != null) {
            this.settingMenu = settingMenu;
            // The match ignores case, so "2k" also selects the first option; a value matching
            // neither option leaves both selection states unchanged.
            if ("2K".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
            } else if ("1080P".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
            }
        }
    }
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
    /**
     * Receives the stored entry's property name together with the chosen resolution string.
     */
    public interface DialogListener {
        void onClick(String property, String value);
    }
}
