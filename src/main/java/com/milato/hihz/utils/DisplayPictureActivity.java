package com.milato.hihz.utils;

import android.content.Context;
import android.content.Intent;

import com.milato.hihz.ShowImgActivity;

/**
 * Viewer of a camera picture for the newer protocols' tabs: the ShowImgActivity screen, given the
 * URL through initIntent.
 */
public class DisplayPictureActivity extends ShowImgActivity {

    public static Intent initIntent(Context context, String url) {
        return new Intent(context, DisplayPictureActivity.class).putExtra("fileurl", url);
    }
}
