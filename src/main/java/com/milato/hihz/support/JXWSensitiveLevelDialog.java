/*
 * Shows a four-option picker with a separate close area. Every constructor inflates the layout and
 * wires all four options and the close area to this dialog's own click handler, so callers only
 * need setData to mark the current choice and setListener to receive the pick. A tap on an option
 * reports a number from 3 down to 0 and then dismisses. A tap on the close area dismisses without
 * reporting.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class JXWSensitiveLevelDialog extends Dialog implements View.OnClickListener{
    /**
     * Option rows in layout order from the top: high, middle, low, close. setData numbers them 0
     * to 3 from the top, while onClick reports 3 to 0 from the top.
     */
    private TextView tv_one = null;
    private TextView tv_two = null;
    private TextView tv_three = null;
    private TextView tv_four = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;
    private final String GSENSOR_HIGH = "LEVEL4";
    private final String GSENSOR_MIDDLE = "LEVEL2";
    private final String GSENSOR_LOW = "LEVEL0";
    private final String GSENSOR_OFF = "OFF";
    public JXWSensitiveLevelDialog(Context context) {
        super(context);
        initView();
    }

    public JXWSensitiveLevelDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected JXWSensitiveLevelDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Runs from every constructor after super, so the views exist before setData can mark one. The
     * content view set here must contain all five ids, or the setOnClickListener calls throw.
     */
    private void initView(){
        setContentView(R.layout.sensitive_level_layout);
        tv_one = (TextView) findViewById(R.id.tv_set_sensitive_level_high);
        tv_two = (TextView) findViewById(R.id.tv_set_sensitive_level_middle);
        tv_three = (TextView) findViewById(R.id.tv_set_sensitive_level_low);
        tv_four = (TextView) findViewById(R.id.tv_set_sensitive_level_close);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);

        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }
    /**
     * Maps the tapped view's id to a number: high gives 3, middle 2, low 1 and close 0. The
     * listener is optional, but each option dismisses whether or not one is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_set_sensitive_level_high) {
            if (listener != null) {
                listener.onClick(3);
            }
            dismiss();

        } else if (v.getId() == R.id.tv_set_sensitive_level_middle) {
            if (listener != null) {
                listener.onClick(2);
            }
            dismiss();
        } else if (v.getId() == R.id.tv_set_sensitive_level_low) {
            if (listener != null) {
                listener.onClick(1);
            }
            dismiss();
        } else if (v.getId() == R.id.tv_set_sensitive_level_close) {
            if (listener != null) {
                listener.onClick(0);
            }
            dismiss();
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }

    }
    /**
     * Marks exactly one row selected, by position from the top: 0 marks the high row and 3 marks
     * the close row. Any other value leaves the current selection untouched.
     */
    public void setData(int index){
        if(index == 0){
            tv_one.setSelected(true);
            tv_two.setSelected(false);
            tv_three.setSelected(false);
            tv_four.setSelected(false);
        }else if(1 == index){
            tv_one.setSelected(false);
            tv_two.setSelected(true);
            tv_three.setSelected(false);
            tv_four.setSelected(false);
        }else if(2 == index){
            tv_one.setSelected(false);
            tv_two.setSelected(false);
            tv_three.setSelected(true);
            tv_four.setSelected(false);
        }else if(3 == index){
            tv_one.setSelected(false);
            tv_two.setSelected(false);
            tv_three.setSelected(false);
            tv_four.setSelected(true);
        }
    }
    public void setListener(DialogListener listener){
        this.listener = listener;
    }

    /**
     * Receives the number chosen in onClick, before the dialog dismisses.
     */
    public interface DialogListener{
        public void onClick(int withIndex);
    }

}
