/*
 * Dialog offering three recording-length choices for one setting, built in each constructor so
 * that setData works before the dialog is shown. A row tap reports the setting's property with
 * "1MIN", "2MIN" or "3MIN" to the listener without closing the dialog. Only the close area
 * dismisses it.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class SetVideoTimeDialog extends Dialog implements View.OnClickListener {

    private TextView tv_one = null , tv_two = null, tv_three = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;

    public SetVideoTimeDialog(Context context) {
        super(context);
        initView();
    }

    public SetVideoTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected SetVideoTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        setContentView(R.layout.change_video_time_layout);
        tv_one = findViewById(R.id.tv_set_video_time_one);
        tv_two = findViewById(R.id.tv_set_video_time_two);
        tv_three = findViewById(R.id.tv_set_video_time_three);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until setListener has been called and setData has been called with a
        // non-null setting.
        if (view.getId() == R.id.tv_set_video_time_one) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, "1MIN");
            }
        } else if (view.getId() == R.id.tv_set_video_time_two) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, "2MIN");
            }
        } else if (view.getId() == R.id.tv_set_video_time_three) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, "3MIN");
            }
        } else if (view.getId() == R.id.rl_close_dialog) {
            this.dismiss();
        }
    }

    public void setData(SettingsFragment.SettingMenu settingMenu) {
        if (settingMenu != null) {
            this.settingMenu = settingMenu;
            // Matching ignores case, so a stored "2MIN" or "2min" selects the second row. Any
            // other value, including null, leaves the selection states as they were, and a null
            // setting is ignored entirely.
            if ("1min".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
            } else if ("2min".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
                tv_three.setSelected(false);
            } else if ("3min".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(true);
            }
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * title carries the setting's property, and value carries the uppercase code of the tapped
     * row.
     */
    public interface DialogListener {
        public void onClick(String title, String value);
    }

}
