/*
 * Turns a category-suggestion answer into a SuggestionResponse holding one CategorySuggestion per
 * entry, in the answer's order.
 */
package com.renvarix.encuentra24.net.api.suggestions;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.CategorySuggestion;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.utils.JsonResources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects {"catslugs": [{"categories": ["<root slug>", ..., "<category slug>"], "name": str,
 * "percent": num}, ...]}: the last slug is the suggested category, the first gives its icon.
 */
public class SuggestionParser extends ResponseParser {

    public SuggestionResponse parse(String response) {
        SuggestionResponse result = new SuggestionResponse();

        if (response != null) {
            try {
                // A missing or non-array list throws here, so the parse fails with no suggestions.
                JSONArray array = new JSONObject(response).getJSONArray(JsonResources.Ad.CategorySuggestion.CATSLUGS);
                for (int i = 0; i < array.length(); i++) {
                    // A missing name becomes the empty string and a missing percent 0; a failing
                    // entry stops the loop with earlier suggestions kept and success false.
                    JSONObject suggestion = array.getJSONObject(i);
                    JSONArray slugs = suggestion.getJSONArray(JsonResources.Ad.CategorySuggestion.CATEGORIES);
                    // For categories ["vehicles", "cars", "used-cars"] the suggestion gets
                    // used-cars as its category and vehicles as its root; a single slug fills
                    // both, and an empty array throws on index -1.
                    result.addSuggestion(new CategorySuggestion(slugs.getString(slugs.length() - 1),
                            suggestion.optString(JsonResources.Ad.CategorySuggestion.NAME),
                            suggestion.optDouble(JsonResources.Ad.CategorySuggestion.PERCENT, 0),
                            slugs.getString(0)));
                }
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing category suggestions:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
