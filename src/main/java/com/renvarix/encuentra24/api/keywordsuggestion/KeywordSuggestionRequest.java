/*
 * Builds a GET for keyword suggestions in the stored country. Callers add the search term and the
 * category slug through the setters, each of which only adds a parameter.
 */
package com.renvarix.encuentra24.api.keywordsuggestion;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class KeywordSuggestionRequest extends ApiRequest {

    public KeywordSuggestionRequest(){
        super();

        setServiceName("GET_KEYWORD_SUGGESTIONS");
        setMethod("GET");
        setUrl("https://www.encuentra24.com/api.php/v1/ad/keywordsuggestion");

        addParam("countryid", StringUtils.valueOf(AppPreferences.getInstance().getCountryId()));
    }

    public void setTerm(String term)
    {
        addParam("term", term);
    }

    public void setCategorySlug(String categorySlug)
    {
        addParam("categoryslug", categorySlug);
    }

}
