/*
 * Shows a pull-to-refresh list fed by a camera's CGI file listing. onCreateView calls initView
 * first, which finds the views and creates the adapter. initDate then builds a FileBrowser for the
 * camera and starts a GetFileListTask on the shared short-task pool. Refresh and load-more rerun
 * the same task against the same FileBrowser. The paging offset mfrom is shared state: refresh
 * resets it to 0, and each task stores the offset that retrieveFileList returns so the next
 * load-more continues from there.
 */
package com.milato.hihz;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.CloudMovieTimeAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.support.HwRefreshHeader;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class CloudMovieFragment extends Fragment {
    private View view = null;
    private RecyclerView rvCloudMovie = null;
    private CloudMovieTimeAdapter cloudMovieTimeAdapter = null;
    private String mPath = "/cgi-bin/Config.cgi";
    private String mIp;
    private String mDirectory = "DCIM";
    /**
     * Paging offset into the camera's file list; it is overwritten with each retrieveFileList
     * result.
     */
    private int mfrom = 0;
    /**
     * Points at the running fetch and is cleared when that task finishes or is cancelled.
     */
    private GetFileListTask curTask = null;
    private FileBrowser mFileBrowser = null;
    private int camId = 0;
    private int resType = 0;
    private FileNode.Format fileType;
    private boolean isDual = false;
    /**
     * 下拉刷新和加载更多效果
     */
    private SmartRefreshLayout srl_list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cloudmovie, container, false);
        initView();
        initDate();
        return view;
    }

    public void initView() {
        PackageManager pm = getActivity().getPackageManager();
        // True only when the application's label equals this fixed string.
        isDual = "DHiHZ".equals(getActivity().getApplicationInfo().loadLabel(pm));
        rvCloudMovie = (RecyclerView) view.findViewById(R.id.rv_cloudMovie);
        srl_list = (SmartRefreshLayout) view.findViewById(R.id.srl_community_list);
        cloudMovieTimeAdapter = new CloudMovieTimeAdapter(getActivity());
    }

    /**
     * Depends on initView having run, because it configures rvCloudMovie and srl_list.
     */
    public void initDate() {
        resType = 0;
        fileType = FileNode.Format.all;
        mDirectory = "DCIM";
        mIp = CameraCommand.getCameraIp();
        // With no camera IP, the method returns before the RecyclerView gets its layout manager
        // and adapter and before any refresh listener is attached, so no fetch ever starts.
        if (mIp == null) {
            return;
        }
        if (mIp.isEmpty()) {
            return;
        }

        try {
            mFileBrowser = new FileBrowser(new URL("http://" + mIp + mPath), 10);
            new GetFileListTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        rvCloudMovie.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvCloudMovie.setAdapter(cloudMovieTimeAdapter);

        srl_list.setEnableRefresh(true);
        srl_list.setEnableLoadMore(true);
        srl_list.setRefreshHeader(new HwRefreshHeader(getActivity()));
        srl_list.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (MainActivity.isConnected) {
                    curTask = new GetFileListTask();
                    curTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
                } else {
                    srl_list.finishRefresh();
                    srl_list.finishLoadMore();
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (MainActivity.isConnected) {
                    // Restarts paging at the first entry. For example, if the last fetch left
                    // mfrom at 20, load-more asks from 20 but refresh asks from 0.
                    mfrom = 0;
                    curTask = new GetFileListTask();
                    curTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), mFileBrowser);
                } else {
                    srl_list.finishRefresh();
                    srl_list.finishLoadMore();
                }
            }
        });
    }

    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        private int crtFrom = 0;

        @Override
        protected void onPreExecute() {

            // The initial fetch in initDate is never assigned to curTask by its caller, so the
            // task registers itself here.
            curTask = this;
            // Snapshot of the offset taken on the UI thread before the background fetch changes
            // mfrom.
            crtFrom = mfrom;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... fileBrowsers) {
            // Sends camId, directory, filter and current offset, and keeps the returned offset for
            // the next page.
            mfrom = fileBrowsers[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            return fileBrowsers[0];
        }

        @Override
        protected void onPostExecute(FileBrowser fileBrowser) {
            curTask = null;
            mFileBrowser = fileBrowser;
            // Both animations are ended because the same task serves pull-down refresh and
            // load-more.
            srl_list.finishRefresh();
            srl_list.finishLoadMore();
            // The nodes are only walked while the fragment is still attached to an activity.
            if (getActivity() != null) {
                List<FileNode> nodes = fileBrowser.getFileList();
                for (FileNode node : nodes) {
                    // Only entries with a positive size are logged.
                    if (node.mSize > 0) {
                        Log.e("TAG---", node.mTime + node.mName + node.mFormat);
                    }
                    if (fileType == FileNode.Format.all) {
                        if (node.mFormat == FileNode.Format.mov || node.mFormat == FileNode.Format.mp4 || node.mFormat == FileNode.Format.bad || node.mFormat == FileNode.Format.ts)
                            continue;
                    } else {
                        if (fileType == FileNode.Format.jpeg && (node.mFormat == FileNode.Format.jpg)) {
                        }
                    }

                }
            }
        }

        @Override
        protected void onCancelled() {
            curTask = null;
        }
    }
}
