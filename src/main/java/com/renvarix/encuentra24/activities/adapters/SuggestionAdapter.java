/*
 * Shows search suggestions in a RecyclerView, each row with a label and an icon chosen by view
 * type. Type 0 rows, shown with the recent-history icon, also get a remove button. Row taps and
 * remove taps are reported to the listener as adapter positions, which a caller can resolve with
 * getKeyword. filterKeywords narrows the list in place, so it changes the same list object that
 * was passed in or set.
 */
package com.renvarix.encuentra24.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.SuggestionKeyword;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final OnSuggestionActionListener listener;
    /**
     * Held by reference, not copied; filterKeywords edits this exact list.
     */
    private List<SuggestionKeyword> keywords;

    public SuggestionAdapter(Context context, List<SuggestionKeyword> keywords, OnSuggestionActionListener listener) {
        this.keywords = keywords;
        this.listener = listener;
    }

    public void setKeywords(List<SuggestionKeyword> keywords) {
        this.keywords = keywords;
        notifyDataSetChanged();
    }

    /**
     * Only type 0 entries are filtered, case-insensitively by label substring, and all other types
     * are always kept. For "Casa en venta" (type 0), "Auto" (type 0) and "Casa" (type 1) filtered
     * by "CASA", the first and third remain. An empty filter keeps everything.
     */
    public void filterKeywords(String filterValue) {
        List<SuggestionKeyword> filterKeywords = new ArrayList<SuggestionKeyword>();
        for (SuggestionKeyword keyword : keywords) {
            if (keyword.getViewType() == 0) {
                if (filterValue.isEmpty() || keyword.getLabel().toLowerCase().contains(filterValue.toLowerCase()))
                    filterKeywords.add(keyword);
            } else {
                filterKeywords.add(keyword);
            }
        }
        // The list is emptied and refilled, so entries dropped here are gone until setKeywords
        // supplies a list again.
        keywords.clear();
        keywords.addAll(filterKeywords);
        notifyDataSetChanged();
    }

    public SuggestionKeyword getKeyword(int position) {
        // Out-of-range positions, including NO_POSITION (-1) from a click on a detached row,
        // return null instead of throwing.
        if (position >= 0 && position < keywords.size()) {
            return keywords.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        // Reports zero items while no list is set.
        return keywords != null ? keywords.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return keywords.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row's root layout attributes are
        // applied against the RecyclerView.
        return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_suggestion_keyword, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position >= 0) {
            SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
            SuggestionKeyword keyword = keywords.get(position);

            // Primero ocultamos los items
            suggestionViewHolder.removeButton.setVisibility(View.GONE);

            if (keyword != null)
                suggestionViewHolder.labelView.setText(keyword.getLabel());

            // Type 0 rows show the remove button and the recent-history icon; type 1 rows get the
            // keyword icon and type 2 rows the category icon. Other types keep whatever icon the
            // recycled holder had.
            if (getItemViewType(position) == 0) {
                suggestionViewHolder.removeButton.setVisibility(View.VISIBLE);
                suggestionViewHolder.removeButton.setOnClickListener(v -> onRemoveClicked(holder, v));
                suggestionViewHolder.iconView.setImageResource(R.drawable.ic_history_recent);
            } else if (1 == getItemViewType(position)) {
                suggestionViewHolder.iconView.setImageResource(R.drawable.ic_history_keyword);
            } else if (2 == getItemViewType(position)) {
                suggestionViewHolder.iconView.setImageResource(R.drawable.ic_history_category);
            }

            // The position is looked up when tapped, not captured at bind time, so it stays
            // correct after rows move.
            holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
        }
    }

    private void onRemoveClicked(RecyclerView.ViewHolder holder, View view) {
        // true marks a remove request, so the listener can tell it apart from a plain row tap.
        listener.onSuggestionAction(holder.getAdapterPosition(), true);
    }

    private void onItemClicked(RecyclerView.ViewHolder holder, View view) {
        if (listener != null) {
            listener.onSuggestionAction(holder.getAdapterPosition(), false);
        }
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelView;
        private final ImageView iconView;
        private final ImageButton removeButton;

        SuggestionViewHolder(View view) {
            super(view);
            this.labelView = (TextView) view.findViewById(R.id.tv_item_search_suggestion);
            this.iconView = (ImageView) view.findViewById(R.id.iv_recent_search);
            this.removeButton = (ImageButton) view.findViewById(R.id.ibtn_remove_suggestion);
        }
    }

    public interface OnSuggestionActionListener {
        void onSuggestionAction(int position, boolean deleteOption);
    }
}
