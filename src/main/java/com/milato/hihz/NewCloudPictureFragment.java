/*
 * Shows the photo list of a connected camera, grouped by the date part of each file time, and
 * downloads the chosen photos to local storage. initDate builds a FileBrowser for the camera's
 * Config.cgi address and starts GetFileListTask, which fetches a page of entries off the UI thread
 * and feeds each non-empty one to addFileItem. Pull-to-refresh restarts from offset 0, and
 * load-more continues from the offset the previous fetch left in mfrom. fileMap is the shared
 * state read by the adapter, the selection handlers, downFile and getFileCount. downFile fills
 * selectedFiles, and downloadFile and DownloadTask then consume that queue one file at a time,
 * each successful download calling downloadFile again until the queue is empty.
 */
package com.milato.hihz;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.NewVideoFileListAdapter;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewCloudPictureFragment extends Fragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    private FileBrowser mFileBrowser = null;
    private String mPath = "/cgi-bin/Config.cgi";
    /**
     * Paging offset passed to retrieveFileList; 0 means start over, and each finished fetch
     * replaces it with the offset the browser returns.
     */
    private int mfrom;
    private int camId = 0;
    private int resType = -1;
    private FileNode.Format fileType = FileNode.Format.all;
    private String mDirectory = "Photo";
    private ArrayList<String> dateList = null;
    /**
     * Maps a date key to the photos of that date, in insertion order so groups appear in the order
     * they were first seen; the adapter is given this same map.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    private SmartRefreshLayout srlCommunityList = null;
    private ArrayList<FileNode> list = null;
    private String fileNameDown = null;
    /**
     * Download queue filled by downFile; its head is the file being handled, and it is removed
     * when its transfer starts.
     */
    private List<FileNode> selectedFiles = null;
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    /**
     * Current download request, kept so the progress dialog's cancel can abort it.
     */
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * Nonzero when initDate was called with a format flag; the next fetch result resets it to 0
     * and empties the adapter if the camera returned no files.
     */
    private int formatDate = 0;
    private boolean isALLShowChoose;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_picture_movie, container, false);
        initView();
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the HZ000113 subscriber only receives
        // events between those two calls.
        EventBus.getDefault().register(this);
        if (canExcute) {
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
        if (canExcute) {
            return;
        }
        if (isVisibleToUser) {
            if (isFirstExcute) {
                isFirstExcute = false;
            }
        }
        getUserVisibleHint();
    }

    public void initView() {
        movieRv = (RecyclerView) view.findViewById(R.id.movie_rv);
        noDate = (LinearLayout) view.findViewById(R.id.noDate);
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        // Both actions start the same task; refresh differs only in resetting mfrom to 0 first,
        // which makes onPostExecute clear the old groups before adding the new page.
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mfrom = 0;
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
        });
        dateList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        mNewVideoListAdapter.setListener(new NewVideoFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode entry) {
                // The node name is used as a path on the camera, so it is appended straight after
                // the IP.
                String address = "http://" + CameraCommand.getCameraIp() + entry.mName;
                startActivity(DisplayPictureActivity.initIntent(getContext(), address));
            }

            @Override
            public void onSelectItem(FileNode entry) {
                // Saved before clearVideo because clearVideo may reset this same node's flag to
                // false, which would lose which way to toggle.
                boolean wasSelected = entry.mSelected;
                // Clears every selection if any exists, so at most one photo ends up selected:
                // tapping a selected photo leaves none, tapping another selects only it.
                clearVideo();
                if (wasSelected) {
                    entry.mSelected = false;
                } else {
                    entry.mSelected = true;
                }
                // Copies the new flag to every node in every group whose name matches, since a
                // file with the same name may be held as a separate object in more than one group.
                for (int i = 0; i < fileMap.size(); i++) {//日期分组数
                    Object[] keys = fileMap.keySet().toArray(); //所有日期数
                    List<FileNode> lists = fileMap.get(keys[i].toString());//当前日期时间
                    for (int j = 0; j < lists.size(); j++) {//当前日期时间的图片数
                        if (lists.get(j).mName.equals(entry.mName)) {
                            lists.get(j).setmSelected(entry.mSelected);
                        }
                    }
                }
                fileNameDown = entry.mName;
            }
        });
        movieRv.setLayoutManager(new LinearLayoutManager(getContext()));
        movieRv.setAdapter(mNewVideoListAdapter);
    }

    /**
     * Starts a fresh listing of the Photo directory with all formats; nothing is fetched when the
     * camera IP is null or empty, and a malformed URL is only logged.
     */
    public void initDate(int formatDate) {
        this.formatDate = formatDate;
        fileType = FileNode.Format.all;
        mDirectory = "Photo";
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        if (mIp != null && !mIp.isEmpty()) {
            try {
                mFileBrowser = new FileBrowser(
                        new URL("http://" + mIp + mPath), 10);
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches one page of file entries; the FileBrowser passed in is both the source and the
     * result, and null is returned in its place when retrieval throws.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            // Captures the offset on the UI thread before the background call overwrites mfrom, so
            // onPostExecute can tell a first page (0) from a continuation.
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            try {
                // retrieveFileList returns the offset to use for the next page; this write to
                // mfrom happens off the UI thread.
                mfrom = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
                return params[0];
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(FileBrowser result) {
            resType = 1;
            // Both indicators are stopped before the null check so a failed fetch does not leave
            // the refresh or load-more spinner running.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            if (result == null) {
                return;
            }
            // A first page replaces everything: after pull-to-refresh, for example, crtFrom is 0,
            // so earlier groups are dropped and the list is redrawn empty before the new entries
            // arrive.
            if (crtFrom == 0) {
                dateList.clear();
                fileMap.clear();
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
            }
            mFileBrowser = result;

            List<FileNode> datas = result.getFileList();
            if (formatDate != 0) {
                formatDate = 0;
                if (datas.size() == 0) {
                    mNewVideoListAdapter.clear();
                }
            }
            // Entries of size 0 are skipped; each other entry is merged in on its own, which
            // redraws the list and posts the count once per entry.
            for (FileNode list : datas) {
                if (list.mSize > 0) {
                    addFileItem(list);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sets isALLShowChoose to true only when no node in any group is selected; otherwise it clears
     * every node's selection, then redraws either way.
     */
    public void clearVideo() {
        isALLShowChoose = true;
        for (int i = 0; i < fileMap.size(); i++) {//日期分组数
            Object[] keys = fileMap.keySet().toArray(); //所有日期数
            List<FileNode> lists = fileMap.get(keys[i].toString());//当前日期时间
            for (int j = 0; j < lists.size(); j++) {//当前日期时间的图片数
                if (lists.get(j).mSelected) {
                    isALLShowChoose = false;
                }
            }
        }
        for (int i = 0; i < fileMap.size(); i++) {//日期分组数
            Object[] keys = fileMap.keySet().toArray(); //所有日期数
            List<FileNode> lists = fileMap.get(keys[i].toString());//当前日期时间
            for (int j = 0; j < lists.size(); j++) {//当前日期时间的图片数
                if (!isALLShowChoose) {
                    lists.get(j).setmSelected(false);
                }
            }
        }
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Collects every selected node from all groups, in group order, into the reused queue, records
     * its size, and starts the sequential download; an empty queue makes downloadFile return at
     * once.
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        Collection<ArrayList<FileNode>> collection = fileMap.values();
        for (List<FileNode> list : collection) {
            for (FileNode node : list) {
                if (node.mSelected) {
                    selectedFiles.add(node);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Groups by the text before the first space of mTime. A name already present in that group,
     * compared ignoring case, is dropped; a new key starts a group and is also appended to
     * dateList. After each call the adapter gets the whole map and the total count is posted on
     * tag HZ000111.
     */
    private void addFileItem(FileNode fileNode) {
        if (fileNode != null) {
            String[] split = fileNode.mTime.split(" ");
            String month = split[0];
            list = fileMap.get(month);
            if (list != null) {
                boolean repeat = false;
                for (FileNode node : list) {
                    if (node.mName.equalsIgnoreCase(fileNode.mName)) {
                        repeat = true;
                        break;
                    }
                }
                if (!repeat) {
                    list.add(fileNode);
                }
            } else {
                list = new ArrayList<>();
                dateList.add(month);
                list.add(fileNode);
                fileMap.put(month, list);
            }
            if (fileMap != null) {
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(getFileCount(), "HZ000111");
            }
        }
    }

    /**
     * Total of all group sizes; returns 0 when the map is null or iteration throws.
     */
    public int getFileCount() {
        try {
            int i = 0;
            if (fileMap != null) {
                for (ArrayList<FileNode> arrayList : fileMap.values()) {
                    if (arrayList != null) {
                        i += arrayList.size();
                    }
                }
                return i;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Receives the choose-mode flag from other components and passes it to the adapter so
     * selection controls are shown or hidden.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isShow) {
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(isShow);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Handles the head of selectedFiles. Orientation stays locked while the queue is worked
     * through and is set back to USER when the queue is found empty, when the last file is
     * skipped, on cancel, and on failure.
     */
    private void downloadFile() {
        //lock the screen orientation while downloading
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The flag is cleared before the transfer so the list shows the file unselected while it
        // downloads.
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();

        // The local name is the part after the last slash, so two camera paths with the same file
        // name map to the same target.
        final String filePath = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File target = new File(Common.getLocalDirs(), filePath);
        Log.i("TAG","target path:" + target.getAbsolutePath());
        // An existing local file triggers a prompt: No skips this file and moves on if more
        // remain, Yes deletes the local copy and downloads again.
        if (target.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(filePath);
            dialog.setMessage(getString(R.string.msg_file_exists));

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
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

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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


    /**
     * Removes the head of the queue before downloading it, so selectedFiles.size() afterwards
     * counts only files still waiting; that count drives the finish message and the next
     * downloadFile call.
     */
    private void DownloadTask(final String originPath, final String absolutePath) {
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        // originPath is the camera-side name as returned in the listing, appended directly after
        // the IP.
        String url = "http://" + mIp + originPath;
        int nPos = originPath.lastIndexOf("/") + 1;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(originPath.substring(nPos));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });
        // onSuccess and onFailed post their work to the UI thread and do nothing if the fragment
        // is no longer attached to an activity.
        call = HttpUtils.download(url, absolutePath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // An empty queue here means this was the last file, so orientation is
                            // released and the finish toast is shown; downloadFile is still called
                            // and returns at once.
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
            public void onProgress(long currentSize, long totalSize) {
                // Scales both sizes by the same unit, then takes the percent from the scaled
                // values. Example: total 3,145,728 and current 1,048,576 bytes become 3072 and
                // 1024 KB, then 3 and 1 MB, giving 33 and the label 1/3MB.
                String danwei;
                long kB = 1024;
                if (totalSize > kB) {
                    danwei = "KB";
                    totalSize /= kB;
                    currentSize /= kB;
                } else {
                    danwei = "Bytes";
                }
                if (totalSize > kB) {
                    danwei = "MB";
                    totalSize /= kB;
                    currentSize /= kB;
                }
                // A total of 0 gives 0 instead of dividing by zero.
                int current = totalSize == 0 ? 0 : (int) (currentSize * 100 / totalSize);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(current, currentSize + "/" + totalSize + danwei);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure ends the chain: orientation is released, the dialog is
                            // told of the error, and the remaining queue is not started.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (progressDialog.isShowing() && !getActivity().isDestroyed()) {
                                progressDialog.sendError();
                            }
                        }
                    });
                }
            }
        });
        // Cancel aborts the request and unlocks orientation; the remaining queue is left
        // unprocessed.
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
