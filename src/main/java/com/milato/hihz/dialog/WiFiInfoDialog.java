/*
 * Edits a WiFi name and password in two text fields and, once the input passes its checks, reports
 * the new pair to an EventListener with CONFIRM. editSSIDInfo fills both fields and remembers the
 * current values, which the save check uses to refuse unchanged settings. Cancel and a successful
 * save both close through forceDismiss.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.EventListener;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.vlc.VLCApplication;

/**
 * @Description: WiFi信息编辑
 */
public class WiFiInfoDialog extends BaseDialog implements View.OnClickListener {
    private EventListener<String> eventListener = null;

    /**
     * Set by editSSIDInfo; the save check compares the input against these, so editSSIDInfo must
     * be called before the user saves.
     */
    private String currentSSID = null;
    private String currentPwd = null;
    private EditText editText1 = null;
    private EditText editText2 = null;

    public WiFiInfoDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_dvr_wifi_info;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_340dp));
        setHeight((int) VLCApplication.getFloatDimension(R.dimen.dimens_220dp));

        editText1 = findViewById(R.id.tv_layout3);
        editText2 = findViewById(R.id.tv_layout5);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_layout6).setOnClickListener(this);
        findViewById(R.id.tv_layout7).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // tv_layout6 cancels and tv_layout7 saves.
        if (id == R.id.tv_layout6) {
            forceDismiss();
        } else if (id == R.id.tv_layout7) {
            String wifiName = editText1.getText().toString();
            String password = editText2.getText().toString();
            // Checks run in order and the first one that fails shows its toast and stops: empty
            // name, empty password, name length, password length, name format, password format,
            // unchanged values.
            if (TextUtils.isEmpty(wifiName)) {
                ToastUtils.show(VLCApplication.getStringResource(R.string.input_wifi_name));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                ToastUtils.show(VLCApplication.getStringResource(R.string.input_wifi_pwd));
                return;
            }
            // Name and password must each be 8 to 20 characters inclusive. Example: a 7-character
            // name reaches the else branch and toast1; a 10-character name with a 21-character
            // password shows toast3.
            if (wifiName.length() >= 8 && wifiName.length() <= 20) {
                if (password.length() < 8 || password.length() > 20) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.wifi_change_toast3));
                    return;
                }
                // The character rules for name and password are applied by the StringUtils verify
                // methods.
                if (!StringUtils.verifyWifiName(wifiName)) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.wifi_change_toast2));
                    return;
                }
                if (!StringUtils .verifyWifiPsw(password)) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.wifi_change_toast4));
                    return;
                }
                // Refuses to save when both values match what editSSIDInfo supplied.
                if (currentSSID.equals(wifiName) && currentPwd.equals(password)) {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.wifi_change_toast5));
                    return;
                }

                // The listener gets CONFIRM, then the name, then the password; the dialog closes
                // whether or not a listener is set.
                if(eventListener != null) {
                    eventListener.onAction(EnumUtils.EventListenerAction.CONFIRM, wifiName, password);
                }
                forceDismiss();
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.wifi_change_toast1));
            }
        }
    }

    public void setEventListener(EventListener<String> eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The fields are bound in initialize, so call this after that has run; the password field is
     * filled from the stored copy, which equals pwd.
     */
    public void editSSIDInfo(String ssid, String pwd) {
        this.currentSSID = ssid;
        this.currentPwd = pwd;

        editText1.setText(ssid);
        editText2.setText(currentPwd);
    }
}
