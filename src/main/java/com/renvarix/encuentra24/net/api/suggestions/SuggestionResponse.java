/*
 * Keeps the category suggestions in the order they are added, on top of ServiceResponse's status
 * and errors.
 */
package com.renvarix.encuentra24.net.api.suggestions;

import com.renvarix.encuentra24.model.CategorySuggestion;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResponse extends ServiceResponse {

    private final List<CategorySuggestion> suggestions = new ArrayList<>();

    public void addSuggestion(CategorySuggestion suggestion) {
        suggestions.add(suggestion);
    }

    /**
     * Never null: empty when the answer held none or the parse failed before the first entry.
     */
    public List<CategorySuggestion> getSuggestions() {
        return suggestions;
    }
}
