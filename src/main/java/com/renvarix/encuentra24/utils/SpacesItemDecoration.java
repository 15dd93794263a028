/*
 * Leaves the item at layout position 0 with no side or top offset and spaces the rest as two
 * columns by position parity, each with full outer margins, a top of space and half of space on
 * its inner side.
 */
package com.renvarix.encuentra24.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = 0;
        outRect.top = space;

        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = 0;
            outRect.left = 0;
            outRect.right = 0;
        } else {
            // Even positions take the half gap on the left, odd ones on the right; with space 10,
            // position 1 gets left 10 and right 5, and position 2 gets left 5 and right 10.
            if (parent.getChildLayoutPosition(view) % 2 == 0) {
                outRect.left = space / 2;
            } else
                outRect.right = space / 2;
        }
    }
}
