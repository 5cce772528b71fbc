/*
 * Shows the video files stored on a camera that is reached over HTTP, grouped by date, and lets
 * the user refresh, page, select, play and download them. initDate builds a FileBrowser for the
 * camera's CGI URL and starts GetFileListTask. The task fetches one page from the mfrom offset,
 * filters the nodes and passes them to addFileItem, which files them into fileMap by date and
 * pushes the map to the adapter. Selection state lives on the FileNode objects in fileMap.
 * downFile turns the selected nodes into the selectedFiles queue, which downloadFile and
 * DownloadTask empty one file at a time while the screen orientation is locked.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.NewVideoFileListAdapter;
import com.milato.hihz.adapter.NewVideoListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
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

public class NewCloudMovieFragment extends Fragment {
    private View view = null;
    private RecyclerView movieRv = null;
    /**
     * Read again from CameraCommand on each load and each tap; download URLs use whatever value
     * was stored last.
     */
    private String mIp = null;
    private FileBrowser mFileBrowser = null;
    /**
     * Appended to the camera IP to form the URL passed to FileBrowser.
     */
    private String mPath = "/cgi-bin/Config.cgi";
    private int camId = 0;
    private int resType = -1;
    /**
     * Paging offset for retrieveFileList: 0 asks for the first page, and after each fetch it holds
     * the offset that the call returned, so load-more continues from there.
     */
    private int mfrom;
    /**
     * Format filter passed to retrieveFileList and checked again in onPostExecute; initDate resets
     * it to all.
     */
    private FileNode.Format fileType = FileNode.Format.all;
    private String mDirectory = "DCIM";
    /**
     * Date keys in the order they were first seen; cleared together with fileMap whenever a first
     * page arrives.
     */
    private ArrayList<String> dateList = null;
    /**
     * Maps the date part of each node's mTime to its files; LinkedHashMap keeps groups in the
     * order they were first added, which the adapter receives as is.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Scratch reference reused by addFileItem for the group currently being filled.
     */
    private ArrayList<FileNode> list = null;
    /**
     * Download queue: index 0 is the file currently offered or being downloaded, and entries are
     * removed as each one starts.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * The download in progress, kept so the progress dialog's cancel can abort it.
     */
    private Call call = null;
    /**
     * Set by clearVideo to true when no node was selected at the time of the scan.
     */
    private boolean isALLShowChoose;
    /**
     * Stays true until onActivityCreated runs; until then setUserVisibleHint ignores visibility
     * changes because the views and EventBus registration are not ready.
     */
    public boolean canExcute = true;
    /**
     * Cleared by the first visible load or by the HZ000114 event, so the initial fetch happens at
     * most once.
     */
    public boolean isFirstExcute = true;
    private LinearLayout noDate = null;
    /**
     * Nonzero makes the next page that arrives clear the adapter if it is empty, then drops back
     * to 0.
     */
    private int formatDate = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_movie, container, false);
        initView();
        return view;
    }


    /**
     * Registers for EventBus here and unregisters in onDestroy. The first call clears canExcute
     * and replays the current visibility hint, so a fragment that became visible before its
     * activity existed still loads.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        if (canExcute) {
            canExcute = false;
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    /**
     * Does nothing until canExcute is false. The first time the fragment is visible it loads page
     * 0; every other call, whether hidden or visible again, turns playback mode off.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!canExcute) {
            if (isVisibleToUser && isFirstExcute) {
                isFirstExcute = false;
                initDate(0);
            } else {
                DVRHelper.setPlaybackMode(false);
            }
            getUserVisibleHint();
        }
    }

    public void initView() {
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = view.findViewById(R.id.noDate);
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        // Load-more reuses the current mfrom, while refresh resets it to 0 so onPostExecute clears
        // the list before adding the new page.
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // If mFileBrowser was never built, the task's background call fails and returns
                // null, so only the refresh indicators are stopped.
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mfrom = 0;
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
        });
        dateList = new ArrayList<String>();
        fileMap = new LinkedHashMap<String, ArrayList<FileNode>>();
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        mNewVideoListAdapter.setListener(new NewVideoFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode node) {
                // A null or empty IP makes the tap do nothing; otherwise mName is appended
                // straight after the IP, so it is used as a path starting with "/".
                mIp = CameraCommand.getCameraIp();
                try {
                    if (mIp != null && !mIp.isEmpty()) {
                        Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                        intent.putExtra("url", "http://" + mIp + node.mName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // Gives single selection: the prior state is saved, clearVideo deselects
                // everything, then the node is toggled. With A selected, tapping B clears A and
                // selects B; tapping A again leaves nothing selected.
                boolean wasSelected = fileNode.mSelected;
                clearVideo();
                fileNode.mSelected = !wasSelected;
                // Copies the new state to every node with the same name in any date group, so
                // duplicates across groups stay consistent.
                for (int i = 0; i < fileMap.size(); i++) {
                    Object[] keys = fileMap.keySet().toArray();
                    List<FileNode> fileNodes = fileMap.get(keys[i].toString());
                    for (int j = 0; j < fileNodes.size(); j++) {
                        if (fileNodes.get(j).mName.equals(fileNode.mName)) {
                            fileNodes.get(j).setmSelected(fileNode.mSelected);
                        }
                    }
                }
            }
        });
        movieRv.setLayoutManager(new LinearLayoutManager(getContext()));
        movieRv.setAdapter(mNewVideoListAdapter);
    }

    /*
        清除所有已选中的文件
     */
    public void clearVideo() {
        // The first pass finds whether any node is selected; the second clears all of them only in
        // that case, and the adapter is always refreshed.
        isALLShowChoose = true;
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] keys = fileMap.keySet().toArray();
            List<FileNode> fileNodes = fileMap.get(keys[i].toString());
            for (int j = 0; j < fileNodes.size(); j++) {
                if (fileNodes.get(j).mSelected) {
                    isALLShowChoose = false;
                }
            }
        }
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] keys = fileMap.keySet().toArray();
            List<FileNode> fileNodes = fileMap.get(keys[i].toString());
            for (int j = 0; j < fileNodes.size(); j++) {
                if (!isALLShowChoose) {
                    fileNodes.get(j).setmSelected(false);
                }
            }
        }
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resets the directory, format and offset and rebuilds the FileBrowser for the current IP. If
     * no IP is known, nothing is fetched and the list keeps what it had.
     */
    public void initDate(int formatDate) {
        this.formatDate = formatDate;
        fileType = FileNode.Format.all;
        mDirectory = "DCIM";
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        try {
            if (mIp != null && !mIp.isEmpty()) {
                mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        /**
         * Copy of mfrom taken on the UI thread before doInBackground overwrites mfrom, so
         * onPostExecute knows whether this was a first-page load.
         */
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... fileBrowsers) {
            try {
                // retrieveFileList returns the next offset; any exception turns the result into
                // null, which onPostExecute treats as a failed fetch.
                mfrom = fileBrowsers[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
                return fileBrowsers[0];
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(FileBrowser fileBrowser) {
            // A first-page result empties the list before the null check, so a failed refresh
            // leaves the list empty.
            if (crtFrom == 0) {
                dateList.clear();
                fileMap.clear();
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
            }
            if (fileBrowser != null) {
                mFileBrowser = fileBrowser;
            }
            // Both indicators are stopped on every outcome, before the early return on failure.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            if (fileBrowser == null) {
                return;
            }
            List<FileNode> fileNodeList = fileBrowser.getFileList();
            // One-shot: the flag is reset here whether or not the page is empty.
            if (formatDate != 0) {
                formatDate = 0;
                if (fileNodeList.size() == 0) {
                    mNewVideoListAdapter.clear();
                }
            }
            // Zero-size files are skipped. With format all, only mov, mp4, bad and ts nodes are
            // kept; with jpeg or jpg every node passes. initDate always sets all, so the default
            // is videos only.
            for (FileNode fileNode : fileNodeList) {
                if (fileNode.mSize > 0) {
                    if ((fileType == FileNode.Format.all && (fileNode.mFormat == FileNode.Format.mov
                            || fileNode.mFormat == FileNode.Format.mp4
                            || fileNode.mFormat == FileNode.Format.bad
                            || fileNode.mFormat == FileNode.Format.ts)) ||
                            fileType == FileNode.Format.jpeg ||
                            fileType == FileNode.Format.jpg) {
                        addFileItem(fileNode);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Rebuilds the queue from every group in map order, starts the download chain, then redraws to
     * show the cleared selection marks.
     */
    public void downFile() {
        if (selectedFiles == null)
            selectedFiles = new ArrayList<>();
        else
            selectedFiles.clear();
        for (ArrayList<FileNode> fileNodeArrayList : fileMap.values()) {
            for (FileNode fileNode : fileNodeArrayList) {
                if (fileNode.mSelected) {
                    selectedFiles.add(fileNode);
                }
            }
        }
        downloadFile();
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the text of mTime before its first space as the group key. A name that is already in
     * that group, ignoring case, is dropped; the same name under another date is kept.
     */
    private void addFileItem(FileNode fileNode) {
        if (fileNode != null) {
            String timeStamp = fileNode.mTime.split(" ")[0];
            list = fileMap.get(timeStamp);
            if (list != null) {
                boolean alreadyAdded = false;
                for (FileNode node : list) {
                    if (node.mName.equalsIgnoreCase(fileNode.mName)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    list.add(fileNode);
                }
            } else {
                list = new ArrayList<FileNode>();
                dateList.add(timeStamp);
                list.add(fileNode);
                fileMap.put(timeStamp, list);
            }
            // Runs for every added file, so the adapter is reset and the total count is posted on
            // tag HZ000111 once per file rather than once per page.
            if (fileMap != null) {
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(getFileCount(), "HZ000111");
            }
        }
    }

    /**
     * Sums the sizes of all groups; an exception during iteration returns the partial sum.
     */
    public int getFileCount() {
        int fileCount = 0;
        try {
            if (fileMap != null) {
                Iterator<ArrayList<FileNode>> mapIterator = fileMap.values().iterator();
                while (mapIterator.hasNext()) {
                    List<FileNode> fileNodeList = mapIterator.next();
                    if (fileNodeList != null) {
                        fileCount += fileNodeList.size();
                    }
                }
            }
        } catch (Exception e) {

        }
        return fileCount;
    }

    /**
     * Event on tag HZ000113 switches the adapter's choose mode and redraws it.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isGone) {
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(isGone);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Event on tag HZ000114 only marks the first load as done, so a later visibility change no
     * longer starts the initial fetch.
     */
    @Subscriber(tag = "HZ000114")
    private void getJSON(String data) {
        if (isFirstExcute) {
            isFirstExcute = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 下载
     */
    private void downloadFile() {
        // Handles only the head of the queue and is called again after each success or skip. An
        // empty queue restores free rotation and ends the chain.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head's selection mark is cleared before any prompt, so its checkbox drops even if
        // the user skips it.
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();
        // The local name is the text after the last "/" of the camera path, placed in
        // Common.getLocalDirs().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File file = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(fileName);
            alertDialog.setMessage(getString(R.string.msg_file_exists));
            // No skips the existing file and moves on to the next one; on the last file it only
            // restores rotation.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialogInterface.dismiss();
                }
            });
            // Yes deletes the local copy and downloads it again under the same name.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    file.delete();
                    DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }

    }

    private void DownloadTask(String dwSrcName, String dwDstName) {
        // The head is removed before the transfer starts, so downloadFile in onSuccess handles the
        // next file and an empty queue there means this was the last one.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String url = "http://" + mIp + dwSrcName;
        int start = dwSrcName.lastIndexOf("/") + 1;
        String fn = dwSrcName.substring(start);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fn);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        // The download callbacks do their UI work through runOnUiThread, and only while the
        // fragment still has an activity.
        call = HttpUtils.download(url, dwDstName, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // After the last file, rotation is restored and a finish toast is
                            // shown; downloadFile is still called and returns at once on the empty
                            // queue.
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
                // Scales both values by 1024 up to twice and computes the percentage from the
                // scaled numbers. Example: total 5,242,880 and current 3,145,728 bytes give 5120
                // and 3072 KB, then 5 and 3 MB, so the dialog shows 60 and "3/5MB".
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

                int progress = 0;
                if (total != 0) {
                    progress = (int) (100 * current / total);
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(progress, current + "/" + total + unit);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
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
        // Cancel aborts the stored call and restores rotation without moving on to the next queued
        // file.
        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        // The dialog is shown only after the download and cancel callbacks are attached.
        progressDialog.show();
    }

}
