/*
 * Plays the URL in extra "filePath" in a full-screen GSY player. onCreate applies the playback
 * config and starts playback, pause and resume follow the activity, and onDestroy releases every
 * video held by GSYVideoManager.
 */
package com.milato.hihz;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.OtherUtils;
import com.milato.hihz.widget.CustomCommunityGSYPlayer;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

/**
 * Full-screen GSY player of a camera recording (extras "filePath": an http or rtsp URL).
 */
public class VideoFullActivity extends Activity {
    private CustomCommunityGSYPlayer mPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_full);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Recordings come from the camera's SD card.
        OtherUtils.applyPlaybackConfig(EnumUtils.GSYHardwareConfigType.AUTO, true);
        mPlayer = findViewById(R.id.video_full_player);
        // Plays without caching and with an empty title.
        mPlayer.setUp(getIntent().getExtras().getString("filePath"), false, "");
        mPlayer.startPlayLogic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paused together with the activity, so playback stops when the screen leaves the
        // foreground.
        mPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every player the shared manager holds, not just this view's.
        GSYVideoManager.releaseAllVideos();
    }
}
