/*
 * Lists option strings in menu_setting_value_item rows and reports each tap to one listener with
 * the item and its current adapter position.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;

import java.util.ArrayList;

/**
 * One row per option text; a tap reports the text and its index.
 */
public class SettingCommonItemAdapter extends RecyclerView.Adapter<SettingCommonItemAdapter.MyHolder> {
    private final Context mContext;
    /**
     * Replaced, not copied, by setDataSource; it starts empty so the list shows nothing before
     * data arrives.
     */
    private ArrayList<String> mData = new ArrayList<>();
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(String item, int position);
    }

    public SettingCommonItemAdapter(Context context) {
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setDataSource(ArrayList<String> data) {
        // Keeps the caller's list, so later changes to that list show only after another notify.
        mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.menu_setting_value_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        String item = mData.get(position);
        holder.tvValue.setText(item);
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The text is the one bound, while the index is read at click time; it is -1
                // (RecyclerView.NO_POSITION) if the row was removed before the tap was handled.
                mListener.onItemClick(item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class MyHolder extends RecyclerView.ViewHolder {
        TextView tvValue;

        MyHolder(@NonNull View itemView) {
            super(itemView);
            tvValue = itemView.findViewById(R.id.menu_value_tv);
            // The layout's selection mark is hidden in every row of this list.
            itemView.findViewById(R.id.select_iv).setVisibility(View.GONE);
        }
    }
}
