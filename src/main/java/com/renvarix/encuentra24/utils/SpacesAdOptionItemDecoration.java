/*
 * Spaces RecyclerView items by view type: type 0 items keep no side offsets and get only a bottom
 * gap, while items of other types at layout positions 1 and 2 form a side-by-side pair. Example:
 * with space 16, position 1 gets right 8 and position 2 gets left 8, so the gap between them
 * totals 16.
 */
package com.renvarix.encuentra24.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesAdOptionItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesAdOptionItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Both the view type and the branches below use the layout position, so an adapter must be
        // attached when offsets are computed.
        int viewType = parent.getAdapter().getItemViewType(parent.getChildLayoutPosition(view));

        outRect.top = 0;
        if (viewType == 0) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = space;
        } else {
            if (parent.getChildLayoutPosition(view) == 1) {
                outRect.left = 0;
                outRect.right = space / 2;
                outRect.bottom = space;
            } else if (parent.getChildLayoutPosition(view) == 2) {
                outRect.left = space / 2;
                outRect.right = 0;
                outRect.bottom = space;
            }
        }
    }
}
