/*
 * Runs a full-screen live-preview screen for a camera device that is controlled over HTTP requests
 * built by YZCommand and sent through CameraCommand on a shared thread pool. On creation it chains
 * time-zone, system-time and enter-recorder requests; a successful recorder reply triggers a
 * media-info request whose RTSP address is handed to the IJK player, plus a query of the recording
 * state. A main-looper Handler drives the repeating work: a heartbeat every 5 s, a 1 s tick for
 * the clock, recording blink and network speed, and delayed play or replay messages. Button taps
 * start or stop recording (stopping asks for confirmation), take a snapshot or switch between two
 * cameras, and each reply is handed back to the UI thread to update YZCommand's shared state, the
 * buttons and toasts.
 */
package com.milato.hihz.yz;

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
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.widget.AdvancedIJKVideoPlayer;
import com.milato.hihz.yz.bean.DeviceAttrBean;
import com.milato.hihz.yz.bean.ItemValueBean;
import com.milato.hihz.yz.utils.YZCommand;
import com.milato.hihz.yz.utils.YZDateUtils;

import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Acts as its own click listener for the bars and buttons and as the player's listener, so play
 * errors come back here to schedule replays.
 */
public class YZPreviewActivity extends Activity implements View.OnClickListener, AdvancedIJKVideoPlayer.PlayerListener {

    private static final int DELAY = 100;
    private static final int PERIOD = 5000;

    /**
     * Message codes for mHandler: ONE replays after a player error, TWO sends the heartbeat, THREE
     * is the 1 s UI tick, FOUR starts playback once a stream address is known.
     */
    private static final int WHAT_TASK_ONE = 1;
    private static final int WHAT_TASK_TWO = 2;
    private static final int WHAT_TASK_THREE = 3;
    private static final int WHAT_TASK_FOUR = 4;

    ImageView recordImage, capImage, micImage, back, rec_img, iv_camSwitch;
    View topContrlView, bottomContrlView;

    /**
     * Stays null until the media-info reply (or its fallback) sets it; onResume and the play
     * messages do nothing while it is empty.
     */
    private String mediaPlayUrl = null;
    //提示对话框
    private Dialog mPauseVideoDialog = null;
    private LayoutInflater mInflater = null;                                 //布局加载事件
    private MyClickListener myClickListener = null;                 //对话框监听事件
    private AdvancedIJKVideoPlayer adIjk = null;
    /**
     * Only ever incremented, so at most MAX_RETRY_COUNT replays are scheduled over one activity
     * instance.
     */
    private int retryCount = 0;             //重启次数
    private static final int MAX_RETRY_COUNT = 3;
    private TextView curdate;
    private Handler mHandler = null;
    //定义上次总的接收流量
    private long lastTotalRxBytes = 0;
    private TextView speed;

    //设备返回值
    private String yzHeartTaskResult = null;
    /**
     * Raw reply strings; each is written on a pool thread by its task, and a null value means the
     * request gave no reply.
     */
    private String yzRecorderTaskResult = null;
    private String yzExitRecorderTaskResult = null;
    private String yzSnapshotTaskResult = null;
    private String yzMediaInFoTaskResult = null;
    String yzItemSettingTaskResult = null;
    String yzItemValueTaskResult = null;
    String yzConnectTaskResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.pause_video_cassette_layout, null, false);
        //创建点击事件
        myClickListener = new MyClickListener();
        view.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);
        view.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);
        mPauseVideoDialog.setContentView(view);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams layoutParams = mPauseVideoDialog.getWindow().getAttributes();
        layoutParams.width = (int) VLCApplication.getFloatDimension(R.dimen.pause_video_cassette_w);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPauseVideoDialog.getWindow().setAttributes(layoutParams);
        micImage.setVisibility(View.GONE);
        // Starts the startup chain: time zone, then system time, then the enter-recorder request,
        // which on success fetches the stream address and recording state.
        mYZDVRTimeZoneTask();
        // The switch button is shown only when the stored device attributes report exactly two
        // cameras, and only then is its icon set from the current camera id.
        iv_camSwitch.setVisibility(YZCommand.getDeviceAttrBean().getInfo().getCamnum() == 2 ? View.VISIBLE : View.GONE);
        if (YZCommand.getDeviceAttrBean().getInfo().getCamnum() == 2) {
            setCurrentCamera();
        }
        // The handler must exist before the first messages are queued: the heartbeat starts after
        // 100 ms and the UI tick after 1 s, and both then repost themselves.
        initHandler();
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_TWO, 100);
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);
        adIjk.setPlayerListener(this);
    }

    private void initHandler() {
        // Bound to the main looper so every case can touch views directly, even when messages are
        // queued from pool threads.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_TASK_ONE:
                        // Replay after an error is skipped if the player is already playing again
                        // or no stream address has arrived yet.
                        if (!adIjk.isPlaying()) {
                            if (!TextUtils.isEmpty(mediaPlayUrl)) {
                                adIjk.play(mediaPlayUrl);
                            }
                        }
                        break;
                    case WHAT_TASK_TWO:
                        mYZDVRHeartTask();
                        // Reposting here keeps the heartbeat running every 5 s until onDestroy
                        // removes pending TWO messages.
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_TWO, 5 * 1000);
                        break;
                    case WHAT_TASK_THREE:
                        // While recording, flipping the dot's visibility each 1 s tick makes it
                        // blink with a 2 s period; otherwise it is kept hidden.
                        if (YZCommand.isIsRecording()) {
                            if (rec_img.getVisibility() == View.VISIBLE) {
                                rec_img.setVisibility(View.INVISIBLE);
                            } else {
                                rec_img.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rec_img.setVisibility(View.INVISIBLE);
                        }
                        curdate.setText(DateFormatUtils.getCurrentTimeString("HH:mm:ss"));
                        // Because this runs once per tick, showNetSpeed's byte difference is
                        // roughly the kilobytes received in the last second.
                        showNetSpeed();
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 1000);
                        break;
                    case WHAT_TASK_FOUR:
                        // Starts the stream 2 s after the address is set by mediaInFoYZDVR or the
                        // fallback in mYZDVRMediaInFoTask.
                        if (!StringUtils.isBlank(mediaPlayUrl)) {
                            adIjk.play(mediaPlayUrl);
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
        // On first start the address is still null, so playback waits for message FOUR; on later
        // resumes it restarts the stream released in onStop.
        if (!TextUtils.isEmpty(mediaPlayUrl)) {
            adIjk.play(mediaPlayUrl);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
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
        // Tells the device to leave recorder mode, balancing the enter-recorder request sent
        // during startup.
        mYZDVRExitRecorderTask();
        // Clearing all four codes stops the self-reposting heartbeat and tick, and any pending
        // play, from running after the activity is gone.
        mHandler.removeMessages(WHAT_TASK_ONE);
        mHandler.removeMessages(WHAT_TASK_TWO);
        mHandler.removeMessages(WHAT_TASK_THREE);
        mHandler.removeMessages(WHAT_TASK_FOUR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_surface:
                // Both bars take the opposite of the top bar's current state, so they always show
                // or hide together.
                int controlVisibility = topContrlView.getVisibility();
                topContrlView.setVisibility(controlVisibility == View.GONE ? View.VISIBLE : View.GONE);
                bottomContrlView.setVisibility(controlVisibility == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.preview_back:
                finish();
                break;
            case R.id.btn_record:
                // Stopping a recording needs confirmation through the dialog, while starting sends
                // rec=1 straight away.
                if (YZCommand.isIsRecording()) {
                    if (mPauseVideoDialog != null && !mPauseVideoDialog.isShowing()) {
                        mPauseVideoDialog.show();
                    }
                } else {
                    mYZDVRItemSettingTask("rec", "1");
                }
                break;
            case R.id.btn_snapshot:
                mYZDVRSnapshotTask();
                break;
            case R.id.camSwitch:
                changeCurrentCamera();
                break;
        }
    }

    /**
     * Handles the confirm dialog: cancel only closes it, confirm sends rec=0 and then closes it.
     */
    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_pause_video_cassette_cancel) {
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    mPauseVideoDialog.dismiss();
                }
            } else if (view.getId() == R.id.tv_pause_video_cassette_sure) {
                // The isShowing check means a confirm tap only acts while the dialog is open, so
                // rec=0 is sent at most once per showing.
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    mYZDVRItemSettingTask("rec", "0");
                    mPauseVideoDialog.dismiss();
                }
            }
        }
    }

    /**
     * 发送heart心跳包指令
     */
    private void mYZDVRHeartTask() {
        // Fire-and-forget: the heartbeat reply is stored but not inspected, and a malformed URL
        // ends the task with a RuntimeException on the pool thread.
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getParamsValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzHeartTaskResult = CameraCommand.sendRequest(httpUrl);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送录像指令
     */
    private void mYZDVRRecorderTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getEnterRecorder());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzRecorderTaskResult = CameraCommand.sendRequest(httpUrl);
            // A null reply (no answer from the device) stops the chain here, so no stream address
            // or recording state is fetched.
            if (yzRecorderTaskResult != null) {
                recorderYZDVR(yzRecorderTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送退出录像指令
     */
    private void mYZDVRExitRecorderTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getExitRecorder());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzExitRecorderTaskResult = CameraCommand.sendRequest(httpUrl);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送照相指令
     */
    private void mYZDVRSnapshotTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.snapshot());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSnapshotTaskResult = CameraCommand.sendRequest(httpUrl);
            // Called even for a null reply, which sendCommandStateYZDVR reports as a failed
            // capture.
            sendCommandStateYZDVR(yzSnapshotTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送时区指令
     */
    private void mYZDVRTimeZoneTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.setTimeZone(8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            CameraCommand.sendRequest(httpUrl);
            // The system-time request is queued only after the time-zone request returns, keeping
            // the two in order.
            mYZDVRSysTimeTask();
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送设置系统时间指令
     */
    private void mYZDVRSysTimeTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.setSysTime(YZDateUtils.convertSysTimeFormat()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            CameraCommand.sendRequest(httpUrl);
            // Hops to the UI thread only to enqueue the recorder task, which itself runs on the
            // pool.
            runOnUiThread(() -> mYZDVRRecorderTask());
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送MediaInFo指令
     */
    private void mYZDVRMediaInFoTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getMediaInFo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzMediaInFoTaskResult = CameraCommand.sendRequest(httpUrl);
            if (yzMediaInFoTaskResult != null) {
                mediaInFoYZDVR(yzMediaInFoTaskResult);
            } else {
                runOnUiThread(() -> {
                    mediaPlayUrl = "rtsp://" + CameraCommand.getCameraIp();
                    // Guards against queueing a play message for an activity that is already
                    // finishing.
                    if (!isFinishing()) {
                        mHandler.sendEmptyMessageDelayed(WHAT_TASK_FOUR, 2000);
                    }
                });

            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送设置指令
     */
    private void mYZDVRItemSettingTask(String name, String value) {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.setParamValue(name, value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzItemSettingTaskResult = CameraCommand.sendRequest(httpUrl);
            // Recording changes get their own result handling, which re-reads the real state; any
            // other setting goes to itemSettingCommandResult.
            if (name.equalsIgnoreCase("rec")) {
                recorderStateResult(value, yzItemSettingTaskResult);
            } else {
                itemSettingCommandResult(name, yzItemSettingTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送获取指令
     */
    private void mYZDVRItemValueTask(String name, boolean showToast) {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getParamValue(name));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzItemValueTaskResult = CameraCommand.sendRequest(httpUrl);
            // The showToast flag decides whether the user sees the command outcome; startup passes
            // false, a record toggle passes true.
            itemValueCommandResult(name, yzItemValueTaskResult, showToast);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * 发送获取设备属性指令
     */
    private void mYZDVRConnectTask() {
        Runnable runnable = () -> {
            URL httpUrl = null;
            try {
                httpUrl = new URL(YZCommand.getDeviceAttr());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzConnectTaskResult = CameraCommand.sendRequest(httpUrl);
            connectYZDVR(yzConnectTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    public void recorderYZDVR(String result) {
        // Runs on the pool thread; "success" anywhere in the reply counts as entering recorder
        // mode, and then the stream address and current recording flag are requested in parallel.
        if (result.contains("success")) {
            mYZDVRMediaInFoTask();
            mYZDVRItemValueTask("rec", false);
        }
    }

    public void mediaInFoYZDVR(String result) {
        runOnUiThread(() -> {
            // The media-info reply is parsed with the same bean type as device attributes, and the
            // stream address is read from its info section.
            DeviceAttrBean yzResponseBIean = GsonUtils.getInstance().getGson().fromJson(result, DeviceAttrBean.class);
            if (yzResponseBIean != null) {
                mediaPlayUrl = yzResponseBIean.getInfo().getRtsp();
                if (!isFinishing()) {
                    mHandler.sendEmptyMessageDelayed(WHAT_TASK_FOUR, 2000);
                }
            }
        });
    }

    private void sendCommandStateYZDVR(String result) {
        runOnUiThread(() -> {
            // A null reply or one without "success" shows the capture-failed text.
            Toast.makeText(getApplicationContext(), result != null && result.contains("success") ? R.string.captrue_image_success : R.string.captrue_image_failed, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A reply of any content counts here; for switchcam it triggers a fresh device-attribute
     * request whose camera id shows whether the switch took effect.
     */
    private void itemSettingCommandResult(String title, String result) {
        if (result != null) {
            runOnUiThread(() -> {
                switch (title) {
                    case "switchcam":
                        mYZDVRConnectTask();
                        break;
                }
            });
        }
    }

    private void itemValueCommandResult(String title, String result, boolean showToast) {
        if (result != null) {
            runOnUiThread(() -> {
                ItemValueBean itemValueBean = GsonUtils.getInstance().getGson().fromJson(result, ItemValueBean.class);
                if (itemValueBean != null) {
                    // A result code of 0 is accepted as success; for "rec", a value of 1 means
                    // recording, which updates the shared flag and the record button's selected
                    // look.
                    if (itemValueBean.getResult() == 0) {
                        switch (title) {
                            case "rec":
                                YZCommand.setIsRecording(itemValueBean.getInfo().getValue() == 1);
                                recordImage.setSelected(YZCommand.isIsRecording());
                                break;
                        }
                    }
                } else {
                    // A reply that parses to null shows one failure toast, and the showToast
                    // branch below is then skipped.
                    Toast.makeText(VLCApplication.getAppContext(), getString(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                }
                if (showToast && itemValueBean != null) {
                    Toast.makeText(VLCApplication.getAppContext(), getString((itemValueBean.getResult() == 0 ? R.string.command_format_send : R.string.command_format_send_failed)), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void recorderStateResult(String name, String result) {
        runOnUiThread(() -> {
            if (result != null) {
                if (result.contains("success")) {
                    // Re-reads the recording state rather than assuming the new value, so the
                    // button and the blinking dot follow what the device reports.
                    mYZDVRItemValueTask("rec", true);
                } else {
                    Toast.makeText(VLCApplication.getAppContext(), getString(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void connectYZDVR(String result) {
        runOnUiThread(() -> {
            if (result != null) {
                DeviceAttrBean deviceAttrBean = GsonUtils.getInstance().getGson().fromJson(result, DeviceAttrBean.class);
                if (deviceAttrBean != null) {
                    // 比较切换前后的前后可用摄像头  判断是否切换成功
                    int curcamidAfter = deviceAttrBean.getInfo().getCurcamid();
                    int curcamidBefore = YZCommand.getDeviceAttrBean().getInfo().getCurcamid();
                    Toast.makeText(VLCApplication.getAppContext(), getString((curcamidAfter != curcamidBefore ?
                            R.string.change_camera_success : R.string.change_camera_failed)), Toast.LENGTH_SHORT).show();
                    // 判断哪边可用
                    YZCommand.setDeviceAttrBean(deviceAttrBean);
                    setCurrentCamera();
                }
            }
        });
    }

    /**
     * 点击切换摄像头
     */
    private void changeCurrentCamera() {
        // Requests the other camera: current id 0 sends "1", any other id sends "0"; nothing is
        // sent unless two cameras are reported.
        if (YZCommand.getDeviceAttrBean().getInfo().getCamnum() == 2) {
            if (YZCommand.getDeviceAttrBean().getInfo().getCurcamid() == 0) {
                mYZDVRItemSettingTask("switchcam", "1");
            } else {
                mYZDVRItemSettingTask("switchcam", "0");
            }
        }
    }

    // 设置当前摄像头
    private void setCurrentCamera() {
        // Ids 0 and 1 get the front and back icons; any other id gets the neutral icon.
        int curcam = YZCommand.getDeviceAttrBean().getInfo().getCurcamid();
        if (curcam == 0) {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_front);
        } else if (curcam == 1) {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_back);
        } else {
            iv_camSwitch.setImageResource(R.mipmap.hz_dvr_bar_icon_switch_null);
        }
    }

    /**
     * 实时显示网速
     */
    private void showNetSpeed() {
        //得到从开机到当前时间点的网络流数据
        long totalRxBytes = getTotalRxBytes();
        //和上次记录的数据相减等于这秒的网速
        long realTimeSpeed = totalRxBytes - lastTotalRxBytes;
        //第一次等于0，不显示，其他正常显示
        if (lastTotalRxBytes != 0) {
            // Example: last reading 10240 KB and this reading 10300 KB shows "60KB/S".
            speed.setText(realTimeSpeed + "KB/S");
        }
        lastTotalRxBytes = totalRxBytes;
    }

    /**
     * 得到总的流量，包括wifi,和数据流，并转换成KB
     */
    private long getTotalRxBytes() {
        // Returns 0 when per-app receive counts are unsupported; otherwise returns the device-wide
        // received bytes divided by 1024, so 2,048,000 bytes becomes 2000.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }

    @Override
    public void onPlayStart(IMediaPlayer player) {

    }

    @Override
    public void onPlayBuffering(boolean start) {

    }

    @Override
    public void onPlayComplete() {

    }

    @Override
    public void onError(int what, int message) {
        if (!isFinishing()) {
            // Each error schedules one replay 5 s later until three have been scheduled; after
            // that errors are ignored.
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                mHandler.sendEmptyMessageDelayed(WHAT_TASK_ONE, 5000);
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores key auto-repeat, so holding back cannot count as the second
        // press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void exit() {
        // Example: presses at t and t+1500 ms finish the activity; presses at t and t+2500 ms only
        // show the toast again and restart the 2 s window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(VLCApplication.getAppContext(), R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
}
