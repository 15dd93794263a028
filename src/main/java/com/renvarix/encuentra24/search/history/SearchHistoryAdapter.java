/*
 * Holds saved searches for a RecyclerView and draws each as a date label plus a cloud of keyword
 * chips, newest first. setHistory fills a backing list, and showAll copies it into visibleItems,
 * which is the only list the RecyclerView reads; showAll does not notify the RecyclerView. In
 * selection mode rows show checkboxes whose checked ids live in selectedIds, and each toggle is
 * also reported to the listener. Otherwise a row tap is reported to the listener as an open.
 */
package com.renvarix.encuentra24.search.history;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.search.SearchItem;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SearchHistoryAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Backs getItemCount and binding; only showAll fills it and only clear empties it.
     */
    private final List<SearchItem> visibleItems = new ArrayList<>();
    private final List<SearchItem> historyItems = new ArrayList<>();
    private final SearchHistoryListener listener;
    /**
     * Ids checked while in selection mode; emptied whenever selection mode is turned off.
     */
    private final List<Long> selectedIds = new ArrayList<>();
    private boolean selectionMode;

    public SearchHistoryAdapter(Context context, SearchHistoryListener listener) {
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Empties both lists and redraws, so no rows appear until history is set and shown again.
     */
    public void clear() {
        this.visibleItems.clear();
        this.historyItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the shown rows with the whole history but sends no change notice, so the caller has
     * to notify for the new rows to appear.
     */
    public void showAll() {
        visibleItems.clear();
        visibleItems.addAll(historyItems);
    }

    /**
     * Copies the entries into this adapter's own list; the shown rows stay as they were until
     * showAll runs.
     */
    public void setHistory(List<SearchItem> searchItems) {
        this.historyItems.clear();
        this.historyItems.addAll(searchItems);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public HistoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = inflater.inflate(R.layout.item_search_history, parent, false);

        return new HistoryViewHolder(itemView);
    }

    public void bindHolder(final HistoryViewHolder holder, int position) {
        // Items are shown in reverse order, newest first
        final SearchItem item = visibleItems.get(visibleItems.size() - 1 - position);

        holder.dateView.setText(formatDate(item.getId()));

        populateCloud(holder.cloudLayout, item.getHistoryValues());

        // Both branches set the checkbox state and the click handlers because holders are reused;
        // without this a recycled row could keep a stale check mark or handler.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedIds.contains(item.getId()));
            holder.checkBox.setOnClickListener(v -> toggleSelection(item, v));
            // Row taps are switched off so that only the checkbox reacts while selecting.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> openItem(item, v));
        }

    }

    /**
     * The listener is told first, then the id's membership flips: an absent id is added and a
     * present one removed, so two taps restore the first state.
     */
    private void toggleSelection(SearchItem item, View v) {
        listener.onItemToggled(item.getId());

        if (!selectedIds.contains(item.getId())) {
            selectedIds.add(item.getId());
        } else {
            selectedIds.remove(item.getId());
        }
    }

    private void openItem(SearchItem item, View v) {
        listener.onItemOpened(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    private void populateCloud(FlexboxLayout cloudLayout, Set<String> keywordSet) {
        // Drops chips left over from the row this holder showed before.
        cloudLayout.removeAllViews();

        for (String keyword : keywordSet) {
            TextView keywordView =
                (TextView) inflater.inflate(R.layout.item_search_history_cloud, null);
            //noinspection deprecation
            keywordView.setText(Html.fromHtml(keyword).toString().trim());
            // Html.fromHtml strips markup from the keyword before it is trimmed and shown.
            cloudLayout.addView(keywordView);
        }
    }

    /**
     * Adding one day and asking isToday picks out yesterday: a timestamp at 23:10 yesterday
     * becomes today at 23:10, giving "23:10 - " plus the yesterday string. Anything older, or
     * later than today, uses the app-wide date format with no time part.
     */
    private String formatDate(long time) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
        String timePart = DateFormat.format("HH:mm - ", calendar).toString();
        if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return timePart + ResourceUtils.getString(R.string.TR_AYER);
        } else if (DateUtils.isToday(time)) {
            return timePart + ResourceUtils.getString(R.string.TR_HOY);
        }

        return StaticResources.getInstance().getDateFormatted(calendar);
    }

    /**
     * Turning selection off discards all checked ids; the full redraw then shows or hides every
     * checkbox.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public interface SearchHistoryListener {
        void onItemToggled(long id);

        void onItemOpened(SearchItem item);
    }

    /**
     * Its itemView field holds the same view as the base class's itemView.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatCheckBox checkBox;
        private final TextView dateView;
        private final FlexboxLayout cloudLayout;
        private final View itemView;

        HistoryViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.tv_date);
            checkBox = view.findViewById(R.id.checkbox);
            cloudLayout = view.findViewById(R.id.search_history_flexbox_layout);
            itemView = view;
        }
    }
}
