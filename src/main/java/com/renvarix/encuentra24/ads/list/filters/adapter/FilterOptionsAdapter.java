/*
 * Fills a RecyclerView with three kinds of filter rows: region tree nodes with checkboxes,
 * single-pick dropdown rows for PossibleValues or AdFieldChoice items, and multi-select checkbox
 * rows. getItemViewType picks the row kind for each item, and onBindViewHolder wires its clicks.
 * Dropdown picks and region drill-downs go to the OnItemActionListener by position, while checkbox
 * rows and region checkboxes edit selectedValues and selectedNodes in place. While binding, any
 * region under a selected node is marked disabled and shown checked and locked, and unchecking a
 * parent clears those marks through removeDescendants.
 */
package com.renvarix.encuentra24.ads.list.filters.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.model.SubdataValues;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Raw list mixing Node<Region>, PossibleValues, AdFieldChoice and SubdataValues items; when
     * null, getItemCount reports zero rows.
     */
    private List items;
    /**
     * Region nodes the user has checked; never null after the constructor and handed out directly
     * by getSelectedNodes, so callers see live changes.
     */
    private Set<Node<Region>> selectedNodes;
    /**
     * Nodes found during binding to sit under a selected node; they are drawn checked, greyed and
     * locked, and leave the set only through removeDescendants.
     */
    private final Set<Node<Region>> disabledNodes;
    private final OnItemActionListener listener;
    private final boolean showCheckboxes;
    /**
     * Keys of checked checkbox rows, kept in the caller's list and changed in place; it must be
     * non-null and mutable whenever checkbox rows are bound or clicked.
     */
    private final List<String> selectedValues;
    /**
     * When true, region rows show the node path instead of its name, and toggling a parent rebinds
     * the rows after it; only setItems changes it, and it starts false.
     */
    private boolean showFullPath;

    public FilterOptionsAdapter(Context context,
                                List element,
                                Set<Node<Region>> selectedElements,
                                OnItemActionListener listener,
                                boolean showCheckboxes,
                                List<String> selectedValues) {

        this.context = context;
        items = element;
        this.selectedNodes = selectedElements;
        disabledNodes = new HashSet<>();

        // Replacing a null set with an empty one lets the later contains, add and remove calls run
        // without null checks.
        if (this.selectedNodes == null) {
            this.selectedNodes = new HashSet<>();
        }

        this.listener = listener;
        this.showCheckboxes = showCheckboxes;
        this.selectedValues = selectedValues;
    }

    /**
     * Swaps the whole list and redraws every row; a caller that needs full paths must pass
     * showFullPath again with each new list.
     */
    public void setItems(List regions, boolean showFullPath) {
        items = regions;
        this.showFullPath = showFullPath;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions return null instead of throwing, so a caller must check the result.
     */
    public Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public Set<Node<Region>> getSelectedNodes() {
        return selectedNodes;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Region nodes always take type 0, whatever showCheckboxes says; every other item is type
        // 2 when showCheckboxes is set, otherwise type 1.
        boolean isRegionRow = items.get(position) instanceof Node;
        if (isRegionRow) {
            return 0;
        } else if (showCheckboxes) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 or 2 falls through to a region holder, matching type 0 from
        // getItemViewType.
        if (viewType == 1) {
            //Choice or values
            return new DropdownViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown_option, null));
        } else if (viewType == 2) {
            //Checkbox
            return new CheckboxViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_field_checkbox_item, null));
        } else {
            //Region
            return new RegionViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown_option_region, null));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            RegionViewHolder regionViewHolder = (RegionViewHolder) holder;
            final Node<Region> element = (Node<Region>) items.get(position);
            String elementName;
            if (showFullPath) {
                elementName = element.getPath();
                regionViewHolder.optionText.setText(GenericUtils.fromHtml(elementName));
            } else {
                elementName = element.getData().getName();
                regionViewHolder.optionText.setText(GenericUtils.fromHtml(elementName));
            }
            final Node<Region> elementId = element;
            // This first pass reads the checkbox as it stands on the reused view; the branches
            // below set the arrow again once the checkbox reflects selectedNodes.
            if (!regionViewHolder.checkBox.isChecked() && elementId.countChildren() > 0) {
                regionViewHolder.childrenButton.setVisibility(View.VISIBLE);
            } else {
                regionViewHolder.childrenButton.setVisibility(View.GONE);
            }
            RegionViewHolder finalRegionViewHolder = regionViewHolder;
            View.OnClickListener click = view -> onRegionClick(elementId, finalRegionViewHolder, holder, view);
            CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> onRegionChecked(elementId, finalRegionViewHolder, holder, buttonView, isChecked);
            regionViewHolder.optionText.setOnClickListener(click);
            // Detaching the listener first keeps the setChecked calls below from firing
            // onRegionChecked, which would otherwise add or remove nodes just from redrawing.
            regionViewHolder.checkBox.setOnCheckedChangeListener(null);
            if (selectedNodes.contains(element)) {
                regionViewHolder.checkBox.setChecked(true);
                if (elementId.countChildren() > 0) {
                    regionViewHolder.childrenButton.setVisibility(View.GONE);
                }
            } else {
                regionViewHolder.checkBox.setChecked(false);
                if (elementId.countChildren() > 0) {
                    regionViewHolder.childrenButton.setVisibility(View.VISIBLE);
                }
            }
            // Root nodes are skipped. For example, if a province is in selectedNodes, any city
            // under it is added to disabledNodes when bound, so it renders checked and locked,
            // with no drill-down.
            if (selectedNodes != null && element.getParent() != null) {
                for (Node<Region> selectedElement : selectedNodes) {
                    if (element.isDescendantOf(selectedElement)) {
                        disabledNodes.add(element);
                    }
                }
            }
            // Disabled rows never get the checked listener back, so their locked checkbox can
            // never change selectedNodes.
            if (disabledNodes.contains(element)) {
                regionViewHolder.checkBox.setChecked(true);
                regionViewHolder.checkBox.setEnabled(false);
                regionViewHolder.optionText.setTextColor(ContextCompat.getColor(context, R.color.next_btn_disabled));
                if (elementId.countChildren() > 0) {
                    regionViewHolder.childrenButton.setVisibility(View.GONE);
                }
                //Disable go to children
                regionViewHolder.optionText.setOnClickListener(null);
            } else {
                regionViewHolder.checkBox.setEnabled(true);
                regionViewHolder.optionText.setTextColor(ContextCompat.getColor(context, R.color.dropdown_item));
                if (elementId.countChildren() > 0 && !regionViewHolder.checkBox.isChecked()) {
                    regionViewHolder.childrenButton.setVisibility(View.VISIBLE);
                }
                // The listener is attached only after the checked state is set from the model, so
                // only user taps reach onRegionChecked.
                regionViewHolder.checkBox.setOnCheckedChangeListener(listener);
            }
        } else if (viewType == 1) {
            DropdownViewHolder categoryHolder = (DropdownViewHolder) holder;
            if (items.get(position) instanceof PossibleValues) {
                PossibleValues element = (PossibleValues) items.get(position);
                // A PossibleValues item with an empty value acts as a section header: bold key, no
                // click handler and a darker separator. The typeface and separator are set in both
                // branches because a reused holder may carry the other style.
                if (element.getValue().isEmpty()) {
                    categoryHolder.optionText.setText(GenericUtils.fromHtml(element.getKey()));
                    categoryHolder.optionText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    categoryHolder.optionText.setOnClickListener(null);
                    categoryHolder.separator.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_9b));
                } else {
                    categoryHolder.optionText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    categoryHolder.optionText.setText(GenericUtils.fromHtml(element.getValue()));
                    categoryHolder.optionText.setOnClickListener(click -> onDropdownItemClick(holder, click));
                    categoryHolder.separator.setBackgroundColor(ContextCompat.getColor(context, R.color.separator_filter));
                }
            } else if (items.get(position) instanceof AdFieldChoice) {
                AdFieldChoice element = (AdFieldChoice) items.get(position);
                categoryHolder.optionText.setText(GenericUtils.fromHtml(element.getLabel()));
                // With no logo the image view is hidden, so a reused row does not keep showing an
                // earlier brand image.
                String logo = element.getLogo();
                if (!StringUtils.isEmpty(logo)) {
                    categoryHolder.brandLogo.setVisibility(View.VISIBLE);
                    // The image is fetched through Glide with a fixed User-Agent header attached
                    // to the request, then cross-faded into the row.
                    final GlideUrl glideUrl = new GlideUrl(logo, new LazyHeaders.Builder()
                            .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                            .build());
                    ChatGlide
                            .getForContext(context)
                            .load(glideUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(categoryHolder.brandLogo);
                } else {
                    categoryHolder.brandLogo.setVisibility(View.GONE);
                }
                // Only the adapter position is reported; the listener reads the item itself, for
                // example through getItem.
                categoryHolder.optionText.setOnClickListener(click -> onChoiceClick(holder, click));
            }
        } else if (viewType == 2) {
            CheckboxViewHolder checkboxViewHolder = (CheckboxViewHolder) holder;
            // The key sets the checked state and is what toggleCheckbox adds or removes.
            // AdFieldChoice and PossibleValues use their value as the key, while SubdataValues
            // uses its key for both label and key.
            String key = "";
            String text = "";
            if (items.get(position) instanceof AdFieldChoice) {
                AdFieldChoice element = (AdFieldChoice) items.get(position);
                text = element.getLabel();
                key = element.getValue();
            } else if (items.get(position) instanceof PossibleValues) {
                PossibleValues element = (PossibleValues) items.get(position);
                text = element.getKey();
                key = element.getValue();
            } else if (items.get(position) instanceof SubdataValues) {
                SubdataValues element = (SubdataValues) items.get(position);
                text = element.getKey();
                key = element.getKey();
                String logo = element.getLogo();
                if (!StringUtils.isEmpty(logo)) {
                    checkboxViewHolder.brandLogo.setVisibility(View.VISIBLE);
                    final GlideUrl glideUrl = new GlideUrl(logo, new LazyHeaders.Builder()
                            .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                            .build());
                    ChatGlide
                            .getForContext(context)
                            .load(glideUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(checkboxViewHolder.brandLogo);
                } else {
                    checkboxViewHolder.brandLogo.setVisibility(View.GONE);
                }
            }
            // The checked state is rebuilt from selectedValues on every bind, so a reused holder
            // never keeps another row's state.
            if (selectedValues.contains(key)) {
                checkboxViewHolder.checkBox.setChecked(true);
            } else {
                checkboxViewHolder.checkBox.setChecked(false);
            }
            checkboxViewHolder.label.setText(GenericUtils.fromHtml(text));
            String finalKey = key;
            // Clicks go to the whole row layout, and toggleCheckbox keeps selectedValues and the
            // checkbox in step.
            checkboxViewHolder.checkboxLayout.setOnClickListener(onClick -> toggleCheckbox(checkboxViewHolder, finalKey, onClick));
        }
    }

    /**
     * getAdapterPosition gives the holder's current position at click time, so it stays correct
     * after rows shift.
     */
    private void onDropdownItemClick(RecyclerView.ViewHolder holder, View click) {
        listener.onItemSelected(holder.getAdapterPosition());
    }

    private void onChoiceClick(RecyclerView.ViewHolder holder, View click) {
        listener.onItemSelected(holder.getAdapterPosition());
    }

    /**
     * The decision uses the state before the flip: an unchecked box has its key added and is then
     * checked, and a checked box has its key removed and is then cleared.
     */
    private void toggleCheckbox(CheckboxViewHolder holder, String key, View onClick) {
        if (!holder.checkBox.isChecked()) {
            selectedValues.add(key);
        } else {
            selectedValues.remove(key);
        }
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    /**
     * An unchecked parent asks the listener to open its children. A checked parent or a leaf flips
     * its checkbox instead, and that flip reaches onRegionChecked through the listener set in
     * onBindViewHolder.
     */
    private void onRegionClick(Node<Region> element, RegionViewHolder holder, RecyclerView.ViewHolder viewHolder, View click) {
        //Change element or show children
        if (element.countChildren() > 0 && !holder.checkBox.isChecked()) {
            listener.onChildrenRequested(viewHolder.getAdapterPosition());
        } else {
            //Leaf node
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }
    }

    /**
     * Unchecking also clears the disabled marks of this node's descendants, so they can be edited
     * again once they are rebound.
     */
    private void onRegionChecked(Node<Region> element, RegionViewHolder holder, RecyclerView.ViewHolder viewHolder, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedNodes.add(element);
        } else {
            selectedNodes.remove(element);
            //Remove from selected children
            removeDescendants(element);
        }
        // The child arrow is hidden while a parent is checked, because a covered subtree is not
        // browsed.
        if (element.countChildren() > 0) {
            if (isChecked) {
                holder.childrenButton.setVisibility(View.GONE);
            } else {
                holder.childrenButton.setVisibility(View.VISIBLE);
            }
            if (showFullPath) {
                // Rebinds every row after this one so their disabled state follows the new
                // selection. For example, a parent at position 3 in 10 rows rebinds positions 4 to
                // 9; earlier rows are left as they are.
                notifyItemRangeChanged(viewHolder.getAdapterPosition() + 1, items.size() - viewHolder.getAdapterPosition() - 1);
            }
        }
    }

    /**
     * A leaf has no descendants, so only nodes with children scan the set.
     */
    private void removeDescendants(Node<Region> element) {
        if (element.countChildren() > 0) {
            // Matches are collected into a separate set and removed afterwards, because removing
            // from disabledNodes while iterating it would throw ConcurrentModificationException.
            Set<Node<Region>> forRemove = new HashSet<>();
            for (Node<Region> dis : disabledNodes) {
                if (dis.isDescendantOf(element)) {
                    forRemove.add(dis);
                }
            }
            disabledNodes.removeAll(forRemove);
        }
    }

    /**
     * Both callbacks receive adapter positions. onItemSelected is for dropdown rows, and
     * onChildrenRequested is for drilling into an unchecked region parent.
     */
    public interface OnItemActionListener {
        void onItemSelected(int position);

        void onChildrenRequested(int position);
    }

    /**
     * brandLogo is used only for AdFieldChoice rows, and separator only changes colour for
     * PossibleValues rows.
     */
    static class DropdownViewHolder extends RecyclerView.ViewHolder {

        private final TextView optionText;
        private final ImageView brandLogo;
        private final View separator;

        DropdownViewHolder(View v) {
            super(v);
            optionText = v.findViewById(R.id.tv_item_dropdown_option);
            brandLogo = v.findViewById(R.id.iv_brand_logo);
            separator = v.findViewById(R.id.separator);
        }
    }


    static class CheckboxViewHolder extends RecyclerView.ViewHolder {

        private final TextView label;
        private final ImageView brandLogo;
        private final AppCompatCheckBox checkBox;
        private final RelativeLayout checkboxLayout;

        CheckboxViewHolder(View v) {
            super(v);
            checkboxLayout = v.findViewById(R.id.checkbox_layout);
            checkBox = v.findViewById(R.id.cb_checkbox_item);
            label = v.findViewById(R.id.tv_checkbox_item);
            brandLogo = v.findViewById(R.id.iv_brand_logo);
        }
    }

    static class RegionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Built per holder from the application context. The first matching state wins: a disabled
         * box uses green_selected, a checked one accent, and any other the checkbox colour.
         */
        final ColorStateList checkboxTints = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{} // Default
                },
                new int[]{
                        ContextCompat.getColor(Encuentra24Application.getAppContext(), R.color.green_selected),
                        ContextCompat.getColor(Encuentra24Application.getAppContext(), R.color.accent),
                        ContextCompat.getColor(Encuentra24Application.getAppContext(), R.color.checkbox)
                }
        );

        private final TextView optionText;
        private final AppCompatCheckBox checkBox;
        private final ImageView childrenButton;

        RegionViewHolder(View v) {
            super(v);
            optionText = v.findViewById(R.id.tv_item_dropdown_option);
            checkBox = v.findViewById(R.id.cb_checkbox_item);
            childrenButton = v.findViewById(R.id.btn_goto_childs);
            checkBox.setSupportButtonTintList(checkboxTints);
        }
    }
}
