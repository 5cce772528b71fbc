/*
 * Tells the user a permission was denied, using two lines of text and two buttons. The tv_layout4
 * button reports CONFIRM to the registered listener and then closes, while tv_layout5 only closes;
 * what CONFIRM leads to is up to the listener.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.EventListener;
import com.milato.hihz.vlc.VLCApplication;

/**
 * @Description: 权限被拒绝提示
 */
public class PermissionDeniedTipDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Optional; while it is null the confirm button only closes the dialog.
     */
    private EventListener<String> eventListener = null;

    private TextView tvLayout1 = null;
    private TextView tvLayout2 = null;

    public PermissionDeniedTipDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    public EventListener<String> getEventListener() {
        return eventListener;
    }

    public void setEventListener(EventListener<String> eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_permission_denied_tip;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_270dp));

        tvLayout1 = findViewById(R.id.tv_layout1);
        tvLayout2 = findViewById(R.id.tv_layout2);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_layout4).setOnClickListener(this);
        findViewById(R.id.tv_layout5).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_layout4) {
            if(eventListener != null) {
                // The listener runs before dismiss, so the dialog is still showing while it
                // handles CONFIRM.
                eventListener.onAction(EnumUtils.EventListenerAction.CONFIRM);
            }
            dismiss();
        } else if (id == R.id.tv_layout5) {
            dismiss();
        }
    }

    /**
     * Fills the two text lines; the views are bound in initialize, so call this after that has
     * run.
     */
    public void setData(String line1, String line2) {
        tvLayout1.setText(line1);
        tvLayout2.setText(line2);
    }
}
