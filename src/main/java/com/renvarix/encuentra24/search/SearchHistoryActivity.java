/*
 * Screen listing the saved searches read from AppPreferences, with a normal mode and an edit mode
 * that swaps the toolbar menu. onResume reloads the list each time the screen shows, and the
 * adapter reports row toggles and openings through the SearchHistoryListener callbacks. In edit
 * mode, toggled row ids collect in selectedIds until delete removes them from preferences, while
 * delete all goes through a confirmation dialog. Opening a row returns it to the caller as a
 * Filter result and finishes the screen.
 */
package com.renvarix.encuentra24.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.BaseActivity;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.search.history.SearchHistoryAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra el histórico de las últimas búsquedas realizadas.
 */
public class SearchHistoryActivity extends BaseActivity implements SearchHistoryAdapter.SearchHistoryListener{
    private RecyclerView recyclerView;
    private SearchHistoryAdapter adapter;
    private List<SearchItem> savedSearches;

    /**
     * Chooses which menu onCreateOptionsMenu inflates, and whether the home button leaves edit
     * mode or goes back.
     */
    private boolean editMode;
    /**
     * Ids of rows toggled in edit mode. The list is emptied after deleteSelected has removed
     * them and reloaded the history, or when edit mode is left.
     */
    private final List<Long> selectedIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);

        setupRecyclerView();
    }

    /**
     * Only the layout is set here; the adapter is created later in reloadSearches, which onResume
     * runs after onCreate.
     */
    private void setupRecyclerView(){
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_search_history);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Sets the app bar
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_HISTORICO_BUSQUEDAS));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!editMode) {
            getMenuInflater().inflate(R.menu.menu_search_history, menu);
            menu.findItem(R.id.menu_action_edit).setTitle(ResourceUtils.getString(R.string.TR_EDITAR));
            menu.findItem(R.id.menu_action_delete_all).setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR_TODO));
        }else{
            // In edit mode with no rows, no menu is inflated, so there is nothing to delete;
            // reloadSearches invalidates the menu so this check runs again after each reload.
            if(adapter != null && adapter.getItemCount()>0){
                getMenuInflater().inflate(R.menu.menu_search_history_edit, menu);
                menu.findItem(R.id.menu_action_delete).setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Leaving edit mode through home drops the selection without deleting anything and
                // restores the title.
                if(editMode){
                    editMode = false;
                    selectedIds.clear();
                    adapter.setSelectionMode(editMode);
                    invalidateOptionsMenu();
                    this.getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_HISTORICO_BUSQUEDAS));
                }else
                    onBackPressed();
                return true;
            case R.id.menu_action_delete:
                // selectedIds is not cleared before deleteSelected, which still needs those ids;
                // that method empties the list itself after the reload.
                editMode = false;
                adapter.setSelectionMode(editMode);
                invalidateOptionsMenu();
                deleteSelected();
                this.getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_HISTORICO_BUSQUEDAS));
                return true;
            case R.id.menu_action_delete_all:
                showDeleteAllDialog();
                return true;
            case R.id.menu_action_edit:
                editMode = true;
                adapter.setSelectionMode(editMode);
                invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recargamos el historico
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadSearches();
    }

    private void showDeleteAllDialog(){
        DialogUtils.showCustomDialog(this, ResourceUtils.getString(R.string.TR_ELIMINAR_BUSQUEDAS),
                ResourceUtils.getString(R.string.TR_SEGURO_ELIMINAR_BUSQUEDAS), 0, true,
                ResourceUtils.getString(R.string.TR_ELIMINAR), (dialog, which) -> onDeleteAllConfirmed(dialog, which),
                ResourceUtils.getString(R.string.TR_CANCELAR), null);
    }

    /**
     * Al confirmar que se borre el historico de busquedas lo borramos y recargamos la lista del historico.
     */
    private void onDeleteAllConfirmed(MaterialDialog dialog, DialogAction which){
        // Removes every loaded search one id at a time, then reloads so that the list and the menu
        // reflect the empty history.
        for(SearchItem item : savedSearches){
            AppPreferences.getInstance().removeSavedSearch(item.getId());
        }
        reloadSearches();
    }

    /**
     * Borramos las busquedas seleccionadas y recargamos el historico
     */
    private void deleteSelected() {
        // Each id came from onItemToggled, so only the rows left toggled on are removed.
        for(Long l : selectedIds){
            AppPreferences.getInstance().removeSavedSearch(l);
        }
        reloadSearches();
        selectedIds.clear();

    }

    /**
     * Recargamos el historico
     */
    private void reloadSearches() {
        savedSearches = AppPreferences.getInstance().getSavedSearches();
        // The adapter is created once and reused on later reloads, so the menu checks and the
        // selection calls all work on the same instance.
        adapter = (SearchHistoryAdapter) recyclerView.getAdapter();

        if(adapter == null){
            adapter = new SearchHistoryAdapter(this,this);
            recyclerView.setAdapter(adapter);
        }

        // A non-empty history is handed to the adapter before showAll and the refresh; an empty or
        // null one is only refreshed here and is then cleared below.
        if(savedSearches != null && savedSearches.size()>0){
            adapter.setHistory(savedSearches);
            adapter.showAll();
            if(savedSearches.size()>0)
                adapter.notifyDataSetChanged();
        }else{
            adapter.showAll();
            adapter.notifyDataSetChanged();
        }

        if(savedSearches == null || savedSearches.size() == 0){
            adapter.clear();
        }
        // Rebuilds the menu so that the edit menu's delete item disappears once no rows remain.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemToggled(long id) {
        // Boxing with Long.valueOf selects remove(Object), which removes the matching id rather
        // than an element at an index, so a second toggle on the same row unselects it.
        if(selectedIds.contains(id))
            selectedIds.remove(Long.valueOf(id));
        else
            selectedIds.add(id);

        // The title uses the plural only above one: 2 gives "2 Seleccionados", while 1 or 0 gives
        // the singular form.
        if(selectedIds.size()>1)
            this.getSupportActionBar().setTitle(selectedIds.size()+" Seleccionados");
        else
            this.getSupportActionBar().setTitle(selectedIds.size()+" Seleccionado");
    }

    @Override
    public void onItemOpened(SearchItem item) {
        AnalyticsTracker.getInstance().trackEvent("AD", item.getCategory(), "AD_FILTER_LOAD_SAVED_SEARCH");
        // Rebuilds a Filter from the saved category, the application's categoryHasMap result for
        // it, the stored fields and the search filters.
        Filter filter = new Filter();
        filter.setCategorySlug(item.getCategory());
        filter.setHasMap(Encuentra24Application.getInstance().categoryHasMap(item.getCategory()));
        filter.setFilterValue(item.getFields());
        filter.setSearchFiltersList(item.getSearchFilters());

        Intent intent = new Intent();
        // The Parcelable cast picks the putExtra overload that parcels the filter, and the caller
        // reads it under this key when this activity returns RESULT_OK.
        intent.putExtra("EXTRA_KEY_INTENT_FILTER", (Parcelable) filter);
        setResult(Activity.RESULT_OK, intent);

        this.finish();
    }
}
