// Stand-in for libVLC's MediaPlayer (native): takes the media and reports Buffering, Playing, TimeChanged on play; decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;

public class MediaPlayer {
    private static final String TAG = "VLC/MediaPlayer";

    public static class Event {
        /**
         * These are not libVLC's event codes, which lie in the 0x100 range, so only the named
         * constants match.
         */
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int TimeChanged = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private Media mMedia;
    private EventListener mListener;
    private boolean mPlaying;

    private static class Vout implements IVLCVout {
        boolean attached;

        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            // The listener is never called, so no onNewVideoLayout arrives, unlike libVLC, which
            // reports the video size through it.
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void play() {
        Log.d(TAG, "play " + (mMedia == null ? null : mMedia.mUri + " " + mMedia.mOptions));
        post(Event.Buffering);
        // A local file that is not there fails as libVLC would; anything else reports playing.
        Uri uri = mMedia == null ? null : mMedia.mUri;
        if (uri == null || "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
            post(Event.EncounteredError);
            return;
        }
        mPlaying = true;
        post(Event.Playing);
        // TimeChanged is posted only once and EndReached never, unlike libVLC, which keeps sending
        // time updates until the media ends.
        post(Event.TimeChanged);
    }

    private void post(final int type) {
        mHandler.post(() -> {
            if (mListener != null) mListener.onEvent(new Event(type));
        });
    }

    public void pause() {
        // No Paused event is posted, unlike libVLC's pause.
        mPlaying = false;
    }

    public void stop() {
        mPlaying = false;
    }

    public void release() {
        mPlaying = false;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setVolume(int volume) {
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    // No track is decoded, so there is no current video track.
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }
}
