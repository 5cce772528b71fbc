/*
 * Settings screen for a device reached through SocketManager: it shows the device's current
 * settings and lets the user change them. Every outgoing request is a map holding the token
 * Config.DVR_SESSION and a msg_id. That map is wrapped in a ParamsEntity whose command index
 * equals the msg_id, then handed to SocketManager.onSpeechEvent under the tag TAG_SEND_CMD_DVR.
 * Replies come back as RevEntity objects through EventBus subscribers, one per tag, and these
 * update labels, switch images and dialogs. Each time the page becomes visible, a main-looper
 * Handler fires three read requests one second apart. For switches, a tap sends the opposite of
 * the stored state, and the switch only flips when a successful set result of the matching type
 * arrives.
 */
package com.milato.hihz.socket;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.internal.LinkedTreeMap;
import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.common.Config;
import com.milato.hihz.dialog.SettingCommonItemDialog;
import com.milato.hihz.dialog.WiFiInfoDialog;
import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.socket.utils.SocketManager;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.utils.AppInfoUtils;
import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.EventListener;
import com.milato.hihz.utils.OtherUtils;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.view.FormatSDDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.yz.utils.TextStringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class SocketSettingsFragment extends BaseFragment implements  View.OnClickListener {
    /**
     * Message codes for the staggered startup reads; initData posts them with 1, 2 and 3 second
     * delays, and handleMessage maps each code to one request.
     */
    private static final int WHAT_TASK_ONE = 0x01;
    private static final int WHAT_TASK_TWO = 0x02;
    private static final int WHAT_TASK_THREE = 0x03;

    private View mView = null;
    protected LayoutInflater  mInflater = null;

    private TextView dvrVersion = null;
    private WiFiInfoDialog mWiFiInfoDialog = null;
    private FormatSDDialog mFormatSDDialog = null;
    private SDCardInfoDialog mSDCardInfoDialog = null;

    /**
     * Raw value of the recording split duration; onSure writes it before the device answers, and
     * dvrSetting(RevEntity) redraws the label from it on success.
     */
    private String currentVideoLogDuration = null;
    /**
     * Fixed choices for the duration dialog, filled once by initArrayList.
     */
    private ArrayList<String> recSpiltDurationList = null;
    private SettingCommonItemDialog mRecordingDurationDialog = null;
    private TextView recodeTime = null;

    private String currentVideoResolution = null;
    /**
     * Resolution choices: empty at first, replaced by a successful options reply, and given two
     * built-in entries if still empty when the dialog opens.
     */
    private ArrayList<String> recResolutionList = null;
    private SettingCommonItemDialog mVideoResolutionDialog = null;
    private TextView videoResolution = null;

    private ImageView ivRecordingSwitchSlider = null;
    /**
     * Last known device state of the recording switch; soundSwitch sends its opposite, and only a
     * successful sound_switch set result flips it.
     */
    private boolean recordingState = false;

    private String currentDvrSensitivity = null;
    private ArrayList<String> gsrSensitivityList = null;
    private TextView collisionSensitivity = null;
    private SettingCommonItemDialog mGsrSensitivityDialog = null;

    private ImageView ivParkingMonitorSwitchSlider = null;
    /**
     * Parking-monitor state, kept by the same rule as recordingState with the park_monitor type.
     */
    private boolean parkingMonitorState = false;

    private ImageView ivDrivingRecordSwitchSlider = null;
    /**
     * Driving-record state, kept by the same rule with the record_switch type.
     */
    private boolean drivingRecordState = false;

    private ImageView ivWDRSwitchSlider = null;
    /**
     * WDR state, kept by the same rule with the wdr_switch type.
     */
    private boolean wdrState = false;

    private TextView tvAppVersion = null;

    private RelativeLayout rlParkingMonitor = null;

    /**
     * Created in initHandler on the main looper, so the delayed requests run on the UI thread; it
     * must exist before initData posts to it.
     */
    private Handler mHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_socket_setting, null);
        initView();
        return mView;
    }

    private void initView() {
        // Paired with unregister in onDestroyView, this lets the @Subscriber methods below receive
        // replies while the view exists; it runs before the views are looked up.
        EventBus.getDefault().register(this);
        // recording duration textview
        recodeTime = mView.findViewById(R.id.recode_time);
        // recording switch imageview
        ivRecordingSwitchSlider = mView.findViewById(R.id.iv_recording_switch_slider);
        // g-sensor sensitivity
        collisionSensitivity = mView.findViewById(R.id.collision_sensitivity);
        // parking monitor switch
        ivParkingMonitorSwitchSlider = mView.findViewById(R.id.iv_parking_monitor_switch_slider);
        // video resolution
        videoResolution = mView.findViewById(R.id.video_resolution);
        // dvr version
        dvrVersion = mView.findViewById(R.id.dvr_version);
        // app version
        tvAppVersion = mView.findViewById(R.id.tv_app_version);
        // driving record switch
        ivDrivingRecordSwitchSlider = mView.findViewById(R.id.iv_driving_record_switch_slider);
        // wdr switch
        ivWDRSwitchSlider = mView.findViewById(R.id.iv_wdr_switch_slider);
        // parking monitor row
        rlParkingMonitor = mView.findViewById(R.id.rl_parking_monitor);

        mView.findViewById(R.id.rl_recode_time).setOnClickListener(this);
        mView.findViewById(R.id.rl_video_resolution).setOnClickListener(this);
        mView.findViewById(R.id.rl_collision_sensitivity).setOnClickListener(this);
        mView.findViewById(R.id.rl_parking_monitor).setOnClickListener(this);
        mView.findViewById(R.id.rl_ssid_set).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_format).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_info).setOnClickListener(this);
        mView.findViewById(R.id.rl_factory_rest).setOnClickListener(this);
        ivRecordingSwitchSlider.setOnClickListener(this);
        ivParkingMonitorSwitchSlider.setOnClickListener(this);
        ivDrivingRecordSwitchSlider.setOnClickListener(this);
        ivWDRSwitchSlider.setOnClickListener(this);
        // Lists and dialogs must exist before any click, since onClick passes the lists to the
        // dialogs.
        initArrayList();
        initDialog();

        initHandler();

        // Shows a fixed label resource followed by the installed app's version name.
        tvAppVersion.setText(VLCApplication.getStringResource(R.string.app_version_name) + AppInfoUtils.getVersionName(VLCApplication.getAppContext()));
    }

    /**
     * Calling this again replaces all three lists, which would drop any resolution options already
     * received; the resolution list is left empty here on purpose so the options reply or the
     * click fallback can fill it.
     */
    public void initArrayList() {
        recSpiltDurationList = new ArrayList<>();
        recResolutionList = new ArrayList<>();
        gsrSensitivityList = new ArrayList<>();

        recSpiltDurationList.add("1minute");
        recSpiltDurationList.add("3minute");
        recSpiltDurationList.add("5minute");


        gsrSensitivityList.add("high");
        gsrSensitivityList.add("mid");
        gsrSensitivityList.add("low");
    }

    /**
     * The three choice dialogs share one pattern: onSure sends a set request with msg_id 2, whose
     * type names the setting and whose param is the picked text, then stores that text so the
     * set-result handler can show it.
     */
    public void initDialog() {
        // split video duration
        mRecordingDurationDialog = new SettingCommonItemDialog(getContext());
        mRecordingDurationDialog.setCallback(new DialogCallback(){
            @Override
            public void onSure(String msg, int position) {
                super.onSure(msg, position);
                HashMap<String, Object> params = new HashMap<>();
                params.put("token", Config.DVR_SESSION);
                params.put("msg_id", 2);
                params.put("type", "video_log_duration");
                params.put("param", msg);

                ParamsEntity eventBusBean = new ParamsEntity();
                eventBusBean.setCmdIdx(2);
                eventBusBean.setEntity(params);
                SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));

                // Kept so dvrSetting(RevEntity) can redraw the label once the device reports
                // success for video_log_duration.
                currentVideoLogDuration = msg;
            }
        });

        // video resolution
        mVideoResolutionDialog = new SettingCommonItemDialog(getContext());
        mVideoResolutionDialog.setCallback(new DialogCallback(){
            @Override
            public void onSure(String msg, int position) {
                super.onSure(msg, position);
                HashMap<String, Object> params = new HashMap<>();
                params.put("token", Config.DVR_SESSION);
                params.put("msg_id", 2);
                params.put("type", "video_resolution");
                params.put("param", msg);

                ParamsEntity eventBusBean = new ParamsEntity();
                eventBusBean.setCmdIdx(2);
                eventBusBean.setEntity(params);
                SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));

                currentVideoResolution = msg;
            }
        });

        // g-sensor sensitivity
        mGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mGsrSensitivityDialog.setCallback(new DialogCallback(){
            @Override
            public void onSure(String msg, int position) {
                super.onSure(msg, position);
                HashMap<String, Object> params = new HashMap<>();
                params.put("token", Config.DVR_SESSION);
                params.put("msg_id", 2);
                // This type string must stay identical to the key checked in dvrSettingValue and
                // the type compared in dvrSetting(RevEntity), or the change is never shown.
                params.put("type", "g_sensor_sensitity");
                params.put("param", msg);

                ParamsEntity eventBusBean = new ParamsEntity();
                eventBusBean.setCmdIdx(2);
                eventBusBean.setEntity(params);
                SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));

                currentDvrSensitivity = msg;
            }
        });

        mFormatSDDialog = new FormatSDDialog(getContext());
        // Confirming sends msg_id 4 with param "D:" and no type; the title and content arguments
        // are not used.
        mFormatSDDialog.setListener(new FormatSDDialog.DialogListener() {
            @Override
            public void onClick(String title, String content) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("msg_id", 4);
                params.put("token", Config.DVR_SESSION);
                params.put("param", "D:");
                ParamsEntity eventBusBean = new ParamsEntity();
                eventBusBean.setCmdIdx(4);
                eventBusBean.setEntity(params);
                SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
            }

            @Override
            public void onClose() {
            }
        });

        // Has no listener; it is only opened by sdInfo when a successful reply arrives.
        mSDCardInfoDialog = new SDCardInfoDialog(getContext());

        mWiFiInfoDialog = new WiFiInfoDialog(getContext());
        // Whatever action the Wi-Fi dialog reports, value1 and value2 are sent as the new ssid and
        // passwd; the action kind is not checked.
        mWiFiInfoDialog.setEventListener(new EventListener<String>() {
            @Override
            public void onAction(EnumUtils.EventListenerAction action, String value1, String value2) {
                super.onAction(action, value1, value2);
                wifiChange(value1, value2);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the page becomes visible, the three reads are queued again, so the screen
        // refreshes on each return.
        if (isVisibleToUser) {
            initData();
        }
    }

    private void initData() {
        // With delays of 1000, 2000 and 3000 ms, the settings read, info read and options read go
        // out about one second apart, in that order.
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_ONE, 1*1000L);
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_TWO, 2*1000L);
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_THREE, 3*1000L);
    }

    private void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_TASK_ONE:
                        dvrSetting();
                        break;
                    case WHAT_TASK_TWO:
                        dvrINFO();
                        break;
                    case WHAT_TASK_THREE:
                        dvrOptions();
                        break;
                    default:
                        // Codes other than the three task codes go to the base Handler.
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    private void confirmSetProperty(String message) {
        // Only the positive button calls factoryReset; cancel just closes the dialog, so the reset
        // is never sent without confirmation.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tips_warning).setMessage(message)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //确定的按钮
                        factoryReset();
                    }
                }).create().show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_recode_time) {
            // A tap is ignored while the dialog is missing or already open, so repeated taps never
            // stack dialogs.
            if (mRecordingDurationDialog == null || mRecordingDurationDialog.isShowing()) {
                return;
            } else {
                mRecordingDurationDialog.show();
                // Content is set after show() each time the dialog opens, so it reflects the
                // list's current contents.
                mRecordingDurationDialog.setContentData(recSpiltDurationList);
            }

        } else if (id == R.id.rl_video_resolution) {
            if (mVideoResolutionDialog == null || mVideoResolutionDialog.isShowing()) {
                return;
            } else {
                mVideoResolutionDialog.show();
                // Fallback used when no options reply has filled the list yet; once the list has
                // entries, these defaults are not added again.
                if (recResolutionList.isEmpty()) {
                    recResolutionList.add("1080P@30fps");
                    recResolutionList.add("720P@30fps");
                }
                mVideoResolutionDialog.setContentData(recResolutionList);
            }
        } else if (id == R.id.rl_collision_sensitivity) {
            if (mGsrSensitivityDialog == null || mGsrSensitivityDialog.isShowing()) {
                return;
            } else {
                mGsrSensitivityDialog.show();
                mGsrSensitivityDialog.setContentData(gsrSensitivityList);
            }
        } else if (id == R.id.rl_ssid_set) {
            // The SSID and card-info rows only send a query; their dialogs open later, in wifiInfo
            // and sdInfo, when a successful reply arrives.
            wifiINFO();
        } else if (id == R.id.rl_card_format) {
            if (mFormatSDDialog == null || mFormatSDDialog.isShowing()) {
                return;
            } else {
                mFormatSDDialog.show();
            }
        } else if (id == R.id.rl_card_info) {
            cardINFO();
        } else if (id == R.id.rl_factory_rest) {
            confirmSetProperty(getString(R.string.msg_factory_reset));
        } else if (id == R.id.iv_recording_switch_slider) {
            // Switch taps only send a request; the images change in dvrSetting(RevEntity) after
            // the device confirms.
            soundSwitch();
        } else if (id == R.id.iv_parking_monitor_switch_slider) {
            parkMonitor();
        } else if (id == R.id.iv_driving_record_switch_slider) {
            drivingRecordSwitch();
        } else if (id == R.id.iv_wdr_switch_slider) {
            wdrSwitch();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Any dialog still showing is dismissed here, so it does not stay on screen after the view
        // is gone.
        if (mRecordingDurationDialog != null && mRecordingDurationDialog.isShowing()) {
            mRecordingDurationDialog.dismiss();
        }

        if (mVideoResolutionDialog != null && mVideoResolutionDialog.isShowing()) {
            mVideoResolutionDialog.dismiss();
        }

        if (mGsrSensitivityDialog != null && mGsrSensitivityDialog.isShowing()) {
            mGsrSensitivityDialog.dismiss();
        }

        if (mWiFiInfoDialog != null && mWiFiInfoDialog.isShowing()) {
            mWiFiInfoDialog.dismiss();
        }

        if (mSDCardInfoDialog != null && mSDCardInfoDialog.isShowing()) {
            mSDCardInfoDialog.dismiss();
        }

        // Stops reply delivery once the view is gone, matching the register in initView.
        EventBus.getDefault().unregister(this);
    }

    private void setRecSpiltDuration(String value) {
        // The raw device value is turned into display text by TextStringUtils.changeString; the
        // raw value itself stays in the matching current* field.
        String showResult = TextStringUtils.changeString(getContext(), value);
        recodeTime.setText(showResult);
    }

    private void setRecResolution(String value) {
        String showResult = TextStringUtils.changeString(getContext(), value);
        videoResolution.setText(showResult);
    }

    private void setMovieMic(String value) {
        // Matching ignores case, so "ON" and "on" both turn the switch on; any other text, the
        // empty string included, leaves the state and image unchanged. The value must not be null,
        // because equalsIgnoreCase is called on it.
        if (value.equalsIgnoreCase("off")) {
            recordingSwitchToggle(false);
        } else if (value.equalsIgnoreCase("on")) {
            recordingSwitchToggle(true);
        }
    }

    private void recordingSwitchToggle(boolean state) {
        // Every change to this switch goes through here, so the boolean and the image always move
        // together.
        recordingState = state;
        if (state) {
            ivRecordingSwitchSlider.setImageResource(R.mipmap.set_swich_open);
        } else {
            ivRecordingSwitchSlider.setImageResource(R.mipmap.set_swich_close);
        }
    }

    private void setGsrSensitivity(String value) {
        String showResult = TextStringUtils.changeString(getContext(), value);
        collisionSensitivity.setText(showResult);
    }

    private void setParkingMonitor(String value) {
        // Same on/off rule as setMovieMic, applied to the parking-monitor switch.
        if (value.equalsIgnoreCase("off")) {
            parkingMonitorSwitchToggle(false);
        } else if (value.equalsIgnoreCase("on")) {
            parkingMonitorSwitchToggle(true);
        }
    }

    private void parkingMonitorSwitchToggle(boolean state) {
        parkingMonitorState = state;
        if (state) {
            ivParkingMonitorSwitchSlider.setImageResource(R.mipmap.set_swich_open);
        } else {
            ivParkingMonitorSwitchSlider.setImageResource(R.mipmap.set_swich_close);
        }

    }

    private void setDrivingRecord(String value) {
        // Same on/off rule, applied to the driving-record switch.
        if (value.equalsIgnoreCase("off")) {
            drivingRecordToggle(false);
        } else if (value.equalsIgnoreCase("on")) {
            drivingRecordToggle(true);
        }
    }

    private void drivingRecordToggle(boolean state) {
        drivingRecordState = state;
        if (state) {
            ivDrivingRecordSwitchSlider.setImageResource(R.mipmap.set_swich_open);
        } else {
            ivDrivingRecordSwitchSlider.setImageResource(R.mipmap.set_swich_close);
        }

    }

    private void setWDR(String value) {
        // Same on/off rule, applied to the WDR switch.
        if (value.equalsIgnoreCase("off")) {
            wdrToggle(false);
        } else if (value.equalsIgnoreCase("on")) {
            wdrToggle(true);
        }
    }

    private void wdrToggle(boolean state) {
        wdrState = state;
        if (state) {
            ivWDRSwitchSlider.setImageResource(R.mipmap.set_swich_open);
        } else {
            ivWDRSwitchSlider.setImageResource(R.mipmap.set_swich_close);
        }

    }


    /**
     * Applies a full settings reply only when rval is 0 and param is present. Param is read as a
     * list of Gson maps, each holding one setting. If param is not an ArrayList, the cast throws,
     * the exception is printed, and nothing is applied.
     */
    @Subscriber(tag = "TAG_GET_ALL_DVR_SET")
    private void dvrSettingValue(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0 && revEntity.getParam() != null) {
            ArrayList<LinkedTreeMap> settings = null;
            try {
                settings = (ArrayList<LinkedTreeMap>) revEntity.getParam();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (settings != null) {
                for (int i = 0; i < settings.size(); i++) {
                    String value = null;
                    LinkedTreeMap linkedTreeMap = settings.get(i);
                    if (linkedTreeMap != null) {

                        // Keys are checked in this order, and only the first present key in a map
                        // is used; for example, a map holding both record_switch and wdr_switch
                        // updates only the driving-record switch.
                        if (linkedTreeMap.containsKey("record_switch")) {
                            try {
                                // A non-string value throws a ClassCastException that is
                                // swallowed, which leaves value null for the stringEmpty call
                                // below.
                                value = (String) linkedTreeMap.get("record_switch");
                            }catch (Exception e) { }
                            // The switch settings pass "off" as the second argument of
                            // stringEmpty, while the three text settings below pass "".
                            setDrivingRecord(StringUtils.stringEmpty(value, "off"));

                        } else if (linkedTreeMap.containsKey("wdr_switch")) {
                            try {
                                value = (String) linkedTreeMap.get("wdr_switch");
                            }catch (Exception e) { }
                            setWDR(StringUtils.stringEmpty(value, "off"));
                        } else if (linkedTreeMap.containsKey("sound_switch")) {
                            try {
                                value = (String) linkedTreeMap.get("sound_switch");
                            }catch (Exception e) { }
                            setMovieMic(StringUtils.stringEmpty(value, "off"));
                        } else if (linkedTreeMap.containsKey("park_monitor")) {
                            try {
                                value = (String) linkedTreeMap.get("park_monitor");
                            } catch (Exception e) { }
                            setParkingMonitor(StringUtils.stringEmpty(value, "off"));
                        } else if (linkedTreeMap.containsKey("video_resolution")) {
                            try {
                                value = (String) linkedTreeMap.get("video_resolution");
                            }catch (Exception e) { }
                            // The raw value is stored and the converted text is displayed; later
                            // set results redraw from this field.
                            currentVideoResolution = StringUtils.stringEmpty(value, "");
                            setRecResolution(currentVideoResolution);
                        } else if (linkedTreeMap.containsKey("video_log_duration")) {
                            try {
                                value = (String) linkedTreeMap.get("video_log_duration");
                            } catch (Exception e) { }

                            currentVideoLogDuration = StringUtils.stringEmpty(value, "");
                            setRecSpiltDuration(currentVideoLogDuration);
                        } else if (linkedTreeMap.containsKey("g_sensor_sensitity")) {
                            try {
                                value = (String) linkedTreeMap.get("g_sensor_sensitity");
                            }catch (Exception e){ }

                            currentDvrSensitivity = StringUtils.stringEmpty(value, "");
                            setGsrSensitivity(currentDvrSensitivity);
                        }

                    }
                }

            }
        }
    }

    @Subscriber(tag = "TAG_GET_DEVICE_INFO")
    private void dvrInfo(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            dvrVersion.setText(StringUtils.stringEmpty(revEntity.getFirm_ver(), ""));
            // The parking-monitor row is hidden when OtherUtils.isParkingMonitor is true for the
            // reported firmware version and shown otherwise; a failed reply changes nothing.
            if (OtherUtils.isParkingMonitor(revEntity.getFirm_ver())) {
                rlParkingMonitor.setVisibility(View.GONE);
            } else {
                rlParkingMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles set results; it shares its name with the no-argument method that sends the settings
     * read. A null entity or a non-zero rval shows the failure toast, while a success with a null
     * type shows nothing at all.
     */
    @Subscriber(tag = "TAG_DVR_SET_RESULT")
    private void dvrSetting(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            if (revEntity.getType() != null) {
                String currentType = null;
                try {
                    currentType = revEntity.getType();
                }catch (Exception e){}

                // The switch types flip the stored state, which matches the opposite value the tap
                // sent. For example, with wdrState false a tap sends "on", and a successful
                // wdr_switch result sets wdrState true and shows the open image.
                if ("record_switch".equalsIgnoreCase(currentType)) {
                    drivingRecordToggle(!drivingRecordState);
                } else if ("wdr_switch".equalsIgnoreCase(currentType)) {
                    wdrToggle(!wdrState);
                } else if ("sound_switch".equalsIgnoreCase(currentType)) {
                    recordingSwitchToggle(!recordingState);
                } else if ("park_monitor".equalsIgnoreCase(currentType)) {
                    parkingMonitorSwitchToggle(!parkingMonitorState);
                } else if ("video_resolution".equalsIgnoreCase(currentType)) {
                    // The text types redraw from the value stored in onSure rather than from the
                    // reply.
                    setRecResolution(currentVideoResolution);
                } else if ("video_log_duration".equalsIgnoreCase(currentType)) {
                    setRecSpiltDuration(currentVideoLogDuration);
                } else if ("g_sensor_sensitity".equalsIgnoreCase(currentType)) {
                    setGsrSensitivity(currentDvrSensitivity);
                }

                Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a successful reply whose param is the string video_resolution, with non-null options,
     * changes recResolutionList; any other param is ignored.
     */
    @Subscriber(tag = "TAG_GET_DVR_SET_OPTIONS")
    private void dvrOptions(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            if (revEntity.getParam() != null && revEntity.getOptions() != null) {
                String param = null;
                try {
                    param = (String) revEntity.getParam();
                }catch (Exception e){}
                if ("video_resolution".equalsIgnoreCase(param)) {
                    // If options is empty the loop body never runs, so the previous list is kept;
                    // otherwise the list ends up holding exactly the reply's options.
                    for (int i = 0; i < revEntity.getOptions().size(); i++) {
                        recResolutionList.clear();
                        recResolutionList.addAll(revEntity.getOptions());
                    }
                }
            }
        }
    }

    @Subscriber(tag = "TAG_FORMAT_DVR_SD")
    private void formatSD(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send), Toast.LENGTH_SHORT).show();
        } else if(revEntity != null && revEntity.getRval() != 0){
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscriber(tag = "TAG_GET_SDCARD_INFO")
    private void sdInfo(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            if (mSDCardInfoDialog != null && !mSDCardInfoDialog.isShowing()) {
                mSDCardInfoDialog.show();

                // Both sizes are divided by 1000 and given a GB suffix; for example, total 32000
                // and free 12000 give "32.0GB" total and "20.0GB" used.
                mSDCardInfoDialog.setData(String.valueOf(revEntity.getTotal_space() / 1000.0F) + "GB", String.valueOf((revEntity.getTotal_space() - revEntity.getFree_space()) / 1000.0F) + "GB");

            }
        }
    }

    @Subscriber(tag = "TAG_RESET_FACTORY")
    private void factory(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send), Toast.LENGTH_SHORT).show();
        } else if (revEntity != null && revEntity.getRval() != 0){
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscriber(tag = "TAG_GET_DVR_WIFI")
    private void wifiInfo(RevEntity revEntity) {
        if (revEntity != null && revEntity.getRval() == 0) {
            if (mWiFiInfoDialog != null && !mWiFiInfoDialog.isShowing()) {
                mWiFiInfoDialog.show();

                mWiFiInfoDialog.editSSIDInfo(revEntity.getSsid(), revEntity.getPasswd());

            }
        } else if (revEntity != null && revEntity.getRval() != 0){
            Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
        }

    }

    @Subscriber(tag = "TAG_SET_DVR_WIFI")
    private void setWiFiInfo(RevEntity revEntity) {
        Toast.makeText(getActivity(), VLCApplication.getStringResource(R.string.command_format_send), Toast.LENGTH_SHORT).show();
    }

    /**
     * Settings read: msg_id 3 with only the token; it is the first request the handler sends.
     */
    private  void dvrSetting() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", Config.DVR_SESSION);
        params.put("msg_id", 3);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(3);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }


    /**
     * Device-info read: msg_id 11 with only the token; it is the second request the handler sends.
     */
    private void dvrINFO() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 11);
        params.put("token", Config.DVR_SESSION);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(11);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Options read for video_resolution: msg_id 9; the reply handler acts only when param is this
     * same string.
     */
    private void dvrOptions() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 9);
        params.put("param", "video_resolution");
        params.put("token", Config.DVR_SESSION);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(9);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Card-info query, msg_id 100; its reply opens the card dialog in sdInfo.
     */
    private void cardINFO() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 100);
        params.put("token", Config.DVR_SESSION);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(100);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Sends msg_id 12; the only caller is the positive button in confirmSetProperty.
     */
    private void factoryReset() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 12);
        params.put("token", Config.DVR_SESSION);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(12);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Sends the opposite of recordingState; for example, true sends "off". The state is not
     * changed here, so a second tap before the reply sends the same value again.
     */
    private void soundSwitch() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 2);
        params.put("param", recordingState ? "off" : "on");
        params.put("token", Config.DVR_SESSION);
        params.put("type", "sound_switch");
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(2);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Same pattern with type park_monitor and parkingMonitorState.
     */
    private void parkMonitor() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 2);
        params.put("param", parkingMonitorState ? "off" : "on");
        params.put("token", Config.DVR_SESSION);
        params.put("type", "park_monitor");
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(2);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Same pattern with type record_switch and drivingRecordState.
     */
    private void drivingRecordSwitch() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 2);
        params.put("param", drivingRecordState ? "off" : "on");
        params.put("token", Config.DVR_SESSION);
        params.put("type", "record_switch");
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(2);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Same pattern with type wdr_switch and wdrState.
     */
    private void wdrSwitch() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 2);
        params.put("param", wdrState ? "off" : "on");
        params.put("token", Config.DVR_SESSION);
        params.put("type", "wdr_switch");
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(2);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }

    /**
     * Wi-Fi query, msg_id 1555 with only the token; the dialog opens from wifiInfo.
     */
    private void wifiINFO() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 1555);
        params.put("token", Config.DVR_SESSION);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(1555);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }


    /**
     * Sends msg_id 1554 with the ssid and passwd taken from the Wi-Fi dialog's listener.
     */
    private void wifiChange(String title, String content) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("msg_id", 1554);
        params.put("token", Config.DVR_SESSION);
        params.put("ssid", title);
        params.put("passwd", content);
        ParamsEntity eventBusBean = new ParamsEntity();
        eventBusBean.setCmdIdx(1554);
        eventBusBean.setEntity(params);
        SocketManager.onSpeechEvent(new EventBusBean(eventBusBean, "TAG_SEND_CMD_DVR"));
    }
}
