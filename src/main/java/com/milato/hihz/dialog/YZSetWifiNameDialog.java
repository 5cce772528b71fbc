/*
 * Asks for a recorder WiFi name, showing the current name in a label and prefilling the input with
 * it. Saving checks that the input is not blank and is 8 to 15 characters long, then passes it to
 * OnInputValueCallback and closes; any failure shows a toast and keeps the dialog open.
 * defaultValue fills the views and shows the dialog in one call.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.vlc.VLCApplication;

/**
 * @Description: 行车设置WIFI名称
 */
public class YZSetWifiNameDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Must be set before the user saves, because the save path calls it without a null check.
     */
    private OnInputValueCallback onInputValueCallback = null;
    private EditText etInputTextContent = null;
    private TextView tvContent = null;

    public YZSetWifiNameDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_yz_set_wifi_name;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_300dp));
        setGravity(Gravity.CENTER);

        etInputTextContent = findViewById(R.id.et_input_text_content);
        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    private void onInputValueConfirm() {
        String value = etInputTextContent.getText().toString();
        if (StringUtils.isBlank(value)) {
            ToastUtils.show(VLCApplication.getStringResource(R.string.enter_recorder_name));
            return;
        }
        // Example: 7 characters shows ssid_ineptness; 8 to 15 is accepted; 16 skips the next block
        // and reaches the ssid_ineptmore toast.
        if (value.length() < 8) {
            Toast.makeText(getContext(), VLCApplication.getStringResource(R.string.ssid_ineptness), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(value) && value.length() <= 15) {
            onInputValueCallback.onInputValueConfirm(value);
            dismiss();
            return;
        }
        // Reached only when the value is longer than 15 characters.
        Toast.makeText(getContext(), VLCApplication.getStringResource(R.string.ssid_ineptmore), Toast.LENGTH_SHORT).show();
    }

    public void defaultValue(String defaultValue) {
        // The label is the yz_dvr_content2 text followed directly by defaultValue, with no
        // separator.
        tvContent.setText(String.format("%s%s", VLCApplication.getStringResource(R.string.yz_dvr_content2), defaultValue));
        // The input is prefilled through StringUtils.stringEmpty with an empty-string fallback.
        etInputTextContent.setText(StringUtils.stringEmpty(defaultValue, ""));
        // Shows the dialog itself, so callers only need this call; the views bound in initialize
        // must already exist.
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
