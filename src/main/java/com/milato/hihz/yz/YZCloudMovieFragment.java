/*
 * Lists a camera's loop-recording files in pages of 100, groups them by date into a two-column
 * grid, plays an item over RTSP and downloads the ticked items one after another over HTTP.
 * Listing runs from initDate or load-more through mYZDVRFileListTask on a pool thread, then
 * inputData on the UI thread, which appends to phoneFileDataList and hands off to disposalData to
 * rebuild fileMap for the adapter. mFromStart, isContinue and phoneFileDataList are the paging
 * state these steps share. Downloads form a queue in selectedFiles: downloadFile handles the head
 * and DownloadTask removes it, and each success calls downloadFile again until the queue is empty.
 */
package com.milato.hihz.yz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.VideoFullActivity;
import com.milato.hihz.adapter.YZDvrFileListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.GlideQueueManager;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.yz.bean.YZFileListBean;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.milato.hihz.yz.utils.YZCommand;
import com.milato.hihz.yz.utils.YZDateUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class YZCloudMovieFragment extends BaseFragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private YZDvrFileListAdapter mYZDvrFileListAdapter;
    private String mIp = null;
    /**
     * Date string to that day's files, rebuilt from the whole sorted list on every page, so its
     * insertion order puts the newest day first.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Every file fetched since the last refresh; only cleared when a response arrives with
     * mFromStart at 0, so later pages append.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue; index 0 is always the file being prompted for or downloaded.
     */
    private List<FileNode> selectedFiles = null;
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    private Call call = null;

    private LinearLayout noDate = null;
    /**
     * Index of the first file of the page being requested; with mFromNum at 99 a page covers
     * mFromStart through mFromStart+99, that is 100 files.
     */
    private int mFromStart = 0;
    private int mFromNum = 99;
    /**
     * True when the last page came back full, meaning another page may exist.
     */
    private boolean isContinue = false;
    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;

    /**
     * Raw response of the latest list request, written on the pool thread.
     */
    String yzDVRFileTaskResult = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the HZ000113 subscriber only gets
        // events in between.
        EventBus.getDefault().register(this);
        // 由view顯示進而決定是否進頁面！
        if (canExcute) {
            canExcute = false;
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints arriving before onActivityCreated are ignored because canExcute is still true.
        if (canExcute) {
            return;
        }
        // The first visible hint only clears the flag; nothing is loaded here.
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
    }

    /**
     * Needs the inflated view, so it only works after onCreateView has set it.
     */
    public void initView() {
        mGlideQueueManager = new GlideQueueManager();
        dateList = new ArrayList<>();
        phoneFileDataList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = view.findViewById(R.id.noDate);

        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Page arithmetic: the first request is 0..99; load-more moves mFromStart to 100
                // and asks for 100..199, then 200..299.
                if (isContinue) {
                    mFromStart += mFromNum+1;

                    mYZDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    // No further page: stop the load-more animation at once instead of sending a
                    // request.
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh restarts paging from index 0 and clears the list once the
                // response arrives.
                initDate();
            }
        });

        mYZDvrFileListAdapter = new YZDvrFileListAdapter(getContext());
        mYZDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mYZDvrFileListAdapter.setListener(new YZDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                // The node's name is appended straight after the port, so it supplies the path
                // part of the stream URL.
                String filePathC = "rtsp://" + CameraCommand.getCameraIp() + ":554" + fileNode.mName;
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePathC);
                Intent intent = new Intent(getActivity(), VideoFullActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // Only remembers the last tapped item; downFile picks files by their mSelected
                // flags instead.
                fileNameDown = fileNode.mName;
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // View type 0 is a date header and spans both columns; every other type takes one
                // cell.
                int itemViewType = mYZDvrFileListAdapter.getItemViewType(i);
                if (itemViewType == 0) {
                    return 2; // 标题占据两列
                } else {
                    return 1; // 内容占据一列
                }
            }
        });
        movieRv.setLayoutManager(gridLayoutManager);
        movieRv.setAdapter(mYZDvrFileListAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    public void initDate() {
        // Resetting to 0 makes inputData clear the old list; the loading view shown here is
        // dismissed there.
        mFromStart = 0;
        showLoading();
        mYZDVRFileListTask(mFromStart, mFromNum);
    }


    /**
     * 下载文件
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        // Walks the date groups in map order, so the queue follows the grid order, newest first.
        Collection<ArrayList<FileNode>> values = fileMap.values();
        Iterator<ArrayList<FileNode>> iterator = values.iterator();
        while (iterator.hasNext()) {
            ArrayList<FileNode> next = iterator.next();
            for(FileNode p:next){
                if (p.mSelected) {
                    selectedFiles.add(p);
                }
            }
        }
        downFileCount = selectedFiles.size();
        // Starts the chain; each later file is started from the previous download's success.
        downloadFile();
    }

    private void mYZDVRFileListTask(int fromStart,int toEnd) {
        // The request runs on a pool thread; a URL that cannot be built is rethrown there as a
        // RuntimeException.
        Runnable run = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getFileList("loop",fromStart,toEnd));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A failed request can leave this null; inputData treats null as an empty result.
            yzDVRFileTaskResult = CameraCommand.sendRequest(url);
            // Called on the pool thread; inputData switches to the UI thread itself.
            inputData(yzDVRFileTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(run);
    }
    private void inputData(String strData) {
        // A detached fragment drops the result, since requireActivity would throw.
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            // Both indicators are closed whichever gesture started the request.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();
            if (mFromStart==0) {
                phoneFileDataList.clear();
            }
            if (strData != null) {
                try {
                    YZFileListBean yzFileListBean =  GsonUtils.getInstance().getGson().fromJson(strData, YZFileListBean.class);
                    // An empty info list means the camera has no files in this range.
                    if (yzFileListBean != null && !yzFileListBean.getInfo().isEmpty()){
                        for (int i = 0; i< yzFileListBean.getInfo().size(); i++) {
                            if (yzFileListBean.getInfo().get(i).getFiles() != null &&
                                    !yzFileListBean.getInfo().get(i).getFiles().isEmpty()) {
                                List<YZFileListBean.InfoDTO.FilesDTO> files = yzFileListBean.getInfo().get(i).getFiles();
                                for (int j = 0; j < files.size(); j++) {
                                    YZFileListBean.InfoDTO.FilesDTO filesDTO = yzFileListBean.getInfo().get(i).getFiles().get(j);
                                    FileNode fileNode = null;
                                    try {
                                        // The reported size is scaled by 1000 after int
                                        // conversion, e.g. 2048 becomes 2048000. A ModelException
                                        // rethrown here lands in the outer catch and is handled
                                        // like a bad response.
                                        fileNode = new FileNode(filesDTO.getName(), TextStringUtils.formatType(filesDTO.getName()), filesDTO.getSize().intValue()*1000, "", YZDateUtils.convertDateFormat(filesDTO.getCreatetimestr()));
                                    } catch (FileBrowserModel.ModelException e) {
                                        throw new RuntimeException(e);
                                    }
                                    phoneFileDataList.add(fileNode);
                                }
                            }
                        }

                        // A full last page keeps paging open: 100 or 200 files give remainder 0
                        // and set true, 150 files give 50 and set false.
                        if (phoneFileDataList.size() % (mFromNum+1)==0) {
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }
                        srlCommunityList.setEnableLoadMore(isContinue);

                        disposalData();
                    } else {
                        // Empty result: a first page wipes the grid, a later page keeps what is
                        // shown; both stop further paging.
                        if (mFromStart==0) {
                            isContinue = false;
                            mYZDvrFileListAdapter.clearData();
                        } else {
                            isContinue = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unparseable JSON is handled exactly like an empty result.
                    if (mFromStart==0) {
                        isContinue = false;
                        mYZDvrFileListAdapter.clearData();
                    } else {
                        isContinue = false;
                    }
                }
            } else {
                // No response at all: same handling as an empty result.
                if (mFromStart==0) {
                    isContinue = false;
                    mYZDvrFileListAdapter.clearData();
                } else {
                    isContinue = false;
                }
            }
        });
    }

    public void disposalData() {
        fileMap.clear();
        // Comparing the second node's time to the first's sorts newest first, and the date groups
        // below inherit that order.
        phoneFileDataList.sort((fileNode1, fileNode2) -> fileNode2.mTime.compareTo(fileNode1.mTime));
        for (FileNode fileNode : phoneFileDataList) {
            String datePart = DateFormatUtils.extractDate(fileNode.mTime);
            if (fileMap.containsKey(datePart)) {
                ArrayList<FileNode> fileNodes = fileMap.get(datePart);
                fileNodes.add(fileNode);
            } else {
                ArrayList<FileNode> newList = new ArrayList<>();
                newList.add(fileNode);
                fileMap.put(datePart, newList);
            }
        }
        // Pending thumbnail loads are dropped before the adapter receives the rebuilt map.
        mGlideQueueManager.clear();
        mYZDvrFileListAdapter.refresh(fileMap,isContinue);
    }

    /**
     * Event tagged HZ000113 turns the grid's selection mode on or off.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isChoose) {
        if (mYZDvrFileListAdapter != null) {
            mGlideQueueManager.clear();
            mYZDvrFileListAdapter.setChooseStatus(isChoose);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    // 下载文件
    private void downloadFile() {
        // Orientation stays locked while the queue runs; the branches that end the queue set it
        // back to SCREEN_ORIENTATION_USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Empty queue ends the chain, including the call made after the last file succeeds.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // Unticks the head item in the grid before it is handled.
        selectedFiles.get(0).mSelected = false;
        mYZDvrFileListAdapter.notifyDataSetChanged();
        // Local file name is the last path segment, e.g. "/a/b/c.mp4" gives "c.mp4".
        String file = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);

        // 下载文件至Local Directories
        File target = new File(Common.getLocalDirs(), file);
        Log.i("TAG", "target path:" + target.getAbsolutePath());
        // An existing local copy asks the user whether to overwrite it.
        if (target.exists()) {

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(file);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // skip this file and continue with the next one
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {


                    // remove it first
                    target.delete();

                    // download it
                    DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // download it
            DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
        }
    }

    // 下载文件
    private void DownloadTask(String url, String Path) {
        // The head is removed when its download starts, so an empty queue in onSuccess means the
        // last file just finished.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // Download URL is the camera IP followed by the file's path on the camera.
        String uri = "http://" + CameraCommand.getCameraIp() + url;
        int indexOf = url.lastIndexOf("/") + 1;

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(url.substring(indexOf));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        //开始下载
        call = HttpUtils.download(uri, Path, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // update for URI
                            Common.updateMediaStore(getActivity(), new File(path));
                            // The finish toast appears only after the whole queue has downloaded.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Moves on to the next queued file, or ends the queue when it is
                            // empty.
                            downloadFile();
                        }
                    });

                }
            }

            @Override
            public void onProgress(long current, long total) {
                String uv = "Bytes";
                // Both values are divided in the same step so their ratio holds, e.g. 3145728 of
                // 10485760 bytes becomes 3072/10240 KB, then 3/10 MB and 30 percent.
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    uv = "KB";
                }
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    uv = "MB";
                }
                int n = 0;
                // A zero total leaves the percentage at 0 rather than dividing by zero.
                if (total != 0) {
                    n = (int) (100 * current / total);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(n, current + "/" + total + uv);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the orientation is released and the error shown, but
                            // downloadFile is not called, so the remaining files are not fetched.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (progressDialog.isShowing() && !getActivity().isDestroyed()) {
                                progressDialog.sendError();
                            }
                        }
                    });
                }
            }
        });
        // 监听取消弹框事件
        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                // Cancelling aborts only this transfer; the rest of the queue is not started.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        // The dialog is shown after the download has been started.
        progressDialog.show();
    }


}
