/*
 * Lists, opens and downloads the files stored on a device reached over HTTP at
 * CameraCommand.getCameraIp(), switching the device's mode as this page is shown or left. Numbered
 * commands go through ShortTimeTask on a shared pool, and each reply reaches a callback that
 * returns early once the fragment is detached. Each successful file-list reply is split into six
 * lists by camera index and by substrings of the path. The front/rear toggle and the tab position
 * pick which list the grid adapter shows. When the page becomes visible it asks for playback mode
 * and reloads the list; when it is left it sends command 2015 and, through a reply or a 5 second
 * timer, asks for movie mode again. Config.CAMERACOUNT and Config.JXW_DVR_MODE are static and
 * shared with the rest of the app.
 */
package com.milato.hihz;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.adapter.AdapterCallback;
import com.milato.hihz.adapter.JXWNewFileListAdapter;
import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.biz.JXWDvrSetParse;
import com.milato.hihz.biz.JXWFileXmlParse;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.entity.JXWFileInfoEntity;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.utils.Common;
import com.milato.hihz.view.AppProgressDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;

/**
 * Handles clicks on the front/rear toggles and the edit-bar buttons itself, and listens to the tab
 * bar to swap the shown list.
 */
public class JXWFileFragment extends Fragment implements View.OnClickListener,
        TabLayout.OnTabSelectedListener {
    /**
     * Used as the log tag in every Log call here.
     */
    public String Tag = getClass().getSimpleName();
    private View mView = null;
    private RecyclerView rv_file_list = null;
    private SmartRefreshLayout srl_list = null;
    private ArrayList<String> dateList = null;
    private TabLayout tl_tab_head = null;
    private ImageView iv_select_all = null;
    private RelativeLayout rl_no_content = null;
    private LinearLayout editLayout = null;
    private LinearLayout headLayout = null;
    private RelativeLayout rl_browser_title = null;
    private boolean isEditMode = false;
    private TextView fileNumTv;
    /**
     * Epoch milliseconds of the last load that limitLoadFile let through; starting at 0 means the
     * first call always loads.
     */
    private long lastLoadTime = 0;
    private JXWFileXmlParse mJXWFileXmlParse = null;
    private JXWNewFileListAdapter mAdapter = null;
    /**
     * The six lists are created once in onCreate and are cleared and refilled on each successful
     * list reply. The first three hold camera index 0 and the rear ones camera index 1.
     */
    private ArrayList<JXWFileInfoEntity> loopList = null;
    private ArrayList<JXWFileInfoEntity> eventList = null;
    private ArrayList<JXWFileInfoEntity> imgList = null;
    private ArrayList<JXWFileInfoEntity> rearloopList = null;
    private ArrayList<JXWFileInfoEntity> reareventList = null;
    private ArrayList<JXWFileInfoEntity> rearimgList = null;

    private ProgressDialog mProgressDialog = null;

    private TextView frontTv;

    private TextView backTv;

    private TextView videoTv;

    private TextView emgTv;

    private TextView imageTv;

    /**
     * Holds the most recent download call, so the progress dialog's cancel callback can stop it.
     */
    private Call call = null;

    /**
     * Pending switch to movie mode, started when the page is left and cancelled when it is shown
     * again.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Loading dialog shown when the page becomes visible and hidden when the file-list reply
     * arrives.
     */
    private AppProgressDialog mAppProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One parser instance is kept and reused for every file-list reply.
        mJXWFileXmlParse = new JXWFileXmlParse();
        // The adapter starts with no data; loadFileList, showFileList and onTabSelected hand it a
        // list later through setDataSource.
        mAdapter = new JXWNewFileListAdapter(getActivity(), null);
        mAdapter.setCallback(new AdapterCallback<JXWFileInfoEntity>() {
            @Override
            public void onViewClick(int viewtype, JXWFileInfoEntity data) {
                super.onViewClick(viewtype);
                // Picks the viewer from substrings of the file path or from the entry's file type.
                // The image test and the video test are separate ifs, so a path that contains, for
                // example, both "EMR" and "JPG" passes both and starts both activities.
                if (data.getFilePath().contains("Photo") ||
                        data.getFilePath().contains("JPG") ||
                        data.getmFileType().getVal() == Type.FileType.image.getVal()) {
                    Intent intent = new Intent(getActivity(), ShowImgActivity.class);
                    intent.putExtra("fileurl", "http://" + CameraCommand.getCameraIp() + data.getRealPath());
                    startActivity(intent);
                }
                // A "Movie" path counts as video only when it does not also contain "JPG", so a
                // picture stored under a Movie folder opens only in the image viewer.
                if ((data.getFilePath().contains("Movie") &&
                        (!data.getFilePath().contains("JPG"))) ||
                        data.getFilePath().contains("EMR") ||
                        data.getFilePath().contains("RO") ||
                        (data.getmFileType().getVal() == Type.FileType.video.getVal())) {
                    Intent intent = new Intent(getActivity(),
                            JXWVLCPlayerActivity.class);
                    intent.putExtra("url", "http://" + CameraCommand.getCameraIp() + data.getRealPath());
                    // Started with FLAG_ACTIVITY_NEW_TASK, so the player opens as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onViewLongClick(int type) {
                super.onViewLongClick(type);
                // A long press on any item turns on the edit bar with its select-all, cancel and
                // download buttons.
                setEditMode(true);
            }
        });
        // The lists are built here, before onCreateView, so showFileList and onTabSelected never
        // meet a null list.
        loopList = new ArrayList<>();
        eventList = new ArrayList<>();
        imgList = new ArrayList<>();
        rearloopList = new ArrayList<>();
        reareventList = new ArrayList<>();
        rearimgList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_browser_fragment, null);
        initView(mView);
        return mView;
    }

    private void initView(View view) {

        mAppProgressDialog = new AppProgressDialog(getActivity());

        srl_list = view.findViewById(R.id.srl_community_list);

        // Pull-to-refresh and load-more are both switched off, so the listener below only runs if
        // they are enabled elsewhere.
        srl_list.setEnableRefresh(false);

        srl_list.setEnableLoadMore(false);

        srl_list.setRefreshHeader(new HwRefreshHeader(getActivity()));

        srl_list.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more does nothing while connected; it only stops the refresh and load-more
                // indicators when MainActivity reports no connection.
                if (!MainActivity.isConnected) {
                    srl_list.finishRefresh();

                    srl_list.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh goes through the 800 ms throttle rather than straight to loadFileList.
                limitLoadFile();
            }


        });
        editLayout = (LinearLayout) view.findViewById(R.id.edit_layout);
        headLayout = (LinearLayout) view.findViewById(R.id.ll_file_browser_head);
        fileNumTv = view.findViewById(R.id.num_tv);
        rl_browser_title = view.findViewById(R.id.rl_file_browser_title);
        iv_select_all = view.findViewById(R.id.iv_file_browser_all);
        frontTv = view.findViewById(R.id.frontCam);
        backTv = view.findViewById(R.id.backCam);
        tl_tab_head = view.findViewById(R.id.tl_tab_file_change);
        frontTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        tl_tab_head.addOnTabSelectedListener(this);
        // Front is selected at start, so the first list shown is a front list until the rear
        // toggle is tapped.
        frontTv.setSelected(true);
        backTv.setSelected(false);
        view.findViewById(R.id.all_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.down_button).setOnClickListener(this);
        rv_file_list = (RecyclerView) view.findViewById(R.id.file_listview);

        // Two-column grid.
        rv_file_list.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        rv_file_list.setAdapter(mAdapter);

        // The count label reads zero until the first list reply arrives.
        showFileCount(0);
        mProgressDialog = new ProgressDialog(getActivity());

        // the front/rear switch bar is only shown for dual-lens devices
        if (Config.CAMERACOUNT == 2) {
            rl_browser_title.setVisibility(View.VISIBLE);
        } else {
            rl_browser_title.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the edit bar and the normal header and clears the select-all icon on every call. While
     * editing, the front/rear bar is hidden; otherwise it is shown only when Config.CAMERACOUNT is
     * 2.
     */
    private void setEditMode(boolean isEditMode) {
        editLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        headLayout.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        iv_select_all.setSelected(false);
        rl_browser_title.setVisibility(isEditMode ? View.GONE : ((Config.CAMERACOUNT == 2) ? (View.VISIBLE) : (View.GONE)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                setEditMode(false);
                // Turns off the adapter's selection and download flags so the grid returns to
                // plain browsing.
                mAdapter.setSelect(false);
                mAdapter.setDownload(false);
                rl_browser_title.setVisibility(Config.CAMERACOUNT == 2 ? View.VISIBLE : View.GONE);
                break;
            case R.id.down_button:
                // The selection is read first, ahead of the calls below that turn the adapter's
                // selection mode off.
                ArrayList<JXWFileInfoEntity> selectFile = mAdapter.getSelectFileList();
                setEditMode(false);
                mAdapter.setSelect(false);
                mAdapter.setDownload(false);
                // Only the first selected file is downloaded. It is saved under
                // Common.getLocalDir() with the entity's name, while the remote path comes from
                // getRealPath().
                if (selectFile != null && selectFile.size() > 0) {
                    File localfile = new File(Common.getLocalDir(), selectFile.get(0).getName());
                    String path = selectFile.get(0).getRealPath();
                    DownloadTask(path, localfile.getAbsolutePath());
                }
                break;
            case R.id.frontCam:
                // The two toggles are kept mutually exclusive, and showFileList reads their
                // selected state to choose front or rear lists.
                frontTv.setSelected(true);
                backTv.setSelected(false);
                showFileList();
                break;
            case R.id.backCam:
                frontTv.setSelected(false);
                backTv.setSelected(true);
                showFileList();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the toggle and the tab to a list: tab 0 is loop ("Movie") files, tab 1 images and tab 2
     * event files. For example, rear selected on tab 2 shows reareventList. Any other tab
     * position, or neither toggle selected, leaves the adapter and the count unchanged.
     */
    private void showFileList() {
        if (frontTv.isSelected()) {
            if (tl_tab_head.getSelectedTabPosition() == 0) {
                showFileCount(loopList.size());
                mAdapter.setDataSource(loopList);
            } else if (tl_tab_head.getSelectedTabPosition() == 2) {
                showFileCount(eventList.size());
                mAdapter.setDataSource(eventList);
            } else if (tl_tab_head.getSelectedTabPosition() == 1) {
                showFileCount(imgList.size());
                mAdapter.setDataSource(imgList);
            }
        } else if (backTv.isSelected()) {
            if (tl_tab_head.getSelectedTabPosition() == 0) {
                showFileCount(rearloopList.size());
                mAdapter.setDataSource(rearloopList);
            } else if (tl_tab_head.getSelectedTabPosition() == 2) {
                showFileCount(reareventList.size());
                mAdapter.setDataSource(reareventList);
            } else if (tl_tab_head.getSelectedTabPosition() == 1) {
                showFileCount(rearimgList.size());
                mAdapter.setDataSource(rearimgList);
            }
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Uses the same mapping as showFileList, but takes the position from the tab just selected
        // instead of asking the tab bar.
        if (frontTv.isSelected()) {
            if (tab.getPosition() == 0) {
                showFileCount(loopList.size());
                mAdapter.setDataSource(loopList);
            } else if (tab.getPosition() == 2) {
                showFileCount(eventList.size());
                mAdapter.setDataSource(eventList);
            } else if (tab.getPosition() == 1) {
                showFileCount(imgList.size());
                mAdapter.setDataSource(imgList);
            }
        } else if (backTv.isSelected()) {
            if (tab.getPosition() == 0) {
                showFileCount(rearloopList.size());
                mAdapter.setDataSource(rearloopList);
            } else if (tab.getPosition() == 2) {
                showFileCount(reareventList.size());
                mAdapter.setDataSource(reareventList);
            } else if (tab.getPosition() == 1) {
                showFileCount(rearimgList.size());
                mAdapter.setDataSource(rearimgList);
            }
        }

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only logs; hiding the fragment does not change the device mode here.
        if (hidden) {
            Log.e(Tag, "JXWFileFragment------" + hidden);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(Tag, "setUserVisibleHint=" + isVisibleToUser);
        // Becoming visible cancels any pending movie-mode timer first, so it cannot switch the
        // device back after playback mode has been requested.
        if (isVisibleToUser) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            showLoadingWindow();
            // Sends command 2001 with 0 and playback mode. Both requests go to the pool without
            // waiting for each other's reply.
            setDvrRecord(0);
            changePlaybackMode();
            // A count of 0 means the lens count is still unknown, so the device settings are
            // probed; a known count only sets the front/rear bar.
            if (Config.CAMERACOUNT == 0) {
                getAllSet();
            } else if (Config.CAMERACOUNT == 1) {
                rl_browser_title.setVisibility(View.GONE);
            } else if (Config.CAMERACOUNT == 2) {
                rl_browser_title.setVisibility(View.VISIBLE);
            }
            // Reloads the file list, subject to the 800 ms throttle.
            limitLoadFile();
        } else {
            if (mAdapter != null) {
                // Leaving the page frees the adapter's images and starts the loop in
                // startJXWDvrLiving.
                mAdapter.clearImage();
            }
            startJXWDvrLiving();
            // The timer is kept in a field so it is cancelled when the page becomes visible
            // again.
            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    changeMovieMode();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Probes the device settings with command 3014 to learn the lens count. A reply of code 200
     * with a parsed list first sets the count to 1. It raises the count to 2 if any entry has cmd
     * 3028, so entries 2001 and 3028 give 2. A failed reply leaves Config.CAMERACOUNT at 0, so the
     * probe runs again the next time the page is shown.
     */
    private void getAllSet() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3014));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
                // The reply XML is parsed into command entities in onTaskDoing, before onResult
                // reads them from the bean.
                bean.setObj(new JXWDvrSetParse().parseDVRFile(responseXml));
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (isDetached()) {
                    return;
                }
                if (bean != null && bean.getCode() == 200 && bean.getObj() != null) {
                    //首先隐藏前后镜头切换栏目
                    rl_browser_title.setVisibility(View.GONE);
                    //设置当前配置的镜头个数为1
                    Config.CAMERACOUNT = 1;
                    ArrayList<JXWCmdEntity> resultList = (ArrayList<JXWCmdEntity>) bean.getObj();
                    if (resultList.size() > 0) {
                        for (JXWCmdEntity jxwCmdEntity : resultList) {
                            if (jxwCmdEntity.getCmd() == 2003) {
                                if (jxwCmdEntity.getStatus() == 0) {

                                } else if (jxwCmdEntity.getStatus() == 1) {

                                } else if (jxwCmdEntity.getStatus() == 2) {

                                }

                            } else if (jxwCmdEntity.getCmd() == 2011) {

                            } else if (jxwCmdEntity.getCmd() == 2002) {

                            } else if (jxwCmdEntity.getCmd() == 2007) {

                            } else if (jxwCmdEntity.getCmd() == 3038) {

                            } else if (jxwCmdEntity.getCmd() == 2001) {

                            } else if (jxwCmdEntity.getCmd() == 3028) {
                                //如果配置的参数中出现后镜头CPU 则说明当前只有双镜头
                                Config.CAMERACOUNT = 2;
                                //显示前后镜头切换栏目
                                rl_browser_title.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * A failed or non-200 reply makes this method call itself again a second later, while the page
     * stays hidden, until the device answers 200 or the fragment detaches.
     */
    private void startJXWDvrLiving() {
        // Sends command 2015 with value 1; the reply body is not parsed.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2015, 1));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
            }

            @Override
            public void onResult(HttpResultBean bean) {
                // Returns early without an activity as well as when detached, because the retry
                // below posts to mView.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                if (bean != null && bean.getCode() == 200) {
                    // A 200 reply goes straight on to movie mode.
                    changeMovieMode();

                } else {
                    mView.postDelayed(() -> {
                        // Visibility is checked when the delayed runnable runs, not when it is
                        // posted, so showing the page again within the second stops the loop.
                        if (!getUserVisibleHint()) {
                            startJXWDvrLiving();
                        }
                    }, 1000);
                }

            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Requests movie mode with command 3001. Config.JXW_DVR_MODE is updated only after a 200
     * reply, and only then is command 2001 sent with 1.
     */
    private void changeMovieMode() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001,
                Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));

        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (isDetached()) {
                    return;
                }
                if (bean != null && bean.getCode() == 200) {
                    Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                    setDvrRecord(1);
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Requests playback mode with command 3001 and records it in Config.JXW_DVR_MODE only on a 200
     * reply; it sends nothing further.
     */
    private void changePlaybackMode() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001,
                Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PLAYBACK.getVal()));

        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (isDetached()) {
                    return;
                }
                if (bean != null && bean.getCode() == 200) {
                    Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_PLAYBACK;
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends command 2001 with the given value: 0 when the page becomes visible, and 1 after movie
     * mode is confirmed. The reply is parsed into the bean in onTaskDoing.
     */
    private void setDvrRecord(int rec) {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2001, rec));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
                JXWDvrSetInfoParse jxwXmlParse = new JXWDvrSetInfoParse();
                bean.setObj(jxwXmlParse.parseDVRFile(responseXml));
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (isDetached()) {
                    return;
                }

                if (bean != null) {
                    // the result code is read but not acted upon
                    bean.getCode();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Requests the file list with command 3015 and rebuilds the six lists from a 200 reply.
     */
    private void loadFileList() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3015));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
                // Parses bean.getResult() rather than the responseXml argument.
                bean.setObj(mJXWFileXmlParse.parseDVRFile(bean.getResult()));
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // The loading dialog and the refresh indicators are closed before the code is
                // checked, so they close on a failed reply too.
                hideLoadingWindow();
                srl_list.finishRefresh();
                srl_list.finishLoadMore();
                // When the reply fails or has no parsed list, the six lists and the adapter keep
                // their previous content.
                if (bean != null && bean.getCode() == 200) {
                    if (bean.getObj() != null) {
                        ArrayList<JXWFileInfoEntity> resultList = ((ArrayList<JXWFileInfoEntity>) bean.getObj());
                        loopList.clear();
                        imgList.clear();
                        eventList.clear();
                        rearloopList.clear();
                        rearimgList.clear();
                        reareventList.clear();
                        // Each test is a separate if, so one entry can land in several lists or in
                        // none. A front entry under an "EMR" path with image type goes into both
                        // eventList and imgList. An entry whose camera index is neither 0 nor 1 is
                        // skipped.
                        for (int i = 0; i < resultList.size(); i++) {
                            if (resultList.get(i).getCameraIndex() == 0) {//front camera
                                //loop
                                if (resultList.get(i).getFilePath().contains("Movie")) {
                                    loopList.add(resultList.get(i));
                                }
                                //emergency
                                if (resultList.get(i).getFilePath().contains("EMR") || resultList.get(i).getFilePath().contains("RO")) {
                                    eventList.add(resultList.get(i));
                                }
                                //image
                                if (resultList.get(i).getFilePath().contains("Photo") || resultList.get(i).getmFileType().getVal() == Type.FileType.image.getVal()) {
                                    imgList.add(resultList.get(i));
                                }
                            } else if (resultList.get(i).getCameraIndex() == 1) {//rear camera
                                //loop
                                if (resultList.get(i).getFilePath().contains("Movie")) {
                                    rearloopList.add(resultList.get(i));
                                }
                                //emergency
                                if (resultList.get(i).getFilePath().contains("EMR") || resultList.get(i).getFilePath().contains("RO")) {
                                    reareventList.add(resultList.get(i));
                                }
                                //image
                                if (resultList.get(i).getFilePath().contains("Photo") || resultList.get(i).getmFileType().getVal() == Type.FileType.image.getVal()) {
                                    rearimgList.add(resultList.get(i));
                                }
                            }
                        }
                        // Shows the list for the current toggle and tab, using the same mapping as
                        // showFileList.
                        if (frontTv.isSelected()) {
                            if (tl_tab_head.getSelectedTabPosition() == 0) {
                                showFileCount(loopList.size());
                                mAdapter.setDataSource(loopList);
                            } else if (tl_tab_head.getSelectedTabPosition() == 2) {
                                showFileCount(eventList.size());
                                mAdapter.setDataSource(eventList);
                            } else if (tl_tab_head.getSelectedTabPosition() == 1) {
                                showFileCount(imgList.size());
                                mAdapter.setDataSource(imgList);

                            }
                        } else if (backTv.isSelected()) {
                            if (tl_tab_head.getSelectedTabPosition() == 0) {
                                showFileCount(rearloopList.size());
                                mAdapter.setDataSource(rearloopList);
                            } else if (tl_tab_head.getSelectedTabPosition() == 2) {
                                showFileCount(reareventList.size());
                                mAdapter.setDataSource(reareventList);
                            } else if (tl_tab_head.getSelectedTabPosition() == 1) {
                                showFileCount(rearimgList.size());
                                mAdapter.setDataSource(rearimgList);

                            }
                        }
                    }

                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Sends command 3015 and ignores the reply body. A long toast appears when the fragment is
     * detached, the reply is missing or the code is not 200; a 200 reply does nothing.
     */
    private void changeDvrStatus() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3015));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String responseXml, HttpResultBean bean) {
                super.onTaskDoing(responseXml, bean);
            }

            @Override
            public void onResult(HttpResultBean bean) {
                if (getActivity() == null) {
                    return;
                }
                if (!isDetached() && bean != null && bean.getCode() == 200) {

                } else {
                    Toast.makeText(getActivity(), R.string.change_mode_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Drops loads that come within 800 ms of the last accepted one. For example, with loads at
     * 1000 and then at 1500, the second is dropped because 500 is not above 800. A call at 1900
     * loads, because the gap is 900.
     */
    private void limitLoadFile() {

        long currentTime = new Date().getTime();

        if ((currentTime - lastLoadTime) > 800) {

            lastLoadTime = currentTime;

            loadFileList();

        } else {


            // A dropped load still stops the pull-to-refresh indicator, since no reply will arrive
            // to stop it.
            srl_list.finishRefresh();

        }

    }

    private void showFileCount(int count) {
        // Puts the count in place of the "{0}" placeholder in the string resource, so a count of 3
        // yields the resource text with 3 in that spot.
        String result = getString(R.string.browser_file_count).replace("{0}", "" + count);
        fileNumTv.setText(result);
    }

    /**
     * Downloads one remote file to localPath and shows a progress dialog that can cancel the
     * transfer.
     */
    private void DownloadTask(final String relapath, final String localPath) {
        final String httpUrl = "http://" + CameraCommand.getCameraIp() + relapath;
        // The dialog title is the text after the last '/': "/A/B/clip.mp4" gives "clip.mp4". A
        // path with no '/' gives index -1, so the whole path is used.
        int index = relapath.lastIndexOf("/");
        String filename = relapath.substring(index + 1, relapath.length());
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(filename);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // The call is kept in the field so the dialog's cancel callback below can reach it.
        call = HttpUtils.download(httpUrl, localPath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d(Tag, " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The saved file is added to the media store before the toast, so it
                            // can show up in media browsers.
                            Common.updateMediaStore(getActivity(), new File(path));

                            Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        }
                    });
                }
            }

            @Override
            public void onProgress(long current, long total) {
                // Scales bytes to KB and then MB before computing the percent, so precision is
                // lost to integer division. Take total 5,242,880 and current 2,621,440: the first
                // step gives 5120/2560 KB, the second gives 5/2 MB, the percent is 40 and the text
                // reads "2/5MB".
                String unit = "Bytes";
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    unit = "KB";
                }
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    unit = "MB";
                }
                int percent = 0;
                // A total of 0 leaves the percent at 0 instead of dividing by zero.
                if (total != 0) {
                    percent = (int) (current * 100 / total);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, current + "/" + total + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e(Tag, "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the screen orientation back to user control before reporting
                            // the error.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // The error is sent only when the dialog is still up and the activity
                            // is not destroyed.
                            if (progressDialog.isShowing() && !getActivity().isDestroyed()) {
                                progressDialog.sendError();
                            }
                        }
                    });
                }
            }
        });

        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                // Cancelling from the dialog cancels the HTTP call held in the field, if there is
                // one.
                if (call != null) {
                    call.cancel();
                }
            }
        });

        // The dialog is shown after the download has been started.
        progressDialog.show();
    }

    public void showLoadingWindow() {
        if (mAppProgressDialog != null) {
            // Shows the dialog only if it is not already showing, so repeated visibility changes
            // do not open it twice.
            if (!(mAppProgressDialog.isShowing())) {
                mAppProgressDialog.show();
            }
        }
    }

    public void hideLoadingWindow() {
        if (mAppProgressDialog != null) {
            if (mAppProgressDialog.isShowing()) {
                // Uses the delayed dismiss here, while onDestroy dismisses at once.
                mAppProgressDialog.dismissDelay();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog at once when the fragment is destroyed, if it is still
        // showing.
        if (mAppProgressDialog != null) {
            if (mAppProgressDialog.isShowing()) {
                mAppProgressDialog.dismiss();
            }
        }
    }
}
