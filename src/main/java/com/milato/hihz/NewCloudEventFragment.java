/*
 * Lists the video files in a camera's "Event" directory over HTTP, groups them by the date part of
 * each file's time, and downloads the files the user selected one at a time. initDate builds a
 * FileBrowser for the camera IP and starts a GetFileListTask. Pull-to-refresh restarts from offset
 * 0, while load-more continues from the offset the last retrieval returned. Results go into
 * fileMap, a date-keyed map that the adapter renders and that selection, clearing and downloading
 * all walk. downFile fills selectedFiles, and downloadFile and DownloadTask consume it from the
 * head, each success calling downloadFile again until the queue is empty.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewCloudEventFragment extends Fragment {

    private boolean isALLShowChoose;
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;   //cgi IP
    /**
     * Offset into the camera's file list for the next retrieval; reset to 0 for a fresh listing
     * and replaced by what retrieveFileList returns.
     */
    private int mfrom = 0;
    private FileBrowser mFileBrowser = null;

    //-- for cloud file list --
    private String mPath = "/cgi-bin/Config.cgi";  //for get file list
    private int camId = 0;                            //cgi:cam-id
    private int resType = 0;                          //cgi:restype
    private FileNode.Format fileType = FileNode.Format.all;       // cgi:type
    private String mDirectory = "Event";                          // cgi:dir
    /**
     * Date keys in first-seen order; a key is added when a new date bucket is created and cleared
     * together with fileMap.
     */
    private ArrayList<String> dateList = null;   //key list
    /**
     * Keys are the text of mTime before its first space; LinkedHashMap keeps buckets in the order
     * their dates first arrived, which is also the order downFile queues files.
     */
    private LinkedHashMap<String,ArrayList<FileNode>> fileMap = null;  //key-value map
    private com.milato.hihz.adapter.NewVideoListAdapter mNewVideoListAdapter = null ;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Scratch reference that addFileItem points at the bucket for the current file's date.
     */
    private  ArrayList<FileNode> list = null;

    private String fileNameDown = null;
    /**
     * Download queue; the head is the file being processed and entries are removed as each one is
     * handled.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * Stays true until onActivityCreated runs; while true, setUserVisibleHint returns right after
     * the superclass call.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    /**
     * The in-flight download, kept so the progress dialog's cancel can abort it.
     */
    private Call call = null;
    private LinearLayout noDate = null;



    /**
     * A nonzero value passed to initDate makes the next list result clear the adapter if the
     * camera returned no files; it is reset to 0 after that one use.
     */
    private int formatDate = 0;

    public NewCloudEventFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);

        initView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration lets the isGone subscriber receive posts; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        // Runs once: flips canExcute so that later setUserVisibleHint calls get past the early
        // return, then replays the current hint.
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
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false;
        }
        if (getUserVisibleHint()) {
        }
    }

    public void initView() {
        movieRv = (RecyclerView) view.findViewById(R.id.movie_rv);
        noDate = (LinearLayout)view.findViewById(R.id.noDate);
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Before initDate has built a browser (or when the IP was empty), load-more only
                // stops the spinner.
                if (mFileBrowser == null) {
                    refreshLayout.finishLoadMore();
                    return;
                }
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (mFileBrowser == null) {
                    refreshLayout.finishRefresh();
                    return;
                }
                // With mfrom at 0, onPreExecute records crtFrom 0, so onPostExecute clears the map
                // before adding the new results.
                mfrom = 0;
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }
        });

        dateList = new ArrayList<String>();
        fileMap = new LinkedHashMap<String,ArrayList<FileNode>>();

        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        mNewVideoListAdapter.setListener(new NewVideoFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                // mName is appended directly after the IP, so it serves as the server-side path of
                // the file.
                intent.putExtra("url", "http://" + mIp + fileNode.mName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // The prior state is captured because clearVideo may reset it. If another file is
                // selected, everything is cleared and this node becomes selected; if this node was
                // the selected one, it ends deselected, so at most one file is selected.
                boolean wasSelected = fileNode.mSelected;
                clearVideo();
                fileNode.mSelected = !wasSelected;
                // Mirrors the new state onto every stored node with the same mName in any date
                // bucket, since the clicked node may not be the instance held in fileMap.
                for (int i=0;i<fileMap.size();i++){
                    Object[] arr = fileMap.keySet().toArray();
                    List<FileNode> list = fileMap.get(arr[i].toString());
                    for (int y=0;y<list.size();y++){
                        if(list.get(y).mName.equals(fileNode.mName)){
                            list.get(y).setmSelected(fileNode.mSelected);
                        }
                    }
                }
                fileNameDown = fileNode.mName;
            }
        });


        movieRv.setLayoutManager(new LinearLayoutManager(getContext()));
        movieRv.setAdapter(mNewVideoListAdapter);

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first pass leaves isALLShowChoose true only when no node is selected. The second pass
     * deselects every node only when some were selected, so with nothing selected the map is
     * unchanged.
     */
    public void clearVideo() {
        isALLShowChoose = true;
        for (int i=0;i<fileMap.size();i++){
            Object[] arr = fileMap.keySet().toArray();
            List<FileNode> list = fileMap.get(arr[i].toString());
            for (int y=0;y<list.size();y++){
                if(list.get(y).mSelected){
                    isALLShowChoose = false;
                }
            }
        }
        for (int i=0;i<fileMap.size();i++){
            Object[] arr = fileMap.keySet().toArray();
            List<FileNode> list = fileMap.get(arr[i].toString());
            for (int y=0;y<list.size();y++){
                if(!isALLShowChoose){
                    list.get(y).setmSelected(false);
                }
            }
        }

        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a fresh listing; when the camera IP is null or empty, nothing is fetched and
     * mFileBrowser keeps its previous value.
     */
    public void initDate(int formatDate) {
        this.formatDate = formatDate;
        fileType = FileNode.Format.all;
        mDirectory = "Event";
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        if (mIp != null && !mIp.isEmpty()) {
            try {
                mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reuses one queue list and collects selected nodes in map order: buckets by first-seen date,
     * then files in arrival order within each bucket.
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        for (ArrayList<FileNode> list : fileMap.values()) {
            for (FileNode node : list) {
                if (node.mSelected)
                    selectedFiles.add(node);
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * The retrieval runs on the ShortTimeTaskPool executor; the map and the views are touched only
     * in onPostExecute, on the UI thread.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            // Snapshot of mfrom taken before doInBackground overwrites it; 0 marks a fresh
            // listing.
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // retrieve the file list here
            mfrom = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            // The returned offset becomes the start of the next load-more.
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser fileBrowser) {
            resType = 2;
            // Only a fresh listing clears; load-more appends, and addFileItem skips names already
            // in the same date bucket.
            if (crtFrom == 0) {
                dateList.clear();
                fileMap.clear();
            }
            mFileBrowser = fileBrowser;

            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();

                List<FileNode> files = fileBrowser.getFileList();
                //不是点击刷新列表
            if (formatDate != 0) {
                formatDate = 0;
                if (files.size() == 0) {
                    mNewVideoListAdapter.clear();
                }
            }
                for (FileNode file : files) {
                    // A file must have a positive size. With fileType all (what initDate sets),
                    // only mov, mp4, bad and ts formats pass, so a jpg or a 0-byte mp4 is dropped;
                    // with jpeg or jpg as fileType, any format passes.
                    if (file.mSize > 0 && ((fileType == FileNode.Format.all && (file.mFormat == FileNode.Format.mov || file.mFormat == FileNode.Format.mp4||file.mFormat == FileNode.Format.bad || file.mFormat == FileNode.Format.ts))
                            || (fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg)))
                        addFileItem(file);
                }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void addFileItem(FileNode file) {
        if (file != null) {
            // For an mTime of the form "<day> <clock>" the key is the day part; an mTime with no
            // space becomes its own key.
            String[] tmpArr = file.mTime.split(" ");
            boolean isRepeat = false;
            String date = tmpArr[0];
            list= fileMap.get(date);
            if (list != null) {
                for (FileNode fileNode : list) {
                    // Duplicates are detected only within the same date bucket, by
                    // case-insensitive name.
                    if (fileNode.mName.equalsIgnoreCase(file.mName)) {
                        isRepeat = true;
                        break;
                    }
                }
                if (!isRepeat)
                    list.add(file);
            } else {
                list = new ArrayList<FileNode>();
                dateList.add(date);
                list.add(file);
                fileMap.put(date, list);
            }
            // Runs after every added file, so a result of n files refreshes the adapter n times
            // and posts the running count n times.
            if (fileMap != null) {
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(getFileCount(), "HZ000111");
            }
        }
    }

    /**
     * Sums the sizes of all buckets; a null map or any exception gives 0.
     */
    public int getFileCount() {
        int count = 0;
        try{
            if(fileMap != null){
                for (ArrayList<FileNode> fileNodeArrayList : fileMap.values()) {
                    if(fileNodeArrayList != null){
                        count += fileNodeArrayList.size();
                    }
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return  count;
    }
    /**
     * Receives a boolean posted under this tag and passes it to the adapter's setChooseStatus.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isGone) {
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(isGone);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Handles the queue head and locks orientation on each entry; orientation is released when the
     * queue is found empty.
     */
    private void downloadFile() {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head is deselected before its download starts so the list redraws it unchecked.
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();
        // The local name is the part after the last "/": "/a/b/c.mp4" gives "c.mp4", and a name
        // without "/" is used whole because lastIndexOf returns -1.
        String filename = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);

        final File file = new File(Common.getLocalDirs(), filename);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(filename);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Skipping moves on to the next queued file. When this is the last one it
                    // stays in the queue and only orientation is released; the next downFile
                    // clears the queue anyway.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialogInterface.dismiss();
                }
            });
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Removes the head first so that downloadFile, called after a success, picks up the next file.
     */
    private void DownloadTask(String fileName, String fullName) {

        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String url = "http://" + mIp + fileName;
        int beginIndex = fileName.lastIndexOf("/") + 1;

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName.substring(beginIndex));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedFiles.size() != 0) {
                }
            }
        });
        // The callbacks switch to the UI thread through runOnUiThread and do nothing once the
        // fragment has no activity.
        call = HttpUtils.download(url, fullName, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Common.updateMediaStore(getActivity(), new File(path));
                        // An empty queue means this was the last file; downloadFile, called below,
                        // then sees the empty queue and releases orientation again.
                        if (selectedFiles.size() == 0) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                        }
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        downloadFile();
                    }
                });
            }

            @Override
            public void onProgress(long current, long total) {
                // Both values are scaled together up to MB. Example: total 5,242,880 and current
                // 2,621,440 become 5120/2560 KB, then 5/2 MB, giving 40 percent from the truncated
                // values.
                String utils = "Bytes";
                if (total > 1024) {
                    total = total / 1024;
                    current = current / 1024;
                    utils = "KB";
                }
                if (total > 1024) {
                    total = total / 1024;
                    current = current / 1024;
                    utils = "MB";
                }
                int percent = 0;
                if (total != 0) {
                    percent = (int) (current * 100 / total);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.sendPercent(percent, current + "/" + total + utils);
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() == null)
                    return;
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
        });
        // Cancelling aborts the in-flight call and releases orientation, but leaves the rest of
        // the queue untouched.
        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                if (null != call) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }

}
