/*
 * Reads the search-fields answer into SearchFieldsResponse: for each top-level key it builds the
 * list of SearchField objects and stores it under that key.
 */
package com.renvarix.encuentra24.net.categories.fields;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoriesParser extends ResponseParser {

    /**
     * Expects an object keyed by search-fields key, each value an array of search fields:
     * {"<key>": [SearchField, ...]}. A field of an unknown type fails the whole parse.
     */
    public SearchFieldsResponse parse(String response) {
        SearchFieldsResponse result = new SearchFieldsResponse();

        if (response != null) {
            try {
                // An empty object still parses as success with no keys.
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A value that is not an array throws here, as does a non-object element
                    // below; the catch marks failure, but lists stored for earlier keys remain.
                    JSONArray array = json.getJSONArray(key);
                    List<SearchField> fields = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        fields.add(new SearchField(array.getJSONObject(i)));
                    }
                    // Stored only after the whole array is read, so a key whose array fails is
                    // absent rather than half-filled.
                    result.putFields(key, fields);
                }
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing search fields:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
