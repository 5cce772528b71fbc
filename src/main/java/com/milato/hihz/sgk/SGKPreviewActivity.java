/*
 * Shows a live RTSP preview from a networked camera device, with buttons to start and stop
 * recording, take a snapshot and switch cameras. Each device command is an HTTP request built by
 * SGKCommand and sent through CameraCommand.sendRequest on a ShortTimeTaskPool thread. Results
 * come back to the main thread through runOnUiThread before any view or shared state is touched.
 * Startup chains requests in a fixed order: time zone, then system time, then media info and
 * recording state. The media info supplies the play URL. A Handler on the main looper plays that
 * URL, sends a heartbeat every 5 s and refreshes the record indicator, clock and receive rate
 * every second. Camera state lives in SGKCommand's static device attribute bean, which this
 * activity reads, patches and replaces.
 */
package com.milato.hihz.sgk;

import android.annotation.SuppressLint;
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
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.sgk.bean.SGKDeviceAttrBean;
import com.milato.hihz.sgk.bean.SGKMediaInfoBean;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.widget.AdvancedIJKVideoPlayer;
import com.milato.hihz.yz.bean.ItemValueBean;
import com.milato.hihz.yz.utils.YZDateUtils;

import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@SuppressLint("SetTextI18n")
public class SGKPreviewActivity extends Activity implements View.OnClickListener, AdvancedIJKVideoPlayer.PlayerListener {

    /**
     * WHAT_TASK_ONE is the error retry and plays only if the player is not already playing.
     * WHAT_TASK_FOUR plays once a URL is known and does not check whether playback is running.
     */
    private static final int WHAT_TASK_ONE = 1;
    private static final int WHAT_TASK_TWO = 2;
    private static final int WHAT_TASK_THREE = 3;
    private static final int WHAT_TASK_FOUR = 4;
    /**
     * DELAY is the wait before the first heartbeat. PERIOD is the interval at which each heartbeat
     * reschedules itself.
     */
    private static final int DELAY = 100;
    private static final int PERIOD = 5000;

    /**
     * Built once in initView and shown only from the record button while recording, to confirm
     * stopping.
     */
    private Dialog mPauseVideoDialog = null;
    /**
     * Stays null until the media info request answers, and is written only on the main thread.
     * Every play path checks it for empty first, so nothing plays before the startup chain
     * finishes.
     */
    private String mediaPlayUrl = null;
    private LayoutInflater mInflater = null;
    private MyClickListener myClickListener = null;

    ImageView recordImage;
    ImageView capImage;
    ImageView micImage;
    View topContrlView;
    View bottomContrlView;

    private TextView curdate;
    private TextView speed;

    ImageView rec_img;

    private AdvancedIJKVideoPlayer adIjk = null;

    /**
     * Starts at 0, so the first back press always shows the exit toast, because the current time
     * minus 0 exceeds 2000.
     */
    private long mExitTime;


    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Only ever incremented, so onError schedules at most MAX_RETRY_COUNT replays for each
     * activity instance.
     */
    private int retryCount = 0;

    private Handler mHandler = null;

    /**
     * These fields are written from pool threads, and each request overwrites the result of the
     * previous one of its kind.
     */
    private String sgkHeartTaskResult = null;
    private String sgkSnapshotTaskResult = null;
    private String yzMediaInFoTaskResult = null;

    String sgkItemSettingTaskResult = null;
    String sgkItemValueTaskResult = null;
    String sgkConnectTaskResult = null;
    String sgkCameraInfoTaskResult = null;

    ImageView iv_camSwitch;
    ImageView back;

    /**
     * Cumulative received kilobytes from the previous one-second tick. A value of 0 means no
     * sample yet, so the first tick shows no rate.
     */
    private long lastTotalRxBytes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ijk_preview);
        // Full screen hides the status bar, and keep-screen-on stops the display sleeping during a
        // long preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
    }


    private void initView() {
        adIjk = (AdvancedIJKVideoPlayer) this.findViewById(R.id.ad_ijk);

        micImage = (ImageView) findViewById(R.id.btn_mic);
        recordImage = (ImageView) findViewById(R.id.btn_record);
        capImage = (ImageView) findViewById(R.id.btn_snapshot);

        rec_img = findViewById(R.id.image_rec);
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

        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.pause_video_cassette_layout, null, false);
        myClickListener = new MyClickListener();
        view.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);
        view.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);
        mPauseVideoDialog.setContentView(view);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = mPauseVideoDialog.getWindow().getAttributes();
        // The width comes from a dimension resource and the height wraps the inflated layout.
        params.width = (int) VLCApplication.getFloatDimension(R.dimen.pause_video_cassette_w);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPauseVideoDialog.getWindow().setAttributes(params);

        micImage.setVisibility(View.GONE);

        // Starts the startup request chain; mSGKDVRTimeZoneTask and mSGKDVRSysTimeTask describe
        // the order it follows.
        mSGKDVRTimeZoneTask();

        // Relies on SGKCommand's device attribute bean and its info being set before this activity
        // starts; a null there throws here. The switch button shows only for two or more cameras.
        iv_camSwitch.setVisibility(SGKCommand.getDeviceAttrBean().getInfo().getCamnum() < 2 ? View.GONE : View.VISIBLE);
        if (SGKCommand.getDeviceAttrBean().getInfo().getCamnum() >= 2) {
            setCurrentCamera();
        }

        // Must run before the two sends below and before setPlayerListener, because onError posts
        // to mHandler.
        initHandler();
        // The heartbeat starts after 100 ms and the UI tick after 1 s, and each then reschedules
        // itself.
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_TWO, DELAY);
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);

        adIjk.setPlayerListener(this);
    }

    private void initHandler() {
        // Binding to the main looper makes handleMessage run on the UI thread, so it can touch
        // views directly.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_TASK_ONE:
                        if (!adIjk.isPlaying() && !TextUtils.isEmpty(mediaPlayUrl)) {
                            adIjk.play(mediaPlayUrl);
                        }
                        break;
                    case WHAT_TASK_TWO:
                        mSGKDVRHeartTask();
                        // Rescheduling inside the case keeps the heartbeat running every 5 s until
                        // onDestroy removes the pending message.
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_TWO, PERIOD);
                        break;
                    case WHAT_TASK_THREE:
                        // While recording, each tick flips the indicator, so it shows for one
                        // second and hides for the next. When not recording it stays hidden.
                        if (SGKCommand.isIsRecording()) {
                            if (rec_img.getVisibility() == View.VISIBLE) {
                                rec_img.setVisibility(View.INVISIBLE);
                            } else {
                                rec_img.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rec_img.setVisibility(View.INVISIBLE);
                        }
                        curdate.setText(DateFormatUtils.getCurrentTimeString("HH:mm:ss"));
                        // Called once per second, so showNetSpeed's difference between calls is a
                        // per-second rate.
                        showNetSpeed();
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);
                        break;
                    case WHAT_TASK_FOUR:
                        if (!StringUtils.isBlank(mediaPlayUrl))
                            adIjk.play(mediaPlayUrl);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the URL is usually still empty because the startup chain has not
        // answered. A resume after onStop released the player restarts playback here.
        if (!TextUtils.isEmpty(mediaPlayUrl)) {
            adIjk.play(mediaPlayUrl);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The player is released on every stop, and onResume plays again from the saved URL.
        adIjk.release();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
            mPauseVideoDialog.dismiss();
        }
        adIjk.release();
        // Removing all four codes stops the self-rescheduling heartbeat and UI tick, and drops any
        // pending play.
        mHandler.removeMessages(WHAT_TASK_ONE);
        mHandler.removeMessages(WHAT_TASK_TWO);
        mHandler.removeMessages(WHAT_TASK_THREE);
        mHandler.removeMessages(WHAT_TASK_FOUR);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_surface:
                // Both bars follow the top bar's current visibility, so they always toggle
                // together.
                int visibility = topContrlView.getVisibility();
                topContrlView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
                bottomContrlView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.preview_back:
                finish();
                break;
            case R.id.btn_record:
                // Stopping needs confirmation through the dialog, while starting sends rec=1 at
                // once.
                if (SGKCommand.isIsRecording()) {
                    if (null != mPauseVideoDialog && !mPauseVideoDialog.isShowing()) {
                        mPauseVideoDialog.show();
                    }
                } else {
                    mSGKDVRItemSettingTask("rec", "1");
                }
                break;
            case R.id.btn_snapshot:
                mSGKDVRSnapshotTask();
                break;
            case R.id.camSwitch:
                changeCurrentCamera();

                break;
        }
    }

    private void mSGKDVRHeartTask() {
        // The response is stored only in sgkHeartTaskResult. A malformed URL rethrows as a
        // RuntimeException on the pool thread.
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getParamsValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkHeartTaskResult = CameraCommand.sendRequest(url);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRSnapshotTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.snapshot());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSnapshotTaskResult = CameraCommand.sendRequest(url);
            // The snapshot outcome is shown only as a toast; sendCommandStateSGKDVR decides
            // success.
            sendCommandStateSGKDVR(sgkSnapshotTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRTimeZoneTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                // The argument 8 is passed to SGKCommand as is. The response is ignored, and only
                // after it returns does this thread queue the system time request, so the two
                // never overlap.
                url = new URL(SGKCommand.setTimeZone(8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            CameraCommand.sendRequest(url);
            mSGKDVRSysTimeTask();
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRSysTimeTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                // The phone's current time is formatted by YZDateUtils and sent to the device.
                url = new URL(SGKCommand.setSysTime(YZDateUtils.convertSysTimeFormat()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            CameraCommand.sendRequest(url);
            // Hops to the UI thread to start the media info and recording state requests. isToast
            // is false, so the startup query shows no toast.
            runOnUiThread(() -> {
                mSGKDVRMediaInFoTask();
                mSGKDVRItemValueTask("rec", false);
            });
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRMediaInFoTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getMediaInFo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzMediaInFoTaskResult = CameraCommand.sendRequest(url);

            if (yzMediaInFoTaskResult != null) {
                mediaInFoSGKDVR(yzMediaInFoTaskResult);
            } else {
                runOnUiThread(() -> {
                    mediaPlayUrl = "rtsp://" + CameraCommand.getCameraIp();
                    // Skipping the post while finishing avoids queuing playback for an activity
                    // that is closing.
                    if (!isFinishing()) {
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_FOUR, 2000);
                    }
                });
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRItemSettingTask(String item, String param) {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.setParamValue(item, param));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkItemSettingTaskResult = CameraCommand.sendRequest(url);
            // Recording changes go to recorderStateResult, and every other item goes to
            // itemSettingCommandResult.
            if (item.equalsIgnoreCase("rec")) {
                recorderStateResult(param, sgkItemSettingTaskResult);
            } else {
                itemSettingCommandResult(item, sgkItemSettingTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRItemValueTask(String item, boolean isToast) {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getParamValue(item));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkItemValueTaskResult = CameraCommand.sendRequest(url);
            // Passes the same item and isToast through, so the handler knows which state to update
            // and whether to report.
            itemValueCommandResult(item, sgkItemValueTaskResult, isToast);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void mSGKDVRConnectTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getDeviceAttr());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkConnectTaskResult = CameraCommand.sendRequest(url);
            connectSGKDVR(sgkConnectTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    public void mediaInFoSGKDVR(String jsonString) {
        runOnUiThread(() -> {
            // Parsed on the UI thread. getInfo().getRtsp() becomes the play URL, and
            // WHAT_TASK_FOUR plays it 2 s later.
            SGKMediaInfoBean bean = GsonUtils.getInstance().getGson().fromJson(jsonString, SGKMediaInfoBean.class);
            if (bean != null) {
                mediaPlayUrl = bean.getInfo().getRtsp();
                if (!isFinishing()) {
                    mHandler.sendEmptyMessageDelayed(WHAT_TASK_FOUR, 2000);
                }
            }
        });
    }

    private void sendCommandStateSGKDVR(String jsonString) {
        runOnUiThread(() -> {
            // Success means the raw response contains the substring "success"; a null response
            // counts as failure.
            Toast.makeText(getApplicationContext(), jsonString != null && jsonString.contains("success") ? R.string.captrue_image_success : R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
        });
    }

    private void itemSettingCommandResult(String item, String jsonString) {
        // A null response is dropped silently. Only switchcam has a follow-up, which re-reads
        // device attributes so connectSGKDVR can confirm the switch.
        if (jsonString != null) {
            runOnUiThread(() -> {
                switch (item) {
                    case "switchcam":
                        mSGKDVRConnectTask();
                        break;
                    default:
                        break;
                }
            });
        }
    }

    private void itemValueCommandResult(String item, String jsonString, boolean isToast) {
        if (jsonString != null) {
            runOnUiThread(() -> {
                ItemValueBean bean = GsonUtils.getInstance().getGson().fromJson(jsonString, ItemValueBean.class);
                if (bean != null) {
                    // Result 0 means the device answered the query. For rec, a value of 1 means
                    // recording, and the record button's selected state mirrors the stored flag.
                    if (bean.getResult() == 0) {
                        switch (item) {
                            case "rec":
                                SGKCommand.setIsRecording(bean.getInfo().getValue() == 1);
                                recordImage.setSelected(SGKCommand.isIsRecording());
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // An unparsable response shows the failure toast regardless of isToast.
                    Toast.makeText(VLCApplication.getAppContext(), getString(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                }
                // With isToast, a parsed reply toasts success for result 0 and failure for any
                // other result.
                if (isToast && bean != null) {
                    Toast.makeText(VLCApplication.getAppContext(), getString(bean.getResult() == 0 ? R.string.command_format_send : R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void recorderStateResult(String param, String jsonString) {
        runOnUiThread(() -> {
            if (jsonString != null) {
                // After an accepted start or stop, the state is queried again with a toast, so the
                // button reflects what the device reports.
                if (jsonString.contains("success")) {
                    mSGKDVRItemValueTask("rec", true);
                } else {
                    Toast.makeText(VLCApplication.getAppContext(), getString(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void connectSGKDVR(String jsonString) {
        runOnUiThread(() -> {
            if (jsonString != null) {
                SGKDeviceAttrBean bean = GsonUtils.getInstance().getGson().fromJson(jsonString, SGKDeviceAttrBean.class);
                if (bean != null) {
                    // Success is judged against the stored bean before it is replaced, so this
                    // comparison must come before setDeviceAttrBean. For example, a stored id of 0
                    // and a new id of 1 gives success, while a new id of 0 gives failure.
                    Toast.makeText(VLCApplication.getAppContext(),
                            getString(bean.getInfo().getCurcamid() != SGKCommand.getDeviceAttrBean().getInfo().getCurcamid() ?
                                    R.string.change_camera_success : R.string.change_camera_failed), Toast.LENGTH_SHORT).show();
                    SGKCommand.setDeviceAttrBean(bean);
                    // Refreshes the switch icon from the newly stored camera id.
                    setCurrentCamera();
                }
            }
        });
    }

    private void mSGKCameraInfoTask() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getCameraInfo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Writes into sgkConnectTaskResult, the same field the device attribute request uses.
            sgkConnectTaskResult = CameraCommand.sendRequest(url);
            cameraInfoSGKDVR(sgkConnectTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }


    public void cameraInfoSGKDVR(String jsonString) {
        runOnUiThread(() -> {
            if (jsonString != null) {
                SGKMediaInfoBean bean = GsonUtils.getInstance().getGson().fromJson(jsonString, SGKMediaInfoBean.class);
                if (bean != null) {
                    // Patches the shared bean in place rather than replacing it, passing 0 for the
                    // camera id and 1 for the camera count to StringUtils.intEmptyPlaceholder.
                    SGKCommand.getDeviceAttrBean().getInfo().setCurcamid(StringUtils.intEmptyPlaceholder(bean.getInfo().getCurcamid(), 0));
                    SGKCommand.getDeviceAttrBean().getInfo().setCamnum(StringUtils.intEmptyPlaceholder(bean.getInfo().getCamnum(), 1));
                    iv_camSwitch.setVisibility(SGKCommand.getDeviceAttrBean().getInfo().getCamnum() < 2 ? View.GONE : View.VISIBLE);
                    if (SGKCommand.getDeviceAttrBean().getInfo().getCamnum() >= 2) {
                        setCurrentCamera();
                    }
                }
            }
        });
    }

    private void changeCurrentCamera() {
        // Acts only when there are exactly two cameras. It toggles between ids: a current id of 0
        // requests 1, and any other id requests 0.
        if (SGKCommand.getDeviceAttrBean().getInfo().getCamnum() == 2) {
            if (StringUtils.intEmptyPlaceholder(SGKCommand.getDeviceAttrBean().getInfo().getCurcamid(), 0) == 0) {
                mSGKDVRItemSettingTask("switchcam", "1");
            } else {
                mSGKDVRItemSettingTask("switchcam", "0");
            }
        }
    }


    private void setCurrentCamera() {
        // Id 0 gets the front icon, id 1 the back icon, and any other id the null icon.
        int cameraName = StringUtils.intEmptyPlaceholder(SGKCommand.getDeviceAttrBean().getInfo().getCurcamid(), 0);
        if (cameraName == 0) {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_front);
        } else if (cameraName == 1) {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_back);
        } else {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_null);
        }
    }

    private void showNetSpeed() {
        long nowTotalRxBytes = getTotalRxBytes();
        // The difference between the cumulative kilobyte counts of two one-second ticks. For
        // example, 10240 then 10500 shows "260KB/S".
        long speeD = (nowTotalRxBytes - lastTotalRxBytes);
        if (lastTotalRxBytes != 0) {
            speed.setText("" + speeD + "KB/S");
        }
        lastTotalRxBytes = nowTotalRxBytes;
    }

    private long getTotalRxBytes() {
        // When per-app stats are unsupported this returns 0. Otherwise it returns the device-wide
        // received bytes divided by 1024, truncated.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }

    /**
     * Required by AdvancedIJKVideoPlayer.PlayerListener; start, completion and buffering need no
     * handling here.
     */
    @Override
    public void onPlayStart(IMediaPlayer mp) {
    }

    @Override
    public void onPlayComplete() {

    }

    @Override
    public void onPlayBuffering(boolean start) {

    }

    @Override
    public void onError(int framework_err, int impl_err) {
        // Each error schedules a replay 5 s later, up to three times, and never while the activity
        // is finishing.
        if (!isFinishing()) {
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                mHandler.sendEmptyMessageDelayed(WHAT_TASK_ONE, 5000);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignoring auto-repeat stops a held key from counting as the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void exit() {
        // A second press within 2000 ms of the toast finishes the activity. For example, a toast
        // at t and a press at t+1500 finishes, but a press at t+2500 shows the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(VLCApplication.getAppContext(), R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Handles the two buttons in the stop-recording dialog.
     */
    class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_pause_video_cassette_cancel) {
                if (null != mPauseVideoDialog && mPauseVideoDialog.isShowing()) {
                    mPauseVideoDialog.dismiss();
                }
            } else if (v.getId() == R.id.tv_pause_video_cassette_sure) {
                // Sends rec=0 only while the dialog is showing, so a stray click after dismissal
                // sends nothing. The result goes through recorderStateResult.
                if (null != mPauseVideoDialog && mPauseVideoDialog.isShowing()) {
                    mSGKDVRItemSettingTask("rec", "0");
                    mPauseVideoDialog.dismiss();
                }
            }
        }
    }
}
