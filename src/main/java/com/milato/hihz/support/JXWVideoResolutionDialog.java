/*
 * Shows up to three selectable video modes, each row paired with a divider line, and reports the
 * chosen mode's own index rather than its row position. setData fills the rows from a list of
 * entries, showing one row and divider per entry and hiding the rest. onClick looks up the entry
 * behind the tapped row and passes its getIndex value to the listener. A row tap reports nothing
 * until a list has been set.
 */
package com.milato.hihz.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.entity.JXWSetOneEntity;

import java.util.ArrayList;

public class JXWVideoResolutionDialog extends Dialog implements View.OnClickListener{

    private TextView tv_one = null;
    private TextView tv_two = null;
    private TextView tv_three = null;
    private View v_line_1 = null;
    private View v_line_2 = null;
    private View v_line_3 = null;
    /**
     * Rows and dividers are kept in parallel lists, so position i in each belongs to the same
     * entry.
     */
    private ArrayList<View> tvlist = null;
    private ArrayList<View> vlist = null;
    private DialogListener listener = null;
    private int setVal = 0;
    /**
     * Entries behind the visible rows. This stays null until setData receives a non-null list.
     */
    private ArrayList<JXWSetOneEntity> list = null;
    public JXWVideoResolutionDialog(Context context) {
        super(context);
        initView();
    }

    public JXWVideoResolutionDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected JXWVideoResolutionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView(){
        setContentView(R.layout.jxw_video_resolution_dialog_layout);
        tvlist = new ArrayList<View>();
        vlist = new ArrayList<View>();
        tv_one = (TextView) findViewById(R.id.tv_set_video_time_one);
        tv_two = (TextView) findViewById(R.id.tv_set_video_time_two);
        tv_three = (TextView) findViewById(R.id.tv_set_video_time_three);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        v_line_1 = findViewById(R.id.v_line_1);
        v_line_2 = findViewById(R.id.v_line_2);
        v_line_3 = findViewById(R.id.v_line_3);
        tvlist.add(tv_one);
        tvlist.add(tv_two);
        tvlist.add(tv_three);
        vlist.add(v_line_1);
        vlist.add(v_line_2);
        vlist.add(v_line_3);

        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }
    /**
     * Reports list.get(row).getIndex(), not the row number, so if the first entry has index 4, the
     * top row reports 4. With no list or no listener set, a tap still dismisses but reports
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_set_video_time_one) {
            if (listener != null) {
                if(list != null) {
                    listener.onClick(list.get(0).getIndex());
                }
            }
            dismiss();

        } else if (v.getId() == R.id.tv_set_video_time_two) {
            if (listener != null) {
                if(list != null) {
                    listener.onClick(list.get(1).getIndex());
                }
            }
            dismiss();
        } else if (v.getId() == R.id.tv_set_video_time_three) {
            if (listener != null) {
                if(list != null) {
                    listener.onClick(list.get(2).getIndex());
                }
            }
            dismiss();
        } else if (v.getId() == R.id.rl_close_dialog) {
            dismiss();
        }

    }
    /**
     * A null list keeps the current row visibility and text, but the stored list becomes null, so
     * later taps report nothing.
     */
    public void setData(ArrayList<JXWSetOneEntity> list){
        this.list = list;
        if(this.list == null){
            return ;
        }
        // Hides everything first, so rows left over from a longer earlier list disappear.
        for(int i = 0;i < tvlist.size();i++){
            tvlist.get(i).setVisibility(View.GONE);
        }
        for(int i = 0;i < vlist.size();i++){
            vlist.get(i).setVisibility(View.GONE);
        }
        // Stops at the shortest of the three lists, so at most three entries show. A two-entry
        // list shows rows one and two with their dividers and keeps row three hidden. An entry
        // with size 720 and frame rate 30 gets the label "720 30P".
        for(int i = 0;i < list.size() && i < tvlist.size() && i < vlist.size();i++){
            tvlist.get(i).setVisibility(View.VISIBLE);
            vlist.get(i).setVisibility(View.VISIBLE);
            ((TextView)tvlist.get(i)).setText(list.get(i).getSize() + " " + list.get(i).getFrameRate() + "P");
        }
    }

    public void setListener(DialogListener listener){
        this.listener = listener;
    }

    public interface DialogListener{
        public void onClick(int withIndex);
    }
}
