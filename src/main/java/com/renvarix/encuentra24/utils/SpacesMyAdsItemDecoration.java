/*
 * Separates stacked items with only a bottom gap of space pixels, leaving the other three sides at
 * zero so items stay flush with the list edges.
 */
package com.renvarix.encuentra24.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesMyAdsItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesMyAdsItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        outRect.right = 0;
        outRect.top = 0;
        outRect.bottom = space;
    }
}
