/*
 * Offsets items of a StaggeredGridLayoutManager list so that the view types grouped in
 * isMostrarPublicidad sit flush with the list edges, while ordinary items get full outer margins
 * and inner gaps split in half between neighbouring columns. The column layout follows
 * smallestScreenWidthDp: at 720 or more the code handles span indexes 0, 1 and 2, otherwise 0 and
 * 1.
 */
package com.renvarix.encuentra24.utils;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacesAdsListItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int spaceTop;
    private final Configuration config;

    public SpacesAdsListItemDecoration(int space, int spaceTop, Configuration config) {
        this.space = space;
        this.spaceTop = spaceTop;
        this.config = config;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Defaults for ordinary items; the branches below override only some sides.
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = 0;
        outRect.top = space;

        // The cast requires a StaggeredGridLayoutManager; under any other layout manager it throws
        // ClassCastException.
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();

        int viewType = parent.getAdapter().getItemViewType(parent.getChildLayoutPosition(view));
        boolean isMostrarPublicidad = viewType == 12 ||
                viewType == 0 ||
                viewType == 1 ||
                viewType == 5 ||
                viewType == 13 ||
                viewType == 6 ||
                viewType == 7 ||
                viewType == 8;

        // The Configuration is the one given to the constructor, so this branch does not follow
        // later configuration changes unless a new decoration is created.
        if (config.smallestScreenWidthDp >= 720) {
            // These types drop both side margins and the top one, except that every item after
            // position 0 gets spaceTop as its top.
            if (isMostrarPublicidad) {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                if (parent.getChildLayoutPosition(view) != 0) {
                    outRect.top = spaceTop;
                }
            } else if (params.getSpanIndex() == 1) {
                if (parent.getChildLayoutPosition(view) == 1) {
                    outRect.top = space / 2;
                }
                outRect.left = space / 2;
                outRect.right = space / 2;
            } else if (params.getSpanIndex() == 2) {
                outRect.left = space / 2;
                if (parent.getChildLayoutPosition(view) == 2) {
                    outRect.top = space / 2;
                }
            } else {//column 0
                // Left column keeps the full outer left margin and takes half on the right; only
                // position 0 gets a half top.
                outRect.right = space / 2;
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = space / 2;
                }
            }
        } else {
            if (isMostrarPublicidad) {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                if (parent.getChildLayoutPosition(view) != 0) {
                    outRect.top = spaceTop;
                }
            } else if (params.getSpanIndex() == 1) {
                // Second column in the two-column layout: half on the left, full outer margin on
                // the right, and a half top only at position 1.
                if (parent.getChildLayoutPosition(view) == 1) {
                    outRect.top = space / 2;
                }
                outRect.left = space / 2;
            } else {//column 0
                outRect.right = space / 2;
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = space / 2;
                }
            }
        }
    }
}
