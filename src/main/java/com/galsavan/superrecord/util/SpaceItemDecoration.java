package com.galsavan.superrecord.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space before the first item and after the last of count items, so a horizontal list
 * starts and ends away from the screen edges. Items in between get no space.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int count;

    /**
     * @param space gap in px
     * @param count number of items in the list
     */
    public SpaceItemDecoration(int space, int count) {
        this.space = space;
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = space;
        }
        if (position == count - 1) {
            outRect.right = space;
        }
    }
}
