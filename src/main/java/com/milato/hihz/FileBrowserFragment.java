/*
 * Lists media files stored on a camera reached over HTTP, grouped by the date part of each file's
 * time, and lets the user open, select and download them. GetFileListTask pages through
 * FileBrowser on a shared pool, advancing the mfrom offset, and merges each page into fileMap and
 * dateList, which FileListAdapter reads in place to build one two-column grid per date. Downloads
 * form a queue in selectedFiles: downloadFile takes the head, DownloadTask pauses recording and
 * fetches it, and each success calls downloadFile again until the queue is empty. Tabs and camera
 * buttons change the filter and relist, and device-type replies decide whether rl_browser_title
 * shows.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.Observable.HttpResultObservable;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.Type;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.support.GridSpacingItemDecoration;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.InputPswDialog;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.UnitConverter;
import com.milato.hihz.vlc.VLCApplication;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * This class is the host of video file adapter
 */
public class FileBrowserFragment extends BaseFragment implements
        View.OnClickListener, MainActivity.NetWorkStateChangeListener, TabLayout.OnTabSelectedListener, Observer {
    static final String TAG = "FileBrowser";
    private static int mFilelistId;
    RecyclerView listView = null;
    FileBrowser mFileBrowser = null;
    FileListAdapter fileListAdapter = null;
    /**
     * Download queue: index 0 is the file being handled, downloadFile and DownloadTask both read
     * and remove from the head, and the chain ends only when the list is empty. DeleteFileTask
     * consumes the same list from the head.
     */
    private List<FileNode> selectedFiles = null;    // files selected for download
    /**
     * Date keys in the order addFileItem first met them; this instance is the one passed to
     * FileListAdapter in onCreate, so it is cleared and filled in place and must never be
     * reassigned.
     */
    private ArrayList<String> dateList = null;                        //保存日期列表
    /**
     * Maps a date key (the text of mTime before its first space) to that day's nodes;
     * FileListAdapter looks groups up here by the strings in dateList, so both must be changed
     * together.
     */
    private HashMap<String, ArrayList<FileNode>> fileMap = null;    //保存文件列表
    String mPath = "/cgi-bin/Config.cgi";
    String mIp;
    /**
     * Format filter passed to retrieveFileList and used again in onPostExecute and the item
     * adapter; onTabSelected sets it together with mDirectory.
     */
    FileNode.Format fileType = FileNode.Format.all;
    /**
     * HTTP call of the download in progress, kept so the progress dialog's cancel callback can
     * stop it.
     */
    Call call;
    String mDirectory = "DCIM";
    boolean isEditMode = false;    // edit (multi-select) mode
    LinearLayout editLayout, headLayout;
    TextView fileNumTv, frontTv, backTv, imageTv, videoTv, emgTv;
    private RelativeLayout rl_browser_title = null;
    LayoutInflater mInflater;
    /**
     * The list task that is running, or null when none is: onPreExecute sets it and onPostExecute
     * or onCancelled clear it, and onChangeType only relists when it is null.
     */
    GetFileListTask curTask;

    // 0 前摄像头，1 后摄像头
    int camId = 0;
    int resType = 0;        // 0 normal, 1 image, 2 emergency video
    boolean isDual = false;    // 是否为双摄版本（应用名为 DHiHZ）
    /**
     * Set after each non-empty page from FileBrowser.isCompleted(): true while the camera reports
     * more entries beyond this page.
     */
    boolean isContinue = false; //  如果fileList没有结束，设true
    boolean isLoadToPlayVideo = false;    //是否已点击视频
    private TabLayout tl_tab_head = null;
    private ImageView iv_select_all = null;
    private SmartRefreshLayout srl_list = null;
    /**
     * Written back from the background thread with the value retrieveFileList returns; zero means
     * the next page replaces the list instead of extending it.
     */
    private int mfrom;        //下一页，从第几个开始
    private long lastUpdateTime;

    /**
     * Tags telling GetDeviceInfoTask which camera command to send and how to read its reply.
     */
    private final String Task_Device_Type = "Task_Device_Type";
    private final String Task_Camera_Count = "Task_Camera_Count";
    private boolean playbackMode;
    private boolean playbackModeIn;
    private RelativeLayout rl_no_content = null;
    private boolean isVisible = false;
    private InputPswDialog mInputPswDialog = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields, so every method that touches them
        // assumes this has run.
        mInflater = inflater;
        View litem_file_browserayout = inflater.inflate(R.layout.file_browser_fragment, null);
        initView(litem_file_browserayout);
        editLayout = (LinearLayout) litem_file_browserayout.findViewById(R.id.edit_layout);
        headLayout = (LinearLayout) litem_file_browserayout.findViewById(R.id.ll_file_browser_head);
        fileNumTv = (TextView) litem_file_browserayout.findViewById(R.id.num_tv);
        rl_browser_title   = (RelativeLayout)litem_file_browserayout.findViewById(R.id.rl_file_browser_title);
        iv_select_all = (ImageView) litem_file_browserayout.findViewById(R.id.iv_file_browser_all);
        frontTv = (TextView) litem_file_browserayout.findViewById(R.id.frontCam);
        backTv = (TextView) litem_file_browserayout.findViewById(R.id.backCam);
        tl_tab_head = (TabLayout) litem_file_browserayout.findViewById(R.id.tl_tab_file_change);
        frontTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        tl_tab_head.addOnTabSelectedListener(this);
        // The front button starts selected to match camId 0; onClick ignores taps on a button that
        // is already selected, so this state and camId must agree.
        frontTv.setSelected(true);
        backTv.setSelected(false);
        litem_file_browserayout.findViewById(R.id.all_button).setOnClickListener(this);
        litem_file_browserayout.findViewById(R.id.cancel_button).setOnClickListener(this);
        litem_file_browserayout.findViewById(R.id.down_button).setOnClickListener(this);
        rl_no_content = (RelativeLayout)litem_file_browserayout.findViewById(R.id.rl_no_content);

        //通过应用名判断是否为双摄版本
        CharSequence appName = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
        // The flag is true only when the application label equals that exact string; it is handed
        // to setVideoMode along with the camera and resource type.
        isDual = ("DHiHZ").equals(appName);
        setVideoMode(camId, resType, isDual);

        listView = (RecyclerView) litem_file_browserayout.findViewById(R.id.file_listview);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // initRecyclerView needs listView set here, and it attaches fileListAdapter, which
        // onCreate built before this view existed.
        initRecyclerView();
        return litem_file_browserayout;
    }

    private void initView(View view) {
        // The refresh layout drives paging: pulling down restarts at offset zero, pulling up asks
        // for the page after mfrom, and both reuse the mFileBrowser built by updateFileList.
        srl_list = (SmartRefreshLayout) view.findViewById(R.id.srl_community_list);
        //设置支持下拉刷新
        srl_list.setEnableRefresh(true);
        //设置支持加载更多
        srl_list.setEnableLoadMore(true);
        //设置自定义的头
        srl_list.setRefreshHeader(new HwRefreshHeader(getActivity()));
        //设置刷新加载监听
        srl_list.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                //处理刷新加载逻辑 。。。
                if (MainActivity.isConnected) {
                    // Load-more keeps mfrom, so unless the offset is still zero the task's crtFrom
                    // is non-zero and onPostExecute adds the page to the groups already shown.
                    curTask = new GetFileListTask();
                    curTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
                } else {
                    // Without a connection no task runs, so both indicators are closed here or the
                    // spinner would stay on screen.
                    srl_list.finishRefresh();
                    srl_list.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //处理刷新加载逻辑 。。。
                if (MainActivity.isConnected) {
                    // Resetting the offset makes the next task a first page, which onPostExecute
                    // uses to clear the old groups before adding the new ones.
                    mfrom = 0;
                    curTask = new GetFileListTask();
                    curTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
                } else {
                    srl_list.finishRefresh();
                    srl_list.finishLoadMore();
                }
            }
        });
    }


    private void initRecyclerView() {
        // The outer list is a vertical stack of date rows; each row hosts its own grid, set up in
        // FileListAdapter.onBindViewHolder.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listener = new OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                // In normal mode a JPEG opens in whatever app handles ACTION_VIEW for image/jpeg
                // and other files go to VLCPlayerActivity; in edit mode a tap only flips the
                // node's selection and redraws. The URL is the camera host followed by mName, the
                // file's path on the camera.
                if (!isEditMode) {
                    if (fileNode.mFormat == FileNode.Format.jpeg || fileNode.mFormat == FileNode.Format.jpg) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("http://" + mIp + fileNode.mName),"image/jpeg");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                        intent.putExtra("url", "http://" + mIp + fileNode.mName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        if (!isLoadToPlayVideo) {
                            isLoadToPlayVideo = true;
                        }
                    }
                } else {
                    fileNode.mSelected = !fileNode.mSelected;
                    fileListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(FileNode fileNode) {
                // The pressed node is marked before edit mode turns on; setEditMode(true) keeps
                // existing flags, so it shows as selected.
                fileNode.mSelected = true;
                // 开启编辑模式，显示编辑菜单
                setEditMode(true);
            }
        };
        listView.setAdapter(fileListAdapter);
    }

    // 设置编辑模式
    private void setEditMode(boolean with_ui) {
        // Entering keeps current selections; leaving clears the flag on every node, so the next
        // batch starts empty. The select-all icon is reset either way, and the redraw shows or
        // hides each cell's selection mark from isEditMode.
        isEditMode = with_ui;
        editLayout.setVisibility(with_ui ? View.VISIBLE : View.GONE);
        headLayout.setVisibility(with_ui ? View.GONE : View.VISIBLE);
        if (!with_ui) {
            for (ArrayList<FileNode> list : fileMap.values()) {
                if (list != null) {
                    Iterator<FileNode> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().mSelected = false;
                    }
                }
            }
        }
        iv_select_all.setSelected(false);
        fileListAdapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy; update() then receives the camera's time and
        // camera-count replies.
        HttpResultObservable.getInstance().addObserver(this);
        // Created before the adapter so FileListAdapter holds the very list that addFileItem and
        // clearFile change.
        dateList = new ArrayList<>();
        fileMap = new HashMap<>();
        fileListAdapter = new FileListAdapter(getActivity(), dateList);
        mInputPswDialog = new InputPswDialog(getActivity());
        // The correct code sets Config.isAllowUserSee, which makes showInputPswDialog stop
        // prompting while it stays true; a wrong code leaves the dialog open and shows a toast.
        mInputPswDialog.setCallback(new InputPswDialog.Callback() {
            @Override
            public void onSure(String pwd) {
                // 监测密码是否正确
                if ("0000".equals(pwd)) {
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

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "isVisibleToUser = " + isVisibleToUser);
        // Only the change to visible does work; hiding returns here at once.
        if (!isVisibleToUser) {
            return;
        }

        // Marks that a first listing was started in this call so the block below does not start
        // another one.
        boolean listRequested = false;
        // On becoming visible with a connection the camera address is refreshed, and an empty map
        // triggers a listing from offset zero.
        if (MainActivity.isConnected && isVisibleToUser) {
            // 文件地址
            mIp = CameraCommand.getCameraIp();
            if (fileMap.size() == 0) {
                updateFileList();
                listRequested = true;
            }
        }
        if (!isVisibleToUser && curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        } else if (!listRequested) {
            // refresh file list for format changed
            if (isVisibleToUser && taskResume) {
                // A flag left by a task cancelled while hidden is consumed here and the list
                // rebuilt from the start.
                taskResume = false;
                updateFileList();
            } else if (isVisibleToUser) {
                // The stored format flag is read, and either value leads to a full relist.
                boolean needFormat = (boolean) SPUtils.get(getActivity(), "format", false);
                if (needFormat) {
                    updateFileList();
                } else {
                    updateFileList();
                }
            }
        }

        if (!isVisibleToUser && playbackModeIn) {
            DVRHelper.setPlaybackMode(false);
            playbackModeIn = false;
        }

        // The title row follows the device type held by VLCApplication: hidden for A60, SG09 and
        // SG11, shown for A60FR, and left as it is for UNKNOW or any other type.
        if (VLCApplication.getAppContext().getDeviceType().getVal() != Type.DeviceType.UNKNOW.getVal()) {
            if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.A60.getVal() || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.SG09.getVal()
                    || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.SG11.getVal()) {
                if(rl_browser_title != null && rl_browser_title.getVisibility() != View.GONE){
                    rl_browser_title.setVisibility(View.GONE);
                }
            } else if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.A60FR.getVal()) {
                if(rl_browser_title != null && rl_browser_title.getVisibility() != View.VISIBLE){
                    rl_browser_title.setVisibility(View.VISIBLE);
                }
            }
        }
        isVisible = isVisibleToUser;
    }

    /**
     * Set when a list task was cancelled while hidden; the next visible call consumes it and
     * relists from the start.
     */
    boolean taskResume = false;

    @Override
    public void onPause() {
        super.onPause();
        // Stops the page request when the fragment pauses; onCancelled then clears curTask, so a
        // later onChangeType can relist.
        if (curTask != null) {
            curTask.cancel(true);
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.frontCam:
                // Only a real switch acts: camId changes, the count shows zero until the new list
                // lands, and onChangeType cancels any listing and relists for the chosen camera,
                // which doInBackground passes to retrieveFileList.
                if (!frontTv.isSelected()) {
                    camId = 0;
                    backTv.setSelected(false);
                    frontTv.setSelected(true);
                    showFileCount(0);
                    setVideoMode(camId, resType, isDual);
                    onChangeType();
                }
                break;

            case R.id.backCam:
                if (!backTv.isSelected()) {
                    camId = 1;
                    frontTv.setSelected(false);
                    backTv.setSelected(true);
                    showFileCount(0);
                    setVideoMode(camId, resType, isDual);
                    onChangeType();
                }
                break;

            // Marks every node in every date group, not only the visible cells; the icon is set
            // directly because every node is now selected.
            case R.id.all_button:
                // 选择全部，而不是取消选择
                for (ArrayList<FileNode> list : fileMap.values()) {
                    Iterator<FileNode> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        FileNode fileNode = iterator.next();
                        fileNode.mSelected = true;
                    }
                }
                iv_select_all.setSelected(true);
                fileListAdapter.notifyDataSetChanged();
                break;

            case R.id.cancel_button:
                setEditMode(false);
                break;

            case R.id.down_button:
                // The list object is reused between batches and refilled from the current
                // selection flags.
                if (selectedFiles == null) {
                    selectedFiles = new ArrayList<>();
                } else {
                    selectedFiles.clear();
                }
                // Nodes are gathered in the HashMap's iteration order of date groups, so the
                // download order can differ from the order shown on screen.
                for (ArrayList<FileNode> list : fileMap.values()) {
                    Iterator<FileNode> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        FileNode fileNode = iterator.next();
                        if (fileNode.mSelected) {
                            selectedFiles.add(fileNode);
                        }
                    }
                }
                // The batch size is kept for downloadFile's "No" branch, which resumes recording
                // only when more than one file was queued.
                downFileCount = selectedFiles.size();
                // The chain starts before edit mode is left; setEditMode(false) then clears the
                // flags on every node, which leaves the queue as it is because it holds the nodes
                // themselves.
                downloadFile();
                isEditMode = false;
                setEditMode(false);
                fileListAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    // 切换图片和视频文件
    private void onChangeType() {
        // Cancels the running page request, then waits 600 ms before relisting; if the cancelled
        // task has not reached onCancelled by then, curTask is still set and no relist starts from
        // here.
        if (curTask != null) {
            curTask.cancel(true);
        }
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (curTask == null){
                    updateFileList();
                }
            }
        }, 600);
    }

    // 更新文件列表
    private void updateFileList() {
        // Both collections are emptied and redrawn first, so the previous camera's or tab's files
        // disappear before the new page arrives.
        clearFile();
        fileListAdapter.notifyDataSetChanged();
        mfrom = 0;
        try {
            // Without a camera address nothing is requested and the list stays empty.
            if (mIp != null && !mIp.isEmpty()) {
                // A new FileBrowser for each full relist, built on the current camera address;
                // load-more and pull-to-refresh reuse this instance through mFileBrowser.
                mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);
                // The local hides the field of the same name, but onPreExecute assigns the field,
                // so the task is still tracked.
                GetFileListTask curTask = new GetFileListTask();
                curTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取FileList任务
     *
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        /**
         * Offset at the moment the task started; doInBackground overwrites mfrom, so this copy
         * tells onPostExecute whether the result was a first page.
         */
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside executeOnExecutor, so curTask is set before any
            // background work begins.
            curTask = this;
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // retrieveFileList reads camId, mDirectory and fileType as they are when the task runs
            // and returns the offset for the next page, which is stored back into the shared field
            // from the pool thread.
            mfrom = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser result) {
            curTask = null;
            mFileBrowser = result;
            // A detached fragment has no views to update, so the fetched page is not shown.
            if (getActivity() == null) {
                return;
            }
            //结束刷新
            srl_list.finishRefresh();
            srl_list.finishLoadMore();
            // A first page replaces the groups: after a pull-to-refresh mfrom is 0, crtFrom is 0
            // and the map is cleared; a load-more that began at, say, 20 keeps the earlier groups
            // and adds to them.
            if (crtFrom == 0) clearFile();
            List<FileNode> fileList = result.getFileList();
            // An empty page shows the placeholder only when nothing was loaded before; an empty
            // later page leaves the existing groups on screen and skips the rest, isContinue
            // included.
            if (fileList.size() == 0) {
                if (fileMap == null || fileMap.size() == 0) {
                    listView.setVisibility(View.GONE);
                    rl_no_content.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    rl_no_content.setVisibility(View.GONE);
                }
                return;
            }else {
                listView.setVisibility(View.VISIBLE);
                rl_no_content.setVisibility(View.GONE);
            }
            for (FileNode fileNode : fileList) {
                // Zero-size entries are skipped. By operator precedence the test reads (all AND a
                // video format) OR jpeg filter OR jpg filter: under the all filter only mov, mp4,
                // bad and ts nodes pass, while under a jpeg or jpg filter every node passes here.
                if (fileNode.mSize > 0) {
                    if ((fileType == FileNode.Format.all) &&
                            (fileNode.mFormat == FileNode.Format.mov || fileNode.mFormat == FileNode.Format.mp4 || fileNode.mFormat == FileNode.Format.bad || fileNode.mFormat == FileNode.Format.ts)
                            || fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg) {
                        // addFileItem drops a name already present for the same date, so pages
                        // that overlap do not duplicate cells.
                        addFileItem(fileNode);
                    }
                }
            }
            // Each day's nodes are put in FileNode's natural order and then reversed; the date
            // rows themselves stay in the order dateList received them.
            sortFileList();

            fileListAdapter.notifyDataSetChanged();
            // The count covers every node in the map, across all pages loaded so far.
            showFileCount(getFileCount());

            if (result.isCompleted() || fileList.size() == 0) {
                isContinue = false;
            } else {
                isContinue = true;
            }

            if (curTask == null) {
                updateThumbImage();

                // 删除不合理数据
                for (ArrayList<FileNode> list : fileMap.values()) {
                    if (list != null) {
                        Iterator<FileNode> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            FileNode fileNode = iterator.next();
                            // Under an image filter, nodes whose format is not jpeg, jpg or png
                            // are removed here, after the add step let every node through for that
                            // filter; the count is refreshed below.
                            if ((fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg || fileType == FileNode.Format.png)
                                    && !(fileNode.mFormat == FileNode.Format.jpeg || fileNode.mFormat == FileNode.Format.jpg || fileNode.mFormat == FileNode.Format.png)) {
                                iterator.remove();
                            } else if ((fileType == FileNode.Format.all)
                                    && fileNode.mFormat == FileNode.Format.jpeg
                                    && fileNode.mFormat == FileNode.Format.jpg
                                    && fileNode.mFormat == FileNode.Format.png) {
                                iterator.remove();
                            }
                        }
                    }
                }
                showFileCount(getFileCount());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so this is where its hold on curTask
            // is released.
            curTask = null;
        }
    }

    @Override
    public void onChange(final NetworkInfo.State state) {
        // The work is posted to the UI thread because it touches views; only a disconnect acts,
        // emptying the list and zeroing the count, while other states are ignored.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == NetworkInfo.State.DISCONNECTED) {
                        showFileCount(0);
                        clearFile();
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Size of the batch when the download button was pressed; downloadFile's empty-queue path
     * resets it to zero.
     */
    private int downFileCount;

    private void downloadFile() {
        // Orientation stays locked for the whole queue; the empty-queue end, the last "No", the
        // last success, a failure and a cancel each restore SCREEN_ORIENTATION_USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // An empty queue is the normal end of the chain: the last onSuccess calls back here and
        // finds nothing left.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head's mark is cleared as soon as it is taken so its cell stops showing it.
        selectedFiles.get(0).mSelected = false;
        fileListAdapter.notifyDataSetChanged();
        // The local name is the part after the last slash: a head named "/DCIM/A.MP4" is saved as
        // "A.MP4" under Common.getLocalDirs().
        final String t = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File path = new File(Common.getLocalDirs(), t);
        Log.i(TAG, "target path:" + path.getAbsolutePath());
        // A local file of the same name asks before overwriting; with no conflict DownloadTask
        // starts at once.
        if (path.exists()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setTitle(t);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "No" skips the file that already exists. When other files are waiting, the
                    // head is dropped and the next one is tried; when it was the last one, it is
                    // dropped too, recording is turned back on after a batch, the orientation is
                    // unlocked and the queue stops.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        selectedFiles.remove(0);
                        if (downFileCount > 1) {
                            new DVRHelper().setCameraRecord(true, false);
                        }
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" removes the local copy and downloads the head again; DownloadTask
                    // itself takes it off the queue.
                    path.delete();
                    DownloadTask(selectedFiles.get(0).mName, path.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, path.getAbsolutePath());
        }
    }

    /**
     * Downloads one file to a local path behind a progress dialog, pausing camera recording around
     * the transfer.
     */
    private void DownloadTask(String filename, String path) {
        // The head is removed before the transfer, so an empty queue from here on means this is
        // the last file, which the dismiss listener and onSuccess both test.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // The URL is the camera host followed by the remote path, as in the item click handlers.
        final String url = "http://" + mIp + filename;
        int start = filename.lastIndexOf("/");
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setFileName(filename.substring(start + 1));
        // Recording is turned back on when the dialog closes with nothing left queued, which
        // covers the last success as well as failures and cancels that clear the queue.
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (selectedFiles.size() == 0) {
                    new DVRHelper().setCameraRecord(true, false);
                }
            }
        });
        // Recording is switched off first and the HTTP transfer starts only from
        // onRecordSetSuccess; if the camera refuses, onRecordSetFailed ends the whole queue.
        new DVRHelper().setCameraRecord(false, false, new DVRHelper.OnSetCameraRecordListener() {
            @Override
            public void onRecordSetSuccess() {
                // The call is kept in the field so the dialog's cancel callback can stop this
                // transfer.
                call = HttpUtils.download(url, path, new DownloadListener() {
                    @Override
                    public void onSuccess(final String fileName) {
                        Log.d(TAG, " download success:" + fileName);
                        if (getActivity() != null) {
                            // Completion is handled on the UI thread: the file is registered with
                            // the media store, the last file unlocks orientation and shows a
                            // toast, the dialog is dismissed (firing the dismiss listener), and
                            // downloadFile moves on to the next head or ends.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Common.updateMediaStore(getActivity(), new File(fileName));
                                    if (selectedFiles.size() == 0) {
                                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                        Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                                    }
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                    downloadFile();
                                }
                            });

                        }

                    }

                    @Override
                    public void onProgress(long finished, long total) {
                        // Both numbers are divided by 1024 once or twice, depending on total. For
                        // total 5,000,000 and finished 2,500,000 bytes: 4882 and 2441 KB, then 4
                        // and 2 MB, so the label is "2/4MB" and percent is 200/4 = 50. Percent
                        // comes from the scaled values, so large files move in whole-unit steps.
                        int percent = 0;
                        String unit = "Bytes";
                        if (total > 1024) {
                            total = total / 1024;
                            finished = finished / 1024;
                            unit = "KB";
                        }
                        if (total > 1024) {
                            total = total / 1024;
                            finished = finished / 1024;
                            unit = "MB";
                        }
                        // A zero total leaves percent at 0 instead of dividing by zero.
                        if (total != 0)
                            percent = (int) ((100 * finished) / total);
                        if (pd != null && pd.isShowing()) {
                            pd.sendPercent(percent, finished + "/" + total + unit);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // A failed transfer drops the rest of the queue and shows the error in the
                        // dialog if it is still open; closing the dialog then resumes recording
                        // because the queue is empty.
                        Log.e(TAG, "download failed !");
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectedFiles.clear();
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                    if (pd.isShowing() && !getActivity().isDestroyed()) {
                                        pd.sendError();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onRecordSetFailed() {
                // Same ending as a failed download, but no transfer was started.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedFiles.clear();
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (pd.isShowing() && !getActivity().isDestroyed()) {
                                pd.sendError();
                            }
                        }
                    });
                }
            }
        });

        // Cancelling stops the current HTTP call, drops the rest of the queue and unlocks
        // orientation; the dismiss listener above then decides whether recording is turned back on.
        pd.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                if (call != null) {
                    call.cancel();
                }
                selectedFiles.clear();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        pd.show();

    }

    /**
     * Returns true when the tap must wait for the access code: the device type saved in
     * preferences is SG09p or SG09c and Config.isAllowUserSee is still false. The dialog is shown
     * only if not already showing, and callers abandon the click or long press whenever this
     * returns true.
     */
    private boolean showInputPswDialog() {
        //获取当前的设备型号
        int deviceType = (int) SPUtils.get(getActivity(), "device_type", Type.DeviceType.UNKNOW.getVal());

        //判断该型号的设备是否需要输入密码
        if ((deviceType == Type.DeviceType.SG09p.getVal() || deviceType == Type.DeviceType.SG09c.getVal())
                && !Config.isAllowUserSee) {
            // 该型号的设备需要输入密码
            if (mInputPswDialog != null && !mInputPswDialog.isShowing()) {
                mInputPswDialog.show();
            }
            return true;
        }
        return false;
    }


    // 按日期分组保存文件，同名文件只保留一个
    private void addFileItem(FileNode filenode) {
        // Null nodes are ignored.
        if (filenode == null) {
            return;
        }
        // The date key is the text before the first space of mTime, so a time "D T" groups under
        // "D"; a time without a space uses the whole string as its key.
        String[] timeStr = filenode.mTime.split(" ");
        String date = timeStr[0];
        ArrayList<FileNode> list = fileMap.get(date);
        if (list != null) {
            boolean reallyExist = false;
            // Duplicates are found by a case-insensitive name match within the same date only; the
            // first copy is kept.
            for (FileNode node : list) {
                if (node.mName.equalsIgnoreCase(filenode.mName)) {
                    reallyExist = true;
                    break;
                }
            }
            if (!reallyExist) {
                list.add(filenode);
            }
        } else {
            // A new date creates its group and appends its key to dateList, so rows appear in the
            // order dates were first seen.
            ArrayList<FileNode> newList = new ArrayList<>();
            dateList.add(date);
            newList.add(filenode);
            fileMap.put(date, newList);
        }
    }

    /**
     * Sorted ascending by FileNode's compareTo and then reversed, leaving each group in descending
     * order; null groups are skipped.
     */
    private void sortFileList() {
        if (fileMap != null) {
            Collection<ArrayList<FileNode>> collection = fileMap.values();
            if (collection != null) {
                for (ArrayList<FileNode> list : collection) {
                    if (list != null) {
                        Collections.sort(list);
                        Collections.reverse(list);
                    }
                }
            }
        }
    }

    private void clearFile() {
        // Both are cleared in place because the adapter holds the same dateList object; a new list
        // would leave the adapter showing the old keys.
        dateList.clear();
        fileMap.clear();
    }

    private int getFileCount() {
        // Total nodes over all date groups, zero when the map is empty or absent.
        int count = 0;
        if (fileMap != null) {
            Collection<ArrayList<FileNode>> collection = fileMap.values();
            for (ArrayList<FileNode> list : collection) {
                if (list != null) {
                    count += list.size();
                }
            }
        }
        return count;
    }

    private void showFileCount(int count) {
        // The resource text carries a literal "{0}" that is replaced with the count, so 12 yields
        // that text with 12 in place of the marker.
        fileNumTv.setText(getString(R.string.browser_file_count).replace("{0}", count + ""));
    }

    /**
     * The select-all icon is lit only when no node is unselected; the scan stops at the first
     * unselected one, and an empty map counts as all selected.
     */
    private void checkSelectAll() {
        boolean select = true;
        for (ArrayList<FileNode> list : fileMap.values()) {
            if (list != null) {
                Iterator<FileNode> iterator = list.iterator();
                while (iterator.hasNext()) {
                    FileNode fileNode = iterator.next();
                    if (!fileNode.mSelected) {
                        select = false;
                        break;
                    }
                }
                if (select == false) {
                    break;
                }
            }
        }
        iv_select_all.setSelected(select);
    }

    /**
     * Clears the selection flag on every node; FileItemAdapter.onClick calls it before toggling,
     * so a tap in edit mode leaves only the tapped node marked.
     */
    private void limitOne() {
        if (fileMap != null) {
            Collection<ArrayList<FileNode>> collection = fileMap.values();
            if (collection != null) {
                for (ArrayList<FileNode> list : collection) {
                    if (list != null) {
                        Iterator<FileNode> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            FileNode fileNode = iterator.next();
                            fileNode.mSelected = false;
                        }
                    }
                }
            }
        }
    }

    private void setVideoMode(int camid, int resType, boolean isDual) {
    }

    /**
     * Callbacks for a tapped or long-pressed file, implemented in initRecyclerView.
     */
    private interface OnItemClickListener {
        void onItemClick(FileNode fileNode);

        void onItemLongClick(FileNode fileNode);
    }

    private OnItemClickListener listener = null;

    /**
     * Holder for one date row: the date title and the nested grid of that day's files.
     */
    public class FileListHolder extends RecyclerView.ViewHolder {
        private TextView tv_title = null;
        private RecyclerView rv_filelist = null;
        public FileListHolder(View itemView) {
            super(itemView);

            tv_title = (TextView) itemView.findViewById(R.id.tv_file_time);
            rv_filelist = (RecyclerView) itemView.findViewById(R.id.rv_file_list);
        }
    }

    /**
     * Holder for one file cell; cl_thum carries the file name as its tag so thumbnails can be
     * matched to their cells later.
     */
    public class FileHolder extends RecyclerView.ViewHolder {
        public FileHolder(View itemView) {
            super(itemView);
            iv_thumbnail = (ImageView) itemView.findViewById(R.id.file_item_img);
            video_icon = (ImageView) itemView.findViewById(R.id.iv_file_item_video_icon);
            tv_size = (TextView) itemView.findViewById(R.id.tv_file_item_file_size);
            tv_time = (TextView) itemView.findViewById(R.id.tv_file_item_file_time);
            iv_select = (ImageView) itemView.findViewById(R.id.iv_file_item_file_select);
            cl_thum = (LinearLayout) itemView.findViewById(R.id.ll_file_browser_file_thum);
        }
        ImageView iv_thumbnail;            //视频列表item预览图
        LinearLayout cl_thum;
        ImageView video_icon;            //视频
        TextView tv_size;                //视频大小
        TextView tv_time;                //视频时间
        ImageView iv_select;
    }

    /**
     * Scratch node shared by calls of getThumbImage(int): each call stores the node it is working
     * on here before reading its thumbnail state.
     */
    private FileNode fileNode = null;
    /**
     * Grid adapter for the nodes of one date; it sets itself as click and long-click listener on
     * every cell and works on the list taken from fileMap, so changes to that list show after a
     * redraw.
     */
    public class FileItemAdapter extends RecyclerView.Adapter<FileHolder> implements View.OnLongClickListener, View.OnClickListener{
        private ArrayList<FileNode> list = null;
        private FileHolder holder = null;
        private android.view.LayoutInflater mInflater = null;
        private Bitmap defualtBitmap = null;

        public FileItemAdapter(ArrayList<FileNode> list){
            mInflater = android.view.LayoutInflater.from(getActivity());
            // A date missing from fileMap gives an empty list and therefore an empty grid.
            if(list == null){
                this.list = new ArrayList<>();
            }else{
                this.list = list;
            }
            // The loading image every cell shows until its thumbnail is set.
            defualtBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_loading);
        }

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item_browser_fragmentView = mInflater.inflate(R.layout.file_browser_child_item_layout, null);
            holder = new FileHolder(item_browser_fragmentView);
            return holder;
        }

        @Override
        public void onBindViewHolder(FileHolder holder, final int position) {

            //设置一张默认的预览图
            holder.iv_thumbnail.setImageBitmap(defualtBitmap);
            FileNode fileNode = list.get(position);
            if(fileNode != null && !TextUtils.isEmpty(fileNode.mName)){
                // The name tag lets getThumbImage(int) find this cell with findViewWithTag; empty
                // names get an empty tag so a recycled cell does not keep its old one.
                holder.cl_thum.setTag(fileNode.mName);
            }else {
                holder.cl_thum.setTag("");
            }
            // Image files load the file itself as their thumbnail; other files go through
            // getThumbImage with their remote name.
            if (fileNode.mFormat == FileNode.Format.jpeg || fileNode.mFormat == FileNode.Format.jpg || fileNode.mFormat == FileNode.Format.png) {
                ImageUtils.displayImage(holder.iv_thumbnail, "http://" + mIp + fileNode.mName);
            } else {
                getThumbImage(holder.iv_thumbnail, fileNode.mName);
            }
            // Selection marks are visible only in edit mode and follow each node's flag.
            holder.iv_select.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.iv_select.setSelected(fileNode.mSelected);
            holder.itemView.setTag(fileNode);
            holder.itemView.setOnLongClickListener(this);
            holder.itemView.setOnClickListener(this);
            // The play badge is hidden only for an image node under an image filter; every other
            // cell shows it.
            if ((fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg || fileType == FileNode.Format.png)
                    && (fileNode.mFormat == FileNode.Format.jpeg || (fileNode.mFormat == FileNode.Format.jpg || (fileNode.mFormat == FileNode.Format.png)))) {
                holder.video_icon.setVisibility(View.GONE);
            } else {
                holder.video_icon.setVisibility(View.VISIBLE);
            }
            // The time label is the second space-separated part of mTime; without a space the
            // label stays blank.
            String[] timeStr = fileNode.mTime.split(" ");
            holder.tv_time.setText("");
            if(timeStr != null && timeStr.length >= 2){
                holder.tv_time.setText(timeStr[1]);
            }
            holder.tv_size.setText(FileUtil.getFileSize(fileNode.mSize));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            // Reacts only when the tapped view's id is the item root cl_file_browser_file_item;
            // the access-code check comes first and a pending prompt stops the tap.
            if(v.getId() == R.id.cl_file_browser_file_item){
                boolean ret = showInputPswDialog();
                if (ret) {
                    return;
                }
                FileNode fileNode = (FileNode) v.getTag();
                if (!isEditMode) {
                    // JPEG and JPG open ShowImgActivity; any other format, png included, goes to
                    // the player.
                    if (fileNode.mFormat == FileNode.Format.jpeg || fileNode.mFormat == FileNode.Format.jpg) {
                        Intent intent = new Intent(getActivity(), ShowImgActivity.class);
                        intent.putExtra("fileurl", "http://" + mIp + fileNode.mName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                        intent.putExtra("url", "http://" + mIp + fileNode.mName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        if (!isLoadToPlayVideo) {
                            isLoadToPlayVideo = true;
                        }
                    }
                } else {
                    // limitOne clears all marks before the toggle, so the toggle always sets this
                    // node: a marked node is cleared then set again, an unmarked one becomes
                    // marked, and exactly one node ends up selected.
                    limitOne();
                    fileNode.mSelected = !fileNode.mSelected;
                    fileListAdapter.notifyDataSetChanged();
                }
                // Runs in both modes and refreshes the select-all icon from the flags.
                checkSelectAll();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean ret = showInputPswDialog();
            if (!ret) {
                // 开启编辑模式，显示编辑菜单
                setEditMode(true);
            }
            // Returning false does not consume the long press, so the release can still reach
            // onClick, which with edit mode now on marks the pressed node.
            return false;
        }
    }

    // 按日期分组的外层adapter
    public class FileListAdapter extends RecyclerView.Adapter<FileListHolder> {

        private android.view.LayoutInflater mInflater = null;
        private ArrayList<String> data = null;
        private GridLayoutManager layoutManager = null;
        private FileItemAdapter childAdapter = null;

        public FileListAdapter(Context context, ArrayList<String> dataList) {
            mInflater = android.view.LayoutInflater.from(context);
            if(dataList == null){
                data = new ArrayList<>();
            }else{
                // The caller's list is kept, not copied, so the fragment's changes to dateList
                // appear after notifyDataSetChanged.
                this.data = dataList;
            }
        }

        @Override
        public FileListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View first_seate_layout = mInflater.inflate(R.layout.file_browser_parent_item_layout, parent, false);
            return new FileListHolder(first_seate_layout);
        }

        @Override
        public void onBindViewHolder(FileListHolder holder, int position) {
            // The row's date is both its title and its key into fileMap.
            final String date = data.get(position);
            holder.tv_title.setText(date);

            if(holder.rv_filelist.getTag() == null ){
                // 检查当前recyclerView是否已经初始化过，如果进行过了，就不再初始化
                //禁止滚动冲突
                holder.rv_filelist.setNestedScrollingEnabled(false);
                //使RecyclerView保持固定的大小
                holder.rv_filelist.setHasFixedSize(true);

                // The spacing decoration is added only on a holder's first bind; the tag set below
                // marks it as done, so reused holders do not stack decorations.
                holder.rv_filelist.addItemDecoration(new GridSpacingItemDecoration(UnitConverter.dpToPx(getActivity(), 5),  UnitConverter.dpToPx(getActivity(), 5)));
            }
            // A new two-column grid manager and child adapter are created on every bind; vertical
            // scrolling is off so the grid lays out at full height inside the outer list.
            layoutManager = new GridLayoutManager(getActivity(), 2) {
                @Override
                public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                    //重写这里设置width为match_parent让item节目可以撑满屏幕
                    return new GridLayoutManager.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            holder.rv_filelist.setLayoutManager(layoutManager);
            holder.rv_filelist.setTag(date);
            // A missing group yields an empty grid through FileItemAdapter's null check.
            ArrayList<FileNode> items = fileMap.get(date);
            childAdapter = new FileItemAdapter(items);
            holder.rv_filelist.setAdapter(childAdapter);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Clears the shared list itself, which is also the fragment's dateList.
         */
        public void clearData(){
            if(data != null){
                data.clear();
            }
        }
    }


    /**
     * Builds the thumbnail path for a video name by inserting a dot before its base name: for
     * "/DCIM/A.MP4" the default is "/DCIM/.A.jpg", HS03 and HS03t give "/DCIM/.A.MP4.thumb", and
     * the U5e group gives "/DCIM/.A_tb.jpg". A name without a dot after its last slash leaves the
     * path empty.
     */
    private void getThumbImage(ImageView imageView, String tag) {
        if (imageView != null && !TextUtils.isEmpty(tag)) {
            if (TextUtils.isEmpty(tag)) {
                return;
            }
            Log.e("hidvr", "tag=" + tag + "  ");
            String path = "";

            if (FileUtil.isVideoFile(tag)) {
                // 按设备型号拼接缩略图路径
                if (tag.contains(".") && tag.contains("/")) {
                    int nIndexStar = tag.lastIndexOf("/");
                    int nIndexEnd = tag.lastIndexOf(".");
                    if (nIndexEnd > nIndexStar) {

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS03.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS03t.getVal()) {
                            path = tag.substring(0, nIndexStar + 1) + "." + tag.substring(nIndexStar + 1, nIndexEnd) + tag.substring(nIndexEnd)
                                    + ".thumb";
                        } else if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.U5e.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.SG09e.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS02e.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS02te.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HIDVRa.getVal()) {
                            path = tag.substring(0, nIndexStar + 1) + "." + tag.substring(nIndexStar + 1, nIndexEnd) + "_tb.jpg";
                        } else {
                            path = tag.substring(0, nIndexStar + 1) + "." + tag.substring(nIndexStar + 1, nIndexEnd) + ".jpg";
                        }
                    }
                    Log.e("hidvr", "path=" + path);
                }
            } else {
                FileUtil.isImageFile(tag);
            }

        }
    }

    /**
     * Walks the nodes with a running index over the date groups in map order; when the node at
     * hand already has its thumbnail, the bitmap is put into its visible cell and the call moves
     * on to idex + 1, so loaded nodes are passed over recursively.
     */
    private void getThumbImage(final int idex) {
        int count = getFileCount();
        // Stops once the index reaches the total node count.
        if (idex >= count){
            // 超过列表数据，则结束缩略图加载
            Log.e("hidvr", "超过列表数据，则结束缩略图加载");
            Log.e("hidvr", "idex=" + idex + "  count=" + count);
            return;
        }
        int i =0;
        for (ArrayList<FileNode> list : fileMap.values()) {
            for (FileNode node : list) {
                if (i == idex){
                    fileNode = node;
                    break;
                }
                i ++;
            }
        }
        if (fileNode.isLoadThumbFinish){
            // 如果此文件已加载成功。继续加载
            int j = idex + 1;

            if (listView != null && getActivity() != null && !getActivity().isDestroyed() &&
                    fileNode != null && fileNode.mName != null) {
                // The cell is found through the mName tag set in onBindViewHolder; a node whose
                // cell is not on screen gives null and is skipped.
                View view = listView.findViewWithTag(fileNode.mName);
                if (view != null) {
                    if( view instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout)view;
                        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.file_item_img);
                        imageView.setImageBitmap(fileNode.thumbBitmap);
                    }
                }
            }
            getThumbImage(j);
            return;
        }

        String path = "";
        if (fileNode != null && !TextUtils.isEmpty(fileNode.mName)) {
            Log.e("hidvr", "tag=" + fileNode.mName + "  index=" + idex);


            // Video names get the same dot-prefixed thumbnail paths as the other overload, except
            // that only HIDVRa takes the "_tb.jpg" form here; image files use their own path.
            if (FileUtil.isVideoFile(fileNode.mName)) {
                // 按设备型号拼接缩略图路径
                if (fileNode.mName.contains(".") && fileNode.mName.contains("/")) {
                    int nIndexStar = fileNode.mName.lastIndexOf("/");
                    int nIndexEnd = fileNode.mName.lastIndexOf(".");
                    if (nIndexEnd > nIndexStar) {

                        if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS03.getVal()
                                || VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HS03t.getVal()) {
                            path = fileNode.mName.substring(0, nIndexStar + 1) + "." +
                                    fileNode.mName.substring(nIndexStar + 1, nIndexEnd) + fileNode.mName.substring(nIndexEnd)
                                    + ".thumb";
                        } else if (VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HIDVRa.getVal()) {
                            path = fileNode.mName.substring(0, nIndexStar + 1) + "." +
                                    fileNode.mName.substring(nIndexStar + 1, nIndexEnd) + "_tb.jpg";
                        } else {
                            path = fileNode.mName.substring(0, nIndexStar + 1) + "." +
                                    fileNode.mName.substring(nIndexStar + 1, nIndexEnd) + ".jpg";
                        }
                    }
                    Log.e("hidvr", "path=" + path);
                }
            } else if (FileUtil.isImageFile(fileNode.mName)) {
                path = fileNode.mName;
            }

        }
        // Full thumbnail address on the camera; an empty path gives just the host.
        String thumbName = "http://" + mIp + path;
        Log.e("hidvr", "url=" + thumbName);
    }

    private void updateThumbImage() {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only replies from HttpResultObservable are handled, dispatched by tag without regard to
        // case; an empty tag or result is ignored.
        if (observable instanceof HttpResultObservable) {
            HttpResultObservable methodType = (HttpResultObservable) observable;
            final String tag = ((HttpResultObservable) observable).getTag();
            final String result = methodType.getResult();
            if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(result)) {
                return;
            }
            if ("REQUEST_DVR_TIME".equalsIgnoreCase(tag)) {

                showRequestTime(result);
            }else if ("REQUEST_DVR_CAMERA_COUNT".equalsIgnoreCase(tag)) {
                showRequestCameraCount(result);
            }
        }

    }

    /**
     * 根据相机时间请求的返回结果判断设备型号
     */
    private void showRequestTime(String result) {
        // Nothing is done once the fragment has left its activity, since every branch touches
        // views or the context.
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (!TextUtils.isEmpty(result)) {
            // Lines are split on the platform separator and trimmed. The first line containing
            // "mode" in any case that splits on '=' into exactly two parts gives the model: "Mode
            // = X" gives "X", while a line with two '=' is passed over and the scan continues.
            String[] lines = result.split(System.getProperty("line.separator"));
            String tmpstr = null;
            // 如果是A60请求不同的命令获取摄像头数量
            for (String line : lines) {
                if (line.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                    String[] temps = line.trim().split("=");
                    if (temps.length == 2) {
                        tmpstr = temps[1].trim();
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(tmpstr)) {
                // A model containing a60 asks the camera for its camera count; sg09 or the third
                // marker set SG09 and hide the title row; any other model changes nothing.
                // GetDeviceInfoTask maps the third marker to SG11 instead.
                if (tmpstr.toLowerCase().indexOf("a60") > -1) {        // 如果是A60则接着获取摄像头数量
                    new GetDeviceInfoTask(Task_Camera_Count).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                } else if (tmpstr.toLowerCase().indexOf("sg09".toLowerCase()) > -1) {    // SG09
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09);
                    // 隐藏标题栏
                    if(rl_browser_title.getVisibility() != View.GONE){
                        rl_browser_title.setVisibility(View.GONE);
                    }
                }else if (tmpstr.toLowerCase().indexOf("SK-TECH".toLowerCase()) > -1) {
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09);
                    // 隐藏标题栏
                    if(rl_browser_title.getVisibility() != View.GONE){
                        rl_browser_title.setVisibility(View.GONE);
                    }
                }
            } else {        // 未取到型号，接着获取摄像头数量
                // With no model line the camera count is requested anyway.
                new GetDeviceInfoTask(Task_Camera_Count).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            }

        } else {
            // With no reply the live type becomes UNKNOW and the title row follows the type last
            // saved in preferences, shown only for A60FR.
            int deviceType = (int) SPUtils.get(getContext(), "device_type", Type.DeviceType.UNKNOW.getVal());
            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.UNKNOW);
            // 按上次保存的型号显示或隐藏标题栏
            if (deviceType == Type.DeviceType.A60FR.getVal()) {
                if(rl_browser_title.getVisibility() != View.VISIBLE){
                    rl_browser_title.setVisibility(View.VISIBLE);
                }
            } else {
                if(rl_browser_title.getVisibility() != View.GONE){
                    rl_browser_title.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches one camera property off the UI thread, chosen by its tag, and applies it as
     * showRequestTime or showRequestCameraCount would; an a60 model chains a second task for the
     * camera count.
     */
    private class GetDeviceInfoTask extends AsyncTask<Void, Integer, String> {

        private String Tag = "";
        /**
         * Soft reference to the fragment, checked before touching the title row so a cleared
         * reference skips the view update.
         */
        private SoftReference<FileBrowserFragment> fragment = null;

        public GetDeviceInfoTask(String value) {
            Tag = value;
            fragment = new SoftReference<FileBrowserFragment>(FileBrowserFragment.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            URL url = null;
            // The device-type tag sends the timestamp command and the camera-count tag the
            // mid-total command; any other tag leaves url null, so the result is null and the
            // failure branch runs.
            if (Task_Device_Type.equalsIgnoreCase(Tag)) {
                Log.e("hidvr", "4-----------time");
                url = CameraCommand.commandTimeStampUrl();
            } else if (Task_Camera_Count.equalsIgnoreCase(Tag)) {
                url = CameraCommand.commandCameraGetMidTotal();
            }

            String result = null;
            if (url != null) {
                // A blocking request on the pool thread; a null or empty reply is handled as
                // failure in onPostExecute.
                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!TextUtils.isEmpty(result)) {
                if (Tag.equalsIgnoreCase(Task_Device_Type)) {
                    String[] lines = result.split(System.getProperty("line.separator"));
                    String tmpstr = null;
                    // 如果是A60请求不同的命令获取摄像头数量
                    for (String line : lines) {
                        if (line.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                            String[] temps = line.trim().split("=");
                            if (temps.length == 2) {
                                tmpstr = temps[1].trim();
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(tmpstr)) {
                        if (tmpstr.toLowerCase().indexOf("a60") > -1) {        // 如果是A60则接着获取摄像头数量
                            new GetDeviceInfoTask(Task_Camera_Count).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                        } else if (tmpstr.toLowerCase().indexOf("sg09".toLowerCase()) > -1) {    // SG09
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09);
                            // 隐藏标题栏
                            SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                            if(fileBrowserFragment != null && fileBrowserFragment.get() != null && rl_browser_title.getVisibility() != View.GONE){
                                rl_browser_title.setVisibility(View.GONE);
                            }
                        } else if (tmpstr.toLowerCase().indexOf("SK-TECH".toLowerCase()) > -1) {
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG11);
                            // 隐藏标题栏
                            SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                            if(fileBrowserFragment != null && fileBrowserFragment.get() != null && rl_browser_title.getVisibility() != View.GONE){
                                rl_browser_title.setVisibility(View.GONE);
                            }
                        }
                    } else {        // 未取到型号，接着获取摄像头数量
                        new GetDeviceInfoTask(Task_Camera_Count).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    }
                } else if (Tag.equalsIgnoreCase(Task_Camera_Count)) {
                    // 返回内容中 mid_total= 后的值包含 2 即为双摄
                    boolean flag = false;
                    // The reply is cut at the first mid-total key followed by '=': the rest of
                    // that line is the value, and any '2' in it means two cameras. A value of 2
                    // gives A60FR with the title shown; 1, or a reply without the key, gives A60
                    // with the title hidden. Either type is saved to preferences for the failure
                    // branches to fall back on.
                    String[] temps = result.split(CameraCommand.PROPERTY_MID_TOTAL + "=");
                    int len = temps.length;
                    if (len > 1) {
                        String[] lines = temps[1].split(System.getProperty("line.separator"));
                        if (lines.length > 0) {
                            if (lines[0].indexOf("2") > -1) {
                                flag = true;
                            } else {
                                flag = false;
                            }
                        }
                    }
                    if (flag) {//摄像头数量为2
                        SPUtils.put(getContext(), "device_type", Type.DeviceType.A60FR.getVal());
                        VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60FR);
                        SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                        // 显示标题栏
                        if(fileBrowserFragment != null && fileBrowserFragment.get() != null && rl_browser_title.getVisibility() != View.VISIBLE ){
                            rl_browser_title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        SPUtils.put(getContext(), "device_type", Type.DeviceType.A60.getVal());
                        VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60);
                        SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                        // 隐藏标题栏
                        if(fileBrowserFragment != null && fileBrowserFragment.get() != null && rl_browser_title.getVisibility() != View.GONE){
                            rl_browser_title.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // On failure the live type is reset to UNKNOW and the title row follows the saved
                // type, shown only for A60FR; both tags behave the same here.
                if (Tag.equalsIgnoreCase(Task_Device_Type)) {// 请求失败，按上次保存的型号显示或隐藏标题栏
                    int deviceType = (int) SPUtils.get(getContext(), "device_type", Type.DeviceType.UNKNOW.getVal());
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.UNKNOW);
                    SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                    if (fileBrowserFragment != null && fileBrowserFragment.get() != null) {
                        if (deviceType == Type.DeviceType.A60FR.getVal()) {
                            if (rl_browser_title.getVisibility() != View.VISIBLE) {
                                rl_browser_title.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (rl_browser_title.getVisibility() != View.GONE) {
                                rl_browser_title.setVisibility(View.GONE);
                            }
                        }
                    }
                } else if (Tag.equalsIgnoreCase(Task_Camera_Count)) {// 请求失败，按上次保存的型号显示或隐藏标题栏
                    int deviceType = (int) SPUtils.get(getContext(), "device_type", Type.DeviceType.UNKNOW.getVal());
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.UNKNOW);
                    SoftReference<FileBrowserFragment> fileBrowserFragment = fragment;
                    if (fileBrowserFragment != null && fileBrowserFragment.get() != null) {
                        if (deviceType == Type.DeviceType.A60FR.getVal()) {
                            if (rl_browser_title.getVisibility() != View.VISIBLE) {
                                rl_browser_title.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (rl_browser_title.getVisibility() != View.GONE) {
                                rl_browser_title.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 根据相机摄像头数量显示或隐藏标题栏
     * @param result
     */
    private void showRequestCameraCount(String result) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (!TextUtils.isEmpty(result)) {
            boolean flag = false;
            // The value after the first mid-total key is read to the end of its line; any '2'
            // means two cameras, so a value of 2 saves and sets A60FR and shows the title, while 1
            // or a missing key saves A60 and hides it.
            String[] temps = result.split(CameraCommand.PROPERTY_MID_TOTAL + "=");
            int len = temps.length;
            if (len > 1) {
                String[] lines = temps[1].split(System.getProperty("line.separator"));
                if (lines.length > 0) {
                    if (lines[0].indexOf("2") > -1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            }
            if (flag) {//摄像头数量为2
                SPUtils.put(getContext(), "device_type", Type.DeviceType.A60FR.getVal());
                VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60FR);
                // 显示标题栏
                if( rl_browser_title.getVisibility() != View.VISIBLE ){
                    rl_browser_title.setVisibility(View.VISIBLE);
                }
            } else {
                SPUtils.put(getContext(), "device_type", Type.DeviceType.A60.getVal());
                VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60);
                // 隐藏标题栏
                if(rl_browser_title.getVisibility() != View.GONE){
                    rl_browser_title.setVisibility(View.GONE);
                }
            }
        } else {
            // With no reply UNKNOW is set and the saved type decides the title row.
            int deviceType = (int) SPUtils.get(getContext(), "device_type", Type.DeviceType.UNKNOW.getVal());
            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.UNKNOW);
            // 按上次保存的型号显示或隐藏标题栏
            if (deviceType == Type.DeviceType.A60FR.getVal()) {
                if( rl_browser_title.getVisibility() != View.VISIBLE ){
                    rl_browser_title.setVisibility(View.VISIBLE);
                }
            } else {
                if( rl_browser_title.getVisibility() != View.GONE ){
                    rl_browser_title.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 lists every format under DCIM, tab 1 uses the jpeg filter under Photo, tab 2 lists
        // every format under Event; each clears the count and relists through onChangeType, and
        // the next task reads the new directory and filter when it runs.
        if(tab.getPosition() == 0){
            resType = 0;
            showFileCount(0);
            setVideoMode(camId, resType, isDual);
            fileType = FileNode.Format.all;
            mDirectory = "DCIM";
            onChangeType();
        }else if(tab.getPosition() == 1){
            resType = 1;
            showFileCount(0);
            setVideoMode(camId, resType, isDual);
            fileType = FileNode.Format.jpeg;
            mDirectory = "Photo";
            onChangeType();
        }else if(tab.getPosition() == 2){
            resType = 2;
            showFileCount(0);
            setVideoMode(camId, resType, isDual);
            fileType = FileNode.Format.all;
            mDirectory = "Event";
            onChangeType();

        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the shared observable stops calling this
        // fragment.
        HttpResultObservable.getInstance().deleteObserver(this);
        // An open dialog is closed so it does not outlive the fragment.
        if (mInputPswDialog != null && mInputPswDialog.isShowing()) {
            mInputPswDialog.dismiss();
        }
    }

    /**
     * Deletes the queued files one at a time from the head of selectedFiles: a reply containing
     * "OK" removes the head and returns its name, onPostExecute then starts another task for the
     * next file or relists when none are left, and any failure empties the queue.
     */
    class DeleteFileTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            URL surl = CameraCommand.commandSetdeletesinglefileUrl(selectedFiles.get(0).mName);
            if (surl != null) {
                String result = CameraCommand.sendRequest(surl);
                if (null != result && result.contains("OK")) {
                    String ret = selectedFiles.get(0).mName;
                    selectedFiles.remove(0);
                    return ret;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                String text = getString(R.string.file_delete_success) + " " + result;
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                if (selectedFiles.size() > 0) {
                    new DeleteFileTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                } else {
                    updateFileList();
                }
            } else {
                Toast.makeText(getActivity(), R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                selectedFiles.clear();
            }
        }
    }
}
