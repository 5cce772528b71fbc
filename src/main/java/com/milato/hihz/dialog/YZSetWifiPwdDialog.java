/*
 * Asks twice for a new recorder WiFi password, showing the current one in a label and starting
 * with both inputs empty. Saving requires a non-blank password of 8 to 20 characters that matches
 * the second entry, then passes it to OnInputValueCallback and closes. Each failed check shows its
 * own toast and leaves the dialog open.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.vlc.VLCApplication;

/**
 * @Description: 行车设置WIFI密码
 */
public class YZSetWifiPwdDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Must be set before the user saves, because the save path calls it without a null check.
     */
    private OnInputValueCallback onInputValueCallback = null;
    private EditText etInputTextContent = null;
    private EditText etInputTextContentAgain = null;
    private TextView tvContent = null;

    public YZSetWifiPwdDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_yz_set_wifi_pwd;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_300dp));
        setGravity(Gravity.CENTER);

        etInputTextContent = findViewById(R.id.et_input_text_content);
        etInputTextContentAgain = findViewById(R.id.et_input_text_content_again);
        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    private void onInputValueConfirm() {
        String value = etInputTextContent.getText().toString();
        String value2 = etInputTextContentAgain.getText().toString();
        // Order of checks: blank first entry, fewer than 8 characters, more than 20, blank second
        // entry, mismatch between the two.
        if (StringUtils.isBlank(value)) {
            ToastUtils.show(VLCApplication.getStringResource(R.string.dvr_wifi_enter_pwd));
            return;
        }
        // Example: an 8-character password matched by the second entry is accepted; 7 characters
        // shows ssid_key_ineptness and 21 shows ssid_key_ineptmore, both before the second entry
        // is looked at.
        if (!TextUtils.isEmpty(value) && value.length() >= 8) {
            if (!TextUtils.isEmpty(value) && value.length() <= 20) {
                if (StringUtils.isBlank(value2)) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.dvr_wifi_enter_pwd_again));
                    return;
                }
                if (!value.equals(value2)) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.dvr_wifi_enter_same_pwd));
                    return;
                }
                // Only the first entry is passed on; at this point it equals the second.
                onInputValueCallback.onInputValueConfirm(value);
                dismiss();
                return;
            }
            ToastUtils.show(VLCApplication.getStringResource(R.string.ssid_key_ineptmore));
            return;
        }
        ToastUtils.show(VLCApplication.getStringResource(R.string.ssid_key_ineptness));
    }

    public void defaultValue(String defaultValue) {
        // The label is the recorder_pwd text followed directly by defaultValue.
        tvContent.setText(String.format("%s%s", VLCApplication.getStringResource(R.string.recorder_pwd), defaultValue));
        // Both inputs are cleared each time, so text typed during an earlier showing does not
        // carry over.
        etInputTextContent.setText("");
        etInputTextContentAgain.setText("");
        // Shows the dialog itself, so callers only need this call.
        show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            dismiss();
        } else if (id == R.id.tv_save) {
            onInputValueConfirm();
        }
    }

    public void setOnInputValueCallback(OnInputValueCallback mCallback) {
        this.onInputValueCallback = mCallback;
    }

    public interface OnInputValueCallback {

        void onInputValueConfirm(String value);
    }
}
