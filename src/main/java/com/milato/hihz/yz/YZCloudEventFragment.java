/*
 * Lists the recordings returned by the camera's file-list request, grouped by day, and downloads
 * the ones the user selects. Pull-to-refresh and load-more run mYZDVRFileListTask on a shared pool
 * thread. It fetches one page over HTTP and passes the JSON to inputData, which switches to the UI
 * thread and appends FileNode entries to phoneFileDataList. disposalData then regroups the whole
 * list by date for the adapter. downFile collects the selected nodes into a queue that
 * downloadFile and DownloadTask work through one file at a time, with screen orientation locked,
 * while an EventBus subscription switches the adapter's choose mode.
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
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class YZCloudEventFragment extends BaseFragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    private YZDvrFileListAdapter mYZDvrFileListAdapter;
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    private List<FileNode> selectedFiles = null;

    /**
     * canExcute makes setUserVisibleHint return early until onActivityCreated has run;
     * isFirstExcute is cleared the first time the fragment is visible after that.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * mFromStart is the first index of the current page and mFromNum the inclusive offset to its
     * last index, so one page covers mFromNum + 1 = 100 entries.
     */
    private int mFromStart = 0, mFromNum = 99;
    /**
     * True when the accumulated list holds a whole number of pages, meaning another page may
     * exist.
     */
    private boolean isContinue = false;
    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;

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
        // Registered here and unregistered in onDestroy, so the tag subscriber below is live only
        // in that span.
        EventBus.getDefault().register(this);
        if (canExcute) {
            canExcute = false;
            // Replays the current hint now that canExcute is false, since earlier calls returned
            // early.
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (canExcute) {
            return;
        }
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

        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (isContinue) {
                    // The next page starts right after the last requested index: 0..99, then
                    // 100..199, then 200..299.
                    mFromStart = mFromStart + mFromNum + 1;
                    mYZDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh restarts from index 0, which later makes inputData replace the
                // accumulated list.
                initDate();
            }
        });

        mYZDvrFileListAdapter = new YZDvrFileListAdapter(getContext());
        mYZDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mYZDvrFileListAdapter.setListener(new YZDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                // Streams the clip over RTSP on port 554, with the node's path appended directly
                // after the camera address.
                String url = "rtsp://" + CameraCommand.getCameraIp() + ":554" + fileNode.mName;
                Bundle bundle = new Bundle();
                bundle.putString("filePath", url);
                Intent intent = new Intent(getActivity(), VideoFullActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // Keeps only the last selected name; downloads use the mSelected flags instead.
                fileNameDown = fileNode.mName;
            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mYZDvrFileListAdapter.getItemViewType(position);
                // Items of view type 0 fill both columns of the two-column grid; every other type
                // takes one column.
                return viewType == 0 ? 2 : 1;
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
        mFromStart = 0;
        showLoading();
        // mFromNum serves as the end index here, so the first page requests 0..99.
        mYZDVRFileListTask(mFromStart, mFromNum);
    }

    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        // Scans every date group, so selections from all days are queued in map order.
        Collection<ArrayList<FileNode>> c = fileMap.values();
        for (ArrayList<FileNode> al : c) {
            for (FileNode f : al) {
                if (f.mSelected) {
                    selectedFiles.add(f);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }

    private void mYZDVRFileListTask(int fromStart, int endStart) {
        // Runs on a pool thread; a bad URL is rethrown there, so inputData is not reached and the
        // refresh and load-more indicators are left as they are.
        Runnable httpRunnable = () -> {
            URL url;
            try {
                url = new URL(YZCommand.getFileList("emr", fromStart, endStart));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Blocking request; the raw response is also kept in yzDVRFileTaskResult.
            yzDVRFileTaskResult = CameraCommand.sendRequest(url);
            inputData(yzDVRFileTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(httpRunnable);
    }

    private void inputData(String result) {
        // Stops if the fragment is no longer added, since requireActivity would throw then.
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            // Both indicators and the loading dialog are finished on every outcome, success or
            // not.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();
            // mFromStart is read when this runs, not when the request was sent; page 0 replaces
            // the list and later pages append to it.
            if (mFromStart == 0) phoneFileDataList.clear();
            if (result != null){
                try {
                    YZFileListBean yzFileListBean = GsonUtils.getInstance().getGson().fromJson(result, YZFileListBean.class);
                    // An empty info list or a parse error falls through to the fallback below;
                    // entries whose files list is null or empty are just skipped.
                    if (yzFileListBean != null && !yzFileListBean.getInfo().isEmpty()) {
                        for (int i = 0; i < yzFileListBean.getInfo().size(); i++) {
                            if (yzFileListBean.getInfo().get(i).getFiles() != null && !yzFileListBean.getInfo().get(i).getFiles().isEmpty()) {
                                List<YZFileListBean.InfoDTO.FilesDTO> files = yzFileListBean.getInfo().get(i).getFiles();
                                for (int a = 0; a < files.size(); a++) {
                                    FileNode f = null;
                                    try {
                                        // The size is multiplied by 1000 in int arithmetic, and
                                        // the type string is derived from the file name.
                                        f = new FileNode(yzFileListBean.getInfo().get(i).getFiles().get(a).getName(),
                                                TextStringUtils.formatType(yzFileListBean.getInfo().get(i).getFiles().get(a).getName()),
                                                yzFileListBean.getInfo().get(i).getFiles().get(a).getSize().intValue()*1000, "",
                                                YZDateUtils.convertDateFormat(yzFileListBean.getInfo().get(i).getFiles().get(a).getCreatetimestr()));
                                    } catch (FileBrowserModel.ModelException e) {
                                        // This RuntimeException is caught by the outer catch, so
                                        // one bad entry aborts the rest of the page and leads to
                                        // the fallback, while entries already added stay in
                                        // phoneFileDataList.
                                        throw new RuntimeException(e);
                                    }
                                    phoneFileDataList.add(f);
                                }
                            }
                        }
                        // Tests the total count for whole pages: 100 or 200 entries keep paging
                        // on, 157 ends it.
                        if (phoneFileDataList.size()%(mFromNum+1)==0){
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }
                        // Load-more is enabled only while paging can continue.
                        srlCommunityList.setEnableLoadMore(isContinue);
                        disposalData();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fallback: on the first page the adapter is emptied; paging stops in both branches,
            // though setEnableLoadMore is not changed here.
            if (mFromStart == 0) {
                isContinue = false;
                mYZDvrFileListAdapter.clearData();
            } else {
                isContinue = false;
            }
        });
    }

    public void disposalData() {
        // Rebuilt from the whole accumulated list each time, so earlier pages are regrouped along
        // with the new one.
        fileMap.clear();
        // Sorted by mTime in descending order.
        phoneFileDataList.sort((o1, o2) -> o2.mTime.compareTo(o1.mTime));
        // LinkedHashMap keeps the groups in the order their date first appears in the sorted list,
        // and each group keeps that order within it.
        for (FileNode f : phoneFileDataList) {
            String date = DateFormatUtils.extractDate(f.mTime);
            if (fileMap.containsKey(date)) {
                fileMap.get(date).add(f);
            } else {
                ArrayList<FileNode> arrayList = new ArrayList<>();
                arrayList.add(f);
                fileMap.put(date, arrayList);
            }
        }
        // Pending image loads are cleared before the adapter rebinds to the new data.
        mGlideQueueManager.clear();
        mYZDvrFileListAdapter.refresh(fileMap, isContinue);
    }

    /**
     * The posted boolean switches the adapter into or out of choose mode.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isOpenChoose) {
        if (mYZDvrFileListAdapter != null) {
            mGlideQueueManager.clear();
            mYZDvrFileListAdapter.setChooseStatus(isOpenChoose);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void downloadFile() {
        // Orientation stays locked for the whole download chain. It goes back to USER when the
        // queue empties, a download fails or is cancelled, or the user declines to overwrite the
        // last file.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // An empty queue ends the chain; this is also the normal exit after the last successful
        // download.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head of the queue is the file handled now; unchecking it updates the list at once.
        selectedFiles.get(0).mSelected = false;
        mYZDvrFileListAdapter.notifyDataSetChanged();
        // The local name is the part after the last '/', e.g. "/dir/clip.mp4" becomes "clip.mp4",
        // saved under Common.getLocalDirs().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File target = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + target.getAbsolutePath());
        if (target.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining skips this file and moves to the next; if it is the last one, the
                    // chain simply ends.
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
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Overwrite: the old file is removed before it is downloaded again.
                    target.delete();
                    DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
        }
    }

    private void DownloadTask(String fileName, String targetFileName) {
        // The head is removed before the download begins, so an empty queue in onSuccess means the
        // last file just finished.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // The download URL is plain HTTP to the camera address followed by the node's path.
        String ip = "http://" + CameraCommand.getCameraIp();
        String url = ip + fileName;
        int pos = fileName.lastIndexOf("/");
        fileName = fileName.substring(pos + 1);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        // The returned call is kept so the dialog's cancel callback can abort this transfer.
        call = HttpUtils.download(url, targetFileName, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);
                // If the fragment has lost its activity by the time the callback arrives, nothing
                // is updated and the chain stops.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Moves on to the next queued file; with an empty queue downloadFile
                            // returns right away.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long downloaded, long fileSize) {
                int progress;
                String progressUnit = "Bytes";
                // Units scale in steps of 1024: a total of 10,485,760 with 5,242,880 done becomes
                // 10240/5120 KB, then 10/5 MB, giving 50 percent; a size of exactly 1024 stays in
                // Bytes.
                if (fileSize > 1024) {
                    fileSize /= 1024;
                    downloaded /= 1024;
                    progressUnit = "KB";
                }
                if (fileSize > 1024) {
                    fileSize /= 1024;
                    downloaded /= 1024;
                    progressUnit = "MB";
                }
                // The percent comes from the scaled, truncated values; a size of zero gives 0
                // instead of dividing by zero.
                progress = fileSize != 0 ? (int) (downloaded * 100 / fileSize) : 0;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(progress, downloaded + "/" + fileSize + progressUnit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure ends the chain: orientation is restored, the rest of the
                            // queue is left as is, and the dialog shows an error if it is still
                            // showing.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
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
                // Cancelling aborts the transfer without advancing the queue.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }

    /**
     * Last raw file-list response, written from the pool thread.
     */
    String yzDVRFileTaskResult = null;
}
