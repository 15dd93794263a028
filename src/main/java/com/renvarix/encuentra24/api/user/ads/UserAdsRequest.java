/*
 * Builds a GET request for the user's ads with the country id, and offers setters that each add
 * one more parameter before the request is sent.
 */
package com.renvarix.encuentra24.api.user.ads;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class UserAdsRequest extends ApiRequest {

    public UserAdsRequest(){
        this.setServiceName("SERVICE_USER_ADS");
        this.setMethod("GET");
        this.setUrl("https://www.classifieds.example/api.php/v1/ad");
        this.addParam("countryid",String.valueOf(AppPreferences.getInstance().getCountryId()));
    }

    /**
     * The filter text is sent as given under "filter".
     */
    public void setFilter(String filter){
        this.addParam("filter",filter);
    }

    /**
     * The page number is sent as text under "page", with no range check.
     */
    public void setPage(int page){
        this.addParam("page",String.valueOf(page));
    }

    public void setPerPage(int perPage){
        this.addParam("per_page",String.valueOf(perPage));
    }
}
