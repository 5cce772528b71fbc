/*
 * Lists Wi-Fi Direct peers (WifiP2pDevice) in a RecyclerView, showing each peer's name, address
 * and a Chinese status label. The adapter keeps its own copy of the devices, and setDataSource
 * replaces that copy and redraws everything. Each bound row stores its position as a tag and sends
 * clicks to this adapter. The adapter looks the device up by that position and hands it to the
 * AdapterCallback set by setCallback.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyHolder> implements View.OnClickListener{
    private LayoutInflater  mInflater = null;
    private Context mContext = null;
    private ArrayList<WifiP2pDevice> mlist = null;
    private AdapterCallback<WifiP2pDevice> mCallback = null;

    public DeviceListAdapter(Context mContext,Collection<WifiP2pDevice> list) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        // Copies the collection into a list of its own, so later changes to the caller's
        // collection don't show until setDataSource; null yields an empty list.
        this.mlist = new ArrayList<WifiP2pDevice>();
        if(null != list)
        {
             this.mlist.addAll(list);
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_item_layout,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        WifiP2pDevice deviceEntity = mlist.get(position);
        // The position tag is how onClick finds which device was tapped; every row shares this
        // adapter as its listener.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        // Empty or null names and addresses are set to empty text, so a recycled holder doesn't
        // keep the previous device's text.
        if(!TextUtils.isEmpty(deviceEntity.deviceName))
        {
            holder.tv_device_name.setText(deviceEntity.deviceName);
        }
        else
        {
            holder.tv_device_name.setText("");
        }

        if(!TextUtils.isEmpty(deviceEntity.deviceAddress))
        {
            holder.tv_device_address.setText(deviceEntity.deviceAddress);
        }
        else
        {
            holder.tv_device_address.setText("");
        }
        /**
         * Indicates that this device has been connected to a peer.
         */
        if(deviceEntity.status == WifiP2pDevice.CONNECTED) {
            // The labels in order read Connected, Invited, Failed, Available and Unavailable; a
            // status that matches none of these constants shows Unknown.
            holder.tv_device_status.setText("已连接");
        }
        /**
         * Indicates this device has been invited to a peer.
         */
        else if(deviceEntity.status == WifiP2pDevice.INVITED) {
            holder.tv_device_status.setText("已邀请");
        }
        /**
         * Indicates this device has failed to connect.
         */
        else if(deviceEntity.status == WifiP2pDevice.FAILED) {
            holder.tv_device_status.setText("失败");
        }

        /**
         * Indicates this device is available for any connection attempt.
         */
        else if(deviceEntity.status == WifiP2pDevice.AVAILABLE) {
            holder.tv_device_status.setText("可用");
        }
        /**
         *  Indicates this device is out of range or turned off.
         */
        else if(deviceEntity.status == WifiP2pDevice.UNAVAILABLE) {
            holder.tv_device_status.setText("不可用");
        }
        else
        {
            holder.tv_device_status.setText("未知");
        }
    }

    @Override
    public int getItemCount() {
        return mlist != null ? mlist.size() : 0;
    }

    @Override
    public void onClick(View view) {
        Object obj = view.getTag();
        // Clicks are ignored until setCallback supplies a listener, and also when the view carries
        // no position tag.
        if(null != mCallback && null != obj)
        {
            // The tag holds an Integer that is unboxed here; it is the position from the last
            // bind, so tapping the third row passes mlist.get(2).
            int position = (int)obj;
            mCallback.onViewClick(mlist.get(position));
        }

    }

    public class MyHolder extends RecyclerView.ViewHolder{
        public TextView tv_device_name = null;
        public TextView tv_device_address = null;
        public TextView tv_device_status = null;
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            tv_device_name = itemView.findViewById(R.id.tv_item_device_name);
            tv_device_address = itemView.findViewById(R.id.tv_item_device_address);
            tv_device_status = itemView.findViewById(R.id.tv_item_device_status);
        }
    }
    public void setDataSource(Collection<WifiP2pDevice> list)
    {
        // Clears before adding, so the adapter holds only the new devices; null leaves it empty,
        // and notifyDataSetChanged then rebinds every row.
        this.mlist.clear();
        if(null != list)
        {
            this.mlist.addAll(list);
        }
        notifyDataSetChanged();
    }


    public void setCallback(AdapterCallback<WifiP2pDevice> callback) {
        this.mCallback = callback;
    }
}
