/*
 * Shows a flat grid of files with thumbnail, size and time, without date headers or click
 * handling. Video files get a play icon and a thumbnail URL built by JXWCommand.getVideoThumb with
 * code 4001; other files use 4002, and ImageUtils displays the result. The list passed to the
 * constructor or to notifyAllData is kept by reference, not copied, so changes the caller makes to
 * it appear after the next notify.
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

public class JXWChildFileListAdapter extends RecyclerView.Adapter<JXWChildFileListAdapter.MyHolder>{

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ArrayList<JXWFileInfoEntity> fileList = null;
    private boolean loadThumbFlag = true;

    public JXWChildFileListAdapter(Context context, ArrayList<JXWFileInfoEntity> list, boolean flag){
        mContext = context;
        mInflater = LayoutInflater.from(context);

        if (list != null) {
            fileList = list;
        } else {
            fileList = new ArrayList<JXWFileInfoEntity>();
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with no parent, so the layout root's layout_ attributes are not applied and
        // RecyclerView gives the row default layout params.
        View view = mInflater.inflate(R.layout.file_browser_child_item_layout,null);

        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        JXWFileInfoEntity fileInfo = fileList.get(position);
        // FileUtil.getFileSize formats the entity's raw size value for display.
        holder.tv_size.setText(FileUtil.getFileSize(fileInfo.getSize()));
        // Resets to the loading image first, because holders are reused and would otherwise show
        // the previous file's thumbnail until the new one loads.
        holder.iv_thumbnail.setImageResource(R.mipmap.img_loading);

        // Only the entity's file type decides whether a file counts as video; its path is not
        // checked here.
        if (fileInfo.getmFileType().getVal() == Type.FileType.video.getVal()) {
            holder.video_icon.setVisibility(View.VISIBLE);
            if (loadThumbFlag) {
                // Files with no real path keep the loading image, since no thumbnail URL can be
                // built for them.
                if (!TextUtils.isEmpty(fileInfo.getRealPath())) {
                    String jxwThumbUrl = JXWCommand.getVideoThumb(4001,fileInfo.getRealPath());
                    ImageUtils.displayImage(holder.iv_thumbnail,jxwThumbUrl);
                }
            }
        } else {
            holder.video_icon.setVisibility(View.GONE);
            if (loadThumbFlag) {
                if (!TextUtils.isEmpty(fileInfo.getRealPath())) {
                    String jxwThumbUrl = JXWCommand.getVideoThumb(4002,fileInfo.getRealPath());
                    ImageUtils.displayImage(holder.iv_thumbnail,jxwThumbUrl);
                }
            }
        }
        // An empty time is written as empty text to clear what a recycled holder showed.
        if(!TextUtils.isEmpty(fileInfo.getHmsTime()))
        {
            holder.tv_time.setText(fileInfo.getHmsTime());
        }
        else
        {
            holder.tv_time.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return (fileList != null)?(fileList.size()):(0);
    }

    /**
     * Replaces the list reference, with null becoming an empty list, then rebinds all rows; the
     * flag argument is not read.
     */
    public void notifyAllData(ArrayList<JXWFileInfoEntity> list, boolean flag) {
        if (list != null) {
            fileList = list;
        } else {
            fileList = new ArrayList<JXWFileInfoEntity>();
        }
        notifyDataSetChanged();
    }

    public class MyHolder extends RecyclerView.ViewHolder{
        ImageView iv_thumbnail;
        ImageView video_icon;
        TextView tv_size;
        TextView tv_time;
        ImageView iv_select;
        LinearLayout cl_thum;

        public MyHolder(@NonNull View itemView) {
            super(itemView);
            iv_thumbnail = itemView.findViewById(R.id.file_item_img);
            video_icon = itemView.findViewById(R.id.iv_file_item_video_icon);
            tv_size = itemView.findViewById(R.id.tv_file_item_file_size);
            tv_time = itemView.findViewById(R.id.tv_file_item_file_time);
            iv_select = itemView.findViewById(R.id.iv_file_item_file_select);
            cl_thum = itemView.findViewById(R.id.ll_file_browser_file_thum);
        }
    }
}
