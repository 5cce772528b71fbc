/*
 * RecyclerView adapter whose row holds a date label and a nested list. It reports zero items, so
 * RecyclerView never creates or binds any of its rows.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;

public class CloudMovieTimeAdapter extends RecyclerView.Adapter<CloudMovieTimeAdapter.MyHolder>
        implements View.OnClickListener {
    private LayoutInflater mInflater = null;
    private Context mContext = null;

    /**
     * Keeps the context for building the nested list's layout manager, plus an inflater derived
     * from it.
     */
    public CloudMovieTimeAdapter(Context mContext) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_item_layout,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        // Each bind gives the nested list a new vertical LinearLayoutManager and empties the date
        // label.
        holder.rv.setLayoutManager(new LinearLayoutManager(mContext));
        holder.tv_car_monitor_date.setText("");
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onClick(View view) {

    }

    public class MyHolder extends RecyclerView.ViewHolder{
        public TextView tv_car_monitor_date = null;
        public RecyclerView rv = null;
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            tv_car_monitor_date = itemView.findViewById(R.id.tv_car_monitor_date);
            rv = itemView.findViewById(R.id.rv);

        }
    }

}
