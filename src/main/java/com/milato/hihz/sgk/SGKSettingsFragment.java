/*
 * Shows and edits the settings of a device reached over HTTP, using request URLs built by
 * SGKCommand. A posted EventBus event with the subscribed tag starts loading. Loading first stops
 * recording if it is running, then runs a chain of requests: enter settings, fetch the option
 * lists and SD card info, then fetch the current values. Every request runs on the
 * ShortTimeTaskPool, and its response is applied on the UI thread only while the fragment is still
 * added. Option lists filled from the item response are shared with the value parsing and the
 * choice dialogs, because the device reports each setting as a zero-based index into its list. A
 * choice is sent as its position; on success the single value is read back and displayed.
 */
package com.milato.hihz.sgk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.dialog.SettingCommonItemDialog;
import com.milato.hihz.dialog.YZSetWifiNameDialog;
import com.milato.hihz.dialog.YZSetWifiPwdDialog;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.AppInfoUtils;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.ToastUtils;
import com.milato.hihz.view.FormatSDDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.yz.bean.DeviceAttrBean;
import com.milato.hihz.yz.bean.ItemValueBean;
import com.milato.hihz.yz.bean.SettingParamItemsBean;
import com.milato.hihz.yz.bean.SettingParamValueBean;
import com.milato.hihz.yz.utils.TextStringUtils;

import java.net.URL;
import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Serves as the click listener for every settings row and switch, and as the receiver of the
 * tagged EventBus event that starts loading.
 */
public class SGKSettingsFragment extends BaseFragment implements View.OnClickListener{
    private View mView = null;
    protected LayoutInflater mInflater = null;
    private TextView dvrVersion = null;
    private YZSetWifiNameDialog mYZSetWifiNameDialog = null;
    private YZSetWifiPwdDialog mYZSetWifiPwdDialog = null;
    private FormatSDDialog mFormatSDDialog = null;
    private SDCardInfoDialog mSDCardInfoDialog = null;

    /**
     * Stays "0GB" until an SD info response is parsed, and is only read when the card info dialog
     * opens.
     */
    private String sdFreeNum = "0GB";
    private String sdTotalNum = "0GB";
    /**
     * Labels in the order the device lists them, so a label's position is the index value the
     * device sends and accepts.
     */
    private ArrayList<String> recSpiltDurationList = null;
    private SettingCommonItemDialog mRecordingDurationDialog = null;
    private TextView recodeTime = null;

    private ArrayList<String> recResolutionList = null;
    private SettingCommonItemDialog mVideoResolutionDialog = null;
    private TextView videoResolution = null;


    /**
     * Filled with the fixed entries "0" and "1" once the device reports a mic item, so a mic value
     * of 1 maps to "1" and turns the switch on.
     */
    private ArrayList<String> micList = null;
    private ImageView ivRecordingSwitchSlider = null;
    /**
     * Mirrors the mic switch image, so a tap can send the opposite value without asking the device
     * first.
     */
    private boolean recordingState = false;


    private ArrayList<String> gsrSensitivityList = null;
    private TextView collisionSensitivity = null;
    private SettingCommonItemDialog mGsrSensitivityDialog = null;

    private ArrayList<String> parkingMonitorList = null;
    private ImageView ivParkingMonitorSwitchSlider = null;
    /**
     * Mirrors the parking monitor switch image and plays the same role for its toggle that
     * recordingState plays for the mic.
     */
    private boolean parkingMonitorState = false;


    private RelativeLayout rlParkingMonitor = null;
    private View vParkingMonitor = null;

    private ArrayList<String> parkGsrSensitivityList = null;
    private SettingCommonItemDialog mParkGsrSensitivityDialog = null;
    private TextView parkGsrSensitivity = null;

    private RelativeLayout rlParkGsrSensitivity = null;
    private View vParkGsrSensitivity = null;

    private TextView tvAppVersion = null;

    /**
     * Latest raw response of each request, written from pool threads; a null means the response
     * was null, and the code then takes its failure path.
     */
    String sgkEnterSettingTaskResult = null;
    String sgkParamItemsTaskResult = null;
    String sgkParamValueTaskResult = null;
    String sgkSDInfoTaskResult = null;
    String sgkSetWiFiSSIDTaskResult = null;
    String sgkSetWiFiPwdTaskResult = null;
    String sgkSetWiFiRebootTaskResult = null;
    String sgkSDFormatTaskResult = null;
    String sgkResetTaskResult = null;
    String sgkItemSettingTaskResult = null;
    String sgkItemValueTaskResult = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is added by the fragment
        // manager.
        mView =  inflater.inflate(R.layout.fragment_yz_setting, null);
        initView();
        return mView;
    }

    private void initView(){
        // Registers so that the tagged event can trigger loading; onDestroyView must unregister,
        // or events would reach a fragment whose views are gone.
        EventBus.getDefault().register(this);
        recodeTime = mView.findViewById(R.id.recode_time);
        ivRecordingSwitchSlider = mView.findViewById(R.id.iv_recording_switch_slider);
        collisionSensitivity = mView.findViewById(R.id.collision_sensitivity);
        ivParkingMonitorSwitchSlider =  mView.findViewById(R.id.iv_parking_monitor_switch_slider);
        videoResolution = mView.findViewById(R.id.video_resolution);
        dvrVersion = mView.findViewById(R.id.dvr_version);
        parkGsrSensitivity = mView.findViewById(R.id.tv_park_gsr_sensitivity);

        rlParkingMonitor = mView.findViewById(R.id.rl_parking_monitor);
        vParkingMonitor = mView.findViewById(R.id.v_parking_monitor);
        rlParkGsrSensitivity = mView.findViewById(R.id.rl_park_gsr_sensitivity);
        vParkGsrSensitivity = mView.findViewById(R.id.v_park_gsr_sensitivity);
        tvAppVersion = mView.findViewById(R.id.tv_app_version);

        mView.findViewById(R.id.rl_recode_time).setOnClickListener(this);
        mView.findViewById(R.id.rl_video_resolution).setOnClickListener(this);
        mView.findViewById(R.id.rl_collision_sensitivity).setOnClickListener(this);
        mView.findViewById(R.id.rl_parking_monitor).setOnClickListener(this);
        mView.findViewById(R.id.rl_ssid_set).setOnClickListener(this);
        mView.findViewById(R.id.rl_ssid_pwd_set).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_format).setOnClickListener(this);
        mView.findViewById(R.id.rl_card_info).setOnClickListener(this);
        mView.findViewById(R.id.rl_factory_rest).setOnClickListener(this);
        mView.findViewById(R.id.rl_park_gsr_sensitivity).setOnClickListener(this);
        ivRecordingSwitchSlider.setOnClickListener(this);
        ivParkingMonitorSwitchSlider.setOnClickListener(this);
        // The lists must exist before the dialogs are used and before any response is parsed,
        // since both read and fill these same instances.
        initArrayList();
        initDialog();
        tvAppVersion.setText(VLCApplication.getStringResource(R.string.app_version_name)+ AppInfoUtils.getVersionName(VLCApplication.getAppContext()));
    }

    /**
     * Creates empty lists; until the item response is parsed, every choice dialog shows no entries
     * and every value lookup finds no option.
     */
    public void initArrayList(){
        recSpiltDurationList = new ArrayList<>();

        recResolutionList =  new ArrayList<>();

        micList = new ArrayList<>();

        gsrSensitivityList = new ArrayList<>();

        parkingMonitorList = new ArrayList<>();

        parkGsrSensitivityList = new ArrayList<>();
    }

    /**
     * Each choice dialog sends the chosen position unchanged as the value, and later read-backs
     * use values as indexes into the same list. For example, picking the second resolution entry
     * sends "rec_resolution" with "1", and a read-back value of 1 shows that entry again.
     */
    public void initDialog(){
        mRecordingDurationDialog = new SettingCommonItemDialog(getContext());
        mRecordingDurationDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int position) {
                super.onSure(content, position);
                mSGKDVRItemSettingTask("rec_split_duration", String.valueOf(position));
            }
        });

        mVideoResolutionDialog = new SettingCommonItemDialog(getContext());
        mVideoResolutionDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int position) {
                super.onSure(content, position);
                mSGKDVRItemSettingTask("rec_resolution", String.valueOf(position));
            }
        });
        mGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mGsrSensitivityDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int position) {
                super.onSure(content, position);
                mSGKDVRItemSettingTask("gsr_sensitivity", String.valueOf(position));
            }
        });
        mParkGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mParkGsrSensitivityDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int position) {
                super.onSure(content, position);
                mSGKDVRItemSettingTask("park_gsr_sensitivity", String.valueOf(position));
            }
        });
        // Any click reported by the format dialog starts formatting, whatever type and name it
        // passes.
        mFormatSDDialog = new FormatSDDialog(getContext());
        mFormatSDDialog.setListener(new FormatSDDialog.DialogListener() {
            @Override
            public void onClose() {

            }

            @Override
            public void onClick(String type, String name) {
                mSGKDVRSDFormatTask();
            }
        });
        mSDCardInfoDialog = new SDCardInfoDialog(getContext());
        mYZSetWifiNameDialog = new YZSetWifiNameDialog(getContext());
        // The SSID entered is sent as is; the response decides whether a Wi-Fi reboot follows.
        mYZSetWifiNameDialog.setOnInputValueCallback(new YZSetWifiNameDialog.OnInputValueCallback() {
            @Override
            public void onInputValueConfirm(String value) {
                mSGKDVRSetWiFiSSIDTask(value);
            }
        });
        mYZSetWifiPwdDialog = new YZSetWifiPwdDialog(getContext());
        // Sends the new password, then closes the name dialog as well.
        mYZSetWifiPwdDialog.setOnInputValueCallback(new YZSetWifiPwdDialog.OnInputValueCallback() {
            @Override
            public void onInputValueConfirm(String value) {
                mSGKDVRSetWiFiPwdTask(value);
                mYZSetWifiNameDialog.dismiss();
            }
        });
    }

    /**
     * If recording is running, it first sends rec=0 without a loading spinner, and
     * recorderStateResult then starts the enter-setting chain. Otherwise the chain starts at once.
     * The firmware version comes from the cached device attributes, not from this chain.
     */
    private void initData(){
        if(SGKCommand.isIsCurrentRecording()) {
            mSGKDVRItemSettingTask("rec", "0");
        }else{
            mSGKDVREnterSettingTask();
        }
        dvrVersion.setText(SGKCommand.getDeviceAttrBean().getInfo().getSoftver());
    }

    /**
     * Only the positive button starts the factory reset; cancel just closes the warning.
     */
    private void confirmSetProperty(String msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips_warning)
                .setMessage(msg)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSGKDVRResetTask();
                    }
                })
                .create().show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.rl_recode_time){
            if(mRecordingDurationDialog != null && !mRecordingDurationDialog.isShowing()) {
                mRecordingDurationDialog.show();
                mRecordingDurationDialog.setContentData(recSpiltDurationList);
            }
        }else if(id == R.id.rl_video_resolution){
            if(mVideoResolutionDialog != null && !mVideoResolutionDialog.isShowing()) {
                mVideoResolutionDialog.show();
                mVideoResolutionDialog.setContentData(recResolutionList);
            }
        }else if(id == R.id.rl_collision_sensitivity){
            if(mGsrSensitivityDialog != null && !mGsrSensitivityDialog.isShowing()) {
                mGsrSensitivityDialog.show();
                mGsrSensitivityDialog.setContentData(gsrSensitivityList);
            }
        }else if(id == R.id.rl_parking_monitor){
        }else if(id == R.id.rl_ssid_set){
            if(mYZSetWifiNameDialog != null && !mYZSetWifiNameDialog.isShowing()) {
                mYZSetWifiNameDialog.show();
                // Pre-fills the current SSID from the cached device attributes, while the password
                // field starts empty.
                mYZSetWifiNameDialog.defaultValue(SGKCommand.getDeviceAttrBean().getInfo().getSsid());
            }
        }else if(id == R.id.rl_ssid_pwd_set){
            if(mYZSetWifiPwdDialog != null && !mYZSetWifiPwdDialog.isShowing()) {
                mYZSetWifiPwdDialog.show();
                mYZSetWifiPwdDialog.defaultValue("");
            }
        }else if(id == R.id.rl_card_format){
            if(mFormatSDDialog != null && !mFormatSDDialog.isShowing()) {
                mFormatSDDialog.show();
            }
        }else if(id == R.id.rl_card_info){
            if(mSDCardInfoDialog != null && !mSDCardInfoDialog.isShowing()) {
                mSDCardInfoDialog.show();
                // Shows the sizes from the last parsed SD info response, or "0GB" for both if none
                // has arrived.
                mSDCardInfoDialog.setData(sdTotalNum,sdFreeNum);
            }
        }else if(id == R.id.rl_factory_rest){
            confirmSetProperty(getString(R.string.msg_factory_reset));
        }else if(id == R.id.iv_recording_switch_slider){
            // Sends the opposite of the shown state: with recordingState false it sends "mic"="1".
            // The switch image changes only after the value is read back.
            mSGKDVRItemSettingTask("mic",(!recordingState ? "1" : "0"));
        }else if(id == R.id.iv_parking_monitor_switch_slider){
            mSGKDVRItemSettingTask("parking_monitor",(!parkingMonitorState ? "1" : "0"));
        }else if(id == R.id.rl_park_gsr_sensitivity){
            if(mParkGsrSensitivityDialog != null && !mParkGsrSensitivityDialog.isShowing()) {
                mParkGsrSensitivityDialog.show();
                mParkGsrSensitivityDialog.setContentData(parkGsrSensitivityList);
            }
        }
    }

    /**
     * Starts the loading chain: enter settings, then items and SD info in parallel on the pool,
     * then values. The enter response is stored but not checked, so the chain goes on even if it
     * is null.
     */
    private void mSGKDVREnterSettingTask(){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getEnterSetting());
            } catch (Exception e) {
                // A malformed URL ends this task with an unchecked exception on the pool thread,
                // so no later step of the chain runs.
                throw new RuntimeException(e);
            }
            sgkEnterSettingTaskResult = CameraCommand.sendRequest(url);
            mSGKDVRParamItemsTask();
            // Passes false so that the SD info step leaves the spinner to the value step, which
            // may finish later.
            mSGKDVRSDInfoTask(false);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    private void mSGKDVRParamItemsTask(){
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getParamItems());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkParamItemsTaskResult = CameraCommand.sendRequest(url);
            // On a null response the lists keep their old contents, empty on first load, and
            // values are still fetched; hasOption then hides settings with no options.
            if(sgkParamItemsTaskResult != null) {
                paramItemsSGKDVR(sgkParamItemsTaskResult);
            }else{
                mSGKDVRParamValueTask();
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Parses the option lists on the UI thread, clearing all six first so a repeated load does not
     * append duplicates. Items with unknown names are skipped. If the fragment is no longer added,
     * it returns before fetching values, because requireActivity would throw.
     */
    public void paramItemsSGKDVR(String result) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            SettingParamItemsBean responseBean = GsonUtils.getInstance().getGson().fromJson(result, SettingParamItemsBean.class);
            if (responseBean != null) {
                recSpiltDurationList.clear();
                recResolutionList.clear();
                micList.clear();
                gsrSensitivityList.clear();
                parkingMonitorList.clear();
                parkGsrSensitivityList.clear();
                for (SettingParamItemsBean.InfoDTO infoDTO : responseBean.getInfo()) {
                    switch (infoDTO.getName()) {
                        case "rec_resolution":
                            recResolutionList.addAll(infoDTO.getItems());
                            break;
                        case "mic":
                            // the mic switch is always off/on as "0"/"1"
                            micList.add("0");
                            micList.add("1");
                            break;
                        case "gsr_sensitivity":
                            gsrSensitivityList.addAll(infoDTO.getItems());
                            break;
                        case "parking_monitor":
                            parkingMonitorList.addAll(infoDTO.getItems());
                            break;
                        case "rec_split_duration":
                            recSpiltDurationList.addAll(infoDTO.getItems());
                            break;
                        case "park_gsr_sensitivity":
                            parkGsrSensitivityList.addAll(infoDTO.getItems());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The value request is queued right after the parse is posted to the UI thread, not from
        // inside the posted block.
        mSGKDVRParamValueTask();
    }

    private void mSGKDVRParamValueTask(){
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getParamValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkParamValueTaskResult = CameraCommand.sendRequest(url);
            // The spinner is dismissed as soon as any response arrives, null or not.
            forceDismissLoading();
            if(sgkParamValueTaskResult != null) {
                paramValueSGKDVR(sgkParamValueTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Each value is a zero-based index into the list of the same name, looked up only when in
     * range. The parking monitor rows are shown only if the device reported those items in this
     * response and are hidden otherwise.
     */
    public void paramValueSGKDVR(String result) {
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
            SettingParamValueBean responseBean = GsonUtils.getInstance().getGson().fromJson(result, SettingParamValueBean.class);
            if (responseBean != null) {
                boolean hasParkingMonitor = false;
                boolean hasParkGsrSensitivity = false;
                for (SettingParamValueBean.InfoDTO infoDTO : responseBean.getInfo()) {
                    switch (infoDTO.getName()) {
                        case "rec_resolution":
                            // Unlike the other items, an out-of-range resolution falls back to the
                            // first entry. With three labels, a value of 5 shows label 0; with no
                            // labels nothing is shown.
                            if(recResolutionList.size() > infoDTO.getValue()) {
                                setRecResolution(recResolutionList.get(infoDTO.getValue()));
                            }else if(!recResolutionList.isEmpty()){
                                setRecResolution(recResolutionList.get(0));
                            }
                            break;
                        case "mic":
                            if(hasOption(micList, infoDTO.getValue())) {
                                setMovieMic(micList.get(infoDTO.getValue()));
                            }
                            break;
                        case "gsr_sensitivity":
                            if(hasOption(gsrSensitivityList, infoDTO.getValue())) {
                                setGsrSensitivity(gsrSensitivityList.get(infoDTO.getValue()));
                            }
                            break;
                        case "parking_monitor":
                            hasParkingMonitor = true;
                            if(hasOption(parkingMonitorList, infoDTO.getValue())) {
                                setParkingMonitor(parkingMonitorList.get(infoDTO.getValue()));
                            }
                            break;
                        case "rec_split_duration":
                            if(hasOption(recSpiltDurationList, infoDTO.getValue())) {
                                setRecSpiltDuration(recSpiltDurationList.get(infoDTO.getValue()));
                            }
                            break;
                        case "park_gsr_sensitivity":
                            if(hasOption(parkGsrSensitivityList, infoDTO.getValue())) {
                                setParkGsrSensitivity(parkGsrSensitivityList.get(infoDTO.getValue()));
                            }
                            hasParkGsrSensitivity = true;
                            break;
                        default:
                            break;
                    }
                }
                rlParkingMonitor.setVisibility(hasParkingMonitor ? View.VISIBLE : View.GONE);
                vParkingMonitor.setVisibility(hasParkingMonitor ? View.VISIBLE : View.GONE);
                rlParkGsrSensitivity.setVisibility(hasParkGsrSensitivity ? View.VISIBLE : View.GONE);
                vParkGsrSensitivity.setVisibility(hasParkGsrSensitivity ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The flag decides whether this step dismisses the spinner: false inside the enter chain, true
     * when refreshing after a format.
     */
    private void mSGKDVRSDInfoTask(boolean isForceDismissLoading){
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getSDInfo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSDInfoTaskResult = CameraCommand.sendRequest(url);
            if(sgkSDInfoTaskResult != null) {
                setSDInfo(sgkSDInfoTaskResult,isForceDismissLoading);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * A non-null response goes to wifiRebootSGKDVR, which checks it for "success". A null one
     * reports failure, since the empty string does not contain "success".
     */
    private void mSGKDVRSetWiFiSSIDTask(String ssid){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.setWiFiSSID(ssid));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSetWiFiSSIDTaskResult = CameraCommand.sendRequest(url);
            if(sgkSetWiFiSSIDTaskResult != null) {
                wifiRebootSGKDVR(sgkSetWiFiSSIDTaskResult);
            }else{
                sendCommandStateSGKDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Follows the same path as the SSID change: a non-null response goes to the reboot check, a
     * null one reports failure.
     */
    private void mSGKDVRSetWiFiPwdTask(String pwd){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.setWiFiPwd(pwd));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSetWiFiPwdTaskResult = CameraCommand.sendRequest(url);
            if(sgkSetWiFiPwdTaskResult != null) {
                wifiRebootSGKDVR(sgkSetWiFiPwdTaskResult);
            }else{
                sendCommandStateSGKDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * The last step of an SSID or password change; the toast shown depends on whether this
     * response contains "success".
     */
    private void mSGKDVRSetWiFiRebootTask(){
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.wifiReboot());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSetWiFiRebootTaskResult = CameraCommand.sendRequest(url);
            if(sgkSetWiFiRebootTaskResult != null) {
                sendCommandStateSGKDVR(sgkSetWiFiRebootTaskResult);
            }else{
                sendCommandStateSGKDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * On success the spinner stays up until the SD info refresh dismisses it; on failure or a null
     * response it is dismissed with a failure toast.
     */
    private void mSGKDVRSDFormatTask(){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.sdFormat());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkSDFormatTaskResult = CameraCommand.sendRequest(url);
            if(sgkSDFormatTaskResult != null) {
                sendSDFormatStateSGKDVR(sgkSDFormatTaskResult);
            }else{
                sendSDFormatStateSGKDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * The success toast is shown whatever the reset request returns; the response is only stored.
     */
    private void mSGKDVRResetTask(){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.reset());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkResetTaskResult = CameraCommand.sendRequest(url);
            sendCommandStateSGKDVR("success");
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * "rec" is sent silently and its result goes to recorderStateResult. Every other item shows
     * the spinner, and on success its value is read back through itemSettingCommandResult.
     */
    private void mSGKDVRItemSettingTask(String item, String value){
        if(!item.equals("rec")){
            showLoading();
        }
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.setParamValue(item,value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkItemSettingTaskResult = CameraCommand.sendRequest(url);
            if(item.equalsIgnoreCase("rec")) {
                recorderStateResult(value, sgkItemSettingTaskResult);
            }else{
                itemSettingCommandResult(item, sgkItemSettingTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Reads back one item after a successful change, so the screen shows what the device now holds
     * rather than what was requested.
     */
    private void mSGKDVRItemValueTask(String item){
        showLoading();
        Runnable task = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getParamValue(item));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkItemValueTaskResult = CameraCommand.sendRequest(url);
            // Called even when the response is null; itemValueCommandResult then only dismisses
            // the spinner.
            itemValueCommandResult(item, sgkItemValueTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Closes dialogs that are still showing, so none outlives the views, and ends the EventBus
     * registration made in initView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mRecordingDurationDialog != null && mRecordingDurationDialog.isShowing()){
            mRecordingDurationDialog.dismiss();
        }
        if(mVideoResolutionDialog != null && mVideoResolutionDialog.isShowing()){
            mVideoResolutionDialog.dismiss();
        }
        if(mGsrSensitivityDialog != null && mGsrSensitivityDialog.isShowing()){
            mGsrSensitivityDialog.dismiss();
        }
        if(mYZSetWifiNameDialog != null && mYZSetWifiNameDialog.isShowing()){
            mYZSetWifiNameDialog.dismiss();
        }
        if(mYZSetWifiPwdDialog != null && mYZSetWifiPwdDialog.isShowing()){
            mYZSetWifiPwdDialog.dismiss();
        }
        if(mSDCardInfoDialog != null && mSDCardInfoDialog.isShowing()){
            mSDCardInfoDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Guards index lookups: with two entries, 0 and 1 pass, while -1 and 2 fail.
     */
    private boolean hasOption(ArrayList<String> list, int index) {
        return index >= 0 && index < list.size();
    }

    private void setRecSpiltDuration(String time){
        recodeTime.setText(TextStringUtils.changeString(getContext(),time));
    }

    private void setRecResolution(String resolution){
        videoResolution.setText(TextStringUtils.changeString(getContext(),resolution));
    }

    /**
     * Only "0" and "1" change the switch; any other label leaves it and recordingState as they
     * were.
     */
    private void setMovieMic(String value){
        if(value.equalsIgnoreCase("0")){
            recordingSwitchToggle(false);
        }else if(value.equalsIgnoreCase("1")){
            recordingSwitchToggle(true);
        }
    }

    /**
     * Keeps the flag and the image in step, since the next tap reads the flag to choose the value
     * to send.
     */
    private void recordingSwitchToggle(boolean state){
        recordingState = state;
        ivRecordingSwitchSlider.setImageResource(state ? R.mipmap.set_swich_open :R.mipmap.set_swich_close);
    }

    private void setGsrSensitivity(String gsr){
        collisionSensitivity.setText(TextStringUtils.changeString(getContext(),gsr));
    }

    /**
     * Matches the device's "off" and "on" labels ignoring case; any other label leaves the switch
     * unchanged.
     */
    private void setParkingMonitor(String value){
        if(value.equalsIgnoreCase("off")){
            parkingMonitorSwitchToggle(false);
        }else if(value.equalsIgnoreCase("on")){
            parkingMonitorSwitchToggle(true);
        }
    }

    private void setParkGsrSensitivity(String gsr){
        parkGsrSensitivity.setText(TextStringUtils.changeString(getContext(),gsr));
    }

    private void parkingMonitorSwitchToggle(boolean state){
        parkingMonitorState = state;
        ivParkingMonitorSwitchSlider.setImageResource(state ? R.mipmap.set_swich_open :R.mipmap.set_swich_close);
    }

    /**
     * Converts the free and total sizes with FileUtil.getSDGBSize and stores them for the card
     * info dialog; nothing on screen is updated here.
     */
    private void setSDInfo(String result,boolean isForceDismissLoading){
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if(isForceDismissLoading) {
                forceDismissLoading();
            }
            DeviceAttrBean deviceAttrBean = GsonUtils.getInstance().getGson().fromJson(result, DeviceAttrBean.class);
            if(deviceAttrBean != null){
                sdFreeNum = FileUtil.getSDGBSize(deviceAttrBean.getInfo().getFree());
                sdTotalNum = FileUtil.getSDGBSize(deviceAttrBean.getInfo().getTotal());
            }
        });
    }

    /**
     * Runs on the pool thread. On success it keeps the spinner and sends the reboot request;
     * otherwise it posts a failure toast and dismisses the spinner, if the fragment is still
     * added.
     */
    private void wifiRebootSGKDVR(String result) {
        if(result.contains("success")){
            mSGKDVRSetWiFiRebootTask();
        }else if(isAdded()){
            requireActivity().runOnUiThread(() -> {
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
                forceDismissLoading();
            });
        }
    }

    /**
     * The toast is chosen by whether the text contains "success", so the empty string passed on
     * null responses always shows failure.
     */
    private void sendCommandStateSGKDVR(String result){
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
            ToastUtils.show(VLCApplication.getStringResource(result.contains("success") ? R.string.command_format_send : R.string.command_format_send_failed));
        });
    }

    /**
     * The toast is shown at once in both cases. On success the spinner stays until
     * mSGKDVRSDInfoTask(true) has parsed the new sizes.
     */
    private void sendSDFormatStateSGKDVR(String result){
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if(result.contains("success")){
                mSGKDVRSDInfoTask(true);
            }else {
                forceDismissLoading();
            }
            ToastUtils.show(VLCApplication.getStringResource(result.contains("success") ? R.string.command_format_send : R.string.command_format_send_failed));
        });
    }

    /**
     * On success the spinner stays up while the value is read back; a null or non-success response
     * ends with a failure toast.
     */
    private void itemSettingCommandResult(String param,String result){
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            if (result != null && result.contains("success")) {
                mSGKDVRItemValueTask(param);
            } else {
                forceDismissLoading();
                ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
            }
        });
    }

    /**
     * A result of 0 counts as success: it shows the success toast and displays the label at the
     * returned index, without a range check. A nonzero result shows only the failure toast, an
     * unparsable body shows a failure toast, and a null response only dismisses the spinner.
     */
    private void itemValueCommandResult(String param,String result){
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
            if(result != null) {
                ItemValueBean responseBean = GsonUtils.getInstance().getGson().fromJson(result, ItemValueBean.class);
                if (responseBean != null) {
                    ToastUtils.show(VLCApplication.getStringResource(responseBean.getResult() == 0 ? R.string.command_format_send:R.string.command_format_send_failed));
                    if (responseBean.getResult() == 0) {
                        switch (param) {
                            case "rec_resolution":
                                setRecResolution(recResolutionList.get(responseBean.getInfo().getValue()));
                                break;
                            case "mic":
                                setMovieMic(micList.get(responseBean.getInfo().getValue()));
                                break;
                            case "gsr_sensitivity":
                                setGsrSensitivity(gsrSensitivityList.get(responseBean.getInfo().getValue()));
                                break;
                            case "parking_monitor":
                                setParkingMonitor(parkingMonitorList.get(responseBean.getInfo().getValue()));
                                break;
                            case "rec_split_duration":
                                setRecSpiltDuration(recSpiltDurationList.get(responseBean.getInfo().getValue()));
                                break;
                            case "park_gsr_sensitivity":
                                setParkGsrSensitivity(parkGsrSensitivityList.get(responseBean.getInfo().getValue()));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    ToastUtils.show(VLCApplication.getStringResource(R.string.command_format_send_failed));
                }
            }
        });
    }

    /**
     * The first argument holds the value that was sent, not an item name. Sending "0" sets
     * SGKCommand.isStopRecord. The enter-setting chain then runs whatever the response was.
     */
    private void recorderStateResult(String item,String result){
        if(item.equals("0")) {
            SGKCommand.isStopRecord = true;
        }
        mSGKDVREnterSettingTask();
    }

    /**
     * Loading starts only when an event with this tag is posted, not when the view is created.
     */
    @Subscriber(tag = "HZ000119")
    private void intoDVRSetting(String page){
        initData();
    }
}
