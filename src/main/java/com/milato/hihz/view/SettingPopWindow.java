/*
 * Popup list that shows the allowed values of one setting and marks the current one with an icon.
 * The constructor takes the value list and current value from the setting and builds a ListView
 * with an inner adapter as the content. It makes the popup full-width and focusable, so a touch
 * outside closes it. Choosing a row hands the value string to the listener and dismisses the
 * popup.
 */
package com.milato.hihz.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

import java.util.List;

public class SettingPopWindow extends PopupWindow {
    List<String> mData;
    String curVal;
    LayoutInflater mInflater;
    ListView listView;
    SettingValueAdapter mAdapter;
    OnSettingItemClickListener listener;

    public SettingPopWindow(Activity context, SettingsFragment.SettingMenu item) {
        mData = item.valList;
        curVal = item.value;
        mInflater = context.getLayoutInflater();
        listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdapter = new SettingValueAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional. Without it, the popup still closes on a tap.
                if (listener != null) {
                    listener.onClick(mData.get(position));
                }
                mAdapter.notifyDataSetChanged();
                dismiss();
            }
        });
        setContentView(listView);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.setting_item_value_selecter));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
    }


    public void setSettingItemClickListener(OnSettingItemClickListener listener) {
        this.listener = listener;
    }

    class SettingValueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list gives zero rows, so getView and the click handler, which both index
            // mData, are never reached for it.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View view;
            if (convertView == null) {
                // Rows are inflated once and reused through the Holder stored as the tag. Because
                // of this, each call must reset the icon visibility for the reused row.
                view = mInflater.inflate(R.layout.menu_setting_value_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }
            // With no current value, every icon is GONE and takes no space. Otherwise only the row
            // equal to curVal shows the icon, and the rest stay INVISIBLE so the names keep the
            // same indent. For example, a list of A and B with curVal B shows the icon on the
            // second row only.
            if (curVal == null || curVal.trim().isEmpty()) {
                holder.iconIv.setVisibility(View.GONE);
            } else {
                holder.iconIv.setVisibility(curVal.equals(mData.get(position)) ? View.VISIBLE : View.INVISIBLE);
            }
            holder.nameTv.setText(mData.get(position));
            return view;
        }

        class Holder {
            public ImageView iconIv;
            public TextView nameTv;

            public Holder(View v) {

                iconIv = (ImageView) v.findViewById(R.id.select_iv);
                nameTv = (TextView) v.findViewById(R.id.menu_value_tv);
            }
        }
    }


    public interface OnSettingItemClickListener {
        public void onClick(String value);
    }

}
