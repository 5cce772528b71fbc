/*
 * Shows a title and a tip in a panel pinned to the top of the screen, full width minus a 12dp
 * margin, with no buttons or click handling of its own. Callers fill the text through setData.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.vlc.VLCApplication;

/**
 * @Description: 自定义权限提示
 */
public class PermissionTipDialog extends BaseDialog implements View.OnClickListener {
    private TextView tvLayout1 = null;
    private TextView tvLayout2 = null;

    public PermissionTipDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_permission_tip;
    }

    @Override
    protected void initialize() {
        // Width comes from the full-width helper with a 12dp margin, and top gravity keeps the
        // panel at the top edge.
        applyFullWidthLayoutWithMargin((int) VLCApplication.getFloatDimension(R.dimen.dimens_12dp));
        setGravity(Gravity.TOP);

        tvLayout1 = findViewById(R.id.tv_layout1);
        tvLayout2 = findViewById(R.id.tv_layout2);
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The title goes to the first text view and the tip to the second; both are bound in
     * initialize.
     */
    public void setData(String title, String tip) {
        tvLayout1.setText(title);
        tvLayout2.setText(tip);
    }
}
