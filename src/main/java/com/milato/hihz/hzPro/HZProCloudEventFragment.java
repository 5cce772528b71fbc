/*
 * Lists recorded video files fetched page by page from a camera's CGI endpoint over HTTP, groups
 * them by date and downloads the files the user selects one at a time. initDate builds a
 * FileBrowser and starts GetFileListTask. Its onPostExecute filters each returned node and hands
 * it to addFileItem, which groups nodes into fileMap, pushes the map to the grid adapter and posts
 * the total count on the EventBus. Selection works one file at a time through onSelectItem.
 * downFile fills the selectedFiles queue, and downloadFile and DownloadTask then loop: each
 * successful download calls downloadFile again until the queue is empty.
 */
package com.milato.hihz.hzPro;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.VideoFullActivity;
import com.milato.hihz.adapter.NewVideoListAdapter;
import com.milato.hihz.cgi.CameraCommand;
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

public class HZProCloudEventFragment extends Fragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    private boolean isALLShowChoose;
    private FileBrowser mFileBrowser = null;
    private String mPath = "/cgi-bin/Config.cgi";
    private int camId = 0;
    private int resType = 0;
    private FileNode.Format fileType = FileNode.Format.all;
    private String mDirectory = "SOS";
    /**
     * Paging cursor for retrieveFileList. initDate resets it to 0 and each fetched page replaces
     * it with the value the browser returns, so 0 means the next result replaces the list instead
     * of appending.
     */
    private int mfrom;
    private ArrayList<String> dateList = null;
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    private SmartRefreshLayout srlCommunityList = null;
    private ArrayList<FileNode> list = null;
    private String fileNameDown = null;
    private List<FileNode> selectedFiles = null; // 所有选中的下载文件
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    /**
     * The download currently in flight, kept so the progress dialog's cancel callback can abort
     * it.
     */
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * Set by initDate and read once by the first page's onPostExecute; values 0 and 1 mean that
     * page has not been handled yet, and it is then set to 2.
     */
    private int formatDate = 0;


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
        // Registration is paired with the unregister in onDestroy; without it the HZ000113
        // subscriber never receives choose-mode changes.
        EventBus.getDefault().register(this);
        // Runs only once. Until canExcute is false, setUserVisibleHint returns early, so
        // visibility hints that arrive before the activity exists are ignored.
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
        // Only clears the first-visit flag; nothing is loaded here.
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
    }

    public void initView() {
        dateList = new ArrayList<String>();
        fileMap = new LinkedHashMap<String, ArrayList<FileNode>>();
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = view.findViewById(R.id.noDate);
        srlCommunityList = (SmartRefreshLayout) view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            // Loading more fetches the next page from the current mfrom cursor. Without a browser,
            // which happens when no refresh has succeeded yet, the indicator is just stopped.
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (mFileBrowser == null) {
                    refreshLayout.finishLoadMore();
                    return;
                }
                GetFileListTask getFileListTask = new GetFileListTask();
                getFileListTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //清空列表和文件夹，进行刷新
                initDate(0);
            }
        });
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        mNewVideoListAdapter.setListener(new NewVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode mData) {
                // mName is appended directly after the IP, so it must start with "/" for the URL
                // to be valid.
                String filePath = "http://" + mIp + mData.mName;
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePath);
                Intent intent = new Intent(getActivity(), VideoFullActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode node) {
                // 点击一次 则将其余全设为false 再进行操作。应为可能会有多个对象
                boolean wasSelected = node.mSelected;
                // wasSelected is read first because clearVideo resets every node. If the tapped
                // node was selected, it ends up deselected. If it was not, every other node is
                // cleared and it becomes the only selection.
                clearVideo();
                node.mSelected = !wasSelected;
                //同步所有分组中同名文件的选中状态
                for (int i = 0; i < fileMap.size(); i++) {
                    // addFileItem removes duplicates only within one date group, so the same name
                    // can sit in two groups and each copy is given the new state.
                    Object[] mapName = fileMap.keySet().toArray();
                    List list = fileMap.get(mapName[i].toString());
                    for (int ii = 0; ii < list.size(); ii++) {
                        if (((FileNode) list.get(ii)).mName.equals(node.mName)) {

                            ((FileNode) list.get(ii)).setmSelected(node.mSelected);
                        }
                    }
                }

                // Records the name of the file most recently toggled.
                fileNameDown = node.mName;
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // Items of view type 0 take both columns of the row; every other item takes one column, so
        // those sit two per row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 通过adaper类型来判断哪个position占用几个位置
                return mNewVideoListAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        movieRv.setLayoutManager(gridLayoutManager);
        movieRv.setAdapter(mNewVideoListAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void clearVideo() {
        // 判断全选是否被选中 遍历list 如果有一个是true 则全选设为 false
        isALLShowChoose = true;
        // First pass: isALLShowChoose stays true only if no node in any group is selected.
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] mapName = fileMap.keySet().toArray();
            List list = fileMap.get(mapName[i].toString());
            for (int ii = 0; ii < list.size(); ii++) {
                if (((FileNode) list.get(ii)).mSelected) {
                    isALLShowChoose = false;
                }
            }
        }
        //有选中项时取消所有选中并刷新界面
        for (int i = 0; i < fileMap.size(); i++) {
            Object[] mapName = fileMap.keySet().toArray();
            List list = fileMap.get(mapName[i].toString());
            for (int ii = 0; ii < list.size(); ii++) {
                if (!isALLShowChoose) {
                    ((FileNode) list.get(ii)).setmSelected(false);
                }
            }
        }
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * description:查询所有文件
     **/
    public void initDate(int formatDate) {
        this.formatDate = formatDate;
        fileType = FileNode.Format.all;
        //获取摄像头ip地址
        mIp = CameraCommand.getCameraIp();
        // Resetting the cursor makes the next onPostExecute clear dateList and fileMap before
        // adding the new page.
        mfrom = 0;
        // With no camera IP no browser is built, and the refresh indicator is stopped.
        if (mIp != null && !mIp.isEmpty()) {
            try {
                // The browser targets the Config.cgi path on the camera. Load-more reuses it
                // through mFileBrowser.
                mFileBrowser = new FileBrowser(new URL("http://" + mIp
                        + mPath), 10);
                GetFileListTask getFileListTask = new GetFileListTask();
                getFileListTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                srlCommunityList.finishRefresh();
            }
        } else {
            srlCommunityList.finishRefresh();
        }
    }

    public void downFile() {
        // The queue list is reused between runs. It collects selected nodes from every date group
        // in the map's insertion order, and its head is always the next file to download.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<FileNode>();
        } else {
            selectedFiles.clear();
        }
        for (ArrayList<FileNode> nodes : fileMap.values()) {
            for (FileNode node : nodes) {
                if (node.mSelected) {
                    selectedFiles.add(node);
                }
            }
        }
        downFileCount = selectedFiles.size();
        // Starts the queue. With nothing selected, downloadFile only restores the orientation and
        // returns.
        downloadFile();
        mNewVideoListAdapter.notifyDataSetChanged();
    }


    /**
     * 分页获取车载中的录像文件列表
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        /**
         * Snapshot of the cursor taken on the UI thread before doInBackground overwrites mfrom, so
         * onPostExecute can tell whether this was the first page.
         */
        private int crtFrom = 0;
        @Override
        protected void onPreExecute() {
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... arg0) {
            // Runs off the UI thread and writes the shared cursor that the next load-more task
            // will read.
            mfrom = arg0[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            return arg0[0];
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(FileBrowser fb) {
            // Guards against the lists not having been created by initView yet.
            if (dateList == null || fileMap == null) {
                return;
            }
            resType = 2;
            if (crtFrom == 0) {
                dateList.clear();
                fileMap.clear();
            }
            // Both indicators are stopped because the same task serves pull-to-refresh and
            // load-more.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            if (fb != null) {
                mFileBrowser = fb;

                if (fb.getFileList() != null) {
                    List<FileNode> arrayList = fb.getFileList();
                    // Only on the first page after initDate. An empty result empties the adapter
                    // explicitly, since no addFileItem call would run to replace the old items.
                    if (formatDate == 0 || formatDate == 1) {
                        formatDate = 2;
                        if (arrayList.size() == 0) {
                            mNewVideoListAdapter.clear();
                        }
                    }
                    for (FileNode node : arrayList) {
                        // Zero-size entries are dropped. When listing all formats, only mov, mp4,
                        // bad and ts nodes pass. If fileType is jpeg or jpg, every non-empty node
                        // passes.
                        if (node.mSize > 0) {
                            // 去掉文件异常的文件。
                            if ((fileType == FileNode.Format.all && (node.mFormat == FileNode.Format.mov || node.mFormat
                                    == FileNode.Format.mp4 || node.mFormat == FileNode.Format.bad||node.mFormat == FileNode.Format.ts)) || fileType == FileNode.Format.jpeg||fileType == FileNode.Format.jpg) {
                                addFileItem(node);
                            }

                        }
                    }
                }
            }
        }
    }

    private void addFileItem(FileNode node) {
        if (node != null) {
            // The group key is the part of mTime before the first space; a time "A B" is grouped
            // under "A".
            String time = node.mTime.split(" ")[0];
            // The result is stored in the shared list field, which now points at the group being
            // edited.
            list = fileMap.get(time);
            if (list != null) {
                boolean isHas = false;
                for (FileNode node1 : list) {
                    // Names are compared ignoring case, and only within the same date group.
                    if (node1.mName.equalsIgnoreCase(node.mName)) {
                        isHas = true;
                        break;
                    }
                }
                if (!isHas) {
                    list.add(node);
                }
            } else {
                // A new date is added to dateList and to the map. The LinkedHashMap keeps the
                // groups in the order their first file arrived.
                list = new ArrayList<FileNode>();
                dateList.add(time);
                list.add(node);
                fileMap.put(time, list);
            }
            if (fileMap != null) {
                // The adapter is updated and the count is posted once per added node, not once per
                // page.
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(getFileCount(), "HZ000111");
            }
        }
    }

    public int getFileCount() {
        // Sums the sizes of all groups. It returns 0 when the map is null or when an exception is
        // thrown partway through.
        int i = 0;
        try {
            if (fileMap != null) {
                Iterator<ArrayList<FileNode>> iterator = fileMap.values().iterator();
                while (iterator.hasNext()) {
                    ArrayList<FileNode> next = iterator.next();
                    if (next != null) {
                        i += next.size();
                    }
                }
            }
        } catch (Exception e) {

        }
        return i;
    }

    /**
     * Receives choose-mode changes from elsewhere in the app and shows or hides selection in the
     * grid.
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

    private void downloadFile() {
        //下载过程中锁定屏幕方向，结束时恢复为用户设定的方向
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Empty queue: this is also how the loop ends after the last successful download.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        //把下载的文件选择 状态改为false
        selectedFiles.get(0).mSelected = false;
        //刷新list
        mNewVideoListAdapter.notifyDataSetChanged();

        String fileNameStartAt = "/";
        // The local name is the text after the last "/"; "/a/b/clip.mp4" gives "clip.mp4". With no
        // "/", lastIndexOf returns -1 and the whole name is kept.
        int nameStart = selectedFiles.get(0).mName.lastIndexOf(fileNameStartAt);
        String fileName = selectedFiles.get(0).mName.substring(nameStart + 1);
        final File file = new File(Common.getLocalDirs(),
                fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing "no" skips the head file. If others remain, the head is
                            // removed and the loop continues; otherwise the orientation is
                            // restored and the head stays in the list.
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing "yes" overwrites the file: it is deleted first and then
                            // downloaded to the same path.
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

    private void DownloadTask(String filePath, String target) {
        // The head is removed before the transfer starts, so an empty queue in onSuccess means
        // this file was the last one.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String sourceUrl = "http://" + mIp + filePath;
        String fileNameStartAt = "/";
        int nameStart = filePath.lastIndexOf(fileNameStartAt) + 1;
        String fileName = filePath.substring(nameStart);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Callbacks may arrive off the UI thread. onSuccess and onFailed switch to it through
        // runOnUiThread, and do nothing if the fragment has no activity.
        call = HttpUtils.download(sourceUrl, target, new DownloadListener() {
            @Override
            public void onSuccess(String fileName) {
                Log.d("TAG", " download success:" + fileName);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Registers the new file with the media store before moving on to the
                            // next one.
                            Common.updateMediaStore(getActivity(), new File(fileName));

                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Continues the queue with the next head. When the queue is empty this
                            // just restores the orientation again.
                            downloadFile();
                        }
                    });
                }

            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                String unit = "Bytes";

                // Sizes are scaled by up to two divisions by 1024, and the percent is taken from
                // the scaled, truncated values. With a total of 5242880 and current 2621440 the
                // values become 5120/2560 KB, then 5/2 MB, which gives 40.
                if (totalSize > 1024) {
                    totalSize /= 1024;
                    currentSize /= 1024;
                    unit = "KB";
                }
                if (totalSize > 1024) {
                    totalSize /= 1024;
                    currentSize /= 1024;
                    unit = "MB";
                }
                // A total of zero reports 0 percent instead of dividing by zero.
                int radio = totalSize != 0 ? (int) (currentSize * 100 / totalSize) : 0;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(radio, currentSize + "/" + totalSize + unit);
                }

            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the queue is not continued; the remaining selected files
                            // stay in selectedFiles.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // sendError is called only while the dialog is still showing and its
                            // activity has not been destroyed.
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
                // Cancelling from the dialog aborts the in-flight call and restores the
                // orientation; the rest of the queue is not started.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        // The dialog is shown after the download has been started, so the progress callbacks only
        // update it while it is showing.
        progressDialog.show();
    }

}
