/*
 * Drives a settings screen for a recorder device reached over HTTP, where every request is built
 * by YZCommand, sent by CameraCommand on a ShortTimeTaskPool thread, and its reply handed back to
 * the UI thread. When an EventBus event tagged "HZ000119" arrives, initData stops recording if
 * needed and then runs a chain: enter settings, fetch the option lists for each setting, fetch the
 * current values as indices into those lists, and fetch SD card sizes. Choice dialogs and switches
 * send a chosen index through setParamValue. On a "success" reply, that one item is read back and
 * its display refreshed. Wi-Fi name or password changes are followed by a Wi-Fi reboot request,
 * and card format by an SD info refresh.
 */
package com.milato.hihz.yz;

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
import com.milato.hihz.yz.utils.YZCommand;

import java.net.URL;
import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 行车记录仪的设置
 */
public class YZSettingsFragment extends BaseFragment implements View.OnClickListener{

    private View mView = null;
    protected LayoutInflater mInflater = null;
    private TextView dvrVersion = null;


    private YZSetWifiNameDialog mYZSetWifiNameDialog = null;
    private YZSetWifiPwdDialog mYZSetWifiPwdDialog = null;
    private FormatSDDialog mFormatSDDialog = null;
    private SDCardInfoDialog mSDCardInfoDialog = null;

    /**
     * Free and total SD sizes shown by the SD info dialog; they keep these defaults until a SD
     * info reply has been parsed.
     */
    private String sdFreeNum = "0GB";
    private String sdTotalNum = "0GB";

    //循环录像(分段时间)
    private ArrayList<String> recSpiltDurationList = null;
    private SettingCommonItemDialog mRecordingDurationDialog = null;
    private TextView recodeTime = null;

    //视频分辨率
    private ArrayList<String> recResolutionList = null;
    private SettingCommonItemDialog mVideoResolutionDialog = null;
    private TextView videoResolution = null;

    //麦克风
    private ArrayList<String> micList = null;
    private ImageView ivRecordingSwitchSlider = null;
    /**
     * Mirrors the mic switch as last confirmed by the device; a tap sends the opposite value, and
     * only a later value read-back changes it.
     */
    private boolean recordingState = false;

    //碰撞灵敏度
    private ArrayList<String> gsrSensitivityList = null;
    private TextView collisionSensitivity = null;
    private SettingCommonItemDialog mGsrSensitivityDialog = null;

    //停车监控
    private ArrayList<String> parkingMonitorList = null;
    private ImageView ivParkingMonitorSwitchSlider = null;
    /**
     * Mirrors the parking monitor switch the same way as recordingState does for the mic.
     */
    private boolean parkingMonitorState = false;
    /**
     * This row and its divider are shown only when the values reply contains a parking_monitor
     * entry.
     */
    private RelativeLayout rlParkingMonitor = null;
    private View vParkingMonitor = null;

    //停车碰撞灵敏度
    private ArrayList<String> parkGsrSensitivityList = null;
    private SettingCommonItemDialog mParkGsrSensitivityDialog = null;
    private TextView parkGsrSensitivity = null;
    /**
     * This row and its divider are shown only when the values reply contains a
     * park_gsr_sensitivity entry.
     */
    private RelativeLayout rlParkGsrSensitivity = null;
    private View vParkGsrSensitivity = null;

    private TextView tvAppVersion = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_yz_setting, null);
        // initView registers with EventBus, and onDestroyView unregisters, so each created view is
        // paired with exactly one registration.
        initView();
        return mView;
    }

    private void initView() {
        // Registration is needed before the tagged event can start initData; nothing loads until
        // that event arrives.
        EventBus.getDefault().register(this);
        recodeTime = (TextView)mView.findViewById(R.id.recode_time);
        ivRecordingSwitchSlider = (ImageView) mView.findViewById(R.id.iv_recording_switch_slider);
        collisionSensitivity = (TextView) mView.findViewById(R.id.collision_sensitivity);
        ivParkingMonitorSwitchSlider = (ImageView) mView.findViewById(R.id.iv_parking_monitor_switch_slider);
        videoResolution = (TextView) mView.findViewById(R.id.video_resolution);
        dvrVersion = (TextView) mView.findViewById(R.id.dvr_version);
        parkGsrSensitivity = (TextView) mView.findViewById(R.id.tv_park_gsr_sensitivity);
        rlParkingMonitor = (RelativeLayout)mView.findViewById(R.id.rl_parking_monitor);
        vParkingMonitor = (View) mView.findViewById(R.id.v_parking_monitor);
        rlParkGsrSensitivity = (RelativeLayout) mView.findViewById(R.id.rl_park_gsr_sensitivity);
        vParkGsrSensitivity = (View) mView.findViewById(R.id.v_park_gsr_sensitivity);
        tvAppVersion = (TextView) mView.findViewById(R.id.tv_app_version);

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

        // The lists must exist before the dialogs and result handlers use them; they stay empty
        // until the items reply is parsed.
        initArrayList();
        initDialog();

        // Shows the app's own version name after a label prefix; the recorder's firmware version
        // is set separately in initData.
        tvAppVersion.setText(VLCApplication.getStringResource(R.string.app_version_name)+AppInfoUtils.getVersionName(VLCApplication.getAppContext()));
    }


    /**
     * Creates empty option lists; paramItemsYZDVR clears and refills them on each settings entry.
     */
    public void initArrayList() {
        recSpiltDurationList =new ArrayList<>();
        recResolutionList =new ArrayList<>();
        micList =new ArrayList<>();
        gsrSensitivityList = new ArrayList<>();
        parkingMonitorList = new ArrayList<>();
        parkGsrSensitivityList = new ArrayList<>();
    }

    /**
     * Each choice dialog reports the position the user picked, which is sent as the setting's
     * value string. For example, picking the third entry of the resolution list sends
     * rec_resolution with "2".
     */
    public void initDialog(){

        //定时录像Dialog
        mRecordingDurationDialog = new SettingCommonItemDialog(getContext());
        mRecordingDurationDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int index) {
                super.onSure(content, index);
                mYZDVRItemSettingTask("rec_split_duration",String.valueOf(index));
            }
        });
        //分辨率Dialog
        mVideoResolutionDialog = new SettingCommonItemDialog(getContext());
        mVideoResolutionDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int index) {
                super.onSure(content, index);
                mYZDVRItemSettingTask("rec_resolution",String.valueOf(index));
            }
        });

        mGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mGsrSensitivityDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int index) {
                super.onSure(content, index);
                mYZDVRItemSettingTask("gsr_sensitivity",String.valueOf(index));
            }
        });

        mParkGsrSensitivityDialog = new SettingCommonItemDialog(getContext());
        mParkGsrSensitivityDialog.setCallback(new DialogCallback() {
            @Override
            public void onSure(String content, int index) {
                super.onSure(content, index);
                mYZDVRItemSettingTask("park_gsr_sensitivity",String.valueOf(index));
            }
        });
        //sd卡格式化
        mFormatSDDialog = new FormatSDDialog(getContext());
        // The format and capacity arguments are not used; confirming always sends the plain format
        // request.
        mFormatSDDialog.setListener(new FormatSDDialog.DialogListener() {
            @Override
            public void onClick(String format, String capacity) {
                mYZDVRSDFormatTask();
            }

            @Override
            public void onClose() {

            }
        });
        //SD卡信息
        mSDCardInfoDialog = new SDCardInfoDialog(getContext());

        //SetWifiName
        mYZSetWifiNameDialog = new YZSetWifiNameDialog(getContext());
        // The typed name is sent as is; a "success" reply leads to a Wi-Fi reboot request.
        mYZSetWifiNameDialog.setOnInputValueCallback(new YZSetWifiNameDialog.OnInputValueCallback() {
            @Override
            public void onInputValueConfirm(String name) {
                mYZDVRSetWiFiSSIDTask(name);
            }
        });
        //SetWifiPwd
        mYZSetWifiPwdDialog = new YZSetWifiPwdDialog(getContext());
        // After sending the password, this also dismisses the name dialog if it is open.
        mYZSetWifiPwdDialog.setOnInputValueCallback(new YZSetWifiPwdDialog.OnInputValueCallback() {
            @Override
            public void onInputValueConfirm(String pwd) {
                mYZDVRSetWiFiPwdTask(pwd);
                mYZSetWifiNameDialog.dismiss();
            }
        });
    }

    /**
     * If the device is recording, recording is stopped first, and recorderStateResult then starts
     * the settings chain; otherwise the chain starts directly.
     */
    private void initData() {
        //请求设置状态
        if(YZCommand.isIsCurrentRecording()){
            mYZDVRItemSettingTask("rec","0");
        }else{
            mYZDVREnterSettingTask();
        }

        // The firmware version comes from the device attributes held by YZCommand, not from any
        // reply in this class.
        dvrVersion.setText(YZCommand.getDeviceAttrBean().getInfo().getSoftver());


    }

    /**
     * The message is shown for confirmation; the positive button always triggers the factory reset
     * request, whatever text was passed.
     */
    private void confirmSetProperty(String property) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips_warning)
                .setMessage(property)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //恢复出厂设置回调
                        mYZDVRResetTask();
                    }
                }).create().show();
    }



    @Override
    public void onClick(View view) {
        // Choice rows open their dialog only if it is not already showing, then load it with the
        // current option list, which may be empty if no items reply was parsed.
        int id = view.getId();
        if(id == R.id.rl_recode_time){
            if(mRecordingDurationDialog!=null&&!mRecordingDurationDialog.isShowing()){
                mRecordingDurationDialog.show();
                mRecordingDurationDialog.setContentData(recSpiltDurationList);
            }
        }else if(id == R.id.rl_video_resolution){
            if(mVideoResolutionDialog!=null&&!mVideoResolutionDialog.isShowing()){
                mVideoResolutionDialog.show();
                mVideoResolutionDialog.setContentData(recResolutionList);
            }
        }else if(id == R.id.rl_collision_sensitivity){
            if(mGsrSensitivityDialog!=null&&!mGsrSensitivityDialog.isShowing()){
                mGsrSensitivityDialog.show();
                mGsrSensitivityDialog.setContentData(gsrSensitivityList);
            }
        }else if(id == R.id.iv_recording_switch_slider){
            // Sends the inverse of the confirmed state: "0" when the switch shows on, "1" when it
            // shows off. The icon does not change until the value is read back.
            mYZDVRItemSettingTask("mic",recordingState ?"0":"1");
        }else if(id == R.id.iv_parking_monitor_switch_slider){
            mYZDVRItemSettingTask("parking_monitor",parkingMonitorState ?"0":"1");
        }else if(id == R.id.rl_ssid_set){
            if(mYZSetWifiNameDialog!=null&&!mYZSetWifiNameDialog.isShowing()){
                mYZSetWifiNameDialog.show();
                // Prefills the current network name from the stored device attributes.
                mYZSetWifiNameDialog.defaultValue(YZCommand.getDeviceAttrBean().getInfo().getSsid());
            }
        }else if(id == R.id.rl_ssid_pwd_set){
            if(mYZSetWifiPwdDialog!=null&&!mYZSetWifiPwdDialog.isShowing()){
                mYZSetWifiPwdDialog.show();
                // The password field always starts blank, because no stored password is read.
                mYZSetWifiPwdDialog.defaultValue("");
            }
        }else if(id == R.id.rl_card_format){
            if(mFormatSDDialog!=null&&!mFormatSDDialog.isShowing()){
                mFormatSDDialog.show();
            }
        }else if(id == R.id.rl_card_info){
            if(mSDCardInfoDialog!=null&&!mSDCardInfoDialog.isShowing()){
                mSDCardInfoDialog.show();
                // Passes the sizes from the last SD info reply, or "0GB" for both if none has been
                // parsed.
                mSDCardInfoDialog.setData(sdTotalNum,sdFreeNum);
            }
        }else if(id == R.id.rl_factory_rest){
            confirmSetProperty(getString(R.string.msg_factory_reset));
        }else if(id == R.id.rl_park_gsr_sensitivity){
            if(mParkGsrSensitivityDialog!=null&&!mParkGsrSensitivityDialog.isShowing()){
                mParkGsrSensitivityDialog.show();
                mParkGsrSensitivityDialog.setContentData(parkGsrSensitivityList);
            }
        }

    }



    /**
     * First step of the load chain. The spinner shown here is dismissed in mYZDVRParamValueTask
     * once the values request returns, whether or not it got a reply.
     */
    private void mYZDVREnterSettingTask() {
        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getEnterSetting());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The reply is stored but not checked; the items and SD info requests run even if
            // entering settings returned null.
            yzEnterSettingTaskResult = CameraCommand.sendRequest(url);


            //请求设置项请求
            mYZDVRParamItemsTask();

            //请求sd信息
            mYZDVRSDInfoTask(false);

        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last enter-settings request, written from a pool thread.
     */
    String yzEnterSettingTaskResult =null;


    /**
     * Fetches the option lists. A null reply still goes on to the values request, and with empty
     * lists paramValueYZDVR can show nothing.
     */
    private void mYZDVRParamItemsTask() {
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getParamItems());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzParamItemsTaskResult = CameraCommand.sendRequest(url);
            if(yzParamItemsTaskResult!=null){
                paramItemsYZDVR(yzParamItemsTaskResult);
            }else{
                mYZDVRParamValueTask();
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last items request, written from a pool thread.
     */
    String yzParamItemsTaskResult =null;

    /**
     * Parses the option lists on the UI thread, so the lists are only changed there, then starts
     * the values request. If the fragment is detached, it returns before both steps and the chain
     * stops.
     */
    public void paramItemsYZDVR(String json){

        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {
            SettingParamItemsBean infoBean = GsonUtils.getInstance().getGson().fromJson(json, SettingParamItemsBean.class);
            if(infoBean!=null){
                // Clearing first keeps a second entry into settings from appending duplicate
                // options.
                recSpiltDurationList.clear();
                recResolutionList.clear();
                micList.clear();
                gsrSensitivityList.clear();
                parkingMonitorList.clear();
                parkGsrSensitivityList.clear();
                for(SettingParamItemsBean.InfoDTO infoItem : infoBean.getInfo()){
                    // Names not matched below are ignored, so unknown settings from the device
                    // have no effect.
                    switch(infoItem.getName()){

                        case "rec_split_duration":
                            recSpiltDurationList.addAll(infoItem.getItems());
                            break;
                        case "rec_resolution":
                            recResolutionList.addAll(infoItem.getItems());
                            break;
                        case "mic":
                            micList.addAll(infoItem.getItems());
                            break;
                        case "gsr_sensitivity":
                            gsrSensitivityList.addAll(infoItem.getItems());
                            break;
                        case "parking_monitor":
                            parkingMonitorList.addAll(infoItem.getItems());
                            break;
                        case "park_gsr_sensitivity":
                            parkGsrSensitivityList.addAll(infoItem.getItems());
                            break;

                    }

                }
            }

        });

        // Runs on the calling pool thread right after the parse was posted. The values reply is
        // posted to the UI queue later, so the lists are filled before values are looked up.
        mYZDVRParamValueTask();
    }


    /**
     * Fetches the current value index for every setting and ends the load spinner as soon as the
     * request returns.
     */
    private void mYZDVRParamValueTask() {
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getParamValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzParamValueTaskResult = CameraCommand.sendRequest(url);

            forceDismissLoading();

            if(yzParamValueTaskResult!=null){
                paramValueYZDVR(yzParamValueTaskResult);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last values request, written from a pool thread.
     */
    String yzParamValueTaskResult = null;


    /**
     * Maps each value index to its option text and updates the rows and switches, then shows or
     * hides the parking rows depending on whether the device reported them.
     */
    public void paramValueYZDVR(String json){

        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
            SettingParamValueBean infoBean = GsonUtils.getInstance().getGson().fromJson(json, SettingParamValueBean.class);

            if(infoBean!=null){
                // These flags are set whenever a name appears, even if its index is out of range,
                // so a row can be shown with its old text.
                boolean hasPackingMonitor = false;
                boolean hasParkGsrSensitivity = false;
                for(SettingParamValueBean.InfoDTO infoItem : infoBean.getInfo()){
                    switch(infoItem.getName()){

                        case "rec_resolution":
                            // Resolution alone falls back to the first option when the index is
                            // too large: with 3 options and value 5, option 0 is shown. A negative
                            // index would fail here, because only the upper bound is checked.
                            if(recResolutionList.size()>infoItem.getValue()) {
                                setRecResolution(recResolutionList.get(infoItem.getValue()));
                            }else if(!recResolutionList.isEmpty()){
                                setRecResolution(recResolutionList.get(0));
                            }
                            break;
                        case "gsr_sensitivity":
                            // Other settings are updated only when the index is within their list;
                            // otherwise their row keeps its previous text or switch state.
                            if(hasOption(gsrSensitivityList, infoItem.getValue())) {
                                setGsrSensitivity(gsrSensitivityList.get(infoItem.getValue()));
                            }
                            break;
                        case "parking_monitor":
                            if(hasOption(parkingMonitorList, infoItem.getValue())) {
                                setParkingMonitor(parkingMonitorList.get(infoItem.getValue()));
                            }
                            hasPackingMonitor = true;
                            break;
                        case "rec_split_duration":
                            if(hasOption(recSpiltDurationList, infoItem.getValue())) {
                                setRecSpiltDuration(recSpiltDurationList.get(infoItem.getValue()));
                            }
                            break;
                        case "mic":
                            if(hasOption(micList, infoItem.getValue())) {
                                setMovieMic(micList.get(infoItem.getValue()));
                            }
                            break;
                        case "park_gsr_sensitivity":
                            if(hasOption(parkGsrSensitivityList, infoItem.getValue())) {
                                setParkGsrSensitivity(parkGsrSensitivityList.get(infoItem.getValue()));
                            }
                            hasParkGsrSensitivity = true;
                            break;

                    }

                }


                // A device that omits these names loses both rows and their dividers from the
                // screen.
                rlParkingMonitor.setVisibility(hasPackingMonitor?View.VISIBLE:View.GONE);
                vParkingMonitor.setVisibility(hasPackingMonitor?View.VISIBLE:View.GONE);
                rlParkGsrSensitivity.setVisibility(hasParkGsrSensitivity?View.VISIBLE:View.GONE);
                vParkGsrSensitivity.setVisibility(hasParkGsrSensitivity?View.VISIBLE:View.GONE);

            }

        });
    }


    /**
     * Reads SD free and total sizes. needWaitting is true only after a format, when the format
     * spinner should end once this reply is handled.
     */
    private void mYZDVRSDInfoTask(boolean needWaitting) {


        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getSDInfo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSDInfoTaskResult = CameraCommand.sendRequest(url);
            // A null reply skips setSDInfo, so the stored sizes keep their previous values.
            if(yzSDInfoTaskResult!=null){
                setSDInfo(yzSDInfoTaskResult,needWaitting);
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);

    }
    String yzSDInfoTaskResult = null;


    //更改名称
    private void mYZDVRSetWiFiSSIDTask(String name) {
        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.setWiFiSSID(name));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSetWiFiSSIDTaskResult = CameraCommand.sendRequest(url);
            if(yzSetWiFiSSIDTaskResult!=null){
                wifiRebootYZDVR(yzSetWiFiSSIDTaskResult);
            }else{
                sendCommandStateYZDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last name change, written from a pool thread.
     */
    String yzSetWiFiSSIDTaskResult = null;

    //设置wifi密码
    private void mYZDVRSetWiFiPwdTask(String pwd) {
        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.setWiFiPwd(pwd));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSetWiFiPwdTaskResult = CameraCommand.sendRequest(url);

            if(yzSetWiFiPwdTaskResult!=null){
                wifiRebootYZDVR(yzSetWiFiPwdTaskResult);
            }else{
                sendCommandStateYZDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last password change, written from a pool thread.
     */
    String yzSetWiFiPwdTaskResult = null;


    /**
     * Asks the device to restart Wi-Fi so the new name or password takes effect. Its reply decides
     * the toast, and both outcomes end the spinner.
     */
    private void mYZDVRSetWiFiRebootTask() {

        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.wifiReboot());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSetWiFiRebootTaskResult = CameraCommand.sendRequest(url);

            if(yzSetWiFiRebootTaskResult!=null){
                sendCommandStateYZDVR(yzSetWiFiRebootTaskResult);
            }else{
                sendCommandStateYZDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);

    }
    /**
     * Raw reply of the last Wi-Fi reboot request, written from a pool thread.
     */
    String yzSetWiFiRebootTaskResult =null;


    //yz 格式化
    private void mYZDVRSDFormatTask() {
        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.sdFormat());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzSDFormatTaskResult = CameraCommand.sendRequest(url);

            if(yzSDFormatTaskResult!=null){
                sendSDFormatStateYZDVR(yzSDFormatTaskResult);
            }else{
                sendSDFormatStateYZDVR("");
            }
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);

    }
    /**
     * Raw reply of the last format request, written from a pool thread.
     */
    String yzSDFormatTaskResult =null;

    //恢复出厂设置
    private void mYZDVRResetTask() {

        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.reset());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzResetTaskResult = CameraCommand.sendRequest(url);
            sendCommandStateYZDVR("success");
        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    String yzResetTaskResult = null;


    //设置项设置
    private void mYZDVRItemSettingTask(String item,String value) {

        if(!item.equals("rec")) {
            showLoading();
        }
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.setParamValue(item,value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzItemSettingTaskResult = CameraCommand.sendRequest(url);

            // The check ignores case here, while the spinner check above is exact, so "REC" would
            // show a spinner and still be handled as a recording command.
            if(item.equalsIgnoreCase("rec")){
                recorderStateResult(value,yzItemSettingTaskResult);
            }else{
                itemSettingCommandResult(item,yzItemSettingTaskResult);
            }

        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }

    /**
     * Raw reply of the last single-setting request, written from a pool thread.
     */
    String yzItemSettingTaskResult = null;


    //单独获取设置项值
    private void mYZDVRItemValueTask(String item) {
        showLoading();
        Runnable task = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getParamValue(item));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzItemValueTaskResult = CameraCommand.sendRequest(url);

            itemValueCommandResult(item,yzItemValueTaskResult);

        };
        ShortTimeTaskPool.getInstance().getPool().execute(task);
    }
    /**
     * Raw reply of the last single-value read, written from a pool thread.
     */
    String yzItemValueTaskResult = null;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mRecordingDurationDialog!=null&&mRecordingDurationDialog.isShowing()){
            mRecordingDurationDialog.dismiss();
        }
        if(mVideoResolutionDialog!=null&&mVideoResolutionDialog.isShowing()){
            mVideoResolutionDialog.dismiss();
        }
        if(mGsrSensitivityDialog!=null&&mGsrSensitivityDialog.isShowing()){
            mGsrSensitivityDialog.dismiss();
        }
        if(mYZSetWifiNameDialog!=null&&mYZSetWifiNameDialog.isShowing()){
            mYZSetWifiNameDialog.dismiss();
        }
        if(mYZSetWifiPwdDialog!=null&&mYZSetWifiPwdDialog.isShowing()){
            mYZSetWifiPwdDialog.dismiss();
        }
        if(mSDCardInfoDialog!=null&&mSDCardInfoDialog.isShowing()){
            mSDCardInfoDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }


    /**
     * Bounds check for a reported index: with 3 options, 0 to 2 pass, while 3 or -1 fail.
     */
    private boolean hasOption(ArrayList<String> list, int index) {
        return index >= 0 && index < list.size();
    }

    /**
     * Shows the option text after passing it through TextStringUtils.changeString.
     */
    private void setRecSpiltDuration(String value){
        recodeTime.setText(TextStringUtils.changeString(getContext(),value));
    }
    private void setRecResolution(String value){
        videoResolution.setText(TextStringUtils.changeString(getContext(),value));
    }

    /**
     * Only "on" and "off" match, ignoring case; any other option text leaves the switch as it was.
     */
    private void setMovieMic(String value){
        if(value.equalsIgnoreCase("off")){
            recordingSwitchToggle(false);
        }else if(value.equalsIgnoreCase("on")){
            recordingSwitchToggle(true);
        }
    }

    /**
     * Keeps the flag and the icon in step; onClick reads the flag to choose the next value to
     * send.
     */
    private void recordingSwitchToggle(boolean enable) {
        this.recordingState = enable;
        ivRecordingSwitchSlider.setImageResource(recordingState ? R.mipmap.set_swich_open : R.mipmap.set_swich_close);
    }

    private void setGsrSensitivity(String value){
        collisionSensitivity.setText(TextStringUtils.changeString(getContext(),value));
    }

    /**
     * Same on/off mapping as setMovieMic, applied to the parking monitor switch.
     */
    private void setParkingMonitor(String value){
        if(value.equalsIgnoreCase("off")){
            parkingMonitorSwitchToggle(false);
        }else if(value.equalsIgnoreCase("on")){
            parkingMonitorSwitchToggle(true);
        }
    }
    private void setParkGsrSensitivity(String value){
        parkGsrSensitivity.setText(TextStringUtils.changeString(getContext(),value));
    }

    /**
     * Keeps parkingMonitorState and its icon in step for the next tap.
     */
    private void parkingMonitorSwitchToggle(boolean enable) {
        parkingMonitorState = enable;
        ivParkingMonitorSwitchSlider.setImageResource(parkingMonitorState ? R.mipmap.set_swich_open : R.mipmap.set_swich_close);
    }



    //设置sd卡信息
    private void setSDInfo(String json,boolean needWaitting){

        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {

            // Only the post-format refresh ends the spinner here; during the initial load,
            // mYZDVRParamValueTask owns it.
            if(needWaitting) {
                forceDismissLoading();
            }

            DeviceAttrBean infoBean = GsonUtils.getInstance().getGson().fromJson(json, DeviceAttrBean.class);

            if(infoBean!=null){
                // FileUtil.getSDGBSize formats the free and total fields for display.
                sdFreeNum = FileUtil.getSDGBSize(infoBean.getInfo().getFree());
                sdTotalNum = FileUtil.getSDGBSize(infoBean.getInfo().getTotal());
            }

        });
    }


    /**
     * Runs on the pool thread. A reply containing "success" goes straight to the reboot request,
     * with the spinner left up. Any other reply shows the failure toast, but only if the fragment
     * is attached.
     */
    private void wifiRebootYZDVR(String rebootResult){

        if(rebootResult.contains("success")) {
            mYZDVRSetWiFiRebootTask();
        }else if(isAdded()){
            requireActivity().runOnUiThread(() -> {

                String result =  VLCApplication.getStringResource(R.string.command_format_send_failed);
                ToastUtils.show(result);
                forceDismissLoading();
            });
        }

    }

    /**
     * Ends the spinner and shows "sent" if the reply contains "success"; otherwise it shows
     * failure. Callers pass "" for a missing reply to force failure.
     */
    private void sendCommandStateYZDVR(String result){

        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
            String messageFormat =  VLCApplication.getStringResource(result.contains("success")?R.string.command_format_send:R.string.command_format_send_failed);

            ToastUtils.show(messageFormat);
        });
    }

    /**
     * After a format, on success the spinner is kept until the SD info refresh ends it; on failure
     * it is ended here.
     */
    private void sendSDFormatStateYZDVR(String result){

        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {
            if(result.contains("success")) {
                mYZDVRSDInfoTask(true);
            }else{
                forceDismissLoading();
            }
            // The toast is shown right away, before the refreshed SD sizes arrive.
            String messageFormat =  VLCApplication.getStringResource(result.contains("success")?R.string.command_format_send:R.string.command_format_send_failed);

            ToastUtils.show(messageFormat);
        });
    }

    /**
     * Checks a change to an ordinary setting. A reply containing "success" triggers a read-back of
     * that item, which keeps the spinner until itemValueCommandResult.
     */
    private void itemSettingCommandResult(String item,String commandResult){
        if(!isAdded()) {
            return;
        }

        // A null reply from a setting request dismisses the spinner shown by
        // mYZDVRItemSettingTask and shows the failure toast, as a refusal does.
        requireActivity().runOnUiThread(() -> {
            if(commandResult!=null && commandResult.contains("success")){
                mYZDVRItemValueTask(item);
            }else {

                forceDismissLoading();
                String messageFormat = VLCApplication.getStringResource(R.string.command_format_send_failed);

                ToastUtils.show(messageFormat);

            }

        });
    }

    /**
     * Shows the outcome of the read-back and, when the device reports result 0, displays the
     * option at the returned index for that item.
     */
    private void itemValueCommandResult(String item,String commandResult){
        if(!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> {
            forceDismissLoading();
                // A null reply ends the spinner with no toast and no display change.
                if(commandResult!=null){

                    ItemValueBean itemValueBean = GsonUtils.getInstance().getGson().fromJson(commandResult, ItemValueBean.class);
                    if(itemValueBean!=null){
                        // A result of 0 counts as success; any other value shows the failure toast
                        // and leaves the display unchanged.
                        String messageFormat = VLCApplication.getStringResource(itemValueBean.getResult()==0?R.string.command_format_send:R.string.command_format_send_failed);

                        ToastUtils.show(messageFormat);

                        if(itemValueBean.getResult()==0){
                            switch(item){
                                case "rec_split_duration":
                                    // The returned value is an index into the option list from the
                                    // items reply, with no bounds check in any of these cases.
                                    setRecSpiltDuration(recSpiltDurationList.get(itemValueBean.getInfo().getValue()));
                                    break;
                                case "rec_resolution":
                                    setRecResolution(recResolutionList.get(itemValueBean.getInfo().getValue()));
                                    break;
                                case "mic":
                                    setMovieMic(micList.get(itemValueBean.getInfo().getValue()));
                                    break;
                                case "gsr_sensitivity":
                                    setGsrSensitivity(gsrSensitivityList.get(itemValueBean.getInfo().getValue()));
                                    break;
                                case "parking_monitor":
                                    setParkingMonitor(parkingMonitorList.get(itemValueBean.getInfo().getValue()));
                                    break;
                                case "park_gsr_sensitivity":
                                    setParkGsrSensitivity(parkGsrSensitivityList.get(itemValueBean.getInfo().getValue()));
                                    break;
                            }

                        }
                    }else{
                        String messageFormat = VLCApplication.getStringResource(R.string.command_format_send_failed);
                        ToastUtils.show(messageFormat);
                    }


                }


        });

    }

    //录制状态结果返回
    private void recorderStateResult(String value,String commandResult){
        // Setting YZCommand.isStopRecord marks that this screen stopped recording.
        if(value.equals("0")){
            YZCommand.isStopRecord = true;
        }
        // The settings load chain starts whatever the reply was.
        mYZDVREnterSettingTask();

    }


    /**
     * EventBus entry point that starts loading the settings; it fires only while the fragment is
     * registered, between initView and onDestroyView.
     */
    @Subscriber(tag = "HZ000119")
    private void intoDVRSetting(String bundle){

        // The event's string payload is not used.
        initData();

    }





}
