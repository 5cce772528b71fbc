/*
 * A RecyclerView that measures itself without the parent's height limit, so it takes the full
 * height of its content. It can also report that it cannot scroll vertically.
 */
package com.milato.hihz.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class NoScrollRecyclerView extends RecyclerView {
    public NoScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public NoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * While this is false, canScrollVertically returns false for both directions, so nested
     * scrolling parents treat the list as not scrollable.
     */
    private boolean isScrollEnabled = true;

    @Override
    public boolean canScrollVertically(int direction) {
        if (isScrollEnabled)
            return super.canScrollVertically(direction);
        else
            return false;
    }

    private boolean isSet=false;

    // Measure with an unbounded height so the list lays out all of its items
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
        // fit in the 30 bits left for it. AT_MOST lets the list size itself up to that bound.
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }

}
