/*
 * Shows and changes the settings of a recording device that is reached over HTTP, using request
 * URLs built by DVRCommand and sent with CameraCommand.sendRequest. When the view is created,
 * initView wires every row and switch to onClick, fills the option lists and builds the dialogs.
 * Each time the page becomes visible, dvrSetting fetches all values on a ShortTimeTaskPool thread,
 * and paramValueDVR copies them onto the views on the UI thread. Every user action follows the
 * same pair of steps: a sender builds the URL and runs the request off the main thread, then a
 * matching *Result method returns at once if the fragment is detached, and otherwise decides on
 * the UI thread, with DVRCommand.isDvrResponseSuccess, whether to update the screen or only show a
 * toast. The current* fields and the two switch-state booleans are the state shared between the
 * senders and their result handlers.
 */
package com.milato.hihz.hzPro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.dialog.SettingCommonItemDialog;
import com.milato.hihz.dialog.WiFiInfoDialog;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.AppInfoUtils;
import com.milato.hihz.utils.DVRCommand;
import com.milato.hihz.utils.EnumUtils;
import com.milato.hihz.utils.EventListener;
import com.milato.hihz.utils.StringUtils;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.view.FormatSDDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.yz.utils.TextStringUtils;

import java.net.URL;
import java.util.ArrayList;

import org.simple.eventbus.EventBus;

/**
 * Settings page that implements View.OnClickListener itself, so every clickable row and switch
 * image sends its tap to the single onClick method, which tells them apart by view id.
 */
public class HZProSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; initView finds every child view through it, so it must be set
     * before initView runs.
     */
    private View mView = null;
    protected LayoutInflater mInflater = null;

    private TextView dvrVersion = null;


    /**
     * Dialogs for the Wi-Fi credentials, SD formatting and SD card details. They are built once
     * per view in initDialog and shown from onClick or from a result handler.
     */
    private WiFiInfoDialog mWiFiInfoDialog = null;
    private FormatSDDialog mFormatSDDialog = null;
    private SDCardInfoDialog mSDCardInfoDialog = null;

    /**
     * Duration picked in the dialog, kept so that recordingDurationResult can show it once the
     * device confirms the change.
     */
    private String currentVideoLogDuration = null;
    /**
     * Option strings offered by the duration dialog. The picked string is sent to the device
     * unchanged.
     */
    private ArrayList<String> recSpiltDurationList = null;
    private SettingCommonItemDialog mRecordingDurationDialog = null;
    private TextView recodeTime = null;//录制时长

    /**
     * Resolution picked in the dialog, shown by videoResolutionResult only after a successful
     * response.
     */
    private String currentVideoResolution = null;
    private ArrayList<String> recResolutionList = null;
    private SettingCommonItemDialog mVideoResolutionDialog = null;
    private TextView videoResolution = null;//分辨率

    private ImageView ivRecordingSwitchSlider = null;//录音
    private boolean recordingState = false;//false为关闭，true为打开

    /**
     * Sensitivity picked in the dialog, shown by gsrSensitivityResult only after a successful
     * response.
     */
    private String currentDvrSensitivity = null;
    private ArrayList<String> gsrSensitivityList = null;
    private TextView collisionSensitivity = null;
    private SettingCommonItemDialog mGsrSensitivityDialog = null;

    private ImageView ivParkingMonitorSwitchSlider = null;//停车监控
    private boolean parkingMonitorState = false;//false为关闭，true为打开

    private TextView tvAppVersion = null;
    /**
     * Last raw response of the full settings query. The background task writes it; paramValueDVR
     * is given the value directly and does not read this field.
     */
    String hzParamValueTaskResult = null;

    /**
     * Values parsed from the settings response in paramValueDVR. Each one stays empty until the
     * first response arrives.
     */
    private String itemSettingValue1 = "";//录制时长
    private String itemSettingValue2 = "";//分辨率
    private String itemSettingValue3 = "";//录制音开关
    private String itemSettingValue4 = "";//碰撞灵敏度
    private String itemSettingValue5 = "";//停车监控 开关
    private String itemSettingValue6 = "";//软件版本

    /**
     * Last raw response of each request, written from the pool thread. The result handlers receive
     * the response as an argument rather than reading these fields.
     */
    String setRecordingDurationResult = null;
    String setVideoResolutionResult = null;
    String setSoundSwitchResult = null;
    String setGsrSensitivityResult = null;
    String setParkMonitorResult = null;
    String wifiInfoResult = null;
    String wifiChangeResult = null;
    String cardInfoResult = null;
    String formatSDResult = null;
    String factoryResetResult = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment framework attaches the
        // returned view to the container.
        mView = inflater.inflate(R.layout.fragment_hz_pro_setting, null);
        initView();
        return mView;
    }

    private void initView() {
        // The fragment registers with EventBus here and unregisters in onDestroyView. Keeping
        // these two calls paired matters because every new view registers again.
        EventBus.getDefault().register(this);
        recodeTime = mView.findViewById(R.id.recode_time);
        ivRecordingSwitchSlider = mView.findViewById(R.id.iv_recording_switch_slider);
        collisionSensitivity = mView.findViewById(R.id.collision_sensitivity);
        ivParkingMonitorSwitchSlider = mView.findViewById(R.id.iv_parking_monitor_switch_slider);
        videoResolution = mView.findViewById(R.id.video_resolution);
        dvrVersion = mView.findViewById(R.id.dvr_version);
        tvAppVersion = mView.findViewById(R.id.tv_app_version);
        // Each row's click is routed to onClick, which picks the action by the row id.
        mView.findViewById(R.id.rl_recode_time).setOnClickListener(this);
        mView.findViewById(R.id.rl_video_resolution).setOnClickListener(this);
        mView.findViewById(R.id.rl_collision_sensitivity).setOnClickListener(this);
        mView.findViewById(R.id.rl_parking_monitor).setOnClickListener(this);
        mView.findViewById(R.id.rl_ssid_set).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_format).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_info).setOnClickListener(this);
        mView.findViewById(R.id.rl_factory_rest).setOnClickListener(this);


        // The two switch images also go to onClick. A tap sends a request rather than flipping the
        // switch on the spot.
        ivRecordingSwitchSlider.setOnClickListener(this);
        ivParkingMonitorSwitchSlider.setOnClickListener(this);

        // The lists are filled before any dialog can be opened, because onClick hands them to the
        // dialogs.
        initArrayList();
        initDialog();

        // The version label joins a string resource with the installed app's version name.
        tvAppVersion.setText(VLCApplication.getStringResource(R.string.app_version_name)
                + AppInfoUtils.getVersionName(VLCApplication.getAppContext()));
    }

    /**
     * Rebuilds the three option lists from scratch, so calling this again replaces the old lists
     * instead of adding duplicates. The order added is the order the dialog shows, and each string
     * is sent to the device as a setting value exactly as written.
     */
    public void initArrayList(){
        recSpiltDurationList = new ArrayList<String>();
        recResolutionList = new ArrayList<String>();
        gsrSensitivityList = new ArrayList<String>();
        recSpiltDurationList.add("1MIN");
        recSpiltDurationList.add("3MIN");
        recSpiltDurationList.add("5MIN");
        recResolutionList.add("1440P@30fps");
        recResolutionList.add("1080P@30fps");
        gsrSensitivityList.add("Level4");
        gsrSensitivityList.add("Level2");
        gsrSensitivityList.add("Level0");
    }

    /**
     * Builds each dialog once with the fragment's context. The selection callbacks pass the chosen
     * string (title) to the matching sender; the int type is ignored.
     */
    public void initDialog(){
        mRecordingDurationDialog = new SettingCommonItemDialog(getContext());
        mRecordingDurationDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String title, int type) {
                super.onSure(title, type);
                recordingDuration(title);
            }
        });

        mVideoResolutionDialog = new SettingCommonItemDialog(getContext());
        mVideoResolutionDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String title, int type) {
                super.onSure(title, type);
                videoResolution(title);
            }
        });

        mGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mGsrSensitivityDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String title, int type) {
                super.onSure(title, type);
                gsrSensitivity(title);
            }
        });

        // The SN and product arguments are ignored. Confirming the format dialog only starts
        // formatSD, and closing it does nothing.
        mFormatSDDialog = new FormatSDDialog(getContext());
        mFormatSDDialog.setListener(new FormatSDDialog.DialogListener() {
            @Override
            public void onClick(String SN, String product) {
                formatSD();
            }

            @Override
            public void onClose() {

            }
        });

        mSDCardInfoDialog = new SDCardInfoDialog(getContext());

        mWiFiInfoDialog = new WiFiInfoDialog(getContext());
        // Whatever the action, the SSID and password entered in the dialog are sent to the device
        // through wifiChange.
        mWiFiInfoDialog.setEventListener(new EventListener<String>() {
            @Override
            public void onAction(EnumUtils.EventListenerAction action, String ssid, String password) {
                super.onAction(action, ssid, password);
                wifiChange(ssid, password);
            }
        });
    }


    /**
     * Used when the fragment is a page in a pager. Each time the page becomes visible, the
     * settings are fetched again so the screen matches the device's current values.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            initData();
        }
    }

    private void initData() {
        dvrSetting();
    }

    /**
     * Shows a cancel/confirm warning. Despite its general name, the confirm button always runs
     * factoryReset, and cancel only dismisses the dialog.
     */
    private void confirmSetProperty(String msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips_warning)
                .setMessage(msg)
                .setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.confirm_sure,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                factoryReset();//恢复出厂
                            }
                        })
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        // For the list dialogs, the isShowing guard stops a double tap from showing a dialog
        // twice. The content is set right after show().
        int id = v.getId();
        if (id == R.id.rl_recode_time) {
            if (mRecordingDurationDialog != null && !mRecordingDurationDialog.isShowing()) {
                mRecordingDurationDialog.show();
                mRecordingDurationDialog.setContentData(recSpiltDurationList);
            }
        } else if (id == R.id.rl_video_resolution) {
            if (mVideoResolutionDialog != null && !mVideoResolutionDialog.isShowing()) {
                mVideoResolutionDialog.show();
                mVideoResolutionDialog.setContentData(recResolutionList);
            }
        } else if (id == R.id.rl_collision_sensitivity) {
            if (mGsrSensitivityDialog != null && !mGsrSensitivityDialog.isShowing()) {
                mGsrSensitivityDialog.show();
                mGsrSensitivityDialog.setContentData(gsrSensitivityList);
            }
        } else if (id == R.id.rl_ssid_set) {
            // The Wi-Fi dialog is not opened here. wifiINFO opens it only after the device returns
            // its current SSID and key.
            wifiINFO();
        } else if (id == R.id.rl_card_format) {
            if (mFormatSDDialog != null && !mFormatSDDialog.isShowing()) {
                mFormatSDDialog.show();
            }
        } else if (id == R.id.rl_card_info) {
            cardINFO();
        } else if (id == R.id.rl_factory_rest) {
            // Factory reset needs an explicit confirmation first, and the request is sent only
            // from the dialog's confirm button.
            confirmSetProperty(getString(R.string.msg_factory_reset));
        } else if (id == R.id.iv_recording_switch_slider) {
            // Switch taps send the opposite of the current state. The image and the state field
            // change only when the device reports success.
            soundSwitch();
        } else if (id == R.id.iv_parking_monitor_switch_slider) {
            parkMonitor();
        }
    }

    /**
     * Dismisses any open dialog so that none outlives the view's window, then unregisters from
     * EventBus to balance the registration in initView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecordingDurationDialog != null && mRecordingDurationDialog.isShowing()){
            mRecordingDurationDialog.dismiss();
        }
        if (mVideoResolutionDialog != null && mVideoResolutionDialog.isShowing()){
            mVideoResolutionDialog.dismiss();
        }
        if (mGsrSensitivityDialog != null && mGsrSensitivityDialog.isShowing()){
            mGsrSensitivityDialog.dismiss();
        }
        if (mWiFiInfoDialog != null && mWiFiInfoDialog.isShowing()){
            mWiFiInfoDialog.dismiss();
        }
        if (mSDCardInfoDialog != null && mSDCardInfoDialog.isShowing()){
            mSDCardInfoDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }


    /**
     * The device's string, or the string picked in the dialog, is passed through
     * TextStringUtils.changeString with the current context before it is displayed.
     */
    private void setRecSpiltDuration(String cmd) {
        recodeTime.setText(TextStringUtils.changeString(getContext(), cmd));
    }

    private void setRecResolution(String cmd) {
        videoResolution.setText(TextStringUtils.changeString(getContext(), cmd));
    }

    /**
     * Compares without regard to case, so "OFF" from the settings response matches "off". Any
     * other value leaves recordingState and the switch image as they were.
     */
    private void setMovieMic(String cmd) {
        if (cmd.equalsIgnoreCase("off")) {
            recordingSwitchToggle(false);
        } else if (cmd.equalsIgnoreCase("on")) {
            recordingSwitchToggle(true);
        }
    }

    /**
     * Keeps recordingState and the image in step. soundSwitch reads recordingState to decide which
     * value to send next.
     */
    private void recordingSwitchToggle(boolean on) {
        recordingState = on;
        ivRecordingSwitchSlider.setImageResource(on ? R.mipmap.set_swich_open : R.mipmap.set_swich_close);
    }

    private void setGsrSensitivity(String cmd) {
        collisionSensitivity.setText(TextStringUtils.changeString(getContext(), cmd));
    }

    /**
     * Same matching as setMovieMic, but against the DVRCommand action constants. A value that
     * matches neither leaves parkingMonitorState unchanged.
     */
    private void setParkingMonitor(String cmd) {
        if (cmd.equalsIgnoreCase(DVRCommand.ACTION_OFF)) {
            parkingMonitorSwitchToggle(false);
        } else if (cmd.equalsIgnoreCase(DVRCommand.ACTION_ON)) {
            parkingMonitorSwitchToggle(true);
        }
    }

    /**
     * Keeps parkingMonitorState and the image in step; parkMonitor reads the state to choose the
     * value it sends.
     */
    private void parkingMonitorSwitchToggle(boolean on) {
        parkingMonitorState = on;
        ivParkingMonitorSwitchSlider.setImageResource(on ? R.mipmap.set_swich_open : R.mipmap.set_swich_close);
    }

    /**
     * Queries every setting in one request on a pool thread. A bad URL is rethrown as a
     * RuntimeException on that thread. A null response skips the UI update, so the screen keeps
     * its previous values.
     */
    private void dvrSetting() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SETTING());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String hzParamValueTaskResult = CameraCommand.sendRequest(url);
            // The local variable shadows the field, so "this." is needed to store the response in
            // the field.
            this.hzParamValueTaskResult = hzParamValueTaskResult;
            if (hzParamValueTaskResult != null) {
                paramValueDVR(hzParamValueTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * The isAdded check comes before requireActivity, which throws once the fragment is detached.
     * The view updates are posted to the UI thread because this method is called from the pool
     * thread.
     */
    public void paramValueDVR(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            // The third argument is the fallback used when a key is missing. For example, a
            // response without Camera.Menu.GSensor sends "LEVEL0" to setGsrSensitivity.
            itemSettingValue1 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.LoopingVideo", "1minute");
            itemSettingValue2 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.Videores", "1080P");
            itemSettingValue3 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.PowerSound", "OFF");
            itemSettingValue4 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.GSensor", "LEVEL0");
            itemSettingValue5 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.ParkingMonitor", "DISABLE");
            itemSettingValue6 = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.FWversion", "GEELY2K");
            setRecSpiltDuration(itemSettingValue1);
            setRecResolution(itemSettingValue2);
            // The PowerSound value drives the recording-audio switch, through the "on"/"off" match
            // in setMovieMic.
            setMovieMic(itemSettingValue3);
            setGsrSensitivity(itemSettingValue4);
            setParkingMonitor(itemSettingValue5);
            // A blank firmware value shows as an empty label.
            dvrVersion.setText(StringUtils.stringEmpty(itemSettingValue6, ""));
        });
    }

    /**
     * The choice is stored before the request starts, because the result handler shows
     * currentVideoLogDuration rather than anything from the response. For example, picking "3MIN"
     * sends API_DVR_SET_VALUE("LoopingVideo", "3MIN"), and on success the label shows the
     * converted "3MIN".
     */
    private void recordingDuration(String set) {
        currentVideoLogDuration = set;
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_VALUE("LoopingVideo", set));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String setRecordingDurationResult = CameraCommand.sendRequest(url);
            this.setRecordingDurationResult = setRecordingDurationResult;
            if (setRecordingDurationResult != null) {
                recordingDurationResult(setRecordingDurationResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * Runs on the pool thread, then posts to the UI thread. On success the label and a
     * confirmation toast update; on failure only the failure toast shows and the label keeps its
     * old value.
     */
    private void recordingDurationResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                setRecSpiltDuration(currentVideoLogDuration);
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Same flow as recordingDuration, using the "Videores" key and currentVideoResolution.
     */
    private void videoResolution(String set) {
        currentVideoResolution = set;
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_VALUE("Videores", set));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String setVideoResolutionResult = CameraCommand.sendRequest(url);
            this.setVideoResolutionResult = setVideoResolutionResult;
            if (setVideoResolutionResult != null) {
                videoResolutionResult(setVideoResolutionResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * On success the resolution label shows currentVideoResolution; otherwise only the failure
     * toast is shown.
     */
    private void videoResolutionResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                setRecResolution(currentVideoResolution);
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * The value is computed on the pool thread from recordingState. If recordingState is true,
     * ACTION_OFF is sent; if it is false, ACTION_ON is sent.
     */
    private void soundSwitch() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_VALUE("PowerSound", recordingState ? DVRCommand.ACTION_OFF : DVRCommand.ACTION_ON));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String setSoundSwitchResult = CameraCommand.sendRequest(url);
            this.setSoundSwitchResult = setSoundSwitchResult;
            if (setSoundSwitchResult != null) {
                soundSwitchResult(setSoundSwitchResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void soundSwitchResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            // Flips the local state instead of reading it back from the response. This stays
            // correct only as long as recordingState mirrored the device before the tap.
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                recordingSwitchToggle(!recordingState);
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Same flow as recordingDuration, using the "GSensor" key and currentDvrSensitivity. The sent
     * value is one of the Level strings from gsrSensitivityList.
     */
    private void gsrSensitivity(String set) {
        currentDvrSensitivity = set;
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_VALUE("GSensor", set));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String setGsrSensitivityResult = CameraCommand.sendRequest(url);
            this.setGsrSensitivityResult = setGsrSensitivityResult;
            if (setGsrSensitivityResult != null) {
                gsrSensitivityResult(setGsrSensitivityResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * On success the sensitivity label shows the picked level; otherwise only the failure toast is
     * shown.
     */
    private void gsrSensitivityResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                setGsrSensitivity(currentDvrSensitivity);
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Same toggle logic as soundSwitch: a true parkingMonitorState sends ACTION_OFF, and a false
     * one sends ACTION_ON.
     */
    private void parkMonitor() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_VALUE("ParkingMonitor", parkingMonitorState ? DVRCommand.ACTION_OFF : DVRCommand.ACTION_ON));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String setParkMonitorResult = CameraCommand.sendRequest(url);
            this.setParkMonitorResult = setParkMonitorResult;
            if (setParkMonitorResult != null) {
                parkMonitorResult(setParkMonitorResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void parkMonitorResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            // The switch flips only after the device confirms, mirroring soundSwitchResult.
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                parkingMonitorSwitchToggle(!parkingMonitorState);
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Reads the device's current Wi-Fi SSID and key so that the edit dialog opens already filled
     * in.
     */
    private void wifiINFO() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_WIFI_INFO());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String wifiInfoResult = CameraCommand.sendRequest(url);
            this.wifiInfoResult = wifiInfoResult;
            if (wifiInfoResult != null) {
                wifiInfoResult(wifiInfoResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    public void wifiInfoResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                // A missing key becomes an empty string, so the dialog opens with an empty field
                // instead of failing.
                String ssid = DVRCommand.getDvrValueByKey(rsp, "Net.WIFI_AP.SSID", "");
                String password = DVRCommand.getDvrValueByKey(rsp, "Net.WIFI_AP.CryptoKey", "");
                // The dialog is shown before editSSIDInfo fills it. If it is already open, the
                // fetched values are dropped.
                if (mWiFiInfoDialog != null && !mWiFiInfoDialog.isShowing()) {
                    mWiFiInfoDialog.show();
                    mWiFiInfoDialog.editSSIDInfo(ssid, password);
                }
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Sends the SSID and key together in one request built by API_DVR_SET_WIFI. This task calls
     * wifiChangeResult without first checking the response for null.
     */
    private void wifiChange(String ssid, String password) {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SET_WIFI("Net.WIFI_AP.SSID", ssid, "Net.WIFI_AP.CryptoKey", password));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String wifiChangeResult = CameraCommand.sendRequest(url);
            this.wifiChangeResult = wifiChangeResult;
            wifiChangeResult(wifiChangeResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * Reports the Wi-Fi change only with a toast; the page keeps no SSID state.
     */
    public void wifiChangeResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Fetches the card's total and free values; the details dialog opens only when the response
     * succeeds.
     */
    private void cardINFO() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_SD_INFO());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String cardInfoResult = CameraCommand.sendRequest(url);
            this.cardInfoResult = cardInfoResult;
            if (cardInfoResult != null) {
                cardInfoResult(cardInfoResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * Each value is divided by 1000 and formatted with one decimal and a "GB" suffix. For example,
     * a Total of "15560" gives 15.56 and shows as "15.6GB". If parsing fails, the values not yet
     * parsed stay 0 and the stack trace is printed. String.format uses the default locale, so the
     * decimal separator can differ between devices.
     */
    public void cardInfoResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                String sdTotal = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.CardInfo.Total", "0");
                String sdFree = DVRCommand.getDvrValueByKey(rsp, "Camera.Menu.CardInfo.Free", "0");
                double total = 0;
                double free = 0;
                try {
                    total = Double.parseDouble(sdTotal) / 1000.0;
                    free = Double.parseDouble(sdFree) / 1000.0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mSDCardInfoDialog != null && !mSDCardInfoDialog.isShowing()) {
                    mSDCardInfoDialog.show();
                    mSDCardInfoDialog.setData(String.format("%.1fGB", total), String.format("%.1fGB", free));
                }
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Started only from the format dialog's confirm action. The result is reported by toast alone.
     */
    private void formatSD() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_FORMAT_SD());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String formatSDResult = CameraCommand.sendRequest(url);
            this.formatSDResult = formatSDResult;
            if (formatSDResult != null) {
                formatSDResult(formatSDResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * Success and failure change no view state here; the user sees a toast either way.
     */
    public void formatSDResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * Started only from the confirm button in confirmSetProperty. Like wifiChange, it passes the
     * response on without a null check.
     */
    private void factoryReset() {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(DVRCommand.API_DVR_FACTORY());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String factoryResetResult = CameraCommand.sendRequest(url);
            this.factoryResetResult = factoryResetResult;
            factoryResetResult(factoryResetResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    /**
     * Only a toast reports the outcome. The settings on screen are not re-fetched until the page
     * becomes visible again.
     */
    public void factoryResetResult(String rsp) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (DVRCommand.isDvrResponseSuccess(rsp)) {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send));
            } else {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

}
