/*
 * Holds the suggestion list, which starts empty. setSuggestions replaces the list outright, so
 * getSuggestions returns whatever was last passed in, including null.
 */
package com.renvarix.encuentra24.api.keywordsuggestion;

import com.renvarix.encuentra24.model.SuggestionKeyword;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class KeywordSuggestionResponse extends ServiceResponse {

    private List<SuggestionKeyword> suggestions = new ArrayList<>();

    public List<SuggestionKeyword> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<SuggestionKeyword> suggestions) {
        this.suggestions = suggestions;
    }


}
