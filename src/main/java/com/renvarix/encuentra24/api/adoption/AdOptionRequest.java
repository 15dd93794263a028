/*
 * Builds an uncached GET request for the ad options of a category in the country stored in
 * AppPreferences. AdOptionsParser turns the JSON array reply into an AdOptionsResponse.
 */
package com.renvarix.encuentra24.api.adoption;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdOptionRequest extends ApiRequest {

    public AdOptionRequest(String categorySlug, Long adId){
        super();

        setServiceName("SERVICE_GET_AD_OPTION");
        setMethod("GET");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        addParam("categoryslug", categorySlug);
        // A null adId leaves the adid parameter out of the request entirely.
        if(adId!=null) {
            addParam("adid", String.valueOf(adId));
        }
        setUrl("https://www.encuentra24.com/api.php/v1/ad/option");

        setCacheEnabled(false);
    }

}
