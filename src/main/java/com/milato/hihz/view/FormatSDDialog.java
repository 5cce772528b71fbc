/*
 * Confirmation dialog with two actions. The format button passes the property and value of the
 * last menu item given to setData to the listener, then closes. The close area closes first and
 * then calls onClose. Both buttons work without a listener.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class FormatSDDialog extends Dialog implements View.OnClickListener {

    private TextView tv_one = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;
    public FormatSDDialog(Context context) {
        super(context);
        initView();
    }

    public FormatSDDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected FormatSDDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView(){
        setContentView(R.layout.format_sd_layout);
        tv_one = (TextView)findViewById(R.id.tv_format_sd_btn);
        tv_one.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }
    /**
     * Null is ignored, so a previously set menu item stays in place.
     */
    public void setData(SettingsFragment.SettingMenu data){
        if(data != null){
            settingMenu = data;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_format_sd_btn){
            if(listener != null){
                // With no menu item set, both arguments are null.
                listener.onClick(settingMenu == null ? null : settingMenu.property, settingMenu == null ? null : settingMenu.value);
            }
            dismiss();
        }else if(v.getId() == R.id.rl_close_dialog){
            dismiss();
            if(listener != null){
                listener.onClose();
            }
        }

    }

    public void setListener(DialogListener l) {
        this.listener = l;
    }

    /**
     * Receives the two button actions. onClick carries the menu item's property and value, and
     * onClose fires only from the close area.
     */
    public interface DialogListener{
        void onClick(String property, String value);
        void onClose();
    }

}
