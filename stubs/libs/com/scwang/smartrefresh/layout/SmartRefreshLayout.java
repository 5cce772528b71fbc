// Stand-in for SmartRefreshLayout 1.x: a FrameLayout whose content is pulled down to refresh or up to load more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private RefreshHeader mHeader;
    private OnRefreshLoadMoreListener mListener;
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = false;
    private RefreshState mState = RefreshState.None;
    private final int mSlop;
    // Header height; a pull this far starts the refresh or load-more, and a drag stops at twice it.
    private final int mHeight;
    private float mDownY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
    }

    public void setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        mListener = listener;
    }

    public void setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) removeView(mHeader.getView());
        mHeader = header;
        header.getView().setVisibility(GONE);
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, mHeight, Gravity.TOP));
        header.onInitialized(() -> this, mHeight, 2 * mHeight);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (mHeader == null || v != mHeader.getView()) return v;
        }
        return null;
    }

    private boolean canPull(int direction) {
        View c = content();
        return (direction < 0 ? mEnableRefresh : mEnableLoadMore) && (c == null || !c.canScrollVertically(direction));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mDownY = e.getY();
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE || mState != RefreshState.None) return false;
        float dy = e.getY() - mDownY;
        return dy > mSlop && canPull(-1) || dy < -mSlop && canPull(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float dy = e.getY() - mDownY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dy > 0 && (mState == RefreshState.PullDownToRefresh || mState == RefreshState.None && canPull(-1))) {
                    setState(RefreshState.PullDownToRefresh);
                    offset((int) Math.min(dy, 2 * mHeight), true);
                } else if (dy < 0 && (mState == RefreshState.PullUpToLoad || mState == RefreshState.None && canPull(1))) {
                    setState(RefreshState.PullUpToLoad);
                    offset((int) Math.max(dy, -2 * mHeight), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean far = Math.abs(dy) >= mHeight && e.getActionMasked() == MotionEvent.ACTION_UP;
                if (mState == RefreshState.PullDownToRefresh) {
                    if (mHeader != null) mHeader.onReleased(this, mHeight, 2 * mHeight);
                    if (far) startRefresh(); else reset();
                } else if (mState == RefreshState.PullUpToLoad) {
                    if (far) startLoadMore(); else reset();
                }
                break;
        }
        return true;
    }

    // Moves the content by offset (the header sits above it when pulled down).
    private void offset(int offset, boolean dragging) {
        View c = content();
        if (c != null) c.setTranslationY(offset);
        if (mHeader != null && offset >= 0) {
            mHeader.getView().setVisibility(offset > 0 ? VISIBLE : GONE);
            mHeader.onMoving(dragging, offset / (float) mHeight, offset, mHeight, 2 * mHeight);
        }
    }

    private void setState(RefreshState state) {
        RefreshState old = mState;
        mState = state;
        if (mHeader != null && old != state) mHeader.onStateChanged(this, old, state);
    }

    private void reset() {
        // The content jumps straight back to rest, unlike SmartRefreshLayout, which animates it
        // back.
        offset(0, false);
        setState(RefreshState.None);
    }

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        // The content jumps straight to the header height, unlike the library, which animates the
        // pull open.
        offset(mHeight, false);
        if (mHeader != null) mHeader.onStartAnimator(this, mHeight, 2 * mHeight);
        if (mListener != null) mListener.onRefresh(this);
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        // No footer is shown during load-more, unlike the library, which keeps a footer in view
        // while loading.
        offset(0, false);
        if (mListener != null) mListener.onLoadMore(this);
    }

    @Override
    public boolean autoRefresh() {
        if (mState != RefreshState.None || !mEnableRefresh) return false;
        // The refresh starts at once, unlike the library's autoRefresh, which first animates the
        // header down.
        startRefresh();
        return true;
    }

    @Override
    public void finishRefresh() {
        onMain(() -> {
            if (mState != RefreshState.Refreshing) return;
            // The int that onFinish returns is ignored and the layout resets at once, unlike the
            // library, which waits that many milliseconds before closing the header.
            if (mHeader != null) mHeader.onFinish(this, true);
            reset();
        });
    }

    @Override
    public void finishLoadMore() {
        onMain(() -> {
            if (mState == RefreshState.Loading) reset();
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else post(r);
    }
}
