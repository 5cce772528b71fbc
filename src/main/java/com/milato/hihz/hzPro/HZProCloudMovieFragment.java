/*
 * Shows the video files that a camera serves over HTTP in a two-column grid grouped by date, and
 * downloads the selected ones to local storage. Loading runs GetFileListTask on a shared pool: it
 * pages through the camera's MOVIE directory with FileBrowser and advances the shared offset
 * mfrom. Its onPostExecute passes each kept node through addFileItem into fileMap, keyed by the
 * date part of the node's time. Pull-to-refresh and first visibility call initDate, which resets
 * the offset to the first page, while load-more continues from the current offset. Selection flags
 * live on the FileNode objects in fileMap, and downFile turns them into the selectedFiles queue
 * that downloadFile and DownloadTask use up one file at a time.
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
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class HZProCloudMovieFragment  extends Fragment {

    private View view = null ;
    private RecyclerView movieRv = null ;
    private String mIp = null;
    private FileBrowser mFileBrowser = null;
    private String mPath = "/cgi-bin/Config.cgi";
    private int camId = 0;
    private int resType = -1;
    private FileNode.Format fileType = FileNode.Format.all;
    private String mDirectory = "MOVIE";
    /**
     * Offset of the next page to fetch. initDate sets it to 0, and retrieveFileList's return value
     * replaces it on the pool thread.
     */
    private int mfrom;
    /**
     * Dates in first-seen order, filled alongside the keys of fileMap in addFileItem and cleared
     * with it on a first page.
     */
    private ArrayList<String> dateList = null ;

    /**
     * Date string to the nodes for that date; insertion order is kept, and the whole map is handed
     * to the adapter through setDate.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null ;
    private NewVideoListAdapter mNewVideoListAdapter = null ;

    private SmartRefreshLayout srlCommunityList = null ;
    /**
     * Scratch reference that addFileItem points at the list for the current node's date.
     */
    private ArrayList<FileNode> list = null ;
    /**
     * Download queue whose head is the next file to fetch; the list instance is reused across
     * downFile calls.
     */
    private List<FileNode> selectedFiles = null;
    private boolean isALLShowChoose ;
    /**
     * The download in progress, kept so the progress dialog's cancel can abort it.
     */
    private Call call = null ;
    public boolean canExcute = true ; // 用来判断该fragment第一次执行setUserVisibleHint时，不会主动调用initDate()
    public boolean isFirstExcute = true ; // 确保initDate()只在首次可见时执行一次
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_movie, container, false) ;

        initView() ;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // While canExcute is true setUserVisibleHint returns at once, so any hint that arrives
        // before the views exist is ignored; clearing the flag here and replaying the current hint
        // gives the first load a created view and a registered EventBus.
        if(canExcute){
            canExcute = false ;
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) { // 检测当前Fragment是否可见，首次可见时加载文件列表
        super.setUserVisibleHint(isVisibleToUser);
        if (canExcute){
            return;
        }

        // Only the first visible call loads; every other call, including later ones where the page
        // is visible, turns DVR playback mode off.
        if (isVisibleToUser && isFirstExcute) {
            isFirstExcute = false ;
            initDate(0);
        }else {
            DVRHelper.setPlaybackMode(false);
        }
        getUserVisibleHint();
    }


    /**
     * 0 or 1 marks the first result after initDate; onPostExecute sets it to 2 so that an empty
     * result clears the adapter only once per refresh.
     */
    private int formatDate = 0;
    private LinearLayout noDate = null ;
    public void initView(){
        dateList = new ArrayList<>() ;
        fileMap = new LinkedHashMap<>() ;
        movieRv = view.findViewById(R.id.movie_rv) ;
        noDate = view.findViewById(R.id.noDate) ;
        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);

        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Reuses the browser and offset from the last load; if initDate never built a
                // browser, the background call throws, returns null, and onPostExecute only stops
                // the spinners.
                new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                initDate(0);
            }
        });
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());

        mNewVideoListAdapter.setListener(new NewVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                String videoFilePath = "http://" + mIp + fileNode.mName;
                Bundle bundle = new Bundle();
                bundle.putString("filePath",videoFilePath);
                Intent _intent = new Intent(getActivity(), VideoFullActivity.class);
                _intent.putExtras(bundle);
                startActivity(_intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                // clearVideo wipes any existing selection before the toggle, so tapping while
                // something is selected resets all, and tapping the selected node unselects it.
                // The loop then copies the node's state to every node of the same name.
                boolean oldSelected = fileNode.mSelected;
                clearVideo() ;
                fileNode.mSelected = !oldSelected ;
                for (int i = 0;i < fileMap.size();i++){
                    Object[] keys = fileMap.keySet().toArray() ;
                    List<FileNode> strings = fileMap.get(keys[i].toString()) ;
                    for (int j = 0 ; j < strings.size() ; j++){
                        if (strings.get(j).mName.equals(fileNode.mName))
                            strings.get(j).setmSelected(fileNode.mSelected);
                    }
                }
            }
        });
        // Two spans per row; the lookup below lets date headers (view type 0) take both.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 日期标题占满一行
                if (mNewVideoListAdapter.getItemViewType(position) == 0){
                    return 2;
                }else
                    return 1;
            }
        });
        movieRv.setLayoutManager(layoutManager);
        movieRv.setAdapter(mNewVideoListAdapter);
    }

    /**
     * First pass finds whether any node is selected; second pass clears every node only in that
     * case, e.g. one selected node among ten leads to all ten being set false, while none selected
     * leaves all as they are. The adapter is redrawn either way.
     */
    public void clearVideo(){
        isALLShowChoose = true ;
        for (int i = 0;i < fileMap.size();i++){
            Object[] keys = fileMap.keySet().toArray() ;
            List<FileNode> strings = fileMap.get(keys[i].toString()) ;
            for (int j = 0 ; j < strings.size() ; j++) // 是否有选项
                if(strings.get(j).mSelected == true){
                    isALLShowChoose = false ;
                }
        }

        for (int i = 0;i < fileMap.size();i++){
            Object[] keys = fileMap.keySet().toArray() ;
            List<FileNode> strings = fileMap.get(keys[i].toString()) ;
            for (int j = 0 ; j < strings.size() ; j++) // 如果有选项设置全部选项为false，如果没有，不理睬
                if(!isALLShowChoose){
                    strings.get(j).setmSelected(false);
                }
        }
        mNewVideoListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume() ;
    }

    /**
     * Both callers pass 0. Resetting mfrom makes the next task a first page, so onPostExecute
     * replaces fileMap rather than appending to it. Each call builds a new FileBrowser from the
     * camera IP read at that moment.
     */
    public void initDate(int refreshMode){
        formatDate = refreshMode ;

        fileType = FileNode.Format.all;
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        // Without a camera IP nothing loads, and the refresh spinner started by a pull is
        // finished here.
        if (mIp != null && !mIp.isEmpty()) {
            try {
                mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);
                GetFileListTask task = new GetFileListTask();
                task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                srlCommunityList.finishRefresh();
            }
        } else {
            srlCommunityList.finishRefresh();
        }
    }

    /**
     * Gathers every selected node across all dates in map order, then starts the queue; each node
     * is deselected as downloadFile reaches it.
     */
    public void downFile(){

        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }

        for (ArrayList<FileNode> list : fileMap.values()){
            for (FileNode fileNode : list){
                if(fileNode.mSelected) selectedFiles.add(fileNode) ;
            }
        }
        downloadFile();

        mNewVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the browser to page with and returns the same browser on success, or null if
     * retrieveFileList throws any exception.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {
            // Taken on the UI thread before the background step changes mfrom, so a value of 0
            // identifies a first page in onPostExecute.
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... browsers){
            try {
                mfrom = browsers[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
                return browsers[0];
            }catch (Exception e){
                return null ;
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(FileBrowser fileBrowser) {
            // Both are created in initView; a result arriving before that is dropped.
            if (dateList == null || fileMap == null){
                return ;
            }
            // Only a successful first page clears the maps, so a failed refresh keeps the list
            // that the adapter shows.
            if (crtFrom == 0 && fileBrowser != null){
                dateList.clear() ;
                fileMap.clear() ;
            }
            // The same task serves both refresh and load-more, so both spinners are stopped
            // whatever the outcome.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            if (fileBrowser == null)
                return;
            mFileBrowser = fileBrowser;
            if (fileBrowser.getFileList() == null)
                return;

            List<FileNode> filelist = fileBrowser.getFileList();
            if (formatDate == 0 || formatDate == 1){
                formatDate = 2 ; // 一次刷新，每次值重置一次
                if (filelist.size() == 0) // 没有文件时清空列表
                    mNewVideoListAdapter.clear() ;
            }
            for (FileNode fileNode : filelist) { // 只保留非空的视频文件
                if (fileNode.mSize <= 0) {
                    continue;
                }
                // initDate always sets fileType to all, so only mov, mp4, bad and ts nodes pass;
                // under any other fileType a node passes only when fileType is jpeg or jpg,
                // whatever the node's own format.
                if (fileType == FileNode.Format.all) {
                    if (fileNode.mFormat != FileNode.Format.mov &&
                            fileNode.mFormat != FileNode.Format.mp4 &&
                            fileNode.mFormat != FileNode.Format.bad &&
                            fileNode.mFormat != FileNode.Format.ts) {
                        continue;
                    }
                } else if (fileType != FileNode.Format.jpeg && fileType != FileNode.Format.jpg) {
                    continue;
                }
                addFileItem(fileNode);
            }
        }
    }

    /**
     * The key is the text of mTime before its first space; a time with no space uses the whole
     * string. Duplicate names are matched ignoring case, and only within the same date, so one
     * name under two dates is kept twice. Each call, including one that finds a duplicate, pushes
     * the map to the adapter, redraws it and posts the new total on tag HZ000111.
     */
    private void addFileItem(FileNode node) { // 按日期分组添加文件，一个日期下可有多个视频
        if (node != null) {
            String date = node.mTime.split(" ")[0] ;
            list = fileMap.get(date);
            if (list != null) {
                boolean exists = false;
                for (FileNode item : list) {
                    if (item.mName.equalsIgnoreCase(node.mName)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    list.add(node);
                }
            } else {
                list = new ArrayList<>();
                dateList.add(date);
                list.add(node);
                fileMap.put(date,list) ;
            }
            if (fileMap != null) {
                mNewVideoListAdapter.setDate(fileMap);
                mNewVideoListAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(getFileCount(), "HZ000111");
            }

        }
    }

    /**
     * Switches the adapter between normal and choose mode when the tag HZ000113 arrives.
     */
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isChoose){ // 切换列表的选择模式
        if (mNewVideoListAdapter != null){
            mNewVideoListAdapter.setChooseStatus(isChoose);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The payload is not read; the only effect is clearing isFirstExcute, so a later first
     * visibility no longer calls initDate.
     */
    @Subscriber(tag = "HZ000114")
    private void getJSON(String httpJson){
        if (isFirstExcute){
            isFirstExcute = false ;
        }

    }

    /**
     * Total number of nodes under all dates; a null list counts as zero, and any exception while
     * iterating leaves the count gathered so far.
     */
    public int getFileCount() {
        int count = 0 ;
        try{
            if (fileMap != null ) {
                for (ArrayList<FileNode> nodeArrayList : fileMap.values()){
                    if (nodeArrayList != null ){
                        count += nodeArrayList.size() ;
                    }
                }
            }
        }catch (Exception e){

        }
        return count ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Orientation stays locked while the queue runs and is restored once it is empty. The local
     * name is the last path segment of the node name, e.g. "/SD/MOVIE/a.mp4" becomes "a.mp4" in
     * Common.getLocalDirs(). An existing file asks first: No skips to the next queued file, and
     * Yes deletes the file and downloads it again.
     */
    private void downloadFile() { // downloadFile()一般是作用与批量下载，或者单个下载
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File targetFile = new File(Common.getLocalDirs(), fileName);
        final File file = targetFile;

        Log.i("TAG", "target path:" + targetFile.getAbsolutePath());

        if (file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(fileName);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Skipping drops the head and recurses; on the last file it only unlocks
                    // orientation.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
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
     * Removes the head before downloading, so an empty queue in onSuccess means this was the last
     * file.
     */
    private void DownloadTask(final String nodeName, final String targetPath) {
        if (selectedFiles.size() > 0)
            selectedFiles.remove(0);

        String url = "http://" + mIp + nodeName;

        int pos = nodeName.lastIndexOf("/") + 1;

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(nodeName.substring(pos));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });

        // The returned Call is stored so the dialog's cancel callback can abort this download.
        call = HttpUtils.download(url, targetPath, new DownloadListener() {
            @Override
            public void onSuccess(final String fileName) {
                Log.d("TAG", " download success:" + fileName);
                if (getActivity() != null) {
                    // Work that touches the activity and dialog is posted to the UI thread, and
                    // skipped when the fragment has no activity.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(fileName));
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Continues with the next queued file; with an empty queue
                            // downloadFile only unlocks orientation and returns.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long bytesRead, long contentLength) {
                // Both values are scaled together so the text and percentage use one unit, e.g.
                // 5242880 of 10485760 bytes becomes 5120 of 10240 KB, then 5 of 10 MB, giving 50
                // and "5/10MB". Integer division truncates each step.
                String downloadedBytes = "Bytes";
                if (contentLength > 1024) {
                    contentLength /= 1024;
                    bytesRead /= 1024;
                    downloadedBytes = "KB";
                }
                if (contentLength > 1024) {
                    contentLength /= 1024;
                    bytesRead /= 1024;
                    downloadedBytes = "MB";
                }

                int progress;
                // A zero length, such as one that is unknown, shows 0% instead of dividing by
                // zero.
                if (contentLength != 0) {
                    progress = (int) (bytesRead * 100 / contentLength);
                } else {
                    progress = 0;
                }

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.sendPercent(progress, bytesRead + "/" + contentLength + downloadedBytes);
                    }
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
                            if (progressDialog.isShowing()) {
                                if (!getActivity().isDestroyed())
                                    progressDialog.sendError();
                            }
                        }
                    });
                }
            }
        });
        // Cancelling aborts the HTTP call and unlocks orientation; the remaining queued files are
        // not started.
        progressDialog.setCallback(new ProgressDialog.Callback() {
            @Override
            public void onCancel() {
                if (call != null)
                    call.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        progressDialog.show();
    }
}
