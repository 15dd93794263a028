/*
 * Builds an uncached GET for the ad plans of a category in the stored country. It has the same
 * shape as the option request, and AdPlansParser reads its reply.
 */
package com.renvarix.encuentra24.api.adplan;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdPlanRequest extends ApiRequest {

    public AdPlanRequest(String categorySlug, Long adId){
        super();

        setServiceName("SERVICE_GET_AD_PLAN");
        setMethod("GET");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        addParam("categoryslug", categorySlug);
        // With a null adId, no adid parameter is sent.
        if(adId!=null) {
            addParam("adid", String.valueOf(adId));
        }
        setUrl("https://www.encuentra24.com/api.php/v1/ad/plan");

        setCacheEnabled(false);
    }

}
