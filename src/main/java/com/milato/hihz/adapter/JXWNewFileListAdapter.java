/*
 * Grid adapter that groups files under date header rows and supports a download mode with single
 * selection. setDataSource copies the files in, and makeFileList turns them into showFileList, a
 * flat list mixing headers, header blanks, item blanks and files. getItemViewType returns each
 * entry's list type, so onCreateViewHolder picks the header or file layout. Outside download mode
 * a tap reaches the AdapterCallback; inside it a tap toggles selection, and a long press switches
 * the mode on. Thumbnails load only while isGlideClear is true, which setDataSource sets and
 * clearImage resets.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.JXWFileInfoEntity;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;

public class JXWNewFileListAdapter extends RecyclerView.Adapter<JXWNewFileListAdapter.MyHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Cells per row used by makeFileList for padding; each header takes a full row of spanCount
     * entries.
     */
    private int spanCount = 2;


    /**
     * fileList holds the real files; showFileList is what RecyclerView sees, with headers and
     * blank cells interleaved.
     */
    private ArrayList<JXWFileInfoEntity> fileList = null;
    private ArrayList<JXWFileInfoEntity> showFileList = null;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private boolean loadThumbFlag = true;

    private AdapterCallback<JXWFileInfoEntity> mCallback = null;

    /**
     * isDownload shows the selection marks and turns taps into selection; isGlideClear gates
     * thumbnail loading.
     */
    private boolean isDownload = false;
    private boolean isGlideClear = false;

    public JXWNewFileListAdapter(Context context, ArrayList<JXWFileInfoEntity> list) {
        mContext = context;
        showFileList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        // A non-null list is kept by reference and not grouped here, so nothing shows until
        // setDataSource runs; with null, makeFileList runs on an empty list and adds nothing.
        if (list != null) {
            fileList = list;
        } else {
            fileList = new ArrayList<JXWFileInfoEntity>();

            makeFileList();
        }
    }

    // Groups files by date: each date gets a header row padded to spanCount cells,
    // and the previous group's last row is filled with blank cells.
    private void makeFileList() {
        // Appends to showFileList without clearing it, so callers clear it first, as setDataSource
        // does.
        if (fileList == null || showFileList == null || spanCount <= 0) {
            return;
        } else {
            // num counts files in the current date group, and date holds the group currently open.
            int num = 0;
            String date = "";
            // Sorting then reversing puts the files in descending natural order; grouping relies
            // on that order keeping files of one date adjacent, since a date that appears again
            // later opens a second group.
            Collections.sort(fileList);
            Collections.reverse(fileList);
            for (int i = 0; i < fileList.size(); i++) {
                if (!date.equalsIgnoreCase(fileList.get(i).getDate())) {
                    // Pads the previous group's last row: with spanCount 2 and 3 files, 3 % 2 = 1,
                    // so one itemblank is added. Example: date A with 3 files and date B with 1
                    // file give A header, A blank, 3 files, itemblank, B header, B blank, 1 file,
                    // 9 entries in all; the final group is not padded.
                    if ((num % spanCount) != 0) {
                        for (int j = (num % spanCount); j < spanCount; j++) {
                            JXWFileInfoEntity emptyInfo = new JXWFileInfoEntity();
                            emptyInfo.setmListType(Type.FileListType.itemblank);
                            showFileList.add(emptyInfo);
                        }
                    }

                    for (int j = 0; j < spanCount; j++) {
                        JXWFileInfoEntity dateInfo = new JXWFileInfoEntity();
                        dateInfo.setDate(fileList.get(i).getDate());
                        if (j == 0) {
                            dateInfo.setmListType(Type.FileListType.category);
                        } else {
                            dateInfo.setmListType(Type.FileListType.categoryblank);
                        }
                        showFileList.add(dateInfo);
                    }
                    // Reset after the headers; the ++num below then counts the group's first file.
                    num = 0;
                }
                ++num;
                showFileList.add(fileList.get(i));
                date = fileList.get(i).getDate();
            }
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // category and categoryblank share the header layout, and item and itemblank share the
        // file layout, so blank cells still get a holder of the right shape.
        if(viewType == Type.FileListType.category.getVal() || viewType == Type.FileListType.categoryblank.getVal()) {
            view = mInflater.inflate(R.layout.file_browser_parent_item_layout,parent,false);
        } else if(viewType == Type.FileListType.item.getVal() || viewType == Type.FileListType.itemblank.getVal()) {
            view = mInflater.inflate(R.layout.file_browser_child_item_layout,parent,false);
        }

        return new MyHolder(view,viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's value is the view type, which onCreateViewHolder maps back to a layout.
        return showFileList.get(position).getmListType().getVal();
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        JXWFileInfoEntity entity = showFileList.get(position);

        if (entity.getmListType().getVal() == Type.FileListType.categoryblank.getVal() ||
                (entity.getmListType().getVal() == Type.FileListType.itemblank.getVal()) ||
                (entity.getmListType().getVal() == Type.FileListType.unknow.getVal())) {
            // Blank and unknown entries stay in the list to fill grid cells but are hidden.
            holder.itemView.setVisibility(View.GONE);
        } else {
            // A holder that last showed a blank entry can be reused for the same view type, so its
            // visibility must be restored.
            holder.itemView.setVisibility(View.VISIBLE);
            if (entity.getmListType().getVal() == Type.FileListType.category.getVal()) {
                if (!TextUtils.isEmpty(entity.getDate())) {
                    holder.tv_date.setText(entity.getDate());
                } else {
                    holder.tv_date.setText("");
                }
            } else if (entity.getmListType().getVal() == Type.FileListType.item.getVal()) {
                // The position tag lets onClick find the entry; only file entries register click
                // and long-click listeners.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
                holder.tv_size.setText(FileUtil.getFileSize(entity.getSize()));
                holder.iv_thumbnail.setImageResource(R.mipmap.img_loading);

                // Selection marks show only in download mode, reflecting each entry's select flag.
                holder.iv_select.setVisibility(isDownload ? View.VISIBLE : View.GONE);

                holder.iv_select.setSelected(entity.isSelect());
                holder.iv_select.setTag(position);
                // Path checks come first: a path containing Movie, RO or EMR counts as video even
                // if the type says image. Otherwise Photo in the path or an image type counts as
                // image, and anything else shows no icon and keeps the loading image.
                if (entity.getFilePath().contains("Movie") || entity.getFilePath().contains("RO") || entity.getFilePath().contains("EMR") || entity.getmFileType().getVal() == Type.FileType.video.getVal()) {
                    holder.video_icon.setVisibility(View.VISIBLE);
                    // Thumbnails are requested only after setDataSource and before clearImage;
                    // video uses code 4001 and image uses 4002.
                    if (isGlideClear) {
                        if (!TextUtils.isEmpty(entity.getRealPath())) {
                            String jxwThumbUrl = JXWCommand.getVideoThumb(4001,entity.getRealPath());
                            ImageUtils.displayImage(holder.iv_thumbnail, jxwThumbUrl);
                        }
                    }
                } else if (entity.getFilePath().contains("Photo") || entity.getmFileType().getVal() == Type.FileType.image.getVal()) {
                    holder.video_icon.setVisibility(View.GONE);
                    if (isGlideClear) {
                        if (!TextUtils.isEmpty(entity.getRealPath())) {
                            String jxwThumbUrl = JXWCommand.getVideoThumb(4002,entity.getRealPath());
                            ImageUtils.displayImage(holder.iv_thumbnail, jxwThumbUrl);
                        }
                    }
                } else {
                    holder.video_icon.setVisibility(View.GONE);
                }
                if(!TextUtils.isEmpty(entity.getHmsTime()))
                {
                    holder.tv_time.setText(entity.getHmsTime());
                }
                else
                {
                    holder.tv_time.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return (showFileList == null)?0:(showFileList.size());
    }

    public void setDataSource(ArrayList<JXWFileInfoEntity> fileList ) {
        this.isGlideClear = true;
        if (fileList != null) {
            // Copies the argument before clearing, because the caller may pass the very list this
            // adapter holds, which clear would otherwise empty.
            ArrayList<JXWFileInfoEntity> newFiles = new ArrayList<>(fileList);
            this.fileList.clear();
            this.showFileList.clear();
            this.fileList.addAll(newFiles);

            // Rebuilds showFileList from the new files; one full refresh then rebinds every row.
            makeFileList();

            notifyDataSetChanged();
        } else {
            this.fileList.clear();
            this.showFileList.clear();
            notifyDataSetChanged();
        }
    }

    public void setCallback(AdapterCallback<JXWFileInfoEntity> callback) {
        this.mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        // iv_select carries its own position tag, and tapping it toggles that file without
        // touching other selections.
        if (view.getId() == R.id.iv_file_item_file_select) {
            Object obj = view.getTag();
            if (null != obj) {
                int position = (int)obj;
                if (showFileList.get(position).getmListType().getVal() == Type.FileListType.item.getVal()) {
                    showFileList.get(position).setSelect(!showFileList.get(position).isSelect());
                    notifyItemChanged(position);
                }
            }
        } else if( view.getId() == R.id.cl_file_browser_file_item) {
            if (isDownload) {
                Object obj = view.getTag();
                if (null != obj) {
                    int position = (int)obj;
                    if (showFileList.get(position).getmListType().getVal() == Type.FileListType.item.getVal()) {
                        // Single selection: remember the old state, clear the first selected file,
                        // then flip this one. Example: with file 3 selected, tapping file 5 clears
                        // 3 and selects 5; tapping 5 again finds it was selected, so it ends
                        // unselected.
                        boolean wasSelected = showFileList.get(position).isSelect();
                        setALLUnSelect();
                        showFileList.get(position).setSelect(!wasSelected);
                        notifyItemChanged(position);
                    }
                }
            } else {
                // Outside download mode a tap on a file goes to the callback together with the
                // row's view id.
                if (null != mCallback) {
                    Object obj = view.getTag();
                    if (null != obj) {
                        int position = (int)obj;
                        if (showFileList.get(position).getmListType().getVal() == Type.FileListType.item.getVal()) {
                            mCallback.onViewClick(R.id.cl_file_browser_file_item,showFileList.get(position));
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press always enters download mode and rebinds all rows so the selection marks
        // appear.
        isDownload = true;

        if (isDownload == true) {
            notifyDataSetChanged();
        }

        if (null != mCallback) {
            mCallback.onViewLongClick(view.getId());
        }
        // Returning false leaves the long press unconsumed, so the view can still deliver its
        // normal click when released.
        return false;
    }

    /**
     * Sets the flag on every file entry but does not notify; call notifyDataSetChanged afterwards
     * to redraw.
     */
    public void setSelect(boolean isSelect) {
        if(null != showFileList)
        {
            for(JXWFileInfoEntity entity:showFileList)
            {
                if(entity.getmListType() == Type.FileListType.item )
                {
                     entity.setSelect(isSelect);
                }
            }
        }
    }

    public void setDownload(boolean isDownload) {
        // Refreshes only when the mode actually changes.
        if ((isDownload) != this.isDownload) {
            this.isDownload = isDownload;

            notifyDataSetChanged();
        }

    }
    /**
     * Stops at the first selected file it clears, which is enough while onClick keeps selection
     * single; only that row is refreshed.
     */
    public void setALLUnSelect()
    {
        if(null != showFileList)
        {
            for(int i = 0;i<showFileList.size();i++)
            {
                JXWFileInfoEntity entity = showFileList.get(i);
                if(entity.getmListType() == Type.FileListType.item && entity.isSelect() )
                {
                    entity.setSelect(false);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Scans showFileList, so the type check skips headers and blanks and the result follows the
     * grouped display order.
     */
    public ArrayList<JXWFileInfoEntity> getSelectFileList() {
        ArrayList<JXWFileInfoEntity> selectList = new ArrayList<>();
        for(JXWFileInfoEntity entity:showFileList)
        {
            if(entity.getmListType() == Type.FileListType.item && entity.isSelect() )
            {
                selectList.add(entity);
            }
        }

        return selectList;
    }

    /**
     * Turns thumbnail requests off until the next setDataSource, then calls ImageUtils.clearGlide.
     */
    public void clearImage() {
        isGlideClear = false;
        ImageUtils.clearGlide();
    }

    public class MyHolder extends RecyclerView.ViewHolder{
        private TextView tv_date = null;

        ImageView iv_thumbnail;
        ImageView video_icon;
        TextView tv_size;
        TextView tv_time;
        ImageView iv_select;
        LinearLayout cl_thum;

        /**
         * Only the views of the given type's layout are looked up; the other group's fields stay
         * null.
         */
        public MyHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            if(viewType == Type.FileListType.category.getVal() || viewType == Type.FileListType.categoryblank.getVal()) {
                tv_date = itemView.findViewById(R.id.tv_file_time);
            } else if(viewType == Type.FileListType.item.getVal() || viewType == Type.FileListType.itemblank.getVal()) {
                iv_thumbnail = itemView.findViewById(R.id.file_item_img);
                video_icon = itemView.findViewById(R.id.iv_file_item_video_icon);
                tv_size = itemView.findViewById(R.id.tv_file_item_file_size);
                tv_time = itemView.findViewById(R.id.tv_file_item_file_time);
                iv_select = itemView.findViewById(R.id.iv_file_item_file_select);
                cl_thum = itemView.findViewById(R.id.ll_file_browser_file_thum);
            }
        }
    }

}
