/*
 * Shows a live RTSP stream from a DVR in a full-screen player and sends DVR commands from the
 * on-screen buttons. Each command is a map holding the session token and a message id, wrapped in
 * a ParamsEntity and an EventBusBean tagged TAG_SEND_CMD_DVR, and handed to SocketManager. Replies
 * arrive through two EventBus subscribers, which update the recording state and the shared retry
 * counter. A main-looper Handler runs a one-second tick that refreshes the recording indicator,
 * clock and receive rate, and it also runs delayed replay attempts after player errors. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy, so subscribers only
 * fire while the activity exists.
 */
package com.milato.hihz.socket;

import android.app.Activity;
import android.app.Dialog;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.common.Config;
import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.socket.utils.SocketManager;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.widget.AdvancedIJKVideoPlayer;

import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SocketPreviewActivity extends Activity implements View.OnClickListener, AdvancedIJKVideoPlayer.PlayerListener {
    private static final int WHAT_TASK_ONE = 1;
    private static final int WHAT_TASK_THREE = 3;
    private static final int WHAT_TASK_FOUR = 4;

    /**
     * 播放URL
     */
    private String mediaPlayUrl = null;

    /**
     * One limit shared by playback retries in onError and snapshot retries in DVRTakePhoto, both
     * counted in retryCount.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * 暂停视频的dialog
     */
    private Dialog mPauseVideoDialog = null;
    private LayoutInflater mInflater = null;

    View topContrlView;
    View bottomContrlView;
    /**
     * Time of the last first back press, in milliseconds; exit compares against it to require a
     * second press within 2000 ms.
     */
    private long mExitTime;

    ImageView back;
    ImageView micImage;
    ImageView recordImage;
    ImageView capImage;

    private MyClickListener myClickListener = null;

    private AdvancedIJKVideoPlayer adIjk = null;


    /**
     * A single counter for both kinds of retry, so playback errors and failed snapshots use up the
     * same budget of three; it is reset only by snapshot replies.
     */
    private int retryCount = 0;

    private Handler mHandler = null;
    /**
     * Set only by DVR notifications, not when a record command is sent, so the UI follows what the
     * device reports.
     */
    private boolean isRecording = false;
    ImageView rec_img;
    ImageView iv_camSwitch;
    private TextView curdate;
    private TextView speed;
    /**
     * Previous reading from getTotalRxBytes, in KB; zero means no reading has been taken yet.
     */
    private long lastTotalRxBytes = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be registered before any DVR reply can reach the two subscriber methods below.
        EventBus.getDefault().register(this);
        setContentView(R.layout.ijk_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
    }

    private void initView() {
        adIjk = (AdvancedIJKVideoPlayer) findViewById(R.id.ad_ijk);
        micImage = (ImageView) findViewById(R.id.btn_mic);
        recordImage = (ImageView) findViewById(R.id.btn_record);
        capImage = (ImageView) findViewById(R.id.btn_snapshot);
        rec_img = (ImageView) findViewById(R.id.image_rec);
        rec_img.setVisibility(View.INVISIBLE);
        iv_camSwitch = (ImageView) findViewById(R.id.camSwitch);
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

        //暂停视频
        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        // The confirmation dialog for stopping a recording is built once here and shown on demand
        // from onClick.
        View pauseLayoutView = mInflater.inflate(R.layout.pause_video_cassette_layout, null, false);

        myClickListener = new MyClickListener();
        pauseLayoutView.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);
        pauseLayoutView.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);
        mPauseVideoDialog.setContentView(pauseLayoutView);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wmLayoutParams = mPauseVideoDialog.getWindow().getAttributes();
        wmLayoutParams.width = (int) VLCApplication.getFloatDimension(R.dimen.pause_video_cassette_w);
        wmLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPauseVideoDialog.getWindow().setAttributes(wmLayoutParams);

        micImage.setVisibility(View.GONE);
        // This Handler is bound to the main looper because initView runs on the UI thread, so
        // dvrSetting is sent from the UI thread one second after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dvrSetting();
            }
        }, 1000);

        iv_camSwitch.setVisibility(View.GONE);

        initHandler();
        // Starts the self-repeating one-second tick; each WHAT_TASK_THREE run posts the next one,
        // and onDestroy removes it.
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);
        adIjk.setPlayerListener(this);
        // The URL is set after the listener is attached; playback itself starts in onResume, which
        // runs after onCreate.
        mediaPlayUrl = Config.RTSP_URL;
        recordImage.setVisibility(View.GONE);
    }

    private void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_TASK_ONE:
                        // A retry posted by onError is skipped if playback has already recovered
                        // or no URL is set.
                        if (!adIjk.isPlaying()) {
                            if (!TextUtils.isEmpty(mediaPlayUrl)) {
                                adIjk.playUDPRTSP(mediaPlayUrl);
                            }
                        }
                        break;
                    case WHAT_TASK_THREE:
                        // While recording, each tick flips the indicator between visible and
                        // hidden, so it blinks with a two-second period; otherwise it is kept
                        // hidden.
                        if (isRecording) {
                            if (rec_img.getVisibility() == View.VISIBLE) {
                                rec_img.setVisibility(View.INVISIBLE);
                            } else {
                                rec_img.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rec_img.setVisibility(View.INVISIBLE);
                        }
                        curdate.setText(DateFormatUtils.getCurrentTimeString("HH:mm:ss"));
                        showNetSpeed();
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);
                        break;
                    case WHAT_TASK_FOUR:
                        if (!StringUtils.isBlank(mediaPlayUrl)) {
                            adIjk.playUDPRTSP(mediaPlayUrl);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on every resume because onStop releases the player.
        if (!TextUtils.isEmpty(mediaPlayUrl)) {
            adIjk.playUDPRTSP(mediaPlayUrl);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        adIjk.release();
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mPauseVideoDialog && mPauseVideoDialog.isShowing()) {
            mPauseVideoDialog.dismiss();
        }
        adIjk.release();
        mHandler.removeMessages(WHAT_TASK_ONE);
        mHandler.removeMessages(WHAT_TASK_THREE);
        mHandler.removeMessages(WHAT_TASK_FOUR);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.player_surface) {
            // Top and bottom bars are toggled together; both follow the top bar's current state so
            // they stay in step.
            int visibility = topContrlView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            topContrlView.setVisibility(visibility);
            bottomContrlView.setVisibility(visibility);
        } else if (id == R.id.preview_back) {
            finish();
        } else if (id == R.id.btn_record) {
            // Stopping an active recording needs confirmation through the dialog, while starting
            // one sends the toggle command at once.
            if (isRecording) {
                if (null != mPauseVideoDialog && !mPauseVideoDialog.isShowing()) {
                    mPauseVideoDialog.show();
                }
            } else {
                videoControl();
            }
        } else if (id == R.id.btn_snapshot) {
            takePhoto();
        }
    }

    /**
     * Called once per second by the tick, so the difference between two KB readings serves as KB
     * per second. For example, readings of 5000 then 5120 show "120KB/S". The first call only
     * stores the baseline, because lastTotalRxBytes is still zero.
     */
    private void showNetSpeed() {
        long totalRxBytes = getTotalRxBytes();
        long kbps = totalRxBytes - lastTotalRxBytes;
        if (lastTotalRxBytes != 0) {
            speed.setText(kbps + "KB/S");
        }
        lastTotalRxBytes = totalRxBytes;
    }

    /**
     * total received bytes of the device in KB, 0 if traffic stats are unsupported
     */
    private long getTotalRxBytes() {
        // The check is made on this app's uid counter, but the value returned is the device-wide
        // receive total, converted from bytes to KB by integer division.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);
    }

    @Override
    public void onPlayStart(IMediaPlayer mp) {

    }

    @Override
    public void onPlayComplete() {

    }

    @Override
    public void onPlayBuffering(boolean isBuffering) {

    }

    @Override
    public void onError(int vodPlayerErrorType, int errorCode) {
        if (!isFinishing()) {
            if (retryCount < MAX_RETRY_COUNT) {
                ++retryCount;
                mHandler.sendEmptyMessageDelayed(WHAT_TASK_ONE, 5000);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent paramKeyEvent) {
        // Only the first key-down of a back press counts, so holding the key does not trigger both
        // steps of the exit check.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (paramKeyEvent.getRepeatCount() == 0)) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, paramKeyEvent);
    }

    public void exit() {
        // The first press shows a toast and stores the time, and a second press within 2000 ms
        // closes the activity. For example, presses at 0 ms and 1500 ms finish it, while a press
        // at 2500 ms only shows the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(VLCApplication.getAppContext(), R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_pause_video_cassette_cancel) {
                if (null != mPauseVideoDialog) {
                    if (mPauseVideoDialog.isShowing()) {
                        mPauseVideoDialog.dismiss();
                    }
                }
            } else if (v.getId() == R.id.tv_pause_video_cassette_sure) {
                if (null != mPauseVideoDialog) {
                    // The command is sent only if the dialog is still showing; this is the same
                    // toggle command used to start recording.
                    if (mPauseVideoDialog.isShowing()) {
                        videoControl();
                        mPauseVideoDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Sends message id 0x301 on channel 1; the result comes back through DVRTakePhoto, which may
     * call this method again.
     */
    private void takePhoto() {
        HashMap<String, Object> mParams = new HashMap<>();
        mParams.put("token", Config.DVR_SESSION);
        mParams.put("msg_id", 0x301);
        mParams.put("chan_no", 1);
        ParamsEntity mParamsEntity = new ParamsEntity();
        mParamsEntity.setCmdIdx(0x301);
        mParamsEntity.setEntity(mParams);
        SocketManager.onSpeechEvent(new EventBusBean(mParamsEntity, "TAG_SEND_CMD_DVR"));
    }

    /**
     * One message id, 0x204, is used both to start and to stop recording; the device's
     * start_record or stop_record notification tells which happened.
     */
    private void videoControl() {
        HashMap<String, Object> mParams = new HashMap<>();
        mParams.put("token", Config.DVR_SESSION);
        mParams.put("msg_id", 0x204);
        ParamsEntity mParamsEntity = new ParamsEntity();
        mParamsEntity.setCmdIdx(0x204);
        mParamsEntity.setEntity(mParams);
        SocketManager.onSpeechEvent(new EventBusBean(mParamsEntity, "TAG_SEND_CMD_DVR"));
    }

    private void dvrSetting() {
        HashMap<String, Object> mParams = new HashMap<>();
        mParams.put("token", Config.DVR_SESSION);
        mParams.put("msg_id", 0x03);
        ParamsEntity mParamsEntity = new ParamsEntity();
        mParamsEntity.setCmdIdx(0x03);
        mParamsEntity.setEntity(mParams);
        SocketManager.onSpeechEvent(new EventBusBean(mParamsEntity, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Only the types start_record and stop_record are handled, compared without case; any other
     * type leaves the state unchanged.
     */
    @Subscriber(tag = "TAG_DVR_NOTIFICATION")
    private void DVRNotification(RevEntity revEntity) {
        if ("start_record".equalsIgnoreCase(revEntity.getType())) {
            isRecording = true;
            recordImage.setSelected(true);
        } else if ("stop_record".equalsIgnoreCase(revEntity.getType())) {
            isRecording = false;
            recordImage.setSelected(false);
        }
    }

    @Subscriber(tag = "TAG_DVR_TAKE_PHOTO_NOTIFICATION")
    private void DVRTakePhoto(RevEntity revEntity) {
        if (null != revEntity) {
            // An rval of 0 means success and clears the shared retry counter. Rval 306 shows the
            // failure message at once with no retry. Any other nonzero rval resends the snapshot
            // while retryCount is below three. For example, with the counter at zero, three such
            // failures cause three resends, and a fourth failure resets the counter and shows the
            // failure message.
            if (0 == revEntity.getRval()) {
                retryCount = 0;
                Toast.makeText(getApplicationContext(), R.string.captrue_image_success, Toast.LENGTH_LONG).show();
            } else if (0 != revEntity.getRval()) {
                if (306 == revEntity.getRval()) {
                    Toast.makeText(getApplicationContext(), R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                if (retryCount < MAX_RETRY_COUNT) {
                    ++retryCount;
                    takePhoto();
                }else{
                    retryCount = 0;
                    Toast.makeText(getApplicationContext(), R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
