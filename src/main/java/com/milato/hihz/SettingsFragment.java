/*
 * Runs the settings screen for a connected dash camera. It builds a list of SettingMenu rows,
 * fills them from the camera's menu-settings reply, and turns taps into set commands sent as URLs
 * on the shared short-task pool. The row type decides what a tap does: switch rows send the
 * opposite of their state, list rows open a dialog or drop-down, and action rows start a task or
 * another screen. Set tasks re-read settings through GetMenuSettingsValues or flip the row
 * locally, then call notifyDataSetChanged. Clip-length and reset changes first stop recording
 * through DVRHelper and set isSetRecord; whatever finishes the change restarts recording. Rotate
 * and time-lapse rows are added or removed by the global device type, which showRequestTime sets
 * from a model line received through HttpResultObservable.
 */
package com.milato.hihz;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.milato.hihz.Observable.HttpResultObservable;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.Type;
import com.milato.hihz.common.Type.DeviceType;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.support.Fixlistview;
import com.milato.hihz.support.InputPswDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.view.FormatSDDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.view.SSIDSettingDialog;
import com.milato.hihz.view.SensitiveLevelDialog;
import com.milato.hihz.view.SetVideoTimeDialog;
import com.milato.hihz.view.SettingPopWindow;
import com.milato.hihz.view.TVStyleDialog;
import com.milato.hihz.view.TimelapseRecordDialog;
import com.milato.hihz.view.ToggleButton;
import com.milato.hihz.view.VideoDecodeDialog;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observes HttpResultObservable between onCreate and onDestroy to learn the device model from time
 * replies, and reacts to MainActivity network changes by re-reading the camera's settings once the
 * link is connected.
 */
public class SettingsFragment extends BaseFragment implements MainActivity.NetWorkStateChangeListener, Observer {

    /**
     * Created in onCreate and shown by showInputPswDialog before any row tap is handled on SG09p
     * and SG09c devices.
     */
    private InputPswDialog mInputPswDialog = null;
    /**
     * Values the camera uses for the GSensor property. GetMenuSettingsValues turns a reply of
     * LEVEL2 into the localized middle string for display, and the drop-down branch of onItemClick
     * maps the localized strings back to these values.
     */
    private static final String GSENSOR_HIGH = "LEVEL4";
    private static final String GSENSOR_MIDDLE = "LEVEL2";
    private static final String GSENSOR_LOW = "LEVEL0";
    private static final String GSENSOR_OFF = "OFF";
    /**
     * Property key of the G-sensor row; GetMenuSettingsValues compares it case-insensitively to
     * find that row in its default branch, since the row is not matched by type there.
     */
    private String gSensorProperty = "GSensor";
    /**
     * mList is the single source for both the list view and every click handler; the adapter reads
     * it directly, so positions from onItemClick index straight into it.
     */
    Fixlistview listView;
    TextView mDVRVerTv;
    SettingMenuAdapter settingMenuAdapter;
    List<SettingMenu> mList;
    LayoutInflater mInflater;
    /**
     * Clip-length values as the camera reports them; getView matches them case-insensitively, so a
     * stored 2MIN is shown as the two-minute string and any other value leaves the text blank.
     */
    private final String TIME_ONE_MIN = "1MIN";
    private final String TIME_TWO_MIN = "2MIN";
    private final String TIME_THREE_MIN = "3MIN";
    /**
     * True while recording has been stopped for a setting change. It is set only in
     * onRecordSetSuccess callbacks, and the next send task to finish, the reset cancel button or
     * the format dialog's close restarts recording through DVRHelper and clears it.
     */
    private boolean isSetRecord = false;
    private SetVideoTimeDialog timeDialog = null;
    private TVStyleDialog tvStyleDialog = null;
    private SensitiveLevelDialog sensitiveLevelDialog = null;
    private SDCardInfoDialog sdCardInfoDialog = null;
    private VideoDecodeDialog videoDecodeDialog = null; //视频解码方式选择
    private FormatSDDialog formatSDDialog = null; //格式化dialog

    private TimelapseRecordDialog mTimelapseRecordDialog = null;
    /**
     * Row type of the toggle in flight; CameraSettingsSendRequestByType flips isCheck of the
     * Rotate or Timelapse row whose type matches it when the reply contains OK. It is one shared
     * field, so the latest typed setProperty call decides it.
     */
    private MenuType selectMenuType = null;
    /**
     * Created when a format is confirmed in the format dialog; cancelled in onDestroy, or from the
     * format dialog's TimerTask once formatCurrent reaches formatCount.
     */
    private Timer mFormatTimer = null;

    private Intent mIntent = null;

    /**
     * One shared spinner for switch taps and SD-card reads; showProgressDialog builds it on demand
     * and its dismiss listener sets this field back to null.
     */
    ProgressDialog progressDialog;

    /**
     * Limit and counter for the format dialog's TimerTask: each run while formatCurrent is below
     * formatCount increments it and starts a GetSDCardInfoTask, so with a limit of 5 the first
     * five runs query the card and the sixth resets the counter to 0 and cancels mFormatTimer.
     */
    private int formatCount = 5; //轮询次数

    private int formatCurrent = 0; //当前轮询次数

    /**
     * Position of the time-lapse row saved on each tap of that row, so the TimelapseRecordDialog
     * confirm toggles the same row; -1 means no tap has been recorded. It is an index into mList,
     * so it points elsewhere if rows are inserted or removed before the dialog is confirmed.
     */
    private int idxTimelapse = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for SettingMenuAdapter, which inflates row views with it; settingMenuAdapter itself
        // comes from onCreate, which the fragment lifecycle runs before onCreateView, so the
        // adapter set below already exists.
        mInflater = inflater;
        View v = inflater.inflate(R.layout.settings_fragment, null);

        listView = (Fixlistview) v.findViewById(R.id.settings_list_view);

        TextView appVerTv = (TextView) v.findViewById(R.id.app_versionName);
        // The app version is read locally; the camera firmware label mDVRVerTv stays empty until
        // GetMenuSettingsValues fills it from the Camera.Menu.FWversion entry of the reply.
        appVerTv.setText(getString(R.string.app_version_name) + Common.getAppVersionName(getActivity()));

        mDVRVerTv = (TextView) v.findViewById(R.id.dvr_versionName);

        listView.setAdapter(settingMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                // On SG09p and SG09c devices this shows the password dialog and swallows the tap
                // until Config.isAllowUserSee is set; on every other device type it returns false
                // and the tap goes on.
                if (showInputPswDialog())
                    return;

                // The row is looked up by position in mList, the same list getItem and getCount
                // read, so the tapped position and the row always agree as long as
                // notifyDataSetChanged followed the last change to the list.
                switch (mList.get(position).type) {
                    case Time:
                        // Shows the clip-length dialog; its listener in onCreate stops recording
                        // before sending the new value and lets the send task restart it.
                        timeDialog.setData(mList.get(position));
                        timeDialog.show();
                        break;
                    // Switch rows send the opposite of their current state: the first valList
                    // entry is the on value, so a checked Parking row (camera reported ENABLE)
                    // sends DISABLE and an unchecked one sends ENABLE. The Sound row works the
                    // same with ON and OFF.
                    case Parking:
                    case Sound:
                        showProgressDialog();
                        // Disables the switch while the request is in flight; on an OK reply
                        // CameraSettingsSendRequest starts GetMenuSettingsValues, which sets
                        // isEnable back to true and closes the spinner when it reads the new
                        // state.
                        mList.get(position).isEnable = false;
                        setProperty(mList.get(position).property, mList.get(position).isCheck ? mList.get(position).valList.get(1) : mList.get(position).valList.get(0));
                        settingMenuAdapter.notifyDataSetChanged();
                        // Fallback after 2 seconds on the main thread: if no refresh has
                        // re-enabled the row yet, it is enabled again and the spinner dismissed,
                        // so a failed or missing reply does not leave the switch disabled. The
                        // check on isEnable skips all of it when a refresh already ran.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!(mList.get(position).isEnable == true)) {
                                    mList.get(position).isEnable = true;
                                    settingMenuAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                }
                            }
                        }, 2000);
                        break;
                    // Same toggle as the switch rows, but sent with a MenuType so
                    // CameraSettingsSendRequestByType flips isCheck locally on an OK reply. That
                    // task does not re-read settings, so the row is re-enabled and the spinner
                    // closed only by the 2-second runnable below.
                    case Rotate:
                        showProgressDialog();
                        mList.get(position).isEnable = false;
                        setProperty(mList.get(position).property, mList.get(position).isCheck ? mList.get(position).valList.get(1) : mList.get(position).valList.get(0), MenuType.Rotate);
                        settingMenuAdapter.notifyDataSetChanged();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!(mList.get(position).isEnable == true)) {
                                    mList.get(position).isEnable = true;
                                    settingMenuAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                }
                            }
                        }, 2000);
                        break;
                    // Turning time-lapse off is sent at once through the typed request; turning it
                    // on first goes through TimelapseRecordDialog, whose confirm in onCreate sends
                    // the same toggle using the position stored in idxTimelapse here.
                    case Timelapse:
                        idxTimelapse = position;
                        if (mList.get(position).isCheck) {
                            showProgressDialog();
                            mList.get(position).isEnable = false;
                            setProperty(mList.get(position).property, mList.get(position).isCheck ? mList.get(position).valList.get(1) : mList.get(position).valList.get(0), MenuType.Timelapse);
                            settingMenuAdapter.notifyDataSetChanged();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!(mList.get(position).isEnable == true)) {
                                        mList.get(position).isEnable = true;
                                        settingMenuAdapter.notifyDataSetChanged();
                                        progressDialog.dismiss();
                                    }
                                }
                            }, 2000);
                        } else {
                            // The show is skipped while the dialog is already open, so repeated
                            // taps do not stack it.
                            if (mTimelapseRecordDialog != null && !mTimelapseRecordDialog.isShowing()) {
                                mTimelapseRecordDialog.show();
                            }
                        }

                        break;
                    case GSensor:
                        // The dialog gets the whole row and reports back a key and value through
                        // the listener set in onCreate, which sends them unchanged.
                        sensitiveLevelDialog.setData(mList.get(position));
                        sensitiveLevelDialog.show();
                        break;
                    case TVMode:
                        // The TV mode listener in onCreate rewrites VideoRes and 1080P or 720P
                        // before sending, the same way the drop-down branch does.
                        tvStyleDialog.setData(mList.get(position));
                        tvStyleDialog.show();
                        break;
                    case Memory:
                        // Fetches SD card details off the main thread on the shared pool and opens
                        // sdCardInfoDialog with the parsed reply; the task shows its own spinner.
                        new GetSDCardInfoTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                        break;
                    case Reset:
                        // Recording is stopped first, and only once that succeeds does the confirm
                        // dialog appear; its cancel button restarts recording, while its confirm
                        // sends the reset. On a failed stop nothing is shown and isSetRecord stays
                        // false.
                        new DVRHelper().setCameraRecord(false, false, new DVRHelper.OnSetCameraRecordListener() {
                            @Override
                            public void onRecordSetSuccess() {
                                confirmSetProperty(getString(R.string.msg_factory_reset), mList.get(position).property, mList.get(position).value);
                                isSetRecord = true;
                            }

                            @Override
                            public void onRecordSetFailed() {
                            }
                        });
                        break;
                    case SSID:
                        FragmentActivity activity = getActivity();
                        SSIDSettingDialog ssidDialog = new SSIDSettingDialog(activity);
                        ssidDialog.show();
                        break;
                    // Format goes through formatSDDialog, whose listener in onCreate sends the
                    // command through CameraSettingsSendFormatRequest and records format flags in
                    // shared preferences.
                    case Format:
                        formatSDDialog.setData(mList.get(position));
                        formatSDDialog.show();
                        break;
                    case Feedback:
                        FragmentActivity ctx = getActivity();
                        Intent it = new Intent(ctx, FeedbackActivity.class);
                        startActivity(it);
                        break;
                    // The decoder choice is kept only on the phone under the HWDecode preference,
                    // defaulting to false (software); this path opens the dialog with the stored
                    // flag and sends nothing to the camera.
                    case Decoder:
                        Boolean useHardwareDecode = (Boolean) SPUtils.get(getActivity(), "HWDecode", false);
                        videoDecodeDialog.setData(useHardwareDecode);
                        videoDecodeDialog.show();
                        break;
                    default:
                        FragmentActivity activity1 = getActivity();
                        SettingMenu settingMenu = mList.get(position);
                        // Any row type without its own case gets a generic drop-down built from
                        // its SettingMenu; the chosen display text is turned below into the value
                        // sent to the camera.
                        SettingPopWindow pWindow = new SettingPopWindow(activity1, settingMenu);
                        pWindow.showAsDropDown(view);
                        pWindow.setSettingItemClickListener(new SettingPopWindow.OnSettingItemClickListener() {
                            @Override
                            public void onClick(final String val) {
                                // Redraws the list before the send; the row's stored value is
                                // updated only by a later GetMenuSettingsValues refresh.
                                settingMenuAdapter.notifyDataSetChanged();
                                if (mList.get(position).type == MenuType.Decoder) {
                                    boolean useHardware = getResources().getString(R.string.decode_hard).equals(val);//是否使用硬件解码
                                    SPUtils.put(getActivity(), "HWDecode", useHardware);
                                } else {
                                    if (mList.get(position).type == MenuType.Time) {
                                        String sendVal = "";
                                        if (getString(R.string.one_minute).equals(val)) {
                                            sendVal = TIME_ONE_MIN;
                                        } else if (getString(R.string.middle).equals(val)) {
                                            sendVal = TIME_TWO_MIN;
                                        } else if (getString(R.string.low).equals(val)) {
                                            sendVal = TIME_THREE_MIN;
                                        }
                                        // An unmatched choice leaves sendVal empty, and that empty
                                        // value is still sent for the property.
                                        setProperty(mList.get(position).property, sendVal);
                                    } else if (mList.get(position).type == MenuType.GSensor) {
                                        String sendVal = "";
                                        if (getString(R.string.high).equals(val)) {
                                            sendVal = GSENSOR_HIGH;
                                        } else if (getString(R.string.middle).equals(val)) {
                                            sendVal = GSENSOR_MIDDLE;
                                        } else if (getString(R.string.low).equals(val)) {
                                            sendVal = GSENSOR_LOW;
                                        } else if (getString(R.string.off).equals(val)) {
                                            sendVal = GSENSOR_OFF;
                                        }
                                        setProperty(mList.get(position).property, sendVal);
                                    } else if (mList.get(position).type == MenuType.Time) {
                                        final String timeSendVal = val;
                                        new DVRHelper().setCameraRecord(false, false, new DVRHelper.OnSetCameraRecordListener() {
                                            @Override
                                            public void onRecordSetSuccess() {
                                                setProperty(mList.get(position).property, timeSendVal);
                                                isSetRecord = true;
                                            }

                                            @Override
                                            public void onRecordSetFailed() {
                                            }
                                        });
                                    } else {
                                        // Resolution names are rewritten for the camera: property
                                        // VideoRes is sent as Videores, and a value of 1080P or
                                        // 720P gains a 30 suffix, so 1080P becomes 1080P30;
                                        // GetMenuSettingsValues strips the suffix again when
                                        // reading it back.
                                        setProperty("VideoRes".equals(mList.get(position).property) ? "Videores" : mList.get(position).property, "1080P".equals(val) || "720P".equals(val) ? val + "30" : val);
                                    }
                                }
                            }
                        });

                        break;
                }
            }
        });

        return v;
    }

    /**
     * Rebuilds the fixed rows in display order and drops any Rotate and Timelapse rows, so
     * showHideRotate and showHideTimelaspse must run afterwards to put them back at indexes 3 and
     * 4. It does not call notifyDataSetChanged itself.
     */
    private void initDVRSettingList() {
        mList.clear();

        //时间片段设置菜单
        String[] timeArr = new String[3];
        timeArr[0] = this.getString(R.string.one_minute);
        timeArr[1] = this.getString(R.string.two_minute);
        timeArr[2] = this.getString(R.string.three_minute);
        // The Time row keeps display strings in valList, while value later holds the camera's raw
        // text such as 1MIN, which getView translates.
        mList.add(new SettingMenu(this.getString(R.string.menu_time_setting), MenuType.Time, R.mipmap.set_icon_video_time, "LoopingVideo", timeArr));

        ///////////////停车监控 设置菜单
        mList.add(new SettingMenu(this.getString(R.string.menu_parking_monitor), MenuType.Parking, R.mipmap.set_icon_parking_monitoring, "ParkingMonitor", new String[]{"ENABLE", "DISABLE"}));
        // The sound row is left out for HS02te devices, which moves each later row up one place,
        // so index 3 used by showHideRotate lands after the G-sensor row instead of before it.
        if (VLCApplication.getAppContext().getDeviceType().getVal() != DeviceType.HS02te.getVal()) {
            //声音开关设置菜单
            mList.add(new SettingMenu(this.getString(R.string.menu_sound_switch), MenuType.Sound, R.mipmap.set_icon_sound, "VoiceSwitch", new String[]{"ON", "OFF"}));
        }

        ///////////////GSensor 设置
        mList.add(new SettingMenu(this.getString(R.string.menu_gsensor), MenuType.GSensor, R.mipmap.set_icon_sensitivity, gSensorProperty, new String[]{this.getString(R.string.high), this.getString(R.string.middle), this.getString(R.string.low), this.getString(R.string.off)}));

        ///////////////格式化设置菜单
        mList.add(new SettingMenu(this.getString(R.string.menu_format), MenuType.Format, R.mipmap.set_icon_rasterize, "SD0", "format"));

        // Rows with no property: GetMenuSettingsValues still looks up the key Camera.Menu.null for
        // them, and getView hides their value because valList is null.
        mList.add(new SettingMenu(this.getString(R.string.menu_memory_info), MenuType.Memory, R.mipmap.set_icon_sd_information));
        // The decoder row is left out when the app runs under one specific package name, so the
        // Decoder branches never find a row there.
        if (!"com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName())) {

            //视频解码
            mList.add(new SettingMenu(this.getString(R.string.video_decode), MenuType.Decoder, R.mipmap.set_icon_player_decoding, "VideoDecodeMode", new String[]{this.getString(R.string.decode_soft), this.getString(R.string.decode_hard)}));
        }
        //设备热点名称
        mList.add(new SettingMenu(this.getString(R.string.menu_set_ssid), MenuType.SSID, R.mipmap.set_icon_setup_ssid));


        // The value is empty, so the reset confirm never writes the format preference;
        // setPropertys sends only the property name.
        mList.add(new SettingMenu(this.getString(R.string.factory_reset), MenuType.Reset, R.mipmap.set_icon_player_ress, "FactoryReset", ""));

        mList.add(new SettingMenu(this.getString(R.string.feedback), MenuType.Feedback, R.mipmap.set_icon_sd_qu));
    }

    /**
     * Builds the row list, the adapter and each dialog once per fragment instance; onCreateView
     * only binds them, so they survive view re-creation. The observer added here is removed in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpResultObservable.getInstance().addObserver(this);
        mList = new ArrayList<SettingsFragment.SettingMenu>();
        initDVRSettingList();
        settingMenuAdapter = new SettingMenuAdapter();
        timeDialog = new SetVideoTimeDialog(getContext());
        timeDialog.setCanceledOnTouchOutside(true);
        // Stops recording, then sends the new clip length; isSetRecord tells the send task to
        // restart recording once the reply arrives, whether or not it contains OK.
        timeDialog.setListener(new SetVideoTimeDialog.DialogListener() {
            @Override
            public void onClick(final String key, final String val) {
                timeDialog.dismiss();
                new DVRHelper().setCameraRecord(false, false, new DVRHelper.OnSetCameraRecordListener() {
                    @Override
                    public void onRecordSetSuccess() {
                        setProperty(key, val);
                        isSetRecord = true;
                    }

                    @Override
                    public void onRecordSetFailed() {
                    }
                });
            }
        });

        tvStyleDialog = new TVStyleDialog(getContext());
        tvStyleDialog.setCanceledOnTouchOutside(true);
        tvStyleDialog.setListener(new TVStyleDialog.DialogListener() {

            @Override
            public void onClick(String key, String val) {
                tvStyleDialog.dismiss();
                // Same rewrite as the drop-down path: VideoRes becomes Videores and 1080P or 720P
                // gains the 30 suffix.
                setProperty("VideoRes".equals(key) ? "Videores" : key, "1080P".equals(val) || "720P".equals(val) ? val + "30" : val);
            }
        });

        sensitiveLevelDialog = new SensitiveLevelDialog(getContext());
        sensitiveLevelDialog.setCanceledOnTouchOutside(true);
        sensitiveLevelDialog.setListener(new SensitiveLevelDialog.DialogListener() {

            @Override
            public void onClick(String key, String val) {
                sensitiveLevelDialog.dismiss();
                // The dialog's key and value are sent unchanged, with no mapping through the
                // GSENSOR constants.
                setProperty(key, val);
            }
        });
        sdCardInfoDialog = new SDCardInfoDialog(getContext());
        sdCardInfoDialog.setCanceledOnTouchOutside(true);
        //视频解码对话框初始化
        videoDecodeDialog = new VideoDecodeDialog(getContext());
        videoDecodeDialog.setCanceledOnTouchOutside(true);
        videoDecodeDialog.setListener(new VideoDecodeDialog.DialogListener() {

            @Override
            public void onClick(String key, boolean useHardware) {
                videoDecodeDialog.dismiss();
                SPUtils.put(getActivity(), "HWDecode", useHardware);
                // Only the Decoder row is refreshed: its value becomes the second valList entry
                // (the hardware string) when the stored flag is true, otherwise the first (the
                // software string).
                for (SettingMenu item : mList) {
                    switch (item.type) {
                        case Decoder:
                            boolean flag = (Boolean) SPUtils.get(getActivity(), "HWDecode", false);
                            item.value = flag ? item.valList.get(1) : item.valList.get(0);
                            break;
                        default:
                            break;
                    }
                }
                settingMenuAdapter.notifyDataSetChanged();
            }
        });

        //格式化对话框
        formatSDDialog = new FormatSDDialog(getContext());
        formatSDDialog.setCanceledOnTouchOutside(true);
        formatSDDialog.setListener(new FormatSDDialog.DialogListener() {

            @Override
            public void onClick(final String key, String val) {
                formatSDDialog.dismiss();
                // The clearDate preference is written before the format command is sent, and the
                // format preference only when the dialog reports the value format.
                SPUtils.put(getActivity(), "clearDate", true);
                setFormatProperty(key, val);
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Each run hops to the UI thread because GetSDCardInfoTask shows a dialog
                        // and AsyncTask must be started from the main thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (formatCurrent < formatCount) {
                                    formatCurrent++;
                                    new GetSDCardInfoTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                                } else {
                                    formatCurrent = 0;
                                    if (mFormatTimer != null) mFormatTimer.cancel();
                                }
                            }
                        });
                    }
                };
                // A fresh Timer is created per confirm and kept in mFormatTimer so onDestroy and
                // the task's final run can cancel it.
                mFormatTimer = new Timer();
                if ("format".equals(val)) {
                    SPUtils.put(getActivity(), "format", true);
                }
            }

            @Override
            public void onClose() {
                // Closing the format dialog restarts recording if a setting change had stopped it,
                // and clears the flag so it is not restarted twice.
                if (isSetRecord) {
                    new DVRHelper().setCameraRecord(true, false);
                    isSetRecord = false;
                }

            }
        });

        //隐私输入密码验证对话框
        mInputPswDialog = new InputPswDialog(getActivity());
        mInputPswDialog.setCallback(new InputPswDialog.Callback() {
            @Override
            public void onSure(String password) {
                if ("0000".equals(password)) {
                    // Config.isAllowUserSee is global, so while it stays true showInputPswDialog
                    // lets each later tap through without asking again.
                    Config.isAllowUserSee = true;
                    mInputPswDialog.dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.input_psw_error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onClose() {
                mInputPswDialog.dismiss();
            }
        });

        mTimelapseRecordDialog = new TimelapseRecordDialog(getActivity());
        // Confirm sends the same toggle as tapping a checked time-lapse row, using the index saved
        // in idxTimelapse; with -1 nothing is sent. The 2-second runnable below re-enables the row
        // because the typed request does not re-read settings.
        mTimelapseRecordDialog.setCallback(new DialogCallback<Object>() {
            @Override
            public void onSure() {
                super.onSure();
                if (idxTimelapse >= 0) {
                    final int index = idxTimelapse;
                    showProgressDialog();
                    mList.get(index).isEnable = false;
                    setProperty(mList.get(index).property,
                            mList.get(index).isCheck ? mList.get(index).valList.get(1) : mList.get(index).valList.get(0), MenuType.Timelapse);
                    settingMenuAdapter.notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!(mList.get(index).isEnable == true)) {
                                mList.get(index).isEnable = true;
                                settingMenuAdapter.notifyDataSetChanged();
                                progressDialog.dismiss();
                            }
                        }
                    }, 2000);
                }
            }
        });
        // Receives the messages that CameraCommand.sendRequest gets in
        // CameraSettingsSendFormatRequest; only HIDVR and HIDVRa devices show a toast, with arg1
        // of 200 shown as sent and any other value as failed. Other message codes are ignored.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                boolean isCommandMessage = VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR.getVal() || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVRa.getVal();
                if (msg.what == 8225 && isCommandMessage) {
                    if (msg.arg1 == 200) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.command_format_send), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.command_format_send_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Created in onCreate on the main looper, so the toasts in handleMessage run on the UI thread
     * whichever thread sends the message.
     */
    private Handler mHandler;

    /**
     * 如果是隐私模式，弹窗输入密码，密码正确才可以显示
     * @return true：如果已做出弹窗处理，不允许其他方法执行了
     *          false：其他方法有权限执行
     */
    private boolean showInputPswDialog() {
        // The device type comes from shared preferences here, not from VLCApplication like the
        // rest of the class; an absent key yields UNKNOW, which never triggers the password
        // prompt.
        int val = (Integer) SPUtils.get(getActivity(), "device_type", DeviceType.UNKNOW.getVal());
        if(val == Type.DeviceType.SG09p.getVal() || val == Type.DeviceType.SG09c.getVal()) {
            if(!Config.isAllowUserSee) {
                if(mInputPswDialog != null && !mInputPswDialog.isShowing()) {
                    mInputPswDialog.show();
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Re-applies the model-specific rows in case the device type changed while paused; Rotate goes
     * first so its index-3 insert comes before the Timelapse insert at index 4.
     */
    @Override
    public void onResume() {
        super.onResume();
        showHideRotate();
        showHideTimelaspse();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e("hidvr", "setUserVisibleHint=" + isVisibleToUser);
        // Visible again: rebuild the base rows, start a fresh value read, then re-insert the
        // model-specific rows. The read's onPostExecute is posted to the main thread and runs
        // after this method returns, so it finds the re-inserted rows in mList.
        if (isVisibleToUser) {
            //现在才获取当前设备型号，旋转的菜单现在才能判断是否显示
            initDVRSettingList();
            new GetMenuSettingsValues().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            showHideRotate();
            showHideTimelaspse();
        }
    }

    @Override
    public void onChange(final NetworkInfo.State state) {
        // Only a CONNECTED change while the fragment is attached triggers work; the read is posted
        // 800 ms later on the list view rather than started at once.
        if (state == NetworkInfo.State.CONNECTED && getActivity() != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetMenuSettingsValues().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
            }, 800);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only time replies are handled; an empty tag or result from the shared observable is
        // ignored, and the tag match ignores case.
        if (observable instanceof HttpResultObservable) {
            HttpResultObservable obs = (HttpResultObservable) observable;
            String tag = obs.getTag();
            String result = obs.getResult();
            if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(result))
                return;
            if ("REQUEST_DVR_TIME".equalsIgnoreCase(tag)) {
                // 得到设备时间
                showRequestTime(result);
            }
        }
    }

    /**
     * Builds one argument from property and value into a set URL and sends it with
     * CameraSettingsSendRequest, whose OK reply triggers a full refresh; if no URL can be built
     * nothing is sent and no callback runs.
     */
    private void setProperty(String property, String val) {
        String[] args = {CameraCommand.buildArgument(property, val)};
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET, CameraCommand.buildArgumentList(args));
        if (url != null) new CameraSettingsSendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
    }

    /**
     * Same as setProperty, but the argument carries only the property name; the reset confirm
     * sends through here.
     */
    private void setPropertys(String property) {
        String[] args = {CameraCommand.buildArgument(property)};
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET, CameraCommand.buildArgumentList(args));
        if (url != null) new CameraSettingsSendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
    }

    /**
     * Sends through CameraSettingsSendFormatRequest instead, which hands mHandler to the request
     * so HIDVR and HIDVRa results can be toasted from its messages.
     */
    private void setFormatProperty(String property, String val) {
        String[] args = {CameraCommand.buildArgument(property, val)};
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET, CameraCommand.buildArgumentList(args));
        if (url != null) new CameraSettingsSendFormatRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
    }

    /**
     * With a type, the reply goes to CameraSettingsSendRequestByType, which flips the matching row
     * locally instead of re-reading settings; a null type falls back to the plain request.
     * selectMenuType is set only when a URL was built.
     */
    private void setProperty(String property, String val, MenuType type) {
        String[] args = {CameraCommand.buildArgument(property, val)};
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET, CameraCommand.buildArgumentList(args));
        if (url != null) {
            if (type == null)
                new CameraSettingsSendRequest().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
            else {
                selectMenuType = type;
                new CameraSettingsSendRequestByType().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), url);
            }
        }
    }

    /**
     * Asks before sending: cancel restarts recording stopped for this change, confirm sends the
     * property alone and writes the format preference when val is format.
     */
    private void confirmSetProperty(String msg, final String property, final String val) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.tips_warning)
                .setMessage(msg).setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isSetRecord) {
                                    new DVRHelper().setCameraRecord(true, false);
                                    isSetRecord = false;
                                }
                            }
                        }).setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPropertys(property);
                if ("format".equals(val)) {
                    SPUtils.put(getActivity(), "format", true);
                }
            }
        }).create().show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HttpResultObservable.getInstance().deleteObserver(this);
        if (mFormatTimer != null) mFormatTimer.cancel();
        if (timeDialog != null && timeDialog.isShowing()) timeDialog.dismiss();
        if (tvStyleDialog != null && tvStyleDialog.isShowing()) tvStyleDialog.dismiss();
        if (sensitiveLevelDialog != null && sensitiveLevelDialog.isShowing())
            sensitiveLevelDialog.dismiss();
        if (sdCardInfoDialog != null && sdCardInfoDialog.isShowing()) sdCardInfoDialog.dismiss();
        if (videoDecodeDialog != null && videoDecodeDialog.isShowing()) videoDecodeDialog.dismiss();
        if (formatSDDialog != null && formatSDDialog.isShowing()) formatSDDialog.dismiss();
        if(mInputPswDialog != null && mInputPswDialog.isShowing()) mInputPswDialog.dismiss();
    }

    /**
     * Reuses one ProgressDialog while it is showing; the dismiss listener sets the field back to
     * null, so the next call builds a fresh one and code that dismisses it later may find the
     * field null.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
    }


    /**
     * Draws mList directly, with no copy, so any change to mList is shown only after
     * notifyDataSetChanged.
     */
    class SettingMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a Holder is attached on first inflate and reused, so every
            // field below is set on each call; valueTv is cleared first so a recycled view does
            // not keep another row's text.
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.settings_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.iconIv.setImageResource(mList.get(position).resId);
            holder.nameTv.setText(mList.get(position).name);
            holder.valueTv.setText("");

            // Switch rows show the image toggle instead of text; selected follows isCheck and
            // enabled follows isEnable, so a row waiting for a reply is drawn disabled.
            if (mList.get(position).type == MenuType.Parking || mList.get(position).type == MenuType.Sound || mList.get(position).type == MenuType.Rotate || mList.get(position).type == MenuType.Timelapse) {
                holder.iv_switch.setVisibility(View.VISIBLE);
                holder.valueTv.setVisibility(View.GONE);
                holder.iv_switch.setSelected(mList.get(position).isCheck);
                holder.iv_switch.setEnabled(mList.get(position).isEnable);
            } else if (mList.get(position).type == MenuType.Time) {
                holder.iv_switch.setVisibility(View.GONE);
                // The value text shows only for rows built with a valList; a Time value outside
                // 1MIN, 2MIN and 3MIN, or a null value, leaves it blank.
                holder.valueTv.setVisibility(mList.get(position).valList == null ? View.GONE : View.VISIBLE);

                if (mList.get(position).value != null) {
                    if (TIME_ONE_MIN.equalsIgnoreCase(mList.get(position).value)) {
                        holder.valueTv.setText(getString(R.string.one_minute));
                    } else if (TIME_TWO_MIN.equalsIgnoreCase(mList.get(position).value)) {
                        holder.valueTv.setText(getString(R.string.two_minute));
                    } else if (TIME_THREE_MIN.equalsIgnoreCase(mList.get(position).value)) {
                        holder.valueTv.setText(getString(R.string.three_minute));
                    }
                }

            } else {
                holder.iv_switch.setVisibility(View.GONE);
                // Other rows show value as stored, for example the localized G-sensor level or
                // 1080P after GetMenuSettingsValues stripped the suffix.
                holder.valueTv.setVisibility(mList.get(position).valList == null ? View.GONE : View.VISIBLE);

                if (mList.get(position).value != null)
                    holder.valueTv.setText(mList.get(position).value);
            }

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated view rather than on
         * every getView call.
         */
        class Holder {
            public ImageView iconIv;
            public TextView nameTv;
            public ToggleButton switchBtn;
            public ImageView iv_switch;
            public TextView valueTv;

            public Holder(View v) {
                iconIv = (ImageView) v.findViewById(R.id.menu_icon);
                nameTv = (TextView) v.findViewById(R.id.menu_name_tv);
                switchBtn = (ToggleButton) v.findViewById(R.id.switch_button);
                valueTv = (TextView) v.findViewById(R.id.menu_value_tv);
                iv_switch = (ImageView) v.findViewById(R.id.iv_switch_button);
            }
        }
    }

    /**
     * One settings row: type drives click and draw behaviour, property is the camera key read back
     * as Camera.Menu. followed by the property, and for switch rows the first valList entry is the
     * value that means on.
     */
    public static class SettingMenu {
        public String name;
        public MenuType type;
        /*property - DVR camera settings property*/
        public String property;
        int resId;
        public List<String> valList;
        public String value;
        /**
         * isEnable starts false from the Java default, so switch rows stay disabled until
         * GetMenuSettingsValues first reads their state or a tap's 2-second runnable enables them.
         */
        boolean isCheck, isEnable;

        public SettingMenu(String name, MenuType type, int resId) {
            super();
            this.name = name;
            this.type = type;
            this.resId = resId;
            this.isCheck = false;
        }

        /**
         * value holds a fixed value here and valList stays null, so getView hides the value text
         * for these rows.
         */
        public SettingMenu(String name, MenuType type, int resId, String property, String val) {
            this(name, type, resId);
            this.property = property;
            // 特殊值
            this.value = val;
        }

        /**
         * Copies the array into a new list; a null array leaves valList null, which hides the
         * value text.
         */
        public SettingMenu(String name, MenuType type, int resId, String property, String[] valList) {
            this(name, type, resId);
            this.property = property;
            if (valList != null) {
                this.valList = new ArrayList<String>();
                for (String v : valList) {
                    this.valList.add(v);
                }
            }
        }
    }

    /**
     * Kind of each row; onItemClick, getView and GetMenuSettingsValues all branch on it.
     */
    enum MenuType {
        Time, Motion, Parking, Sound, TVMode, Format, Memory, Reset, SSID, Decoder, GSensor, Rotate, DrivingMode, Feedback, Timelapse
    }

    /**
     * Default reply handling for set commands: a reply containing OK shows a toast and re-reads
     * all settings, and recording is restarted if it was stopped, whether or not the reply was OK.
     */
    private class CameraSettingsSendRequest extends CameraCommand.SendRequest {

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            VLCApplication app = VLCApplication.getAppContext();
            if (app != null && s != null && s.contains("OK")) {
                Toast.makeText(app, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                new GetMenuSettingsValues().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            }
            if (isSetRecord) {
                new DVRHelper().setCameraRecord(true, false);
                isSetRecord = false;
            }
        }
    }

    /**
     * Handles Rotate and Timelapse toggles: on OK it flips isCheck of the row whose type equals
     * selectMenuType instead of re-reading settings, so the new state shows without a second
     * request.
     */
    private class CameraSettingsSendRequestByType extends CameraCommand.SendRequest {

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            VLCApplication app = VLCApplication.getAppContext();
            if (app != null && s != null && s.contains("OK")) {
                Toast.makeText(app, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                for (SettingMenu mSettingMenu : mList) {
                    // Only Rotate and Timelapse rows can flip; a null entry fails the type test
                    // and is skipped.
                    if ((mSettingMenu == null ? false : mSettingMenu.type == selectMenuType) && mSettingMenu.type == MenuType.Rotate) {
                        mSettingMenu.isCheck = !mSettingMenu.isCheck;
                    } else if ((mSettingMenu == null ? false : mSettingMenu.type == selectMenuType) && mSettingMenu.type == MenuType.Timelapse) {
                        mSettingMenu.isCheck = !mSettingMenu.isCheck;
                    }
                }
                settingMenuAdapter.notifyDataSetChanged();
            }
            if (isSetRecord) {
                new DVRHelper().setCameraRecord(true, false);
                isSetRecord = false;
            }
        }
    }

    /**
     * Format request: passes mHandler so sendRequest can report to it, and starts a settings
     * refresh after any reply, including a null one.
     */
    private class CameraSettingsSendFormatRequest extends CameraCommand.SendRequest {
        @Override
        protected String doInBackground(URL... params) {
            return CameraCommand.sendRequest(params[0], 10000, mHandler);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            VLCApplication app = VLCApplication.getAppContext();
            new GetMenuSettingsValues().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            // HIDVR and HIDVRa results are reported by mHandler, so the generic success toast is
            // skipped for them.
            boolean isCommandMessage = VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR.getVal() || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVRa.getVal();

            if (app != null && s != null && s.contains("OK")) {
                // HIDVR 设备的结果由 mHandler 提示
                if (!isCommandMessage) {
                    Toast.makeText(app, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                }
                new GetMenuSettingsValues().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            }
            if (isSetRecord) {
                new DVRHelper().setCameraRecord(true, false);
                isSetRecord = false;
            }
        }
    }

    /**
     * Reads the menu settings in one request and writes the parsed values into mList, then redraws
     * the list.
     */
    private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Cancelling here means onCancelled runs instead of onPostExecute, so the rows keep
            // their old values while the phone is not connected.
            if (!MainActivity.isConnected) {
                this.cancel(true);
            }
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandGetMenuSettingsValuesUrl();
            if (url != null)
                return CameraCommand.sendRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply, an empty parse or a detached fragment leaves the rows unchanged; the
            // detach check comes before the getString and getActivity calls below.
            if (result == null)
                return;
            HashMap<String, String> map = DVRHelper.getMenuSettingValues(result);
            if (map.size() == 0)
                return;
            if (getActivity() == null)
                return;
            mDVRVerTv.setText(getString(R.string.dvr_version_name) + map.get("Camera.Menu.FWversion"));
            // Closes a spinner left by a switch tap, since this read is what reports the new
            // state.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            for (SettingMenu item : mList) {
                switch (item.type) {
                    case Decoder:
                        boolean flag = (Boolean) SPUtils.get(getActivity(), "HWDecode", false);
                        item.value = flag ? item.valList.get(1) : item.valList.get(0);
                        break;
                    case Reset:
                    case Format:
                        break;
                    case Sound:
                    case Parking:
                        // For example, Camera.Menu.VoiceSwitch of ON matches the first valList
                        // entry and checks the Sound switch; a missing key compares unequal and
                        // leaves it unchecked.
                        item.isCheck = item.valList.get(0).equals(map.get("Camera.Menu." + item.property));
                        item.isEnable = true;
                        break;
                    case Rotate:
                        boolean FlipSensor;
                        // The rotate state is read from Camera.Menu.FlipSensor, else from
                        // Camera.Menu.Flip.Sensor, else treated as off; in each case the row is
                        // enabled again.
                        if (map.containsKey("Camera.Menu." + item.property)) {
                            FlipSensor = item.valList.get(0).equals(map.get("Camera.Menu." + item.property));
                            Log.e("android", "FlipSensor=" + FlipSensor);
                        } else {
                            if (map.containsKey("Camera.Menu.Flip.Sensor")) {
                                FlipSensor = item.valList.get(0).equals(map.get("Camera.Menu.Flip.Sensor"));
                                Log.e("android", "Flip.Sensor=" + FlipSensor);
                            } else {
                                FlipSensor = false;
                            }
                        }
                        item.isCheck = FlipSensor;
                        item.isEnable = true;
                        break;
                    case Timelapse:
                        // The key is built from CameraCommand.COMMAND_DVR_TIME_LAPSE rather than
                        // item.property, the same string the row is created with in
                        // showHideTimelaspse.
                        item.isCheck = item.valList.get(0).equals(map.get("Camera.Menu." + CameraCommand.COMMAND_DVR_TIME_LAPSE));
                        item.isEnable = true;
                        break;
                    case TVMode:
                        //设置默认值
                        item.value = map.get("Camera.Menu." + item.property);
                        // TV mode maps 1080P30 and 720P30 back to the plain names the TV dialog
                        // sends, so the dialog's choice and the shown value match.
                        if ("1080P30".equals(item.value)) {
                            item.value = "1080P";
                        } else if ("720P30".equals(item.value)) {
                            item.value = "720P";
                        }
                        break;
                    default:
                        //设置默认值
                        item.value = map.get("Camera.Menu." + item.property);
                        if ("1080P30".equals(item.value)) {
                            // Drops the last two characters, so 720P30 becomes 720P; other values
                            // such as 1MIN pass through unchanged for getView to translate.
                            item.value = item.value.substring(0, item.value.length() - 2);
                        } else if ("720P30".equals(item.value)) {
                            item.value = item.value.substring(0, item.value.length() - 2);
                        } else if (gSensorProperty.equalsIgnoreCase(item.property)) {
                            if (GSENSOR_HIGH.equalsIgnoreCase(item.value)) {
                                item.value = getString(R.string.high);
                            } else if (GSENSOR_MIDDLE.equalsIgnoreCase(item.value)) {
                                item.value = getString(R.string.middle);
                            } else if (GSENSOR_LOW.equalsIgnoreCase(item.value)) {
                                item.value = getString(R.string.low);
                            } else if (GSENSOR_OFF.equalsIgnoreCase(item.value)) {
                                item.value = getString(R.string.off);
                            }
                        }
                        break;
                }

            }
            settingMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the spinner, fetches SD card information and opens sdCardInfoDialog with the parsed
     * key-value map.
     */
    private class GetSDCardInfoTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = CameraCommand.commandGetSdInformationValuesUrl();
            if (url != null)
                return CameraCommand.sendRequest(url);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed even when the request failed; a null reply shows no dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result != null) {
                HashMap<String, String> menuSettingValues = DVRHelper.getMenuSettingValues(result);
                sdCardInfoDialog.setData(menuSettingValues);
                sdCardInfoDialog.show();
            }
        }
    }

    /**
     * Reads the camera's time-stamp reply, takes the model from it, sets the device type and adds
     * or removes the Rotate row to match.
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            if (!TextUtils.isEmpty(result)) {
                // The reply is split on the platform line separator and scanned line by line for
                // the model entry.
                String[] arr = result.split(System.getProperty("line.separator"));

                String vModel = null;
                for (String string : arr) {
                    // The first line containing mode in any case and exactly one = gives the
                    // model; a line Model = SG09p yields SG09p, while a line with two = signs is
                    // skipped and the scan goes on.
                    if (string.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                        String[] params = string.trim().split("=");
                        if (params.length == 2) {
                            vModel = params[1].trim();
                            break;
                        }
                    }
                }

                // Finds the current Rotate row so it is inserted at most once and can be removed
                // by index.
                int revolve180Index = -1;
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).type == MenuType.Rotate) {
                        revolve180Index = i;
                        break;
                    }
                }

                // Each recognized model sets the device type and, when no Rotate row exists,
                // inserts one at index 3 with ON as the on value.
                if (!TextUtils.isEmpty(vModel)) {
                    if (vModel.toLowerCase().equalsIgnoreCase("sg09")) {
                        VLCApplication.getAppContext().setDeviceType(DeviceType.SG09);

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09.getVal() && revolve180Index == -1) {
                            mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                            settingMenuAdapter.notifyDataSetChanged();
                        }
                    }
                    if (vModel.toLowerCase().equalsIgnoreCase("sg09p")) {
                        VLCApplication.getAppContext().setDeviceType(DeviceType.SG09p);

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09p.getVal() && revolve180Index == -1) {
                            mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                            settingMenuAdapter.notifyDataSetChanged();
                        }
                    }
                    if (vModel.toLowerCase().equalsIgnoreCase("sg09c")) {
                        VLCApplication.getAppContext().setDeviceType(DeviceType.SG09c);

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09c.getVal() && revolve180Index == -1) {
                            mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                            settingMenuAdapter.notifyDataSetChanged();
                        }
                    }
                    if (vModel.toLowerCase().equalsIgnoreCase("SG09ch")) {
                        VLCApplication.getAppContext().setDeviceType(DeviceType.SG09c);

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09c.getVal() && revolve180Index == -1) {
                            mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                            settingMenuAdapter.notifyDataSetChanged();
                        }
                    } else if (vModel.toLowerCase().equalsIgnoreCase("SK-TECH")) {
                        VLCApplication.getAppContext().setDeviceType(DeviceType.SG11);

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG11.getVal() && revolve180Index == -1) {
                            mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                            settingMenuAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Without a model, a Rotate row is removed unless the current device type is
                    // SG09 or SG11.
                    if (VLCApplication.getAppContext().getDeviceType().getVal() != DeviceType.SG09.getVal() && revolve180Index != -1
                            && VLCApplication.getAppContext().getDeviceType().getVal() != DeviceType.SG11.getVal()) {
                        mList.remove(revolve180Index);
                        settingMenuAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets the global device type from the model line of a time reply, then re-applies the
     * model-specific rows for that type.
     */
    private void showRequestTime(String result) {
        // Returns early once detached, since the row updates below call getString.
        if (getActivity() == null || isDetached()) return;
        // Only a reply containing MJPEG.TimeStamp is parsed; anything else leaves the device type
        // as it was.
        if (!TextUtils.isEmpty(result) && result.contains("MJPEG.TimeStamp")) {
            String[] arr = result.split(System.getProperty("line.separator"));

            String vModel = null;
            // Same scan as GetTimeStamp: the first line containing mode with exactly one = gives
            // the trimmed model name.
            for (String string : arr) {
                if (string.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                    String[] params = string.trim().split("=");
                    if (params.length == 2) {
                        vModel = params[1].trim();
                        break;
                    }
                }
            }
            // Models are compared ignoring case; an unknown model, or no model line at all, sets
            // A60, which is in neither show list, so both the Rotate and Timelapse rows are
            // removed.
            if (!TextUtils.isEmpty(vModel)) {
                if (vModel.toLowerCase().trim().equalsIgnoreCase("sg09")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("SK-TECH")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG11);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("hidvr")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVR);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("f6")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.F6);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("f5")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.F5);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("hidvr_pro")) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVR_PRO);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("HIDVR_F6".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HiDVR_F6);
                } else if (vModel.toLowerCase().trim().equalsIgnoreCase("LIPSTICK".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HZ_X1);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HLA_MAC".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09_HLA);
                } else if (vModel.toLowerCase().equalsIgnoreCase("LIPSTICK".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HZ_X1);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS01".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS01);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS02".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS02);
                } else if (vModel.toLowerCase().equalsIgnoreCase("U5e".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.U5e);
                } else if (vModel.toLowerCase().equalsIgnoreCase("SG09e".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09e);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS02e".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS02e);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS02te".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS02te);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS03".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS03);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wHIDVR".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wHIDVR);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wLIPSTICK".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wLIPSTICK);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wSG09p".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wSG09p);
                } else if (vModel.toLowerCase().equalsIgnoreCase("SG09p".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09p);
                } else if (vModel.toLowerCase().equalsIgnoreCase("SG09c".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09c);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wF6".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wF6);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wAIWAYS".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wAIWAYS);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wINFINITI".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wINFINITI);
                } else if (vModel.toLowerCase().equalsIgnoreCase("wEMOTION".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.wEMOTION);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HIDVR_PROU".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVR_PROU);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HIDVR_PROUE".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVR_PROUE);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS02t".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS02t);
                } else if (vModel.toLowerCase().equalsIgnoreCase("U5a".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.U5a);
                } else if (vModel.toLowerCase().equalsIgnoreCase("SG09a".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09a);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HS03t".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HS03t);
                } else if (vModel.toLowerCase().equalsIgnoreCase("F6a".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.F6a);
                } else if (vModel.toLowerCase().equalsIgnoreCase("HIDVRa".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.HIDVRa);
                } else if (vModel.toLowerCase().equalsIgnoreCase("SG09ch".toLowerCase())) {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.SG09ch);
                } else {
                    VLCApplication.getAppContext().setDeviceType(DeviceType.A60);
                }
            } else {
                VLCApplication.getAppContext().setDeviceType(DeviceType.A60);
            }
            // Rotate is applied first so that its index-3 insert comes before the Timelapse insert
            // at index 4.
            showHideRotate();
            showHideTimelaspse();
        }
    }

    /**
     * 当设备为下列支持旋转的型号时显示旋转菜单，其他设备隐藏
     */
    private void showHideRotate() {
        if (mList != null) {
            // Finds the current Rotate row, if any, so it is never added twice.
            int revolve180Index = -1;
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).type == MenuType.Rotate) {
                    revolve180Index = i;
                    break;
                }
            }
            // Every time-lapse model in the next method is also in this list; HIDVR, HIDVR_PRO,
            // HiDVR_F6, SG09_HLA and HIDVRa get rotation only.
            if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F6.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F5.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR_PRO.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HiDVR_F6.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09_HLA.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HZ_X1.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS01.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS03.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVRa.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wHIDVR.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wLIPSTICK.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wSG09p.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09p.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wF6.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wAIWAYS.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wINFINITI.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wEMOTION.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09c.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR_PROU.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR_PROUE.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02t.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.U5a.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09a.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS03t.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F6a.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG11.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09ch.getVal()

                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.U5e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02te.getVal()

            ) {

                // Index 3 needs at least three rows, which initDVRSettingList always gives with at
                // least eight.
                if (revolve180Index == -1) {
                    mList.add(3, new SettingMenu(getString(R.string.rotate_camera_180), MenuType.Rotate, R.mipmap.set_icon_rotate_180, "FlipSensor", new String[]{"ON", "OFF"}));
                    settingMenuAdapter.notifyDataSetChanged();
                }
            } else {
                // Any other device type removes an existing Rotate row by its found index.
                if (revolve180Index != -1) {
                    mList.remove(revolve180Index);
                    settingMenuAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 当设备为下列支持缩时录影的型号时显示该菜单，其他设备隐藏
     */
    private void showHideTimelaspse() {
        if (mList != null) {
            // Finds the current Timelapse row, if any, so it is never added twice.
            int mIndex = -1;
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).type == MenuType.Timelapse) {
                    mIndex = i;
                    break;
                }
            }
            if (VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG11.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F6.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F5.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HZ_X1.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS01.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS03.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wHIDVR.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wLIPSTICK.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wSG09p.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09p.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wF6.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wAIWAYS.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wINFINITI.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.wEMOTION.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09c.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR_PROU.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HIDVR_PROUE.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02t.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.U5a.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09a.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS03t.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.F6a.getVal()

                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.U5e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02e.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.HS02te.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == DeviceType.SG09ch.getVal()

            ) {

                if (mIndex == -1) {
                    // For example, with Sound present and Rotate already inserted, the order
                    // becomes Time, Parking, Sound, Rotate, then Timelapse at index 4 ahead of
                    // GSensor.
                    mList.add(4, new SettingMenu(getString(R.string.Time_lapse_video), MenuType.Timelapse, R.mipmap.set_icon_suoshily, CameraCommand.COMMAND_DVR_TIME_LAPSE, new String[]{"ON", "OFF"}));
                    settingMenuAdapter.notifyDataSetChanged();
                }
            } else {
                // Any other device type removes an existing Timelapse row by its found index.
                if (mIndex != -1) {
                    mList.remove(mIndex);
                    settingMenuAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
