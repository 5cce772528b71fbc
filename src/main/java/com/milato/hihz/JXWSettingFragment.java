/*
 * Drives a settings screen for a Wi-Fi DVR. When the page becomes visible, it shows a loading
 * dialog, stops the device's live stream and reads the current settings, the resolution list, free
 * storage and the device version through ShortTimeTask requests, then fills labels and switches
 * from the replies. Changes to duration, resolution, G-sensor level, audio, parking monitor and SD
 * format all follow the same two steps. First a click or dialog callback stores the wanted value
 * in mUserSetKeyStatusMap under its command code and sets current_cmd. Then stopJXWDvrLiving sends
 * 2015/0x00, and its reply dispatches to the matching set method, which updates the UI and
 * restarts the stream only after the device reports status 0. mSetParamsMap caches the 3030
 * resolution list used by both the label and the resolution dialog, and mSetKeyStatusMap keeps the
 * resolution index the device last reported.
 */
package com.milato.hihz;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.biz.JXWDvrSetOneParse;
import com.milato.hihz.biz.JXWDvrSetParse;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.entity.JXWSetOneEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.InputPswDialog;
import com.milato.hihz.support.JXWFormatSDDialog;
import com.milato.hihz.support.JXWSensitiveLevelDialog;
import com.milato.hihz.support.JXWSetVideoTimeDialog;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.JXWVideoResolutionDialog;
import com.milato.hihz.support.ResetFactoryDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.view.AppProgressDialog;
import com.milato.hihz.view.JXWSSIDSettingDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.view.TVStyleDialog;
import com.milato.hihz.view.VideoDecodeDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements View.OnClickListener so that initView can register this fragment on every clickable
 * row; onClick then tells the rows apart by view id.
 */
public class JXWSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * setup happens in onCreate and onCreateView instead.
     */
    public JXWSettingFragment() {}
    private View                            mView                           = null;
    /**
     * Offers a recording duration index; its listener queues command 2003 for the stop-then-set
     * path.
     */
    private JXWSetVideoTimeDialog          timeDialog                      = null;
    //录影分辨率弹窗
    private JXWVideoResolutionDialog       mResolutionDialog               = null;
    private TVStyleDialog                   tvStyleDialog                   = null;
    private JXWSensitiveLevelDialog        sensitiveLevelDialog            = null;
    private SDCardInfoDialog                sdCardInfoDialog                = null;
    private VideoDecodeDialog               videoDecodeDialog               = null;
    private JXWFormatSDDialog               formatSDDialog                  = null;
    private ResetFactoryDialog              mResetFactoryDialog             = null;
    private InputPswDialog                  mInputPswDialog                 = null;

    /**
     * Time in milliseconds of the last getAllSetOnce call, whether or not that call fetched; it
     * starts at 0, so the first call is far past the 300 ms window and always fetches.
     */
    private long                            lastAllSet                      = 0;

    private TextView                        tv_shutdown_delay               = null;
    protected TextView                      tv_dvr_time                     = null;
    private TextView                        tv_voice_percent                = null;
    private TextView                        tv_sdcard_info                  = null;
    private PackageManager                  manager                         = null;
    private LinearLayout                    ll_soundsize_change             = null;
    private ImageView                       iv_dvr_record_switch            = null;
    private ImageView                       iv_dvr_hdr                      = null;
    private ImageView                       iv_park_monitor                 = null;
    private TextView                        tv_dvr_resolution               = null;
    private TextView                        tv_sensitive_level              = null;
    private TextView                        tv_storage_info                 = null;
    protected TextView                      tv_video_duration;              //video duration
    protected TextView                      tv_storage_style;               //Storage style
    protected ImageView                     iv_sound_switch;                //sound switch
    protected TextView                      tv_tv_style;                    //TV style
    protected TextView                      tv_lock_level;                  //G_Sensor sensitivity
    protected TextView                      tv_park_mode;                   //parking mode
    protected TextView                      tv_drive_mode;
    protected TextView                      tv_app_version;                 //  app version
    protected TextView                      tv_dvr_version;                 //  dvr version
    protected ImageView                     iv_park_mode;
    protected ImageView                     iv_pictrue_flip;
    protected SeekBar                       sb_dvr_voice;
    /**
     Cache command request parameters
     */
    private HashMap<Integer, Object>        mSetParamsMap                   = null;
    /**
     *record the set key status locally
     */
    private HashMap<Integer, Integer>       mSetKeyStatusMap                = null;
    /**
     * Values the user picked, keyed by command code (2002, 2003, 2007, 2011, 3010, 3038). They are
     * written before stopJXWDvrLiving and read both by its dispatch and by the set methods to
     * redraw the UI once the device accepts. Entries are only overwritten here, so an older value
     * stays in the map after its request is done.
     */
    private HashMap<Integer, Integer>       mUserSetKeyStatusMap            = null;
    /**
     * Command code of the one pending change that the stopJXWDvrLiving reply should send; -1 means
     * none. Only one change is tracked, so a second click before the stop reply arrives replaces
     * the first and only the later value is sent.
     */
    private int                             current_cmd                     = -1;

    private AppProgressDialog               mAppProgressDialog              = null;
    private JXWSSIDSettingDialog           mJXWSSIDSettingDialog          = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSetParamsMap                                                       = new HashMap<>();
        mSetKeyStatusMap                                                    = new HashMap<>();
        mUserSetKeyStatusMap                                                = new HashMap<>();
        // Loading dialog shown by setUserVisibleHint and closed by the getDvrVersion reply.
        mAppProgressDialog                                                  = new AppProgressDialog(getActivity());

        timeDialog                                                          = new JXWSetVideoTimeDialog(getContext());
        timeDialog.setCanceledOnTouchOutside(true);
        timeDialog.setListener(new JXWSetVideoTimeDialog.DialogListener() {
            @Override
            public void onClick(int status) {
                //stop dvr video
                current_cmd                                                 = 2003;
                // current_cmd and the map entry must both be set before stopJXWDvrLiving runs,
                // because its reply handler reads them to pick setDvrVideoDuration and its
                // argument.
                mUserSetKeyStatusMap.put(current_cmd, status);
                stopJXWDvrLiving();
            }
        });

        mResolutionDialog                                               = new JXWVideoResolutionDialog(getContext());
        mResolutionDialog.setCanceledOnTouchOutside(true);
        mResolutionDialog.setListener(new JXWVideoResolutionDialog.DialogListener() {
            @Override
            public void onClick(int index) {
                // The chosen index is sent as the 2002 value by setVideoResolutionItem after the
                // stream stops; the label is redrawn from this same stored index once the device
                // accepts it.
                current_cmd                                                 = 2002;
                mUserSetKeyStatusMap.put(current_cmd, index);

                stopJXWDvrLiving();
            }
        });

        //TV style dialog
        tvStyleDialog                                                       = new TVStyleDialog(getContext());
        tvStyleDialog.setCanceledOnTouchOutside(true);
        // Picking a TV style only closes the dialog; no request is sent to the device.
        tvStyleDialog.setListener(new TVStyleDialog.DialogListener() {
            @Override
            public void onClick(String style_name, String style_info) {
                tvStyleDialog.dismiss();
            }
        });

        //G-Sensor sensitive dialog
        sensitiveLevelDialog                                                = new JXWSensitiveLevelDialog(getContext());
        sensitiveLevelDialog.setCanceledOnTouchOutside(true);
        sensitiveLevelDialog.setListener(new JXWSensitiveLevelDialog.DialogListener() {
            @Override
            public void onClick(int index) {
                // Index 0 to 3 goes through the stop path to setDvrGsensorItem, and setDvrGsensor
                // shows it as off, low, middle or high.
                current_cmd                                                 = 2011;
                mUserSetKeyStatusMap.put(current_cmd, index);
                stopJXWDvrLiving();
            }
        });

        sdCardInfoDialog                                                    = new SDCardInfoDialog(getContext());
        sdCardInfoDialog.setCanceledOnTouchOutside(true);

        videoDecodeDialog                                                   = new VideoDecodeDialog(getContext());
        videoDecodeDialog.setCanceledOnTouchOutside(true);
        // Picking a decode option only closes the dialog; nothing is stored or sent.
        videoDecodeDialog.setListener(new VideoDecodeDialog.DialogListener() {
            @Override
            public void onClick(String decodeName, boolean selected) {
                videoDecodeDialog.dismiss();
            }
        });



        formatSDDialog                                                      = new JXWFormatSDDialog(getContext());
        formatSDDialog.setCanceledOnTouchOutside(true);
        formatSDDialog.setListener(new JXWFormatSDDialog.DialogListener() {
            @Override
            public void onClick() {
                // current_cmd 3010 makes the stop reply call formatDvrSD with the stored 0x01 as
                // its argument; closing the dialog does nothing.
                current_cmd                                                 = 3010;
                mUserSetKeyStatusMap.put(current_cmd, 0x01);/* serve as a trigger */
                stopJXWDvrLiving();
            }

            @Override
            public void onClose() {
            }
        });

        mInputPswDialog                                                     = new InputPswDialog(getActivity());
        // Both password callbacks are empty, so confirming or closing this dialog sends nothing.
        mInputPswDialog.setCallback(new InputPswDialog.Callback() {
            @Override
            public void onSure(String psw) {

            }

            @Override
            public void onClose() {
            }
        });

        mResetFactoryDialog                                                 = new ResetFactoryDialog(getActivity());
        mResetFactoryDialog.setCallback(new ResetFactoryDialog.Callback() {
            @Override
            public void onSure() {
                // Factory reset is sent at once, without stopping the stream first and without
                // touching current_cmd or the pending-value map.
                resetFactory();
            }
        });

        // onClick asks this dialog to load the Wi-Fi info each time before showing it.
        mJXWSSIDSettingDialog                                              = new JXWSSIDSettingDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so nothing is attached here; the fragment manager adds the
        // returned view. initView must run after mView is set because it looks every view up
        // inside it.
        mView                                                               = inflater.inflate(R.layout.jxw_settings_layout, null);
        initView();
        return mView;
    }

    /**
     * Requests all settings with command 3014. onTaskDoing parses the raw JSON into a list of
     * JXWCmdEntity and stores it in the result bean, and onResult applies each entry to its label
     * or switch by command code.
     */
    private void getAllSet() {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3014));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetParse parseResult = new JXWDvrSetParse();

                resultBean.setObj(parseResult.parseDVRFile(json));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                // Views may be gone when the reply arrives, so nothing is applied without an
                // attached activity, and failed or unparsed replies are dropped without a message.
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached && resultBean!=null && resultBean.getCode()== 200 && resultBean.getObj()!=null) {
                    // The camera count is reset to 1 on each successful read and raised to 2 only
                    // if the list holds a 3028 entry, so a device that stops reporting 3028 drops
                    // back to one camera on the next read.
                    Config.CAMERACOUNT                                      = 1;
                    ArrayList<JXWCmdEntity> setList                         = (ArrayList<JXWCmdEntity>) resultBean.getObj();
                    if(setList.size() > 0) {
                        for(JXWCmdEntity item : setList) {
                            // Device status 0, 1, 2, 3 is shown as 1, 3, 5, 10 through
                            // setVideoDuration; for example status 0x02 calls setVideoDuration(5).
                            // Any other status leaves the label unchanged.
                            if(item.getCmd()==2003){
                                if(item.getStatus() == 0x00) {
                                    setVideoDuration(1);
                                } else if(item.getStatus() == 0x01) {
                                    setVideoDuration(3);
                                } else if(item.getStatus() == 0x02) {
                                    setVideoDuration(5);
                                } else if(item.getStatus() == 0x03) {
                                    setVideoDuration(10);
                                }
                            } else if(item.getCmd() == 2011){
                                setDvrGsensor(item.getStatus());
                            } else if(item.getCmd() == 2002){
                                // Stored so that a 3030 reply arriving later can find the matching
                                // entry and build the label.
                                mSetKeyStatusMap.put(item.getCmd(), item.getStatus());
                                // Without the cached list, the label can't be built yet, so the
                                // list is fetched and continue skips the lookup; the
                                // getVideoResolutionItem reply sets the label instead.
                                if(!mSetParamsMap.containsKey(3030)) {
                                    getVideoResolutionItem();
                                    continue;
                                }
                                // Finds the list entry whose index equals the reported status and
                                // shows size, a space, frame rate and "P"; for example size
                                // "1920x1080" with frame rate 30 gives "1920x1080 30P". A cast
                                // failure or a missing entry is swallowed and the label stays as
                                // it was.
                                try {
                                    ArrayList<JXWSetOneEntity> sets = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                                    for(JXWSetOneEntity item1:sets) {
                                        if(item1.getIndex() == mSetKeyStatusMap.get(2002)) {
                                            tv_dvr_resolution.setText(item1.getSize()+" "+item1.getFrameRate()+"P");
                                            break;
                                        }
                                    }
                                }catch (Exception e){
                                }
                            } else if(item.getCmd() == 2007){
                                // 0 clears and 1 selects the audio switch; other values leave it
                                // unchanged.
                                setMovieAudio(item.getStatus());
                            } else if(item.getCmd() == 3038){
                                // 0 clears and 1 selects the parking monitor switch.
                                setParkingMonitor(item.getStatus());
                            } else if(item.getCmd() == 3028){
                                //dual channel
                                Config.CAMERACOUNT                              = 2;
                            }
                        }
                    }
                }
            }
        });
        // Runs on the executor from JXWShortTimeTaskPool, as do most requests here.
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }


    /**
     * Fetches the 3030 resolution list, caches it in mSetParamsMap, then redraws the resolution
     * label from the cache and the index stored under 2002. It and getAllSet can be in flight
     * together. If this reply comes first, no index is stored yet, so the lookup finds nothing and
     * is swallowed, and the later getAllSet reply builds the label from the cache. If getAllSet
     * comes first, it calls this method again and that reply builds the label.
     */
    private void getVideoResolutionItem() {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3030));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetOneParse parseResult = new JXWDvrSetOneParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached && resultBean!=null && resultBean.getCode()== 200 && resultBean.getObj()!=null) {
                    try{
                        ArrayList<JXWSetOneEntity> set                      = (ArrayList<JXWSetOneEntity>)resultBean.getObj();
                        if(set != null) {
                            // Only a non-null list is cached; an empty list still replaces the old
                            // cache, and the lookup below then matches nothing.
                            mSetParamsMap.put(3030, set);
                        }
                    }catch (Exception e){
                    }
                    // Uses the cache rather than the fresh list, so a failed cast above still
                    // redraws from an older cached list if one exists.
                    if(mSetParamsMap.containsKey(3030)) {
                        try {
                            ArrayList<JXWSetOneEntity> sets = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                            for(JXWSetOneEntity item:sets) {
                                if(item.getIndex() == mSetKeyStatusMap.get(2002)) {
                                    tv_dvr_resolution.setText(item.getSize()+" "+item.getFrameRate()+"P");
                                    break;
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * for dialog display
     */
    private void getVideoResolutionItemDialog() {
        // Called by onClick when the resolution list is not cached yet. It fetches 3030, caches
        // the list, fills and opens the dialog, and shows a toast on failure so the click does not
        // go unanswered.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3030));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetOneParse parseResult = new JXWDvrSetOneParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                // Returns before anything else, because the failure toast below needs a non-null
                // activity.
                if(isDetached) return;
                if(resultBean!=null && resultBean.getCode()== 200 && resultBean.getObj()!=null) {
                    try{
                        ArrayList<JXWSetOneEntity> set                      = (ArrayList<JXWSetOneEntity>)resultBean.getObj();
                        if(set != null) {
                            mSetParamsMap.put(3030, set);
                            //update dialog data
                            if(mResolutionDialog != null) {
                                mResolutionDialog.setData(set);
                                // The isShowing check lets a reply that arrives while the dialog
                                // is open just refresh its data.
                                if(!mResolutionDialog.isShowing()) mResolutionDialog.show();
                            }

                        }
                    }catch (Exception e){
                    }
                    if(mSetParamsMap.containsKey(3030)) {
                        try {
                            ArrayList<JXWSetOneEntity> sets = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                            for(JXWSetOneEntity item:sets) {
                                if(item.getIndex() == mSetKeyStatusMap.get(2002)) {
                                    tv_dvr_resolution.setText(item.getSize()+" "+item.getFrameRate()+"P");
                                    break;
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                } else {
                    //Failed to get the resolution parameter
                    Toast.makeText(getActivity(), R.string.get_resolution_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Requests the same 3030 resolution list as getVideoResolutionItem and updates the resolution
     * label the same way. It differs only in returning early when detached and showing a toast
     * when the reply fails.
     */
    private void getVideoDurationItem() {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3030));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetOneParse parseResult = new JXWDvrSetOneParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(isDetached) return;
                if(resultBean!=null && resultBean.getCode()== 200 && resultBean.getObj()!=null) {
                    try{
                        ArrayList<JXWSetOneEntity> set                      = (ArrayList<JXWSetOneEntity>)resultBean.getObj();
                        if(set != null) {
                            mSetParamsMap.put(3030, set);
                        }
                    }catch (Exception e){
                    }
                    if(mSetParamsMap.containsKey(3030)) {
                        try {
                            ArrayList<JXWSetOneEntity> sets = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                            for(JXWSetOneEntity item:sets) {
                                if(item.getIndex() == mSetKeyStatusMap.get(2002)) {
                                    tv_dvr_resolution.setText(item.getSize()+" "+item.getFrameRate()+"P");
                                    break;
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                } else {
                    //Failed to get the resolution parameter
                    Toast.makeText(getActivity(), R.string.get_resolution_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }


    /**
     * Sends command 2002 with the chosen list index. On status 0 it shows success, restarts the
     * stream and redraws the label from the index in mUserSetKeyStatusMap. mSetKeyStatusMap is not
     * updated here, so getVideoResolutionItem replies keep using the last index the device
     * reported until getAllSet runs again.
     */
    private void setVideoResolutionItem(int index) {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2002, index));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();

                resultBean.setObj(parseResult.parseDVRFile(json));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()== 200) {
                        // The instanceof check also catches a reply that parsed into something
                        // other than JXWCmdEntity. A non-200 code, a missing or wrong object, or a
                        // nonzero status all end in the same failure toast.
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus() == 0x00) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                // The stream is restarted only on the success path; after a
                                // failure it stays stopped.
                                startJXWDvrLiving();

                                if(mUserSetKeyStatusMap.containsKey(2002) && mSetParamsMap.containsKey(3030)) {
                                    try {
                                        ArrayList<JXWSetOneEntity> sets = (ArrayList<JXWSetOneEntity>) mSetParamsMap.get(3030);
                                        for(JXWSetOneEntity item:sets) {
                                            if(item.getIndex() == mUserSetKeyStatusMap.get(2002)) {
                                                tv_dvr_resolution.setText(item.getSize()+" "+item.getFrameRate()+"P");
                                                break;
                                            }
                                        }
                                    }catch (Exception e) {
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Sends command 2007 with 1 or 0. After status 0, the switch is set from the stored value; for
     * example, a click on an unselected switch stored 1, so a successful reply selects it. The
     * switch is not changed before the device answers.
     */
    private void setDvrVideoSoundItem(final int status) {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2007, status));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode() == 200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus()==0x00) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                startJXWDvrLiving();
                                if(mUserSetKeyStatusMap.containsKey(2007)) {
                                    if(mUserSetKeyStatusMap.get(2007)==1) {
                                        iv_sound_switch.setSelected(true);
                                    }else {
                                        iv_sound_switch.setSelected(false);
                                    }
                                }

                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Sends command 2011 with the chosen level index. On success it redraws the level text from
     * the stored index through setDvrGsensor, so the label changes only after the device accepts.
     */
    private void setDvrGsensorItem(final int index) {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2011, index));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus()==0x00) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                startJXWDvrLiving();
                                if(mUserSetKeyStatusMap.containsKey(2011)) setDvrGsensor(mUserSetKeyStatusMap.get(2011));
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Sends command 2003 with the chosen duration index, then on success turns the stored index
     * into the shown value: 0, 1, 2, 3 become 1, 3, 5, 10. For example index 0x03 shows
     * setVideoDuration(10). Other indexes leave the label unchanged.
     */
    public void setDvrVideoDuration(final int index) {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2003, index));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus()==0x00) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                startJXWDvrLiving();
                                if(mUserSetKeyStatusMap.containsKey(2003)) {
                                    int index = mUserSetKeyStatusMap.get(2003);
                                    if(index==0x00) {
                                        setVideoDuration(1);
                                    } else if(index==0x01) {
                                        setVideoDuration(3);
                                    } else if(index==0x02) {
                                        setVideoDuration(5);
                                    } else if(index==0x03) {
                                        setVideoDuration(10);
                                    }
                                }



                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Sends command 3038 with 1 or 0 and, after status 0, selects or clears the parking switch
     * from the stored value, mirroring the audio switch handling.
     */
    private void setDvrParkingMonitorItem(final int status) {
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(3038, status));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus()==0x00) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                                startJXWDvrLiving();
                                if(mUserSetKeyStatusMap.containsKey(3038)) {
                                    if(mUserSetKeyStatusMap.get(3038)==1) {
                                        iv_park_monitor.setSelected(true);
                                    }else {
                                        iv_park_monitor.setSelected(false);
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     *formatting the storage
     */
    private void formatDvrSD(int item_id) {
        // Sends command 3010 with the value stored by the format dialog and reports the outcome
        // with a format-specific toast. Unlike the other set methods, its reply handler does not
        // call startJXWDvrLiving.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(3010, item_id));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus() == 0x00) {
                                // Toasts here use the fragment's context and a resolved string
                                // rather than the application context used by the other handlers.
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.sd_format_success), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.sd_format_failed), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.sd_format_failed), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.sd_format_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }


    /**
     * reset factory
     */
    private void resetFactory() {
        // Sends command 3011 with no value. On status 0 it re-reads all settings through
        // getAllSetOnce, so the labels show the device's values after the reset, unless another
        // read ran within the last 300 ms.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(3011));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        if(resultBean.getObj()!=null && resultBean.getObj() instanceof JXWCmdEntity) {
                            JXWCmdEntity cmd                                = (JXWCmdEntity) resultBean.getObj();
                            if(cmd.getStatus() == 0x00) {
                                getAllSetOnce();
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * 0 shows the off text; any other number replaces the "{0}" placeholder in the duration_time
     * string. For example 10 turns the placeholder into "10".
     */
    private void setVideoDuration(int duration_time) {
        if(duration_time==0x00){
            tv_video_duration.setText(R.string.off);
        }else{
            String video_duration                                           = getString(R.string.duration_time);
            video_duration                                                  = video_duration.replace("{0}", String.valueOf(duration_time));
            tv_video_duration.setText(video_duration);
        }
    }

    /**
     * Maps indexes 0 to 4 to five fixed resolution strings, and other values leave the label
     * unchanged. The label shown elsewhere is built from the 3030 list instead.
     */
    @Deprecated
    private void setVideoResolution(int resolution) {
        if(resolution==0x00) {
            tv_dvr_resolution.setText(R.string.video_resolution_1);
        }else if(resolution==0x01) {
            tv_dvr_resolution.setText(R.string.video_resolution_2);
        }else if(resolution==0x02) {
            tv_dvr_resolution.setText(R.string.video_resolution_3);
        }else if(resolution==0x03) {
            tv_dvr_resolution.setText(R.string.video_resolution_4);
        }else if(resolution==0x04) {
            tv_dvr_resolution.setText(R.string.video_resolution_5);
        }
    }
    /**
     * Levels 0 to 3 show off, low, middle and high; any other value keeps the previous text.
     */
    private void setDvrGsensor(int sensitive_level) {
        if(sensitive_level==0x00) {
            tv_sensitive_level.setText(R.string.off);
        } else if(sensitive_level==0x01) {
            tv_sensitive_level.setText(R.string.low);
        } else if(sensitive_level==0x02) {
            tv_sensitive_level.setText(R.string.middle);
        } else if(sensitive_level==0x03) {
            tv_sensitive_level.setText(R.string.high);
        }
    }

    private void setMovieAudio(int status) {
        if(status==0x00) {
            iv_sound_switch.setSelected(false);
        } else if(status == 0x01) {
            iv_sound_switch.setSelected(true);
        }
    }
    /**
     * Same 0/1 rule as setMovieAudio, applied to the parking monitor switch.
     */
    private void setParkingMonitor(int status) {
        if(status==0x00) {
            iv_park_monitor.setSelected(false);
        } else if(status == 0x01) {
            iv_park_monitor.setSelected(true);
        }
    }


    /**
     Get the DVR SDCard free status
     */
    private void getDvrSDCardFree() {
        // Requests command 3017 and reads the reply value as a whole number of bytes, which
        // FileUtil.getFileSize formats for display. A missing value, a non-numeric string or a
        // wrong object type is swallowed and shows the "none" text. A failed reply leaves the
        // label untouched.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3017));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));

            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached && resultBean!=null && resultBean.getCode()==200 && resultBean.getObj()!=null) {
                    String totalSize                                        = getString(R.string.none);
                    try {
                        JXWCmdEntity cmdEntity                              = (JXWCmdEntity) resultBean.getObj();
                        if(cmdEntity!=null && cmdEntity.getValue()!=null) {
                            totalSize                                       = FileUtil.getFileSize(Long.parseLong(cmdEntity.getValue()));
                        }
                    } catch (Exception e) {}
                    tv_storage_info.setText(totalSize);
                }

            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Get the DVR version
     */
    private void getDvrVersion() {
        // Requests command 3012 and shows the returned string as the device version. This reply
        // also closes the loading window opened in setUserVisibleHint, on success and on failure
        // alike, as long as the fragment still has an activity.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.getDefaultSetting(3012));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    // The loading window is hidden first, then the detached state is read again
                    // before the view and toast code below uses the activity.
                    hideLoadingWindow();
                    isDetached                                              = isDetached();
                }
                if(isDetached) return;
                if(resultBean!=null && resultBean.getCode()==200 && resultBean.getObj()!=null) {
                    String dvrVersion                                       = getString(R.string.none);
                    try{
                        JXWCmdEntity   cmdEntity                            = (JXWCmdEntity) resultBean.getObj();
                        // An empty or missing string keeps the "none" text instead of showing a
                        // blank version.
                        if(!TextUtils.isEmpty(cmdEntity.getStr())) {
                            dvrVersion                                      = cmdEntity.getStr();
                        }
                    }catch (Exception e){}
                    tv_dvr_version.setText(dvrVersion);
                } else {
                    // A failed request shows a long toast instead of changing the version label.
                    Toast.makeText(getActivity(), R.string.get_sdcard_fail,Toast.LENGTH_LONG).show();
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * Registers this fragment on each clickable row and looks up the views that the reply handlers
     * write to. It must run after inflation and before any reply reaches those views.
     */
    private void initView() {
        mView.findViewById(R.id.ll_dvr_resolution).setOnClickListener(this);
        mView.findViewById(R.id.ll_video_duration).setOnClickListener(this);
        mView.findViewById(R.id.ll_storage_info).setOnClickListener(this);
        mView.findViewById(R.id.ll_ssid_info).setOnClickListener(this);
        mView.findViewById(R.id.ll_sensitive_level).setOnClickListener(this);
        mView.findViewById(R.id.ll_format_storage).setOnClickListener(this);
        mView.findViewById(R.id.ll_reset_factory).setOnClickListener(this);
        tv_video_duration                                               = mView.findViewById(R.id.tv_set_video_duration);
        tv_dvr_resolution                                               = mView.findViewById(R.id.tv_dvr_resolution);
        iv_sound_switch                                                 = mView.findViewById(R.id.iv_sound_switch);
        iv_sound_switch.setOnClickListener(this);

        iv_park_monitor                                                 = mView.findViewById(R.id.iv_park_monitor);
        iv_park_monitor.setOnClickListener(this);

        tv_sensitive_level                                              = mView.findViewById(R.id.tv_sensitive_level);
        tv_storage_info                                                 = mView.findViewById(R.id.tv_storage_info);
        tv_dvr_version                                                  = mView.findViewById(R.id.tv_dvr_version);

        tv_app_version                                                  = mView.findViewById(R.id.tv_app_version);
        // The app version is filled locally at view creation; it needs no request to the device.
        tv_app_version.setText(Common.getAppVersionName(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * This callback, not onStart or onHiddenChanged (which only call super), starts the refresh.
     * It uses the maps and dialogs built in onCreate, so it expects onCreate to have run. Becoming
     * visible sends 2001/0x00 and becoming hidden sends 2001/0x01.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            showLoadingWindow();
            // Clearing current_cmd makes the reply to this stop request dispatch no setting;
            // otherwise the last queued change would be sent again.
            current_cmd                                             = -1;
            stopJXWDvrLiving();

            getAllSetOnce();
            // The resolution list is fetched only once per fragment instance; later visits reuse
            // the cache.
            if(!mSetParamsMap.containsKey(3030)) {
                getVideoResolutionItem();
            }
            setDvrRecord(0x00);
        } else {
            setDvrRecord(0x01);
        }

    }

    /**
     * Throttles the four refresh requests so that calls less than about 300 ms apart trigger one
     * fetch. For example, a call at t=1000 fetches and a call at 1200 does not. Because lastAllSet
     * moves to 1200 anyway, a call at 1450 (250 ms later) also does not fetch, while one at 1800
     * (350 ms later) does.
     */
    private void getAllSetOnce() {
        long current                                    = new Date().getTime();
        if(current-lastAllSet>300){
            lastAllSet                                  = current;
            getAllSet();
            getDvrAllSetMenu();
            getDvrSDCardFree();
            getDvrVersion();
        }
        // lastAllSet moves on every call, so a steady stream of calls closer than 300 ms apart
        // keeps deferring the fetch.
        lastAllSet                                      = current;
    }

    @Override
    public void onClick(View v) {
        // Duration, sensitivity, format and reset rows only open their dialogs. The audio and
        // parking switches queue a change at once. The resolution row depends on whether the list
        // is cached.
        if(v.getId()==R.id.ll_video_duration) {
            if(timeDialog!=null && !timeDialog.isShowing()) {
                timeDialog.show();
            }
        } else if(v.getId()==R.id.ll_ssid_info) {
            if(mJXWSSIDSettingDialog != null && !mJXWSSIDSettingDialog.isShowing()) {
                // The Wi-Fi info is reloaded on each open, so the dialog does not show data from
                // an earlier visit.
                mJXWSSIDSettingDialog.getWifiInfo();
                mJXWSSIDSettingDialog.show();
            }
        } else if (v.getId() == R.id.ll_dvr_resolution) {
            // With a cached list the dialog opens at once; without it,
            // getVideoResolutionItemDialog fetches the list and opens the dialog from its reply.
            if(mSetParamsMap.containsKey(3030) && mSetParamsMap.get(3030) != null) {
                ArrayList<JXWSetOneEntity> set                      = (ArrayList<JXWSetOneEntity>)mSetParamsMap.get(3030);
                if(mResolutionDialog != null) {
                    mResolutionDialog.setData(set);
                    if(!mResolutionDialog.isShowing()) mResolutionDialog.show();
                }
            } else {
                getVideoResolutionItemDialog();
            }

        } else if (v.getId() == R.id.iv_sound_switch) {
            // The requested value is the inverse of the switch's current state: selected asks for
            // 0 and unselected asks for 1. The switch itself changes only in setDvrVideoSoundItem
            // after the device accepts.
            current_cmd                                                 = 2007;
            int status                                                  = 0;
            if(iv_sound_switch.isSelected()) status                     = 0;
            else status                                                 = 1;
            mUserSetKeyStatusMap.put(current_cmd, status);
            stopJXWDvrLiving();

        } else if (v.getId() == R.id.ll_sensitive_level) {
            if(sensitiveLevelDialog!=null && !sensitiveLevelDialog.isShowing()) {
                sensitiveLevelDialog.show();
            }

        } else if(v.getId() == R.id.ll_format_storage) {
            if(formatSDDialog!=null && !formatSDDialog.isShowing()) {
                formatSDDialog.show();
            }
        } else if(v.getId()==R.id.ll_reset_factory) {
            if(mResetFactoryDialog!=null && !mResetFactoryDialog.isShowing()) {
                mResetFactoryDialog.show();
            }
        } else if(v.getId()==R.id.iv_park_monitor) {
            // Same inversion as the audio switch; setDvrParkingMonitorItem flips the switch after
            // status 0.
            current_cmd                                                 = 3038;
            int status                                                  = 0;
            if(iv_park_monitor.isSelected()) status                     = 0;
            else status                                                 = 1;
            mUserSetKeyStatusMap.put(current_cmd, status);
            stopJXWDvrLiving();
        }
    }

    /**
     * Sends command 3001 with the movie mode value, and on a 200 reply records movie mode in
     * Config.JXW_DVR_MODE so that later stop replies skip this request. The setting command sent
     * in the same stop reply does not wait for this one.
     */
    private void changeMovieMode(){
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(3001, Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        Config.JXW_DVR_MODE                                 = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );

    }

    /**
     * start living
     */
    private void startJXWDvrLiving() {
        // Sends command 2015 with 0x01 to resume the stream; the reply is not checked beyond the
        // attach and code test, so a failure passes silently.
        ShortTimeTask task = new ShortTimeTask(JXWCommand.setCommandParams(2015, 0x01));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached = getActivity() == null || isDetached();
                if (!isDetached) {
                    if (resultBean != null && resultBean.getCode() == 200) {
                    }
                }
            }
        });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }
    /**
     * status 0关 1开
     * */
    private void setDvrRecord(int status) {
        // Sends command 2001 with the given status. The reply is parsed but its content is not
        // applied, so the outcome is not shown to the user.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2001, status));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                JXWDvrSetInfoParse parseResult                              = new JXWDvrSetInfoParse();
                resultBean.setObj(parseResult.parseDVRFile(json));
            }
            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                    }
                }
            }
        });
        task.executeOnExecutor( JXWShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * stop living, then send the pending setting
     */
    private void stopJXWDvrLiving() {
        // Sends command 2015 with 0x00 and, on a 200 reply, sends the change named by current_cmd
        // using the value stored under that code. If this request fails, the pending change is not
        // sent and no message is shown. This task runs on ShortTimeTaskPool's executor, unlike the
        // others, which use JXWShortTimeTaskPool.
        ShortTimeTask task                                                  = new ShortTimeTask(JXWCommand.setCommandParams(2015, 0x00));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                boolean isDetached                                          = getActivity() == null || isDetached();
                if(!isDetached) {
                    if(resultBean!=null && resultBean.getCode()==200) {
                        // Switch to movie mode if not already in it
                        if(Config.JXW_DVR_MODE != Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE) {
                            changeMovieMode();
                        }
                        // Each branch sends only if a value is stored under its code; current_cmd
                        // -1, set by setUserVisibleHint, matches no branch, so that stop sends
                        // nothing further.
                        if(current_cmd == 2003) {
                            if(mUserSetKeyStatusMap.containsKey(2003)) setDvrVideoDuration(mUserSetKeyStatusMap.get(2003));
                        } else if(current_cmd == 2002 ) {
                            if(mUserSetKeyStatusMap.containsKey(2002)) setVideoResolutionItem(mUserSetKeyStatusMap.get(2002));
                        } else if(current_cmd == 2007 ) {
                            if(mUserSetKeyStatusMap.containsKey(2007)) setDvrVideoSoundItem(mUserSetKeyStatusMap.get(2007));
                        } else if(current_cmd == 2011) {
                            if(mUserSetKeyStatusMap.containsKey(2011)) setDvrGsensorItem(mUserSetKeyStatusMap.get(2011));
                        } else if(current_cmd == 3038) {
                            if(mUserSetKeyStatusMap.containsKey(3038)) setDvrParkingMonitorItem(mUserSetKeyStatusMap.get(3038));
                        } else if(current_cmd == 3010) {
                            if(mUserSetKeyStatusMap.containsKey(3010)) formatDvrSD(mUserSetKeyStatusMap.get(3010));
                        } else if(current_cmd == 3011) {
                            // This branch calls resetFactory when a 3011 entry exists; the reset
                            // dialog's own callback calls resetFactory directly instead.
                            if(mUserSetKeyStatusMap.containsKey(3011)) resetFactory();
                        }
                    }
                }
            }
        });
        task.executeOnExecutor( ShortTimeTaskPool.getInstance().getPool() );
    }

    /**
     * 获取dvr all set
     */
    private void getDvrAllSetMenu() {
        // Sends command 3031 with the argument "all" as part of each getAllSetOnce refresh;
        // onResult applies nothing from its reply.
        ShortTimeTask task = new ShortTimeTask(JXWCommand.getDefaultSetting(3031, "all"));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
            }
            @Override
            public void onResult(HttpResultBean resultBean) {

            }
        });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Shows the loading dialog only if it isn't already showing, so repeated visibility changes
     * don't open it twice.
     */
    public void showLoadingWindow() {
        if(mAppProgressDialog!=null && !mAppProgressDialog.isShowing()) {
            mAppProgressDialog.show();
        }
    }

    /**
     * Closes the dialog through dismissDelay rather than dismiss, and only if it is showing.
     */
    public void hideLoadingWindow() {
        if(mAppProgressDialog != null && mAppProgressDialog.isShowing()) {
            mAppProgressDialog.dismissDelay();
        }
    }

    /**Destroy views&data*/
    @Override
    public void onDestroy() {
        // Sends 2001/0x01 as the screen goes away, matching what a hidden page sends. Its reply
        // handler finds no activity and does nothing. The dialogs below are closed so that none
        // outlives the activity's window.
        super.onDestroy();
        setDvrRecord(0x01);
        if(mAppProgressDialog!=null && mAppProgressDialog.isShowing()) {
            mAppProgressDialog.dismiss();
        }

        if(timeDialog!=null && timeDialog.isShowing()) {
            timeDialog.dismiss();
        }

        if(mResolutionDialog!=null && mResolutionDialog.isShowing()) {
            mResolutionDialog.dismiss();
        }

        if(sensitiveLevelDialog!=null && sensitiveLevelDialog.isShowing()) {
            sensitiveLevelDialog.dismiss();
        }

        if(formatSDDialog!=null && formatSDDialog.isShowing()) {
            formatSDDialog.dismiss();
        }

        if(mResetFactoryDialog!=null && mResetFactoryDialog.isShowing()) {
            mResetFactoryDialog.dismiss();
        }

        if(mJXWSSIDSettingDialog != null && mJXWSSIDSettingDialog.isShowing()) {
            mJXWSSIDSettingDialog.dismiss();
        }
    }
}
