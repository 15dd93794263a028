/*
 * Saved search record holding an id, a category, key/value fields, history values and search
 * filters. It converts to and from JSON under the keys id, category, fields, history_values and
 * search_filters. SearchFilterManager builds one from its current state, and the history screen
 * reads them back through the getters. The JSON constructor rebuilds what toJson writes, except
 * for fields with empty values, which toJson leaves out.
 */
package com.renvarix.encuentra24.search;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.model.SearchFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem {
	private final long id;
	private final String category;
	private final HashMap<String, String> fields;
	private Set<String> historyValues;
	private ArrayList<SearchFilter> searchFilters;

	/**
	 * Stores the given collections by reference, so changes the caller makes afterwards show up in
	 * this item.
	 */
	public SearchItem(long id, String category, HashMap<String, String> fields, Set<String> historyValues, ArrayList<SearchFilter> searchFilters) {
		this.id = id;
		this.category = category;
		this.fields = fields;
		this.historyValues = historyValues;
		this.searchFilters = searchFilters;
	}

	/**
	 * A missing id gives 0, and missing category or filter strings give empty strings through the
	 * opt getters. Missing arrays give empty collections, but a field entry without a value makes
	 * getString throw JSONException.
	 */
	public SearchItem(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.optLong("id");
		this.category = jsonObject.optString("category");
		JSONArray fieldsJsonArray = jsonObject.optJSONArray("fields");
		this.fields = new HashMap<>();
		if (fieldsJsonArray != null) {
			for (int i = 0; i < fieldsJsonArray.length(); i++) {
				JSONObject field = fieldsJsonArray.getJSONObject(i);
				// A repeated key keeps the last value read.
				this.fields.put(field.optString("key"), field.getString("value"));
			}
		}

		JSONArray historyValuesJsonArray = jsonObject.optJSONArray("history_values");
		this.historyValues = new LinkedHashSet<>();
		if (historyValuesJsonArray != null) {
			for (int i = 0; i < historyValuesJsonArray.length(); i++) {
				// LinkedHashSet keeps the stored order and drops duplicates.
				this.historyValues.add(historyValuesJsonArray.getString(i));
			}
		}

		JSONArray searchFilterJsonArray = jsonObject.optJSONArray("search_filters");
		this.searchFilters = new ArrayList<>();
		if (searchFilterJsonArray != null) {
			for (int i = 0; i < searchFilterJsonArray.length(); i++) {
				JSONObject searchFilterJsonObj = searchFilterJsonArray.getJSONObject(i);

				SearchFilter searchFilter = new SearchFilter();
				searchFilter.setSlug(searchFilterJsonObj.optString("search_filter_slug"));
				searchFilter.setName(searchFilterJsonObj.optString("search_filter_name"));
				searchFilter.setParentSlug(searchFilterJsonObj.optString("search_filter_slug_parent"));
				searchFilter.setField(searchFilterJsonObj.optString("search_filter_field"));
				this.searchFilters.add(searchFilter);
			}
		}
	}

	public long getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public HashMap<String, String> getFields() {
		return fields;
	}

	public Set<String> getHistoryValues(){
		return historyValues;
	}

	public ArrayList<SearchFilter> getSearchFilters() { return searchFilters; }

	/**
	 * Writes each collection as a JSON array in the shape that the JSON constructor reads.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("category", category);

		JSONArray fieldsJsonArray = new JSONArray();
		Set<String> fieldsKeys = fields.keySet();
		for (String key : fieldsKeys) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("key", key);
			jsonObj.put("value", fields.get(key));

			// Keys whose value StringUtils.isEmpty reports as empty are dropped: fields {city="x",
			// price=""} write only the city entry, so after a round trip price is absent rather
			// than empty.
			if(!StringUtils.isEmpty(fields.get(key)))
				fieldsJsonArray.put(jsonObj);
		}
		jsonObject.put("fields", fieldsJsonArray);

		JSONArray historyValuesJsonArray = new JSONArray();
		for (String historyValue: historyValues) {
			historyValuesJsonArray.put(historyValue);
		}

		jsonObject.put("history_values", historyValuesJsonArray);

		JSONArray searchFilterJsonArray = new JSONArray();
		for (SearchFilter searchFilter: searchFilters) {
			JSONObject searchFilterJsonObj = new JSONObject();
			searchFilterJsonObj.put("search_filter_slug", searchFilter.getSlug());
			searchFilterJsonObj.put("search_filter_name", searchFilter.getName());
			searchFilterJsonObj.put("search_filter_slug_parent", searchFilter.getParentSlug());
			searchFilterJsonObj.put("search_filter_field", searchFilter.getField());
			searchFilterJsonArray.put(searchFilterJsonObj);
		}

		jsonObject.put("search_filters", searchFilterJsonArray);

		return jsonObject;
	}
}
