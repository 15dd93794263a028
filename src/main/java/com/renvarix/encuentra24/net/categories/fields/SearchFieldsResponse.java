/*
 * Holds the search fields parsed by CategoriesParser, one list per search-fields key, on top of
 * ServiceResponse's status and errors.
 */
package com.renvarix.encuentra24.net.categories.fields;

import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFieldsResponse extends ServiceResponse {

    /**
     * Search fields by the category's search-fields key.
     */
    private final Map<String, List<SearchField>> fields = new HashMap<>();

    /**
     * A second put with the same key replaces the earlier list; HashMap keeps no order of keys.
     */
    public void putFields(String key, List<SearchField> searchFields) {
        fields.put(key, searchFields);
    }

    public Map<String, List<SearchField>> getFields() {
        return fields;
    }
}
