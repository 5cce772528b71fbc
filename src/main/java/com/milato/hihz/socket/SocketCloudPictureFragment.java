/*
 * Shows the camera's stored pictures in a two-column grid grouped by date, and downloads the ones
 * the user has selected. A list page is requested by posting a command through SocketManager with
 * an offset. The reply arrives as an EventBus event tagged TAG_DVR_FILE_LIST_IMG, and its entries
 * are appended to phoneFileDataList, sorted newest first and regrouped into fileMap for the
 * adapter. Pull-to-refresh resets the offset and reloads, while load-more requests the next page.
 * downFile copies the selected nodes into a queue, and downloadFile and DownloadTask take files
 * from it one at a time over HTTP, each success starting the next. Screen orientation is locked
 * while the queue runs and is released when it ends, is cancelled or fails.
 */
package com.milato.hihz.socket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.milato.hihz.adapter.SocketDvrFileListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.socket.utils.SocketManager;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.DisplayPictureActivity;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class SocketCloudPictureFragment extends BaseFragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    /**
     * Maps a date string to the nodes for that date. It keeps insertion order, which follows the
     * newest-first sort, so the adapter receives date groups in descending time order.
     * disposalData rebuilds it from scratch each time.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Holds every node received across all pages since the last initData, so that each regrouping
     * covers all loaded pages and not just the latest reply.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    private SocketDvrFileListAdapter mSocketDvrFileListAdapter;
    /**
     * Download queue. Its head is the file being fetched or waiting for an overwrite answer, and
     * DownloadTask removes the head before the transfer starts.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * Stays true until onActivityCreated, so visibility hints that arrive before the view and
     * subscriptions exist return early. isFirstExcute then limits the delayed first load to one
     * run.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    /**
     * Number of files queued when a batch starts; downloadFile sets it back to 0 once the queue is
     * empty.
     */
    private int downFileCount = 0;
    /**
     * The in-flight HTTP download, kept so that cancelling the progress dialog can abort it.
     */
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * Directory reported by the last successful listing reply; DownloadTask uses it as the URL
     * path prefix.
     */
    private String currentFilePath = "";
    /**
     * Offset sent as "param" in the listing request. It starts at 0 and moves ahead by 20 per
     * reply while more files remain.
     */
    private int currentCount = 0;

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
        // Registration here is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // On the first pass, canExcute is switched off and the current hint is replayed, because
        // any hint delivered before this point was ignored.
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
        if (isVisibleToUser) {
            if (isFirstExcute) {
                isFirstExcute = false;
                // The first time the fragment is visible after its activity exists, the load is
                // deferred by 2000 ms on a Handler bound to the calling thread's looper. Later
                // visibility changes don't trigger a load here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                }, 2000);
            }
        }
    }

    public void initView() {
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
                // Asks for the next page at the offset that dvrFile advanced after the previous
                // reply.
                loadFileList(1290, currentCount);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh restarts from offset 0 and drops all loaded data.
                initData();
            }
        });
        mSocketDvrFileListAdapter = new SocketDvrFileListAdapter(getContext());
        mSocketDvrFileListAdapter.setListener(new SocketDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode mFileNode) {
                // The preview URL is built from the node's own path and name, whereas downloads
                // use currentFilePath.
                String url = "http://" + CameraCommand.getCameraIp() + mFileNode.mFilePath + mFileNode.mName;//直接带地址浏览的
                startActivity(DisplayPictureActivity.initIntent(getContext(), url));

            }

            @Override
            public void onSelectItem(FileNode mFileNode) {
                fileNameDown = mFileNode.mName;
            }
        });
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), 2);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // date header rows span the full width
                return mSocketDvrFileListAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        movieRv.setLayoutManager(mGridLayoutManager);
        movieRv.setAdapter(mSocketDvrFileListAdapter);

    }

    public void initData() {
        // The offset and both collections are reset so that the next reply starts a fresh list.
        // Load-more is re-enabled because it may have been switched off after the last page.
        currentCount = 0;
        fileMap.clear();
        phoneFileDataList.clear();
        srlCommunityList.setEnableLoadMore(true);
        loadFileList(1290, currentCount);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        // Rebuilds the queue from every node marked selected, walking the date groups in fileMap
        // order, so downloads run newest first.
        Iterator<ArrayList<FileNode>> iterator = fileMap.values().iterator();
        while (iterator.hasNext()) {
            ArrayList<FileNode> fileNodes = iterator.next();
            for (FileNode fileNode : fileNodes) {
                if (fileNode.mSelected) {
                    selectedFiles.add(fileNode);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();

    }

    //图片文件列表数据
    @Subscriber(tag = "TAG_DVR_FILE_LIST_IMG")
    private void dvrFile(RevEntity entity) {
        // Both indicators are stopped before the reply is examined, so an empty or failed reply
        // doesn't leave a spinner running.
        srlCommunityList.finishRefresh();
        srlCommunityList.finishLoadMore();
        if (entity != null && entity.getRval() == 0) {
            currentFilePath = entity.getPath();
            if (entity.getListing() != null && entity.getListing().size() > 0) {
                FileNode fileNode;
                for (String url : entity.getListing()) {
                    // Empty entries are skipped. For every other entry, the type and time are
                    // derived from the entry string, and the directory comes from the reply.
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            fileNode = new FileNode(url, TextStringUtils.formatType(url), currentFilePath, FileUtil.fileTime(url));
                        } catch (FileBrowserModel.ModelException e) {
                            // A listing entry that FileNode cannot parse is skipped.
                            continue;
                        }
                        phoneFileDataList.add(fileNode);
                    }
                }
                // The whole accumulated list is regrouped after each page.
                disposalData();
                // The offset advances only while fewer nodes are loaded than the camera's total.
                // With a total of 45 and pages of 20: 20<45 gives offset 20, 40<45 gives 40, and
                // at 45 load-more is switched off.
                if (phoneFileDataList.size() < entity.getTotalFileNum()) {
                    currentCount += 20;
                } else {
                    srlCommunityList.setEnableLoadMore(false);
                }
            } else {
                // An empty reply for the first page clears the grid so no stale items remain; on
                // later pages the loaded list is kept.
                if (currentCount == 0) {
                    phoneFileDataList.clear();
                    fileMap.clear();
                    mSocketDvrFileListAdapter.clearData();
                }
            }
        } else if (entity != null && entity.getRval() != 0) {
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            // A non-zero rval follows the same rule: the data is cleared only when the first page
            // failed.
            if (currentCount == 0) {
                phoneFileDataList.clear();
                fileMap.clear();
                mSocketDvrFileListAdapter.clearData();
            }
        }
    }

    public void disposalData() {

        fileMap.clear();
        // Sorts newest first by comparing mTime values in reverse order.
        phoneFileDataList.sort((o1, o2) -> {
            return o2.mTime.compareTo(o1.mTime);
        });

        // Because the list is already sorted, each date key is inserted when its newest file is
        // reached, and files are added to each group in descending time.
        for (FileNode fileinf : phoneFileDataList) {
            String date = DateFormatUtils.extractDate(fileinf.mTime);
            if (fileMap.containsKey(date)) {
                fileMap.get(date).add(fileinf);
            } else {
                ArrayList<FileNode> fileNodes = new ArrayList<>();
                fileNodes.add(fileinf);
                fileMap.put(date, fileNodes);
            }
        }
        mSocketDvrFileListAdapter.refresh(fileMap);
    }


    public void loadFileList(int type, int i) {
        // The session token, the offset as a string and the message id are sent, with the command
        // index also set to type. The reply comes back asynchronously through dvrFile.
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", Config.DVR_SESSION);
        params.put("param", String.valueOf(i));
        params.put("msg_id", type);
        ParamsEntity entity = new ParamsEntity();
        entity.setCmdIdx(type);
        entity.setEntity(params);
        EventBusBean eventBusBean = new EventBusBean(entity, "TAG_SEND_CMD_DVR");
        SocketManager.onSpeechEvent(eventBusBean);

    }

    @Subscriber(tag = "HZ000113")
    private void isGone(boolean b) {
        //设置选中
        if (mSocketDvrFileListAdapter != null) {
            // Toggles selection mode on the adapter; the parent posts false when it leaves edit
            // mode.
            mSocketDvrFileListAdapter.setChooseStatus(b);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void downloadFile() {
        // The lock is held for the whole batch. It is released on an empty queue, on "no" for the
        // last file, after the last success, on failure and on cancel.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        //将选中的状态变为未选中
        selectedFiles.get(0).mSelected = false;
        mSocketDvrFileListAdapter.notifyDataSetChanged();
        // The local name is the part after the last "/". With no "/", lastIndexOf returns -1 and
        // the whole name is kept.
        String target = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        //存放到本地文件夹的目录
        File targetFile = new File(Common.getLocalDirs(), target);
        Log.i("TAG", "target path:" + targetFile.getAbsolutePath());
        // When the file already exists locally, the user decides. "No" drops the head and
        // continues with the next file, or on the last file only releases the orientation lock.
        // "Yes" deletes the local copy and downloads again.
        if (targetFile.exists()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            AlertDialog ad = dialog.create();
            ad.setTitle(target);
            ad.setMessage(getString(R.string.msg_file_exists));
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            targetFile.delete();
                            // The name is passed before removal because DownloadTask removes the
                            // head itself.
                            DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });
            ad.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
        }
    }

    private void DownloadTask(String target, String targetFilePath) {
        // Removing the head before the transfer means that an empty queue in onSuccess marks the
        // last file of the batch.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // The URL uses the directory of the latest listing reply, not the node's mFilePath.
        String url = "http://" + CameraCommand.getCameraIp() + currentFilePath + target;
        int index = target.lastIndexOf("/") + 1;
        //新建对话框
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(target.substring(index));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        //开始下载文件
        call = HttpUtils.download(url, targetFilePath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // After the last file, the orientation lock is released and a finish
                            // toast is shown. The downloadFile call below then finds the queue
                            // empty and returns.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_USER);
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
                // Both counts are scaled together by 1024, at most twice, so the unit matches the
                // total. For example, 3145728 of 5242880 bytes becomes 3072/5120 KB, then 3/5 MB,
                // giving 60 percent. A zero total gives 0 percent.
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
                int percent = total != 0 ? (int) (current * 100 / total) : 0;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, current + "/" + total + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On failure the orientation lock is released and the dialog shows an
                            // error; the queue isn't advanced, so the remaining files stay in
                            // selectedFiles.
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_USER);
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
                // Cancelling aborts the HTTP call and releases the orientation lock; no further
                // queued file is started from here.
                if (call != null)
                    call.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        // The dialog is shown after the download has already been started.
        progressDialog.show();
    }
}
