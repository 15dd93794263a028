package com.renvarix.encuentra24.views;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Layout manager of the ad grid. The list's data is replaced while a layout pass may still be
 * running (paging, pull to refresh, favorites re-sorting), so the "inconsistency detected"
 * IndexOutOfBoundsException of RecyclerView is caught here instead of ending the app.
 */
public class WrapStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public WrapStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapStaggeredGrid", "Inconsistency detected while laying out the ads", e);
        }
    }
}
