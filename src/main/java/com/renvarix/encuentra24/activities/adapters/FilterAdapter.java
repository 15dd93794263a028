/*
 * Keeps the list of active search filters shown as removable chips in a RecyclerView. Callers add
 * and clear filters through this adapter, which fires the matching insert, remove or full-change
 * notifications. Tapping a row's remove button drops that filter and passes the removed filter
 * plus the live remaining list to the OnFilterActionListener. Every position reports view type 1,
 * so each row is a FilterViewHolder.
 */
package com.renvarix.encuentra24.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final OnFilterActionListener listener;
    private final List<SearchFilter> filters;
    /**
     * A count of -1 is shown as "-" in the results text; nothing in this class assigns the field,
     * so it stays 0 unless changed from within the class.
     */
    private int resultCount;

    public FilterAdapter(Context context, OnFilterActionListener listener) {
        this.listener = listener;
        this.filters = new ArrayList<>();
    }

    public void clearFilters() {
        filters.clear();
        notifyDataSetChanged();
    }

    /**
     * Notifies only the appended range; with 3 filters already shown and 2 added, this is
     * notifyItemRangeInserted(3, 2).
     */
    public void addFilters(List<SearchFilter> searchFilters) {
        int curSize = getItemCount();
        filters.addAll(searchFilters);

        notifyItemRangeInserted(curSize, searchFilters.size());
    }

    public void removeFilter(int position) {
        // Out-of-range positions are ignored, including NO_POSITION (-1).
        if (position >= 0 && position < filters.size()) {
            filters.remove(position);

            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound so they reflect their new
            // positions.
            notifyItemRangeChanged(position, getItemCount());
        }
    }

    /**
     * Returns the adapter's own list, so changes made through it bypass the change notifications.
     */
    public List<SearchFilter> getFilters() {
        return filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 builds a filter row and type 0 a results header; any other type yields null.
        if (viewType == 1) {    //Normal Item
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_ad_list, parent, false));
        } else if (viewType == 0) { //HeaderView
            return new ResultsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_ad_list_header, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterViewHolder) {
            FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
            SearchFilter filter = filters.get(position);

            filterViewHolder.label.setText(filter.getName());

            filterViewHolder.removeButton.setOnClickListener(v -> onRemoveClicked(filterViewHolder, filter, v));
        } else if (holder instanceof ResultsViewHolder) {
            ((ResultsViewHolder) holder).resultsText.setText(
                    String.format(ResourceUtils.getString(R.string.TR_RESULTADOS),
                            resultCount == -1 ? "-" : resultCount));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is reported as type 1, so the header branches are not reached through this
        // adapter's own view types.
        return 1;
    }

    private void onRemoveClicked(FilterViewHolder filterViewHolder, SearchFilter filter, View view) {
        // The position is read at tap time, not at bind time, because earlier removals shift rows;
        // NO_POSITION means the row is no longer in the adapter.
        int position = filterViewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        removeFilter(position);
        // The listener receives the removed filter, the live list after removal, and true for a
        // removal.
        listener.onFilterAction(filter, filters, true);
    }


    static class FilterViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final ImageButton removeButton;

        FilterViewHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.tv_item_filter_ad_list);
            this.removeButton = (ImageButton) view.findViewById(R.id.ibtn_item_filter_ad_list);
        }
    }

    static class ResultsViewHolder extends RecyclerView.ViewHolder {
        private final TextView resultsText;

        ResultsViewHolder(View view) {
            super(view);
            resultsText = (TextView) view.findViewById(R.id.tv_item_filter_ad_list_results);
        }
    }

    public interface OnFilterActionListener {
        void onFilterAction(SearchFilter filter, List<SearchFilter> filters, boolean removed);
    }
}
