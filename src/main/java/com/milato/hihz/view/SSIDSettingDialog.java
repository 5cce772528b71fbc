/*
 * Dialog that reads the camera's current Wi-Fi access-point name and key, lets the user edit them,
 * and sends the new values back. On creation it wires the buttons and two text watchers, then
 * starts a background fetch whose result fills both fields. Filling the fields fires the watchers,
 * so the inline error marks match the loaded values. Pressing OK runs a stricter chain of checks.
 * Only when every check passes does it queue an update request and then a reactivate request,
 * closing at once without waiting for either reply. Both kinds of request set a shared waiting
 * flag while they run.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.TextUtil;

import java.net.URL;

public class SSIDSettingDialog extends Dialog implements View.OnClickListener {
    EditText mSsid;
    EditText mEncryptionKey;
    TextView okButton;
    TextView cancleButton;
    Context context;
    Handler handler;
    /**
     * Reused for both commands built in onClick. Each task receives the URL in its argument array
     * before the field is reassigned, so the second assignment does not change what the first task
     * was given.
     */
    URL url;
    /**
     * Last value passed through setWaitingState. It is compared there so that only real changes
     * reach setWaitingIndicator.
     */
    private boolean mWaitingState = false;
    /**
     * Passed as the force flag. It starts false and is changed only by clearWaitingIndicator and
     * restoreWaitingIndicator.
     */
    private boolean mWaitingVisible = false;

    public SSIDSettingDialog(Context context) {
        super(context, R.style.FloatDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after this call, so the lookups must come before the watchers and
        // the fetch, whose result is written into mSsid and mEncryptionKey.
        setContentView(R.layout.dialog_ssid_setting);
        mSsid = (EditText) findViewById(R.id.ssid);
        mEncryptionKey = (EditText) findViewById(R.id.password);
        okButton = (TextView) findViewById(R.id.ok_button);
        cancleButton = (TextView) findViewById(R.id.cancle_button);
        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);
        mSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks on every keystroke. This only marks the field with an error and never
                // blocks the OK button.
                checkSsid(mSsid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEncryptionKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEncryptionKey(mEncryptionKey);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The executor argument is an empty array because GetWifiInfo builds its own URL.
        new GetWifiInfo().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), new URL[]{});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                String ssid = mSsid.getText().toString();
                String encryptionKey = mEncryptionKey.getText().toString();
                if (TextUtils.isEmpty(ssid)) {
                    Toast.makeText(context, R.string.ssid_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The submit rules are tighter than the live ones. The live check accepts 1 to 32
                // characters, so a 5-character name shows no error but is still rejected here.
                if (ssid.length() < 8) {
                    Toast.makeText(context, R.string.ssid_ineptness, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(encryptionKey) || encryptionKey.length() < 8)//密码不能少于8个字符
                {
                    Toast.makeText(context, R.string.ssid_key_ineptness, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Together with the check above, the key must be 8 to 20 characters. A
                // 30-character key passes the live 8-to-63 check but stops here.
                if (TextUtils.isEmpty(encryptionKey) || encryptionKey.length() > 20)//不能超过20个字符
                {
                    Toast.makeText(context, R.string.ssid_key_ineptmore, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The character rules for name and key are in TextUtil, and they run only after
                // the length checks pass.
                if (!TextUtil.verifyWifiName(ssid)) {
                    Toast.makeText(context, R.string.wifi_name_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtil.verifyWifiPsw(encryptionKey)) {
                    Toast.makeText(context, R.string.wifi_psw_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The update is queued before the reactivate. A null URL skips only its own
                // request, so a null update URL does not stop the reactivate request.
                url = CameraCommand.commandUpdateUrl(ssid, encryptionKey);
                if (url != null) {
                    new NetworkConfigurationSendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), new URL[]{url});
                }
                url = CameraCommand.commandReactivateUrl();
                if (url != null) {
                    new NetworkConfigurationSendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), new URL[]{url});
                }
                // Closes without waiting, so the results of both requests arrive after the dialog
                // is gone.
                dismiss();
                break;
            case R.id.cancle_button:
                dismiss();
                break;
        }
    }

    /**
     * Fetches the current access-point settings off the main thread. Any parameters passed to
     * execute are ignored.
     */
    private class GetWifiInfo extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandWifiInfoUrl();
            if (url != null) {
                // Returns the raw reply text. Parsing happens on the main thread in onPostExecute.
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                try {
                    // Each key prefix is looked up in the reply. An exception from parsing or
                    // setText is caught and dropped, so a failure on the key leaves the name that
                    // was already filled in.
                    mSsid.setText(CameraCommand.normalParseResult(result, "Net.WIFI_AP.SSID="));
                    mEncryptionKey.setText(CameraCommand.normalParseResult(result, "Net.WIFI_AP.CryptoKey="));
                } catch (Exception e) {
                }

            } else {
                // A null result means either that no URL could be built or that the request
                // returned nothing. Both cases show the same failure toast.
                if (context != null) {
                    Toast.makeText(context, context.getResources().getString(R.string.command_failed), Toast.LENGTH_LONG).show();
                }
            }

            // Runs on both paths, so the waiting state set in onPreExecute is cleared either way.
            setWaitingState(false);
            super.onPostExecute(result);
        }
    }

    /**
     * Sets the waiting flag around whatever CameraCommand.SendRequest does with the reply.
     */
    private class NetworkConfigurationSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            setWaitingState(false);
            super.onPostExecute(result);
        }
    }

    /**
     * For example, when two requests both call this with true, the second call finds the flag
     * already true and does nothing.
     */
    private void setWaitingState(boolean b) {
        if (mWaitingState != b) {
            mWaitingState = b;
            setWaitingIndicator(b, mWaitingVisible);
        }
    }

    /**
     * An empty name gets the no-name error and more than 32 characters gets the too-long error.
     * Anything else clears the mark.
     */
    private void checkSsid(EditText v) {
        String ssid = v.getText().toString();
        if (ssid.length() == 0) {
            v.setError(v.getResources().getString(R.string.error_no_ssid));
        } else if (ssid.length() > 32) {
            v.setError(v.getResources().getString(R.string.error_ssid_too_long));
        } else {
            v.setError(null);
        }
    }

    /**
     * The valid length is 8 to 63. For example, 7 characters gets the too-short error and 64 gets
     * the too-long error.
     */
    private void checkEncryptionKey(EditText v) {
        String key = v.getText().toString();
        int len = key.length();
        if (len == 0) {
            v.setError(v.getResources().getString(R.string.error_no_key));
        } else if (len < 8) {
            v.setError(v.getResources().getString(R.string.error_key_too_short));
        } else if (len > 63) {
            v.setError(v.getResources().getString(R.string.error_key_too_long));
        } else {
            v.setError(null);
        }
    }

    /**
     * Hides the indicator with force set and records that it should stay hidden.
     * restoreWaitingIndicator reverses this and reapplies the current waiting state.
     */
    private void clearWaitingIndicator() {
        mWaitingVisible = false;
        setWaitingIndicator(false, true);
    }

    private void restoreWaitingIndicator() {
        mWaitingVisible = true;
        setWaitingIndicator(mWaitingState, true);
    }

    private void setWaitingIndicator(boolean isShow, boolean force) {
    }
}
