/*
 * Lists string options in a vertical RecyclerView and, when one is tapped, reports it with its
 * position to a DialogCallback and closes. The adapter starts on an empty list created in
 * initialize, and setContentData later swaps in the caller's options. The iv_layout1 view closes
 * the dialog without reporting a choice.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.adapter.SettingCommonItemAdapter;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.vlc.VLCApplication;

import java.util.ArrayList;

/**
 * @Description: 通用选项弹窗
 */
public class SettingCommonItemDialog extends BaseDialog implements View.OnClickListener {
    private RecyclerView rvVideoResolution = null;

    private String currentVideoResolution = null;
    private SettingCommonItemAdapter mVideoResolutionAdapter = null;
    private ArrayList<String> mDVRSetCheckList = null;

    /**
     * Must be set through setCallback before the user taps an item, because the item click handler
     * calls it without a null check.
     */
    private DialogCallback mCallback = null;

    public SettingCommonItemDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_common_setting_item;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_330dp));
        setGravity(Gravity.CENTER);

        rvVideoResolution = findViewById(R.id.rv_content);
        findViewById(R.id.iv_layout1).setOnClickListener(this);
        // Gives the adapter an empty data source so the list can be attached before setContentData
        // supplies real options.
        mDVRSetCheckList = new ArrayList<>();
        mVideoResolutionAdapter = new SettingCommonItemAdapter(getContext());

        mVideoResolutionAdapter.setOnItemClickListener(new SettingCommonItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String wifiName, int position) {
                // The first argument is the tapped option string and the second its index in the
                // list; the dialog closes right after the callback returns.
                mCallback.onSure(wifiName, position);
                dismiss();
            }

        });
        rvVideoResolution.setLayoutManager(new LinearLayoutManager(getContext()));
        mVideoResolutionAdapter.setDataSource(mDVRSetCheckList);
        rvVideoResolution.setAdapter(mVideoResolutionAdapter);
    }

    @Override
    protected void initListener() {

    }

    public void setContentData(ArrayList<String> arrayList) {
        // Does nothing if initialize has not run yet, since the adapter is null until then; the
        // list is not kept for later.
        if (mVideoResolutionAdapter != null) {
            mVideoResolutionAdapter.setDataSource(arrayList);
        }
    }

    public void editVideoResolutionInfo(String currentVideoResolution) {
        this.currentVideoResolution = currentVideoResolution;
    }

    public void setCallback(DialogCallback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closes without calling the callback, so no choice is reported.
        if (id == R.id.iv_layout1) {
            dismiss();
        }
    }
}
