/*
 * Shows a two-option picker for TV video standard and reports the user's pick through
 * DialogListener, along with the property of the SettingsFragment.SettingMenu it was given.
 * Callers construct it, call setData to store the menu and highlight the current value, then call
 * setListener. A tap on either option sends the property and "NTSC" or "PLA", and the close area
 * dismisses the dialog.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class TVStyleDialog extends Dialog implements View.OnClickListener {

    private TextView tv_one = null;


    private TextView tv_two = null;


    private DialogListener listener = null;


    /**
     * Supplies the property name sent to the listener; while it is null, option taps send nothing.
     */
    private SettingsFragment.SettingMenu settingMenu = null;


    public TVStyleDialog(Context context) {
        super(context);
        initView();
    }


    public TVStyleDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }


    protected TVStyleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }


    /**
     * Runs from every constructor, so the option views exist before setData marks one selected.
     */
    private void initView() {
        setContentView(R.layout.tv_style_layout);
        tv_one = findViewById(R.id.tv_style_ntsc);
        tv_two = findViewById(R.id.tv_style_pal);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_style_ntsc) {  // ntsc.
            // The dialog stays open after a pick; closing is left to the listener or the close
            // area.
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, "NTSC");
            }
        } else if (v.getId() == R.id.tv_style_pal) { // pal.
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, "PLA");
            }
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }
    }


    /**
     * A null menu is ignored and keeps any earlier one. The value is matched case-insensitively,
     * so "ntsc" selects the first option; a value matching neither string leaves the current
     * selection unchanged.
     */
    public void setData(SettingsFragment.SettingMenu settingMenu) {
        if (settingMenu != null) {
            this.settingMenu = settingMenu;
            if ("NTSC".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
            } else if ("PLA".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
            }
        }
    }


    public interface DialogListener {


        /**
         * Receives the menu's property and either "NTSC" or "PLA".
         */
        void onClick(String property, String style);


    }


    public void setListener(DialogListener listener) {
        this.listener = listener;
    }


}
