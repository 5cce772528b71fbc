/*
 * Plays video through an IjkMediaPlayer that draws onto this TextureView, building a new player on
 * each play call and tuning its options by a format guessed from the path's prefix or suffix.
 * mSurface is shared by the texture callbacks, createMediaPlayer, the prepared listener and
 * resume, so whichever of them runs second attaches it to the player. For string paths the error
 * listener walks three stages: TCP with hardware decode, then UDP with hardware decode, then TCP
 * with software decode. Each stage replays the same path up to three times before moving on, and
 * the last stage reports the error. State changes go to an optional OnPlayStateChangeListener, and
 * lifecycle events go to an optional PlayerListener.
 */
package com.milato.hihz.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.LogUtils;
import com.milato.hihz.utils.MediaCodecUtil;
import com.shuyu.gsyvideoplayer.utils.RawDataSourceProvider;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AdvancedIJKVideoPlayer extends TextureView implements TextureView.SurfaceTextureListener{
    private static final String TAG = "AdvancedIJKVideoPlayer";

    public enum VideoFormat {
        RTSP_LIVE,    // 实时监控流
        RTSP_VOD,    // 点播流
        HLS,         // HLS协议（m3u8）
        MP4,
        MOV,
        TS, FLV, UNKNOWN
    }

    // 播放器核心组件
    private IjkMediaPlayer ijkMediaPlayer;
    private Context mContext;
    private String mPath;
    /**
     * The Surface handed to the player: built from the texture by createMediaPlayer or by the
     * texture callbacks, and released and set to null by release and onSurfaceTextureDestroyed.
     */
    private Surface mSurface;
    private PlayerListener mListener;

    private OnPlayStateChangeListener playStateListener;
    private EnumUtils.PlayState currentState = EnumUtils.PlayState.IDLE;

    private boolean mIsComplete = false;
    /**
     * Null means setAudioMono was never called, so new players keep the library's default channel
     * option; otherwise createMediaPlayer applies the stored choice again to each new player.
     */
    private Boolean mAudioMono = null;

    /**
     * onPlayStart fires in the prepared callback just before start, buffering fires on info
     * events, and onError fires only after the software-decode stage has used up its retries.
     */
    public interface PlayerListener {
        void onPlayStart(IMediaPlayer mp);
        void onPlayBuffering(boolean isBuffering);
        void onPlayComplete();
        void onError(int what, int extra);
    }

    public AdvancedIJKVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public AdvancedIJKVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvancedIJKVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        setSurfaceTextureListener(this);
        // 不需要在init中创建MediaPlayer，应该在具体的播放方法中创建
    }

    // 格式检测
    private VideoFormat detectFormat(String path) {
        if (path.startsWith("rtsp://")) return VideoFormat.RTSP_LIVE;
        if (path.endsWith(".ts")) return VideoFormat.TS;
        if (path.endsWith(".mp4")) return VideoFormat.MP4;
        if (path.endsWith(".mov")) return VideoFormat.MOV;
        return VideoFormat.UNKNOWN;
    }

    /**
     * Options set through setOption must reach the player before prepareAsync, and the caller sets
     * the data source and prepares only after this returns, so every option and listener goes onto
     * a player that was just reset. applyFormatOptimization runs after the shared options, so a
     * key it sets again, such as framedrop (5 becomes 1 for RTSP_LIVE), gets the format-specific
     * value last.
     */
    private void createMediaPlayer(VideoFormat format) {
        // 销毁旧实例
        ijkRelease();
        // 创建新实例
        ijkMediaPlayer = new IjkMediaPlayer();
        // A Surface that release() cleared is rebuilt on the texture that is still available.
        if (mSurface == null && isAvailable()) {
            // isAvailable was checked first, so getSurfaceTexture is non-null here; the prepared
            // callback attaches this Surface to the player.
            mSurface = new Surface(getSurfaceTexture());
        }
        // Only the first call in a process loads the native libraries, so calling it again on each
        // retry does not load them again.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // 必须重置以清除残留状态
        ijkMediaPlayer.reset();
        // 应用基础配置
        applyBasicConfig();
        // The player that last received the mono or stereo choice was released above, so the
        // stored value is set again before this one is prepared.
        if (mAudioMono != null) {
            setAudioMono(mAudioMono);
        }
        // 清理缓存
        prepareForReuse();
        // 应用格式优化
        applyFormatOptimization(format);
        ijkMediaPlayer.setLogEnabled(false);
        // 重新设置监听器
        ijkMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            // Returning false below leaves every info event unconsumed; only buffering start and
            // end are turned into BUFFERING and back to PLAYING.
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                notifyStateChange(EnumUtils.PlayState.BUFFERING);
                if (mListener != null) mListener.onPlayBuffering(true);
            }
            else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                notifyStateChange(EnumUtils.PlayState.PLAYING);
                if (mListener != null) mListener.onPlayBuffering(false);
            }
            return false;
        });
        // Attaching the Surface here picks up one that a texture callback built while the player
        // was preparing. start runs unconditionally, so every successful prepare begins playback
        // at once.
        ijkMediaPlayer.setOnPreparedListener(mp -> {
            if (mListener != null) {
                mListener.onPlayStart(mp);
            }
            if (mSurface != null) {
                ijkMediaPlayer.setSurface(mSurface);
            }
            ijkMediaPlayer.start();
            notifyStateChange(EnumUtils.PlayState.PLAYING);
        });

        ijkMediaPlayer.setOnCompletionListener(mp -> {
            notifyStateChange(EnumUtils.PlayState.COMPLETED);
            if (mListener != null)
                mListener.onPlayComplete();
        });

        // Each retry calls playInternal with mPath, which releases this player and builds a new
        // one whose options read usingUDP and usingSoftDecode, so flipping a flag changes the
        // transport or decoder of the next attempt. Returning true marks the error as handled.
        ijkMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            LogUtils.e(TAG, "Error what=" + what + " extra=" + extra +
                    " state: TCP=" + tcpRetryCount + " UDP=" + udpRetryCount + " Soft=" + softRetryCount);

            // 状态1：TCP(硬解)失败处理
            if (!usingUDP && !usingSoftDecode) {
                // With MAX_TCP_RETRY set to 3, failures 1 to 3 retry this stage, and the fourth
                // failure makes the count 4 and switches to UDP, so the stage gets one start plus
                // three retries.
                tcpRetryCount++;
                if (tcpRetryCount <= MAX_TCP_RETRY) {
                    LogUtils.w(TAG, "TCP(硬解) 播放失败 → 重试第 " + tcpRetryCount + " 次");
                    playInternal(mPath);
                    return true;
                } else {
                    LogUtils.w(TAG, "TCP(硬解) 连续失败 → 切换 UDP(硬解)");
                    usingUDP = true;
                    udpRetryCount = 0;
                    playInternal(mPath);
                    return true;
                }
            }
            // 状态2：UDP(硬解)失败处理
            else if (usingUDP && !usingSoftDecode) {
                // tcpRetryCount is not reset when entering this stage; it is reset only when
                // leaving for software decode.
                udpRetryCount++;
                if (udpRetryCount <= MAX_UDP_RETRY) {
                    LogUtils.w(TAG, "UDP(硬解) 播放失败 → 重试第 " + udpRetryCount + " 次");
                    playInternal(mPath);
                    return true;
                } else {
                    LogUtils.e(TAG, "UDP(硬解) 失败 → 回退到 TCP(软解)");
                    // applyBasicConfig reads usingSoftDecode to turn mediacodec off, and clearing
                    // usingUDP puts an RTSP_LIVE retry back on TCP transport.
                    usingUDP = false;
                    usingSoftDecode = true;
                    softRetryCount = 0;  // 关键：重置软解重试计数
                    tcpRetryCount = 0;
                    playInternal(mPath);
                    return true;
                }
            }
            // 状态3：TCP(软解)失败处理
            else if (usingSoftDecode) {
                // Same count rule as the other stages; after the fourth failure here the listener
                // reports upward and resets the flags, so the next play call starts from the first
                // stage.
                softRetryCount++;
                if (softRetryCount <= MAX_SOFT_RETRY) {
                    LogUtils.e(TAG, "TCP(软解) 播放失败 → 重试第 " + softRetryCount + " 次");
                    playInternal(mPath);
                    return true;
                } else {
                    LogUtils.e(TAG, "TCP(软解) 连续失败 → 播放彻底失败");

                    // 通知上层
                    if (mListener != null) {
                        mListener.onError(what, extra);
                    }
                    notifyStateChange(EnumUtils.PlayState.ERROR);

                    // 重置状态机
                    resetRetryState();
                }
            }
            // Reached only after the software stage is used up; false tells the player the error
            // was not handled.
            return false;
        });
    }
    // 各阶段重试上限
    private static final int MAX_TCP_RETRY = 3;
    private static final int MAX_UDP_RETRY = 3;
    private static final int MAX_SOFT_RETRY = 3;

    /**
     * Per-stage failure counts; each is incremented first and then compared to its limit with <=.
     */
    private int tcpRetryCount = 0;
    private int udpRetryCount = 0;
    private int softRetryCount = 0;

    /**
     * Read only while a new player is configured (transport in applyFormatOptimization, decoder in
     * applyBasicConfig), so they must be set before playInternal to affect that attempt.
     */
    private boolean usingUDP = false;
    private boolean usingSoftDecode = false;

    /**
     * Returns the state machine to its first stage: TCP transport with hardware decode when
     * supported.
     */
    private void resetRetryState() {
        tcpRetryCount = 0;
        udpRetryCount = 0;
        softRetryCount = 0;
        usingUDP = false;
        usingSoftDecode = false;
    }

    /**
     * The retry flags must be set before playInternal, because createMediaPlayer reads them while
     * it sets the new player's options.
     */
    public void play(final String path) {
        // 每次新开播放，必须重置状态机
        usingUDP = false;   // 默认先从 TCP(硬解) 开始
        resetRetryState();

        playInternal(path);
    }

    /**
     * Resetting first and then setting usingUDP matters, since the reverse order would clear the
     * UDP choice. From here the listener goes to software decode after three UDP retries, so the
     * TCP hardware stage is never tried.
     */
    public void playUDPRTSP(final String path) {
        // 每次新开播放，必须重置状态机
        resetRetryState();
        usingUDP = true;   // 默认先从 UDP(硬解) 开始

        playInternal(path);
    }

    /**
     * detectFormat gets a literal with no known prefix or suffix, so it returns UNKNOWN and the
     * local-file options apply. These non-string entry points leave the retry flags as the
     * previous play left them.
     */
    public void play(FileDescriptor fileDescriptor) {
        try {
            VideoFormat format = detectFormat("path");
            createMediaPlayer(format);

            mPath = "path";
            ijkMediaPlayer.setDataSource(fileDescriptor);
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "播放失败: " + e.getMessage());
        }
    }

    /**
     * Same UNKNOWN-format setup as the descriptor variant, with the Uri resolved through mContext.
     */
    public void play(Uri uri) {
        try {
            VideoFormat format = detectFormat("path");
            createMediaPlayer(format);

            mPath = "path";
            ijkMediaPlayer.setDataSource(mContext, uri);
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "播放失败: " + e.getMessage());
        }
    }

    /**
     * This setDataSource overload declares no IOException, so no try block is needed; runtime
     * failures still reach the caller.
     */
    public void play(RawDataSourceProvider dataSourceProvider) {
        VideoFormat format = detectFormat("path");
        createMediaPlayer(format);

        mPath = "path";
        ijkMediaPlayer.setDataSource(dataSourceProvider);
        ijkMediaPlayer.prepareAsync();
    }

    /**
     * Only usingUDP is cleared here; usingSoftDecode and the retry counts stay as the previous
     * play left them.
     */
    public void loopPlay(final String path) {
        usingUDP = false;

        loopPlayInternal(path);
    }

    private void loopPlayInternal(final String path) {
        try {
            VideoFormat format = detectFormat(path);
            createMediaPlayer(format);

            mPath = path;
            // Looping is a property of the player just created, so it has to be set again on each
            // loopPlay call, before prepareAsync.
            ijkMediaPlayer.setLooping(true);
            ijkMediaPlayer.setDataSource(path);
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "播放失败: " + e.getMessage());
        }
    }

    /**
     * Starts at the software stage, where the error listener allows three retries before reporting
     * onError.
     */
    public void aiMapSpecialPlay(final String path) {
        usingUDP = false;
        usingSoftDecode = true;   // 直接从 TCP(软解) 开始

        playInternal(path);
    }

    /**
     * Shared by the string entry points and by every retry. Each call releases the current player
     * inside createMediaPlayer and prepares a new one asynchronously, so the outcome arrives
     * through the listeners rather than a return value.
     */
    private void playInternal(final String path) {
        try {
            // 自动检测格式
            VideoFormat format = detectFormat(path);
            createMediaPlayer(format);

            // Kept so the error listener can replay the same source on the next attempt.
            mPath = path;
            ijkMediaPlayer.setDataSource(path);
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "播放失败: " + e.getMessage());
        }
    }

    /**
     * The option only affects a player that has not yet been prepared, so the choice is kept and
     * applied again to each player that a later play call creates.
     */
    public void setAudioMono(boolean isMono) {
        mAudioMono = isMono;
        // With no player yet, only the stored value changes, and createMediaPlayer applies it to
        // the next player.
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 1=MONO, 2=STEREO
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "audio-channel",
                    isMono ? 1 : 2);
        }
    }

    /**
     * This releases the Surface as well. A later play builds a new one on the available texture.
     */
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        ijkRelease();
    }

    /**
     * A player is stopped only if it is playing, then released, and the field is set to null so
     * every other method's null check treats the view as idle. createMediaPlayer also calls this,
     * and it keeps mSurface for reuse.
     */
    public void ijkRelease() {
        if (ijkMediaPlayer != null) {
            if (isPlaying()) {
                ijkMediaPlayer.stop();
            }
            ijkMediaPlayer.release();
            ijkMediaPlayer = null;
        }
    }

    public void setSpeed(float speed) {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.setSpeed(speed);
        }
    }

    /**
     * This getter and the three below return 0 when no player exists, for example after release or
     * before the first play.
     */
    public long getCurrentPosition() {
        return ijkMediaPlayer != null ? ijkMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return ijkMediaPlayer != null ? ijkMediaPlayer.getDuration() : 0;
    }

    /**
     * The player reports an int size, which is widened to long here.
     */
    public long getVideoWidth() {
        return ijkMediaPlayer != null ? ijkMediaPlayer.getVideoWidth() : 0;
    }

    public long getVideoHeight() {
        return ijkMediaPlayer != null ? ijkMediaPlayer.getVideoHeight() : 0;
    }

    /**
     * The position is in milliseconds, as the player API takes it; the call is ignored when there
     * is no player.
     */
    public void seekTo(long i) {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.seekTo(i);
        }
    }

    /**
     * PAUSED is sent only when the player was actually playing, so pausing an idle or stopped
     * player notifies nothing.
     */
    public void pause() {
        if (ijkMediaPlayer != null && ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.pause();
            notifyStateChange(EnumUtils.PlayState.PAUSED);
        }
    }

    /**
     * The Surface is attached again first, which covers one that a texture callback rebuilt after
     * onSurfaceTextureDestroyed detached the old one; start runs only if the player is not already
     * playing.
     */
    public void resume() {
        if (ijkMediaPlayer != null) {
            if (mSurface != null) {
                ijkMediaPlayer.setSurface(mSurface); // 绑定surface
            }
            if (!ijkMediaPlayer.isPlaying()) {
                ijkMediaPlayer.start();
                notifyStateChange(EnumUtils.PlayState.PLAYING);
            }
        }
    }



    /**
     * Unlike resume, this does not attach the Surface again.
     */
    public void start() {
        if (ijkMediaPlayer != null && !ijkMediaPlayer.isPlaying()) {
            ijkMediaPlayer.start();
            notifyStateChange(EnumUtils.PlayState.PLAYING);
        }
    }

    /**
     * No state is sent, and the player is kept until release or the next play call.
     */
    public void stop() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.stop();
        }
    }

    public boolean isPlaying() {
        return ijkMediaPlayer != null && ijkMediaPlayer.isPlaying();
    }

    public void setPlayerListener(PlayerListener listener) {
        this.mListener = listener;
    }

    // UI 模式下的 Surface 绑定
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // A Surface that createMediaPlayer already built on this texture is kept rather than
        // replaced.
        if (mSurface == null) {
            mSurface = new Surface(surface);
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.setSurface(mSurface);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture, so its Surface is
        // released too and the next available texture gets a new one.
        if (mSurface != null) {
            // The player is detached before the Surface is released, so it does not keep rendering
            // into a released Surface.
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.setSurface(null);
            }
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // 确保恢复播放器时重新绑定
        if (mSurface == null) {
            // mSurface normally exists already, so a size change does nothing; this branch covers
            // only a Surface that release cleared while the texture remained.
            mSurface = new Surface(surface);
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.setSurface(mSurface);
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // 恢复时确保 Surface 生效
        if (mSurface == null) {
            // This callback runs for each new frame, so once release has cleared mSurface, the
            // next frame builds a Surface again and attaches it.
            mSurface = new Surface(surface);
            if (ijkMediaPlayer != null) {
                ijkMediaPlayer.setSurface(mSurface);
            }
        }
    }

    /**
     * Reads usingSoftDecode, so the stage flags must be final before createMediaPlayer runs. In
     * the hardware branch mediacodec is still off when MediaCodecUtil reports no support.
     */
    private void applyBasicConfig() {
        // 音频配置
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1); // 快速启动
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        // 断线重连
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30);
        // 编解码器默认配置
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        // 解码方式配置
        if (usingSoftDecode) {
            // 状态：TCP(软解)
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
        } else {
            // 状态：TCP(硬解) / UDP(硬解)
            boolean supportHardware = MediaCodecUtil.checkHardwareDecodeSupport();
            // The same flag turns on mediacodec and its rotate and resolution-change options, so
            // all three are either on or off together.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", supportHardware ? 1 : 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", supportHardware ? 1 : 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", supportHardware ? 1 : 0);
        }
    }

    private void applyFormatOptimization(VideoFormat format) {
        switch (format) {
            case RTSP_LIVE:
                // RTSP实时流优化（监控场景）
                String RTSP_transport = usingUDP ? "udp" : "tcp";
                // usingUDP affects transport only in this case, so for other formats the UDP stage
                // retries with the same options as the TCP stage.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", RTSP_transport);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flags", "low_delay");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 0);

                // 超低延迟参数组合
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext");           // 外部同步
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);         // 丢帧模式
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);         // 禁止跳帧

                // 延迟控制
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_delay", 100);       // 最大100ms延迟
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);        // 最小缓冲2帧

                // 关键加速：跳过分析
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 32 * 1024); // 极小探测
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 200); // 200ms分析

                // 禁用不必要特性
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1);                // 禁用音频
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "islive", 1);            // 明确标记直播
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100); // 100ms

                // 缓存控制
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 300); // 300ms缓存
                break;

            // Uses TCP whatever the retry stage, since usingUDP is not read in this case.
            case RTSP_VOD:
                // RTSP点播优化
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1 * 1024 * 1024);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 1000);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
                break;

            case TS:
                // TS流优化：禁用不必要的数据加载
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                break;

            case HLS:
                // HLS协议专属优化
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2 * 1024 * 1024);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 15000);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 30);
                break;

            // UNKNOWN shares the local-file settings, which cover any URL without a recognised
            // suffix and every descriptor, Uri and provider playback.
            case MP4:
            case MOV:
            case UNKNOWN:
                // 本地文件快速启动
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 32 * 1024);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
                // 禁用本地文件预缓冲
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 500);
                // 禁用缓存机制
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "flush_packets", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
                break;

            case FLV:
                // FLV专属优化
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flv_metadata", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1 * 1024 * 1024);
                break;
        }
    }

    /**
     * Needs an existing player: createMediaPlayer calls it right after reset, and calling it with
     * no player throws NullPointerException.
     */
    public void prepareForReuse() {
        // 清理缓存/DNS
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);

        // 设置格式探测大小
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "formatprobesize", 1024 * 1024);

        // 禁用缓存机制
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "flush_packets", 1);
    }

    public void setPlayerVolume(float leftVolume, float rightVolume) {
        if (null != ijkMediaPlayer) {
            ijkMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public interface OnPlayStateChangeListener {
        void onPlayStateChanged(EnumUtils.PlayState state);
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        this.playStateListener = listener;
    }

    /**
     * The listener is called even when the state repeats, for example PLAYING after a resume and
     * again after BUFFERING_END.
     */
    private void notifyStateChange(EnumUtils.PlayState newState) {
        currentState = newState;
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(newState);
        }
    }

}
