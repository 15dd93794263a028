package com.renvarix.encuentra24.net.categories.fields;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class CategoriesRequest extends ApiRequest {
    /**
     * GET for the search fields of every category of the country; cars asks for the used-cars
     * variant of the fields.
     */
    public CategoriesRequest(Long countryId, boolean cars) {
        this.setServiceName("SEARCH_FIELDS");
        this.setMethod("GET");
        this.addParam("countryid", String.valueOf(countryId));
        this.addParam("cars", cars);
        this.setUrl("https://api.classifieds.example/api.php/v1/list/searchfields");
    }
}
