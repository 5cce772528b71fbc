// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: a FrameLayout that inflates getLayoutId(), takes the URL and reports playing; decodes nothing.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class StandardGSYVideoPlayer extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "StandardGSYVideoPlayer";
    protected String mUrl;
    protected boolean mPlaying;
    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        if (getLayoutId() != 0) inflate(context, getLayoutId(), this);
    }

    public int getLayoutId() {
        // Returns 0, so init inflates nothing, unlike the library, which inflates its standard
        // player layout.
        return 0;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        // cacheWithPlay and title are ignored and the call always returns true, unlike the
        // library, which sets the title and caching.
        mUrl = url;
        return true;
    }

    public void startPlayLogic() {
        Log.d(TAG, "play " + mUrl);
        setPlaying(mUrl != null);
    }

    public void onVideoPause() {
        setPlaying(false);
    }

    public void onVideoResume() {
        setPlaying(mUrl != null);
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        updateStartImage();
    }

    /**
     * The audio-focus callbacks do nothing here, unlike the library, where a focus loss pauses
     * playback.
     */
    public void onAudioFocusLoss() {
    }

    public void onAudioFocusGain() {
    }

    public void onAudioFocusLossTransient() {
    }

    public void onAudioFocusLossTransientCanDuck() {
    }

    protected void updateStartImage() {
    }

    @Override
    public void onClick(View v) {
    }

    protected void touchDoubleUp(MotionEvent e) {
    }
}
