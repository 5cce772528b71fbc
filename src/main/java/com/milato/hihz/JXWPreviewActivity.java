/*
 * Shows a dashcam's live video in an IJK-based player and lets the user toggle sound, start or
 * stop recording, take a snapshot and switch cameras, all through HTTP commands. On start it sends
 * command 3001 with the movie-mode value. When that succeeds it sends 2015 with 1, while onResume
 * separately opens the stream URL passed in the Intent. getAllSet then reads the device's current
 * settings to set the button icons. Each command is a ShortTimeTask whose callback parses the
 * reply into a JXWCmdEntity and then updates icons and toasts. A second set of AsyncTasks queries
 * a URL-based interface for the camera clock, the record status and the selected camera, and a
 * background TimeThread ticks once a second to redraw the clock, blink the REC icon and show the
 * download rate.
 */
package com.milato.hihz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.biz.JXWDvrSetParse;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.entity.JXWSetOneEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.widget.AdvancedIJKVideoPlayer;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import tw.com.a_i_t.IPCamViewer.CameraUIConfig;

/**
 * Live preview screen; switches the DVR to movie mode before opening the live stream.
 */
public class JXWPreviewActivity extends Activity implements
        View.OnClickListener, AdvancedIJKVideoPlayer.PlayerListener {
    static final String TAG = "VLCPlayerActivity";

    /**
     * Upper bound on player restarts after onError; retryCount only counts up in this class, so
     * one instance schedules at most three delayed restarts over its whole life.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Message code for the delayed replay that onError schedules; onDestroy removes any still
     * pending.
     */
    private static final int WHAT_TASK_ONE = 1;

    /**
     * Camera clock as last read by GetTimeStamp, paired with mCameraUptimeMills, the uptime at
     * which it was read, so each tick can add the elapsed time; TimeThread posts no ticks while
     * this is null. Being static, it is shared by every instance of this screen.
     */
    private static Date mCameraTime;
    
	private static long mCameraUptimeMills;
	/**
	 * Record state text from the status query; "Recording" makes the REC icon blink, and
	 * GetRecordStatus treats "standby" as the paused result.
	 */
	public static String mRecordStatus = "";
	public static String mVoiceStatus = "";
	public static String mRecordmode = "";
	/**
	 * Camera address picked in onCreate; a non-empty P2P address overrides the default camera IP.
	 */
	public static String ip;
	
	/**
	 * Tags that select which request MyAsyncTask sends and how its onPostExecute reads the reply.
	 */
	public final String TASK_CURRENT_CAMERA = "TASK_CURRENT_CAMERA";
	public final String TASK_SET_CAMERA="TASK_SET_CAMERA";
	public final int stop_To_Start = 1;
    public final int start_To_Stop = 2;
    
    private Intent mintent = null;
    /**
     * Option lists keyed by command code; getAllSet looks up key 3030 here as a list of
     * JXWSetOneEntity.
     */
    private HashMap<Integer, Object> mSetParamsMap = null;
    /**
     * Status per command code as reported by getAllSet; only key 2002 is stored.
     */
    private HashMap<Integer, Integer> mSetKeyStatusMap = null;
    /**
     * Value the user last asked for, per command code; command callbacks read it back to set
     * icons, so every sender puts the value before sending.
     */
    private HashMap<Integer, Integer> mUserSetKeyStatusMap = null;
    /**
     * Code of the user's most recent command; stopJXWDvrLiving reads it to decide what to resend,
     * and -1 means none yet.
     */
    private int current_cmd = -1;
    /**
     * Time in ms of the last getAllSetOnce call, used for its 300 ms debounce.
     */
    private long lastAllSet = 0;
    
    private AdvancedIJKVideoPlayer adIjk = null;
    /**
     * Counts onError retries against MAX_RETRY_COUNT.
     */
    private int retryCount = 0;
    private Handler mHandler = null;
    /**
     * Stream address from the Intent extra "url"; when it is null or empty, neither onResume nor a
     * retry starts playback.
     */
    private String mediaPlayUrl = null;
    /**
     * Sound state from the status query: true when MovieAudio reads ON in any letter case.
     */
    private boolean mic_on = true;

    View topContrlView;
    View bottomContrlView;

    ImageView back;
    ImageView micImage;
    ImageView recordImage;
    ImageView capImage;

    private TextView speed;
    private TextView curdate;
    ImageView rec_img;
    private TextView textView3;
    ImageView iv_camSwitch;

    /**
     * Confirmation dialog shown before a running recording is stopped; its two buttons are handled
     * by MyClickListener.
     */
    private Dialog mPauseVideoDialog = null;
    private LayoutInflater mInflater = null;
    private MyClickListener myClickListener = null;
    /**
     * Sets the layout, creates the maps, reads the URL and builds the views, then queries time,
     * record status and current camera once. The three queries run only on a fresh start
     * (savedInstanceState null), so a recreated activity keeps the static clock and record values
     * instead of fetching them again. Their 80, 120 and 150 ms sleeps stagger the requests on the
     * shared pool.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ijk_preview);
      //全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on for the whole preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSetParamsMap = new HashMap<Integer, Object>();
        mSetKeyStatusMap = new HashMap<Integer, Integer>();
        mUserSetKeyStatusMap = new HashMap<Integer, Integer>();

        if (getIntent() != null && getIntent().hasExtra("url")) {
            this.mediaPlayUrl = getIntent().getStringExtra("url");
        }

        initView();

        // Default camera address; the P2P address below replaces it when set, and if ip ends up
        // null the three queries are skipped.
        ip = CameraCommand.getCameraIp();
		if(!TextUtils.isEmpty(CameraUIConfig.getP2pIp())){
			ip = CameraUIConfig.getP2pIp();
		}
        if(ip!=null && savedInstanceState==null){
			new GetTimeStamp().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), new URL[0]);
			new GetRecordStatus().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), new URL[0]);
			new MyAsyncTask(TASK_CURRENT_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
		}
    }

    /**
     * Binds views and listeners, builds the stop-recording dialog, hides the mic and record
     * buttons, creates the retry handler, registers this activity as the player listener and
     * starts the clock thread if none is running.
     */
    private void initView() {
        adIjk = (AdvancedIJKVideoPlayer) super.findViewById(R.id.ad_ijk);

        // bottom view init.
        micImage = super.findViewById(R.id.btn_mic);
        recordImage = super.findViewById(R.id.btn_record);
        capImage = super.findViewById(R.id.btn_snapshot);
        // top view init.
        rec_img = super.findViewById(R.id.image_rec);
        // The REC icon stays hidden until the tick handler sees "Recording".
        rec_img.setVisibility(View.INVISIBLE);

        textView3 = (TextView)this.findViewById(R.id.textView3);
        iv_camSwitch = (ImageView)this.findViewById(R.id.camSwitch);
        iv_camSwitch.setOnClickListener(this);
        
        //show the time which camera report.
        curdate = (TextView) this.findViewById(R.id.time_label);
        speed = (TextView) this.findViewById(R.id.rate_label);

        back = (ImageView) this.findViewById(R.id.preview_back);
        back.setOnClickListener(this);

        micImage.setOnClickListener(this);
        recordImage.setOnClickListener(this);
        capImage.setOnClickListener(this);

        super.findViewById(R.id.preview_back).setOnClickListener(this);

        topContrlView = (View) super.findViewById(R.id.preview_topbar);
        bottomContrlView = (View) super.findViewById(R.id.preview_bottombar);

        topContrlView.setOnClickListener(this);
        bottomContrlView.setOnClickListener(this);
        
        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.pause_video_cassette_layout, null,false);
        myClickListener =  new MyClickListener();
        
        view.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);

        view.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);

        mPauseVideoDialog.setContentView(view);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);

		// The dialog width comes from a dimension resource and the height wraps its content; these
		// attributes are set after setContentView so the dialog window is already set up.
		WindowManager.LayoutParams lp = mPauseVideoDialog.getWindow().getAttributes();
		lp.width = (int) VLCApplication.getFloatDimension(R.dimen.pause_video_cassette_w);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mPauseVideoDialog.getWindow().setAttributes(lp);
        // The mic and record buttons are hidden here; status callbacks still set their selected
        // state.
        micImage.setVisibility(View.GONE);
        recordImage.setVisibility(View.GONE);
        initHandler();

        adIjk.setPlayerListener(this);

        // Guard so a second initView call does not start another clock thread; onDestroy stops the
        // thread and clears this field.
        if (timestampthread == null) {
			timestampthread = new TimeThread();
			timestampthread.start();
		}
    }

    /**
     * Handler on the main looper that carries out the retries scheduled by onError.
     */
    private void initHandler() {
        this.mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Replays only when the player is not already playing and a URL exists, so a retry
                // that arrives after playback has recovered does nothing.
                if (msg.what == WHAT_TASK_ONE) {
                    // 继续播放
                    if (!adIjk.isPlaying()
                            && !TextUtils.isEmpty(mediaPlayUrl)) {
                        adIjk.play(mediaPlayUrl);
                    }
                } else {

                    super.handleMessage(msg);

                }

            }

        };
    }

    /**
     * Runs on every start, including a return from the background: it asks the device for movie
     * mode again and refreshes settings, and the two replies arrive asynchronously in no fixed
     * order.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        changeLivingMode();
        
        getAllSetOnce();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * The player is released on every stop; onResume calls play again with the same URL when the
     * user comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();

        adIjk.release();

    }

    /**
     * Starts playback right away, separately from the mode switch that onStart sent; if playback
     * fails, onError schedules retries.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(mediaPlayUrl)) {
            this.adIjk.play(mediaPlayUrl);
        }

    }

    /**
     * Tears down in an order that keeps late callbacks off dead views: the dialog, the player,
     * pending retries, the clock thread, and finally any ticks already queued.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.mPauseVideoDialog != null && this.mPauseVideoDialog.isShowing()) {
            this.mPauseVideoDialog.dismiss();
        }

        this.adIjk.release();

        // Pending retries are dropped so none calls play on the released player.
        mHandler.removeMessages(WHAT_TASK_ONE);

        if (timestampthread != null) {
            timestampthread.stopTimeThread();
            timestampthread = null;
        }
        // Removes ticks already queued so none writes to views after destroy.
        mTimeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Routes clicks by view id. The mic branch sends the opposite of what the icon shows: a
     * selected icon means sound off, so it sends 1. The record branch asks for confirmation before
     * stopping and starts directly otherwise. The snapshot goes through a mode switch, and the
     * camera switch sends 3028 with the other camera's value.
     */
    @Override
    public void onClick(View view) {
        // Both bars follow the top bar's current visibility: VISIBLE or INVISIBLE becomes GONE,
        // and GONE becomes VISIBLE.
        if (view.getId() == R.id.player_surface) {
            int flag = View.VISIBLE;
            if (topContrlView.getVisibility() != View.GONE) {
                flag = View.GONE;
            }
            topContrlView.setVisibility(flag);
            bottomContrlView.setVisibility(flag);
        } else if (view.getId() == R.id.preview_back) {
            finish();
        } else if (view.getId() == R.id.btn_mic) {
            // mic on,update IHM.

            current_cmd = 2007;
            // Example: with the icon selected (sound off) this stores 1; on success
            // setDvrVideoSoundItem reads the 1 back and clears the selection.
            mUserSetKeyStatusMap.put(2007, micImage.isSelected() ? 1 : 0);
            this.setDvrVideoSoundItem(mUserSetKeyStatusMap.get(2007));
        } else if (view.getId() == R.id.btn_record) {
            // A selected record icon means recording; stopping goes through the dialog, whose
            // confirm button sends 0.
            if ((recordImage.isSelected())) {
            	mPauseVideoDialog.show();
            }else{
            	// In this branch the icon is not selected, so val is always 1, a start request.
            	int val = !recordImage.isSelected() ? 1 : 0;

            	current_cmd = 2001;
            	mUserSetKeyStatusMap.put(2001, val);
            	this.setDvrRecord(val);
            }    
        } else if (view.getId() == R.id.btn_snapshot) {
            changePhotoMode();
        } else if (view.getId() == R.id.camSwitch) {
			ShortTimeTask task;
				// The icon flips only after a 200 reply, so a failed request leaves the shown
				// camera unchanged. A selected icon sends the behind value and clears on success;
				// an unselected icon sends the front value and selects on success.
				if (iv_camSwitch.isSelected()) {
					task = new ShortTimeTask(
							JXWCommand.setCommandParams(3028,
									Type.DUALCAM_SETTING.DUALCAM_BEHIND.getVal()));
					task.setCallback(new TaskCallback() {
								@Override
								public void onResult(HttpResultBean result) {
									if (!JXWPreviewActivity.this.isFinishing() && result != null
											&& result.getCode() == 200) {
										iv_camSwitch.setSelected(false);
										
									}

								}
							});
				}else{
					task = new ShortTimeTask(
							JXWCommand.setCommandParams(3028,
									Type.DUALCAM_SETTING.DUALCAM_FRONT.getVal()));
					task.setCallback(new TaskCallback() {
								@Override
								public void onResult(HttpResultBean result) {
									if (!JXWPreviewActivity.this.isFinishing() && result != null
											&& result.getCode() == 200) {
										iv_camSwitch.setSelected(true);
										
									}

								}
							});
				}
				// Both branches run on the same JXW pool as the other device commands.
				task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
        }
    }

    @Override
    public void onPlayBuffering(boolean isBuffering) {

    }

    @Override
    public void onPlayStart(IMediaPlayer mediaPlayer) {

    }

    @Override
    public void onPlayComplete() {

    }

    /**
     * Schedules a replay 5 seconds later for each of the first three errors and ignores later
     * ones. Example: errors one to three each queue a replay; at the fourth, retryCount is already
     * 3 and nothing is queued.
     */
    @Override
    public void onError(int what, int extra) {
        if (this.isFinishing()) {
            return;
        }
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            mHandler.sendEmptyMessageDelayed(WHAT_TASK_ONE,
                    (long) (5 * 1000));
        }
    }


    /**
     * Computes the download rate from the KB totals sampled on each one-second tick. The first
     * sample only sets the baseline, because lastTotalRxBytes starts at 0. Example: 5120 KB and
     * then 5376 KB shows "256KB/S".
     */
    private void showNetSpeed() {

        long nowTotalRxBytes = getTotalRxBytes();

        // sampled once per second, so the delta in KB is the rate in KB/s
        long speed_n = (nowTotalRxBytes - lastTotalRxBytes);

        if (lastTotalRxBytes != 0){
            this.speed.setText((speed_n) + "KB/S");
        }
        lastTotalRxBytes = nowTotalRxBytes;

    }

    /**
     * Returns 0 when per-app traffic stats are unsupported, otherwise the device-wide received
     * bytes since boot divided by 1024, so the rate covers all traffic and not just this app.
     * Integer division truncates, so 2047 bytes gives 1 KB. If this returns 0 every time,
     * lastTotalRxBytes stays 0 and no rate is ever shown.
     */
    private long getTotalRxBytes() {
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }

    /**
     * Only the first back event of a held key goes to exit(); repeat events fall through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private long mExitTime;

    /**
     * Double-press exit. A press more than 2000 ms after the last one toasts and records the time;
     * a press within 2000 ms finishes the activity. mExitTime starts at 0, so the first press
     * always toasts. Example: presses at 10,000 and 11,500 ms, and the second finishes.
     */
    public void exit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(VLCApplication.getAppContext(),
                    R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();

        } else {
            finish();
            Intent intent = new Intent(VLCApplication.getAppContext(),
                    MainActivity.class);
        }
    }

    /*-************************ http command start ************************-*/

    /**
     * must change to video mode when preview. MODE CHANGED
     * 
     */
    private void changeLivingMode() {
        // Sends 3001 with the movie-mode value. Only a 200 reply hides the overlay labels, records
        // movie mode in Config.JXW_DVR_MODE and sends 2015 with 1 through openLiving, so a failed
        // switch never sends 2015. The tick handler may show rec_img again afterwards.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        3001,
                        Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        // Parses the raw reply into an entity on the bean; onResult here checks
                        // only the HTTP code.
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        // Ignores replies that arrive after destroy so that views of a dead
                        // activity are not touched.
                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)) {

                            curdate.setVisibility(View.INVISIBLE);
                            speed.setVisibility(View.INVISIBLE);
                            rec_img.setVisibility(View.INVISIBLE);
                            textView3.setVisibility(View.INVISIBLE);
                            Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                            // callback for living after change dvr type.
                            JXWPreviewActivity.this.openLiving();
                        } 
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends the same mode request as changeLivingMode, but on success it only records the mode and
     * plays the stored URL, without sending 2015; startCaptrue calls it to bring the preview back
     * after a snapshot.
     */
    private void changeLivingModeWithoutLiving() {
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        3001,
                        Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)) {
                            // Restarts the stream that changePhotoMode stopped.
                            Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE; 
                            JXWPreviewActivity.this.adIjk.play(JXWPreviewActivity.this.mediaPlayUrl);
                        }
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * living after dvr type changed.
     * 
     */
    private void openLiving() {
        // Sends 2015 with 1 after a successful movie-mode switch; its reply is parsed but changes
        // nothing here.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        2015, 1));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {
                        if (bean != null && bean.getCode() == 200) {

                        }
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 需要切换到 WIFI_APP_MODE_PHOTO 模式才能拍照
     */
    private void changePhotoMode() {
        // First snapshot step: sends 3001 with the photo-mode value. Success needs HTTP 200 and a
        // parsed JXWCmdEntity with status 0; the mode is then recorded, the capture command is
        // sent and the player stops. Any other reply toasts change_mode_failed and leaves the mode
        // and the player as they were.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        3001,
                        Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PHOTO.getVal()));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)
                                && (bean.getObj() != null)
                                && (bean.getObj() instanceof JXWCmdEntity)) {
                            // status= 00H is success.
                            if (((JXWCmdEntity) bean.getObj()).getStatus() == 0) {
                                Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PHOTO;
                                // The capture request goes out before the player stops; its
                                // callback later switches back to movie mode and replays the
                                // stream.
                                startCaptrue();
                                JXWPreviewActivity.this.adIjk.stop();
                            } else {
                                Toast.makeText(
                                        JXWPreviewActivity.this
                                                .getApplicationContext(),
                                        R.string.change_mode_failed,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(JXWPreviewActivity.this
                                    .getApplicationContext(),
                                    R.string.change_mode_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * must change mode befor this operate.
     */
    private void startCaptrue() {
        // Sends 1001 with no value and expects the camera to be in photo mode already. The reply
        // toasts capture success only for HTTP 200, a JXWCmdEntity and status 0, and capture
        // failure otherwise.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(1001));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)
                                && (null != bean.getObj())
                                && (bean.getObj() instanceof JXWCmdEntity)) {
                            // status= 00H is success.
                            if ((int) ((JXWCmdEntity) bean.getObj()).getStatus() == 0) {
                                Toast.makeText(
                                        JXWPreviewActivity.this
                                                .getApplicationContext(),
                                        R.string.captrue_image_success,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        JXWPreviewActivity.this
                                                .getApplicationContext(),
                                        R.string.captrue_image_failed,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(JXWPreviewActivity.this
                                    .getApplicationContext(),
                                    R.string.captrue_image_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                        // Runs for any capture reply unless the activity was destroyed, so the
                        // preview returns after success and after failure alike.
                        JXWPreviewActivity.this.changeLivingModeWithoutLiving();
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * stop living.
     * 
     */
    private void stopJXWDvrLiving() {

        // Sends 2015 with 0 and, on a 200 reply, resends the user's pending command chosen by
        // current_cmd. Only 2007 and 2001 act: 2007 resends the stored sound value, and 2001 works
        // out val again from the record icon. The other branches test the map and do nothing.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        2015, 0));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)) {
                            if (current_cmd == 2003) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(2003))) {

                                }
                            } else if (current_cmd == 2002) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(2002))) {

                                }
                            } else if (current_cmd == 2007) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(2007))) {
                                    setDvrVideoSoundItem(mUserSetKeyStatusMap.get(2007));

                                }
                            } else if (current_cmd == 2011) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(2011))) {

                                }
                            } else if (current_cmd == 3038) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(3038))) {

                                }
                            } else if (current_cmd == 3010) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(3010))) {

                                }
                            } else if (current_cmd == 3011) {
                                if (mUserSetKeyStatusMap.containsKey(Integer
                                        .valueOf(3011))) {

                                }
                            } else if (current_cmd == 2001) {
                                current_cmd = 2001;
                                // setDvrRecord's callback sets the icon from the value stored
                                // under 2001, not from this val.
                                int val = !recordImage.isSelected() ? 1 : 0;
                                setDvrRecord(val);
                            }

                        } 
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());

    }

    /**
     * turn on voice or turn off .
     *
     */
    private void setDvrVideoSoundItem(int val) {
        // Sends 2007 with val. Success needs HTTP 200, a JXWCmdEntity and status 0; it then toasts
        // success and sets the mic icon from the stored user value, where 1 clears the selection
        // and anything else selects it. Every failure path toasts setting_failed and leaves the
        // icon alone.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(
                        2007, val));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)) {
                            if ((bean.getObj() != null)
                                    && (bean.getObj() instanceof JXWCmdEntity)) {
                                // status= 00H is success.
                                if (((JXWCmdEntity) bean.getObj()).getStatus() == 0) {
                                    Toast.makeText(
                                            JXWPreviewActivity.this
                                                    .getApplicationContext(),
                                            R.string.setting_success,
                                            Toast.LENGTH_LONG).show();
                                    if (mUserSetKeyStatusMap
                                            .containsKey(2007)) {

                                        // get returns an Integer and == 1 unboxes it, so this
                                        // compares values. Example: a stored 0 selects the icon,
                                        // showing sound off.
                                        if (mUserSetKeyStatusMap
                                                .get(2007) == 1) {
                                            micImage.setSelected(false);
                                        } else {
                                            micImage.setSelected(true);
                                        }
                                    }
                                } else {
                                    Toast.makeText(
                                            JXWPreviewActivity.this
                                                    .getApplicationContext(),
                                            R.string.setting_failed,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(JXWPreviewActivity.this
                                        .getApplicationContext(),
                                        R.string.setting_failed,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(JXWPreviewActivity.this
                                    .getApplicationContext(),
                                    R.string.setting_failed, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Runs getAllSet at most once per burst of calls. A call runs it only when more than 300 ms
     * have passed since the previous call, and lastAllSet moves to now on every call. Example:
     * calls at 1000, 1200 and 1450 ms run it only at 1000, since each later gap is under 300 ms.
     */
    private void getAllSetOnce() {
        long current = new Date().getTime();
        if (current - lastAllSet > 300) {
            lastAllSet = current;
            getAllSet();
        } 
        lastAllSet = current;
    }

    /**
     * Load all keys for display status . 获取当前的所有状态
     * 
     */
    private void getAllSet() {

        // Requests 3014 and parses the reply with JXWDvrSetParse into a list of JXWCmdEntity, one
        // per command code with its status.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.getDefaultSetting(3014));
        task.setCallback(new TaskCallback() {
                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetParse task = new JXWDvrSetParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)
                                && (bean.getObj() != null)) {
                        	// Assumes one camera and hides the switch first; a 3028 entry later in
                        	// the list raises the count to 2 and shows the switch.
                        	Config.CAMERACOUNT = 1;
							iv_camSwitch.setVisibility(View.GONE);
							
                            // Unchecked cast; a parser result of another type throws here.
                            ArrayList<JXWCmdEntity> setArray = (ArrayList<JXWCmdEntity>)bean.getObj();
                            if(setArray.size() > 0) {
                                for (JXWCmdEntity entity : setArray) {

                                    if (entity.getCmd() == 2003) {
                                        if ((entity.getStatus() == 0) || (entity.getStatus() == 1) || (entity.getStatus() == 2)) {

                                        } else if (entity.getStatus() == 3) {

                                        }
                                    } else if (entity.getCmd() == 2011) {

                                    } else if (entity.getCmd() == 2002) {
                                        // Stores the 2002 status, then, when options under 3030
                                        // exist, searches them for a matching index; the loop only
                                        // finds the match, and any cast error is caught and
                                        // ignored.
                                        mSetKeyStatusMap.put(2002, entity.getStatus());
                                        if(!mSetParamsMap.containsKey(3030)) {
                                            continue;
                                        }
                                        try {
                                            ArrayList<JXWSetOneEntity> params = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                                            for (JXWSetOneEntity param : params) {
                                                if (param.getIndex() == mSetKeyStatusMap.get(2002)) {

                                                    break;
                                                }
                                            }
                                        }catch (Exception e){

                                        }
                                    } else if (entity.getCmd() == 2007) {

                                        // The device's sound status drives the mic icon.
                                        setMovieAudio(entity.getStatus());

                                    }else if(entity.getCmd() == 3038) {

                                    }else if(entity.getCmd() == 2001) {

                                        // The device's record status drives the record icon.
                                        setVideoRecord(entity.getStatus());

                                    }else if(entity.getCmd() == 3028) {
										Config.CAMERACOUNT = 2;
										iv_camSwitch.setVisibility(View.VISIBLE);
                                        // setCameraType picks the switch icon's state from the
                                        // status.
                                        setCameraType(entity.getStatus());
                                    }

                                }
                            }
                        } 
                    }
                });

        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * parse status to mic button.
     * 
     * @param status
     */
    private void setMovieAudio(int status) {
        // Status 0 (sound off) selects the mic icon and 1 clears it; any other value leaves the
        // icon as it is.
        if (status == 0) {
            micImage.setSelected(true);
        } else if (status == 1) {
            micImage.setSelected(false);
        }
    }

    /**
     * set record icon by status on activity start.
     * 
     * @param status
     */
    private void setVideoRecord(int status) {
        // Uses the opposite sense to setMovieAudio: 1 means recording and selects the icon, 0
        // clears it, and other values change nothing.
        if (status == 0) {
            recordImage.setSelected(false);
        } else if ((status == 1)) {
            recordImage.setSelected(true);
        }
    }

    /**
     * Turn to record or stop.
     * 
     * @param val
     */
    private void setDvrRecord(final int val) {
        // Sends 2001 with val. On HTTP 200 with a JXWCmdEntity, it sets the icon from the user's
        // request stored under 2001, whatever the status, then toasts by that request and the
        // status. Callers must put 2001 in mUserSetKeyStatusMap first, because the unboxing at the
        // lookup throws on a missing key. Example: request 1 with status 0 selects the icon and
        // toasts start success; request 0 with status 3 clears it and toasts pause failed.
        ShortTimeTask task = new ShortTimeTask(
                JXWCommand.setCommandParams(2001, val));
        task.setCallback(new TaskCallback() {

                    @Override
                    public void onTaskDoing(String response,
                            HttpResultBean bean) {
                        super.onTaskDoing(response, bean);
                        JXWDvrSetInfoParse task = new JXWDvrSetInfoParse();
                        bean.setObj(task.parseDVRFile(response));
                    }

                    @Override
                    public void onResult(HttpResultBean bean) {

                        if (JXWPreviewActivity.this.isDestroyed()) {
                            return;
                        }

                        if ((bean != null) && (bean.getCode() == 200)
                                && (bean.getObj() != null)
                                && (bean.getObj() instanceof JXWCmdEntity)) {
                            JXWCmdEntity _tmp = (JXWCmdEntity) bean.getObj();
                            int click_val = ((Integer) mUserSetKeyStatusMap
                                    .get(2001)).intValue();
                            setVideoRecord(click_val);
                            if (click_val == 1) {
                                if (_tmp.getStatus() == 0) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.video_cassette_start_success,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.video_cassette_start_failed,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (_tmp.getStatus() == 0) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.video_cassette_pause_success,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.video_cassette_pause_failed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        } 
                    }
                });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * set camera type --- shuangshexiangtou Camera Switching.
     * 
     * @param status
     */
    private void setCameraType(int status) {
        // FRONT and BOTH select the switch icon, and BEHIND and BOTH2 clear it; each match also
        // makes the icon visible, and any other status leaves it unchanged.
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

    /**
     * Handles the stop-recording dialog. Cancel only closes it. Confirm acts only while the dialog
     * is showing: it stores and sends the opposite of the record icon, which is 0 when the dialog
     * was opened from a recording state, then closes the dialog.
     */
    class MyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            if(v.getId() == R.id.tv_pause_video_cassette_cancel){
                if(mPauseVideoDialog != null && mPauseVideoDialog.isShowing()){
                    mPauseVideoDialog.dismiss();
                }
               
            }else if(v.getId() == R.id.tv_pause_video_cassette_sure){
                if(mPauseVideoDialog != null && mPauseVideoDialog.isShowing()){
          
                    current_cmd = 2001;
    				mUserSetKeyStatusMap.put(2001, !recordImage.isSelected() ? 1 : 0);
    				int val = !recordImage.isSelected() ? 1 : 0;
    				setDvrRecord(val);
                    mPauseVideoDialog.dismiss();
                }
            }
        }
    }
    /*-************************ http command end ************************-*/

	private TimeThread timestampthread;

	/**
	 * KB total from the previous tick; 0 means no baseline yet.
	 */
	private long lastTotalRxBytes = 0;

    /**
     * Created while the activity is constructed on the main thread, so ticks can touch views. Each
     * tick shows the camera time plus the uptime elapsed since it was read, formatted HH:mm:ss.
     * Example: the camera said 12:00:00 at uptime 50,000 ms, so at 53,500 the label shows
     * 12:00:03. TimeThread posts only once mCameraTime is set.
     */
    private Handler mTimeHandler = new Handler(){
		public void handleMessage(Message msg) {
			long timeSinceBoot = SystemClock.uptimeMillis() - mCameraUptimeMills;
			Date d = new Date(mCameraTime.getTime()+timeSinceBoot);
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);             
			String dateString = formatter.format(d);  
			curdate.setText(dateString);
			
			// While recording, the REC icon flips on each tick, so it shows for one second and
			// hides for the next.
			if ("Recording".equals(mRecordStatus)) {
				
				if (rec_img.getVisibility() == View.VISIBLE){
					rec_img.setVisibility(View.INVISIBLE);
				}else{
					rec_img.setVisibility(View.VISIBLE);
				}
				
			}else {
				rec_img.setVisibility(View.INVISIBLE);
			}
			
			showNetSpeed();
			super.handleMessage(msg);
		}
    	
    };
    /**
     * Reads the camera clock over the URL interface. doInBackground sleeps 80 ms, then sends the
     * time-stamp request, and returns null when no URL is built. onPostExecute parses key-value
     * pairs: a non-empty map sets the static clock and its uptime reference, and an empty one
     * toasts disconnected.
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(URL... params) {
			String result = null;
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			URL url = CameraCommand.commandTimeStampUrl();
			if (url != null) {
				result = CameraCommand.sendRequest(url);

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result leaves the previous clock in place and shows nothing.
			if (result != null){
				HashMap<String, String> settings = DVRHelper.getMenuSettingValues(result);

				if (settings.size() > 0){
					Calendar cal = Calendar.getInstance();
					try {
						// Calendar months are 0-based, hence the minus 1. If any field is absent
						// or not a number, parseInt throws before set runs, so cal keeps the
						// phone's current time and that becomes the reference. The milliseconds of
						// the current time are kept either way, since this set call leaves them
						// unchanged.
						cal.set(
							Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.year")),
						    Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1,
							Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.day")),
						    Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.hour")),
							Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.minute")),
							Integer.parseInt(settings.get("Camera.Preview.MJPEG.TimeStamp.second"))
						);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// Stored with the matching uptime so that later ticks add only the time passed
					// since this reply.
					JXWPreviewActivity.mCameraTime = cal.getTime();
					JXWPreviewActivity.mCameraUptimeMills = SystemClock.uptimeMillis();
					
				}else{
					Toast.makeText(VLCApplication.getAppContext(), VLCApplication.getStringResource(R.string.disconnected), Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}
	}	
    /**
     * Reads record, sound and mode status after a 120 ms delay. A type of 0 only updates the icons
     * and mRecordStatus. Types 1 and 2 also toast whether recording started or paused, judged from
     * mRecordStatus, which keeps its older value when the reply is null or empty.
     */
    private class GetRecordStatus extends AsyncTask<URL, Integer, String> {
		private int type = 0;
		public GetRecordStatus() {
			super();
			type = 0;
		}
		public GetRecordStatus(int type) {
			super();
			this.type = type;
		}

		@Override
		protected String doInBackground(URL... params) {
			String result = null;
			try {
				Thread.sleep(120);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			URL url = CameraCommand.commandCameraStautsUrl();
			if (url != null) {
				result = CameraCommand.sendRequest(url);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null){
				HashMap<String, String> settings = DVRHelper.getMenuSettingValues(result);

				if (settings.size() > 0){
					
					mRecordStatus = settings.get("Camera.Preview.MJPEG.status.record");
					boolean flag = "Recording".equals(mRecordStatus);
					// A selected record icon means recording, the same sense the record button's
					// confirm-before-stop check uses.
					recordImage.setSelected(flag);
					
					mic_on = "ON".equalsIgnoreCase(settings.get("Camera.Preview.MJPEG.status.MovieAudio"));
					// A selected mic icon means sound off, the same sense setMovieAudio uses.
					micImage.setSelected(!mic_on);
					
					String mode = settings.get("Camera.Preview.MJPEG.status.mode");
					// Only warns; nothing switches the mode here.
					if ("NotVideomode".equals(mode)){
						Toast.makeText(VLCApplication.getAppContext(), "Not At Video Mode", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
			
			if (1 == type) {
				if ("Recording".equalsIgnoreCase(mRecordStatus)) {
					Toast.makeText(VLCApplication.getAppContext(), getString(R.string.video_cassette_start_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(VLCApplication.getAppContext(), getString(R.string.video_cassette_start_failed), Toast.LENGTH_SHORT).show();
				}
			} else if (2 == type) {
				if ("standby".equalsIgnoreCase(mRecordStatus)) {
					Toast.makeText(VLCApplication.getAppContext(), getString(R.string.video_cassette_pause_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(VLCApplication.getAppContext(), getString(R.string.video_cassette_pause_failed), Toast.LENGTH_SHORT).show();
				}
			}

			
			super.onPostExecute(result);
			
		}
	}
    /**
     * Sends either the current-camera query or a switch request, chosen by Tag, after a 150 ms
     * delay, and updates the switch icon or toasts from the reply.
     */
    class MyAsyncTask extends AsyncTask<String, Void, String>{
		public String Tag;

		public MyAsyncTask(String Tag) {
			super();
			this.Tag = Tag;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			URL url = null;
			// TASK_SET_CAMERA expects params[0] to be "front" or "rear"; any other value, or no
			// params, leaves url null, so no request is sent and the result is null.
			if (TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)){
				url = CameraCommand.commandCameraGetcamidUrl();
			}else if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)){
				if (params!=null && "front".equalsIgnoreCase(params[0])){
					url = CameraCommand.commandCameraSwitchtoFrontUrl();
				}else if (params!=null && "rear".equalsIgnoreCase(params[0])){
					url = CameraCommand.commandCameraSwitchtoRearUrl();
				}
			}
			if (url != null) {
				result = CameraCommand.sendRequest(url);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e("devlog", "result="+result);
			if (!TextUtils.isEmpty(result)){
				if (TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)) {
					// Takes the text after "<property>=" up to the first line break as the camera
					// name: front clears the switch icon, rear selects it, and anything else,
					// including a reply without the property, clears it.
					String[] split = result.split(CameraCommand.PROPERTY_CAMERASRC+"=");
					Log.e("devlog", "length="+split.length);
					if(split.length >= 2){
						String[] split2 = split[1].split(System.getProperty("line.separator"));
						if (split2.length>0){
							if (CameraCommand.COMMAND_CAMERAFRONT.equalsIgnoreCase(split2[0])){
								iv_camSwitch.setSelected(false);
							}else if (CameraCommand.COMMAND_CAMERAREAR.equalsIgnoreCase(split2[0])){
								iv_camSwitch.setSelected(true);
							}else{
								iv_camSwitch.setSelected(false);
							}
						}else{
							iv_camSwitch.setSelected(false);
						}
					}else{
						iv_camSwitch.setSelected(false);
					}
				}else if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)) {
					// Any reply containing the text "709" counts as failure; otherwise success is
					// toasted and the current camera is queried again to refresh the icon.
					if (!result.contains("709")) {
						Toast.makeText(getApplicationContext(), VLCApplication.getStringResource(R.string.change_camera_success), Toast.LENGTH_LONG).show();
						new MyAsyncTask(TASK_CURRENT_CAMERA).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
					} else {
						Toast.makeText(getApplicationContext(), VLCApplication.getStringResource(R.string.change_camera_failed), Toast.LENGTH_LONG).show();
					}
				}

			}else{
				// For an empty or null reply, only a switch request reports failure; a failed
				// query leaves the icon as it is.
				if (TASK_CURRENT_CAMERA.equalsIgnoreCase(Tag)){
				}else if (TASK_SET_CAMERA.equalsIgnoreCase(Tag)){
					Toast.makeText(getApplicationContext(), VLCApplication.getStringResource(R.string.change_camera_failed), Toast.LENGTH_LONG).show();
				}
			}
		}
    }
    /**
     * Once-a-second ticker: it sleeps 1000 ms, skips while no camera time is known or after a
     * stop, and otherwise posts one message to mTimeHandler. mPlaying is volatile, so a
     * stopTimeThread call from the main thread is seen by the loop, which ends after its current
     * sleep.
     */
    private class TimeThread extends Thread {
    	
    	volatile boolean mPlaying = true;
    	@Override
    	public void run() {
    		super.run();
			
    		while (mPlaying) {
    			try {
    				Thread.sleep(1000);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			  
    			if (mCameraTime == null || !mPlaying)
    				continue;
    			
    			mTimeHandler.sendMessage(mTimeHandler.obtainMessage());
    			
    		}
    		
    	}

    	public void stopTimeThread() {
    		mPlaying = false;
    	}
    }
}
