package com.milato.hihz.support;

import android.content.Context;
import android.widget.TextView;

import com.milato.hihz.R;

/**
 * Asks whether to cancel a pending Wi-Fi Direct invitation; DisconnectDialog with its own text.
 */
public class UninvitedDialog extends DisconnectDialog {

    public UninvitedDialog(Context context) {
        super(context);
    }

    @Override
    public void setContent(String deviceName) {
        ((TextView) findViewById(R.id.tv_disconnect_content)).setText(getContext()
                .getString(R.string.uninvited_content).replace("{0}", deviceName == null ? "" : deviceName));
    }
}
