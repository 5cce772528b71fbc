/*
 * Opens MainActivity and finishes at once, so this screen is left off the back stack and Back from
 * MainActivity never returns here.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Plain stand-in for the Pangle (CSJ) splash-ad screen: the ad SDK is not in this build
 * (TTAdManagerHolder never initialises), so it goes straight on to MainActivity.
 */
public class CSJSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
