/*
 * Lists region tree nodes in a RecyclerView, labelled either by their path or by their
 * HTML-rendered name. Rows for nodes with children show a child button. A tap on such a row
 * reports an expand, and a tap on a leaf reports a selection. Both report the adapter position,
 * and the caller looks the node up with getRegion.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.List;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

  private final RegionListener listener;
  private List<Node<Region>> regions;
  /**
   * False until setRegions is called, so the constructor's list is labelled by name.
   */
  private boolean showPaths;

  public RegionAdapter(List<Node<Region>> regions, RegionListener listener) {
    this.regions = regions;
    this.listener = listener;
  }

  public void setRegions(List<Node<Region>> regions, boolean showPaths) {
    this.regions = regions;
    this.showPaths = showPaths;
    notifyDataSetChanged();
  }

  public Node<Region> getRegion(int position) {
    // Out-of-range positions, such as -1 from a holder no longer in the adapter, return null
    // instead of throwing.
    if (position < 0 || position >= regions.size()) return null;
    return regions.get(position);
  }

  @Override public int getItemCount() {
    return regions != null ? regions.size() : 0;
  }

  @NonNull @Override
  public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createRegionViewHolder(parent, viewType);
  }

  public RegionViewHolder createRegionViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_dropdown_region, parent, false);
    return new RegionViewHolder(view);
  }

  @Override public void onBindViewHolder(
      @NonNull final RegionViewHolder holder,
      int position) {
    bindRegionViewHolder(holder, position);
  }

  public void bindRegionViewHolder(
      @NonNull final RegionViewHolder holder,
      int position) {
    final Node<Region> node = regions.get(position);

    // Paths are shown as plain text; names are rendered as HTML.
    if (showPaths) {
      holder.label.setText(node.getPath());
    } else {
      holder.label.setText(GenericUtils.fromHtml(node.getData().getName()));
    }

    // The child button marks nodes that can be expanded rather than selected.
    if (node.countChildren() > 0) {
      holder.childButton.setVisibility(View.VISIBLE);
    } else {
      holder.childButton.setVisibility(View.GONE);
    }

    View.OnClickListener listener = v -> onRegionClicked(node, holder, v);
    holder.itemView.setOnClickListener(listener);
  }

  private void onRegionClicked(final Node<Region> node, final RegionViewHolder holder,
      View v) {
    if (node.countChildren() > 0) {
      // The position is read when the tap happens, not when the row is bound, so it matches the
      // current list. The listener must be non-null here.
      listener.onRegionExpanded(holder.getAdapterPosition());
    } else {
      listener.onRegionSelected(holder.getAdapterPosition());
    }
  }

  public interface RegionListener {
    void onRegionSelected(int position);

    void onRegionExpanded(int position);
  }

  public static class RegionViewHolder extends RecyclerView.ViewHolder {
    private final TextView label;
    private final ImageView childButton;

    RegionViewHolder(View itemView) {
      super(itemView);

      label = itemView.findViewById(R.id.tv_item_dropdown_option);
      childButton = itemView.findViewById(R.id.btn_goto_childs);
    }
  }
}
