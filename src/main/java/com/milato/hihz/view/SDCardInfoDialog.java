/*
 * Read-only dialog showing four text rows about the memory card; its one button closes it. The
 * rows are filled either from a map keyed by the card-info menu names or from two preformatted
 * strings. A listener can be stored through setListener.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

import java.util.HashMap;

public class SDCardInfoDialog extends Dialog implements View.OnClickListener {

    private TextView tv_sdcard_one = null;
    private TextView tv_sdcard_two = null;
    private TextView tv_sdcard_three = null;
    private TextView tv_sdcard_four = null;
    private DialogListener listener = null;
    private SettingsFragment.SettingMenu settingMenu = null;


    public SDCardInfoDialog(Context context) {
        super(context);
        initView();
    }

    public SDCardInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected SDCardInfoDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Every constructor sets the layout, so the row views exist and setData can be called right
     * after construction, before show.
     */
    private void initView(){
        setContentView(R.layout.sd_card_info_layout);
        tv_sdcard_one = (TextView) findViewById(R.id.tv_sd_card_info_one);
        tv_sdcard_two = (TextView) findViewById(R.id.tv_sd_card_info_two);
        tv_sdcard_three = (TextView) findViewById(R.id.tv_sd_card_info_three);
        tv_sdcard_four = (TextView) findViewById(R.id.tv_sd_card_info_four);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.rl_close_dialog){
            dismiss();
        }
    }

    /**
     * Each row is written only when its key maps to a non-empty value. Missing or empty entries
     * leave the row as it was, and a null map changes nothing. The first two rows get "GB"
     * appended and the last two show the value as received; for example, LifeTimeTotal "64" shows
     * "64GB".
     */
    public void setData(HashMap<String, String> data){
        if(data != null){
            if (!TextUtils.isEmpty(data.get("Camera.Menu.CardInfo.LifeTimeTotal"))) {
                tv_sdcard_one.setText(data.get("Camera.Menu.CardInfo.LifeTimeTotal")+"GB");
            }
            if(!TextUtils.isEmpty(data.get("Camera.Menu.CardInfo.RemainLifeTime"))){
                tv_sdcard_two.setText(data.get("Camera.Menu.CardInfo.RemainLifeTime")+"GB");
            }
            if(!TextUtils.isEmpty(data.get("Camera.Menu.CardInfo.RemainWrGBNum"))){
                tv_sdcard_three.setText(data.get("Camera.Menu.CardInfo.RemainWrGBNum"));
            }
            if(!TextUtils.isEmpty(data.get("Camera.Menu.CardInfo.SizeOfDevSMART"))){
                tv_sdcard_four.setText(data.get("Camera.Menu.CardInfo.SizeOfDevSMART"));
            }
        }
    }

    /** Card size lines as already-formatted text (the newer protocols). */
    public void setData(String total, String second) {
        // Writes both strings unchanged, with no "GB" suffix, into the first two rows only; the
        // third and fourth rows keep what they showed.
        tv_sdcard_one.setText(total);
        tv_sdcard_two.setText(second);
    }

    public void setListener(DialogListener l) {
        this.listener = l;
    }

    /**
     * Callback carrying a property and its value.
     */
    public interface DialogListener{
        void onClick(String property, String value);
    }

}
