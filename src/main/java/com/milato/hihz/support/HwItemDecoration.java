/*
 * Adds fixed margins around list items but drops the leading one for the first item, so the list
 * starts flush with its edge.
 */
package com.milato.hihz.support;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HwItemDecoration extends RecyclerView.ItemDecoration {

    private int mTop;
    private int mBottom;
    private int mLeft;
    private int mRignt;
    private int mOrientation;//1为垂直，0为水平
    public HwItemDecoration(int top, int bottom , int left , int right , int orientation) {
        this.mTop = top ;
        this.mBottom = bottom ;
        this.mLeft = left ;
        this.mRignt = right ;
        mOrientation = orientation;

    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // super clears outRect to zero, so an orientation other than HORIZONTAL or VERTICAL gets
        // no offsets at all.
        super.getItemOffsets(outRect, view, parent, state);
        if (mOrientation == RecyclerView.HORIZONTAL) {
            // Horizontal: item 0 gets no left gap and the others get mLeft. Top, bottom and right
            // always apply.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = 0;
            }else{
                outRect.left = mLeft;
            }
            outRect.top = mTop;
            outRect.bottom = mBottom;
            outRect.right = mRignt;
        }else if(mOrientation == RecyclerView.VERTICAL){

            // Vertical: the same rule applies on the top edge, so a top gap appears only between
            // rows.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 0;
            }else{
                outRect.top = mTop;
            }
            outRect.left = mLeft;
            outRect.bottom = mBottom;
            outRect.right = mRignt;

        }
    }
}
