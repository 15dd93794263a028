/*
 * Builds a GET request for the ad index with the country id and an optional page size.
 */
package com.renvarix.encuentra24.api.user.ads;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class UserAdsIndexRequest extends ApiRequest {

    public UserAdsIndexRequest(int perPage) {
        this.setServiceName("SERVICE_USER_ADS_INDEX");
        this.setMethod("GET");
        this.setUrl("https://www.classifieds.example/api.php/v1/ad/index");
        this.addParam("countryid",String.valueOf(AppPreferences.getInstance().getCountryId()));

        // A page size of 0 means the default of 20, and a negative size sends no "per_page" at
        // all.
        if (perPage == 0){
            this.addParam("per_page",String.valueOf(20));
        } else if (perPage > 0){
            this.addParam("per_page",String.valueOf(perPage));
        }
    }
}
