/*
 * Shows a picker of four options and a close area, where the options report their position from 0
 * to 3. Every constructor inflates the same layout and routes all taps to onClick. Callers mark
 * the current value with setData and receive the chosen position through setListener. Choosing an
 * option reports it and then dismisses, while the close area only dismisses.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;

public class JXWSetVideoTimeDialog extends Dialog implements View.OnClickListener{

    private TextView tv_one = null;
    private TextView tv_two = null;
    private TextView tv_three = null;
    private TextView tv_four = null;
    private DialogListener listener = null;
    private int setVal = 0;
    public JXWSetVideoTimeDialog(Context context) {
        super(context);
        initView();
    }

    public JXWSetVideoTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected JXWSetVideoTimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Called from each constructor, so the four option views and the close area are bound before
     * any caller can reach setData.
     */
    private void initView(){
        setContentView(R.layout.jxw_change_video_time_layout);
        tv_one = (TextView) findViewById(R.id.tv_set_video_time_one);
        tv_two = (TextView) findViewById(R.id.tv_set_video_time_two);
        tv_three = (TextView) findViewById(R.id.tv_set_video_time_three);
        tv_four = (TextView) findViewById(R.id.tv_set_video_time_four);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);

        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }
    /**
     * Reports the tapped option's position, from top row 0 to bottom row 3. This is the same
     * numbering setData uses, so feeding a reported value back into setData highlights the same
     * row.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_set_video_time_one) {
            if (listener != null) {
                listener.onClick(0);
            }
            dismiss();

        } else if (v.getId() == R.id.tv_set_video_time_two) {
            if (listener != null) {
                listener.onClick(1);
            }
            dismiss();
        } else if (v.getId() == R.id.tv_set_video_time_three) {
            if (listener != null) {
                listener.onClick(2);
            }
            dismiss();
        } else if (v.getId() == R.id.tv_set_video_time_four) {
            if (listener != null) {
                listener.onClick(3);
            }
            dismiss();
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }

    }
    /**
     * Negative values are ignored entirely and keep the previous selection. A value above 3 is
     * stored but selects nothing new, so setData(5) leaves whichever row was marked before.
     */
    public void setData(int val){
        if(val >= 0) {
            setVal = val;
            if (val == 0) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if (val == 1) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if (val == 2) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(true);
                tv_four.setSelected(false);
            } else if (val == 3) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(true);
            }
        }
    }
    public void setListener(DialogListener listener){
        this.listener = listener;
    }

    /**
     * Called with the chosen position before the dialog dismisses itself.
     */
    public interface DialogListener{
        public void onClick(int withIndex);
    }
}
