/*
 * Pull-to-refresh header for SmartRefreshLayout that shows a frame animation. The icon grows with
 * the pull distance, the animation runs while refreshing, and it stops when the layout reports the
 * refresh finished. The layout calls onMoving while dragging, onStartAnimator when the refresh
 * begins and onFinish at the end; the other event hooks do nothing.
 */
package com.milato.hihz.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.milato.hihz.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class HwRefreshHeader extends LinearLayout implements RefreshHeader {
    private View mView = null;
    private LayoutInflater mInflater = null;
    private ImageView iv_anima = null;
    private AnimationDrawable mAnimRefresh;

    public HwRefreshHeader(Context context) {
        super(context);
        init(context);
    }

    public HwRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HwRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HwRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
        // Inflated without attaching and then added by hand, so the header holds the layout as its
        // one child.
        mView = mInflater.inflate(R.layout.app_head_refresh_layout, this, false);
        iv_anima = mView.findViewById(R.id.iv_head_refresh_anim);
        // The image's drawable must be an AnimationDrawable, or this cast throws and the header
        // cannot be built.
        mAnimRefresh = (AnimationDrawable) iv_anima.getDrawable();
        addView(mView);
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move with the content as it is pulled down.
        return SpinnerStyle.Translate;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Scales the icon to the pull fraction, e.g. half the header height gives 0.5. From 1.0
        // on, the icon keeps the last scale that was set below 1.
        if (percent < 1.0F) {
            iv_anima.setScaleX(percent);
            iv_anima.setScaleY(percent);
        }
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
        // Starts only if the animation is idle, so repeated calls do not restart the frames.
        if (mAnimRefresh != null && !mAnimRefresh.isRunning()) {
            mAnimRefresh.start();
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        if (mAnimRefresh != null && mAnimRefresh.isRunning()) {
            mAnimRefresh.stop();
        }
        // Returning 0 asks the layout for no extra delay before it closes the header.
        return 0;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }
}
