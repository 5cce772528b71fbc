/*
 * Lists photo and video files from a local directory in day sections, newest first, and lets the
 * user open, select, delete or share them. Loading goes through mLocalFilePermission, which is
 * triggered on becoming visible or by an event-bus message. It checks storage permission and calls
 * initFileList, which refills filemap (day to files) and timelist (ordered days). MyParentAdapter
 * shows one row per day, each with a two-column grid driven by MyAdapter over that day's list.
 * Selection is each LocalFile's isSelected flag, which both adapters and the edit bar's cancel,
 * select-all, delete and share buttons read and write.
 */
package com.milato.hihz;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.support.GridSpacingItemDecoration;
import com.milato.hihz.support.NoScrollRecyclerView;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.UnitConverter;
import com.milato.hihz.utils.Utils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class LocalFilesFragment extends BaseFragment implements View.OnClickListener {
    ConstraintLayout editLayout;
    LayoutInflater mInflater;
    boolean isEditMode = false;
    /**
     * Keys are the yyyy-MM-dd part of each file's modification time. The lists are the same
     * objects the child adapters display, so flag changes show after a notify.
     */
    private HashMap<String, ArrayList<LocalFile>> filemap = null;
    /**
     * Same list object as the parent adapter's datelist, so clearing and refilling it here changes
     * what the adapter shows.
     */
    private ArrayList<String> timelist = null;
    private RecyclerView rv_file_list = null;
    private MyParentAdapter myParentAdapter = null;
    /**
     * Replaced on every parent bind, so it only refers to the most recently created grid manager.
     */
    private GridLayoutManager layoutManager = null;
    private TextView fileNumTv = null;
    private ImageView iv_select_all = null;
    private RelativeLayout rl_no_content = null;
    /**
     * The fixed-width pattern makes string order match time order, which the day and file sorting
     * rely on.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * myParentAdapter is built in onCreate, which runs before this, so the list is given a ready
     * adapter.
     */
    public View onCreateView(LayoutInflater mInflater2, ViewGroup container, Bundle savedInstanceState) {
        mInflater = mInflater2;
        View inflate = mInflater2.inflate(R.layout.local_files_fragment, null);
        editLayout = (ConstraintLayout) inflate.findViewById(R.id.edit_layout);
        inflate.findViewById(R.id.ll_local_files_cancel).setOnClickListener(this);
        inflate.findViewById(R.id.ll_local_files_select).setOnClickListener(this);
        inflate.findViewById(R.id.ll_local_files_delete).setOnClickListener(this);
        inflate.findViewById(R.id.ll_local_files_share).setOnClickListener(this);
        fileNumTv = (TextView) inflate.findViewById(R.id.num_desc);
        iv_select_all = (ImageView) inflate.findViewById(R.id.iv_local_files_all);
        rv_file_list = (RecyclerView) inflate.findViewById(R.id.rv_local_file_list);
        rv_file_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_file_list.setAdapter(myParentAdapter);
        rl_no_content = (RelativeLayout) inflate.findViewById(R.id.rl_no_content);
        return inflate;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the tagged subscriber below trigger a reload; onDestroy unregisters.
        EventBus.getDefault().register(this);
        timelist = new ArrayList<>();
        myParentAdapter = new MyParentAdapter(timelist);
        filemap = new HashMap<>();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * On API 30 and above it lists files without asking. On API 23 to 29 it needs both read and
     * write storage permission, and otherwise requests them with code 10003 without listing. Below
     * 23 it lists directly.
     */
    public void mLocalFilePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 30) {
                initFileList();
            } else if (RequestPermission.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") && RequestPermission.hasPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
                initFileList();
            } else {
                RequestPermission.requestPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 10003);
            }
        } else {
            initFileList();
        }
    }

    /**
     * Event-bus entry for this tag; the boolean argument is ignored and the permission path is
     * always taken.
     */
    @Subscriber(tag = "HZ000116")
    private void requestLocalFile(boolean isNeedPermission) {
        mLocalFilePermission();
    }

    /**
     * Reloads every time the fragment turns visible, so the list reflects the directory at that
     * moment.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mLocalFilePermission();
        }
    }

    /**
     * Rebuilds everything from disk: it clears both collections, lists matching files, adds each
     * through addFileItem, sorts each day newest first and refreshes. If the directory is null or
     * absent it returns after clearing, without touching the views.
     */
    private void initFileList() {
        clearFile();
        File file = Common.getLocalDirs();
        if (file != null && file.exists()) {
            String[] fileNames = file.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    // Upper-casing makes the extension test case-insensitive, so a.jpg and b.Mp4
                    // both pass, while other types such as .png are left out.
                    String f = filename.toUpperCase();
                    return f.endsWith(".JPG") || f.endsWith(".MOV") || f.endsWith(".TS") || f.endsWith(".MP4") || f.endsWith(".MKV");
                }
            });
            if (fileNames == null || fileNames.length == 0) {
                rv_file_list.setVisibility(View.GONE);
                rl_no_content.setVisibility(View.VISIBLE);
                return;
            }
            RecyclerView recyclerView = rv_file_list;
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
                rl_no_content.setVisibility(View.GONE);
            }
            for (String fname : fileNames) {
                // Paths are joined with '/', which LocalFile uses to cut out the file name.
                addFileItem(new LocalFile(file.getAbsolutePath() + "/" + fname));
            }
            sortFileList();
            // Notifying the parent rebinds each day row, and each rebind builds a new child
            // adapter over that day's list.
            myParentAdapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onClick(View v) {
        View view = v;
        int i = view.getId();
        if (i == R.id.ll_local_files_cancel) {
            setEditMode(false);
        } else if (i == R.id.ll_local_files_delete) {
            // Deletes every selected file in every day without checking the result. The list is
            // then rebuilt from disk, so only files that still exist are shown.
            for (ArrayList<LocalFile> list : filemap.values()) {
                Iterator<LocalFile> it = list.iterator();
                while (it.hasNext()) {
                    LocalFile fitem = it.next();
                    if (fitem.isSelected) {
                        new File(fitem.path).delete();
                    }
                }
            }
            isEditMode = false;
            editLayout.setVisibility(View.GONE);
            myParentAdapter.notifyDataSetChanged();
            initFileList();
        } else if (i == R.id.ll_local_files_select) {
            // Marks every file selected and sets the select-all icon; it does not switch on edit
            // mode by itself.
            for (ArrayList<LocalFile> list2 : filemap.values()) {
                for (LocalFile fitem2 : list2) {
                    fitem2.isSelected = true;
                }
            }
            iv_select_all.setSelected(true);
            myParentAdapter.notifyDataSetChanged();
        } else if (i == R.id.ll_local_files_share) {
            ArrayList<String> shareFileList = new ArrayList<>();
            boolean isPic = false;
            boolean isVideo = false;
            // Collects selected paths and clears their flags in the same pass, so the selection is
            // dropped even when the count check below rejects the share.
            for (ArrayList<LocalFile> list3 : filemap.values()) {
                for (LocalFile fitem3 : list3) {
                    if (fitem3.isSelected) {
                        shareFileList.add(fitem3.path);
                        fitem3.isSelected = false;
                    }
                }
            }
            // Only a single file can be shared at a time
            if (shareFileList.size() != 1) {
                Toast.makeText(getActivity(), (int) R.string.limit_share_file_count, 1).show();
                return;
            }
            if (shareFileList.size() > 0) {
                Intent shareIntent = new Intent();
                shareIntent.setAction("android.intent.action.SEND");
                // On API above 29 the file is wrapped by FileProvider with the package name as
                // authority; otherwise a plain file URI is sent.
                Uri uri = Uri.fromFile(new File(shareFileList.get(0)));
                File fileSingle = new File(uri.getPath());
                if (Build.VERSION.SDK_INT > 29) {
                    shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), fileSingle));
                    shareIntent.setFlags(268435457);
                } else {
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(shareFileList.get(0))));
                }
                for (String fItem : shareFileList) {
                    if (fItem.toLowerCase().contains(".jpg") || fItem.toLowerCase().contains(".png")) {
                        isPic = true;
                    } else if (fItem.toLowerCase().contains(".ts") || fItem.toLowerCase().contains(".mp4") || fItem.toLowerCase().contains(".mkv") || fItem.toLowerCase().contains(".mov")) {
                        isVideo = true;
                    }
                }
                if (isPic && isVideo) {
                    return;
                }
                if (isPic && !isVideo) {
                    shareIntent.setType("image/*");
                } else if (isPic || !isVideo) {
                    shareIntent.setType("*/*");
                } else {
                    shareIntent.setType("video/*");
                }
                startActivity(shareIntent);
            }
            // Leaves edit mode directly rather than through setEditMode, so the select-all icon
            // keeps its state.
            isEditMode = false;
            editLayout.setVisibility(View.GONE);
            myParentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows or hides the edit bar. Leaving clears every selection, while entering keeps them, so a
     * long-pressed file stays selected. The select-all icon is reset in both cases.
     */
    private void setEditMode(boolean isEdit) {
        isEditMode = isEdit;
        editLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        if (!isEdit) {
            for (ArrayList<LocalFile> list : filemap.values()) {
                for (LocalFile fitem : list) {
                    fitem.isSelected = false;
                }
            }
        }
        iv_select_all.setSelected(false);
        myParentAdapter.notifyDataSetChanged();
    }

    // Groups files by the day part of their modification date
    private void addFileItem(LocalFile fItem) {
        // The key is the text before the first space of the formatted date, the yyyy-MM-dd part. A
        // file whose name matches one already in that day, ignoring case, is skipped. A new day is
        // appended to timelist, which is then sorted descending so the newest day is first.
        if (fItem != null) {
            String date = fItem.date.split(" ")[0];
            if (filemap.get(date) != null) {
                boolean isNewFile = false;
                Iterator<LocalFile> it = filemap.get(date).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (it.next().name.equalsIgnoreCase(fItem.name)) {
                        isNewFile = true;
                        break;
                    }
                }
                if (!isNewFile) {
                    filemap.get(date).add(fItem);
                }
            } else {
                ArrayList<LocalFile> list = new ArrayList<>();
                list.add(fItem);
                filemap.put(date, list);
                timelist.add(date);
            }
            if (timelist != null && timelist.size() > 0) {
                Collections.sort(timelist);
                Collections.reverse(timelist);
            }
        }
    }

    /**
     * Sorts each day's list ascending by date string via LocalFile.compareTo, then reverses it so
     * the newest file comes first.
     */
    private void sortFileList() {
        Collection<ArrayList<LocalFile>> fileListCollection;
        if (!(filemap == null || (fileListCollection = filemap.values()) == null)) {
            for (ArrayList<LocalFile> list : fileListCollection) {
                if (list != null) {
                    Collections.sort(list);
                    Collections.reverse(list);
                }
            }
        }
    }

    /**
     * Snapshot of one file taken when it is built. If the file does not exist, only path is set;
     * name, date and format stay null and size is 0.
     */
    class LocalFile implements Comparable<LocalFile> {
        boolean isSelected;
        public String name;
        public String path;
        public long size;
        public String date;
        String format;

        public LocalFile(String path2) {
            this.path = path2;
            File f = new File(path2);
            if (f.exists()) {
                // The name is everything after the last '/'.
                this.name = path2.substring(path2.lastIndexOf("/") + 1);
                this.size = f.length();
                this.date = LocalFilesFragment.this.sdf.format(new Date(f.lastModified()));
                // The format is the last three characters of the path: x.JPG gives JPG and y.MP4
                // gives MP4, but z.TS gives .TS.
                this.format = path2.substring(path2.length() - 3);
            }
        }

        /**
         * Compares the formatted date strings, which order like the times. A null other file, or
         * an empty or null date on either side, returns 1.
         */
        public int compareTo(LocalFile fitem) {
            if (fitem == null || TextUtils.isEmpty(fitem.date) || TextUtils.isEmpty(this.date)) {
                return 1;
            }
            return this.date.compareTo(fitem.date);
        }
    }

    /**
     * Grid adapter for one day's files. mFileList is the same list held in filemap, so flags set
     * here are seen by the edit bar's buttons.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyHolder> implements View.OnClickListener, View.OnLongClickListener {
        private MyHolder myHolder = null;
        private View mView = null;
        private LayoutInflater mInflater = null;
        private ArrayList<LocalFile> mFileList = null;

        public MyAdapter(ArrayList<LocalFile> mFileList2) {
            mInflater = LayoutInflater.from(LocalFilesFragment.this.getActivity());
            if (mFileList2 == null) {
                mFileList = new ArrayList<>();
            } else {
                mFileList = mFileList2;
            }
        }

        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mView = mInflater.inflate(R.layout.file_browser_child_item_layout, null, false);
            myHolder = new MyHolder(mView);
            return myHolder;
        }

        public void onBindViewHolder(MyHolder holder, int position) {
            // The position is stored as the item's tag so the shared click handlers can find which
            // file was touched.
            holder.itemView.setTag(Integer.valueOf(position));
            holder.tv_size.setText(Utils.getFileSize(mFileList.get(position).size));
            // Only the time part after the space is shown, so 'D T' shows T; a date with no space
            // is shown whole.
            String[] time = mFileList.get(position).date.split(" ");
            if (!TextUtils.isEmpty(mFileList.get(position).date)) {
                if (time.length > 1) {
                    holder.tv_time.setText(time[1]);
                } else {
                    holder.tv_time.setText(mFileList.get(position).date);
                }
            } else {
                holder.tv_time.setText("");
            }
            // Only JPG files get a thumbnail loaded from their path; all others show the
            // placeholder image.
            if (mFileList.get(position).format.equalsIgnoreCase("JPG")) {
                ImageUtils.displayImage(holder.iv_thumbnail, mFileList.get(position).path);
            } else {
                holder.iv_thumbnail.setImageResource(R.mipmap.img_loading);
            }
            // Checkmarks are shown only in edit mode, and each reflects its file's flag.
            holder.iv_select.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.iv_select.setSelected(mFileList.get(position).isSelected);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        }

        public int getItemCount() {
            return mFileList.size();
        }

        /**
         * In normal mode it opens the file. JPG or png opens in the in-app image viewer. Anything
         * else opens in the VLC player activity when that package is installed, or otherwise in
         * the in-app player.
         */
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.cl_file_browser_file_item) {
                Integer index = (Integer) v.getTag();
                if (!isEditMode) {
                    if (mFileList.get(index.intValue()).format.equalsIgnoreCase("JPG") || mFileList.get(index.intValue()).format.equalsIgnoreCase("png")) {
                        Intent vintent = new Intent(LocalFilesFragment.this.getActivity(), ShowImgActivity.class);
                        vintent.putExtra("fileurl", Uri.fromFile(new File(mFileList.get(index.intValue()).path)).toString());
                        vintent.addFlags(268435456);
                        LocalFilesFragment.this.startActivity(vintent);
                        return;
                    } else if (Common.isInstalled(LocalFilesFragment.this.getActivity(), "org.videolan.vlc")) {
                        Intent vlcIntent = new Intent("android.intent.action.VIEW");
                        vlcIntent.addFlags(268435456);
                        // From API 24 the file is passed as a FileProvider content URI; earlier
                        // versions get a plain file URI.
                        if (Build.VERSION.SDK_INT >= 24) {
                            Uri videoUri = FileProvider.getUriForFile(VLCApplication.getAppContext(), VLCApplication.getAppContext().getPackageName(), new File(mFileList.get(index.intValue()).path));
                            vlcIntent.addFlags(1);
                            vlcIntent.setDataAndType(videoUri, "video/*");
                        } else {
                            vlcIntent.setDataAndType(Uri.fromFile(new File(mFileList.get(index.intValue()).path)), "video/*");
                        }
                        vlcIntent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                        LocalFilesFragment.this.startActivity(vlcIntent);
                        return;
                    } else {
                        Intent intent = new Intent(LocalFilesFragment.this.getActivity(), VLCPlayerActivity.class);
                        intent.putExtra("url", Uri.fromFile(new File(mFileList.get(index.intValue()).path)).toString());
                        intent.addFlags(268435456);
                        LocalFilesFragment.this.startActivity(intent);
                        return;
                    }
                } else {
                    // limitOne clears every flag before the toggle, so the tapped file always ends
                    // up selected (false becomes true) and all others are cleared, even if it was
                    // selected before.
                    limitOne();
                    mFileList.get(index.intValue()).isSelected = !mFileList.get(index.intValue()).isSelected;
                    checkSelectAll();
                    // Refreshing the parent rebuilds every day's child adapter, so flags cleared
                    // in other days are redrawn too.
                    myParentAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A long press selects the file and turns on edit mode, which keeps existing selections.
         */
        public boolean onLongClick(View v) {
            int i = v.getId();
            if (i != R.id.cl_file_browser_file_item) {
                return false;
            }
            mFileList.get((Integer) v.getTag()).isSelected = true;
            setEditMode(true);
            return false;
        }
    }

    /**
     * One row per day key in datelist. Each bind creates a fresh grid layout manager and a child
     * adapter over that day's list from filemap.
     */
    public class MyParentAdapter extends RecyclerView.Adapter<MyParentHolder> {
        private MyParentHolder myParentHolder = null;
        private View mView = null;
        private LayoutInflater mInflater = null;
        private ArrayList<String> datelist = null;
        private MyAdapter adapter = null;

        public MyParentAdapter(ArrayList<String> datelist2) {
            mInflater = LayoutInflater.from(LocalFilesFragment.this.getActivity());
            if (datelist2 == null) {
                datelist = new ArrayList<>();
            } else {
                datelist = datelist2;
            }
        }

        public MyParentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mView = mInflater.inflate(R.layout.file_browser_parent_item_layout, parent, false);
            myParentHolder = new MyParentHolder(mView);
            return myParentHolder;
        }

        public void onBindViewHolder(MyParentHolder holder, int position) {
            String time = datelist.get(position);
            holder.tv_time.setText(time);
            holder.rv_files.setNestedScrollingEnabled(false);
            holder.rv_files.setHasFixedSize(true);
            // Two columns with vertical scrolling turned off, so the outer list does the
            // scrolling.
            layoutManager = new GridLayoutManager(getActivity(), 2) {
                public GridLayoutManager.LayoutParams generateDefaultLayoutParams() {
                    return new GridLayoutManager.LayoutParams(-1, -2);
                }

                public boolean canScrollVertically() {
                    return false;
                }
            };
            // The tag marks a recycled row that already has the spacing decoration, so a rebind
            // does not add a second one and double the 5 dp gaps.
            if (holder.rv_files.getTag() == null) {
                holder.rv_files.addItemDecoration(new GridSpacingItemDecoration(UnitConverter.dpToPx(getActivity(), 5), UnitConverter.dpToPx(getActivity(), 5)));
            }
            holder.rv_files.setTag(time);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            holder.rv_files.setLayoutManager(layoutManager);
            adapter = new MyAdapter(filemap.get(time));
            holder.rv_files.setAdapter(adapter);
        }

        public int getItemCount() {
            return datelist.size();
        }
    }

    /**
     * Holds the day label and the nested grid list for one day row.
     */
    public class MyParentHolder extends RecyclerView.ViewHolder {
        TextView tv_time;
        NoScrollRecyclerView rv_files;

        public MyParentHolder(View itemView) {
            super(itemView);
            tv_time = itemView.findViewById(R.id.tv_file_time);
            rv_files = itemView.findViewById(R.id.rv_file_list);
        }
    }

    /**
     * Empties both collections in place, keeping the same objects the adapters hold.
     */
    private void clearFile() {
        HashMap<String, ArrayList<LocalFile>> hashMap = filemap;
        if (hashMap != null) {
            hashMap.clear();
        }
        ArrayList<String> arrayList2 = timelist;
        if (arrayList2 != null) {
            arrayList2.clear();
        }
    }

    /**
     * Sums the sizes of all day lists; returns 0 when filemap is null.
     */
    private int getFileCount() {
        int cout = 0;
        HashMap<String, ArrayList<LocalFile>> hashMap = filemap;
        if (hashMap != null) {
            for (ArrayList<LocalFile> list : hashMap.values()) {
                if (list != null) {
                    cout += list.size();
                }
            }
        }
        return cout;
    }

    private void showFileCount(int cout) {
        // The count put into the {0} placeholder comes from getFileCount rather than the argument.
        fileNumTv.setText(getString(R.string.browser_file_count).replace("{0}", "" + getFileCount()));
    }

    /**
     * Sets the select-all icon only when every file in every day is selected, and the first
     * unselected file stops both loops. With no files at all, the icon ends up selected.
     */
    private void checkSelectAll() {
        boolean isAllSelected = true;
        for (ArrayList<LocalFile> list : filemap.values()) {
            if (list != null) {
                for (LocalFile fitem : list) {
                    if (!fitem.isSelected) {
                        isAllSelected = false;
                        break;
                    }
                }
            }
            if (!isAllSelected) {
                break;
            }
        }
        iv_select_all.setSelected(isAllSelected);
    }

    // Clears every selection so that only one file stays selected
    private void limitOne() {
        // Does nothing when filemap is null. Otherwise it clears the flags in every day, and the
        // caller then sets the one flag it wants.
        if (filemap != null) {
            for (ArrayList<LocalFile> list : filemap.values()) {
                if (list != null) {
                    Iterator<LocalFile> it = list.iterator();
                    while (it.hasNext()) {
                        it.next().isSelected = false;
                    }
                }
            }
        }
    }

    /**
     * Caches the grid item's views so that binding does not look them up again.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumbnail;
        ImageView iv_select;
        ImageView video_icon;
        TextView tv_size;
        TextView tv_time;

        public MyHolder(View itemView) {
            super(itemView);
            iv_thumbnail = itemView.findViewById(R.id.file_item_img);
            video_icon = itemView.findViewById(R.id.iv_file_item_video_icon);
            tv_size = itemView.findViewById(R.id.tv_file_item_file_size);
            tv_time = itemView.findViewById(R.id.tv_file_item_file_time);
            iv_select = itemView.findViewById(R.id.iv_file_item_file_select);
        }
    }
}
