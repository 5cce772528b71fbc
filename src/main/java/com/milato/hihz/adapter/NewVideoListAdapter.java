/*
 * Shows one row per key of an insertion-ordered map, with the key as a header and a two-column
 * grid of that key's FileNode list bound through a new NewVideoFileListAdapter. The choose flag
 * and click listener stored here are copied into each child adapter at bind time, so changes to
 * them take effect only when rows are rebound.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewVideoListAdapter extends RecyclerView.Adapter<NewVideoListAdapter.MyHolder> {
    private Context mContext = null;

    private LayoutInflater mInflater = null;

    /**
     * Iteration follows insertion order, and that order fixes the row order.
     */
    private LinkedHashMap<String, ArrayList<FileNode>> fileMap = new LinkedHashMap<>();

    private NewVideoFileListAdapter commonFileListAdapter = null;


    private boolean isShowChoose;
    private NewVideoFileListAdapter.OnItemClickListener listener;
    /**
     * Adds nothing to the child adapter's interface; setListener accepts that parent type.
     */
    public interface OnItemClickListener extends NewVideoFileListAdapter.OnItemClickListener {}
    public void setListener(NewVideoFileListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * Empties the map in place, which also empties any map the caller passed to setDate.
     */
    public void clear(){
        fileMap.clear();
        notifyDataSetChanged();
    }

    public void setChooseStatus(boolean showChoose) {
        this.isShowChoose = showChoose;
    }
    class MyHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        RecyclerView ll_item;


        public MyHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            ll_item = itemView.findViewById(R.id.rv_list);
        }
    }

    public NewVideoListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces the map reference without redrawing, so the caller must notify the adapter
     * afterwards.
     */
    public void setDate(LinkedHashMap<String, ArrayList<FileNode>> fileMap) {
        this.fileMap = fileMap;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_all_item, null, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        // The key array is rebuilt on each bind, so position n maps to the n-th inserted key.
        Object[] obj = fileMap.keySet().toArray();
        holder.tvDate.setText(obj[position].toString());
        List<FileNode> timeencity = fileMap.get(obj[position].toString());
        // A new layout manager and child adapter on every bind make the row pick up the current
        // choose flag and listener; the field keeps only the most recently bound child.
        holder.ll_item.setLayoutManager(new GridLayoutManager(mContext,2));
        commonFileListAdapter = new NewVideoFileListAdapter(mContext,timeencity);
        commonFileListAdapter.setChooseStatus(isShowChoose);
        commonFileListAdapter.setListener(listener);
        holder.ll_item.setAdapter(commonFileListAdapter);
    }

    @Override
    public int getItemCount() {
        try {
            return fileMap.size();
        }catch (Exception e){
            return 0;
        }
    }

}
