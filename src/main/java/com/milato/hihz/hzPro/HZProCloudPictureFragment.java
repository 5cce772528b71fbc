/*
 * Lists the photos stored in a camera's PHOTO directory over HTTP, grouped by date in a two-column
 * grid, and downloads the selected ones into local storage. initDate builds a FileBrowser for the
 * camera IP and runs GetFileListTask on a shared pool. onPostExecute passes each non-empty node to
 * addFileItem, which groups it into fileMap, hands the map to the adapter and posts the total
 * count on the event bus. Selection keeps at most one picked name. downFile queues the picked
 * nodes in selectedFiles, and downloadFile and DownloadTask consume that queue from its head, one
 * transfer at a time, chained through the success callback.
 */
package com.milato.hihz.hzPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.adapter.NewVideoListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DisplayPictureActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class HZProCloudPictureFragment extends Fragment {

    private View view = null;
    private RecyclerView movieRv = null;

    private String mIp = null;
    private FileBrowser mFileBrowser = null;
    /**
     * Appended to the camera IP to form the URL that FileBrowser queries.
     */
    private String mPath = "/cgi-bin/Config.cgi"; //request path
    private int camId = 0;
    /**
     * Offset of the next list request. initDate resets it to 0, and each GetFileListTask replaces
     * it with the value retrieveFileList returns, so load-more continues where the previous page
     * stopped.
     */
    private int mfrom;
    private int resType = -1;
    private FileNode.Format fileType = FileNode.Format.all;
    private String mDirectory = "PHOTO";
    /**
     * Holds each date key once, in the order it was first seen.
     */
    private ArrayList<String> dateList = null;
    /**
     * Maps a date key (the text before the first space of mTime) to the nodes on that date.
     * LinkedHashMap keeps the groups in insertion order for the adapter.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    private boolean isALLShowChoose;//没有任何选中项时为true
    private SmartRefreshLayout srlCommunityList = null;
    private ArrayList<FileNode> list = null;
    private String fileNameDown = null;
    /**
     * Download queue; index 0 is always the file currently being handled.
     */
    private List<FileNode> selectedFiles = null;
    public boolean canExcute = true;//只在第一次onActivityCreated之前为true
    public boolean isFirstExcute = true;//是否第一次让用户可见
    private int downFileCount = 0;

    /**
     * Handle of the running download, kept so the progress dialog's cancel button can stop it.
     */
    private Call call = null;

    private LinearLayout noDate=null;

    /**
     * Value passed to initDate; 0 or 1 marks the next list result as the first after a reload, and
     * it becomes 2 once that result is handled.
     */
    private int formatDate = 0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView reads from view, so the layout must be inflated first.
        view = inflater.inflate(R.layout.fragment_new_picture_movie, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with unregister in onDestroy; this is what lets isGone receive "HZ000113" events.
        EventBus.getDefault().register(this);
        // Earlier setUserVisibleHint calls return at once while canExcute is true, so the hint is
        // replayed once here, after the views exist.
        if (canExcute) {//只在初始化的时候执行一次
            canExcute = false;
            setUserVisibleHint(getUserVisibleHint());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Ignores visibility changes that arrive before onActivityCreated.
        if (canExcute) {
            return;
        }
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
        getUserVisibleHint();
    }

    public void initView() {
        dateList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();

        movieRv = view.findViewById(R.id.movie_rv);
        noDate=view.findViewById(R.id.noDate);
        srlCommunityList = (SmartRefreshLayout) view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));

        // Load-more reuses the current browser and offset, so it fetches the next page; refresh
        // restarts from offset 0 through initDate(0). If no browser exists yet, the task's call
        // throws, it returns null and onPostExecute only stops the spinners.
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                initDate(0);
            }
        });
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        mNewVideoListAdapter.setListener(new NewVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode node) {
                // Node names are appended directly to the host, so mName is used as an absolute
                // server path.
                String url = "http://" + CameraCommand.getCameraIp() + node.mName;
                startActivity(DisplayPictureActivity.initIntent(getContext(), url));
            }

            @Override
            public void onSelectItem(FileNode node) {
                // The old state is read before clearVideo, because clearVideo resets it. Tapping a
                // selected node leaves everything deselected; tapping another node deselects the
                // old one and selects this one.
                boolean wasSelected = node.mSelected;
                clearVideo();
                node.mSelected = !wasSelected;
                // Every node in the map with the same name gets the new state, not only the tapped
                // object.
                for (int i = 0; i < fileMap.size(); i++) {
                    Object[] dates = fileMap.keySet().toArray();
                    List<FileNode> fileNodes = fileMap.get(dates[i].toString());
                    for (int j = 0; j < fileNodes.size(); j++) {
                        if (fileNodes.get(j).mName.equals(node.mName)) {
                            fileNodes.get(j).setmSelected(node.mSelected);
                        }
                    }
                }
                fileNameDown = node.mName;
            }
        });

        // Two columns, where items of view type 0 span the full row and all others take one
        // column.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                int type = mNewVideoListAdapter.getItemViewType(i);
                return type == 0 ? 2 : 1;
            }
        });
        movieRv.setLayoutManager(manager);
        movieRv.setAdapter(mNewVideoListAdapter);

    }

    /**
     * Each call replaces mFileBrowser and restarts at offset 0, so the first page of its result
     * replaces the grouped lists.
     */
    public void initDate(int showFileType) {
        this.formatDate = showFileType;
        fileType = FileNode.Format.all;
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        // With no camera IP there is no request, and the refresh spinner is stopped here.
        if (mIp != null && !mIp.isEmpty()) {
            try {
                mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);   //new browser
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                srlCommunityList.finishRefresh();
            }
        } else {
            srlCommunityList.finishRefresh();
        }
    }

    /**
     * Two passes: the first finds whether any node is selected, and the second clears every node
     * only in that case. With nothing selected no node changes, but the adapter is still
     * refreshed.
     */
    public void clearVideo() {
        isALLShowChoose = true;
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] dates = fileMap.keySet().toArray();
            List<FileNode> fileNodes = fileMap.get(dates[i].toString());
            for (int j = 0; j < fileNodes.size(); j++) {
                if (fileNodes.get(j).mSelected == true) {
                    isALLShowChoose = false;
                }
            }

        }
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] dates = fileMap.keySet().toArray();
            List<FileNode> fileNodes = fileMap.get(dates[i].toString());
            for (int j = 0; j < fileNodes.size(); j++) {
                if (!isALLShowChoose) {
                    fileNodes.get(j).setmSelected(false);
                }
            }
        }
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the queue from all selected nodes, in date-group order, before starting. An empty
     * queue makes downloadFile return at once.
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        for (ArrayList<FileNode> fileLists : fileMap.values()) {
            for (FileNode fileNode : fileLists) {
                if (fileNode.mSelected) {
                    selectedFiles.add(fileNode);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    private void addFileItem(FileNode item) {
        if (item == null) {
            return;
        }
        // For mTime "A B" the group key is "A".
        String date = item.mTime.split(" ")[0];
        ArrayList<FileNode> fileList = fileMap.get(date);
        list = fileList;
        // A name already in the same date group, compared case-insensitively, is skipped. The same
        // name under a different date is added again.
        if (fileList != null) {
            boolean res = false;
            for (FileNode fileNode : list) {
                if (fileNode.mName.equalsIgnoreCase(item.mName)) {
                    res = true;
                    break;
                }
            }
            if (!res) {
                list.add(item);
            }
        } else {
            list = new ArrayList<>();
            dateList.add(date);
            list.add(item);
            fileMap.put(date, list);
        }
        // Runs once per added node, so a page of n files refreshes the adapter and posts the count
        // n times.
        if (fileMap != null) {
            mNewVideoListAdapter.setDate(fileMap);
            mNewVideoListAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(getFileCount(), "HZ000111");
        }
    }

    /**
     * Sums the sizes of all date groups, skipping null lists. Any exception returns 0.
     */
    public int getFileCount() {
        int fileCount = 0;
        try {
            if (fileMap != null) {
                int count = 0;
                for (ArrayList<FileNode> fileLists : fileMap.values()) {
                    if (fileLists != null) {
                        count = count + fileLists.size();
                    }
                }
                fileCount = count;
            }
        } catch (Exception e) {
        }
        return fileCount;
    }

    /**
     * Receives the choose-mode flag from the event bus and hands it to the adapter.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean chooseStatus) {
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(chooseStatus);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        /**
         * Snapshot of mfrom taken on the UI thread before doInBackground overwrites it, so
         * onPostExecute can tell a first page from a load-more page.
         */
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            try {
                // The returned value becomes the offset for the next request. Any exception makes
                // the task return null, which leaves the current lists untouched.
                int n = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
                mfrom = n;
            } catch (Exception ex) {
                return null;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser res) {
            if (dateList != null && fileMap != null) {
                resType = 1;
                srlCommunityList.finishRefresh();
                srlCommunityList.finishLoadMore();
                // Only a successful request that started at offset 0 wipes the grouped lists;
                // load-more pages are appended to what is already shown.
                if (crtFrom == 0 && res != null) {
                    dateList.clear();
                    fileMap.clear();
                }
                if (res != null) {
                    mFileBrowser = res;
                    if (res.getFileList() != null) {
                        List<FileNode> fileNodeList = res.getFileList();
                        // addFileItem is the only path that hands fileMap to the adapter, so after
                        // a reload that returns no files the adapter has to be cleared here, or it
                        // would keep showing the old items.
                        if (formatDate == 0 || formatDate == 1) {
                            formatDate = 2;
                            if (fileNodeList.size() == 0) {//记录仪中没有图片时清空adapter
                                mNewVideoListAdapter.clear();
                            }
                        }
                        for (FileNode fileNode : fileNodeList) {
                            // Entries with size 0 are not shown.
                            if (fileNode.mSize > 0) {
                                addFileItem(fileNode);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void downloadFile() {
        // Orientation stays locked while the queue is processed and is unlocked when the queue
        // ends, on failure or on cancel.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();
        // The local file takes the part of the remote path after the last "/", inside
        // Common.getLocalDirs().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File target_file = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + target_file.getAbsolutePath());
        // An existing local file asks the user first. Yes deletes it and downloads again; No skips
        // to the next queued file.
        if (target_file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // DownloadTask normally removes the head, but it is not called on this path,
                    // so the head is removed here before moving on.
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
                public void onClick(DialogInterface dialog, int which) {
                    target_file.delete();
                    DownloadTask(selectedFiles.get(0).mName, target_file.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, target_file.getAbsolutePath());
        }
    }

    private void DownloadTask(String remotePath, String locPath) {
        // Removing the head first means an empty queue in onSuccess marks the last file.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }

        String uriAPI = "http://" + mIp + remotePath;
        int nameStart = remotePath.lastIndexOf("/") + 1;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(remotePath.substring(nameStart));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });

        // HttpUtils.download returns the Call, which is stored so the dialog can cancel it. The
        // success and failure callbacks post their UI work through runOnUiThread.
        call = HttpUtils.download(uriAPI, locPath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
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
                            // Runs after every success to start the next queued file. With an
                            // empty queue it only unlocks orientation.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long bytesRead, long contentLength) {

                String unit = "Bytes";

                // Scales both values by the same step so they share one unit. For example,
                // 2,621,440 of 5,242,880 bytes becomes 2560/5120 KB, then 2/5 MB.
                if (contentLength > 1024) {
                    contentLength = contentLength / 1024;
                    bytesRead = bytesRead / 1024;
                    unit = "KB";
                }

                if (contentLength > 1024) {
                    contentLength = contentLength / 1024;
                    bytesRead = bytesRead / 1024;
                    unit = "MB";
                }
                // The percentage uses the scaled values with integer division, so the 2/5 MB
                // example shows 40. A zero length gives 0.
                int idx = contentLength != 0 ? (int) (100 * bytesRead / contentLength) : 0;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(idx, bytesRead + "/" + contentLength + unit);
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
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });

        progressDialog.show();
    }

}
