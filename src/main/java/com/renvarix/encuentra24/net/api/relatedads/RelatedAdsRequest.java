package com.renvarix.encuentra24.net.api.relatedads;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class RelatedAdsRequest extends ApiRequest {
    /**
     * GET for the ads related to one ad of the stored country.
     */
    public RelatedAdsRequest(String adId) {
        this.setServiceName("GET_RELATED_ADS");
        this.setMethod("GET");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.addParam("adid", adId);
        this.setUrl("https://api.classifieds.example/api.php/v1/list/related");
    }
}
