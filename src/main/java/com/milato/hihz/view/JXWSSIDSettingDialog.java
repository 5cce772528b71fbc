/*
 * Dialog for editing a device's Wi-Fi name and password through ShortTimeTask requests run on the
 * shared short-task pool. On create it builds the form, adds live length hints to both fields and
 * starts a request whose reply fills them in. OK validates the input, then runs three requests in
 * strict sequence: password, name, then a final command. Each step starts only from the previous
 * step's success callback, and a toast reports the first failure or the final outcome.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.utils.TextUtil;

public class JXWSSIDSettingDialog extends Dialog implements View.OnClickListener{
    EditText mSsid;
    EditText mEncryptionKey;

    TextView okButton;
    TextView cancleButton;

    /**
     * The constructing context, used by the validation toasts; the request callbacks use
     * getContext() instead.
     */
    Context context;
    public JXWSSIDSettingDialog(Context context) {
        super(context, R.style.FloatDialog);
        this.context = context;
    }


    /**
     * Views are looked up here rather than in the constructor, so the fields stay null until the
     * dialog is first created. getWifiInfo runs last because its callback writes into those
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ssid_setting);
        mSsid = (EditText)  findViewById(R.id.ssid);
        mEncryptionKey = (EditText) findViewById(R.id. password);
        okButton = (TextView) findViewById(R.id.ok_button);
        cancleButton = (TextView) findViewById(R.id.cancle_button);
        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);

        mSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, so the error mark appears or clears as the user types.
                checkSsid(mSsid);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mEncryptionKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkEncryptionKey(mEncryptionKey);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        getWifiInfo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // Rules are checked in order and only the first failure shows a toast: the name
                // must be non-empty and at least 8 characters, the password 8 to 20 characters,
                // then TextUtil's character rules for each. For example, an 8-character name with
                // a 21-character password stops at the too-long message. Only input that passes
                // every rule starts the chain and closes the dialog.
                String ssid= mSsid.getText().toString();
                String password = mEncryptionKey.getText().toString();
                if(TextUtils.isEmpty(ssid)){
                    Toast.makeText(context,R.string.ssid_empty, Toast.LENGTH_SHORT).show();
                }else if(ssid.length()<8){
                    Toast.makeText(context,R.string.ssid_ineptness, Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(password) || password.length() < 8){
                    Toast.makeText(context,R.string.ssid_key_ineptness, Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(password) || password.length() > 20){
                    Toast.makeText(context,R.string.ssid_key_ineptmore, Toast.LENGTH_SHORT).show();
                }else if(!TextUtil.verifyWifiName(ssid)){
                    Toast.makeText(context,R.string.wifi_name_limit, Toast.LENGTH_SHORT).show();
                }else if(!TextUtil.verifyWifiPsw(password)){
                    Toast.makeText(context,R.string.wifi_psw_limit, Toast.LENGTH_SHORT).show();
                }else{
                    setPwd();
                    // The dialog closes as soon as the first request is queued, so all later
                    // results arrive only as toasts.
                    this.dismiss();
                }

                break;

            case R.id.cancle_button:
                this.dismiss();
                break;
        }
    }

    /**
     * First step: sends the password field's text, read now. Only a result with code 200 moves on
     * to setSsid; anything else, including a null result, shows the failure toast and ends the
     * chain.
     */
    private void setPwd() {
        final ShortTimeTask task1 = new ShortTimeTask(JXWCommand.setWifiSetting(3004,mEncryptionKey.getText().toString()));
        task1.setCallback(new TaskCallback() {

            @Override
            public void onTaskDoing(String result,HttpResultBean retBean) {
                // Attaches the parsed reply to the result bean; onResult here decides only by the
                // code.
                super.onTaskDoing(result,retBean);
                // 解析
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));

            }

            @Override
            public void onResult(HttpResultBean retBean) {
                if (retBean == null || retBean.getCode() != 200) {
                    Toast.makeText(getContext(),getContext().getString(R.string.setting_failed),Toast.LENGTH_SHORT).show();
                } else {
                    setSsid();
                }
            }
        });
        task1.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());


    }

    /**
     * Second step, reached only after the password step succeeded. It sends the name field's text
     * as it stands at this moment.
     */
    private void setSsid() {
        ShortTimeTask task1 = new ShortTimeTask(JXWCommand.setWifiSetting(3003,mSsid.getText().toString()));
        task1.setCallback(new TaskCallback() {

            @Override
            public void onTaskDoing(String result,HttpResultBean retBean) {
                super.onTaskDoing(result,retBean);
                // 解析
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));

            }

            @Override
            public void onResult(HttpResultBean retBean) {
                if (retBean == null || retBean.getCode() != 200) {
                    Toast.makeText(getContext(), getContext().getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                } else {
                    setRest();
                }
            }
        });
        task1.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Final step. Only its outcome picks the toast, so a success toast means all three requests
     * returned code 200.
     */
    private void setRest() {
        ShortTimeTask task1 = new ShortTimeTask(JXWCommand.getDefaultSetting(3018));
        task1.setCallback(new TaskCallback() {

            @Override
            public void onTaskDoing(String result,HttpResultBean retBean) {
                super.onTaskDoing(result,retBean);
                // 解析
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));

            }

            @Override
            public void onResult(HttpResultBean retBean) {
                if (retBean != null && retBean.getCode() == 200) {
                    Toast.makeText(getContext(),getContext().getString(R.string.setting_success),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(),getContext().getString(R.string.setting_failed),Toast.LENGTH_SHORT).show();
                }
            }
        });
        task1.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }


    /**
     * Fetches the current settings and copies the text between the SSID tags, and between the
     * PASSPHRASE tags, into the matching fields. A missing tag leaves that field unchanged, and a
     * null result or null text does nothing.
     */
    public void getWifiInfo() {
        ShortTimeTask task1 = new ShortTimeTask(JXWCommand.getDefaultSetting(3029));
        task1.setCallback(new TaskCallback() {
            @Override
            public void onResult(HttpResultBean retBean) {
                if (retBean == null) {
                    return;
                }
                String jsonString = retBean.getResult();
                if(jsonString != null){
                    if(jsonString.contains("<SSID>")){
                        // Keeps the text after the first opening tag up to the next closing tag.
                        // For example, "<SSID>Cam01</SSID><PASSPHRASE>abc</PASSPHRASE>" yields
                        // "Cam01".
                        String parsed = jsonString.split("<SSID>")[1];
                        String[] values = parsed.split("</SSID>");
                        // Setting the text fires the field's watcher, so loaded values get their
                        // length hint at once.
                        mSsid.setText(values[0]);
                    }
                    if(jsonString.contains("<PASSPHRASE>")){
                        String parsed = jsonString.split("<PASSPHRASE>")[1];
                        String[] values = parsed.split("</PASSPHRASE>");
                        mEncryptionKey.setText(values[0]);
                    }
                }
            }
        });
        task1.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Only a live hint: it marks an empty name or one over 32 characters and clears the mark
     * otherwise. It never blocks OK, which applies its own rules.
     */
    private void checkSsid(EditText editSsid) {
        int ssidLen = editSsid.getText().toString().length();
        if (ssidLen == 0 ) {
            editSsid.setError(editSsid.getResources().getString(R.string.error_no_ssid));
        } else if (ssidLen > 32) {
            editSsid.setError(editSsid.getResources().getString(R.string.error_ssid_too_long));
        } else{
            editSsid.setError(null);
        }
    }

    /**
     * The hint accepts 8 to 63 characters, while OK accepts at most 20. So a 30-character key
     * shows no mark here but is refused on OK.
     */
    private void checkEncryptionKey(EditText editEncryptionKey) {
        int keyLen = editEncryptionKey.getText().toString().length();
        if (keyLen == 0 ) {
            editEncryptionKey.setError(editEncryptionKey.getResources().getString(R.string.error_no_key));
        } else if (keyLen < 8) {
            editEncryptionKey.setError(editEncryptionKey.getResources().getString(R.string.error_key_too_short));
        } else if (keyLen > 63) {
            editEncryptionKey.setError(editEncryptionKey.getResources().getString(R.string.error_key_too_long));
        } else{
            editEncryptionKey.setError(null);
        }
    }
}
