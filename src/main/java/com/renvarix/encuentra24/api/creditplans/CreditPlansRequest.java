/*
 * Builds a GET request for credit plans, scoped by the country id read from AppPreferences at
 * construction and sent as the countryid parameter.
 */
package com.renvarix.encuentra24.api.creditplans;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * info request: GET
 */
public class CreditPlansRequest extends ApiRequest {

    public CreditPlansRequest() {
        setServiceName("CREDIT_PLANS");
        setMethod("GET");
        String country = String.valueOf(AppPreferences.getInstance().getCountryId());
        addParam("countryid", country);
        setUrl("https://www.classifieds.example/api.php/v1/user/plancredits");
        setAuthRequired(false);
    }
}
