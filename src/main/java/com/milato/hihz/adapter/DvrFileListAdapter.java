/*
 * Turns a date-keyed map of FileNodes into one flat list of date texts and files, and picks each
 * row's layout from the class of its entry. Selection state lives in each FileNode's mSelected
 * field, so it survives rebinding, and the adapter reports every change of a mark to the listener.
 * Subclasses decide where each cell's thumbnail comes from through loadThumb.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.GlideQueueManager;

import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * Two-column grid of camera files grouped by date: a full-width date row (view type 0) before
 * each day's cells (view type 1). A long press starts choose mode (HZ000112/HZ000113); in choose
 * mode a tap marks or unmarks a file, otherwise it opens it. Subclasses load the thumbnails.
 */
public abstract class DvrFileListAdapter extends RecyclerView.Adapter<DvrFileListAdapter.MyHolder> {

    /**
     * onItemClick fires for taps outside choose mode; onSelectItem fires for every change of a
     * file's mark, including the long press that starts choose mode.
     */
    public interface OnItemClickListener {
        void onItemClick(FileNode fileNode);

        void onSelectItem(FileNode fileNode);
    }

    protected final Context mContext;
    /**
     * Left null until setGlideQueueManager is called; the subclasses that queue thumbnails read it
     * on every bind.
     */
    protected GlideQueueManager mGlideQueueManager;
    // Date texts (rows) and FileNodes (cells) in display order.
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Read when a cell is tapped, so changing it alters what existing cells do even before they
     * rebind.
     */
    private boolean isShowChoose;
    private OnItemClickListener listener;

    /**
     * Package-private, so only the grids in this package subclass it.
     */
    DvrFileListAdapter(Context context) {
        mContext = context;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setGlideQueueManager(GlideQueueManager glideQueueManager) {
        mGlideQueueManager = glideQueueManager;
    }

    public void setChooseStatus(boolean showChoose) {
        isShowChoose = showChoose;
        // Rebinds every cell so the mark icons appear or vanish.
        notifyDataSetChanged();
    }

    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Shows the grouped files; without more pages a last row says that all files are listed.
     */
    public void refresh(LinkedHashMap<String, ArrayList<FileNode>> fileMap, boolean hasMore) {
        items.clear();
        for (Map.Entry<String, ArrayList<FileNode>> entry : fileMap.entrySet()) {
            // Each key becomes a row followed by that day's files in list order, and the map's
            // insertion order sets the order of the days.
            items.add(entry.getKey());
            items.addAll(entry.getValue());
        }
        // An empty listing gets no closing row, so nothing is shown at all.
        if (!hasMore && !items.isEmpty()) {
            // This text is not a FileNode, so it is drawn with the date-row layout.
            items.add(mContext.getString(R.string.no_more_files));
        }
        notifyDataSetChanged();
    }

    protected abstract void loadThumb(ImageView imageView, FileNode node);

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a FileNode gets view type 0, whether it is a date or the closing
        // text.
        return items.get(position) instanceof FileNode ? 1 : 0;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(mContext).inflate(viewType == 0
                ? R.layout.item_dvr_file_date : R.layout.item_common_filelist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Object item = items.get(position);
        if (!(item instanceof FileNode)) {
            // Date rows and the closing row set only tvTime.
            holder.tvTime.setText((String) item);
            return;
        }
        FileNode node = (FileNode) item;
        // Cells show only the time of day; the date is in the row above.
        holder.tvTime.setText(node.mTime.substring(node.mTime.indexOf(' ') + 1));
        // A size of zero or less leaves the size text blank.
        holder.tvFilesize.setText(node.mSize > 0 ? FileUtil.getFileSize(node.mSize) : "");
        holder.choose.setVisibility(isShowChoose ? View.VISIBLE : View.GONE);
        // Rebound from the node, so marks survive scrolling.
        holder.choose.setSelected(node.mSelected);
        loadThumb(holder.ivImg, node);
        // The node is captured at bind time, and the listener is set again on every bind, so a
        // recycled view always acts on its current file.
        holder.itemView.setOnClickListener(v -> {
            if (isShowChoose) {
                // Toggles the mark on the node itself and updates the icon at once, without a
                // rebind.
                node.mSelected = !node.mSelected;
                holder.choose.setSelected(node.mSelected);
                if (listener != null) {
                    listener.onSelectItem(node);
                }
            } else if (listener != null) {
                listener.onItemClick(node);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // In choose mode a long press does nothing more, but it is still consumed.
            if (!isShowChoose) {
                // The pressed file starts the selection; the browser shows its edit bar.
                node.mSelected = true;
                if (listener != null) {
                    listener.onSelectItem(node);
                }
                EventBus.getDefault().post(true, "HZ000112");
                EventBus.getDefault().post(true, "HZ000113");
            }
            // Returning true consumes the press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MyHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvFilesize;
        ImageView ivImg, choose;

        MyHolder(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvFilesize = itemView.findViewById(R.id.tv_filesize);
            ivImg = itemView.findViewById(R.id.iv_img);
            choose = itemView.findViewById(R.id.choose);
        }
    }
}
