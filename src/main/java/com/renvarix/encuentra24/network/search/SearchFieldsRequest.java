package com.renvarix.encuentra24.network.search;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * The request for the category tree, parsed by TreeDropDownParser(0).
 */
public class SearchFieldsRequest extends ApiRequest {

    public SearchFieldsRequest() {
        this.setServiceName("SERVICE_GET_CATEGORIES");
        this.setMethod("GET");
        this.setUrl("https://www.marketplace.example/api.php/v1/ad/category");
    }

    /**
     * Adds the stored country, read at this call.
     */
    public void build() {
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
    }
}
