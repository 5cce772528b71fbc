/*
 * Lets the user choose between two video decode modes and reports the choice through
 * DialogListener as the "HWDecode" property: false for the first option and true for the second.
 * setData highlights the option matching the current boolean, and the close area dismisses the
 * dialog. Choosing an option does not dismiss it.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class VideoDecodeDialog extends Dialog implements View.OnClickListener {


    private TextView tv_one = null;


    private TextView tv_two = null;


    private DialogListener listener = null;


    private SettingsFragment.SettingMenu settingMenu = null;


    public VideoDecodeDialog(Context context) {
        super(context);
        initView();
    }


    public VideoDecodeDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }


    protected VideoDecodeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }


    /**
     * Called from each constructor, so setData and clicks can rely on the views having been found.
     */
    private void initView() {
        setContentView(R.layout.video_decode_layout);
        tv_one = findViewById(R.id.tv_set_video_decode_one);
        tv_two = findViewById(R.id.tv_set_video_decode_two);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_set_video_decode_one) {  // 软解码.
            // The property name is fixed here rather than taken from a settings menu as in
            // TVStyleDialog.
            if (listener != null) {
                listener.onClick("HWDecode", false);
            }

        } else if (v.getId() == R.id.tv_set_video_decode_two) { // 硬解码.
            if (listener != null) {
                listener.onClick("HWDecode", true);
            }
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }
    }


    /**
     * false selects the first option and true the second, matching the booleans onClick sends, so
     * the highlight and the reported value stay in step.
     */
    public void setData(boolean state) {
        if (!state) {
            tv_one.setSelected(true);
            tv_two.setSelected(false);
        } else {
            tv_one.setSelected(false);
            tv_two.setSelected(true);
        }
    }


    public interface DialogListener {


        /**
         * state is false for the first option and true for the second.
         */
        void onClick(String property, boolean state);


    }


    public void setListener(DialogListener listener) {
        this.listener = listener;
    }


}
