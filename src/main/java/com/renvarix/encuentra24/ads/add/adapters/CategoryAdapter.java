/*
 * Feeds a RecyclerView with category suggestions, each row showing an icon, a name and a
 * percentage. The list can be swapped or emptied, and every change triggers a full rebind. Tapping
 * a row passes that suggestion's slug to the optional OnCategorySelectedListener.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.CategorySuggestion;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategorySuggestionViewHolder> {

  private final OnCategorySelectedListener listener;
  /**
   * The list is kept by reference, not copied, so clear() empties the caller's list object too.
   */
  private List<CategorySuggestion> suggestions;

  public CategoryAdapter(Context context, List<CategorySuggestion> suggestions,
      OnCategorySelectedListener listener) {
    this.suggestions = suggestions;
    this.listener = listener;
  }

  public void setSuggestions(List<CategorySuggestion> suggestions) {
    this.suggestions = suggestions;
    notifyDataSetChanged();
  }

  public void clear() {
    // Requires a non-null list, unlike getItemCount, which treats null as zero rows.
    this.suggestions.clear();
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    // A null list shows zero rows.
    return suggestions != null ? suggestions.size() : 0;
  }

  @NonNull @Override
  public CategorySuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createSuggestionViewHolder(parent, viewType);
  }

  public CategorySuggestionViewHolder createSuggestionViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Inflated against the parent without attaching, so the row's root layout attributes are
    // applied against the RecyclerView.
    View view = inflater.inflate(R.layout.item_category_suggestion, parent, false);
    return new CategorySuggestionViewHolder(view);
  }

  @Override public void onBindViewHolder(
      @NonNull final CategorySuggestionViewHolder holder,
      int position) {
    bindSuggestionViewHolder(holder, position);
  }

  public void bindSuggestionViewHolder(
      @NonNull final CategorySuggestionViewHolder holder,
      int position) {
    final CategorySuggestion suggestion = suggestions.get(position);
    holder.icon.setImageResource(suggestion.getCategoryIcon());
    holder.title.setText(suggestion.getName());
    // The percent is shown as its string form plus a sign, so 42 becomes "42%".
    holder.percent.setText(String.valueOf(suggestion.getPercent()) + "%");
    // The lambda captures the suggestion bound at this position; rebinding a recycled holder
    // replaces the listener, so a tap always reports the row's current data.
    holder.itemView.setOnClickListener(v -> onCategoryClicked(suggestion, v));
  }

  private void onCategoryClicked(CategorySuggestion suggestion, View v) {
    // With no listener, taps are ignored.
    if (listener != null) {
      listener.onCategorySelected(suggestion.getSlug());
    }
  }

  public interface OnCategorySelectedListener {
    void onCategorySelected(String categorySlug);
  }

  public static class CategorySuggestionViewHolder extends RecyclerView.ViewHolder {
    private final TextView percent;
    private final TextView title;
    private final ImageView icon;

    CategorySuggestionViewHolder(View itemView) {
      super(itemView);

      title = itemView.findViewById(R.id.tv_item_category_suggestion);
      percent = itemView.findViewById(R.id.tv_item_category_suggestion_percent);
      icon = itemView.findViewById(R.id.iv_item_category_suggestion);
    }
  }
}
