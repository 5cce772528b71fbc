/*
 * Launch screen that, once its window gains focus, stores a first-run flag in preferences and
 * moves on to the next screen. That screen is the disclaimer when the stored agreement flag is
 * false. Otherwise it is the splash screen when the ad manager reports it is initialised, or the
 * main screen. The agreement flag is read once in onCreate and used later by the timer task, which
 * posts to the UI thread to start the next activity and finish this one.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milato.hihz.utils.DeviceTools;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.TTAdManagerHolder;

import java.util.Timer;
import java.util.TimerTask;

public class LoadActivity extends Activity {
    /**
     * Kept so that a later focus change and onDestroy can cancel the running schedule.
     */
    private Timer timer = null;
    private boolean isAgreeIn = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_layout);
        DeviceTools.setFullScreen(this);
        DeviceTools.setLightStatusBar(this, true);
        // Read only here, so a change to the stored value while this screen is open is not seen by
        // the timer task.
        isAgreeIn = (boolean) SPUtils.get(this, "isAgreeIn", false);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // A new Timer is created each time focus is gained; the previous one is cancelled
            // first, so only the latest one runs.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // A delay of 0 makes the first run happen at once, and the 2000 ms period repeats the
            // task until the timer is cancelled.
            timer.schedule(new TimerTask() {
                public void run() {
                    // Timer tasks run on the timer's own thread, so starting activities is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SPUtils.put(LoadActivity.this, "isFirstIn", true);
                            if (!isAgreeIn) {
                                Intent intent = new Intent(LoadActivity.this, DisclaimerActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                return;
                            }
                            Intent intent = TTAdManagerHolder.sInit ? new Intent(LoadActivity.this, CSJSplashActivity.class) : new Intent(LoadActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    });
                }
            }, 0, 2000);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops any further scheduled runs after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
