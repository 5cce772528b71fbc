/*
 * Lists files from the camera's "event" listing in pages, shows them grouped by date in a
 * two-column grid, and downloads the ones the user has selected. initDate or a load-more swipe
 * sends a paged list request on a pool thread. inputData parses the JSON reply on the UI thread
 * into phoneFileDataList, and disposalData sorts and groups that list into fileMap for the
 * adapter. downFile copies the selected nodes into selectedFiles, which downloadFile and
 * DownloadTask treat as a queue, taking element 0 each round until it is empty. A registered event
 * bus subscriber toggles the adapter's choose mode.
 */
package com.milato.hihz.sgk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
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
import com.milato.hihz.utils.DisplayPictureActivity;
import com.milato.hihz.utils.GlideQueueManager;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class SGKCloudPictureFragment extends BaseFragment{

    private View view = null;
    private RecyclerView movieRv = null;
    private SGKDvrFileListAdapter mSGKDvrFileListAdapter = null;

    private String mIp = null;
    /**
     * Maps a date key to that day's files. LinkedHashMap keeps the keys in the order dates first
     * appear in the sorted list that disposalData walks.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;

    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Holds every entry fetched since the last first-page reply. Later pages are appended, and the
     * list is cleared only when a reply arrives while mFromStart is 0.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue. The head (index 0) is the file being handled, and it is removed when its
     * download starts or when it is skipped.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * canExcute stays true until onActivityCreated runs once; until then setUserVisibleHint
     * returns right after calling super.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    /**
     * Call of the running download, kept so the progress dialog's cancel can abort it. Each new
     * DownloadTask overwrites it.
     */
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * First index of the page being requested. mFromNum is added to it to give the last index, so
     * a page covers mFromNum + 1 = 100 entries, e.g. 0 to 99, then 100 to 199.
     */
    private int mFromStart = 0;
    private int mFromNum = 99;
    /**
     * True when the last reply suggests another page exists; onLoadMore checks it before
     * requesting.
     */
    private boolean isContinue = false;
    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the unregister in onDestroy; the isGone subscriber receives events only
        // while registered.
        EventBus.getDefault().register(this);
        if (canExcute) {
            canExcute = false;
            // Re-runs the hint handling now that canExcute is false, so a hint set before the
            // activity existed is applied.
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (canExcute) return;
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
    }

    public void initView(){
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
                // Without a further page, the load-more spinner is stopped at once and no request
                // is sent.
                if (isContinue) {
                    // Advances by a full page: from 0, start becomes 100 and the request asks for
                    // 100 to 199.
                    mFromStart += mFromNum+1;
                    mSGKDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh restarts at the first page, which makes inputData replace the
                // list instead of appending to it.
                initDate();
            }
        });
        mSGKDvrFileListAdapter = new SGKDvrFileListAdapter(getContext());
        mSGKDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mSGKDvrFileListAdapter.setListener(new SGKDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode file) {
                // Opens the picture straight from the camera over HTTP, using the node's name as
                // the path under the camera's IP.
                String path = "http://" + CameraCommand.getCameraIp() + "/" + file.mName;
                startActivity(DisplayPictureActivity.initIntent(getContext(), path));
            }

            @Override
            public void onSelectItem(FileNode file) {
                fileNameDown = file.mName;
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Date header rows (view type 0) span the full width
                return (mSGKDvrFileListAdapter.getItemViewType(position) == 0) ? 2 : 1;
            }
        });
        movieRv.setLayoutManager(gridLayoutManager);
        movieRv.setAdapter(mSGKDvrFileListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initDate(){
        // Resetting mFromStart to 0 marks the coming reply as a first page in inputData.
        mFromStart = 0;
        showLoading();
        mSGKDVRFileListTask(mFromStart,mFromNum);
    }

    public void downFile(){
        // The list is reused between downloads and cleared here, so files from an earlier batch
        // are not fetched again.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<FileNode>();
        } else {
            selectedFiles.clear();
        }
        // Walks every date group in map order, so downloads follow the grid's display order.
        for (ArrayList<FileNode> files : fileMap.values()) {
            for(FileNode file : files) {
                if (file.mSelected) {
                    selectedFiles.add(file);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }

    String sdkDVRFileTaskResult = null;

    private void mSGKDVRFileListTask(int StartCount, int EndCount){
        // sendRequest returns the reply directly, so the request runs on a pool thread and
        // inputData hops back to the UI thread.
        Runnable runn_sdk_dvr_file_list = () -> {
            URL url;
            try {
                url = new URL(SGKCommand.getFileList("event",StartCount,EndCount));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String result = CameraCommand.sendRequest(url);
            sdkDVRFileTaskResult = result;
            inputData(result);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runn_sdk_dvr_file_list);
    }

    private void inputData(String result){
        // A reply arriving after the fragment is detached is dropped, since requireActivity would
        // throw.
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();
            // mFromStart is read when the reply is handled, not when the request was sent. A value
            // of 0 means a first page, so earlier entries are discarded.
            if (mFromStart == 0) {
                phoneFileDataList.clear();
            }
            if (result!= null) {
                try {
                    SGKFileListBean sgkFileListBean = GsonUtils.getInstance().getGson().fromJson(result, SGKFileListBean.class);
                    if (sgkFileListBean != null && !sgkFileListBean.getInfo().isEmpty()) {
                        for (int i = 0; i < sgkFileListBean.getInfo().size(); i++) {
                            if (sgkFileListBean.getInfo().get(i).getFiles() != null && !sgkFileListBean.getInfo().get(i).getFiles().isEmpty()) {
                                for (int j = 0; j < sgkFileListBean.getInfo().get(i).getFiles().size(); j++) {
                                    FileNode file = null;
                                    SGKFileListBean.InfoDTO.FilesDTO filesDTO = sgkFileListBean.getInfo().get(i).getFiles().get(j);
                                    try {
                                        // The size is multiplied by 1000, and the create time,
                                        // parsed as a long, is formatted as "yyyy-MM-dd HH:mm:ss".
                                        // A ModelException is rethrown unchecked and lands in the
                                        // outer catch below.
                                        file = new FileNode(filesDTO.getName(), TextStringUtils.formatType(filesDTO.getName()), filesDTO.getSize().intValue() * 1000, "", DateFormatUtils.timestampToString(Long.parseLong(String.valueOf(filesDTO.getCreatetime())),"yyyy-MM-dd HH:mm:ss"));
                                    } catch (FileBrowserModel.ModelException e) {
                                        throw new RuntimeException(e);
                                    }
                                    phoneFileDataList.add(file);
                                }
                            }
                        }
                        // A total that is an exact multiple of the page size is taken as a sign of
                        // more data: 100 or 200 entries enable load-more, while 150 disables it.
                        if (phoneFileDataList.size() % (mFromNum+1) == 0) {
                            isContinue = true;
                        } else {
                            isContinue = false;
                        }
                        srlCommunityList.setEnableLoadMore(isContinue);
                        disposalData();
                    } else {
                        // An empty info list on the first page empties the grid. On a later page
                        // the loaded entries stay and paging simply stops.
                        if (mFromStart == 0) {
                            isContinue = false;
                            mSGKDvrFileListAdapter.clearData();
                        } else {
                            isContinue = false;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is handled like an empty reply, so a bad later page does not
                    // clear earlier pages.
                    e.printStackTrace();
                    if (mFromStart == 0) {
                        isContinue = false;
                        mSGKDvrFileListAdapter.clearData();
                    } else {
                        isContinue = false;
                    }
                }
            } else {
                // A null reply takes the same path as an empty one.
                if (mFromStart == 0) {
                    isContinue = false;
                    mSGKDvrFileListAdapter.clearData();
                } else {
                    isContinue = false;
                }
            }
        });
    }

    public void disposalData(){
        // The map is rebuilt from scratch each time, so the groups reflect the whole of
        // phoneFileDataList.
        fileMap.clear();
        // The comparator swaps its arguments, so larger mTime values come first and the order is
        // descending.
        Collections.sort(phoneFileDataList, (lhs, rhs) -> rhs.mTime.compareTo(lhs.mTime));
        for (FileNode item : phoneFileDataList) {
            String key = DateFormatUtils.extractDate(item.mTime);
            if (fileMap.containsKey(key)) {
                fileMap.get(key).add(item);
            } else {
                ArrayList<FileNode> fileNodes = new ArrayList<>();
                fileNodes.add(item);
                fileMap.put(key, fileNodes);
            }
        }
        // Pending image loads are dropped before the adapter receives the new groups.
        mGlideQueueManager.clear();
        mSGKDvrFileListAdapter.refresh(fileMap, isContinue);
    }

    @Subscriber(tag = "HZ000113")
    private void isGone(boolean msg) {
        if (mSGKDvrFileListAdapter != null) {
            mGlideQueueManager.clear();
            mSGKDvrFileListAdapter.setChooseStatus(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void downloadFile() {
        // Orientation stays locked while the queue runs. The empty-queue return, the "No" on the
        // last file, the final success, a failure and a cancel all set it back to USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // This check also ends the chain: onSuccess calls back here, and an empty queue restores
        // orientation and returns.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // Clears the head's check mark before handling it, so the grid no longer shows it as
        // selected.
        selectedFiles.get(0).mSelected = false;
        mSGKDvrFileListAdapter.notifyDataSetChanged();
        // Only the last path segment names the local copy, which goes under Common.getLocalDirs().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File file = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "No" skips this file. With more files queued it drops the head and moves on;
                    // on the last file the head stays in place and only orientation is restored.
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
                    // "Yes" deletes the existing copy and downloads over it. DownloadTask removes
                    // the head itself.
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

    private void DownloadTask(String url, String file) {
        // The head is removed before the request starts, so onSuccess sees an empty queue exactly
        // when this was the last file.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // The incoming url is the camera-relative name. It becomes a full HTTP URL on the camera
        // IP, and the segment after the final slash is shown in the dialog.
        url = "http://" + CameraCommand.getCameraIp() + "/" + url;
        int start = url.lastIndexOf("/") + 1;
        String fileName = url.substring(start);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedFiles.size() == 0) {
                }
            }
        });
        call = HttpUtils.download(url, file, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // Only after the last file does it restore orientation and show the
                            // finished toast. downloadFile below then starts the next queued file,
                            // or returns if the queue is empty.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long current, long total) {
                String unit = "Bytes";
                int percent;

                // Both values are scaled together, first to KB and then to MB while still above
                // 1024, before the percent is computed. Example: 2,621,440 of 5,242,880 bytes
                // becomes 2560 of 5120 KB, then 2 of 5 MB, giving 40 percent and "2/5MB". Integer
                // division truncates at each step.
                if (total > 1024) {
                    current /= 1024;
                    total /= 1024;
                    unit = "KB";
                }

                if (total > 1024) {
                    current /= 1024;
                    total /= 1024;
                    unit = "MB";
                }

                // A zero total gives 0 percent instead of dividing by zero.
                if (total != 0) {
                    percent = (int) (current * 100 / total);
                } else {
                    percent = 0;
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, String.valueOf(current) + "/" + String.valueOf(total) + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure ends the chain: downloadFile is not called again, so files
                            // still queued are not fetched.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // The error is shown only if the dialog is still up and the activity
                            // is not destroyed.
                            if (!progressDialog.isShowing() || getActivity().isDestroyed()) {
                                return;
                            }
                            progressDialog.sendError();
                        }
                    });
                }
            }
        });

        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                // Cancelling aborts only the current request; the remaining files stay in
                // selectedFiles.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });

        progressDialog.show();
    }
}
