/*
 * Shows a list of checkboxes backed by a shared list of checked values. Each item is read as
 * either an AdFieldChoice (label, value) or a PossibleValues (value as label, key as value).
 * Tapping a row adds or removes its value in that list and then flips the checkbox. Each bind
 * restores the checked state from the list.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.CheckboxViewHolder> {

  /**
   * Raw list; each entry is expected to be an AdFieldChoice or a PossibleValues.
   */
  private final List items;
  /**
   * The caller's list is updated in place by taps, so the caller sees the selections; a null
   * argument is replaced by a new empty list held only here.
   */
  private List<String> checkedValues;

  public CheckboxAdapter(Context context, List items, ArrayList<String> checkedValues,
      CheckboxListener listener) {
    this.items = items;
    this.checkedValues = checkedValues;
    if (this.checkedValues == null) {
      this.checkedValues = new ArrayList<>();
    }
  }

  @Override public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  @NonNull @Override public CheckboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int viewType) {

    return createCheckboxViewHolder(parent, viewType);
  }

  @Override public void onBindViewHolder(
      @NonNull final CheckboxAdapter.CheckboxViewHolder holder, int position) {

    bindCheckboxViewHolder(holder, position);
  }

  public CheckboxAdapter.CheckboxViewHolder createCheckboxViewHolder(@NonNull ViewGroup parent,
      int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
    return new CheckboxAdapter.CheckboxViewHolder(view);
  }

  public void bindCheckboxViewHolder(
      @NonNull final CheckboxAdapter.CheckboxViewHolder holder, int position) {

    // Items of any other type render with an empty label and an empty value.
    String label = "";
    String value = "";

    if (items.get(position) instanceof AdFieldChoice) {
      AdFieldChoice it = (AdFieldChoice) items.get(position);
      label = it.getLabel();
      value = it.getValue();
    } else if (items.get(position) instanceof PossibleValues) {

      PossibleValues it = (PossibleValues) items.get(position);
      label = it.getValue();
      value = it.getKey();
    }

    // Holders are recycled, so the checked state must be set from checkedValues on every bind or
    // it would carry over from another row.
    if (checkedValues.contains(value)) {
      holder.checkbox.setChecked(true);
    } else {
      holder.checkbox.setChecked(false);
    }

    // The label is rendered as HTML.
    holder.label.setText(GenericUtils.fromHtml(label));

    final String clickedValue = value;
    holder.layout.setOnClickListener(v -> toggleItem(holder, clickedValue, v));
  }

  private void toggleItem(CheckboxAdapter.CheckboxViewHolder holder, String value, View v) {

    // The checkbox state is read before it is flipped, so an unchecked box adds its value and a
    // checked one removes a single occurrence.
    if (!holder.checkbox.isChecked()) {
      checkedValues.add(value);
    } else {
      checkedValues.remove(value);
    }
    holder.checkbox.setChecked(!holder.checkbox.isChecked());
  }

  public interface CheckboxListener {
  }

  public static class CheckboxViewHolder extends RecyclerView.ViewHolder {
    private final TextView label;
    private final AppCompatCheckBox checkbox;
    private final RelativeLayout layout;

    CheckboxViewHolder(View itemView) {
      super(itemView);

      layout = itemView.findViewById(R.id.checkbox_layout);
      checkbox = itemView.findViewById(R.id.cb_checkbox_item);
      label = itemView.findViewById(R.id.tv_checkbox_item);
    }
  }
}
