/*
 * Plays a dashcam's live stream full screen through libVLC on a SurfaceView. It also offers
 * buttons for recording, snapshots, the microphone and camera switching. Two device protocols are
 * handled. When Config.isOtherConnectDvr is set, each action goes out as a numbered command
 * through ShortTimeTask on the JXW pool; otherwise AsyncTask subclasses call CameraCommand URLs on
 * the short-time pool and parse the replies. The lifecycle drives playback: onResume calls
 * playStart, onStop calls playStop and onDestroy releases the player. onResume also checks the
 * camera firmware against a stored OTA package and, once the user confirms, hands the upload to a
 * bound AppService whose progress comes back through UploadObservable into update().
 */
package com.milato.hihz;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.Observable.UploadObservable;
import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.biz.JXWDvrSetParse;
import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.component.AppService;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.entity.JXWSetOneEntity;
import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.DvrBiz;
import com.milato.hihz.support.InputPswDialog;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.OTAProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.TextUtil;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.vlc.VLCInstance;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.a_i_t.IPCamViewer.CameraUIConfig;

/**
 * Implements Observer so it hears UploadObservable, and OnNewVideoLayoutListener so libVLC reports
 * the video geometry that updateVideoSurfaces turns into view sizes.
 */
public class PreviewActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener, View.OnClickListener, Observer {
    static final String TAG = "VLCPlayerActivity";
    //SurfaceView的容器
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Upload endpoint built by the OTA dialog's update callback from the camera address and the
     * stored device type.
     */
    private String url = null;
    private String videoUrl = null;

    /**
     * Main-thread handler; the layout listener posts updateVideoSurfaces through it so resizing
     * runs after the layout pass rather than inside it.
     */
    private final Handler mHandler = new Handler();

    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Video geometry last reported by libVLC: the full buffer size, the visible part, and the
     * sample aspect ratio as numerator over denominator. All stay 0 until the first report, and a
     * zero size sends updateVideoSurfaces down its match-parent branch.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    /**
     * Camera address chosen in onCreate: the P2P address from CameraUIConfig when it is non-empty,
     * otherwise CameraCommand.getCameraIp().
     */
    public static String ip;

    private TimeThread timestampthread;
    /**
     * Camera clock reading and the SystemClock.uptimeMillis value taken when it arrived. Together
     * they let mTimeHandler advance the clock locally without asking the camera again. Both are
     * static, so a later instance starts from the previous reading until GetTimeStamp replaces it.
     */
    private static Date mCameraTime;
    private static long mCameraUptimeMills;
    private TextView curdate;
    private TextView speed;
    /**
     * Last record state parsed by GetRecordStatus. The text "Recording" makes each clock tick
     * blink rec_img, and "standby" confirms a stop.
     */
    public static String mRecordStatus = "";
    public static String mRecordmode = "";
    public static String mVoiceStatus = "";

    /**
     * Recording indicator that mTimeHandler toggles each second while mRecordStatus is
     * "Recording"; it starts invisible.
     */
    ImageView rec_img;

    /*
     * constants for surface size
     */
    private static int CURRENT_SIZE;
    /**
     * Scaling modes read by updateVideoSurfaces and changeMediaPlayerLayout through CURRENT_SIZE.
     * The class never assigns CURRENT_SIZE, so it keeps its default 0 and best fit is the mode in
     * effect.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;

    /**
     * Top and bottom control bars. A tap on the video frame hides both when the top bar is visible
     * and shows both otherwise.
     */
    View topContrlView;
    View bottomContrlView;

    boolean isStreamPlaying = true;
    int checkStreamCount = 0;

    /**
     * On screen controls
     */
    private boolean mic_on = true;
    /**
     * Microphone button. mic_on mirrors the camera's audio setting, and in both protocols micImage
     * is selected when audio is off.
     */
    ImageView micImage;

    /**
     * Confirmation dialog shown before stopping a recording; initView wires its two buttons to
     * myClickListener.
     */
    private Dialog mPauseVideoDialog = null;
    private LayoutInflater mInflater = null;
    private MyClickListener myClickListener = null;

    /**
     * Tags that tell MyAsyncTask whether to query the active camera or request a switch.
     */
    public final String TASK_CURRENT_CAMERA = "TASK_CURRENT_CAMERA";
    public final String TASK_SET_CAMERA = "TASK_SET_CAMERA";
    ImageView iv_camSwitch;

    /**
     * Expected record transition passed to GetRecordStatus so it can confirm the change with a
     * toast; the default type 0 shows no toast.
     */
    public final int stop_To_Start = 1;
    public final int start_To_Stop = 2;

    ImageView recordImage;
    ImageView capImage;
    ImageView back;

    private OTAProgressDialog mOTAProgressDialog = null;
    /**
     * Firmware file set by the version check in onResume. The OTA dialog's update callback uploads
     * it, and dismisses itself instead while it is null.
     */
    private File uploadFile = null;


    private ServiceConnection mConn = null;
    /**
     * Filled in by onServiceConnected after bindService in onCreate; until then an OTA
     * confirmation only dismisses the dialog.
     */
    private AppService mAppService = null;
    private Intent mintent = null;

    /**
     * Seconds of preview allowed before the password dialog appears on the device types checked in
     * showInputPswDialog.
     */
    private int time = 5;
    private Timer mLimitTimer = null;
    /**
     * Set once the preview timer has been scheduled. Later calls then show the password dialog at
     * once instead of waiting again.
     */
    private boolean isShowTimeLimit = false;

    private InputPswDialog mInputPswDialog = null;

    private HashMap<Integer, Object> mSetParamsMap = null;
    /**
     * Device-reported status per command code; getAllSet stores the value for code 2002 here.
     */
    private HashMap<Integer, Integer> mSetKeyStatusMap = null;

    /**
     * Value the user asked for, keyed by command code. onClick and MyClickListener write it before
     * sending, and setDvrRecord and setDvrVideoSoundItem read it back to set the buttons when the
     * reply arrives.
     */
    private HashMap<Integer, Integer> mUserSetKeyStatusMap = null;
    /**
     * Command code of the last user action on the JXW path, -1 until one occurs; stopJXWDvrLiving
     * uses it to resend that action.
     */
    private int current_cmd = -1;

    /**
     * Time in milliseconds of the last getAllSetOnce call, used to drop calls that come less than
     * 300 ms apart.
     */
    private long lastAllSet = 0;
    private Timer hs03Timer = null;


    private boolean hs03LimitFlag = false;
    /**
     * Protocol family taken from the intent's "type" extra; "jxw" removes the mic and record
     * buttons in initView.
     */
    private String dvrType = "milato";

    /**
     * Reads the stream URL and type, builds the views and resolves the camera address. It then
     * prepares the OTA dialog, binds AppService and sets up the password dialog. The three startup
     * queries run only when savedInstanceState is null, so a recreation after a configuration
     * change does not repeat them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSetParamsMap = new HashMap<>();
        mSetKeyStatusMap = new HashMap<>();
        mUserSetKeyStatusMap = new HashMap<>();
        if (null != getIntent()) {
            if (getIntent().hasExtra("url")) {
                videoUrl = getIntent().getStringExtra("url");
            }
            if (getIntent().hasExtra("type")) {
                dvrType = getIntent().getStringExtra("type");
            }
        }
        if (videoUrl == null) {
            finish();
        }
        initView();

        ip = CameraCommand.getCameraIp();
        if (!TextUtils.isEmpty(CameraUIConfig.getP2pIp())) {
            ip = CameraUIConfig.getP2pIp();
        }
        // Without an address none of the startup queries can reach the camera, so they are
        // skipped.
        if (ip != null) {

            if (savedInstanceState == null) {
                // GetTimeStamp feeds the on-screen clock, GetRecordStatus feeds the record and mic
                // buttons, and MyAsyncTask feeds the camera switch state.
                new GetTimeStamp().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                new GetRecordStatus().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                new MyAsyncTask(TASK_CURRENT_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            }
        }

        mOTAProgressDialog = new OTAProgressDialog(PreviewActivity.this);

        // update runs when the user confirms the firmware upload; onCancel leaves everything as it
        // is.
        mOTAProgressDialog.setCallback(new OTAProgressDialog.Callback() {
            @Override
            public void update() {
                if (uploadFile == null || null == mAppService) {
                    mOTAProgressDialog.dismiss();
                    return;
                }

                String camIp = CameraCommand.getCameraIp();
                if (!TextUtils.isEmpty(CameraUIConfig.getP2pIp())) {
                    camIp = CameraUIConfig.getP2pIp();
                }

                // The endpoint depends on the stored device type: /action/upload by default,
                // upload.cgi for F5 and the two HS03 types, and FWupload.cgi for A60 and A60FR.
                url = "http://" + camIp + "/action/upload";
                int deviceType = (int) SPUtils.get(PreviewActivity.this, "device_type", Type.DeviceType.UNKNOW.getVal());
                if (deviceType == Type.DeviceType.F5.getVal() || deviceType == Type.DeviceType.HS03.getVal() || deviceType == Type.DeviceType.HS03t.getVal()) {
                    url = "http://" + camIp + "/cgi-bin/upload.cgi";
                } else if (deviceType == Type.DeviceType.A60.getVal() || deviceType == Type.DeviceType.A60FR.getVal()) {
                    url = "http://" + camIp + "/cgi-bin/FWupload.cgi";
                }

                // For HS03 and HS03t the stream is stopped and the "uploadfw" protocol message
                // goes out before the upload starts. update() sends "live" again when the upload
                // ends, whether it succeeded or failed.
                if (deviceType == Type.DeviceType.HS03.getVal() || deviceType == Type.DeviceType.HS03t.getVal()) {
                    hs03LimitFlag = false;
                    playStop();
                    DvrBiz.getInstance()
                            .setParams("uploadfw")
                            .sendDvrProtocol();
                }
                mAppService.uploadOTA(uploadFile.getAbsolutePath(), url);
            }

            @Override
            public void onCancel() {

            }
        });
        // Registers before binding the service so upload progress reaches update(); onDestroy
        // removes the registration.
        UploadObservable.getInstance().addObserver(PreviewActivity.this);
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                AppService.MyBinder myBinder = (AppService.MyBinder) binder;
                mAppService = myBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        mintent = new Intent(PreviewActivity.this, AppService.class);
        // BIND_AUTO_CREATE starts AppService if needed; mAppService stays null until
        // onServiceConnected runs.
        bindService(mintent, mConn, Context.BIND_AUTO_CREATE);

        mInputPswDialog = new InputPswDialog(PreviewActivity.this);
        mInputPswDialog.setCallback(new InputPswDialog.Callback() {
            @Override
            public void onSure(String psw) {
                // The entry is compared with a fixed code. A match sets the app-wide
                // Config.isAllowUserSee flag, so showInputPswDialog stops asking for the rest of
                // the process, and playback resumes.
                if ("0000".equals(psw)) {
                    Config.isAllowUserSee = true;
                    mInputPswDialog.dismiss();
                    playStart();
                } else {
                    Toast.makeText(PreviewActivity.this, R.string.input_psw_error, Toast.LENGTH_LONG).show();
                }
            }

            // Closing the password dialog leaves the preview.
            @Override
            public void onClose() {
                Intent intent = new Intent(PreviewActivity.this, MainActivity.class);
                finish();
            }
        });
    }

    /**
     * Gates the preview on SG09p and SG09c while Config.isAllowUserSee is false. The first call
     * starts a timer; after time seconds (5000 ms with the default 5) it stops playback and shows
     * the password dialog. Later calls, such as the next onResume, stop playback and show the
     * dialog at once. Other device types, or a code already accepted, return without acting.
     */
    private void showInputPswDialog() {
        int deviceType = (int) SPUtils.get(this, "device_type", Type.DeviceType.UNKNOW.getVal());
        if (deviceType == Type.DeviceType.SG09p.getVal() || deviceType == Type.DeviceType.SG09c.getVal()) {
            if (!Config.isAllowUserSee) {
                if (!isShowTimeLimit) {
                    // Cancels any earlier timer so that only one dialog is pending.
                    if (mLimitTimer != null) {
                        mLimitTimer.cancel();
                    }
                    isShowTimeLimit = true;
                    mLimitTimer = new Timer();
                    mLimitTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer callbacks run on a background thread, but the dialog and the
                            // player must be touched on the UI thread. The isDestroyed check
                            // avoids showing a dialog on a closed activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed() && null != mInputPswDialog && !mInputPswDialog.isShowing()) {
                                        playStop();
                                        mInputPswDialog.show();
                                    }
                                }
                            });
                        }
                    }, time * 1000);
                } else {
                    if (!isDestroyed()) {
                        if (null != mInputPswDialog && !mInputPswDialog.isShowing()) {
                            playStop();
                            mInputPswDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the views and attaches click handlers. It also builds the stop-recording dialog,
     * whose width comes from a dimension resource and whose height wraps its content.
     */
    private void initView() {
        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        mVideoSurface = (SurfaceView) findViewById(R.id.player_surface);
        mVideoSurfaceFrame.setOnClickListener(this);

        progressBarView = (ProgressBar) findViewById(R.id.progressBarView);
        micImage = (ImageView) findViewById(R.id.btn_mic);
        recordImage = (ImageView) findViewById(R.id.btn_record);
        capImage = (ImageView) findViewById(R.id.btn_snapshot);

        rec_img = (ImageView) findViewById(R.id.image_rec);
        rec_img.setVisibility(View.INVISIBLE);

        textView3 = (TextView) findViewById(R.id.textView3);

        iv_camSwitch = (ImageView) findViewById(R.id.camSwitch);

        // The camera switch is visible at startup only for A60FR; on the JXW path getAllSet may
        // change this later.
        if (VLCApplication.getAppContext().getDeviceType() == Type.DeviceType.A60FR) {
            iv_camSwitch.setVisibility(View.VISIBLE);
        } else {
            iv_camSwitch.setVisibility(View.INVISIBLE);
        }

        iv_camSwitch.setOnClickListener(this);
        curdate = (TextView) findViewById(R.id.time_label);
        speed = (TextView) findViewById(R.id.rate_label);

        back = (ImageView) findViewById(R.id.preview_back);
        back.setOnClickListener(this);

        micImage.setOnClickListener(this);
        recordImage.setOnClickListener(this);
        capImage.setOnClickListener(this);
        findViewById(R.id.preview_back).setOnClickListener(this);

        topContrlView = findViewById(R.id.preview_topbar);
        bottomContrlView = findViewById(R.id.preview_bottombar);

        topContrlView.setOnClickListener(this);
        bottomContrlView.setOnClickListener(this);


        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.pause_video_cassette_layout, null, false);
        myClickListener = new MyClickListener();
        view.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);
        view.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);
        mPauseVideoDialog.setContentView(view);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = mPauseVideoDialog.getWindow().getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.pause_video_cassette_w);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPauseVideoDialog.getWindow().setAttributes(lp);


        if (dvrType.equals("jxw")) {
            micImage.setVisibility(View.GONE);
            recordImage.setVisibility(View.GONE);
        } else {
            micImage.setVisibility(View.VISIBLE);
            recordImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the JXW path it switches the camera to movie mode through changeLivingMode and reads all
     * settings, rate-limited by getAllSetOnce. Otherwise it refreshes the record and audio state,
     * and for F5, HS03 and HS03t it sends the "live" protocol message that onStop later stops.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Config.isOtherConnectDvr) {
            changeLivingMode();
            getAllSetOnce();
        } else {
            new GetRecordStatus().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());

            // Here an unset device type defaults to SG09, which matches none of the three types
            // below, so nothing is sent.
            int deviceType = (int) SPUtils.get(PreviewActivity.this, "device_type", Type.DeviceType.SG09.getVal());
            if (deviceType == Type.DeviceType.F5.getVal() || deviceType == Type.DeviceType.HS03.getVal() || deviceType == Type.DeviceType.HS03t.getVal()) {
                DvrBiz.getInstance().setParams("live").sendDvrProtocol();
            }
        }
    }

    View progressBarView;

    /**
     * Shows or hides the spinner; playStart and the player's Buffering and TimeChanged events
     * drive it.
     */
    private void showProgressDialog(boolean isShow) {
        progressBarView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the player on first use and attaches it to the surface. Later calls resume it and
     * reattach the views that playStop detached. Each call adds the layout listener to the frame
     * and starts the clock thread if none is running; playStop removes both again.
     */
    private void playStart() {
        Log.e("android", "-----------------playStart()");
        showProgressDialog(true);
        if (mMediaPlayer == null) {
            // VLCInstance.get() supplies the shared libVLC instance; onDestroy calls
            // VLCInstance.restart after releasing the player.
            mMediaPlayer = new MediaPlayer(VLCInstance.get());
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            if (null != mVideoSurface)
                vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews(this);
            Media media = new Media(VLCInstance.get(), Uri.parse(videoUrl));
            // Requests hardware decoding, and the codec option lists mediacodec and iomx ahead of
            // the rest.
            media.setHWDecoderEnabled(true, false);
            // Caching values are in milliseconds; 300 keeps live delay low but leaves little
            // buffer against network jitter.
            media.addOption(":network-caching=" + 300);
            media.addOption(":network-caching=" + 300);
            media.addOption(":file-caching=" + 300);
            media.addOption(":live-cacheing=" + 300);
            media.addOption(":sout-mux-caching=" + 300);
            media.addOption(":codec=mediacodec,iomx,all");
            mMediaPlayer.setMedia(media);
            // Volume 0 keeps the stream silent in the app; it does not change the camera's own
            // audio setting.
            mMediaPlayer.setVolume(0);
            media.release();
            mMediaPlayer.play();
            // Buffering shows the spinner and TimeChanged, which fires while frames play, hides
            // it; other events are ignored.
            mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        case MediaPlayer.Event.Buffering:
                            showProgressDialog(true);
                            break;
                        case MediaPlayer.Event.TimeChanged:
                            showProgressDialog(false);
                            break;
                    }
                }
            });

        } else {
            if (!mMediaPlayer.isPlaying()) {

                mMediaPlayer.play();
            }
            mMediaPlayer.setVolume(0);
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            // Reattaches the surface that playStop detached; the check skips this when the views
            // are still attached.
            if (null != mVideoSurface && !vlcVout.areViewsAttached()) {
                vlcVout.setVideoView(mVideoSurface);
                vlcVout.attachViews(this);
            }
        }
        if (null == mOnLayoutChangeListener) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bound changes schedule a resize. Removing any pending runnable
                    // first collapses several changes in one pass into a single
                    // updateVideoSurfaces call.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);

        // Keeps one clock thread at a time; playStop ends it and clears the field.
        if (null == timestampthread) {
            timestampthread = new TimeThread();
            timestampthread.start();
        }
    }

    /**
     * Public View handler, usable from a layout onClick attribute, that routes to the camSwitch
     * branch of onClick.
     */
    public void switchCameraClick(View v) {
        switchCamera();
    }

    private void switchCamera() {
        onClick(iv_camSwitch);
    }

    /**
     * Undoes playStart: it removes the layout listener, stops the player, detaches its views and
     * ends the clock thread. The player stays allocated so playStart can resume it; onDestroy
     * releases it.
     */
    private void playStop() {
        if (null != mOnLayoutChangeListener) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
        }
        if (null != timestampthread) {
            // The thread sees the cleared flag only after its current one-second sleep, so one
            // more tick may still be delivered.
            timestampthread.stopTimeThread();
            timestampthread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; the stop and view detach happen in onStop.
        mMediaPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops local playback and tells DvrBiz to stop the "live" protocol that onStart or
        // update() started.
        playStop();
        DvrBiz.getInstance()
                .setParams("live")
                .stopDvrProtocol();
    }

    /**
     * Restarts playback, applies the password gate, then asks the camera for its firmware version.
     * If the stored OTA package for this device type is newer, uploadFile is set and the OTA
     * dialog opens. The upload itself waits for the dialog's update callback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        playStart();
        Log.e("android", "--------------------onResume()");
        if (!mMediaPlayer.isPlaying()) {
            Log.e("android", "--------------------onResume()------1");
        }
        showInputPswDialog();
        ShortTimeTask shortTimeTask = new ShortTimeTask(CameraCommand.getVersion());
        shortTimeTask.setCallback(new TaskCallback() {

            @Override
            public void onPreTask() {
                super.onPreTask();
                try {
                    // Waits 150 ms before the version request, as the other camera requests in
                    // this class also pause before sending.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(HttpResultBean result) {

                // isFinishing keeps the dialog from opening once the activity has begun to close.
                if (!isFinishing()) {

                    if (result != null) {
                        if (result.getCode() == 200) {
                            if (!TextUtils.isEmpty(result.getResult())) {
                                // Takes the value after "FWversion=", with "0.0" as the fallback
                                // passed to the parser.
                                String version = CameraCommand.normalParseResult(result.getResult(), "FWversion=", "0.0");
                                String type;
                                int deviceType = (int) SPUtils.get(PreviewActivity.this, "device_type",
                                        Type.DeviceType.UNKNOW.getVal());
                                // Maps the stored DeviceType to its DvrVersionType key for the OTA
                                // database; an unlisted type gets the empty key.
                                if (deviceType == Type.DeviceType.A60.getVal()) {
                                    type = Type.DvrVersionType.A60.getVal();
                                } else if (deviceType == Type.DeviceType.A60FR.getVal()) {
                                    type = Type.DvrVersionType.A60FR.getVal();
                                } else if (deviceType == Type.DeviceType.SG09.getVal()) {
                                    type = Type.DvrVersionType.SG09.getVal();
                                } else if (deviceType == Type.DeviceType.HIDVR.getVal()) {
                                    type = Type.DvrVersionType.HIDVR.getVal();
                                } else if (deviceType == Type.DeviceType.F6.getVal()) {
                                    type = Type.DvrVersionType.F6.getVal();
                                } else if (deviceType == Type.DeviceType.F5.getVal()) {
                                    type = Type.DvrVersionType.F5.getVal();
                                } else if (deviceType == Type.DeviceType.HIDVR_PRO.getVal()) {
                                    type = Type.DvrVersionType.HIDVR_PRO.getVal();
                                } else if (deviceType == Type.DeviceType.HiDVR_F6.getVal()) {
                                    type = Type.DvrVersionType.HiDVR_F6.getVal();
                                } else if (deviceType == Type.DeviceType.SG09_HLA.getVal()) {
                                    type = Type.DvrVersionType.SG09_HLA.getVal();
                                } else if (deviceType == Type.DeviceType.HZ_X1.getVal()) {
                                    type = Type.DvrVersionType.HZ_X1.getVal();
                                } else if (deviceType == Type.DeviceType.HS01.getVal()) {
                                    type = Type.DvrVersionType.HS01.getVal();
                                } else if (deviceType == Type.DeviceType.HS02.getVal()) {
                                    type = Type.DvrVersionType.HS02.getVal();
                                } else if (deviceType == Type.DeviceType.HS03.getVal()) {
                                    type = Type.DvrVersionType.HS03.getVal();
                                } else if (deviceType == Type.DeviceType.wHIDVR.getVal()) {
                                    type = Type.DvrVersionType.wHIDVR.getVal();
                                } else if (deviceType == Type.DeviceType.wLIPSTICK.getVal()) {
                                    type = Type.DvrVersionType.wLIPSTICK.getVal();
                                } else if (deviceType == Type.DeviceType.wSG09p.getVal()) {
                                    type = Type.DvrVersionType.wSG09p.getVal();
                                } else if (deviceType == Type.DeviceType.SG09p.getVal()) {
                                    type = Type.DvrVersionType.SG09p.getVal();
                                } else if (deviceType == Type.DeviceType.SG09c.getVal()) {
                                    type = Type.DvrVersionType.SG09c.getVal();
                                } else if (deviceType == Type.DeviceType.wF6.getVal()) {
                                    type = Type.DvrVersionType.wF6.getVal();
                                } else if (deviceType == Type.DeviceType.wAIWAYS.getVal()) {
                                    type = Type.DvrVersionType.wAIWAYS.getVal();
                                } else if (deviceType == Type.DeviceType.wINFINITI.getVal()) {
                                    type = Type.DvrVersionType.wINFINITI.getVal();
                                } else if (deviceType == Type.DeviceType.wEMOTION.getVal()) {
                                    type = Type.DvrVersionType.wEMOTION.getVal();
                                } else if (deviceType == Type.DeviceType.HIDVR_PROU.getVal()) {
                                    type = Type.DvrVersionType.HIDVR_PROU.getVal();
                                } else if (deviceType == Type.DeviceType.HIDVR_PROUE.getVal()) {
                                    type = Type.DvrVersionType.HIDVR_PROUE.getVal();
                                } else if (deviceType == Type.DeviceType.HS02t.getVal()) {
                                    type = Type.DvrVersionType.HS02t.getVal();
                                } else if (deviceType == Type.DeviceType.U5a.getVal()) {
                                    type = Type.DvrVersionType.U5a.getVal();
                                } else if (deviceType == Type.DeviceType.SG09a.getVal()) {
                                    type = Type.DvrVersionType.SG09a.getVal();
                                } else if (deviceType == Type.DeviceType.HS03t.getVal()) {
                                    type = Type.DvrVersionType.HS03t.getVal();
                                } else if (deviceType == Type.DeviceType.F6a.getVal()) {
                                    type = Type.DvrVersionType.F6a.getVal();
                                } else if (deviceType == Type.DeviceType.HIDVRa.getVal()) {
                                    type = Type.DvrVersionType.HIDVRa.getVal();
                                } else if (deviceType == Type.DeviceType.U5e.getVal()) {
                                    type = Type.DvrVersionType.U5e.getVal();
                                } else if (deviceType == Type.DeviceType.SG09e.getVal()) {
                                    type = Type.DvrVersionType.SG09e.getVal();
                                } else if (deviceType == Type.DeviceType.HS02e.getVal()) {
                                    type = Type.DvrVersionType.HS02e.getVal();
                                } else if (deviceType == Type.DeviceType.HS02te.getVal()) {
                                    type = Type.DvrVersionType.HS02te.getVal();
                                } else if (deviceType == Type.DeviceType.SG09ch.getVal()) {
                                    type = Type.DvrVersionType.SG09ch.getVal();
                                } else {
                                    type = "";
                                }
                                if (!TextUtils.isEmpty(version)) {
                                    // Opening the dialog needs both a stored package for this key
                                    // and a newer version, as judged by TextUtil.isNewVersion with
                                    // the device type. The isShowing check keeps repeated resumes
                                    // from opening it twice.
                                    OTAVersionBean bean = OTAVersionDB.getInstance().getEntityByType(type);
                                    if (bean != null) {
                                        if (TextUtil.isNewVersion(version, bean.getVersionNo(), deviceType)) {//有新版本
                                            uploadFile = new File(bean.getLcoalPath());
                                            if (!mOTAProgressDialog.isShowing()) {
                                                mOTAProgressDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }


    /**
     * Releases the player and resets the shared VLC instance. It also closes any open dialogs,
     * stops observing uploads and unbinds AppService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != hs03Timer) {
            hs03Timer.cancel();
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        VLCInstance.restart();
        if (null != mPauseVideoDialog && mPauseVideoDialog.isShowing()) {
            mPauseVideoDialog.dismiss();
        }
        UploadObservable.getInstance().deleteObserver(PreviewActivity.this);
        if (null != mConn) {
            unbindService(mConn);
        }
        if (null != mOTAProgressDialog && mOTAProgressDialog.isShowing()) {
            mOTAProgressDialog.dismiss();
        }
        if (null != mInputPswDialog && mInputPswDialog.isShowing()) {
            mInputPswDialog.dismiss();
        }
        // mMediaPlayer is already null here, so playStop only removes the layout listener and ends
        // the clock thread.
        playStop();
    }

    /**
     * Dispatches the on-screen buttons. Each action has a JXW branch, taken when
     * Config.isOtherConnectDvr is true, that sends a numbered command, and a CameraCommand branch
     * that runs an AsyncTask.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camSwitch:
                //进行切换摄像头的处理
                if (Config.isOtherConnectDvr) {
                    ShortTimeTask shortTimeTask = null;
                    // On this path the selected state marks the front camera, matching
                    // setCameraType; the selection flips only after an HTTP 200 reply.
                    if (iv_camSwitch.isSelected()) {//当前是前置，需要切换到后置
                        shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3028, Type.DUALCAM_SETTING.DUALCAM_BEHIND.getVal()));
                        shortTimeTask.setCallback(new TaskCallback() {
                            @Override
                            public void onResult(HttpResultBean result) {
                                if (!isFinishing() && result != null && result.getCode() == 200) {
                                    iv_camSwitch.setSelected(false);
                                }
                            }
                        });
                    } else {//当前是后置，需要切换到前置
                        shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3028, Type.DUALCAM_SETTING.DUALCAM_FRONT.getVal()));
                        shortTimeTask.setCallback(new TaskCallback() {
                            @Override
                            public void onResult(HttpResultBean result) {
                                if (!isFinishing() && result != null && result.getCode() == 200) {
                                    iv_camSwitch.setSelected(true);
                                }
                            }
                        });
                    }
                    shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
                } else {
                    // On this path the selected state marks the rear camera, as set by MyAsyncTask
                    // after it reads the active camera, so each tap requests the other camera.
                    if (iv_camSwitch.isSelected()) {
                        new MyAsyncTask(TASK_SET_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), "front");
                    } else {
                        new MyAsyncTask(TASK_SET_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), "rear");
                    }
                }
                break;
            case R.id.btn_mic:
                if (Config.isOtherConnectDvr) {
                    // micImage is selected when audio is off, so the requested value is 1 to turn
                    // audio on and 0 to turn it off. It is stored before sending so the reply
                    // handler can set the icon.
                    current_cmd = 2007;
                    mUserSetKeyStatusMap.put(current_cmd, micImage.isSelected() ? 1 : 0);
                    setDvrVideoSoundItem(mUserSetKeyStatusMap.get(current_cmd));
                } else {
                    new CameraVoiceMode().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
                break;
            case R.id.btn_record:
                // Stopping a recording goes through the confirmation dialog; starting one does
                // not.
                if (recordImage.isSelected()) {
                    mPauseVideoDialog.show();
                } else {
                    if (Config.isOtherConnectDvr) {
                        current_cmd = 2001;
                        // recordImage is not selected on this branch, so the stored and sent value
                        // is 1.
                        mUserSetKeyStatusMap.put(current_cmd, recordImage.isSelected() ? 0 : 1);
                        int status = recordImage.isSelected() ? 0 : 1;
                        setDvrRecord(status);
                    } else {
                        new CameraRecord().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    }
                }

                break;
            case R.id.btn_snapshot:
                if (Config.isOtherConnectDvr) {
                    // On the JXW path a snapshot needs a mode switch first: changePhotoMode, then
                    // startCaptrue, then changeLivingModeWithoutLiving back to movie mode and
                    // playback.
                    changePhotoMode();
                } else {
                    new CameraSnapShot().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }

                break;
            case R.id.player_surface_frame:
                // Both bars follow the top bar's state, so they show or hide together.
                boolean b = topContrlView.getVisibility() != View.GONE;
                topContrlView.setVisibility(b ? View.GONE : View.VISIBLE);
                bottomContrlView.setVisibility(b ? View.GONE : View.VISIBLE);
                break;
            case R.id.preview_back:
                finish();
                break;
        }
    }

    /**
     * libVLC calls this when the decoded geometry changes; the values are stored and the surface
     * sizes recomputed at once.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width,
                                 int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    /**
     * Sizes the surface and its frame to fit the window. With no known video size, the views fill
     * the window and changeMediaPlayerLayout sets libVLC's own scaling. Otherwise it computes the
     * display size for CURRENT_SIZE, sets the frame to that size, and makes the surface larger
     * where the buffer has rows or columns beyond the visible area.
     */
    private void updateVideoSurfaces() {

        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            // A zero product means the window has no width or no height yet, so nothing is resized
            // this time.
            Log.e(TAG, "Invalid surface size");
            return;
        }

        if (mMediaPlayer == null)
            return;

        // Tells libVLC the window size so its own scaling uses the same area.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            mMediaPlayer.setAspectRatio(sw + ":" + sh);
            mMediaPlayer.setScale(0);
            return;
        }

        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using MediaPlayer API */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }
        {
            double dw = sw, dh = sh;
            final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Window sizes can disagree with the reported orientation; when they do, width and
            // height are swapped. Example: in portrait, sw 1920 and sh 1080 give dw 1080 and dh
            // 1920.
            if (sw > sh && isPortrait || sw < sh && !isPortrait) {
                dw = sh;
                dh = sw;
            }

            // compute the aspect ratio
            double ar, vw;
            // vw is the visible width corrected by the sample aspect ratio. Example: 720x576
            // visible with SAR 16:15 gives vw 768 and ar 768 / 576 = 1.333.
            if (mVideoSarDen == mVideoSarNum) {
                /* No indication about the density, assuming 1:1 */
                vw = mVideoVisibleWidth;
                ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
            } else {
                /* Use the specified aspect ratio */
                vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
                ar = (double) vw / mVideoVisibleHeight;
            }

            // compute the display aspect ratio
            double dar = dw / dh;

            // Best-fit example: a 2340x1080 window gives dar 2.167, and a 1280x720 square-pixel
            // video gives ar 1.778. dar is not below ar, so dw becomes 1080 x 1.778 = 1920 and dh
            // stays 1080.
            switch (CURRENT_SIZE) {
                case SURFACE_BEST_FIT:
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                case SURFACE_FIT_SCREEN:
                    // Fit-screen compares the other way and grows the side that best fit would
                    // shrink. With the same numbers, dh becomes 2340 / 1.778 = 1316, so the video
                    // covers the window and overflows vertically.
                    if (dar >= ar)
                        dh = dw / ar; /* horizontal */
                    else
                        dw = dh * ar; /* vertical */
                    break;
                case SURFACE_FILL:
                    break;
                case SURFACE_16_9:
                    ar = 16.0 / 9.0;
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                case SURFACE_4_3:
                    ar = 4.0 / 3.0;
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                case SURFACE_ORIGINAL:
                    dh = mVideoVisibleHeight;
                    dw = vw;
                    break;
            }

            // set display size
            lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
            lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
            mVideoSurface.setLayoutParams(lp);

            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = (int) Math.floor(dw);
            lp.height = (int) Math.floor(dh);
            mVideoSurfaceFrame.setLayoutParams(lp);

            mVideoSurface.invalidate();
        }
    }

    /**
     * Used when the video size is unknown: instead of resizing views it sets libVLC's scale and
     * aspect ratio for CURRENT_SIZE. Scale 0 lets libVLC fit the video itself, and a null aspect
     * ratio keeps the source ratio.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                // Without a current video track there is nothing to measure, so fit-screen and
                // fill leave the player as it is.
                if (vtrack == null)
                    return;
                // Tracks with these orientations are rotated a quarter turn, so their width and
                // height swap on screen.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    float scale;
                    // Example: a 1280x720 track on a 1080x1920 display gives ar 1.778 and dar
                    // 0.5625. dar is smaller, so scale = 1920 / 720 = 2.67; the height fills the
                    // display and the sides are cropped.
                    if (dar >= ar)
                        scale = (float) displayW / videoW; /* horizontal */
                    else
                        scale = (float) displayH / videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    // Fill forces the display's own ratio, swapped for rotated tracks, so the
                    // picture stretches to the window.
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;

            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    private TextView textView3;

    /**
     * UploadObservable calls this with the upload status. On success it toasts, restores the
     * "live" protocol and closes the preview. On failure it toasts, closes the OTA dialog and
     * restores "live". While uploading, the dialog shows UploadObservable's percent.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg0 != null && arg0 instanceof UploadObservable) {
            if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.SUCCESS.getVal()) {
                Toast.makeText(PreviewActivity.this, R.string.upload_firmware_finish, Toast.LENGTH_LONG).show();

                DvrBiz.getInstance()
                        .setParams("live")
                        .sendDvrProtocol();
                finish();
            } else if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.FAILED.getVal()) {
                Toast.makeText(PreviewActivity.this, R.string.upload_firmware_failed, Toast.LENGTH_LONG).show();
                if (null != mOTAProgressDialog && mOTAProgressDialog.isShowing()) {
                    mOTAProgressDialog.dismiss();
                }
                DvrBiz.getInstance()
                        .setParams("live")
                        .sendDvrProtocol();
            } else if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.DOING.getVal()) {
                if (null != mOTAProgressDialog) {
                    mOTAProgressDialog.setProgress(UploadObservable.getInstance().getPercent());
                }
            }
        }
    }


    /**
     * Reads or changes the active camera through CameraCommand. Tag picks the request; for a
     * switch, the first execute argument must be "front" or "rear". Any other tag or argument
     * sends nothing and returns null.
     */
    class MyAsyncTask extends AsyncTask<String, Void, String> {

        public String Tag = null;

        public MyAsyncTask(String tag) {
            Tag = tag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            URL url = null;
            if (TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)) {
                url = CameraCommand.commandCameraGetcamidUrl();
            } else if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)) {
                if (params != null && "front".equalsIgnoreCase(params[0])) {
                    url = CameraCommand.commandCameraSwitchtoFrontUrl();
                } else if (params != null && "rear".equalsIgnoreCase(params[0])) {
                    url = CameraCommand.commandCameraSwitchtoRearUrl();
                }
            }
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("devtag", "result=" + result);
            if (!TextUtils.isEmpty(result)) {
                if (TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)) {
                    // Takes the text after PROPERTY_CAMERASRC= up to the next line separator. A
                    // value equal to COMMAND_CAMERAREAR selects iv_camSwitch; the front value, any
                    // other value, or a missing key clears it.
                    String[] results = result.split(CameraCommand.PROPERTY_CAMERASRC + "=");
                    Log.e("devtag", "length=" + results.length);
                    if (results.length >= 2) {
                        String[] strs = results[1].split(System.getProperty("line.separator"));
                        if (strs.length > 0) {
                            if (CameraCommand.COMMAND_CAMERAFRONT.equalsIgnoreCase(strs[0])) {
                                iv_camSwitch.setSelected(false);
                            } else if (CameraCommand.COMMAND_CAMERAREAR.equalsIgnoreCase(strs[0])) {
                                iv_camSwitch.setSelected(true);
                            } else {
                                iv_camSwitch.setSelected(false);
                            }
                        } else {
                            iv_camSwitch.setSelected(false);
                        }
                    } else {
                        iv_camSwitch.setSelected(false);
                    }
                } else if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)) {
                    // A reply containing the substring "709" counts as failure. Otherwise the
                    // switch is reported and the active camera is read again to refresh the
                    // button.
                    if (!result.contains("709")) {
                        Toast.makeText(PreviewActivity.this.getApplicationContext(), getResources().getString(R.string.change_camera_success), Toast.LENGTH_LONG).show();
                        new MyAsyncTask(TASK_CURRENT_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    } else {
                        Toast.makeText(PreviewActivity.this.getApplicationContext(), getResources().getString(R.string.change_camera_failed), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // An empty reply is reported only for a switch; a failed camera query stays
                // silent.
                if (!TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)) {
                    if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)) {
                        Toast.makeText(PreviewActivity.this.getApplicationContext(), getResources().getString(R.string.change_camera_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread once per TimeThread tick. It shows the camera clock as the camera
     * time plus the uptime elapsed since it was read, blinks rec_img while recording, and
     * refreshes the speed label. Example: a reading of 12:00:00 taken at uptime 10000 ms shows
     * 12:00:03 at uptime 13500 ms, because HH:mm:ss drops the 500 ms.
     */
    private Handler mTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            long deltime = SystemClock.uptimeMillis() - mCameraUptimeMills;
            Date adjustDate = new Date(mCameraTime.getTime() + deltime);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String date = formatter.format(adjustDate);
            curdate.setText(date);
            if (mRecordStatus.equals("Recording")) {
                if (rec_img.getVisibility() == View.VISIBLE) {
                    rec_img.setVisibility(View.INVISIBLE);
                } else {
                    rec_img.setVisibility(View.VISIBLE);
                }
            } else {
                rec_img.setVisibility(View.INVISIBLE);
            }
            showNetSpeed();

            super.handleMessage(msg);
        }

    };

    /**
     * Last total from getTotalRxBytes. 0 means there is no earlier sample, so the first call only
     * records the total.
     */
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;

    /**
     * Shows the KB received since the previous call. mTimeHandler calls it about once a second, so
     * the difference reads as KB per second. Example: totals of 5120 and then 5632 show "512KB/S".
     */
    private void showNetSpeed() {

        long nowTotalRxBytes = getTotalRxBytes();

        long speed = (nowTotalRxBytes - lastTotalRxBytes);

        if (lastTotalRxBytes != 0) {
            this.speed.setText(speed + "KB/S");
        }
        lastTotalRxBytes = nowTotalRxBytes;

    }

    /**
     * Returns 0 when per-app traffic statistics are unsupported. Otherwise it returns the
     * device-wide received byte count in whole KB, truncated by integer division.
     */
    private long getTotalRxBytes() {

        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);

    }

    /**
     * Background loop that wakes every second and posts one message to mTimeHandler. It skips
     * ticks until GetTimeStamp has set mCameraTime, and runs until stopTimeThread clears mPlaying.
     */
    private class TimeThread extends Thread {

        boolean mPlaying = true;

        @Override
        public void run() {
            while (mPlaying) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                if (mCameraTime == null) {
                    continue;
                }
                mTimeHandler.sendMessage(mTimeHandler.obtainMessage());
            }
        }

        public void stopTimeThread() {
            mPlaying = false;
        }
    }

    /**
     * Reads the camera's date and time once at startup and stores it with the current uptime for
     * mTimeHandler.
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {

            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                HashMap<String, String> nodes = DVRHelper.getMenuSettingValues(result);
                if (nodes.size() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // Calendar months are 0-based, hence the -1. If any field is missing or
                        // not a number, parseInt throws before set runs, so the calendar keeps the
                        // phone's current time and the clock shows that.
                        calendar.set(Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.year")),
                                Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1,
                                Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.day")),
                                Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.hour")),
                                Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.minute")),
                                Integer.parseInt(nodes.get("Camera.Preview.MJPEG.TimeStamp.second")));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    mCameraTime = calendar.getTime();
                    // Uptime rather than wall time is stored, so changing the phone clock does not
                    // shift the displayed camera time.
                    mCameraUptimeMills = SystemClock.uptimeMillis();
                } else {
                    // A reply with no recognised settings is treated as a lost connection; a null
                    // reply shows nothing.
                    Toast.makeText(PreviewActivity.this, getResources().getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Asks the camera to take a picture. A null reply, or one containing "709", is reported as a
     * failure.
     */
    private class CameraSnapShot extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandCameraSnapshotUrl();
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.contains("709")) {
                Toast.makeText(PreviewActivity.this, getString(R.string.captrue_image_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PreviewActivity.this, getString(R.string.captrue_image_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the record command after a 200 ms wait. After an accepted reply it re-reads the
     * status, checking for the transition expected from the button state at that moment. After a
     * failure it toasts and re-reads the status without a check.
     */
    private class CameraRecord extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            URL url = CameraCommand.commandCameraRecordUrl();
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null && !result.contains("709")) {
                // The button still shows the old state here, so selected means a stop was
                // requested and GetRecordStatus should find standby.
                if (recordImage.isSelected()) {
                    new GetRecordStatus(start_To_Stop).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                } else {
                    new GetRecordStatus(stop_To_Start).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
            } else {
                if (recordImage.isSelected()) {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_pause_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_start_failed), Toast.LENGTH_SHORT).show();
                }
                new GetRecordStatus().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the record state, audio setting and mode from the camera, and updates the record and
     * mic buttons. When built with stop_To_Start or start_To_Stop, it also toasts whether the
     * expected state was reached; the no-argument form only refreshes.
     */
    private class GetRecordStatus extends AsyncTask<URL, Integer, String> {
        private int type = 0;

        public GetRecordStatus() {
            super();
        }

        public GetRecordStatus(int type) {
            this.type = type;
        }

        @Override
        protected String doInBackground(URL... params) {

            try {
                Thread.sleep(120);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            URL url = CameraCommand.commandCameraStautsUrl();

            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                HashMap<String, String> nodes = DVRHelper.getMenuSettingValues(result);
                if (nodes.size() > 0) {
                    // A missing value leaves mRecordStatus empty, which reads as not recording.
                    String recordStatus = nodes.get("Camera.Preview.MJPEG.status.record");
                    mRecordStatus = recordStatus != null ? recordStatus : "";
                    recordImage.setSelected("Recording".equals(mRecordStatus));

                    // mic_on is true only for the value ON, ignoring case; the mic button is
                    // selected when audio is off.
                    mic_on = "ON".equalsIgnoreCase(nodes.get("Camera.Preview.MJPEG.status.MovieAudio"));
                    micImage.setSelected(!mic_on);

                    if ("NotVideomode".equals(nodes.get("Camera.Preview.MJPEG.status.mode"))) {
                        Toast.makeText(PreviewActivity.this, "Not At Video Mode", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // After a start request, "Recording" toasts success and any other value, the empty
            // string included, toasts failure. A stop needs "standby", compared ignoring case.
            if (stop_To_Start == type) {
                if ("Recording".equalsIgnoreCase(mRecordStatus)) {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_start_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_start_failed), Toast.LENGTH_SHORT).show();
                }
            } else if (start_To_Stop == type) {
                if ("standby".equalsIgnoreCase(mRecordStatus)) {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_pause_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PreviewActivity.this, getString(R.string.video_cassette_pause_failed), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Flips the camera's movie audio: it sends "off" while mic_on is true and "on" otherwise.
     * mic_on and the icon change only after an accepted reply, so a failed request leaves both as
     * they were.
     */
    private class CameraVoiceMode extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = null;
            if (mic_on) {
                url = CameraCommand.commandVoiceModeUrl("off");
            } else {
                url = CameraCommand.commandVoiceModeUrl("on");
            }

            if (url != null) {
                Log.d(TAG, url.toString());
                String result = CameraCommand.sendRequest(url);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.contains("709")) {
                if (mic_on) {
                    mic_on = false;
                    micImage.setSelected(true);
                    Toast.makeText(PreviewActivity.this, getString(R.string.set_mute_success), Toast.LENGTH_SHORT).show();
                } else {
                    mic_on = true;
                    micImage.setSelected(false);
                    Toast.makeText(PreviewActivity.this, getString(R.string.set_sound_success), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mic_on) {
                    Toast.makeText(PreviewActivity.this, getString(R.string.set_mute_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PreviewActivity.this, getString(R.string.set_sound_failed), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Handles the stop-recording dialog. Cancel just closes it; confirm sends the stop through the
     * same protocol split as onClick and then closes it. Both buttons act only while the dialog is
     * showing.
     */
    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_pause_video_cassette_cancel) {
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    mPauseVideoDialog.dismiss();
                }
            } else if (v.getId() == R.id.tv_pause_video_cassette_sure) {
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    if (Config.isOtherConnectDvr) {
                        current_cmd = 2001;
                        // The dialog opens only while recordImage is selected, so the value here
                        // is 0, a stop.
                        mUserSetKeyStatusMap.put(current_cmd, recordImage.isSelected() ? 0 : 1);
                        int status = recordImage.isSelected() ? 0 : 1;
                        setDvrRecord(status);
                    } else {
                        new CameraRecord().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    }
                    mPauseVideoDialog.dismiss();
                }
            }
        }
    }

    /**
     * Leaving needs two back presses within 2000 ms. Example: a press at 10000 ms shows the hint;
     * a second press at 11500 ms finishes, while one at 12500 ms shows the hint again and restarts
     * the window. mExitTime starts at 0, so the first press always shows the hint.
     */
    public void exit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            Intent intent = new Intent(PreviewActivity.this, MainActivity.class);
        }
    }

    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held key are ignored, so a long press counts as one press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends command 3001 with the movie-mode value. On HTTP 200 it hides the clock, speed, record
     * indicator and textView3, which are fed by the CameraCommand path. It then records movie mode
     * in Config.JXW_DVR_MODE and calls openLiving. onTaskDoing stores the parsed reply on the
     * result bean.
     */
    private void changeLivingMode() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001, Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {
                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200) {
                        curdate.setVisibility(View.INVISIBLE);
                        speed.setVisibility(View.INVISIBLE);
                        rec_img.setVisibility(View.INVISIBLE);
                        textView3.setVisibility(View.INVISIBLE);
                        Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                        openLiving();
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends the same mode change as changeLivingMode and is used after a snapshot. On HTTP 200 it
     * only records movie mode and restarts playback, without touching the overlays or sending
     * openLiving's command.
     */
    private void changeLivingModeWithoutLiving() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001, Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {
                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200) {
                        Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                        playStart();
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends command 2015 with value 1 after changeLivingMode succeeds; the reply is not acted on.
     */
    private void openLiving() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2015, 1));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (result != null) {
                    result.getCode();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Switches the JXW camera to photo mode with command 3001. Only an HTTP 200 reply whose parsed
     * JXWCmdEntity has status 0 goes on: it records photo mode, starts the capture and stops local
     * playback. Anything else toasts a mode-change failure.
     */
    private void changePhotoMode() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001, Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PHOTO.getVal()));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200 && result.getObj() != null && result.getObj() instanceof JXWCmdEntity) {
                        JXWCmdEntity jxwCmdEntity = (JXWCmdEntity) result.getObj();
                        if (jxwCmdEntity.getStatus() == 0) {
                            Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PHOTO;
                            startCaptrue();
                            playStop();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.change_mode_failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.change_mode_failed, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends capture command 1001 and toasts the outcome; success needs HTTP 200 and entity status
     * 0. Whatever the outcome, it then calls changeLivingModeWithoutLiving, so the camera returns
     * to movie mode and playback restarts.
     */
    private void startCaptrue() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(1001));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200 && result.getObj() != null && result.getObj() instanceof JXWCmdEntity) {
                        JXWCmdEntity jxwCmdEntity = (JXWCmdEntity) result.getObj();
                        if (jxwCmdEntity.getStatus() == 0) {
                            Toast.makeText(getApplicationContext(), R.string.captrue_image_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
                    }
                    changeLivingModeWithoutLiving();
                }

            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends command 2015 with value 0. On HTTP 200 it replays the user's pending action from
     * current_cmd: code 2007 resends the stored sound value when one exists, and code 2001 sends a
     * record request derived from the button state. Other codes send nothing.
     */
    private void stopJXWDvrLiving() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2015, 0));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200) {
                        if (current_cmd == 2003) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 2002) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 2007) {
                            if (mUserSetKeyStatusMap.containsKey(current_cmd)) {
                                setDvrVideoSoundItem(mUserSetKeyStatusMap.get(current_cmd));
                            }
                        } else if (current_cmd == 2011) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 3038) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 3010) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 3011) {
                            mUserSetKeyStatusMap.containsKey(current_cmd);
                        } else if (current_cmd == 2001) {
                            current_cmd = 2001;
                            int status = recordImage.isSelected() ? 0 : 1;
                            setDvrRecord(status);
                        }
                    }
                }

            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends command 2007 with status. On HTTP 200 with a parsed entity of status 0, it toasts
     * success and sets the mic icon from the value stored under 2007, selected unless that value
     * is 1. Every other reply toasts failure and leaves the icon as it was.
     */
    private void setDvrVideoSoundItem(final int status) {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2007, status));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200) {
                        if (result.getObj() != null && result.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity jxwCmdEntity = (JXWCmdEntity) result.getObj();
                            if (jxwCmdEntity.getStatus() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                if (mUserSetKeyStatusMap.containsKey(2007)) {
                                    if (mUserSetKeyStatusMap.get(2007) == 1) {
                                        micImage.setSelected(false);
                                    } else {
                                        micImage.setSelected(true);
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Drops calls that come within 300 ms of the previous call. lastAllSet is updated on every
     * call, skipped or not, so calls at 1000, 1200 and 1400 ms fetch only once, even though the
     * last is 400 ms after the fetch.
     */
    private void getAllSetOnce() {
        long currTime = new Date().getTime();
        if (currTime - lastAllSet > 300) {
            lastAllSet = currTime;
            getAllSet();
        }
        lastAllSet = currTime;
    }

    /**
     * Fetches the JXW camera's current settings with command 3014 and applies them. It first
     * assumes one camera and hides the switch; an entry for 3028 marks two cameras, shows the
     * switch and sets its state. Entries for 2007 and 2001 set the mic and record icons, and an
     * entry for 2002 stores its status in mSetKeyStatusMap.
     */
    private void getAllSet() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3014));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {
                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200 && result.getObj() != null) {
                        Config.CAMERACOUNT = 1;
                        iv_camSwitch.setVisibility(View.GONE);
                        // The cast relies on JXWDvrSetParse having stored a list of JXWCmdEntity
                        // in onTaskDoing.
                        ArrayList<JXWCmdEntity> lists = (ArrayList<JXWCmdEntity>) result.getObj();
                        if (lists.size() > 0) {
                            for (JXWCmdEntity jxwCmdEntity : lists) {
                                if (jxwCmdEntity.getCmd() == 2003) {
                                    if (jxwCmdEntity.getStatus() == 0) {

                                    } else if (jxwCmdEntity.getStatus() == 1) {

                                    } else if (jxwCmdEntity.getStatus() == 2) {

                                    } else {

                                    }
                                } else if (jxwCmdEntity.getCmd() == 2011) {

                                } else if (jxwCmdEntity.getCmd() == 2002) {
                                    mSetKeyStatusMap.put(2002, jxwCmdEntity.getStatus());
                                    if (mSetParamsMap.containsKey(3030)) {
                                        try {
                                            ArrayList<JXWSetOneEntity> subLists = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                                            for (JXWSetOneEntity one : subLists) {
                                                if (one.getIndex() == mSetKeyStatusMap.get(2002)) {
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {

                                        }

                                    }
                                } else if (jxwCmdEntity.getCmd() == 2007) {
                                    setMovieAudio(jxwCmdEntity.getStatus());
                                } else if (jxwCmdEntity.getCmd() == 3038) {

                                } else if (jxwCmdEntity.getCmd() == 2001) {
                                    setVideoRecord(jxwCmdEntity.getStatus());
                                } else if (jxwCmdEntity.getCmd() == 3028) {
                                    Config.CAMERACOUNT = 2;
                                    iv_camSwitch.setVisibility(View.VISIBLE);
                                    setCameraType(jxwCmdEntity.getStatus());
                                }
                            }
                        }
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }


    /**
     * Device value 0 marks the mic icon as off and 1 as on; other values leave it unchanged.
     */
    private void setMovieAudio(int status) {
        if (status == 0) {

            micImage.setSelected(true);
        } else if (status == 1) {
            micImage.setSelected(false);
        }
    }

    /**
     * 1 shows the record button as recording and 0 as stopped; other values leave it unchanged.
     */
    private void setVideoRecord(int status) {
        if (status == 0) {
            recordImage.setSelected(false);
        } else if (status == 1) {
            recordImage.setSelected(true);
        }
    }

    /**
     * Sends command 2001 with status. On HTTP 200 with a parsed entity, it sets the record button
     * from the value stored under 2001, whether or not the camera accepted it. It then toasts
     * start or stop success according to entity status 0; other replies produce no toast. Callers
     * must store the 2001 key first, because unboxing a missing value throws.
     */
    private void setDvrRecord(final int status) {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2001, status));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean retBean) {
                super.onTaskDoing(result, retBean);
                retBean.setObj(new JXWDvrSetInfoParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {

                if (!isDestroyed()) {
                    if (result != null && result.getCode() == 200 && result.getObj() != null && result.getObj() instanceof JXWCmdEntity) {
                        JXWCmdEntity jxwCmdEntity = (JXWCmdEntity) result.getObj();
                        int iStatus = mUserSetKeyStatusMap.get(2001);
                        setVideoRecord(iStatus);
                        if (1 == iStatus) {
                            if (jxwCmdEntity.getStatus() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.video_cassette_start_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.video_cassette_start_failed, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (jxwCmdEntity.getStatus() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.video_cassette_pause_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.video_cassette_pause_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * FRONT and BOTH select the switch, and BEHIND and BOTH2 clear it; each of these makes it
     * visible. Other values leave the switch as getAllSet left it.
     */
    private void setCameraType(int status) {
        if (Type.DUALCAM_SETTING.DUALCAM_FRONT.getVal() == status) {
            iv_camSwitch.setVisibility(View.VISIBLE);
            iv_camSwitch.setSelected(true);
        } else if (Type.DUALCAM_SETTING.DUALCAM_BEHIND.getVal() == status) {
            iv_camSwitch.setVisibility(View.VISIBLE);
            iv_camSwitch.setSelected(false);
        } else if (Type.DUALCAM_SETTING.DUALCAM_BOTH.getVal() == status) {
            iv_camSwitch.setVisibility(View.VISIBLE);
            iv_camSwitch.setSelected(true);
        } else if (Type.DUALCAM_SETTING.DUALCAM_BOTH2.getVal() == status) {
            iv_camSwitch.setVisibility(View.VISIBLE);
            iv_camSwitch.setSelected(false);
        }
    }
}
