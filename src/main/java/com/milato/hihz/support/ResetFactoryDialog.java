package com.milato.hihz.support;

import android.app.Activity;
import android.widget.TextView;

import com.milato.hihz.R;

/**
 * Confirms restoring the camera's factory settings; DisconnectDialog with its own text.
 */
public class ResetFactoryDialog extends DisconnectDialog {

    public interface Callback {
        void onSure();
    }

    public ResetFactoryDialog(Activity activity) {
        super(activity);
        ((TextView) findViewById(R.id.tv_disconnect_content)).setText(R.string.reset_factory_content);
    }

    public void setCallback(final Callback callback) {
        setCallback(new DialogCallback<Void>() {
            @Override
            public void onSure() {
                callback.onSure();
            }
        });
    }
}
