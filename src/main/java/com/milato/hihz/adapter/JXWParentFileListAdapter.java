/*
 * Groups file entries by their date string and shows one row per date, each row holding a date
 * header and a non-scrolling two-column grid driven by a JXWChildFileListAdapter. setDataSource,
 * addFileList and addFile rebuild the date-to-entries map and the sorted datelist together, and
 * onBindViewHolder reads positions from datelist, so both must change before notifyDataSetChanged
 * runs. selectAll changes the same entity objects that the child adapters receive, then redraws
 * every row.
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
import com.milato.hihz.entity.JXWFileInfoEntity;
import com.milato.hihz.support.GridSpacingItemDecoration;
import com.milato.hihz.support.NoScrollRecyclerView;
import com.milato.hihz.utils.UnitConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class JXWParentFileListAdapter extends RecyclerView.Adapter<JXWParentFileListAdapter.MyHolder> {

    private Context mContext = null;

    private LayoutInflater mInflater = null;

    private ArrayList<JXWFileInfoEntity> fileList = null;

    /**
     * Date key to the entries sharing that key; the list for a key is passed to the row's child
     * adapter on each bind.
     */
    private HashMap<String, ArrayList<JXWFileInfoEntity>> map = null;

    /**
     * Keys of map in descending string order; an index here is the adapter position of that date's
     * row.
     */
    private ArrayList<String> datelist = null;

    /**
     * Passed through unchanged to each child adapter on bind.
     */
    private boolean isDownload = false;

    public JXWParentFileListAdapter(Context context) {
        this.mContext = context;
        fileList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        map = new HashMap<>();
        datelist = new ArrayList<>();
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        private NoScrollRecyclerView rv_list = null;
        private TextView tv_date = null;

        public MyHolder(View itemView) {
            super(itemView);
            rv_list = itemView.findViewById(R.id.rv_file_list);
            tv_date = itemView.findViewById(R.id.tv_file_time);
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.file_browser_parent_item_layout, parent, false);
        MyHolder myHolder = new MyHolder(view);
        return myHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        String date = datelist.get(position);
        holder.tv_date.setText(date);
        // The tag is read first so that a reused row whose tag holds a child adapter can refresh
        // that adapter instead of replacing it.
        Object object = holder.rv_list.getTag();
        ArrayList<JXWFileInfoEntity> list = map.get(date);
        // The layout manager is set up only once per holder, which keeps the spacing decoration
        // from being added again on every rebind and stacking the gaps.
        if (holder.rv_list.getLayoutManager() == null) {
            // Two columns, with vertical scrolling turned off and items defaulting to full cell
            // width and wrapped height, so the grid lays out all its content inside the parent
            // row.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2) {
                @Override
                public GridLayoutManager.LayoutParams generateDefaultLayoutParams() {
                    return new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
            holder.rv_list.setLayoutManager(gridLayoutManager);
            holder.rv_list.addItemDecoration(new GridSpacingItemDecoration(UnitConverter.dpToPx(mContext,5),UnitConverter.dpToPx(mContext,5)));
        }
        // A reused row refreshes its child adapter with this date's list, while a fresh row gets a
        // new adapter with nested scrolling off so that flings go to the outer list.
        if (object != null && object instanceof JXWChildFileListAdapter) {
            ((JXWChildFileListAdapter) object).notifyAllData(list, isDownload);
        } else {
            JXWChildFileListAdapter childFileListAdapter = new JXWChildFileListAdapter(mContext, list, isDownload);
            holder.rv_list.setNestedScrollingEnabled(false);
            holder.rv_list.setHasFixedSize(true);
            holder.rv_list.setAdapter(childFileListAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return datelist != null ? datelist.size() : 0;
    }

    /**
     * Sets the select flag on every entity in every date group and redraws all rows; an empty map
     * changes nothing and skips the redraw.
     */
    public void selectAll(boolean selected) {
        if (map != null && map.size() > 0) {
            for (String date : map.keySet()) {
                ArrayList<JXWFileInfoEntity> entities = map.get(date);
                if (entities != null && entities.size() > 0) {
                    for (int i = 0; i < entities.size(); i++) {
                        entities.get(i).setSelect(selected);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all content by clearing both collections and then grouping data by getDate(), so
     * null or empty data leaves zero rows.
     */
    public void setDataSource(ArrayList<JXWFileInfoEntity> data) {
        if (map != null) {
            map.clear();
            fileList.clear();
        }
        if (data != null && data.size() > 0) {

            fileList.addAll(data);
            if (map == null) {
                map = new HashMap<>();
            }
            for (JXWFileInfoEntity entity : data) {
                ArrayList<JXWFileInfoEntity> list = map.get(entity.getDate());
                if (list != null) {
                    list.add(entity);
                } else {
                    ArrayList<JXWFileInfoEntity> newList = new ArrayList<>();
                    newList.add(entity);
                    map.put(entity.getDate(), newList);
                }
            }
        }
        if (datelist == null) {
            datelist = new ArrayList<>();
        }
        datelist.clear();
        for (String keys : map.keySet()) {
            datelist.add(keys);
        }
        // Sorting and then reversing gives descending string order, for example keys "B", "A", "C"
        // become "C", "B", "A"; the comparison is by characters, not by parsed date.
        Collections.sort(datelist);
        Collections.reverse(datelist);
        notifyDataSetChanged();
    }

    /**
     * Appends entries to existing date groups or starts new groups, then rebuilds the key order as
     * setDataSource does; null or empty input does nothing and does not redraw.
     */
    public void addFileList(ArrayList<JXWFileInfoEntity> list) {
        if (list != null && list.size() > 0) {
            if (map == null) {
                map = new HashMap<>();
            }
            fileList.addAll(list);
            for (JXWFileInfoEntity entity : list) {
                ArrayList<JXWFileInfoEntity> entityArrayList = map.get(entity.getDate());
                if (entityArrayList != null) {
                    entityArrayList.add(entity);
                } else {
                    ArrayList<JXWFileInfoEntity> infoEntities = new ArrayList<>();
                    infoEntities.add(entity);
                    map.put(entity.getDate(), infoEntities);
                }
            }
            if (datelist == null) {
                datelist = new ArrayList<>();
            }
            datelist.clear();
            for (String keys : map.keySet()) {
                datelist.add(keys);
            }
            Collections.sort(datelist);
            Collections.reverse(datelist);
            notifyDataSetChanged();
        }
    }

    /**
     * Single-entry form of addFileList, where a null entity is ignored; the whole key list is
     * rebuilt and every row redrawn even when the entry joins an existing date.
     */
    public void addFile(JXWFileInfoEntity entity) {
        if (entity != null) {
            if (map == null) {
                map = new HashMap<>();
            }
            fileList.add(entity);
            ArrayList<JXWFileInfoEntity> infoEntities = map.get(entity.getDate());
            if (infoEntities != null) {
                infoEntities.add(entity);
            } else {
                ArrayList<JXWFileInfoEntity> fileList = new ArrayList<>();
                fileList.add(entity);
                map.put(entity.getDate(), fileList);
            }
            if (datelist == null) {
                datelist = new ArrayList<>();
            }
            datelist.clear();
            for (String keys : map.keySet()) {
                datelist.add(keys);
            }
            Collections.sort(datelist);
            Collections.reverse(datelist);
            notifyDataSetChanged();
        }
    }
}
