/*
 * Binds a grid of camera files in which each cell shows the time part of the node's timestamp, a
 * formatted size, a thumbnail fetched over HTTP from the camera and, in choose mode, a selection
 * mark. getThumbImage derives the thumbnail path from the file name with a naming rule that
 * depends on the device type, and then Glide loads it. In choose mode a click reports a selection
 * and redraws every cell; otherwise it reports an item click. Long presses post two EventBus
 * events.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.vlc.VLCApplication;

import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;

import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewVideoFileListAdapter extends RecyclerView.Adapter<NewVideoFileListAdapter.MyHolder> {

    private Context mContext = null;

    private LayoutInflater mInflater = null;

    /**
     * Held as given, so changes the caller makes appear on the next bind; a null list yields zero
     * items.
     */
    private List<FileNode> fileMap = null;

    /**
     * The last node the user clicked, overwritten on each click.
     */
    private FileNode fileNode = null;

    /**
     * Read only during bind, so a change shows once the cells are rebound.
     */
    private boolean isShowChoose;

    public void setChooseStatus(boolean showChoose) {
        this.isShowChoose = showChoose;
    }
    private OnItemClickListener listener;
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * onSelectItem fires in choose mode and onItemClick otherwise; neither fires while no listener
     * is set.
     */
    public interface OnItemClickListener {
        void onItemClick(FileNode actionNode);
        void onSelectItem(FileNode actionNode);
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvFilesize;
        ImageView iv_img,choose;

        public MyHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_time);
            tvFilesize = itemView.findViewById(R.id.tv_filesize);
            iv_img = itemView.findViewById(R.id.iv_img);
            choose = itemView.findViewById(R.id.choose);
        }
    }

    public NewVideoFileListAdapter(Context context,  List<FileNode> fileMap) {
        this.mContext = context;
        this.fileMap = fileMap;
    }


    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_common_filelist, null, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyHolder holder, final int position) {
        String mName = fileMap.get(position).mName;
        String mTime = fileMap.get(position).mTime;
        // Keeps only the second space-separated token, so "D T" displays "T"; a timestamp with no
        // space throws ArrayIndexOutOfBoundsException.
        mTime = mTime.split(" ")[1];
        holder.tvDate.setText(mTime);
        getThumbImage(holder.iv_img,mName);
        String fileSize = FileUtil.getFileSize(fileMap.get(position).mSize);
        holder.tvFilesize.setText(fileSize);
        holder.choose.setVisibility(isShowChoose ? View.VISIBLE : View.GONE);
        // The mark's selected state mirrors the node's flag, which is why a selection click
        // redraws all cells.
        holder.choose.setSelected(fileMap.get(position).ismSelected());
        // Returning false leaves the long press unconsumed, so Android still performs a click on
        // release.
        holder.iv_img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EventBus.getDefault().post(true,"HZ000112");
                EventBus.getDefault().post(true,"HZ000113");
                return false;
            }
        });
        holder.iv_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Uses the position captured at bind time, which matches the right node only
                    // while the list is unchanged since that bind.
                    fileNode = fileMap.get(position);
                    if (isShowChoose) {
                        listener.onSelectItem(fileNode);
                        // Redraws every cell after the listener runs, so each mark shows the
                        // node's current selected flag.
                        notifyDataSetChanged();
                    } else {
                        listener.onItemClick(fileNode);
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list throws here and is reported as zero items.
        try {
            return fileMap.size();
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Turns a file path into the camera URL of its thumbnail and loads that URL into the view; a
     * null view or an empty tag returns without loading.
     */
    private void getThumbImage(ImageView rfimage,String tag) {
        if (rfimage == null || TextUtils.isEmpty(tag))
            return;
        if (tag != null && !TextUtils.isEmpty(tag)) {
            Log.e("hidvr", "tag=" + tag+ "  " );
            if (FileUtil.isVideoFile(tag)) {
                // For "/dir/name.mp4", the last slash and last dot split the path into "/dir/",
                // "name" and ".mp4". If the dot comes before the last slash, or either character
                // is missing, the path is cleared.
                if(tag.contains(".")&&tag.contains("/")) {
                    int startIndex = tag.lastIndexOf("/");
                    int endIndex = tag.lastIndexOf(".");
                    if (endIndex > startIndex) {
                        String part1 = tag.substring(0, startIndex + 1);
                        String part2 = tag.substring(startIndex + 1, endIndex);
                        String part3 = tag.substring(endIndex);
                        if(VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.HS03.getVal()||VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.HS03t.getVal() ) {
                            // Gives "/dir/.name.mp4.thumb" for the HS03 and HS03t device types.
                            tag= part1+"."+part2+part3+".thumb";
                        } else if(VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.U5e.getVal()||VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.SG09e.getVal()||VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.HS02e.getVal() || VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.HS02te.getVal()|| VLCApplication.getAppContext().getDeviceType().getVal() == Type.DeviceType.HIDVRa.getVal()) {
                            // Gives "/dir/.name_tb.jpg" for the five device types listed; every
                            // other type gets "/dir/.name.jpg".
                            tag= part1+"."+part2+"_tb.jpg";
                        } else {
                            tag= part1+"."+part2+".jpg";
                        }
                    } else {
                        tag="";
                    }
                    Log.e("hidvr", "path=" + tag);
                } else {
                    tag="";
                }
            } else if(!FileUtil.isImageFile(tag)){
                // Reached for files that are not videos and that FileUtil does not treat as
                // images; image files keep their own path as the thumbnail.
                tag="";
            }
        } else {
            tag="";
        }
        // When the tag has been cleared, the URL is only the camera's base address.
        String gif = "http://" + CameraCommand.getCameraIp() + tag;
        // Caching on disk avoids fetching the same thumbnail from the camera again. The loading
        // image shows while waiting and after a failure, and both listener callbacks return false
        // so Glide's normal handling still applies.
        Glide.with(mContext)
                .load(gif)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (!TextUtils.isEmpty(model.toString())) {
                            if(VLCApplication.getAppContext().getDeviceType().getVal() ==  Type.DeviceType.SG09c.getVal()) {
                                Log.e("TAGTAG---", model.toString());
                                String string = model.toString().replace("http://", "").replace("https://", "");
                                String[] numbers = string.split("/");
                                StringBuilder str = new StringBuilder();
                                str.append("http://192.168.1.1/thumb/");
                                for (int i = 1; i < numbers.length - 1; i++) {
                                    str.append(numbers[i]).append("/");
                                }
                                if (numbers.length > 0) {
                                    if(numbers[numbers.length - 1].indexOf(".")==0){
                                        str.append(numbers[numbers.length - 1].substring(1).replace(".jpg", ".ts"));
                                    }else {
                                        str.append(numbers[numbers.length - 1].replace(".jpg", ".ts"));
                                    }
                                }
                                str.append("?t=" + new Date().getTime());
                            }
                        }
                        return false;
                    }
                })
                .error(R.mipmap.img_loading)
                .placeholder(R.mipmap.img_loading)
                .centerCrop()
                .into(rfimage);

    }
}
