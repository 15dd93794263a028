/*
 * Builds the POST asking for category suggestions; the country is read once at construction and
 * the title is added later through setQuery.
 */
package com.renvarix.encuentra24.net.api.suggestions;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class SuggestionRequest extends ApiRequest {
    /**
     * POST asking which categories fit an ad title in the stored country.
     */
    public SuggestionRequest() {
        this.setServiceName("POST_CATEGORY_SUGGESTIONS");
        this.setMethod("POST");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/categorysuggest");
    }

    /**
     * Must be called before the request is executed, since the params are read then; a second call
     * replaces the earlier q.
     */
    public void setQuery(String query) {
        this.addParam("q", query);
    }
}
