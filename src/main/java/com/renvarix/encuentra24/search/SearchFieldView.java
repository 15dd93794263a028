/*
 * Builds and runs the Android input widgets for one search filter field, inserted into a shared
 * container, with the widget chosen by the field's type: a dropdown or chip cloud, free text, a
 * range slider, a switch, a checkbox list or a nested category tree. Each widget writes the user's
 * choice back into the SearchField in two forms: a raw value string and a list of SearchFilter
 * entries shown as filter labels. It also keeps a readable summary in selectedText. The
 * constructor builds the widget and records insertIndex, which later category levels and the
 * linked second dropdown use as their insertion point. Callers push outside selections in through
 * updateSelectedValue, setLinkedText and applyCurrency, and read the result through
 * getSearchField, which first commits any typed text.
 */
package com.renvarix.encuentra24.search;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.appyvet.materialrangebar.RangeBar;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Currency;
import com.renvarix.encuentra24.model.Data;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.model.SearchFilter;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which lists exist depends on the field type. selectedKeys and selectedLabels are created only
 * for dropdown fields that get a view. selectedSlugs and selectedNames are created only for
 * category trees. Every other list field stays null for the object's lifetime.
 */
class SearchFieldView {

    /**
     * Parent view shared with other fields. Besides the main widget, this object inserts category
     * levels and the linked dropdown into it and removes them again.
     */
    private ViewGroup container;
    /**
     * Receives every value and filter change; getSearchField hands it back to callers after
     * committing text input.
     */
    private SearchField searchField;
    /**
     * Slugs of category chips chosen in multi-select mode. While it is empty, tapping a chip that
     * has children opens a new level instead of selecting it.
     */
    private List<String> selectedSlugs;
    /**
     * Holds trimmed display names; a level reset truncates it from that level's name onward.
     */
    private List<String> selectedNames; //only for category
    /**
     * Parallel to selectedLabels: entry i of each list describes the same chip, and
     * toggleCloudValue relies on that pairing to rebuild the filters.
     */
    private List<String> selectedKeys;
    private List<String> selectedLabels;
    /**
     * Readable summary of the current choice; null means nothing is selected.
     */
    private String selectedText;
    /**
     * Display text of the linked dropdown's selection; it is cleared when that selection is reset.
     */
    private String secondaryText;
    private Context context;
    /**
     * Value label and restore button of the main dropdown card, set only when that card is built
     * with forRegion false.
     */
    private TextView selectedValueView;
    private ImageButton restoreDropdownButton;
    /**
     * Decides what the restore button does: clear the selection when true, open the option picker
     * when false.
     */
    private boolean hasDropdownSelection;
    /**
     * Counterparts for the linked dropdown. A non-null linkedValueView means the linked card is
     * currently in the container.
     */
    private ImageButton linkedRestoreButton;
    private TextView linkedValueView;
    private boolean hasLinkedSelection;
    /**
     * Slider geometry: pin index i stands for the value i * sliderStep + sliderFrom, up to
     * sliderTo.
     */
    private int sliderStep;
    private int sliderFrom;
    private int sliderTo;
    /**
     * The previous code is kept so applySliderData can convert a stored range back out of the
     * currency being left when switching to USD.
     */
    private String currencyCode;
    private String previousCurrencyCode;
    private RangeBar rangeBar;
    /**
     * Kept as a field so applySliderData can detach it while it reconfigures the bar and attach it
     * again afterwards.
     */
    private RangeBar.OnRangeBarChangeListener rangeListener;
    private EditText textInput;
    private EditText maxInput;
    private EditText minInput;
    private ImageButton restoreSliderButton;
    /**
     * Container position used for the next category level. After the constructor adds a view, it
     * holds that view's index, and the linked dropdown goes at insertIndex + 1.
     */
    private int insertIndex = 0;
    /**
     * Chips built by the latest buildCategoryCloud; single-select and clear operations walk this
     * list.
     */
    private List<TextView> cloudViews;
    /**
     * Told true when a top-level category is chosen and false when a reset leaves only the first
     * level.
     */
    private AdvancedSearchActivity.FilterVisibilityListener callback;
    private AdvancedSearchActivity.ValueChangeListener valueListener;

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * -1 means not set yet. The focus handlers substitute the slider bound for a negative value
     * before moving the pins.
     */
    private int selectedMin = -1;
    private int selectedMax = -1;

    /**
     * Does nothing for a null code or the current code. Otherwise it records the switch and, if
     * the field has range data for the new currency, rebuilds the slider with it; relocateRange
     * asks for the stored range to be converted by exchange rate.
     */
    public void applyCurrency(String currency, boolean relocateRange) {
        if (currency == null || currency.equals(currencyCode))
            return;

        // Both codes are updated before the data check, so a currency with no slider data still
        // becomes current while the slider keeps its old range.
        previousCurrencyCode = currencyCode;
        currencyCode = currency;

        if (searchField.getCurrencies() == null || !searchField.getCurrencies().containsKey(currency))
            return;

        Data data = searchField.getCurrencies().get(currency);

        // Slider fields only: applySliderData uses rangeBar and the min and max inputs, which
        // buildSliderField creates.
        applySliderData(data, relocateRange);
    }

    /**
     * Builds one checkbox row per possible value. list tracks the chosen PossibleValues, and
     * checkBoxList tracks the boxes that were checked, which the restore button unchecks.
     */
    private ViewGroup buildCheckboxGroup(LayoutInflater inflater) {
        ViewGroup rootCheckBox = (ViewGroup) inflater.inflate(R.layout.layout_search_field_checkbox, container, false);
        final LinearLayout checkboxContainer = (LinearLayout) rootCheckBox.findViewById(R.id.checkbox_container);
        final List<PossibleValues> list = new ArrayList<>();
        final List<AppCompatCheckBox> checkBoxList = new ArrayList<>();

        TextView tvSelected;
        TextView tvLabel;
        ImageButton btnRestore;

        tvLabel = rootCheckBox.findViewById(R.id.tv_item_checkbox_label);
        tvLabel.setText(searchField.getLabel());

        tvSelected = rootCheckBox.findViewById(R.id.tv_item_checkbox_value);

        btnRestore = rootCheckBox.findViewById(R.id.btn_retore);
        // Restore resets the UI, the field value, the summary and the filter labels in one step.
        btnRestore.setOnClickListener(v -> {
            list.clear();
            tvSelected.setVisibility(View.GONE);
            btnRestore.setVisibility(View.GONE);
            searchField.setValue(null);
            selectedText = null;
            searchField.clearValuesToShowOnFilter();
            for (AppCompatCheckBox checkBox : checkBoxList) {
                checkBox.setChecked(false);
            }
        });
        // The stored value is a comma-separated key list, e.g. "a,c"; each option whose key
        // appears in it is pre-selected below.
        String[] list_values = null;
        if (searchField.getValue() != null) {
            list_values = searchField.getValue().split(",");
        }
        for (PossibleValues possibleValues : searchField.getPossibleValues()) {
            // Inflated without a parent because it is added to checkboxContainer explicitly after
            // setup.
            final View checkboxView = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
            final RelativeLayout rlCheckbox = checkboxView.findViewById(R.id.checkbox_layout);
            final AppCompatCheckBox checkBox = checkboxView.findViewById(R.id.cb_checkbox_item);
            final TextView tvCheckboxItem = checkboxView.findViewById(R.id.tv_checkbox_item);
            rlCheckbox.setOnClickListener(view -> toggleCheckboxValue(possibleValues, checkBox, list, checkBoxList, tvSelected, btnRestore, view));
            // Pre-selection simulates a click, so it runs the same toggle path as a user tap and
            // rebuilds the value and label from the chosen keys.
            if (list_values != null && Arrays.asList(list_values).contains(possibleValues.getKey())) {
                rlCheckbox.callOnClick();
            }
            tvCheckboxItem.setText(possibleValues.getValue());
            checkboxContainer.addView(checkboxView);
        }
        return rootCheckBox;
    }

    /**
     * Whether the option is in list, not the box's checked state, decides between add and remove.
     * Membership checks rely on the equals methods of PossibleValues and SearchFilter. An empty
     * result clears the field; otherwise joinCheckboxLabels rewrites the value and summary.
     */
    private void toggleCheckboxValue(PossibleValues finalPossibleValues, AppCompatCheckBox checkBox, List<PossibleValues> list, List<AppCompatCheckBox> checkBoxList, TextView finalTvSelectedCheckbox, ImageButton btnRestore, View view) {
                //create filter value
                SearchFilter filterValue = new SearchFilter();
                filterValue.setField(searchField.getField());
                filterValue.setSlug(finalPossibleValues.getKey());
                filterValue.setName(finalPossibleValues.getValue());
                // The box is flipped first; the list bookkeeping below then mirrors that flip.
                checkBox.setChecked(!checkBox.isChecked());
                if (list.contains(finalPossibleValues)) {
                    list.remove(finalPossibleValues);
                    checkBoxList.remove(checkBox);
                    searchField.removeValuesToShowOnFilter(filterValue);
                } else {
                    list.add(finalPossibleValues);
                    checkBoxList.add(checkBox);
                    searchField.addValueToShowOnFilter(filterValue);
                }

                // Label and restore button are revealed only on the first selection; later toggles
                // only update the text.
                if (list.size() > 0) {
                    finalTvSelectedCheckbox.setText(joinCheckboxLabels(list));
                    if (btnRestore.getVisibility() == View.GONE) {
                        finalTvSelectedCheckbox.setVisibility(View.VISIBLE);
                        btnRestore.setVisibility(View.VISIBLE);
                    }

                } else {
                    // With nothing left checked, the field goes back to a null value with no
                    // filter labels.
                    finalTvSelectedCheckbox.setVisibility(View.GONE);
                    btnRestore.setVisibility(View.GONE);
                    searchField.setValue(null);
                    searchField.clearValuesToShowOnFilter();
                    selectedText = null;
                }
    }

    // Entry points of the click listener classes of this package (CheckboxValueClickListener,
    // CloudValueClickListener, CategoryCloudClickListener, CategoryResetClickListener).
    static void toggleCheckboxValue(SearchFieldView fieldView, PossibleValues possibleValues, AppCompatCheckBox checkBox, List selectedValues, List selectedBoxes, TextView tvSelected, ImageButton btnRestore, View view) {
        fieldView.toggleCheckboxValue(possibleValues, checkBox, selectedValues, selectedBoxes, tvSelected, btnRestore, view);
    }

    static void toggleCloudValue(SearchFieldView fieldView, TextView tvCategory, PossibleValues possibleValues, TextView tvSelected, ImageButton btnRestore, View view) {
        fieldView.toggleCloudValue(tvCategory, possibleValues, tvSelected, btnRestore, view);
    }

    static void selectCategoryCloudItem(SearchFieldView fieldView, LayoutInflater inflater, ViewGroup container, ViewGroup rootCategory, List categoriesTv, Node child, TextView tvCategory, String label, View v) {
        fieldView.selectCategoryCloudItem(inflater, container, rootCategory, categoriesTv, child, tvCategory, label, v);
    }

    static void resetCategorySelection(SearchFieldView fieldView, RelativeLayout.LayoutParams labelParamsChild, TextView tvLabel, TextView tvSelected, ImageButton btnRestore, FlexboxLayout fbCategoryCloud, View separator, ViewGroup container, ViewGroup rootCategory, Node node, View v) {
        fieldView.resetCategorySelection(labelParamsChild, tvLabel, tvSelected, btnRestore, fbCategoryCloud, separator, container, rootCategory, node, v);
    }

    /**
     * Joins the chosen options in list order. For [(a, Red), (b, Blue)] it sets the field value to
     * "a,b" and selectedText to "Red, Blue", and returns the latter. The trailing ", " or "," is
     * cut by substring, so the list must not be empty; the only caller checks that first.
     */
    private String joinCheckboxLabels(List<PossibleValues> list) {
        StringBuilder builderCheckbox = new StringBuilder();
        StringBuilder builderValues = new StringBuilder();
        for (PossibleValues possibleValues : list) {
            builderCheckbox.append(possibleValues.getValue());
            builderCheckbox.append(", ");
            builderValues.append(possibleValues.getKey());
            builderValues.append(",");
        }
        builderCheckbox = new StringBuilder(builderCheckbox.substring(0, builderCheckbox.length() - 2));
        builderValues = new StringBuilder(builderValues.substring(0, builderValues.length() - 1));
        searchField.setValue(builderValues.toString());
        selectedText = builderCheckbox.toString();
        return builderCheckbox.toString();
    }

    /**
     * Builds a single switch. It is on when the value is "on" and the field value is null when it
     * is off, and the switch text is the field label.
     */
    private ViewGroup buildSwitchGroup(LayoutInflater inflater) {
        ViewGroup rootSwitch = (ViewGroup) inflater.inflate(R.layout.layout_search_field_switch, container, false);
        final LinearLayout switchContainer = (LinearLayout) rootSwitch.findViewById(R.id.switch_container);

        TextView tvLabel;

        tvLabel = rootSwitch.findViewById(R.id.tv_item_switch_label);
        // The group title comes from a fixed string resource, not from the field label.
        tvLabel.setText(ResourceUtils.getString(R.string.TR_VER_ANUNCIO));

        final View switchView = inflater.inflate(R.layout.layout_search_field_switch_item, null);
        final RelativeLayout rlSwitch = switchView.findViewById(R.id.switch_layout);
        final SwitchCompat btnSwitch = switchView.findViewById(R.id.switch_item);
        final TextView tvSwitchItem = switchView.findViewById(R.id.tv_switch_item);

        rlSwitch.setOnClickListener(view -> {
            btnSwitch.setChecked(!btnSwitch.isChecked());
            //Set value to "on" or clear it
            if (btnSwitch.isChecked()) {
                // Any stored non-null value is replaced by "on" once the preload click below turns
                // the switch on.
                searchField.setValue("on");
                selectedText = searchField.getLabel();
                SearchFilter value = new SearchFilter();
                value.setField(searchField.getField());
                value.setSlug("on");
                value.setName(searchField.getLabel());
                searchField.addValueToShowOnFilter(value);
            } else {
                searchField.setValue(null);
                searchField.clearValuesToShowOnFilter();
                selectedText = null;
            }
        });
        tvSwitchItem.setText(searchField.getLabel());

        // The preload runs the listener on an unchecked switch, so it ends up checked and
        // publishes the "on" filter.
        if (searchField.getValue() != null) {
            rlSwitch.callOnClick();
        }
        switchContainer.addView(switchView);
        return rootSwitch;
    }

    /**
     * This is a recursive function, that's why you can pass a node as parameter but to build the first level
     * you can just pass a label for node
     *
     * @param inflater
     * @param container
     * @param label
     * @param node
     */
    private void addCategoryLevel(LayoutInflater inflater, final ViewGroup container, String label, Node<Category> node, boolean firstLoad) {
        // Each call inflates one level card; addCategoryCloud fills its chip cloud with the node's
        // children.
        final ViewGroup rootCategory = (ViewGroup) inflater.inflate(R.layout.layout_category_container, container, false);
        final CardView cardViewLayout = rootCategory.findViewById(R.id.card_view_layout);
        // The CHANGING transition animates the card's resize when its cloud collapses to a label
        // or expands again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cardViewLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        final TextView tvLabel = rootCategory.findViewById(R.id.tv_category);
        tvLabel.setText(label);
        // Captured so the restore handler can reset this label's margins after
        // showSelectedCategory changed them.
        final RelativeLayout.LayoutParams labelParamsChild = (RelativeLayout.LayoutParams) tvLabel.getLayoutParams();

        final TextView tvSelected = rootCategory.findViewById(R.id.tv_category_selected);
        final View separator = rootCategory.findViewById(R.id.separator);
        final FlexboxLayout fbCategoryCloud = rootCategory.findViewById(R.id.filter_category_flexbox_layout);

        final ImageButton btnRestore = rootCategory.findViewById(R.id.btn_retore_category);
        btnRestore.setOnClickListener(v -> resetCategorySelection(labelParamsChild, tvLabel, tvSelected, btnRestore, fbCategoryCloud, separator, container, rootCategory, node, v));

        //Set node tree
        Node<Category> lnode = node == null ? searchField.getTreeDropdown() : node;

        //Add flexbox items for child list
        if (!firstLoad && lnode != null) {
            // A level opened by a user tap (firstLoad false) just lists the node's children as
            // chips.
            addCategoryCloud(fbCategoryCloud, lnode, inflater, container, rootCategory);
        }
        // On first load the recursion climbs before this level is handled. Each node marks itself
        // as its parent's selected child, and the parent call runs first. For root→Vehicles→Cars
        // starting at Cars, the root level is processed and inserted first, then Vehicles, then
        // Cars. Levels therefore appear top-down, and the deepest level's value assignment runs
        // last.
        if (firstLoad && lnode != null) {
            if (lnode.getParent() != null) {
                lnode.getParent().setSelectedChildNode(lnode); //Set who has selected a child node to display a label in selected category container
                // The same label is passed up unchanged, so every level built on first load shows
                // the field label.
                addCategoryLevel(inflater, container, label, lnode.getParent(), true);
            }
            if (!lnode.isLeaf()) {
                //set parent category value of the container
                if (lnode.getSelectedChildNode() != null && lnode.getSelectedChildNode().getData() != null) {
                    // Runs from the top level down, so after the recursion the field value is the
                    // slug chosen at the deepest non-leaf level.
                    searchField.setValue(lnode.getSelectedChildNode().getData().getSlug());
                }
                addCategoryCloud(fbCategoryCloud, lnode, inflater, container, rootCategory);
            }
            //if there is a selected category show only the label of the selected category
            boolean hasSelectedChildNode = false;
            // Only non-leaf selections collapse the card to a label; a leaf selection is shown as
            // a selected chip by addCategoryCloud.
            if (lnode.getSelectedChildNode() != null && !lnode.getSelectedChildNode().isLeaf()) {
                hasSelectedChildNode = true;
                // The card stays expanded when the selected child's slug is among the withcat
                // values, so its chips remain visible as multi-selected options.
                if (searchField.getWithCatValues() == null || lnode.getSelectedChildNode().getData() == null || (searchField.getWithCatValues() != null && !Arrays.asList(searchField.getWithCatValues()).contains(lnode.getSelectedChildNode().getData().getSlug()))) {
                    showSelectedCategory(lnode.getSelectedChildNode(), rootCategory, true);
                }
            }

            // Records the chosen non-leaf child as a "withcat" filter label, with its parent's
            // slug when the parent carries data.
            if (hasSelectedChildNode) {
                Node<Category> selectedNode = lnode.getSelectedChildNode();
                SearchFilter filter = new SearchFilter();
                filter.setField("withcat");
                filter.setSlug(selectedNode.getData().getSlug());
                filter.setName(GenericUtils.fromHtml(selectedNode.getData().getName()).toString().trim());
                if (selectedNode.getParent() != null && selectedNode.getParent().getData() != null) {
                    filter.setParentSlug(selectedNode.getParent().getData().getSlug());
                }
                searchField.addValueToShowOnFilter(filter);
            }
        }

        //if node has children build a category level with lnode
        if (lnode != null && !lnode.isLeaf() && (!firstLoad || searchField.getWithCatValues() == null || lnode.getData() == null || (searchField.getWithCatValues() != null && !Arrays.asList(searchField.getWithCatValues()).contains(lnode.getData().getSlug())))) {
            // Inserting at insertIndex and then incrementing it keeps levels in order, each
            // directly below the previous one.
            container.addView(rootCategory, insertIndex);
            insertIndex++;
        }

    }

    /**
     * Reopens this level's chip cloud and removes every deeper level. It drops the matching filter
     * labels and the withcat values, sets the field value back to this level's node slug, and
     * reports the new value to the listener.
     */
    private void resetCategorySelection(RelativeLayout.LayoutParams labelParamsChild, TextView tvLabel, TextView tvSelected, ImageButton btnRestore, FlexboxLayout fbCategoryCloud, View separator, ViewGroup container, ViewGroup rootCategory, Node<Category> node, View v) {
        // 12dp margins are the expanded-card layout; showSelectedCategory uses 14dp for the
        // collapsed one.
        labelParamsChild.bottomMargin = DimenUtils.dpToPx(context, 12);
        labelParamsChild.topMargin = DimenUtils.dpToPx(context, 12);
        tvLabel.requestLayout();
        tvSelected.setVisibility(View.GONE);
        btnRestore.setVisibility(View.GONE);
        fbCategoryCloud.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        // Deeper levels occupy index + 1 up to insertIndex - 1. With levels at 0, 1 and 2 and
        // insertIndex 3, resetting level 1 removes the view at 2 and sets insertIndex to 2.
        int index = container.indexOfChild(rootCategory);
        if (insertIndex > index + 1) {
            container.removeViews(index + 1, insertIndex - (index + 1));
            insertIndex = index + 1;
        }

        // The entry to find carries only the field and the displayed name, so the lookup depends
        // on how SearchFilter equality treats these fields.
        SearchFilter valuesToDel = new SearchFilter();
        valuesToDel.setField("withcat");
        valuesToDel.setName(tvSelected.getText().toString().trim());
        //Caso especial para withcat, pues se pueden elegir valores, eligiendo categorias, sin importar si son padres e hijos
        ArrayList<SearchFilter> valuesToShow = searchField.getValuesToShowOnFilter();
        // Labels were appended level by level, so cutting from this level's entry to the end also
        // drops those of deeper levels.
        if (valuesToShow.size() > 0 && valuesToShow.indexOf(valuesToDel) >= 0) {
            valuesToShow.subList(valuesToShow.indexOf(valuesToDel), valuesToShow.size()).clear();
        }
        // The truncated list is written back in case getValuesToShowOnFilter returns a copy.
        searchField.setValuesToShowOnFilter(valuesToShow);
        // Multi-selected chips no longer apply once a level is reset.
        searchField.setWithCatValues(null);

        Node<Category> newCatnode = null;
        //Set the parent category value on searchField
        newCatnode = Node.findChildWithSlug(searchField.getTreeDropdown(), node != null && node.getData() != null ? node.getData().getSlug() : "");
        // Once a node is found, its data is checked before it is used here.
        if (newCatnode != null && newCatnode.getData() != null) {
            // A null node searches for the slug "", and when no node is found the field value is
            // left as it was.
            searchField.setValue(newCatnode.getData().getSlug());
        }
        //Hide change category button
        if (insertIndex == 1)
            callback.onVisibilityChanged(false);

        //Remove this category level and all children category level from selectedNames
        final int indexInList = selectedNames.indexOf(tvSelected.getText().toString().trim());
        // Same truncation idea as the filter labels: this level's name and every name after it are
        // removed.
        if (indexInList > -1 && selectedNames.size() > 0) {
            selectedNames.subList(indexInList, selectedNames.size()).clear();
        }
        // Emptied so the next chip tap on this level can drill down again.
        selectedSlugs.clear();
        valueListener.changeValue(newCatnode != null ? newCatnode.getData().getSlug() : "");
    }

    /**
     * Adds one chip per child. A chip is pre-selected when its slug is a withcat value, or when it
     * is a leaf whose slug equals the field value. Pre-selection uses firstLoad true, so it never
     * opens a new level.
     */
    private void addCategoryCloud(FlexboxLayout fbCategoryCloud, Node<Category> node, LayoutInflater inflater, ViewGroup container, ViewGroup rootCategory) {
        List<Node<Category>> childList = node.getChildList();
        List<TextView> categoriesTv = new ArrayList<>();
        for (Node<Category> child : childList) {
            String label;
            TextView tvCategory = (TextView) inflater.inflate(R.layout.item_filter_category_cloud_compact, fbCategoryCloud, false);
            // Names may contain HTML; the chip shows the rendered text, trimmed, which also serves
            // as the key in selectedNames.
            label = GenericUtils.fromHtml(child.getData().getName()).toString().trim();
            tvCategory.setText(label);
            tvCategory.setOnClickListener(v -> selectCategoryCloudItem(inflater, container, rootCategory, categoriesTv, child, tvCategory, label, v));
            // Field value must be non-null here, since equals is called on it directly.
            if ((searchField.getWithCatValues() != null && Arrays.asList(searchField.getWithCatValues()).contains(child.getData().getSlug())) || (searchField.getValue().equals(child.getData().getSlug()) && child.isLeaf())) {
                boolean firstLoad = true;
                toggleCategoryCloudItem(inflater, container, rootCategory, categoriesTv, child, tvCategory, label, firstLoad);
            }
            fbCategoryCloud.addView(tvCategory);
        }
    }

    /**
     * User-tap path: firstLoad false allows a chip with children to open a new level.
     */
    private void selectCategoryCloudItem(LayoutInflater inflater, ViewGroup container, ViewGroup rootCategory, List<TextView> categoriesTv, Node<Category> child, TextView tvCategory, String label, View v) {
        boolean firstLoad = false;
        toggleCategoryCloudItem(inflater, container, rootCategory, categoriesTv, child, tvCategory, label, firstLoad);
    }

    /**
     * Two modes. A chip with children opens a new level when no chip on this level is
     * multi-selected and the call is not a first-load preselection. Otherwise the chip toggles in
     * or out of the multi-selection, which keeps selectedNames, selectedSlugs, categoriesTv and
     * the filter labels in step.
     */
    private void toggleCategoryCloudItem(LayoutInflater inflater, ViewGroup container, ViewGroup rootCategory, List<TextView> categoriesTv, Node<Category> child, TextView tvCategory, String label, boolean firstLoad) {
        SearchFilter filterValue = new SearchFilter();
        filterValue.setField("withcat");
        filterValue.setSlug(child.getData().getSlug());
        filterValue.setName(label);
        if (child.getParent() != null && child.getParent().getData() != null) {
            filterValue.setParentSlug(child.getParent().getData().getSlug());
        }

        //Si un hijo tiene hijos mostrar el nivel y agregar como opcion la categoria
        if (child.countChildren() > 0 && selectedSlugs.size() == 0 && !firstLoad) {
            // Collapses this card to the child's name and sets the field value to its slug without
            // notifying the listener. publishSelectedSlugs then reports that value, because
            // selectedSlugs is still empty.
            showSelectedCategory(child, rootCategory, false);
            publishSelectedSlugs();
            //Attach category to filter

            searchField.addValueToShowOnFilter(filterValue);
            // The new level is labelled with the generic category string, not the field label.
            addCategoryLevel(inflater, container, ResourceUtils.getString(R.string.TR_CATEGORIA), child, false);
        } else { //Caso contrario, mostrar solo como opcion
            //Si no esta seleccionado hacer el click
            if (!tvCategory.isSelected()) {
                // Selection adds to all bookkeeping lists at once; deselection below removes from
                // them in the same order.
                categoriesTv.add(tvCategory);
                selectedNames.add(label);
                selectedSlugs.add(child.getData().getSlug());
                //Agregar dentro del filtro
                searchField.addValueToShowOnFilter(filterValue);
                //Establecer como seleccionado
                tvCategory.setSelected(true);
                tvCategory.setTextColor(ContextCompat.getColor(context, R.color.white));
                publishSelectedSlugs();
            } else { //Si esta seleccionado deberemos quitarlo
                categoriesTv.remove(tvCategory);
                selectedNames.remove(label);
                selectedSlugs.remove(child.getData().getSlug());
                //quitar del filtro
                searchField.removeValuesToShowOnFilter(filterValue);
                // Deselecting sets the field value back to the parent's slug, so the value
                // reported below falls back to the parent when no chip stays selected.
                if (child.getParent().getData() != null) {
                    //Quitar el slug señalado del container
                    searchField.setValue(child.getParent().getData().getSlug());
                }
                //Quitar seleccion del textview
                tvCategory.setSelected(false);
                tvCategory.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
                //Publicar los slugs seleccionados
                publishSelectedSlugs();
                //Si despues queda un solo valor seleccionado, refrescar el primer elemento de la lista
                if (selectedSlugs.size() == 1 && categoriesTv.size() > 0) {
                    // The first call deselects the remaining chip and empties selectedSlugs. The
                    // second call then re-enters this method with no multi-selection, so a chip
                    // with children opens a new level and a leaf chip is selected again.
                    TextView view = categoriesTv.get(0);
                    view.callOnClick();
                    view.callOnClick();
                }
            }
        }
    }

    /**
     * Collapses a level card to show only the chosen node's name and its restore button, and makes
     * that node the field's value and summary.
     */
    private void showSelectedCategory(Node<Category> node, ViewGroup rootCategory, boolean isTreeDropdown) {
        final TextView tvLabel = rootCategory.findViewById(R.id.tv_category);
        final RelativeLayout.LayoutParams labelParamsChild = (RelativeLayout.LayoutParams) tvLabel.getLayoutParams();
        final TextView tvSelected = rootCategory.findViewById(R.id.tv_category_selected);
        final ImageButton btnRestore = rootCategory.findViewById(R.id.btn_retore_category);
        final View separator = rootCategory.findViewById(R.id.separator);
        final FlexboxLayout fbCategoryCloud = rootCategory.findViewById(R.id.filter_category_flexbox_layout);

        tvSelected.setText(GenericUtils.fromHtml(node.getData().getName()));
        //Hide cards and show the category selected
        tvSelected.setVisibility(View.VISIBLE);
        btnRestore.setVisibility(View.VISIBLE);
        fbCategoryCloud.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        // 14dp margins fit the collapsed card; resetCategorySelection puts back 12dp.
        labelParamsChild.bottomMargin = DimenUtils.dpToPx(context, 14);
        labelParamsChild.topMargin = DimenUtils.dpToPx(context, 14);
        tvLabel.requestLayout();

        // The name stored here is the one resetCategorySelection later searches for to truncate
        // selectedNames.
        selectedNames.add(GenericUtils.fromHtml(node.getData().getName()).toString().trim());
        //Send final slug value if is a tree dropdown
        searchField.setValue(node.getData().getSlug());
        // The summary is the node's full path, not just its name.
        selectedText = node.getPath();
        // Only the first-load path (isTreeDropdown true) reports from here; the tap path reports
        // through publishSelectedSlugs instead.
        if (valueListener != null && isTreeDropdown) {
            valueListener.changeValue(node.getData().getSlug());
        }
        //Show change category button
        if (node.getParent().isRoot())
            callback.onVisibilityChanged(true);
    }

    /**
     * Reports the multi-selection as a comma list, e.g. ["a", "b"] gives "a,b". With no chip
     * selected it reports the current field value. valueListener is called without a null check,
     * so category fields need one set.
     */
    private void publishSelectedSlugs() {
        StringBuilder builder = new StringBuilder();
        for (String slug : selectedSlugs) {
            builder.append(slug).append(",");
        }
        // Cuts the trailing comma before reporting.
        if (builder.length() > 0) {
            builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            valueListener.changeValue(builder.toString());
        } else {
            valueListener.changeValue(searchField.getValue());
        }
    }

    /**
     * Chooses the layout. Non-region fields with at most seven possible values and no subdata get
     * an inline chip cloud; every other field gets a card that opens the option picker. With
     * forRegion true the card is the linked second dropdown, labelled "Modelo", which stores its
     * choice in the linked value.
     */
    private ViewGroup buildDropdownField(LayoutInflater inflater, boolean forRegion) {
        ViewGroup rootDropdownField;
        // E.g. a field with 5 possible values gets chips, while one with 12 values, or with
        // subdata, gets the picker card.
        if (!searchField.getField().equals("region") && searchField.getPossibleValues() != null && searchField.getPossibleValues().size() <= 7 && searchField.getSubdataValues() == null) {
            rootDropdownField = (ViewGroup) inflater.inflate(R.layout.layout_advanced_search_dropdown_compact, container, false);
            buildCategoryCloud(inflater, rootDropdownField);
        } else {
            rootDropdownField = (ViewGroup) inflater.inflate(R.layout.layout_item_drop_down, container, false);
            // Tapping the card opens the picker, whatever the selection state.
            rootDropdownField.findViewById(R.id.card_view_layout).setOnClickListener(view -> openDropdownOptions(forRegion, view));
            TextView tvLabel = (TextView) rootDropdownField.findViewById(R.id.tv_label);
            // Each mode writes its own view and button fields, so the main and linked cards can
            // exist side by side.
            if (!forRegion) {
                tvLabel.setText(searchField.getLabel());
                selectedValueView = (TextView) rootDropdownField.findViewById(R.id.tv_value_selected);
                restoreDropdownButton = (ImageButton) rootDropdownField.findViewById(R.id.btn_retore_go);
                restoreDropdownButton.setOnClickListener(v -> clearDropdownSelection(rootDropdownField, v));
            } else {
                tvLabel.setText("Modelo");
                linkedValueView = (TextView) rootDropdownField.findViewById(R.id.tv_value_selected);
                linkedRestoreButton = (ImageButton) rootDropdownField.findViewById(R.id.btn_retore_go);
                linkedRestoreButton.setOnClickListener(v -> clearLinkedDropdown(v));
            }

            // Restores a stored comma-separated selection into the label, the summary and the
            // filter labels.
            if (!forRegion) {
                if (searchField.getValue() != null) {
                    String[] list_values = searchField.getValue().split(",");
                    List<String> labels = new ArrayList<>();
                    ArrayList<SearchFilter> selectedValues = new ArrayList<>();
                    // With a tree, each key is looked up to get its display name and parent slug;
                    // keys not found in the tree are skipped.
                    if (searchField.getTreeDropdown() != null) {
                        for (String key : list_values) {
                            Node<Region> node = Node.findChildWithSlug(searchField.getTreeDropdown(), key);
                            if (node == null)
                                continue;

                            SearchFilter filterValue = new SearchFilter();
                            filterValue.setSlug(key);
                            filterValue.setName(GenericUtils.fromHtml(node.getData().getName()).toString().trim());
                            if (node.getParent() != null && node.getParent().getData() != null) {
                                filterValue.setParentSlug(node.getParent().getData().getSlug());
                            }
                            filterValue.setField(searchField.getField());
                            selectedValues.add(filterValue);
                            labels.add(GenericUtils.fromHtml(node.getData().getName()).toString());
                        }
                        searchField.setValuesToShowOnFilter(selectedValues);
                        String label = GenericUtils.fromListToCommaSpaceString(labels);
                        selectedValueView.setText(label);
                        setSelectedText(label);
                    } else {
                        // Without a tree, each key doubles as its own display text.
                        for (String s : list_values) {
                            SearchFilter src = new SearchFilter();
                            src.setSlug(s);
                            src.setName(GenericUtils.fromHtml(s).toString().trim());
                            src.setField(searchField.getField());
                            selectedValues.add(src);
                            labels.add(GenericUtils.fromHtml(s).toString());
                        }
                        searchField.setValuesToShowOnFilter(selectedValues);
                        String label = GenericUtils.fromListToCommaSpaceString(labels);
                        selectedValueView.setText(label);
                        setSelectedText(label);
                        // A single selected value with a non-empty model list also gets the linked
                        // dropdown. It is appended now, before the constructor adds this card, and
                        // the constructor then places this card in front of it.
                        if (searchField.getSubdataValues() != null && list_values.length == 1 && searchField.getModels(label) != null && searchField.getModels(label).size() != 0) {
                            ViewGroup rootDropdownField2 = buildDropdownField(LayoutInflater.from(container.getContext()), true);
                            container.addView(rootDropdownField2);
                        }
                    }
                    selectedValueView.setVisibility(View.VISIBLE);
                    restoreDropdownButton.setImageResource(R.drawable.ic_action_restore);
                    hasDropdownSelection = true;
                }
            } else {
                // Linked mode restores the linked value the same way, with filters tagged with the
                // linked field name.
                if (searchField.getLinkedValue() != null) {

                    String[] list_values = searchField.getLinkedValue().split(",");
                    List<String> labels = new ArrayList<>();
                    ArrayList<SearchFilter> selectedValues = new ArrayList<>();
                    for (String s : list_values) {
                        SearchFilter src = new SearchFilter();
                        src.setSlug(s);
                        src.setName(GenericUtils.fromHtml(s).toString().trim());
                        src.setField(searchField.getLinked());
                        selectedValues.add(src);
                        labels.add(GenericUtils.fromHtml(s).toString());
                    }
                    searchField.setLinkedValuesToShowOnFilter(selectedValues);
                    String label = GenericUtils.fromListToCommaSpaceString(labels);
                    linkedValueView.setText(label);
                    setSecondaryText(label);
                    linkedValueView.setVisibility(View.VISIBLE);
                    linkedRestoreButton.setImageResource(R.drawable.ic_action_restore);
                    hasLinkedSelection = true;
                }
            }
        }

        return rootDropdownField;
    }

    /**
     * The context is cast to Activity, so this view must be built inside an activity.
     */
    private void openDropdownOptions(boolean forRegion, View view) {
        LaunchUtils.launchDropdownOptionsActivity((Activity) context, true, searchField, null, null, forRegion);
    }

    /**
     * The restore button doubles as an opener. With a selection it clears it; without one it opens
     * the picker.
     */
    private void clearDropdownSelection(ViewGroup rootDropdownField, View v) {
        if (hasDropdownSelection) {
            selectedValueView.setText("");
            selectedValueView.setVisibility(View.GONE);
            restoreDropdownButton.setImageResource(R.drawable.chevron_right);
            hasDropdownSelection = false;

            searchField.setValue(null);
            searchField.clearValuesToShowOnFilter();

            //Check for linked selection to reset it
            if (linkedValueView != null) {
                // The linked card is expected directly after this card. It is removed, and its
                // selection is cleared through its own restore button.
                container.removeViewAt(container.indexOfChild(rootDropdownField) + 1);
                if (hasLinkedSelection) {
                    // Clicked only when the linked card has a selection; otherwise that same click
                    // would open the picker instead.
                    linkedRestoreButton.callOnClick();
                }
                linkedValueView = null;
            }
        } else {
            LaunchUtils.launchDropdownOptionsActivity((Activity) context, true, searchField, null, null, false);
        }
    }

    /**
     * Same clear-or-open behaviour as the main card, applied to the linked value and its filter
     * labels.
     */
    private void clearLinkedDropdown(View v) {
        if (hasLinkedSelection) {
            linkedValueView.setText("");
            linkedValueView.setVisibility(View.GONE);
            linkedRestoreButton.setImageResource(R.drawable.chevron_right);
            hasLinkedSelection = false;

            searchField.setLinkedValue(null);
            searchField.clearModelValuesToShowOnFilter();

            setSecondaryText(null);
        } else {
            LaunchUtils.launchDropdownOptionsActivity((Activity) context, true, searchField, null, null, true);
        }
    }

    /**
     * Builds the inline chip cloud used for short option lists. Each chip is tagged with its key,
     * and a chip is pre-selected when its key is in the stored comma value.
     */
    private void buildCategoryCloud(LayoutInflater inflater, ViewGroup rootDropdownField) {
        TextView tvCategoryTitle = rootDropdownField.findViewById(R.id.tv_category);
        tvCategoryTitle.setText(searchField.getLabel());
        final TextView tvSelected = rootDropdownField.findViewById(R.id.tv_category_selected);
        FlexboxLayout fbCategoryCloud = rootDropdownField.findViewById(R.id.filter_category_flexbox_layout);
        ImageButton btnRestore = rootDropdownField.findViewById(R.id.btn_retore_category);
        btnRestore.setOnClickListener(v -> clearCloudSelection(tvSelected, btnRestore, v));

        final List<String> keys;
        if (searchField.getValue() != null) {
            // Copied into an ArrayList so contains can run against the split keys.
            keys = new ArrayList<>(Arrays.asList(searchField.getValue().split(",")));
        } else {
            keys = null;
        }

        // Replaced on each build so clear and single-select act only on this cloud's chips.
        this.cloudViews = new ArrayList<>();

        for (PossibleValues possibleValues : searchField.getPossibleValues()) {
            // filter categories without labels
            if (possibleValues.getValue().isEmpty()) {
                continue;
            }

            // Options with an empty value are skipped, so they get no chip and cannot be
            // pre-selected.
            TextView tvCategory = (TextView) inflater.inflate(R.layout.item_filter_category_cloud_compact, null);
            tvCategory.setText(GenericUtils.fromHtml(possibleValues.getValue()).toString().trim());
            tvCategory.setTag(possibleValues.getKey());
            tvCategory.setOnClickListener(view -> toggleCloudValue(tvCategory, possibleValues, tvSelected, btnRestore, view));
            fbCategoryCloud.addView(tvCategory);
            this.cloudViews.add(tvCategory);
            // Pre-selection simulates a tap, which runs toggleCloudValue and rebuilds the value
            // and labels as a user tap would.
            if (searchField.getValue() != null && keys != null) {
                if (keys.contains(possibleValues.getKey()))
                    tvCategory.callOnClick();
            }
        }
    }

    /**
     * Clears value, label, chosen keys and chips, and deselects every chip built by
     * buildCategoryCloud's loop.
     */
    private void clearCloudSelection(final TextView tvSelected, ImageButton btnRestore, View v) {
        searchField.setValue(null);
        selectedText = null;
        selectedKeys.clear();
        selectedLabels.clear();
        searchField.clearValuesToShowOnFilter();
        tvSelected.setVisibility(View.GONE);
        btnRestore.setVisibility(View.GONE);
        for (TextView _tvCategory : this.cloudViews) {
            _tvCategory.setSelected(false);
            _tvCategory.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
        }
    }

    /**
     * Fields "f_currency", "time" and "number" are single-select: the tapped key's chip is
     * selected and all others cleared, and tapping it again keeps it selected. Other fields toggle
     * chips and rebuild value, summary and filters from the parallel key and label lists.
     */
    private void toggleCloudValue(TextView tvCategory, PossibleValues possibleValues, TextView tvSelected, ImageButton btnRestore, View view) {
        //Structured searches SINGLE value only, MULTIPLE value not allowed in this cases
        if (searchField.getField().equals("f_currency") || searchField.getField().equals("time") || searchField.getField().equals("number")) {
            // Chips are matched by tag, so the tapped view itself is not used in single-select
            // mode.
            for (TextView _tvCategory : this.cloudViews) {
                if (((String) _tvCategory.getTag()).equals(possibleValues.getKey())) {
                    // Currency selection adds no filter label and shows no restore button; it only
                    // sets the value and notifies the listener.
                    if (!searchField.getField().equals("f_currency")) {
                        SearchFilter filterValue = new SearchFilter();
                        filterValue.setField(searchField.getField());
                        filterValue.setSlug(possibleValues.getKey());
                        filterValue.setName(GenericUtils.fromHtml(possibleValues.getValue()).toString().trim());
                        selectedText = possibleValues.getValue();
                        searchField.clearValuesToShowOnFilter();
                        searchField.addValueToShowOnFilter(filterValue);

                        if (tvSelected.getVisibility() == View.GONE) {
                            tvSelected.setVisibility(View.VISIBLE);
                            btnRestore.setVisibility(View.VISIBLE);
                        }
                    }
                    _tvCategory.setSelected(true);
                    _tvCategory.setTextColor(ContextCompat.getColor(context, R.color.white));
                    searchField.setValue(possibleValues.getKey());
                    tvSelected.setText(GenericUtils.fromHtml(possibleValues.getValue()).toString().trim());

                    // The listener receives the raw currency key.
                    if (searchField.getField().equals("f_currency") && valueListener != null) {
                        valueListener.changeValue(possibleValues.getKey());
                    }
                } else {
                    _tvCategory.setSelected(false);
                    _tvCategory.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
                }
            }
        } else {
            //MULTIPLE value
            if (!tvCategory.isSelected()) {
                // E.g. selecting keys "x" then "y" with labels "X" and "Y" gives value "x,y" and
                // summary "X, Y".
                this.selectedKeys.add((String) tvCategory.getTag());
                this.selectedLabels.add(GenericUtils.fromHtml(possibleValues.getValue()).toString().trim());
                tvCategory.setSelected(true);
                tvCategory.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                this.selectedKeys.remove(tvCategory.getTag());
                this.selectedLabels.remove(GenericUtils.fromHtml(possibleValues.getValue()).toString().trim());
                tvCategory.setSelected(false);
                tvCategory.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
            }

            // Value, summary and filters are rebuilt from the full lists after every tap, not
            // patched per change.
            searchField.setValue(GenericUtils.fromListToCommaString(this.selectedKeys));
            tvSelected.setText(GenericUtils.fromListToCommaSpaceString(this.selectedLabels));
            selectedText = GenericUtils.fromListToCommaSpaceString(this.selectedLabels);

            searchField.clearValuesToShowOnFilter();
            for (int i = 0; i < this.selectedKeys.size(); i++) {
                String key = this.selectedKeys.get(i);
                String label = selectedLabels.get(i);

                SearchFilter filterValue = new SearchFilter();
                filterValue.setField(searchField.getField());
                filterValue.setSlug(key);
                filterValue.setName(label);
                searchField.addValueToShowOnFilter(filterValue);
            }
        }
    }

    /**
     * Builds a free-text field prefilled with the stored value. The field's type sets the
     * keyboard: numeric, text with sentence capitals, multi-line text aligned to the top, email or
     * URI. Other type codes keep the layout's default.
     */
    private ViewGroup buildDescriptionField(LayoutInflater inflater) {
        ViewGroup rootDescriptionField = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_edit_text_other, container, false);
        TextView tvLabel = (TextView) rootDescriptionField.findViewById(R.id.tv_label);

        tvLabel.setText(searchField.getLabel());
        tvLabel.setOnClickListener(view -> focusTextInput(view));

        textInput = (EditText) rootDescriptionField.findViewById(R.id.tv_value_selected);
        textInput.setText(searchField.getValue());

        // Only type 1 text is committed later by commitTextValue; the other input types here only
        // change the keyboard.
        switch (searchField.getType()) {
            case 0:
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                textInput.setGravity(Gravity.TOP);
                textInput.setSingleLine(false);
                break;
            case 5:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }

        return rootDescriptionField;
    }

    private void focusTextInput(View view) {
        textInput.requestFocus();
    }

    /**
     * Builds the range slider with two number inputs. When the field has per-currency data, the
     * USD range is used through applySliderData; otherwise the field's own data is applied
     * directly, and any stored "min-max" value is restored.
     */
    private ViewGroup buildSliderField(LayoutInflater inflater) {
        ViewGroup rootSliderField = (ViewGroup) inflater.inflate(R.layout.layout_item_slider, container, false);

        TextView tvLabel = rootSliderField.findViewById(R.id.tv_item_slider_label);
        tvLabel.setText(searchField.getLabel());

        maxInput = rootSliderField.findViewById(R.id.et_item_slider_result_to);
        maxInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        minInput = rootSliderField.findViewById(R.id.et_item_slider_result_from);
        minInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        restoreSliderButton = rootSliderField.findViewById(R.id.btn_retore);
        restoreSliderButton.setOnClickListener(view -> resetSlider(view));

        rangeBar = rootSliderField.findViewById(R.id.rangebar);

        // A currency map without a USD entry leaves the slider unconfigured here.
        if (searchField.getCurrencies() != null && !searchField.getCurrencies().isEmpty()) {
            Data data = searchField.getCurrencies().get("USD");
            if (data != null) {
                applySliderData(data, false);
            }
        } else if (searchField.getData() != null) {
            // The bar first gets a wide range, and then the field's own step, start and end are
            // applied.
            rangeBar.setTickStart(-10000000);
            rangeBar.setTickEnd(10000000);

            sliderStep = searchField.getData().getStep();
            sliderFrom = searchField.getData().getFrom();
            sliderTo = searchField.getData().getTo();

            rangeBar.setTickInterval(sliderStep);
            rangeBar.setTickStart(sliderFrom);
            rangeBar.setTickEnd(sliderTo);

            // The "+" marks the top end as open; f_price text here carries no currency symbol.
            if (searchField.getField().equals("f_price")) {
                minInput.setText(StaticResources.getInstance().getPriceFormat().format(sliderFrom));
                maxInput.setText(String.format("%s+", StaticResources.getInstance().getPriceFormat().format(sliderTo)));
            } else {
                minInput.setText(String.valueOf(sliderFrom));
                maxInput.setText(String.format("%s+", String.valueOf(sliderTo)));
            }

            // Stored ranges look like "1000-5000" or "1000-". Java's split drops the trailing
            // empty string, so "1000-" gives one element, and the maximum defaults to sliderTo and
            // stays open.
            if (!StringUtils.isEmpty(searchField.getValue())) {
                if (searchField.getValue().contains("-")) {
                    String[] list_values = searchField.getValue().split("-");
                    try {
                        // Values are parsed as floats and rounded, so "1500.6" becomes 1501.
                        selectedMin = Math.round(Float.parseFloat(list_values[0]));
                        boolean hasMax = false;
                        selectedMax = sliderTo;
                        if (list_values.length == 2) {
                            hasMax = true;
                            selectedMax = Math.round(Float.parseFloat(list_values[1]));
                        }

                        rangeBar.setRangePinsByValue(selectedMin, selectedMax);

                        if (searchField.getField().equals("f_price") || searchField.getField().equals("f_rent")) {
                            String symbol = getCurrencySymbol();

                            minInput.setText(String.format("%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMin)));
                            maxInput.setText(String.format("%s%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMax), hasMax ? "" : "+"));
                        } else {
                            minInput.setText(String.valueOf(selectedMin));
                            maxInput.setText(String.format("%s%s", String.valueOf(selectedMax), hasMax ? "" : "+"));
                        }

                        selectedText = searchField.getLabel() + ": " + minInput.getText().toString() + " - " + maxInput.getText().toString();
                        SearchFilter value = new SearchFilter();
                        // The open form "min-" is kept when the stored range had no upper value.
                        value.setSlug(hasMax ? String.format("%d-%d", selectedMin, selectedMax) : String.format("%d-", selectedMin));
                        value.setName(selectedText);
                        value.setField(searchField.getField());
                        searchField.addValueToShowOnFilter(value);
                        searchField.setValue(value.getSlug());

                        // A range equal to the slider bounds counts as no filter, so value,
                        // summary and labels are cleared.
                        if (restoreSliderButton.getVisibility() == View.GONE && (sliderFrom != selectedMin || sliderTo != selectedMax)) {
                            restoreSliderButton.setVisibility(View.VISIBLE);
                        } else if (sliderFrom == selectedMin && sliderTo == selectedMax) {
                            restoreSliderButton.setVisibility(View.GONE);
                            selectedText = null;
                            searchField.setValue(null);
                            searchField.clearValuesToShowOnFilter();
                        }
                    } catch (IllegalArgumentException e) {
                        // NumberFormatException is an IllegalArgumentException, so bad numbers and
                        // range errors from the bar both end up logged here.
                        AppLogger.error(String.format("Error when setting values on %s slider: %s", searchField.getLabel(), e.getMessage()));
                    }
                }
            }
        }

        //OnFocusChangeListener
        minInput.setOnFocusChangeListener((view, hasFocus) -> onMinInputFocusChanged(view, hasFocus));
        // Typed values reach the slider only when an input loses focus.
        maxInput.setOnFocusChangeListener((view, hasFocus) -> onMaxInputFocusChanged(view, hasFocus));
        // Change selected min and max value
        rangeListener = new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // E.g. step 500 and start 0: pin indexes 2 and 8 give 1000 and 4000.
                selectedMin = leftPinIndex * sliderStep + sliderFrom;
                selectedMax = rightPinIndex * sliderStep + sliderFrom;
                boolean hasMax = true;

                // A right pin at the top means no upper limit: the text gets "+" and the slug
                // becomes "min-".
                if (selectedMax == sliderTo) {
                    hasMax = false;
                }

                if (searchField.getField().equals("f_price") || searchField.getField().equals("f_rent")) {
                    String symbol = getCurrencySymbol();
                    minInput.setText(String.format("%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMin)));
                    maxInput.setText(String.format("%s%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMax), hasMax ? "" : "+"));
                } else {
                    minInput.setText(String.valueOf(selectedMin));
                    maxInput.setText(String.format("%s%s", String.valueOf(selectedMax), hasMax ? "" : "+"));
                }
                // Keeps the cursor at the end of the rewritten min text.
                minInput.setSelection(minInput.getText().length());

                // Cleared first so only one range label exists for this field.
                searchField.clearValuesToShowOnFilter();
                selectedText = searchField.getLabel() + ": " + minInput.getText().toString() + " - " + maxInput.getText().toString();

                SearchFilter value = new SearchFilter();
                value.setSlug(hasMax ? String.format("%d-%d", selectedMin, selectedMax) : String.format("%d-", selectedMin));
                value.setName(selectedText);
                value.setField(searchField.getField());
                searchField.addValueToShowOnFilter(value);
                searchField.setValue(value.getSlug());

                if (restoreSliderButton.getVisibility() == View.GONE && (sliderFrom != selectedMin || sliderTo != selectedMax)) {
                    restoreSliderButton.setVisibility(View.VISIBLE);
                } else if (sliderFrom == selectedMin && sliderTo == selectedMax) {
                    restoreSliderButton.setVisibility(View.GONE);
                    selectedText = null;
                    searchField.setValue(null);
                    searchField.clearValuesToShowOnFilter();
                }
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
            }
        };
        // Attached after initial setup, so the preloaded pins above do not go through this
        // listener.
        rangeBar.setOnRangeBarChangeListener(rangeListener);

        return rootSliderField;
    }

    /**
     * Moves the pins back to the bar's current bounds, resets the texts to the full open range and
     * clears the field.
     */
    private void resetSlider(View view) {
        selectedMin = (int) rangeBar.getTickStart();
        selectedMax = (int) rangeBar.getTickEnd();
        rangeBar.setRangePinsByValue(selectedMin, selectedMax);
        if (searchField.getField().equals("f_price") || searchField.getField().equals("f_rent")) {
            String symbol = getCurrencySymbol();
            minInput.setText(String.format("%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMin)));
            maxInput.setText(String.format("%s%s+", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMax)));
        } else {
            minInput.setText(String.valueOf(selectedMin));
            maxInput.setText(String.format("%s+", String.valueOf(selectedMax)));
        }
        selectedText = null;
        searchField.clearValuesToShowOnFilter();
        searchField.setValue(null);
        restoreSliderButton.setVisibility(View.GONE);
    }

    /**
     * On focus loss, parses the min text with everything except digits and dots stripped, so
     * "$1,500" becomes 1500. The value is clamped: below the start it uses the start; above the
     * end both pins go to the end. A min above the current max sends the max to the end, and
     * unreadable text falls back to the start.
     */
    private void onMinInputFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            try {
                float min = Float.parseFloat(minInput.getText().toString().replaceAll("[^\\d.]", ""));
                // E.g. range 0 to 10000 with "12000" typed puts both pins at 10000.
                if (min < sliderFrom) {
                    selectedMin = sliderFrom;
                } else if (min > sliderTo) {
                    selectedMin = sliderTo;
                    selectedMax = sliderTo;
                } else {
                    selectedMin = Math.round(min);
                    // if min is > max, set max to sliderTo
                    if (min > selectedMax)
                        selectedMax = sliderTo;
                }
            } catch (NumberFormatException ex) {
                selectedMin = sliderFrom;
            } finally {
                // Runs on both success and failure; an unset max (-1) is replaced by the end
                // value.
                rangeBar.setRangePinsByValue(selectedMin, selectedMax < 0 ? sliderTo : selectedMax);
            }
        }
    }

    /**
     * Mirror of the min handler. Above the end clamps to the end, and below the start resets both
     * pins to the full range. A max under the current min sends the min to the start, and
     * unreadable text falls back to the end.
     */
    private void onMaxInputFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            try {
                float max = Float.parseFloat(maxInput.getText().toString().replaceAll("[^\\d.]", ""));
                if (max > sliderTo) {
                    selectedMax = sliderTo;
                } else if (max < sliderFrom) {
                    selectedMin = sliderFrom;
                    selectedMax = sliderTo;
                } else {
                    selectedMax = Math.round(max);
                    // if max is < min, set min to sliderFrom
                    if (max < selectedMin)
                        selectedMin = sliderFrom;
                }
            } catch (NumberFormatException ex) {
                selectedMax = sliderTo;
            } finally {
                // An unset min (-1) is replaced by the start value.
                rangeBar.setRangePinsByValue(selectedMin < 0 ? sliderFrom : selectedMin, selectedMax);
            }
        }
    }

    /**
     * Maps the current currency code to a prefix; a null or unknown code gets "$".
     */
    private String getCurrencySymbol() {
        String symbol;
        if ("USD".equals(currencyCode) || "NIO".equals(currencyCode)) {
            symbol = "$";
        } else if ("CRC".equals(currencyCode)) {
            symbol = "₡";
        } else if ("HNL".equals(currencyCode)) {
            symbol = "L";
        } else if ("GTQ".equals(currencyCode)) {
            symbol = "Q";
        } else {
            symbol = "$";
        }
        return symbol;
    }

    /**
     * Reconfigures the slider for new range data. With addDifferential, the stored range is first
     * converted: divided by the new currency's rate, or multiplied by the previous currency's rate
     * when the new one is USD. E.g. "26000-52000" with a rate of 520 becomes 50 to 100. A missing
     * currency or a rate of 0 or less leaves the numbers unconverted.
     */
    private void applySliderData(Data sliderData, boolean addDifferential) {
        // Detached so the tick changes below do not run the listener and write intermediate ranges
        // into the field.
        rangeBar.setOnRangeBarChangeListener(null);

        // The bar is reset to step 1 over 0 to 10,000,000 before the new step and bounds are
        // applied.
        rangeBar.setTickInterval(1f);
        rangeBar.setTickStart(0f);
        rangeBar.setTickEnd(10000000f);

        sliderStep = sliderData.getStep();
        sliderFrom = sliderData.getFrom();
        sliderTo = sliderData.getTo();

        rangeBar.setTickInterval(sliderStep);
        rangeBar.setTickStart(sliderFrom);
        rangeBar.setTickEnd(sliderTo);

        // Reattached before the pins are placed, so later pin moves go through the listener.
        rangeBar.setOnRangeBarChangeListener(rangeListener);

        if (searchField.getField().equals("f_price") || searchField.getField().equals("f_rent")) {
            String symbol = getCurrencySymbol();

            minInput.setText(String.format("%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(sliderFrom)));
            maxInput.setText(String.format("%s%s+", symbol, StaticResources.getInstance().getPriceFormat().format(sliderTo)));
        } else {
            minInput.setText(String.valueOf(sliderFrom));
            maxInput.setText(String.format("%s+", String.valueOf(sliderTo)));
        }

        if (!StringUtils.isEmpty(searchField.getValue())) {
            if (searchField.getValue().contains("-")) {
                String[] list_values = searchField.getValue().split("-");
                try {
                    Float from = Float.parseFloat(list_values[0]);
                    Currency prevCurrency = null;
                    // The currency looked up here is reused for the "to" value, so both ends use
                    // the same rate.
                    if (addDifferential) {
                        // A switch to a non-USD currency divides by that currency's rate.
                        if (!"USD".equals(currencyCode)) {
                            prevCurrency = AppPreferences.getInstance().findCurrency(currencyCode);
                            if (prevCurrency != null && prevCurrency.getRate() > 0f) {
                                from = from / prevCurrency.getRate();
                            }
                        } else {
                            // A switch to USD multiplies by the rate of the currency being left.
                            prevCurrency = AppPreferences.getInstance().findCurrency(previousCurrencyCode);
                            if (prevCurrency != null && prevCurrency.getRate() > 0f) {
                                from = from * prevCurrency.getRate();
                            }
                        }
                    }
                    selectedMin = Math.round(from);
                    boolean hasMax = false;
                    selectedMax = sliderTo;
                    // A single element means an open top, so the maximum stays at sliderTo.
                    if (list_values.length == 2) {
                        Float to = Float.parseFloat(list_values[1]);
                        if (addDifferential) {
                            if (!"USD".equals(currencyCode)) {
                                if (prevCurrency != null && prevCurrency.getRate() > 0f) {
                                    to = to / prevCurrency.getRate();
                                }
                            } else {
                                if (prevCurrency != null && prevCurrency.getRate() > 0f) {
                                    to = to * prevCurrency.getRate();
                                }
                            }
                        }
                        hasMax = true;
                        selectedMax = Math.round(to);
                    }

                    // Converted values that fall outside the new bounds make the bar throw, and
                    // the catch below only logs it.
                    rangeBar.setRangePinsByValue(selectedMin, selectedMax);

                    if (searchField.getField().equals("f_price") || searchField.getField().equals("f_rent")) {
                        String symbol = getCurrencySymbol();

                        minInput.setText(String.format("%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMin)));
                        maxInput.setText(String.format("%s%s%s", symbol, StaticResources.getInstance().getPriceFormat().format(selectedMax), hasMax ? "" : "+"));
                    } else {
                        minInput.setText(String.valueOf(selectedMin));
                        maxInput.setText(String.format("%s%s", String.valueOf(selectedMax), hasMax ? "" : "+"));
                    }

                    searchField.clearValuesToShowOnFilter();
                    selectedText = searchField.getLabel() + ": " + minInput.getText().toString() + " - " + maxInput.getText().toString();
                    SearchFilter value = new SearchFilter();
                    value.setSlug(hasMax ? String.format("%d-%d", selectedMin, selectedMax) : String.format("%d-", selectedMin));
                    value.setName(selectedText);
                    value.setField(searchField.getField());
                    searchField.addValueToShowOnFilter(value);
                    searchField.setValue(value.getSlug());

                    // The same full-range rule as the listener: matching the bounds clears the
                    // field.
                    if (restoreSliderButton.getVisibility() == View.GONE && (sliderFrom != selectedMin || sliderTo != selectedMax)) {
                        restoreSliderButton.setVisibility(View.VISIBLE);
                    } else if (sliderFrom == selectedMin && sliderTo == selectedMax) {
                        restoreSliderButton.setVisibility(View.GONE);
                        selectedText = null;
                        searchField.setValue(null);
                        searchField.clearValuesToShowOnFilter();
                    }
                } catch (IllegalArgumentException e) {
                    AppLogger.error(String.format("Error when setting values on %s slider: %s", searchField.getLabel(), e.getMessage()));
                }
            }
        } else {
            // With no stored range, the bounds are applied again and the pins span the full range.
            try {
                rangeBar.setTickInterval(sliderStep);
                rangeBar.setTickStart(sliderFrom);
                rangeBar.setTickEnd(sliderTo);
                rangeBar.setRangePinsByValue(sliderFrom, sliderTo);
            } catch (IllegalArgumentException e) {
                AppLogger.error(String.format("Error when setting values on %s slider: %s", searchField.getLabel(), e.getMessage()));
            }
        }
    }

    /**
     * Commits pending text first, so callers always see the typed value of a text field.
     */
    public SearchField getSearchField() {
        commitTextValue();
        return searchField;
    }

    public String getField() {
        return searchField.getField();
    }

    /**
     * Only type 1 fields commit. The value is set even when empty, and a filter label without a
     * slug is added only for non-blank text.
     */
    public void commitTextValue() {
        SearchFilter filterValue = new SearchFilter();
        if (searchField.getType() == 1) {
            searchField.setValue(textInput.getText().toString());
            filterValue.setName(searchField.getValue());
            filterValue.setField(searchField.getField());
            // Solo se agrega al filtro si hay texto
            if (!textInput.getText().toString().trim().isEmpty()) {
                // Each call with non-blank text adds another filter entry built from the current
                // text.
                searchField.addValueToShowOnFilter(filterValue);
            }
        }
    }

    /**
     * Applies a choice from the option picker to the main dropdown: value is shown, realValue
     * (when given) is stored. Then it shows or removes the linked dropdown and clears any linked
     * selection. Currency fields and non-dropdown types return at once.
     */
    public void updateSelectedValue(String value, String realValue) {
        if (searchField.getType() != 0 || searchField.getField().equals("f_currency"))
            return;

        // E.g. value "Red" with realValue "red" shows "Red" and stores "red"; a null realValue
        // stores "Red".
        searchField.setValue(realValue == null ? value : realValue);
        selectedValueView.setText(value);
        selectedValueView.setVisibility(View.VISIBLE);
        restoreDropdownButton.setImageResource(R.drawable.ic_action_restore);
        hasDropdownSelection = true;

        if (searchField.getValue() != null) {
            // The stored value is split into keys; the linked card depends on there being exactly
            // one key with models.
            String[] items = searchField.getValue().split(",");

            // Model
            if (linkedValueView == null && searchField.getSubdataValues() != null && items.length == 1 &&
                    searchField.getModels(items[0]) != null && searchField.getModels(items[0]).size() != 0) {
                // A single key with a non-empty model list adds the linked card right after this
                // field.
                ViewGroup rootDropdownField2 = buildDropdownField(LayoutInflater.from(container.getContext()), true);
                // E.g. this field at index 4 places the linked card at 5.
                container.addView(rootDropdownField2, insertIndex + 1);
            } else if (linkedValueView != null && ((searchField.getSubdataValues() != null && items.length > 1)
                    || (searchField.getSubdataValues() != null && (searchField.getModels(items[0]) == null || searchField.getModels(items[0]).size() == 0)))) {
                // Several keys, or one key without models, removes the linked card at insertIndex
                // + 1 and clears its selection first.
                container.removeViewAt(insertIndex + 1);
                if (hasLinkedSelection) {
                    linkedRestoreButton.callOnClick();
                }
                linkedValueView = null;
            }
        }

        // A new main choice resets any linked choice. That click clears it only when
        // hasLinkedSelection is set; otherwise it opens the linked picker.
        if (searchField.getLinkedValue() != null) {
            if (linkedRestoreButton != null) {
                linkedRestoreButton.callOnClick();
            }
        }
    }

    /**
     * Needs the linked card to exist; it shows the text and switches the button to its restore
     * role.
     */
    public void setLinkedText(String text) {
        linkedValueView.setText(text);
        linkedValueView.setVisibility(View.VISIBLE);
        linkedRestoreButton.setImageResource(R.drawable.ic_action_restore);
        hasLinkedSelection = true;
    }

    /**
     * Builds the widget for the field's type and adds it to the container.
     */
    public SearchFieldView(final ViewGroup container, SearchField searchField, AdvancedSearchActivity.FilterVisibilityListener callback, AdvancedSearchActivity.ValueChangeListener valueChangeListener) {
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(container.getContext());
        // The callback and listener are set before any builder runs, because category preselection
        // calls both during construction.
        this.callback = callback;
        if (valueChangeListener != null) {
            setValueListener(valueChangeListener);
        }

        this.container = container;
        this.searchField = searchField;

        this.context = container.getContext();
        // Stays null for category trees, which add their own levels, and for a currency dropdown
        // with one value or none.
        ViewGroup viewGroup = null;
        // 0 dropdown, 1 text, 2 slider, 3 switch, 4 checkbox, 10 category tree
        switch (searchField.getType()) {
            case 0:
                // A currency dropdown is built only when there is more than one value to choose
                // from.
                if (!searchField.getField().equals("f_currency") || (searchField.getField().equals("f_currency") && searchField.getPossibleValues() != null && searchField.getPossibleValues().size() > 1)) {
                    selectedKeys = new ArrayList<>();
                    selectedLabels = new ArrayList<>();
                    viewGroup = buildDropdownField(inflater, false);
                }
                break;
            case 1:
                viewGroup = buildDescriptionField(inflater);
                break;
            case 2:
                viewGroup = buildSliderField(inflater);
                break;
            case 3:
                viewGroup = buildSwitchGroup(inflater);
                break;
            case 4:
                viewGroup = buildCheckboxGroup(inflater);
                break;
            case 10:
                selectedSlugs = new ArrayList<>();
                selectedNames = new ArrayList<>();
                // insertIndex starts at 0, so the first category level goes at the container's
                // start and each later level right after it. Construction ends with insertIndex
                // pointing past the last level.
                addCategoryLevel(inflater, container, searchField.getLabel(), Node.findChildWithSlug(searchField.getTreeDropdown(), searchField.getValue()), true);
                break;
        }

        if (viewGroup != null) {
            // A linked card was already appended while building, so this card goes in front of it.
            if (this.linkedValueView != null) {
                container.addView(viewGroup, container.getChildCount() - 1);
            } else {
                container.addView(viewGroup);
            }
            // The linked card is later expected at this index + 1.
            insertIndex = container.indexOfChild(viewGroup);
        }
    }

    public void setValueListener(AdvancedSearchActivity.ValueChangeListener valueListener) {
        this.valueListener = valueListener;
    }

    public List<String> getSelectedNames() {
        return this.selectedNames;
    }

    public void setSearchField(SearchField field) {
        this.searchField = field;
    }

    /**
     * Clearing focus runs the focus listeners, which commit typed numbers to the pins. Slider
     * fields only, since both inputs are created by buildSliderField.
     */
    public void clearSliderFocus() {
        if (minInput.hasFocus())
            minInput.clearFocus();

        if (maxInput.hasFocus())
            maxInput.clearFocus();
    }
}
