/*
 * Plays one media URL with libVLC on a full-screen surface. onCreate builds the player and its
 * media, and onStart attaches the surface and starts or resumes playback. onStop pauses playback
 * and detaches the surface, and onDestroy releases the player. Player events drive the spinner and
 * close the screen on an error or at the end.
 */
package com.milato.hihz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.milato.hihz.vlc.VLCInstance;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Full-screen libVLC player of the file or URL in extra "url" (local file:// or camera http://).
 */
public class VLCPlayerActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener {
    static final String TAG = "VLCPlayerActivity";

    private SurfaceView mSurface = null;
    private ProgressBar mProgress = null;
    private MediaPlayer mMediaPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurface = findViewById(R.id.vlc_surface);
        mProgress = findViewById(R.id.vlc_progress);
        findViewById(R.id.vlc_back).setOnClickListener(v -> finish());

        // The player and the media both use the shared instance from VLCInstance.
        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        Media media = new Media(VLCInstance.get(), Uri.parse(getIntent().getStringExtra("url")));
        mMediaPlayer.setMedia(media);
        // The player keeps its own reference after setMedia, so the local one is released at once.
        media.release();
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Buffering:
                        // Shown while libVLC buffers and hidden again once the playback time
                        // advances.
                        mProgress.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.Event.TimeChanged:
                        mProgress.setVisibility(View.GONE);
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        // A failed stream shows a short message and closes the player.
                        Toast.makeText(VLCPlayerActivity.this, R.string.vlc_play_failed, Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case MediaPlayer.Event.EndReached:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IVLCVout vout = mMediaPlayer.getVLCVout();
        // The surface is attached on each start and detached on each stop, so video output exists
        // only while the screen is visible; play() after a stop continues from the paused point.
        vout.setVideoView(mSurface);
        vout.attachViews(this);
        mMediaPlayer.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMediaPlayer.pause();
        mMediaPlayer.getVLCVout().detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native player, so no call on mMediaPlayer may follow.
        mMediaPlayer.release();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Ignores the reported video size and sets the output window to the surface's current
        // size, so libVLC scales the picture to fill it.
        vlcVout.setWindowSize(mSurface.getWidth(), mSurface.getHeight());
    }
}
