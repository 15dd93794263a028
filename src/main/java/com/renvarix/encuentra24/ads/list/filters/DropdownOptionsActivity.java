/*
 * Shows a searchable list of options for one field passed in through the intent extras (a filter,
 * search, ad or stat field) and returns the user's choice to the caller as an activity result.
 * onCreate reads the extras into items and allItems, then builds the toolbar search box and the
 * recycler adapter. Typing filters the options into the shared results list, and region trees are
 * browsed level by level through currentNode, which onBackPressed walks back up. A single tap ends
 * through onItemSelected, while multi-selection ends through the save button and saveSelection,
 * which writes comma-joined slugs or names back into the field.
 */
package com.renvarix.encuentra24.ads.list.filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.list.filters.adapter.FilterOptionsAdapter;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.FilterField;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.model.SearchFilter;
import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.model.SubdataValues;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unchecked warnings are suppressed because items and allItems are raw lists and tree elements are
 * cast to Node<Region>.
 */
@SuppressWarnings("unchecked")
public class DropdownOptionsActivity extends DeepLinkActivity implements FilterOptionsAdapter.OnItemActionListener {

    private FilterOptionsAdapter adapter;
    /**
     * items is the source list that searches scan and onItemSelected indexes by position; allItems
     * is a copy of it that is restored when the search text is cleared. Which element type they
     * hold depends on which extra was passed.
     */
    private List items, allItems;
    private FrameLayout regionHeader;
    private TextView regionPathView;
    /**
     * The tree node whose children are currently listed; it stays null until onChildrenRequested
     * opens a node, and onBackPressed treats null or a root node as leaving the activity.
     */
    private Node<Region> currentNode;

    /**
     * True while the search box has text; onCreateOptionsMenu reads it to decide whether to show
     * the close item.
     */
    private boolean searching;
    private EditText searchInput;

    private boolean multiSelection;

    private FilterField filterField;
    private SearchField searchField;
    private AdField adField;
    private StatField statField;

    private FrameLayout filterButtonLayout;
    /**
     * When true, the search field lists models for its current value, and saveSelection writes the
     * linked value instead of the value.
     */
    private boolean isModel;

    private String label;
    /**
     * Reused for every search and cleared at the start of each filterOptions call; the adapter is
     * handed this same list instance.
     */
    private final ArrayList<Object> results = new ArrayList<>();
    /**
     * Nodes preselected from a comma-separated value; stays null unless a search field with a tree
     * dropdown already has a value.
     */
    private Set<Node<Region>> selectedNodes;
    /**
     * Names preselected for non-tree multi-selection; the adapter receives this same list, and
     * saveSelection reads it back.
     */
    private final List<String> selectedNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_options);

        regionHeader = findViewById(R.id.region_header_layout);
        regionPathView = findViewById(R.id.tv_region_path);

        // The header starts at the country name, which stands for the top of the region tree.
        regionPathView.setText(AppPreferences.getInstance().getCountry().getName());

        // Order matters: setupToolbar and setupRecycler use label, allItems, selectedNodes and
        // selectedNames, which loadExtras fills.
        loadExtras();
        setupToolbar();
        setupRecycler();
    }

    /**
     * Extracting parameters of the intent
     */
    private void loadExtras() {
        // Only the first key found, checked in the order filter, search, ad, stat field, is used;
        // with no extras, items, allItems and label stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            multiSelection = extras.getBoolean("EXTRA_KEY_INTENT_MULTISELECTION");
            if (extras.containsKey("EXTRA_KEY_INTENT_FILTER_FIELD")) {
                filterField = extras.getParcelable("EXTRA_KEY_INTENT_FILTER_FIELD");
                if (filterField != null) {
                    label = filterField.getLabel();
                    items = filterField.getPossibleValues();
                    regionHeader.setVisibility(View.GONE);
                    // The region tree's top-level children are used only when the filter field has
                    // no possible values, and the region header is shown only in that case.
                    if (items == null && filterField.getTreeDropdown() != null) {
                        regionHeader.setVisibility(View.VISIBLE);
                        items = filterField.getTreeDropdown().getChildren();
                    }
                    allItems = new ArrayList<>(items);
                }
            } else if (extras.containsKey("EXTRA_KEY_INTENT_SEARCH_FIELD")) {
                searchField = extras.getParcelable("EXTRA_KEY_INTENT_SEARCH_FIELD");
                isModel = extras.getBoolean("EXTRA_KEY_INTENT_ISMODEL");
                if (searchField != null) {
                    label = searchField.getLabel();
                    items = searchField.getPossibleValues();
                    // For models the label becomes the fixed word "modelo" and the list comes from
                    // getModels(current value); otherwise a non-empty subdata list takes the place
                    // of the possible values.
                    if (isModel) {
                        items = searchField.getModels(searchField.getValue());
                        label = "modelo";
                    } else if (searchField.getSubdataValues() != null &&
                            searchField.getSubdataValues().size() != 0) {
                        items = searchField.getSubdataValues();
                    }
                    regionHeader.setVisibility(View.GONE);
                    // The tree is used only when the chosen list exists but is empty. Each
                    // comma-separated slug of the current value is looked up in the tree, so a
                    // value of "a,b" makes two lookups and two entries in selectedNodes.
                    if (items != null && items.size() == 0 && searchField.getTreeDropdown() != null) {
                        regionHeader.setVisibility(View.VISIBLE);
                        items = searchField.getTreeDropdown().getChildren();

                        //Getting associated multiple values if they exist
                        if (searchField.getValue() != null) {
                            selectedNodes = new HashSet<>();
                            String[] values = searchField.getValue().split(",");
                            for (String slug : values) {
                                Node<Region> filterNode = Node.findChildWithSlug(searchField.getTreeDropdown(), slug);
                                selectedNodes.add(filterNode);
                            }
                        }
                    } else if (isModel && multiSelection && searchField.getLinkedValue() != null) {
                        String[] slugs = searchField.getLinkedValue().split(",");
                        Collections.addAll(selectedNames, slugs);
                    } else if (!isModel && multiSelection && searchField.getValue() != null) {
                        String[] slugs = searchField.getValue().split(",");
                        Collections.addAll(selectedNames, slugs);
                    }


                    allItems = new ArrayList<>(items);
                }

            } else if (extras.containsKey("EXTRA_KEY_INTENT_AD_FIELD")) {
                regionHeader.setVisibility(View.GONE);
                adField = extras.getParcelable("EXTRA_KEY_INTENT_AD_FIELD");
                if (adField != null) {
                    label = adField.getLabel();
                    items = adField.getChoices();
                    allItems = new ArrayList<>(items);
                }
            } else if (extras.containsKey("EXTRA_KEY_INTENT_STAT_FIELD")) {
                regionHeader.setVisibility(View.GONE);
                statField = extras.getParcelable("EXTRA_KEY_INTENT_STAT_FIELD");
                if (statField != null) {
                    label = statField.getLabel();
                    // Stat fields prefer possible values over choices, and allItems is copied only
                    // when one of them was found.
                    if (statField.getPossibleValues() != null) {
                        items = statField.getPossibleValues();
                    } else if (statField.getChoices() != null) {
                        items = statField.getChoices();
                    }

                    if (items != null) {
                        allItems = new ArrayList<>(items);
                    }
                }
            }
        }
    }

    /**
     * Create toolbar and search input for activity
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dropdown);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchInput = findViewById(R.id.search_dropdown);
        // The hint is the translated search word followed by the lowercased label, so label must
        // already be set here.
        searchInput.setHint(ResourceUtils.getString(R.string.TR_BUSCAR) + " " + label.toLowerCase());
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // invalidateOptionsMenu runs only when searching flips, so the close item appears
                // or disappears once and not on every keystroke.
                if (s.length() > 0) {
                    if (!searching) {
                        searching = true;
                        invalidateOptionsMenu();
                    }

                    filterOptions(s.toString());
                } else {
                    if (searching) {
                        searching = false;
                        invalidateOptionsMenu();
                    }

                    adapter.setItems(allItems, false);
                    // Restoring allItems shows the top level again, so for search fields with a
                    // tree the header goes back to the country name.
                    if (searchField != null && searchField.getTreeDropdown() != null) {
                        regionPathView.setText(AppPreferences.getInstance().getCountry().getName());
                        regionHeader.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });
    }

    /**
     * Here we filter items in the view by the node name or the value according to field type
     */
    private void filterOptions(String text) {
        // The query and each item's text both pass through stripDiacritics and lowercasing, and
        // HTML in item text is converted to plain text first, so matching is a case-insensitive
        // substring test.
        String selected = GenericUtils.stripDiacritics(text);
        results.clear();
        // Scans items rather than the list currently shown, so a search covers the whole source
        // list no matter which tree level is open.
        for (Object item : items) {
            if (item instanceof PossibleValues) {
                PossibleValues possibleValue = (PossibleValues) item;
                String valname = GenericUtils.stripDiacritics(GenericUtils.fromHtml(possibleValue.getValue()).toString());
                if (selected.isEmpty() || valname.toLowerCase().contains(selected.toLowerCase())) {
                    results.add(possibleValue);
                }
            } else if (item instanceof SubdataValues) {
                SubdataValues possibleValue = (SubdataValues) item;
                String x = GenericUtils.stripDiacritics(GenericUtils.fromHtml(possibleValue.getKey()).toString());
                if (selected.isEmpty() || x.toLowerCase().contains(selected.toLowerCase())) {
                    results.add(possibleValue);
                }
            } else if (item instanceof AdFieldChoice) {
                AdFieldChoice possibleValue = (AdFieldChoice) item;
                String x = GenericUtils.stripDiacritics(GenericUtils.fromHtml(possibleValue.getValue()).toString());
                if (selected.isEmpty() || x.toLowerCase().contains(selected.toLowerCase())) {
                    results.add(possibleValue);
                }
            } else if (item instanceof Node) {
                Node<Region> node = (Node<Region>) item;
                String path = GenericUtils.stripDiacritics(node.getPath());
                if (selected.isEmpty() || path.toLowerCase().contains(selected.toLowerCase())) {
                    results.add(node);
                }
                fillPossibilities(node, selected);
            }
        }

        adapter.setItems(results, true);
        // The header is hidden because the results mix several tree levels and have no single
        // path.
        regionHeader.setVisibility(View.GONE);
    }

    /**
     * Walks the subtree depth-first, testing each child by name before its own descendants and
     * stopping at leaves; a child can appear next to an ancestor that matched by path.
     */
    private void fillPossibilities(Node<Region> parent, String selected) {
        if (!parent.isLeaf()) {
            for (Node<Region> child : parent.getChildren()) {
                String x = GenericUtils.stripDiacritics(GenericUtils.fromHtml(child.getData().getName()).toString());
                if (selected.isEmpty() || x.toLowerCase().contains(selected.toLowerCase())) {
                    results.add(child);
                }
                fillPossibilities(child, selected);
            }
        }
    }

    /**
     * Recycler view for filter options
     */
    private void setupRecycler() {
        RecyclerView recyclerView = findViewById(R.id.recycler_dropdown_options);
        // selectedNodes may be null here; selectedNames is passed as the same list instance that
        // saveSelection later reads.
        adapter = new FilterOptionsAdapter(this, allItems, this.selectedNodes, this, multiSelection, selectedNames);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        filterButtonLayout = findViewById(R.id.filter_btn_layout);

        Button button = findViewById(R.id.btn_filter);
        // The button reads as the translated save word followed by the field label.
        button.setText(String.format("%s %s", ResourceUtils.getString(R.string.TR_GUARDAR), label));
        button.setOnClickListener(this::onSaveClicked);
    }

    private void onSaveClicked(View v) {
        saveSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs every time the menu is rebuilt, so in multi-selection the button bar slides up
        // again whenever searching starts or stops.
        if (multiSelection) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            filterButtonLayout.startAnimation(animation);
            filterButtonLayout.setVisibility(View.VISIBLE);
        }

        // The close item exists only while searching; choosing it clears the text, and the text
        // watcher then restores the full list.
        if (searching) {
            getMenuInflater().inflate(R.menu.menu_close_search, menu);
            MenuItem item = menu.findItem(R.id.menu_action_close);
            item.setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_action_close) {
            searchInput.setText("");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        hideKeyboard();

        // Leaves the activity when no node has been opened or the open node is the root; otherwise
        // it moves up one level and shows the parent's children.
        if (currentNode == null) {
            super.onBackPressed();
        } else if (currentNode.isRoot()) {
            super.onBackPressed();
        } else {
            currentNode = currentNode.getParent();
            adapter.setItems(currentNode.getChildList(), false);
            // An empty path marks the top level, so the header falls back to the country name.
            if (!currentNode.getPath().isEmpty()) {
                regionPathView.setText(currentNode.getPath());
            } else {
                regionPathView.setText(AppPreferences.getInstance().getCountry().getName());
            }
        }
    }

    private void saveSelection() {
        Intent returnIntent = new Intent();

        StringBuilder names = new StringBuilder();
        StringBuilder slugs = new StringBuilder();

        ArrayList<SearchFilter> sF = new ArrayList<>();

        // Each selected node becomes a SearchFilter with its slug, trimmed name, parent slug when
        // the parent has data, and the search field's name; names are joined with ", " and slugs
        // with ",".
        if (adapter.getSelectedNodes().size() > 0) {
            for (Node<Region> node : adapter.getSelectedNodes()) {
                SearchFilter fS = new SearchFilter();
                fS.setSlug(node.getData().getSlug());
                fS.setName(node.getData().getName().trim());

                if (node.getParent() != null && node.getParent().getData() != null) {
                    Region parent = node.getParent().getData();
                    fS.setParentSlug(parent.getSlug());
                }

                if (searchField != null) {
                    fS.setField(searchField.getField());
                }
                sF.add(fS);
                names.append(node.getData().getName().trim()).append(", ");
                slugs.append(node.getData().getSlug()).append(",");
            }

            // Removes the trailing separator: nodes A (slug a) and B (slug b) give "A, B, " → "A,
            // B" and "a,b," → "a,b". The loop ran at least once, so both builders are long enough.
            names = new StringBuilder(names.substring(0, names.length() - 2));
            slugs = new StringBuilder(slugs.substring(0, slugs.length() - 1));

            returnIntent.putExtra("EXTRA_KEY_INTENT_NODES_NAMES", names.toString());
        }

        // A filter field gets a new value only when nodes were selected; otherwise it is returned
        // unchanged.
        if (filterField != null) {
            if (slugs.length() > 0) {
                filterField.setValue(slugs.toString());
            }
            returnIntent.putExtra("EXTRA_KEY_INTENT_FILTER_FIELD", (Parcelable) filterField);
        } else if (searchField != null) {
            // Node slugs take precedence; only without them are multi-selected names saved, into
            // the linked value for models or the value otherwise.
            if (slugs.length() > 0) {
                searchField.setValue(slugs.toString());
                searchField.setValuesToShowOnFilter(sF);
            } else if (multiSelection && selectedNames != null && selectedNames.size() > 0) {
                for (String x : selectedNames) {
                    // Each name becomes a SearchFilter with only its name and the linked field for
                    // models or the field for other lists.
                    sF.add(new SearchFilter(null, x, null, isModel ? searchField.getLinked() : searchField.getField()));
                }

                if (isModel) {
                    searchField.setLinkedValuesToShowOnFilter(sF);
                    searchField.setLinkedValue(GenericUtils.fromListToCommaString(selectedNames));
                    returnIntent.putExtra("EXTRA_KEY_INTENT_ISMODEL", isModel);
                } else {
                    searchField.setValuesToShowOnFilter(sF);
                    searchField.setValue(GenericUtils.fromListToCommaString(selectedNames));
                }

                // Concatenated names by ", "
                returnIntent.putExtra("EXTRA_KEY_INTENT_NODES_NAMES", GenericUtils.fromListToCommaSpaceString(selectedNames));
            }
            returnIntent.putExtra("EXTRA_KEY_INTENT_SEARCH_FIELD", searchField);
        }

        // The result is always RESULT_OK, even when nothing was selected.
        setResult(Activity.RESULT_OK, returnIntent);
        hideKeyboard();
        finish();
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onItemSelected(int position) {
        Intent returnIntent = new Intent();
        // The extra's cast is chosen by element type; anything that is neither PossibleValues nor
        // AdFieldChoice is sent as a Node.
        if (items.get(position) instanceof PossibleValues) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_DROPDOWN_ITEM", (PossibleValues) adapter.getItem(position));
        } else if (items.get(position) instanceof AdFieldChoice) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_DROPDOWN_ITEM", (AdFieldChoice) adapter.getItem(position));
        } else {
            returnIntent.putExtra("EXTRA_KEY_INTENT_DROPDOWN_ITEM", (Node) adapter.getItem(position));
        }

        // The field is returned alongside the item so the caller can tell which field the choice
        // belongs to; only the first non-null field is attached.
        if (filterField != null) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_FILTER_FIELD", (Parcelable) filterField);
        } else if (searchField != null) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_SEARCH_FIELD", searchField);
        } else if (adField != null) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_AD_FIELD", adField);
        } else if (statField != null) {
            returnIntent.putExtra("EXTRA_KEY_INTENT_STAT_FIELD", statField);
        }

        setResult(Activity.RESULT_OK, returnIntent);
        hideKeyboard();
        finish();
    }

    @Override
    public void onChildrenRequested(int position) {
        // Opens the tapped node: its children replace the list and its path fills the header, and
        // onBackPressed later returns to its parent.
        currentNode = (Node<Region>) adapter.getItem(position);
        if (currentNode != null) {
            adapter.setItems(currentNode.getChildList(), false);
            regionPathView.setText(currentNode.getPath());
            regionHeader.setVisibility(View.VISIBLE);
        }
    }
}
