/*
 * Loads the camera's event file list page by page over HTTP, turns the JSON reply into FileNode
 * objects, groups them by date for a two-column grid, and downloads the files the user selects one
 * after another. A refresh or load-more runs mYZDVRFileListTask on a pool thread, which hands the
 * reply to inputData on the UI thread, which calls disposalData to rebuild the grouped map and
 * refresh the adapter. Downloads form a chain: downFile queues the selected nodes in
 * selectedFiles, downloadFile takes the head, and each successful download calls downloadFile
 * again until the queue is empty. mFromStart, isContinue and phoneFileDataList are shared between
 * the loading steps.
 */
package com.milato.hihz.yz;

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
import com.milato.hihz.adapter.YZDvrFileListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ProgressDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DateFormatUtils;
import com.milato.hihz.utils.DisplayPictureActivity;
import com.milato.hihz.utils.GlideQueueManager;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.yz.bean.YZFileListBean;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.milato.hihz.yz.utils.YZCommand;
import com.milato.hihz.yz.utils.YZDateUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowserModel;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class YZCloudPictureFragment extends BaseFragment {
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    private YZDvrFileListAdapter mYZDvrFileListAdapter;
    /**
     * Date key to the files of that date, rebuilt from phoneFileDataList by disposalData;
     * insertion order decides the order of the groups on screen.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Holds every file parsed since the last first-page load, because later pages are appended
     * rather than replacing it.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * Download queue whose element 0 is always the file currently being handled; the download code
     * removes entries from the front.
     */
    private List<FileNode> selectedFiles = null;
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    private int downFileCount = 0;
    private Call call = null;
    private LinearLayout noDate = null;

    /**
     * Paging window: a request asks for mFromStart to mFromStart + mFromNum, and isContinue
     * records whether another page is expected.
     */
    private int mFromStart = 0;
    private int mFromNum = 99;
    private boolean isContinue = false;

    private ArrayList<Date> dateList = null;
    private GlideQueueManager mGlideQueueManager = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // canExcute is true until this point, so setUserVisibleHint ignores calls made before the
        // activity exists; clearing it and replaying the current hint runs the visibility logic
        // once the views are ready.
        if(canExcute) {
            canExcute = false;
            setUserVisibleHint(getUserVisibleHint());
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(canExcute) {
            return;
        }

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
        noDate = view.findViewById(R.id.noDate);

        srlCommunityList = view.findViewById(R.id.srl_community_list);
        srlCommunityList.setEnableRefresh(true);
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (isContinue){
                    // Advances the window past the previous page: from 0 with mFromNum 99 the next
                    // request is (100, 199), then (200, 299).
                    mFromStart = mFromStart + mFromNum + 1;
                    mYZDVRFileListTask(mFromStart, mFromStart + mFromNum);
                } else {
                    // With no further page expected, the spinner must still be closed or it would
                    // stay visible.
                    refreshLayout.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                initDate();
            }
        });

        mYZDvrFileListAdapter = new YZDvrFileListAdapter(getContext());
        mYZDvrFileListAdapter.setGlideQueueManager(mGlideQueueManager);
        mYZDvrFileListAdapter.setListener(new YZDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                // mName is appended right after the camera host, so it acts as the request path
                // for both viewing and downloading.
                String targetUrl = "http://" + CameraCommand.getCameraIp() + fileNode.mName;
                Intent intent = DisplayPictureActivity.initIntent(getContext(), targetUrl);
                startActivity(intent);
            }

            @Override
            public void onSelectItem(FileNode fileNode) {
                fileNameDown = fileNode.mName;
            }
        });
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 take both grid columns, so they sit on their own row; every
                // other item fills one of the two columns.
                return mYZDvrFileListAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });

        movieRv.setLayoutManager(manager);
        movieRv.setAdapter(mYZDvrFileListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //从记录仪重新加载第一页文件列表
    public void initDate() {
        // Resetting to 0 also makes inputData clear the accumulated list and treat the reply as a
        // first page.
        mFromStart = 0;
        showLoading();
        mYZDVRFileListTask(mFromStart, mFromNum);
    }

    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else
            selectedFiles.clear();
        // Collects selected nodes across every date group, in map order, which then becomes the
        // download order.
        for (ArrayList<FileNode> fileNodeList : fileMap.values()) {
            for (FileNode fileNode : fileNodeList) {
                if (fileNode.mSelected == true) {
                    selectedFiles.add(fileNode);
                }
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }


    String yzDVRFileTaskResult = null;
    /**
     * The network call runs on the pool thread; a malformed URL is rethrown there, and a null
     * reply from sendRequest is passed on and handled as a failed load.
     */
    private void mYZDVRFileListTask(int fromStart, int fromNum){
        Runnable runnable = () -> {
            URL url = null;
            try {
                url = new URL(YZCommand.getFileList("event", fromStart, fromNum));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            yzDVRFileTaskResult = CameraCommand.sendRequest(url);
            inputData(yzDVRFileTaskResult);
        };
        ShortTimeTaskPool.getInstance().getPool()
                .execute(runnable);
    }



    private void inputData(String content) {
        // Stops here once the fragment is detached, since requireActivity would throw otherwise.
        if(!isAdded()){
            return;
        }
        requireActivity().runOnUiThread(()->{
            // Both indicators and the loading dialog are closed on every reply, whether it
            // succeeds, is empty or fails.
            srlCommunityList.finishRefresh();
            srlCommunityList.finishLoadMore();
            forceDismissLoading();
            // mFromStart is read when the reply is handled, so 0 means a first page whose results
            // replace the old list.
            if (mFromStart == 0){
                phoneFileDataList.clear();
            }
            // A null reply ends paging; only on the first page is the grid emptied, so a failed
            // later page keeps what is already shown.
            if(content == null){
                if (mFromStart == 0) {
                    isContinue = false;
                    mYZDvrFileListAdapter.clearData();
                }else {
                    isContinue = false;
                }
                return;
            }
            try {
                YZFileListBean yzFileListBean = GsonUtils.getInstance().getGson().fromJson(content, YZFileListBean.class);
                if (yzFileListBean != null && !yzFileListBean.getInfo().isEmpty()) {
                    for (int i = 0; i < yzFileListBean.getInfo().size(); i++) {
                        List<YZFileListBean.InfoDTO> infoDTOList = yzFileListBean.getInfo();
                        if (infoDTOList.get(i).getFiles() != null && !infoDTOList.get(i).getFiles().isEmpty()) {
                            List<YZFileListBean.InfoDTO.FilesDTO> filesDTOList = yzFileListBean.getInfo().get(i).getFiles();
                            for (int j = 0; j < filesDTOList.size(); j++) {
                                YZFileListBean.InfoDTO.FilesDTO filesDTO = yzFileListBean.getInfo().get(i).getFiles().get(j);
                                FileNode fileNode = null;
                                try {
                                    // A ModelException here is rethrown and caught by the outer
                                    // catch, which ends the whole parse without calling
                                    // disposalData, leaving the files added so far in the list.
                                    fileNode = new FileNode(filesDTO.getName(), TextStringUtils.formatType(filesDTO.getName()), filesDTO.getSize().intValue() * 1000, "", YZDateUtils.convertDateFormat(filesDTO.getCreatetimestr()));
                                } catch (FileBrowserModel.ModelException e) {
                                    throw new RuntimeException(e);
                                }
                                phoneFileDataList.add(fileNode);
                            }
                        }
                    }
                    // A full page is taken to mean more may follow: the list size, counted across
                    // all pages, must be a multiple of 100. For example 200 files after two pages
                    // sets isContinue, while 137 clears it.
                    if ((phoneFileDataList.size()) % (mFromNum + 1) == 0) isContinue = true;
                    else isContinue = false;
                    srlCommunityList.setEnableLoadMore(isContinue);
                }else {
                    // A reply with no info entries is treated like a null reply.
                    if (mFromStart == 0) {
                        isContinue = false;
                        mYZDvrFileListAdapter.clearData();
                    }else {
                        isContinue = false;
                    }
                    return;
                }
                // Reached only when parsing finishes, so the grid is rebuilt from the full
                // accumulated list.
                disposalData();
            } catch (Exception e) {
                e.printStackTrace();
                if (mFromStart == 0) {
                    isContinue = false;
                    mYZDvrFileListAdapter.clearData();
                }else {
                    isContinue = false;
                }
            }
        });

    }

    //把图片按时间顺序排列
    public void disposalData() {
        fileMap.clear();
        // The comparator reverses the operands, so newest files come first; because the map keeps
        // insertion order, the date groups also appear newest first.
        phoneFileDataList.sort((fileNode, otherFileNode) -> otherFileNode.mTime.compareTo(fileNode.mTime));
        for (FileNode fileNode : phoneFileDataList) {
            String dateName = DateFormatUtils.extractDate(fileNode.mTime);
            if (fileMap.containsKey(dateName)) {
                fileMap.get(dateName).add(fileNode);
            } else {
                ArrayList<FileNode> fileNodeList = new ArrayList<>();
                fileNodeList.add(fileNode);
                fileMap.put(dateName, fileNodeList);
            }
        }
        // The Glide queue is cleared before the adapter gets new data; isContinue is passed along
        // with the map.
        mGlideQueueManager.clear();
        mYZDvrFileListAdapter.refresh(fileMap, isContinue);
    }

    //更改记录选择模式
    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isChoose) {
        // The event can arrive before initView has created the adapter, hence the null check.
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

    private void downloadFile() {
        // The orientation stays locked for the whole download chain and is set back to user
        // control only when it ends, is cancelled or fails.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Also the end of a chain: DownloadTask empties the queue one file at a time and the
        // success callback calls back here.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }

        // The head is deselected before its download starts so the grid shows it as no longer
        // pending.
        selectedFiles.get(0).mSelected = false;
        mYZDvrFileListAdapter.notifyDataSetChanged();
        // The local name is the part after the last slash; "/a/b/x.jpg" gives "x.jpg", and a name
        // without a slash gives -1 + 1 = 0, keeping the whole name.
        int fileNameStart = selectedFiles.get(0).mName.lastIndexOf("/");
        String fileName = selectedFiles.get(0).mName.substring(fileNameStart + 1);

        File target = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + target.getAbsolutePath());

        if (target.exists()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            // 设置弹窗的标题
            alertDialog.setTitle(fileName);
            alertDialog.setMessage(getString(R.string.msg_file_exists));

            // 创建按钮
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping drops the head and moves on to the next file; when it is
                            // the last one the chain simply ends with orientation restored.
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The existing file is deleted before the download writes to the same
                            // path.
                            target.delete();
                            DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
        }
    }

    /**
     * Removes the head first, so after this call selectedFiles holds only the files still waiting;
     * the success callback relies on that to detect the last file.
     */
    private void DownloadTask(String source, String target) {
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String targetUrl = "http://" + CameraCommand.getCameraIp() + source;

        int fileNameStart = source.lastIndexOf("/");
        String fileName = source.substring(fileNameStart + 1);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setFileName(fileName);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedFiles.size();
            }
        });

        // The call is kept in a field so the dialog's cancel button can abort it.
        call = HttpUtils.download(targetUrl, target, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // An empty queue means this was the last file, so the finish toast is
                            // shown; downloadFile below then returns at once.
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
            public void onProgress(long currentLength, long totalLength) {
                String progressStr = "";
                // Values are scaled by 1024 once or twice. For total 2,097,152 and current
                // 1,048,576 bytes this gives 2 and 1, the text "1/2MB" and percent 50; a total of
                // 1024 bytes or less stays in bytes.
                if (totalLength > 1024) {
                    totalLength = totalLength / 1024;
                    currentLength = currentLength / 1024;
                    progressStr = "KB";
                } else {
                    progressStr = "Bytes";
                }

                if (totalLength > 1024) {
                    totalLength = totalLength / 1024;
                    currentLength = currentLength / 1024;
                    progressStr = "MB";
                }
                int percent = 0;
                // The check avoids dividing by zero when the total is unknown or zero.
                if (totalLength != 0) {
                    percent = (int) ((currentLength * 100) / (totalLength));
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.sendPercent(percent, currentLength + "/" + totalLength + progressStr);
                }
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A failure ends the chain: no further downloadFile call is made and
                            // the remaining files stay queued.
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
                // Cancelling aborts the current HTTP call; the chain does not continue because
                // downloadFile is called only from the success path.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });

        progressDialog.show();
    }
}
