/*
 * Builds an unauthenticated GET for the favorite ads in the stored country. setPage adds the page
 * number; without it, no page parameter is sent.
 */
package com.renvarix.encuentra24.favorite;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class GetFavoritesRequest extends ApiRequest {
    public GetFavoritesRequest() {
        this.setServiceName("SERVICE_GET_ADS");
        this.setMethod("GET");

        this.setUrl("https://www.classifieds.example/api.php/v1/ad/favorite");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.setAuthRequired(false);
    }

    public void setPage(int page) {
        this.addParam("page", String.valueOf(page));
    }
}
