/*
 * Lists event recordings from the camera over HTTP, 100 entries per request, groups them by date
 * into a two-column grid, plays an entry on tap and downloads selected entries one after another.
 * A pull-to-refresh or load-more starts mSGKDVRFileListTask on a pool thread. Its response goes to
 * inputData on the UI thread, which turns the JSON into FileNode objects in phoneFileDataList, and
 * disposalData then rebuilds fileMap for the adapter. For downloads, downFile copies the selected
 * nodes into the selectedFiles queue. downloadFile handles the head of that queue, DownloadTask
 * removes the head and fetches it, and each success calls downloadFile again until the queue is
 * empty.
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
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class SGKCloudEventFragment extends BaseFragment {


    public SGKCloudEventFragment() {
    }

    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    /**
     * Date-keyed groups handed to the adapter, rebuilt by every disposalData; because the list is
     * sorted newest first before grouping, the insertion order puts the newest date first, and
     * downFile reads selections from here.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Accumulates every page received so far; it is cleared only when a response for start index 0
     * arrives.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue whose element 0 is always the file being handled; DownloadTask removes it
     * before fetching.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * Stays true until onActivityCreated runs, and while true setUserVisibleHint ignores
     * visibility changes.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    /**
     * The download in progress, kept so the progress dialog's cancel callback can abort it.
     */
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * First index of the page being requested; together with mFromNum it spans mFromNum + 1
     * entries, e.g. 0..99 and then 100..199.
     */
    private int mFromStart = 0;
    private int mFromNum = 99;
    /**
     * True when the accumulated count is a whole multiple of the page size, taken to mean that
     * another page may exist.
     */
    private boolean isContinue = false;
    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;
    private YZDvrFileListAdapter mYZDvrFileListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before initView, because initView looks up its children
        // through this field.
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // Runs once: clears the gate and replays the current visibility hint, so the
        // first-visibility flag can be updated now that the view exists.
        if (canExcute) {
            canExcute = false;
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

    public void initView() {
        mGlideQueueManager = new GlideQueueManager();
        dateList = new ArrayList<>();
        phoneFileDataList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = (LinearLayout) view.findViewById(R.id.noDate);
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);//是否启用下拉刷新功能
        srlCommunityList.setEnableLoadMore(true);//是否启用上拉加载功能
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (isContinue) {
                    // Moves to the next page, e.g. from 0 to 0 + 99 + 1 = 100, and requests
                    // indexes 100..199.
                    mFromStart = mFromStart + mFromNum + 1;
                    mSGKDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    // There is no further page to fetch, so only the footer spinner is stopped.
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Reloading from index 0 makes inputData discard all previously accumulated pages.
                initDate();
            }
        });
        mYZDvrFileListAdapter = new YZDvrFileListAdapter(getContext());
        mYZDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mYZDvrFileListAdapter.setListener(new YZDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                // Plays the file directly from the camera's HTTP server, with the node name used
                // as a path under its root.
                String filePath = "http://" + CameraCommand.getCameraIp() + "/" + fileNode.mName;
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePath);
                Intent intent = new Intent(getActivity(), VideoFullActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                fileNameDown = fileNode.mName;
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 take the full row of two spans, and all other items share a
                // row in pairs.
                return mYZDvrFileListAdapter.getItemViewType(position) == 0 ? 2 : 1;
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
        // The loading indicator shown here is dismissed by inputData, whatever the outcome of the
        // request.
        showLoading();
        mSGKDVRFileListTask(mFromStart, mFromNum);
    }

    /**
     * Collects the selected nodes in fileMap order, so the newest date comes first, into a fresh
     * queue and starts the sequential download.
     */
    public void downFile() {
        if (selectedFiles == null)
            selectedFiles = new ArrayList<>();
        else
            selectedFiles.clear();
        Collection<ArrayList<FileNode>> eventFileNameLists = fileMap.values();
        for (ArrayList<FileNode> fileNodes : eventFileNameLists) {
            for (FileNode fileNode : fileNodes) {
                if (fileNode.mSelected) {
                    selectedFiles.add(fileNode);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }

    String sgkDVRFileTaskResult = null;

    /**
     * The second parameter shadows the field and is the last index of the range rather than a
     * count: initDate passes 99 and load-more passes mFromStart + 99.
     */
    private void mSGKDVRFileListTask(int fromStart, int mFromNum) {
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(SGKCommand.getFileList("emr", fromStart, mFromNum));
            } catch (Exception e) {
                // A malformed URL is rethrown on the pool thread, so inputData is not reached for
                // this request.
                throw new RuntimeException(e);
            }
            sgkDVRFileTaskResult = CameraCommand.sendRequest(url);
            inputData(sgkDVRFileTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool().execute(runnable);
    }

    private void inputData(String sgkDVRFileTaskResult) {
        // A response that arrives after the fragment has been detached is dropped, since
        // requireActivity would throw.
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();
            // A first-page response replaces the old entries, while later pages are appended.
            if (mFromStart == 0) {
                phoneFileDataList.clear();
            }
            if (sgkDVRFileTaskResult != null) {
                try {
                    SGKFileListBean bean = GsonUtils
                            .getInstance()
                            .getGson()
                            .fromJson(sgkDVRFileTaskResult, SGKFileListBean.class);
                    // A response whose info list is empty falls through to the handling for an
                    // empty result below.
                    if (bean != null && !bean.getInfo().isEmpty()) {
                        for (int i = 0; i < bean.getInfo().size(); i++) {
                            List<SGKFileListBean.InfoDTO> info = bean.getInfo();
                            if (info.get(i).getFiles() != null && !info.get(i).getFiles().isEmpty()) {
                                List<SGKFileListBean.InfoDTO.FilesDTO> files1 = info.get(i).getFiles();
                                for (int j = 0; j < files1.size(); j++) {
                                    SGKFileListBean.InfoDTO.FilesDTO sgkEventFile = info.get(i).getFiles().get(j);
                                    FileNode infoNode = null;
                                    try {
                                        // The reported size is scaled by 1000 into an int, and
                                        // createtime is parsed as a long timestamp and formatted
                                        // so that mTime sorts correctly as text.
                                        infoNode = new FileNode(
                                                sgkEventFile.getName(),
                                                TextStringUtils.formatType(sgkEventFile.getName()),
                                                sgkEventFile.getSize().intValue() * 1000,
                                                "",
                                                DateFormatUtils.timestampToString(Long.parseLong(String.valueOf(sgkEventFile.getCreatetime())), "yyyy-MM-dd HH:mm:ss")
                                        );
                                    } catch (FileBrowserModel.ModelException e) {
                                        // The RuntimeException is caught by the outer catch, so
                                        // the nodes added so far remain and the empty-result
                                        // branch runs.
                                        throw new RuntimeException(e);
                                    }
                                    phoneFileDataList.add(infoNode);
                                }
                            }
                        }
                        // Example: 100 entries give 100 % 100 == 0, so load-more stays enabled,
                        // while 137 entries give a remainder of 37, so paging stops.
                        isContinue = phoneFileDataList.size() % (mFromNum + 1) == 0;
                        srlCommunityList.setEnableLoadMore(isContinue);
                        disposalData();
                        // The return skips the empty-result handling below, which would otherwise
                        // clear the adapter.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached on a null response, a parse failure or an empty info list: the first page
            // empties the grid, a later page keeps what is already shown, and either way paging
            // stops.
            if (mFromStart == 0) {
                isContinue = false;
                mYZDvrFileListAdapter.clearData();
            } else {
                isContinue = false;
            }
        });
    }

    public void disposalData() {
        fileMap.clear();
        // Sorts the whole accumulated list newest first; comparing the "yyyy-MM-dd HH:mm:ss"
        // strings as text gives chronological order.
        phoneFileDataList.sort((o1, o2) -> o2.mTime.compareTo(o1.mTime));
        //按日期对数据归类
        for (FileNode node : phoneFileDataList) {
            String key = DateFormatUtils.extractDate(node.mTime);
            if (fileMap.containsKey(key)) {
                fileMap.get(key).add(node);
            } else {
                ArrayList<FileNode> temp = new ArrayList<>();
                temp.add(node);
                fileMap.put(key, temp);
            }
        }
        // Pending thumbnail loads are dropped before the adapter gets the regrouped data.
        mGlideQueueManager.clear();
        mYZDvrFileListAdapter.refresh(fileMap, isContinue);
    }

    /**
     * Switches the adapter's selection mode when this event tag is posted; the null check ignores
     * events that arrive before initView has built the adapter.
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

    /**
     * Processes the head of the queue, with screen orientation locked; it returns to user control
     * when the queue empties, a download fails or is cancelled, or the last conflicting file is
     * skipped.
     */
    private void downloadFile() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head is deselected at once, so the grid stops showing it as chosen.
        selectedFiles.get(0).mSelected = false;
        mYZDvrFileListAdapter.notifyDataSetChanged();
        // The local file name is the part after the last slash, saved under the app's local
        // directory.
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File file = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(fileName);
            alertDialog.setMessage(getString(R.string.msg_file_exists));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" skips this file: it removes the head and moves on if more files
                            // remain, and otherwise only unlocks the orientation.
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Yes" overwrites the file: the old copy is deleted and the same head
                            // is downloaded again.
                            file.delete();
                            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }
    }

    private void DownloadTask(String filePath, String localPath) {
        // Removing the head first means that selectedFiles.size() in onSuccess counts the files
        // still waiting, and 0 means this download was the last.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String url = "http://" + CameraCommand.getCameraIp() + "/" + filePath;
        int startIndex = filePath.lastIndexOf("/");
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(filePath.substring(startIndex + 1));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedFiles.size() > 0) {
                } else {
                }
            }
        });
        call = HttpUtils.download(url, localPath, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Registers the saved file with the media store so that other apps can
                            // see it.
                            Common.updateMediaStore(getActivity(), new File(path));
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Advances the queue; on an empty queue downloadFile only unlocks the
                            // orientation and returns.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long currentLength, long totalLength) {
                // Each unit step divides by 1024 with truncation, e.g. 2,621,440 of 5,242,880
                // bytes becomes 2/5 MB and shows 40%, even though half has arrived.
                String unit = "Bytes";
                if (totalLength > 1024) {
                    unit = "KB";
                    totalLength = totalLength / 1024;
                    currentLength = currentLength / 1024;
                }
                if (totalLength > 1024) {
                    unit = "MB";
                    totalLength = totalLength / 1024;
                    currentLength = currentLength / 1024;
                }
                int percent = 0;
                // A zero total, for example when the length is unknown, leaves the percentage at 0
                // instead of dividing by zero.
                if (totalLength != 0) {
                    percent = (int) (100 * currentLength / totalLength);
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, currentLength + "/" + totalLength + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                // Cancelling aborts the current request and unlocks the orientation, but the rest
                // of the queue is left untouched.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }
}
