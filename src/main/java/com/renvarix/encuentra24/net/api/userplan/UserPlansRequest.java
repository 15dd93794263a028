/*
 * Builds the unauthenticated GET for the available user plans, scoped by the country id read from
 * AppPreferences when the request is constructed.
 */
package com.renvarix.encuentra24.net.api.userplan;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class UserPlansRequest extends ApiRequest {

    public UserPlansRequest() {
        setServiceName("SERVICE_GET_USER_PLAN");
        setMethod("GET");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        setUrl("https://api.classifieds.example/api.php/v1/user/plan");
        setAuthRequired(false);
    }
}
