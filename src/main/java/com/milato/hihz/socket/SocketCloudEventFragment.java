/*
 * Shows the camera's files in a two-column grid grouped by day, loading them page by page over the
 * socket channel, and downloads the selected files one after another. Loading starts 3 s after the
 * fragment first becomes visible, or on pull-to-refresh: initData resets the paging state and
 * loadFileList posts a command through SocketManager. The reply arrives as the EventBus event
 * "TAG_DVR_FILE_LIST_URGENT" and is handled by dvrFile, which appends the page to
 * phoneFileDataList and lets disposalData regroup everything into fileMap for the adapter. For
 * downloads, downFile queues the selected nodes in selectedFiles. downloadFile and DownloadTask
 * then take the head of that queue, and each success starts the next file until the queue is
 * empty. The fragment registers with EventBus in onActivityCreated and unregisters in onDestroy.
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

public class SocketCloudEventFragment extends BaseFragment {

    private SocketDvrFileListAdapter mSocketDvrFileListAdapter;
    private View view = null;
    private RecyclerView movieRv = null;
    private String mIp = null;
    /**
     * Maps a date key to that day's nodes. LinkedHashMap keeps insertion order, so the groups
     * appear in the order disposalData inserts them. It is rebuilt from scratch after every page.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = null;
    private SmartRefreshLayout srlCommunityList = null;
    /**
     * Holds every node received since the last initData and is the only source fileMap is built
     * from.
     */
    private ArrayList<FileNode> phoneFileDataList = null;
    private String fileNameDown = null;
    /**
     * The download queue: index 0 is always the file being handled now.
     */
    private List<FileNode> selectedFiles = null;
    /**
     * canExcute stays true until onActivityCreated, and while it is true setUserVisibleHint does
     * nothing. isFirstExcute lets the delayed first load run only once.
     */
    public boolean canExcute = true;
    public boolean isFirstExcute = true;
    /**
     * Records how many files were selected when the download run started.
     */
    private int downFileCount = 0;
    //网络请求钩子，用于取消请求
    private Call call = null;
    private LinearLayout noDate = null;
    /**
     * The folder path from the last successful listing. It is placed in front of file names to
     * build the download URLs.
     */
    private String currentFilePath = "";
    /**
     * The paging offset sent as "param" in the list request. It is reset to 0 by initData and
     * grows by 20 each time a page leaves more files to fetch.
     */
    private int currentCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_cloud_event, container, false);
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // setUserVisibleHint ignores any hint that arrives while canExcute is true, so a hint
        // delivered before this point would be lost. Clearing the flag first and then replaying
        // the current hint lets the first load start.
        if (canExcute) {
            canExcute = false;
            //这行的作用为：强制调起一次setUserVisibleHint方法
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
            //在首次显示的时候执行数据加载操作
            if (isFirstExcute) {
                isFirstExcute = false;
                // 延时发请求获取列表数据
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                }, 3 * 1000);
            }
        }
    }

    public void initView() {
        //实例化数据集合
        phoneFileDataList = new ArrayList<>();
        fileMap = new LinkedHashMap<>();
        movieRv = view.findViewById(R.id.movie_rv);
        noDate = view.findViewById(R.id.noDate);
        srlCommunityList = (SmartRefreshLayout) view.findViewById(R.id.srl_community_list);
        //是否支持下拉刷新
        srlCommunityList.setEnableRefresh(true);
        // 是否支持加载更多
        srlCommunityList.setEnableLoadMore(true);
        srlCommunityList.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srlCommunityList.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            /**
             * 加载更多
             */
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Requests the next page from currentCount, which dvrFile has already moved past
                // the pages received so far.
                loadFileList(1289, currentCount);

            }

            /**
             * 刷新数据
             */
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                initData();
            }
        });
        mSocketDvrFileListAdapter = new SocketDvrFileListAdapter(getContext());
        mSocketDvrFileListAdapter.setListener(new SocketDvrFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode fileNode) {
                //执行 拼接 path
                String filePath = "http://" + CameraCommand.getCameraIp() + fileNode.mFilePath + fileNode.mName;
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
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items whose view type is 0 take both spans and so fill a whole row. Every other
                // item takes one span, which is half a row.
                return mSocketDvrFileListAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });

        movieRv.setLayoutManager(layoutManager);
        movieRv.setAdapter(mSocketDvrFileListAdapter);
    }

    /**
     * The offset and both collections are reset, so the next reply starts a fresh list instead of
     * being appended. Load more is enabled again because the last page of a previous run may have
     * turned it off.
     */
    public void initData() {
        //重置分页起始位置
        currentCount = 0;
        //清空集合数据
        fileMap.clear();
        phoneFileDataList.clear();
        //下拉刷新的时候 重置加载更多
        srlCommunityList.setEnableLoadMore(true);
        //请求 dvr 文件数据
        loadFileList(1289, currentCount);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Walks every group in fileMap order and queues each node with mSelected set. downFileCount
     * records the total before downloadFile starts removing items from the queue.
     */
    public void downFile() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<FileNode>();
        } else {
            selectedFiles.clear();
        }
        for (ArrayList<FileNode> list : fileMap.values()) {
            for (FileNode file : list) {
                if (file.mSelected) {
                    selectedFiles.add(file);
                }
            }
        }

        downFileCount = selectedFiles.size();
        downloadFile();
    }

    @Subscriber(tag = "TAG_DVR_FILE_LIST_URGENT")
    private void dvrFile(RevEntity entity) {
        // Both spinners are stopped first, so they end whatever the outcome of the reply.
        srlCommunityList.finishRefresh();
        srlCommunityList.finishLoadMore();
        if (entity != null && entity.getRval() == 0) {
            /**数据获取成功
             * phoneFileDataList集合：列表分页数据的集合
             * fileMap：最终展示的map集合(数据已经分好组)
             * */
            currentFilePath = entity.getPath();
            // An empty listing on the first page clears the list and the adapter. On a later page
            // the data already shown is kept, and the method returns without turning off load
            // more.
            if (entity.getListing() == null || entity.getListing().size() <= 0) {
                if (currentCount == 0) {
                    phoneFileDataList.clear();
                    fileMap.clear();
                    mSocketDvrFileListAdapter.clearData();
                }
                return;
            }
            for (String item : entity.getListing()) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                FileNode fileNode;
                try {
                    //封装 list item 需要的数据：文件名称、类型、文件夹路径、时间
                    fileNode = new FileNode(item, TextStringUtils.formatType(item), currentFilePath, FileUtil.fileTime(item));
                } catch (FileBrowserModel.ModelException e) {
                    // A name FileNode rejects is skipped; the rest of the page is kept.
                    continue;
                }
                //因为是分页请求文件数据，所以集合需要一直追加
                phoneFileDataList.add(fileNode);
            }
            // disposalData regroups all pages received so far, not only the new one.
            disposalData();
            // For example, with a total of 45: after the first page, 20 < 45, so the offset
            // becomes 20; after the second, 40 < 45, so it becomes 40; after the third, 45 is not
            // < 45, so load more is turned off. The offset always steps by a fixed 20, not by the
            // number of names accepted.
            if (phoneFileDataList.size() < entity.getTotalFileNum()) {
                //目前camera文件总数量大于本地集合数量，继续下次请求文件接口
                currentCount += 20;
            } else {
                //目前camera文件总数量小于等于本地集合数量，止住加载更多
                srlCommunityList.setEnableLoadMore(false);
            }
        } else {
            //数据获取失败 返回的code不等于0
            //刷新结束
            if (entity != null && entity.getRval() != 0) {
                srlCommunityList.finishRefresh();
                srlCommunityList.finishLoadMore();
                if (currentCount == 0) {
                    phoneFileDataList.clear();
                    fileMap.clear();
                    mSocketDvrFileListAdapter.clearData();
                }
            }
        }
    }

    /**
     * 处理数据
     */
    public void disposalData() {
        //清空map集合中目前存在的数据
        fileMap.clear();
        //按时间降序排序
        phoneFileDataList.sort((FileNode fileNode1, FileNode fileNode2) -> fileNode2.mTime.compareTo(fileNode1.mTime));

        //再按照日期分组，一天为一组
        for (FileNode item : phoneFileDataList) {
            //获取日期
            String year = DateFormatUtils.extractDate(item.mTime);
            // The list has just been sorted newest first and LinkedHashMap keeps insertion order.
            // So the day groups appear newest day first, and the nodes in each group are newest
            // first too.
            if (fileMap.containsKey(year)) {
                //判断Map集合中是否存在已经获取到的日期，存在就往原有的值中追加
                fileMap.get(year).add(item);
            } else {
                //不存在就创建，放入map中
                ArrayList<FileNode> temp = new ArrayList<>();
                temp.add(item);
                fileMap.put(year, temp);
            }
        }
        //通知刷新列表数据
        mSocketDvrFileListAdapter.refresh(fileMap);
    }

    /**
     * Sends the offset as the string "param" along with the session token. The same id is used as
     * "msg_id" and as the command index. The reply does not come back from this call but arrives
     * later in dvrFile.
     */
    public void loadFileList(int nowTimeDvrFileList, int i) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", Config.DVR_SESSION);
        //param 为分页起始位置
        map.put("param", String.valueOf(i));
        map.put("msg_id", nowTimeDvrFileList);
        ParamsEntity paramsEntity = new ParamsEntity();
        paramsEntity.setCmdIdx(nowTimeDvrFileList);
        paramsEntity.setEntity(map);
        EventBusBean eventBusBean = new EventBusBean(paramsEntity, "TAG_SEND_CMD_DVR");
        SocketManager.onSpeechEvent(eventBusBean);
    }

    @Subscriber(tag = "HZ000113")
    private void isGone(boolean isGone) {
        // The adapter may not exist yet if the event arrives before initView has run, hence the
        // null check.
        if (mSocketDvrFileListAdapter != null) {
            mSocketDvrFileListAdapter.setChooseStatus(isGone);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    private void downloadFile() {

        // Locks the orientation while the queue is being worked through. Every path that ends the
        // run, whether the queue is empty, "no" is chosen on the last file, a download fails or
        // the user cancels, sets SCREEN_ORIENTATION_USER again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        } else {
            // Clears the selection flag of the head node and redraws, so the grid shows it as no
            // longer selected.
            selectedFiles.get(0).mSelected = false;
            mSocketDvrFileListAdapter.notifyDataSetChanged();
        }
        // Keeps only the text after the last '/'. "DCIM/x.mp4" gives "x.mp4", and a name with no
        // slash is kept whole because lastIndexOf returns -1 and -1 + 1 is 0.
        final String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File target = new File(Common.getLocalDirs(), fileName);
        Log.i("TAG", "target path:" + target.getAbsolutePath());
        if (target.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog alert = builder.create();
            alert.setTitle(fileName);
            alert.setMessage(getString(R.string.msg_file_exists));
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "No" drops the head and moves on while more files remain. When the head is
                    // the last file, only the orientation is restored, and that node stays in the
                    // queue until the next downFile clears it.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" deletes the local copy and downloads the file again to the same path.
                    target.delete();
                    DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
                    dialog.dismiss();
                }
            });
            alert.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, target.getAbsolutePath());
        }
    }

    private void DownloadTask(String rmtFilePath, String loadFilePath) {
        // The head is removed before the download starts. So, in the success callback, an empty
        // queue means the file just finished was the last one.
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }
        String filePath = rmtFilePath;
        // Uses currentFilePath, the folder of the last listing, rather than the node's own
        // mFilePath.
        String url = "http://" + CameraCommand.getCameraIp() + currentFilePath + filePath;
        // 分离文件名
        int startPos = filePath.lastIndexOf("/") + 1;
        filePath = filePath.substring(startPos);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        //获取自定义弹出放弹窗对象，设置文件名称
        progressDialog.setFileName(filePath);
        progressDialog.setOnDismissListener(dialogInterface -> {
            if (selectedFiles.size() == 0) {
                if (downFileCount > 1) {
                }

            }
        });
        // The Call is kept so that the dialog's cancel callback can abort this request.
        call = HttpUtils.download(url, loadFilePath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    // These steps touch toasts, dialogs and the orientation, so they are posted to
                    // the UI thread.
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
                            // Moves on to the next queued file. When the queue is empty,
                            // downloadFile only restores the orientation.
                            downloadFile();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long bytesRead, long contentLength) {
                String B = "Bytes";
                // Both values are scaled down together by 1024 at each step. For example,
                // 5,242,880 of 3,145,728 bytes becomes 5120 of 3072 KB and then 5 of 3 MB, and the
                // integer percentage is 3 * 100 / 5 = 60.
                if (contentLength > 1024) {
                    contentLength = contentLength / 1024;
                    bytesRead = bytesRead / 1024;
                    B = "KB";
                }
                if (contentLength > 1024) {
                    contentLength = contentLength / 1024;
                    bytesRead = bytesRead / 1024;
                    B = "MB";
                }

                int percent = 0;
                // A contentLength of 0 leaves the percentage at 0 instead of dividing by zero.
                if (contentLength != 0) {
                    percent = (int) (bytesRead * 100 / contentLength);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    //刷新下载百分比，下载数据大小bytesRead,下载总数据大小contentLength
                    progressDialog.sendPercent(percent, String.valueOf(bytesRead) + "/" + String.valueOf(contentLength) + B);
                }

            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure restores the orientation but does not advance the queue,
                            // so the remaining files are not downloaded.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            // Only when activity is in a alive state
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
                // call holds the request started by this DownloadTask, so cancelling aborts the
                // current download.
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
        // The dialog is shown only after the download and its callbacks are set up.
        progressDialog.show();
    }

}
