// Stand-in for GSYVideoPlayer's GSYVideoManager: takes the player options and logs them; no player runs here.
package com.shuyu.gsyvideoplayer;

import android.util.Log;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.List;

public class GSYVideoManager {
    private static final String TAG = "GSYVideoManager";
    private static final GSYVideoManager sInstance = new GSYVideoManager();

    public static GSYVideoManager instance() {
        return sInstance;
    }

    public static void releaseAllVideos() {
        // Only logs, unlike the library, which releases the active players.
        Log.d(TAG, "releaseAllVideos");
    }

    public void setOptionModelList(List<VideoOptionModel> options) {
        Log.d(TAG, "options " + options);
    }
}
