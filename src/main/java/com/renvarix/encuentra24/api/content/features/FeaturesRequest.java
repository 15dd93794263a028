package com.renvarix.encuentra24.api.content.features;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class FeaturesRequest extends ApiRequest {
    /**
     * GET for the feature flags of the stored country, read when the request is built.
     */
    public FeaturesRequest() {
        this.setServiceName("CONTENT_FEATURES");
        this.setMethod("GET");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.setUrl("https://www.classifieds.example/api.php/v1/content/features");
    }
}
