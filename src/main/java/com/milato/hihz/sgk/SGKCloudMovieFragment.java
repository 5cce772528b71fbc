/*
 * Lists recordings from a camera's "loop" file list in pages, groups them by day into a two-column
 * grid, plays a tapped item by its camera URL, and downloads selected items one at a time into a
 * local directory. Loading runs initDate or onLoadMore, then mSGKDVRFileListTask on a pool thread,
 * then inputData on the UI thread to parse the JSON, then disposalData to sort, group and hand the
 * result to the adapter. Downloading runs downFile to build the selectedFiles queue, then
 * downloadFile on its head, then DownloadTask, whose success callback calls downloadFile again
 * until the queue is empty. Screen orientation is locked while the queue runs and released on
 * completion, failure or cancel.
 */
package com.milato.hihz.sgk;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.VideoFullActivity;
import com.milato.hihz.adapter.SGKDvrFileListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.sgk.bean.SGKFileListBean;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.GlideQueueManager;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class SGKCloudMovieFragment extends BaseFragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private SGKDvrFileListAdapter mSGKDvrFileListAdapter;
    private String mIp = null;

    /**
     * Day key to that day's files, rebuilt as a whole by disposalData from the sorted list, so
     * keys are in newest-first order.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Accumulates nodes across pages; it is cleared only when a response for the first page
     * (mFromStart 0) arrives.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue; index 0 is always the file currently being prompted for or downloaded.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * Cleared once in onActivityCreated; while still true, setUserVisibleHint returns before
     * touching isFirstExcute.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true; // view是否首次可见 只允许执行一次
    private int downFileCount = 0;
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * Paging window: a request asks for indexes mFromStart through mFromStart + mFromNum, so 0..99
     * first, then 100..199, i.e. 100 entries per page.
     */
    private int mFromStart = 0;
    private int mFromNum = 99;
    /**
     * True when the accumulated count is a multiple of 100, taken as a sign that another page may
     * exist.
     */
    private boolean isContinue = false;
    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;
    String sdkDVRFileTaskResult = null;

    public SGKCloudMovieFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here is paired with unregister in onDestroy and lets isGone receive the
        // HZ000113 event.
        EventBus.getDefault().register(this);
        // Runs once per instance and replays the current visibility through setUserVisibleHint now
        // that canExcute is false.
        if (canExcute) {
            canExcute = false;
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (canExcute) {
            return;
        }
        // Only flips the flag the first time the page becomes visible; no loading is triggered
        // from here.
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
    }

    public void initView() {
        mGlideQueueManager = new GlideQueueManager();
        dateList = new ArrayList<>();
        phoneFileDataList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = view.findViewById(R.id.noDate);
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);//是否启用下拉刷新功能
        srlCommunityList.setEnableLoadMore(true);//是否启用上拉加载功能

        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));//设置拉到刷新头部
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (isContinue) {
                    // Advances the window past the last requested index: from start 0 this gives
                    // start 100 and end 199.
                    mFromStart = mFromStart + mFromNum + 1;
                    mSGKDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh restarts paging from index 0, which makes inputData replace the
                // list instead of appending.
                initDate();
            }
        });

        mSGKDvrFileListAdapter = new SGKDvrFileListAdapter(getContext());
        mSGKDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mSGKDvrFileListAdapter.setListener(new SGKDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                String uri = null;
                // The node name is a path relative to the camera's web root, so it is appended
                // directly to the camera host.
                uri = "http://" + CameraCommand.getCameraIp() + "/" + fileNode.mName;
                Bundle bun = new Bundle();
                bun.putString("filePath", uri);
                Intent intent = new Intent(getActivity(), VideoFullActivity.class);
                intent.putExtras(bun);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // Only records the name; downFile gathers files from their mSelected flags, not
                // from this field.
                fileNameDown = fileNode.mName;
            }
        });

        GridLayoutManager mLayoutManager = new GridLayoutManager(this.getContext(), 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 fill both columns; all others take one column, giving two
                // per row.
                return (mSGKDvrFileListAdapter.getItemViewType(position) == 0) ? 2 : 1;
            }
        });
        movieRv.setLayoutManager(mLayoutManager);
        movieRv.setAdapter(mSGKDvrFileListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initDate() {
        mFromStart = 0;
        showLoading();

        // Passing mFromNum as the end index requests 0..99, the same size as later pages.
        mSGKDVRFileListTask(mFromStart, mFromNum);
    }

    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        // Walks the day groups in map order, so files queue newest day first.
        for (ArrayList<FileNode> files : fileMap.values()) {
            for (FileNode node : files) {
                if (node.mSelected) {
                    selectedFiles.add(node);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }

    private void mSGKDVRFileListTask(int start, int num) {
        // Network work stays off the UI thread; a bad URL is rethrown on the worker thread and no
        // result is delivered.
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getFileList("loop", start, num));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            String result = CameraCommand.sendRequest(url);
            sdkDVRFileTaskResult = result;
            // A null result from sendRequest is passed on and treated by inputData like an empty
            // list.
            inputData(result);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void inputData(String result) {
        // If the fragment is detached the result is dropped, and the refresh and load-more
        // indicators are not finished.
        if(!isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();

            int i = 0;
            // The first page replaces earlier data; any later page appends to it.
            if (mFromStart == 0) {
                phoneFileDataList.clear();
            }
            if (result != null) {
                try {
                    SGKFileListBean sgkFileListBean = GsonUtils.getInstance().getGson().fromJson(result, SGKFileListBean.class);
                    if (sgkFileListBean != null && !sgkFileListBean.getInfo().isEmpty()) {
                        for (i = 0; i < sgkFileListBean.getInfo().size(); i++) {
                            FileNode dayFileNode;
                            if (sgkFileListBean.getInfo().get(i).getFiles() != null && !sgkFileListBean.getInfo().get(i).getFiles().isEmpty()) {
                                List<SGKFileListBean.InfoDTO.FilesDTO> filesDTOS = sgkFileListBean.getInfo().get(i).getFiles();
                                for (int j = 0; j < filesDTOS.size(); j++) {
                                    SGKFileListBean.InfoDTO.FilesDTO filesDTO = sgkFileListBean.getInfo().get(i).getFiles().get(j);
                                    try {
                                        // Size is multiplied by 1000, and createtime becomes a
                                        // "yyyy-MM-dd HH:mm:ss" string, which later drives sorting
                                        // and day grouping.
                                        dayFileNode = new FileNode(filesDTO.getName(), TextStringUtils.formatType(filesDTO.getName()),
                                                filesDTO.getSize().intValue() * 1000, "",
                                                DateFormatUtils.timestampToString(Long.parseLong(String.valueOf(filesDTO.getCreatetime())), "yyyy-MM-dd HH:mm:ss"));

                                    } catch (FileBrowserModel.ModelException e) {
                                        // The rethrown exception is caught by the outer handler,
                                        // which then falls through to the empty-result branch
                                        // below.
                                        throw new RuntimeException(e);
                                    }
                                    phoneFileDataList.add(dayFileNode);
                                }
                            }
                        }
                        // Uses the total count, not this page's: 100 gives true, 137 gives false.
                        // A first page whose days hold no files leaves the count at 0, which also
                        // gives true.
                        if (phoneFileDataList.size() % (mFromNum + 1) == 0) {
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }
                        // Turning load-more off here keeps the pull-up gesture from firing
                        // onLoadMore when no further page is expected.
                        srlCommunityList.setEnableLoadMore(isContinue);
                        // The return skips the empty-result branch, which is reached only on a
                        // null, unparsable or empty response.
                        disposalData();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On the first page the grid is emptied; on a later page the entries already shown
            // stay and paging stops.
            if (mFromStart == 0) {
                isContinue = false;
                mSGKDvrFileListAdapter.clearData();
            } else {
                isContinue = false;
            }
        });
    }

    public void disposalData() {
        fileMap.clear();
        // Sorts newest first; comparing the formatted time strings works because year-to-second
        // order makes string order match time order.
        phoneFileDataList.sort((o1, o2) -> o2.mTime.compareTo(o1.mTime));

        for (FileNode node : phoneFileDataList) {
            // Files with the same calendar-day key share one list, keeping the sorted order inside
            // each day.
            String key = DateFormatUtils.extractDate(node.mTime);
            if (fileMap.containsKey(key)) {
                fileMap.get(key).add(node);
            } else {
                ArrayList<FileNode> list = new ArrayList<>();
                list.add(node);
                fileMap.put(key, list);
            }
        }
        // Pending thumbnail loads are dropped before the adapter receives the rebuilt map.
        mGlideQueueManager.clear();
        mSGKDvrFileListAdapter.refresh(fileMap, isContinue);
    }

    /**
     * Receives a boolean under tag HZ000113 and passes it to the adapter as the selection mode.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean b) {
        if (mSGKDvrFileListAdapter != null) {
            mGlideQueueManager.clear();
            mSGKDvrFileListAdapter.setChooseStatus(b);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void downloadFile() {
        // Keeps the screen from rotating while the queue runs; every way out of the chain sets it
        // back to USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Ends the chain; after the last download, the success callback lands here and only
        // restores orientation.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head is deselected before it is skipped or downloaded, so it no longer shows as
        // selected.
        selectedFiles.get(0).mSelected = false;
        mSGKDvrFileListAdapter.notifyDataSetChanged();
        // Keeps only the part after the last "/": "SD/REC/a.mp4" gives "a.mp4", saved under
        // Common.getLocalDirs().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File file = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            // "No" skips the existing file: the head is removed and the next one handled; on the
            // last item only orientation is restored.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" deletes the local copy and downloads again; DownloadTask removes the
                    // head from the queue.
                    file.delete();
                    DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }
    }

    private void DownloadTask(String localName, String fullPathName) {
        // Removing the head before starting means that an empty queue in onSuccess marks the file
        // just finished as the last one.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        //ex: http://192.168.31.30/SD/REC/EVENT/2023/1106/12/Mv_REC_EVENT_231106_123003_0.mp4
        String uri = "http://" + CameraCommand.getCameraIp() + "/" + localName;
        // X/x_2023_1018_080024_EVENT.mp4 => x_2023_1018_080024_EVENT.mp4
        int filepos = localName.lastIndexOf("/") + 1;
        ProgressDialog progressDialog = null;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(localName.substring(filepos));
        // Effectively final copy so the download and dismiss callbacks can reference the dialog.
        ProgressDialog finalProgressDialog = progressDialog;
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        // The returned Call is kept so the dialog's cancel action can abort this download.
        call = HttpUtils.download(uri, fullPathName, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread so the new file is added to the media store
                            // and the next queue step starts there.
                            Common.updateMediaStore(getActivity(), new File(path));
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (finalProgressDialog.isShowing()) {
                                finalProgressDialog.dismiss();
                            }
                            // Continues with the next queued file; with an empty queue this only
                            // restores orientation.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long readedSize, long totalSize) {
                int progress = 0;
                String unit = "Bytes";
                // Scales both values together, once per step. For 5,242,880 total and 1,048,576
                // read, KB gives 5120 and 1024, MB gives 5 and 1, so progress is 20 and the text
                // is "1/5MB"; integer division truncates.
                if (totalSize > 1024) {
                    unit = "KB";
                    totalSize = totalSize / (long) (1024);
                    readedSize = readedSize / (long) (1024);
                }
                if (totalSize > 1024) {
                    unit = "MB";
                    totalSize = totalSize / (long) (1024);
                    readedSize = readedSize / (long) (1024);
                }
                // Avoids division by zero when the total is 0; a total above 1024 never scales
                // down to 0.
                if (totalSize != 0) {
                    progress = (int) (readedSize * 100 / totalSize);
                }
                if (finalProgressDialog != null && finalProgressDialog.isShowing()) {
                    finalProgressDialog.sendPercent(progress, readedSize + "/" + totalSize + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Failure stops the chain: orientation is released and the dialog
                            // shows the error, leaving the remaining queued files unstarted.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (finalProgressDialog.isShowing() && !getActivity().isDestroyed()) {
                                finalProgressDialog.sendError();
                            }
                        }
                    });
                }
            }
        });
        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                if (call != null) {
                    // Cancelling aborts the current HTTP call and downloads no further queued
                    // files.
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }
}
