/*
 * Dialog offering four sensitivity choices for one setting. The views are built in every
 * constructor, so setData can be called before the dialog is shown. setData remembers the setting
 * and highlights the row whose localized label matches its current value. A tap on a row sends the
 * setting's property and a fixed code to the listener, but only the close area dismisses the
 * dialog, so the caller decides when to close after a choice.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class SensitiveLevelDialog extends Dialog implements View.OnClickListener {

    /**
     * Going by their view ids, the rows are, from first to fourth: high, middle, low and off.
     */
    private TextView tv_one = null , tv_two = null, tv_three = null, tv_four = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;

    public SensitiveLevelDialog(Context context) {
        super(context);
        initView();
    }

    public SensitiveLevelDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected SensitiveLevelDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        setContentView(R.layout.sensitive_level_layout);
        tv_one = findViewById(R.id.tv_set_sensitive_level_high);
        tv_two = findViewById(R.id.tv_set_sensitive_level_middle);
        tv_three = findViewById(R.id.tv_set_sensitive_level_low);
        tv_four = findViewById(R.id.tv_set_sensitive_level_close);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }

    /**
     * These codes are sent to the listener as they are, unlike the localized labels that setData
     * compares against.
     */
    private final String GSENSOR_HIGH = "LEVEL4";

    private final String GSENSOR_MIDDLE = "LEVEL2";

    private final String GSENSOR_LOW = "LEVEL0";

    private final String GSENSOR_OFF = "OFF";

    @Override
    public void onClick(View view) {
        // Each row reports only when both a listener and a setting are present. Otherwise the tap
        // does nothing and the dialog stays open.
        if (view.getId() == R.id.tv_set_sensitive_level_high) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_HIGH);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_middle) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_MIDDLE);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_low) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_LOW);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_close) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_OFF);
            }
        } else if (view.getId() == R.id.rl_close_dialog) {
            this.dismiss();
        }
    }

    /**
     * A null argument changes nothing and keeps the previous setting. Matching ignores case, so a
     * value of "HIGH" selects the first row when the high string reads "High". A value that
     * matches no label leaves the earlier selection states untouched.
     */
    public void setData(SettingsFragment.SettingMenu settingMenu) {
        if (settingMenu != null) {
            this.settingMenu = settingMenu;
            if (getContext().getString(R.string.high).equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if (getContext().getString(R.string.middle).equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if (getContext().getString(R.string.low).equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(true);
                tv_four.setSelected(false);
            } else if (getContext().getString(R.string.off).equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(true);
            }
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the setting's property as the title and the chosen code as the value.
     */
    public interface DialogListener {
        public void onClick(String title, String value);
    }

}
