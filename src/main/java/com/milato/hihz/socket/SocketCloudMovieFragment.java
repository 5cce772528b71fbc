/*
 * Shows a two-column grid of video files listed by a recorder device over a socket command,
 * grouped under date headers, and downloads the selected files over HTTP one at a time. The list
 * is paged: loadFileList sends a request with an offset through SocketManager, and the reply
 * arrives asynchronously on the EventBus tag handled by dvrFile. dvrFile adds the entries to
 * phoneFileDataList, disposalData regroups everything into fileMap for the adapter, and the offset
 * moves on while more files remain. Downloads run as a queue in selectedFiles: downloadFile works
 * on the head, DownloadTask removes it and starts the transfer, and each success calls
 * downloadFile again until the queue is empty.
 */
package com.milato.hihz.socket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.VideoFullActivity;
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
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class SocketCloudMovieFragment extends BaseFragment {
    private View view = null;
    private SocketDvrFileListAdapter mSocketDvrFileListAdapter;
    private RecyclerView movieRv = null;
    private String mIp = null;
    /**
     * Date key to the files under that header; as a LinkedHashMap it keeps the order keys were
     * first added, which disposalData makes follow the sorted file order.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Every file received since the last initData, across all pages; disposalData regroups this
     * whole list each time.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue; index 0 is the file being handled, and the queue is finished when it is
     * empty.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * canExcute stays true until onActivityCreated, so setUserVisibleHint does nothing before the
     * view and EventBus are ready; isFirstExcute lets the delayed first load run once.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * Directory path from the latest successful list reply, used to build download URLs.
     */
    private String currentFilePath = "";
    /**
     * Offset sent as "param" in the next list request; it goes up by 20 per page that still leaves
     * files unloaded.
     */
    private int currentCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    //EventBus要放在直接的生命周期里，不要放在initData里，因为切换tab时会执行该方法导致注册多次EventBus
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // Replays the current visibility hint after clearing the guard, so a fragment that is
        // already visible when it is created still gets its first load.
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
                // The first load waits 1000 ms after becoming visible rather than starting at
                // once.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        initData();
                    }
                }, 1000);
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
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load more asks for the next page from the stored offset; dvrFile advances that
                // offset.
                loadFileList(1288, currentCount);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                initData();
            }
        });
        mSocketDvrFileListAdapter = new SocketDvrFileListAdapter(getContext());
        mSocketDvrFileListAdapter.setListener(new SocketDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileMessage) {
                String url = "http://" + CameraCommand.getCameraIp() + fileMessage.mFilePath + fileMessage.mName;
                Bundle fileBundle = new Bundle();
                fileBundle.putString("filePath", url);
                Intent fileIntent = new Intent(getActivity(), VideoFullActivity.class);
                fileIntent.putExtras(fileBundle);
                startActivity(fileIntent);
            }

            @Override
            public void onSelectItem(FileNode fileMessage) {
                fileNameDown = fileMessage.mName;
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // date header rows (view type 0) span the full width
                int cnt = mSocketDvrFileListAdapter.getItemViewType(position) == 0 ? 2 : 1;
                return cnt;
            }
        });
        movieRv.setLayoutManager(gridLayoutManager);
        movieRv.setAdapter(mSocketDvrFileListAdapter);
    }

    public void initData() {
        // Resets the offset and drops all loaded files. Load more is enabled again because dvrFile
        // turns it off once the last page has arrived.
        currentCount = 0;
        fileMap.clear();
        phoneFileDataList.clear();
        srlCommunityList.setEnableLoadMore(true);
        loadFileList(1288, currentCount);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Collects the selected nodes from every date group in map order, so the queue is newest
     * first, then starts the sequential download.
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        for (ArrayList<FileNode> fileNodeArrayList : fileMap.values()) {
            for (FileNode fileNode : fileNodeArrayList) {
                if (fileNode.mSelected) {
                    selectedFiles.add(fileNode); //有选中项
                }
            }
        }

        downFileCount = selectedFiles.size();
        downloadFile();
    }

    @Subscriber(tag = "TAG_DVR_FILE_LIST_VIDEO")
    private void dvrFile(RevEntity revEntity) {
        // Both indicators are stopped whatever started the request, since the reply does not say
        // whether it came from a refresh or a load more.
        srlCommunityList.finishRefresh();
        srlCommunityList.finishLoadMore();
        if (revEntity != null && revEntity.getRval() == 0) {
            currentFilePath = revEntity.getPath();
            if (revEntity != null && revEntity.getListing() != null && revEntity.getListing().size() > 0) {
                for (String filePath : revEntity.getListing()) {
                    if (!TextUtils.isEmpty(filePath)) {
                        FileNode fileNode = null;
                        try {
                            // A ModelException is rethrown unchecked, so one bad entry stops the
                            // whole reply instead of being skipped.
                            fileNode = new FileNode(filePath, TextStringUtils.formatType(filePath), this.currentFilePath, FileUtil.fileTime(filePath));
                        } catch (FileBrowserModel.ModelException e) {
                            throw new RuntimeException(e);
                        }
                        phoneFileDataList.add(fileNode);
                    }
                }
                // Rebuilds the whole grouping from every accumulated file, not only this page.
                disposalData();
                // With a total of 45 files: after the first page 20 < 45, so the offset becomes
                // 20; after the second, 40 < 45 gives 40; once all 45 are held, load more is
                // turned off.
                if (phoneFileDataList.size() < revEntity.getTotalFileNum()) { //还有数据未加载
                    currentCount = currentCount + 20;
                } else {
                    srlCommunityList.setEnableLoadMore(false);
                }

            } else {
                // An empty listing clears the grid only on the first page; on a later page the
                // files already shown stay.
                if (currentCount == 0) {
                    phoneFileDataList.clear();
                    fileMap.clear();
                    mSocketDvrFileListAdapter.clearData();
                }

            }
        } else if (revEntity != null && revEntity.getRval() != 0) {
            // A non-zero rval counts as a failed request: the grid is cleared on the first page
            // and left as it is on later pages.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            if (currentCount == 0) {
                phoneFileDataList.clear();
                fileMap.clear();
                mSocketDvrFileListAdapter.clearData();
            }
        }

    }


    public void disposalData() {
        fileMap.clear();
        // Sorted by mTime in descending order; together with the LinkedHashMap below, this orders
        // both the headers and the files under each one.
        phoneFileDataList.sort((a, b) -> b.mTime.compareTo(a.mTime));
        for (FileNode fileItem : phoneFileDataList) {
            // Files whose mTime gives the same extractDate key share one header group.
            String yearMonth = DateFormatUtils.extractDate(fileItem.mTime);
            if (fileMap.containsKey(yearMonth)) {
                fileMap.get(yearMonth).add(fileItem);
            } else {
                ArrayList<FileNode> nodeList = new ArrayList<>();
                nodeList.add(fileItem);
                fileMap.put(yearMonth, nodeList);
            }
        }
        mSocketDvrFileListAdapter.refresh(fileMap);
    }

    /**
     * cnt is used as both the command index and msg_id, and param carries the paging offset as a
     * string. The call only sends the request; the listing comes back later through dvrFile.
     */
    public void loadFileList(int cnt, int param) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("token", Config.DVR_SESSION);
        hashMap.put("param", String.valueOf(param));
        hashMap.put("msg_id", cnt);
        ParamsEntity paramsEntity = new ParamsEntity();
        paramsEntity.setCmdIdx(cnt);
        paramsEntity.setEntity(hashMap);
        EventBusBean eventBusBean = new EventBusBean(paramsEntity, "TAG_SEND_CMD_DVR");
        SocketManager.onSpeechEvent(eventBusBean);
    }

    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isGone) {
        if (mSocketDvrFileListAdapter != null) {
            mSocketDvrFileListAdapter.setChooseStatus(isGone);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * 下载文件
     */
    private void downloadFile() {
        // Orientation stays locked while the queue runs, so a rotation does not recreate the
        // activity in the middle of it. It goes back to USER when the queue empties, a download
        // fails or is cancelled, or the last existing file is not overwritten.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head file is unselected before it is handled, so the grid shows it as taken out of
        // the selection.
        selectedFiles.get(0).mSelected = false;
        mSocketDvrFileListAdapter.notifyDataSetChanged();
        // Keeps only the last path segment as the local file name, e.g. "/DCIM/a.mp4" becomes
        // "a.mp4".
        String tmpName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File targetFile = new File(Common.getLocalDirs(), tmpName);
        Log.i("TAG", "target path:" + targetFile.getAbsolutePath());

        if (targetFile.exists()) {
            AlertDialog fileDialog = new AlertDialog.Builder(getActivity()).create();
            fileDialog.setTitle(tmpName);
            fileDialog.setMessage(getString(R.string.msg_file_exists));
            fileDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining skips the head file and goes on to the next one; for the last
                    // queued file, only the orientation is restored.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
            fileDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Overwrite deletes the local copy first. DownloadTask then removes the head
                    // from the queue.
                    targetFile.delete();
                    DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
                    dialog.dismiss();
                }
            });

            fileDialog.show();

        } else {
            DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
        }

    }

    private void DownloadTask(String fileName, String targetPath) {
        // The head is removed before the transfer starts, so an empty queue in onSuccess means the
        // last file has just finished.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // The URL uses currentFilePath from the latest list reply, not the path stored on the
        // node.
        String requestUrl = "http://" + CameraCommand.getCameraIp() + currentFilePath + fileName;
        int tmpPos = fileName.lastIndexOf("/") + 1;

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName.substring(tmpPos));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        // The Call is kept so the dialog's cancel callback can stop the transfer that is running.
        call = HttpUtils.download(requestUrl, targetPath, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);
                // Listener callbacks are moved to the UI thread and dropped if the fragment is no
                // longer attached.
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
                            // Moves on to the next queued file; with an empty queue, downloadFile
                            // only unlocks orientation and returns.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long finishedSize, long totalSize) {
                int percent = 0;
                String unit = "Bytes";
                // Both sizes are scaled with integer division before the percentage is taken. A
                // 5,242,880-byte total becomes 5120 KB and then 5 MB; 2,621,440 bytes done becomes
                // 2560 and then 2. That gives "2/5MB" and 40%, although half the file has arrived.
                if (totalSize > 1024) {
                    totalSize /= 1024;
                    finishedSize /= 1024;
                    unit = "KB";
                }

                if (totalSize > 1024) {
                    totalSize /= 1024;
                    finishedSize /= 1024;
                    unit = "MB";
                }

                // A total of zero (unknown or empty) leaves the percentage at 0 instead of
                // dividing by zero.
                if (totalSize != 0) {
                    percent = (int) ((finishedSize * 100) / totalSize);
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, finishedSize + "/" + totalSize + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure shows an error and stops the queue: downloadFile is not
                            // called again, so the remaining selected files are not fetched.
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
                // Cancel aborts the transfer that is running; the files still in the queue are not
                // started.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }

}
