/*
 * Lets the user build a search filter starting from the one passed in. onCreate starts a chain of
 * three loads, one after the other: the category tree, the region tree, then the search fields in
 * their cars or non-cars variant. The last load shows the category picker and the chosen
 * category's field views. Choosing another category rebuilds the fields, or reloads them first
 * when the choice crosses between cars and non-cars. search collects the fields into a new Filter,
 * records them in SearchFilterManager and the saved searches, and finishes with that filter as the
 * result; any failed load shows an error that closes the screen.
 */
package com.renvarix.encuentra24.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.model.SearchFilter;
import com.renvarix.encuentra24.net.ads.region.RegionResultHandler;
import com.renvarix.encuentra24.net.categories.fields.CategoriesParser;
import com.renvarix.encuentra24.net.categories.fields.CategoriesRequest;
import com.renvarix.encuentra24.net.categories.fields.SearchFieldsResponse;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.TreeDropDownParser;
import com.renvarix.encuentra24.network.ad.TreeDropDownResult;
import com.renvarix.encuentra24.network.search.SearchFieldsRequest;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Advanced search. It shows the category tree and, once a category is chosen, that category's
 * search fields (GET /list/searchfields, regions from GET /ad/region), filled from the filter in
 * "EXTRA_KEY_INTENT_FILTER". "Search" returns the new filter under the same extra (REQUEST_FILTER)
 * and stores it in the saved searches.
 */
public class AdvancedSearchActivity extends DeepLinkActivity {

    /**
     * Told when the category tree is reduced to its first level (false) or a first-level category
     * is chosen (true).
     */
    public interface FilterVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Told the new value of a category tree (the chosen slugs joined by commas) or of a currency.
     */
    public interface ValueChangeListener {
        void changeValue(String value);
    }

    private Filter filter;
    private ViewGroup categoryContainer;
    private ViewGroup fieldsContainer;
    private Button changeCategoryButton;

    /**
     * The load chain sets these in order, so showCategories runs only after the category tree, the
     * region tree and the fields exist.
     */
    private Node categoryTree;
    private Node regionTree;
    /**
     * Holds field lists keyed by getSearchFieldsKey. carsFields records which variant this map
     * holds, which onCategoryChanged compares against to decide on a reload.
     */
    private Map<String, List<SearchField>> searchFields;
    private boolean carsFields;
    /**
     * True only while the category view is being built; onCategoryChanged ignores reports during
     * that time.
     */
    private boolean building;

    private SearchField categoryField;
    /**
     * The category whose fields are shown now, or empty when no category is set.
     */
    private String fieldsCategory;
    /**
     * The slugs last reported by the tree; cleared when the user changes the category.
     */
    private String selectedCategories;
    private final List<SearchFieldView> fieldViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);

        Filter extraFilter = getIntent().getParcelableExtra("EXTRA_KEY_INTENT_FILTER");
        filter = extraFilter != null ? new Filter(extraFilter) : new Filter();

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_BUSQUEDA_AVANZADA));

        categoryContainer = findViewById(R.id.ll_advanced_search_category);
        fieldsContainer = findViewById(R.id.ll_advanced_search_fields);
        changeCategoryButton = findViewById(R.id.btn_advanced_search_change_category);
        changeCategoryButton.setText(ResourceUtils.getString(R.string.TR_CAMBIAR_CATEGORIA));
        // Clearing the slug makes the rebuilt picker start empty, so showFields finds no category
        // and leaves the fields area empty.
        changeCategoryButton.setOnClickListener(v -> {
            filter.setCategorySlug(null);
            selectedCategories = null;
            showCategories();
        });
        Button searchButton = findViewById(R.id.btn_advanced_search);
        searchButton.setText(ResourceUtils.getString(R.string.TR_BUSCAR));
        searchButton.setOnClickListener(v -> search());

        loadCategories();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The category tree, the regions and the fields are loaded one after the other.

    private void loadCategories() {
        showProgressDialog(false);
        SearchFieldsRequest request = new SearchFieldsRequest();
        request.build();
        launchService(request, new TreeDropDownParser(0), new LoadListener() {
            @Override
            void onLoaded(ServiceResponse response) {
                categoryTree = ((TreeDropDownResult) response).getTree();
                loadRegions();
            }
        });
    }

    private void loadRegions() {
        showProgressDialog(false);
        launchService(new RegionResultHandler(), new TreeDropDownParser(1), new LoadListener() {
            @Override
            void onLoaded(ServiceResponse response) {
                regionTree = ((TreeDropDownResult) response).getTree();
                // The variant follows the incoming filter's category, so a filter that is already
                // in a cars category loads the cars fields first.
                loadSearchFields(isCars(filter.getCategorySlug()));
            }
        });
    }

    private void loadSearchFields(boolean cars) {
        showProgressDialog(false);
        launchService(new CategoriesRequest(AppPreferences.getInstance().getCountryId(), cars), new CategoriesParser(), new LoadListener() {
            @Override
            void onLoaded(ServiceResponse response) {
                searchFields = ((SearchFieldsResponse) response).getFields();
                // Records the flag used for this request, and only on success.
                carsFields = cars;
                showCategories();
            }
        });
    }

    /**
     * Cars have their own variant of the fields, asked for with the cars flag.
     */
    private static boolean isCars(String categorySlug) {
        return "autos-usados".equals(categorySlug) || "cars-auto-trucks-used-car".equals(categorySlug);
    }

    private void showCategories() {
        categoryContainer.removeAllViews();
        changeCategoryButton.setVisibility(View.GONE);

        categoryField = new SearchField();
        categoryField.setType(SearchField.TYPE_CATEGORY);
        categoryField.setLabel(ResourceUtils.getString(R.string.TR_CATEGORIA));
        categoryField.setTreeDropdown(categoryTree);
        // Preselects the filter's category, or nothing when it has none.
        categoryField.setValue(StringUtils.nullToEmpty(filter.getCategorySlug()));
        String withCat = filter.getFilterValue("withcat");
        if (!StringUtils.isEmpty(withCat)) {
            // A stored withcat list preselects the deeper tree levels as well.
            categoryField.setWithCatValues(withCat.split(","));
        }
        // The tree reports each level of a preselected category while it is built; those
        // reports rebuild nothing.
        fieldsCategory = categoryField.getValue();
        building = true;
        new SearchFieldView(categoryContainer, categoryField, this::showChangeCategory, this::onCategoryChanged);
        building = false;
        // Runs once after the build, for the preselected category.
        showFields();
    }

    private void onCategoryChanged(String slugs) {
        selectedCategories = slugs;
        String category = categoryField.getValue();
        // Rebuilds only when the user picks a category other than the one shown. If a non-cars
        // category is shown and the user picks "autos-usados", isCars is true while carsFields is
        // false, so the fields reload. The slug is stored in the filter first because the reload
        // ends in showCategories, which preselects it from the filter.
        if (!building && category != null && !category.equals(fieldsCategory)) {
            fieldsCategory = category;
            if (isCars(category) != carsFields) {
                filter.setCategorySlug(category);
                loadSearchFields(isCars(category));
            } else {
                showFields();
            }
        }
    }

    /**
     * One view per search field of the chosen category, filled with the filter's values. A
     * currency choice is passed on to the price sliders.
     */
    private void showFields() {
        fieldsContainer.removeAllViews();
        fieldViews.clear();
        // With no category or no loaded fields, the fields area stays empty.
        if (StringUtils.isEmpty(fieldsCategory) || searchFields == null) {
            return;
        }
        // A category without a field list shows no fields.
        List<SearchField> fields = searchFields.get(Encuentra24Application.getInstance().getSearchFieldsKey(fieldsCategory));
        if (fields == null) {
            return;
        }
        for (SearchField field : fields) {
            // The same field objects are reused on each rebuild, so their shown values are cleared
            // and their value is reset from the filter. Edits that have not reached the filter are
            // replaced.
            field.clearValuesToShowOnFilter();
            field.setValue(filter.getFilterValue(field.getField()));
            if (field.getLinked() != null) {
                field.setLinkedValue(filter.getFilterValue(field.getLinked()));
            }
            if ("region".equals(field.getField())) {
                // Region fields use the region tree loaded earlier.
                field.setTreeDropdown(regionTree);
            }
            // The views are kept in fieldViews, and search and picker results go through them.
            fieldViews.add(new SearchFieldView(fieldsContainer, field, this::showChangeCategory, this::onCurrencyChanged));
        }
    }

    private void onCurrencyChanged(String currency) {
        for (SearchFieldView fieldView : fieldViews) {
            // A currency choice from any field is passed to every field view.
            fieldView.applyCurrency(currency, true);
        }
    }

    private void showChangeCategory(boolean visible) {
        changeCategoryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dropdown field's picker (DropdownOptionsActivity) returns the edited field.
        if (requestCode == StaticResources.REQUEST_DROPDOWN_ITEM && resultCode == RESULT_OK && data != null) {
            SearchField result = data.getParcelableExtra("EXTRA_KEY_INTENT_SEARCH_FIELD");
            String names = data.getStringExtra("EXTRA_KEY_INTENT_NODES_NAMES");
            if (result == null || names == null) {
                return;
            }
            // The returned field replaces the view's field with the same key. A model pick fills
            // the linked text, and any other pick fills the value text and value.
            for (SearchFieldView fieldView : fieldViews) {
                if (result.getField().equals(fieldView.getField())) {
                    fieldView.setSearchField(result);
                    if (data.getBooleanExtra("EXTRA_KEY_INTENT_ISMODEL", false)) {
                        fieldView.setLinkedText(names);
                    } else {
                        fieldView.updateSelectedValue(names, result.getValue());
                    }
                }
            }
        }
    }

    /**
     * Builds the filter from the category and every field, keeps the values no field shows (the
     * keyword, the user's position), saves it in the search history and returns it.
     */
    private void search() {
        // Starts from all incoming values, so keys that no field shows, such as the user's
        // position, survive. Each field then overwrites or removes its own key.
        HashMap<String, String> values = new HashMap<>(filter.getFilterValues());
        ArrayList<SearchFilter> searchFilters = new ArrayList<>(categoryField.getValuesToShowOnFilter());
        SearchFilterManager manager = SearchFilterManager.getInstance();
        // The manager is a shared instance and is cleared so it describes only this search.
        manager.clear();

        String category = StringUtils.isEmpty(categoryField.getValue()) ? null : categoryField.getValue();
        // Rebuilds withcat, keeping it only when the tree's slugs differ from the category alone.
        // With category "a" and slugs "a,b", withcat is "a,b"; with slugs "a" it is dropped.
        values.remove("withcat");
        if (category != null && selectedCategories != null && !selectedCategories.equals(category)) {
            values.put("withcat", selectedCategories);
            manager.putField("withcat", selectedCategories);
        }
        for (SearchFieldView fieldView : fieldViews) {
            SearchField field = fieldView.getSearchField();
            putValue(values, manager, field.getField(), field.getValue());
            if (field.getLinked() != null) {
                putValue(values, manager, field.getLinked(), field.getLinkedValue());
            }
            searchFilters.addAll(field.getValuesToShowOnFilter());
            // The text that each field shows goes into the search history.
            if (!StringUtils.isEmpty(fieldView.getSelectedText())) {
                manager.addHistoryValue(fieldView.getSelectedText());
            }
        }
        if (!StringUtils.isEmpty(filter.getSearch())) {
            manager.addHistoryValue(filter.getSearch());
            manager.putField("keyword", filter.getSearch());
        }

        // Built from the edited filter, then category, map flag, values and shown filters are
        // overwritten.
        Filter result = new Filter(filter);
        result.setCategorySlug(category);
        result.setHasMap(category != null && Encuentra24Application.getInstance().categoryHasMap(category));
        result.setFilterValue(values);
        result.setSearchFiltersList(searchFilters);

        manager.setCategory(category);
        manager.addSearchFilters(searchFilters);
        // If the saved search cannot be built as JSON, the error is only printed and the result is
        // still returned.
        try {
            AppPreferences.getInstance().saveSearch(manager.toSavedSearch());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("EXTRA_KEY_INTENT_FILTER", (Parcelable) result);
        setResult(RESULT_OK, intent);
        finish();
    }

    private static void putValue(HashMap<String, String> values, SearchFilterManager manager, String key, String value) {
        // An empty value removes its key so a cleared field drops out of the filter; only
        // non-empty values reach the manager.
        if (StringUtils.isEmpty(value)) {
            values.remove(key);
        } else {
            values.put(key, value);
            manager.putField(key, value);
        }
    }

    /**
     * Hides the progress and shows an error that closes the screen when a load fails.
     */
    private abstract class LoadListener implements CallListener {

        /**
         * Called only for successful answers; failures end in the dialog that closes the screen.
         */
        abstract void onLoaded(ServiceResponse response);

        @Override
        public void onCallObtained(String tag, ServiceResponse response) {
            // Each load shows its own progress, so the dialog is dismissed before either outcome.
            dismissProgressDialog();
            if (response.isSuccess()) {
                onLoaded(response);
            } else {
                DialogUtils.showErrorDialogWithActivityToFinish(AdvancedSearchActivity.this,
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        }

        @Override
        public void onError(ServiceError error) {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(AdvancedSearchActivity.this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }
}
