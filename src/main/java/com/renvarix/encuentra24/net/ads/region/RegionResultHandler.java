package com.renvarix.encuentra24.net.ads.region;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * The request for the region tree of the stored country, parsed by TreeDropDownParser(1).
 */
public class RegionResultHandler extends ApiRequest {
    public RegionResultHandler() {
        this.setServiceName("SERVICE_GET_AD_REGION");
        this.setMethod("GET");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/region");
    }
}
