/*
 * Process-wide singleton that collects the parts of a search as it is built: a category, key/value
 * fields, history values and search filters. It turns them into a SearchItem for saving, and the
 * getters hand out the live collections rather than copies.
 */
package com.renvarix.encuentra24.search;

import com.renvarix.encuentra24.model.SearchFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Gestiona la creación del filtro de búsqueda.
 * - Categoria
 */
public class SearchFilterManager {
	private String category;
	private final HashMap<String, String> fields;
	private final Set<String> historyValues;
	private final ArrayList<SearchFilter> searchFilters;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final SearchFilterManager instance = new SearchFilterManager();
	public static SearchFilterManager getInstance() {
		return instance;
	}

	private SearchFilterManager() {
		this.fields = new HashMap<>();
		// LinkedHashSet keeps insertion order and ignores repeated values.
		this.historyValues = new LinkedHashSet<>();
		this.searchFilters = new ArrayList<>();
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void putField(String key, String value) {
		this.fields.put(key, value);
	}

	public void removeField(String key) {
		this.fields.remove(key);
	}

	/**
	 * Category is not reset here; it keeps its last value until setCategory is called again.
	 */
	public void clear() {
		this.fields.clear();
		this.historyValues.clear();
		this.searchFilters.clear();
	}

	public void addHistoryValue(String value){
		historyValues.add(value);
	}

	public Set<String> getHistoryValues() { return this.historyValues; }

	public void addSearchFilters(ArrayList<SearchFilter> _searchFilters){
		this.searchFilters.addAll(_searchFilters);
	}

	public ArrayList<SearchFilter> getSearchFilters() { return this.searchFilters; }

	public HashMap<String, String> getFields() {
		return fields;
	}

	/**
	 * The id is the current time in milliseconds, and the SearchItem gets these same collections
	 * rather than copies, so later putField or clear calls change it too.
	 */
	public SearchItem toSavedSearch() {
		return new SearchItem(System.currentTimeMillis(), category, fields, historyValues, searchFilters);
	}
}
