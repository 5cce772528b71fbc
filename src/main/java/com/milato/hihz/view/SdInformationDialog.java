/*
 * Dialog showing storage card figures in four text rows: total capacity, remaining capacity, and
 * two more rows whose text turns grey when their values do not apply. The views are looked up in
 * onCreate, so either updataView overload must be called after the dialog has been created or
 * shown.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.milato.hihz.R;

public class SdInformationDialog extends Dialog {
    TextView total;
    TextView remainCapacity;
    TextView eraserCount;
    TextView remian;

    public SdInformationDialog(Context context) {
        super(context, R.style.FloatDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_info_dialog);
        total = (TextView) findViewById(R.id.total);
        remainCapacity = (TextView) findViewById(R.id.remian_capacity);
        eraserCount = (TextView) findViewById(R.id.eraser_count);
        remian = (TextView) findViewById(R.id.remain);
    }

    /**
     * Empty arguments leave the old text in place. The colour test still reads eraserCountT and
     * remianT; a null eraserCountT is treated as not "0".
     */
    public void updataView(String totalT, String remainCapacityT, String eraserCountT, String remianT) {

        if (!TextUtils.isEmpty(totalT)) {
            total.setText(totalT);
        }
        if (!TextUtils.isEmpty(remainCapacityT)) {
            remainCapacity.setText(remainCapacityT);
        }
        if (!TextUtils.isEmpty(eraserCountT)) {
            eraserCount.setText(eraserCountT);
        }
        if (!TextUtils.isEmpty(remianT)) {
            remian.setText(remianT);
        }
        // isNum is checked first, so remianT is known to be non-null when equals runs. For
        // example, "0" and "0" give grey, "3" and "5" give black, and a non-numeric remianT such
        // as "N/A" gives grey whatever eraserCountT is.
        if ((!isNum(remianT) ) || ("0".equals(eraserCountT) && remianT.equals("0"))) {
            eraserCount.setTextColor(0xFF9E9E9E);
            remian.setTextColor(0xFF9E9E9E);
        } else {
            eraserCount.setTextColor(0xFF000000);
            remian.setTextColor(0xFF000000);
        }
    }

    /**
     * Writes each capacity row as a label, fixed padding spaces and a GB suffix, and resets the
     * other two rows to their labels in grey. A null value prints as "null".
     */
    public void updataView(String totalT, String remainCapacityT) {
        total.setText(getContext().getResources().getString(R.string.total) + ":                          " + totalT + "GB");
        remainCapacity.setText(getContext().getResources().getString(R.string.remian_cap) + ":                      " + remainCapacityT + "GB");
        eraserCount.setText(getContext().getResources().getString(R.string.eraser));
        remian.setText(getContext().getResources().getString(R.string.remian));
        eraserCount.setTextColor(0xFF9E9E9E);
        remian.setTextColor(0xFF9E9E9E);
    }


    public static boolean isNum(String str) {
        if (str == null)
            return false;
        // Accepts an optional sign followed by digits with an optional fraction, or by a bare
        // fraction such as ".5". Because the second branch is optional, an empty string or a lone
        // sign also matches.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
        return pattern.matcher(str).matches();
    }
}
