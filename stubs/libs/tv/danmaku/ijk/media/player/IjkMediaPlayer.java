// Stand-in for ijkplayer's IjkMediaPlayer (native): takes the source, reports buffering, prepared and playing; decodes nothing.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    private OnInfoListener mOnInfo;
    private Object mSource;
    private boolean mPlaying;
    private long mPosition;
    private long mStartedAt;

    /**
     * Loads nothing here, whereas ijkplayer loads its native libraries.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPrepared = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletion = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnError = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfo = l;
    }

    /**
     * Options are ignored here, unlike ijkplayer, which passes them to the native player.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float left, float right) {
    }

    public void setSpeed(float speed) {
    }

    public void setLooping(boolean looping) {
    }

    /**
     * The surface is ignored here, so nothing is rendered, unlike ijkplayer.
     */
    public void setSurface(Surface surface) {
    }

    public void setDataSource(String path) throws IOException {
        mSource = path;
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        mSource = fd;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mSource = uri;
    }

    public void setDataSource(IMediaDataSource source) {
        mSource = source;
    }

    // Reports buffering start, prepared, then buffering end, on the creating thread's looper.
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync " + mSource);
        mHandler.post(() -> {
            if (mOnInfo != null) mOnInfo.onInfo(this, MEDIA_INFO_BUFFERING_START, 0);
            if (mOnPrepared != null) mOnPrepared.onPrepared(this);
            if (mOnInfo != null) mOnInfo.onInfo(this, MEDIA_INFO_BUFFERING_END, 0);
        });
    }

    public void start() {
        if (!mPlaying) mStartedAt = SystemClock.uptimeMillis();
        mPlaying = true;
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
    }

    public void stop() {
        pause();
    }

    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mPosition = 0;
        mSource = null;
    }

    public void release() {
        reset();
        mOnPrepared = null;
        mOnCompletion = null;
        mOnError = null;
        mOnInfo = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(long msec) {
        mPosition = msec;
        mStartedAt = SystemClock.uptimeMillis();
    }

    /**
     * Position grows with uptime while playing and ignores setSpeed; no completion or error
     * callback is ever fired.
     */
    public long getCurrentPosition() {
        return mPlaying ? mPosition + SystemClock.uptimeMillis() - mStartedAt : mPosition;
    }

    // No stream is decoded, so duration and video size are unknown (0).
    public long getDuration() {
        return 0;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }
}
