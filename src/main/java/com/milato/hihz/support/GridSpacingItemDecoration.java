/*
 * Spaces a two-column grid: every item gets a bottom gap, plus half the horizontal spacing on the
 * side facing the other column.
 */
package com.milato.hihz.support;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private boolean includeEdge;
    private int spanCount = 2;
    private int spacing;
    private int vspacing;

    public GridSpacingItemDecoration(int spacing, int vspacing) {
        this.spacing = spacing;
        this.vspacing = vspacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        // For spacing 20, position 4 is column 0 and gets right 10, while position 5 gets left 10.
        // NO_POSITION (-1) gives column -1 and only the bottom gap.
        int column = position % spanCount; // item column

        outRect.bottom = vspacing; // item bottom
        if (column % 2 == 0) {
            outRect.right = spacing/2;
        } else if (column%2  == 1){
            outRect.left = spacing/2;
        }
    }
}
