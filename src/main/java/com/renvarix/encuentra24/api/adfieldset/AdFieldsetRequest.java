/*
 * Describes a cached GET for one fieldset's details. The country id comes from AppPreferences and
 * is fixed when the request is built.
 */
package com.renvarix.encuentra24.api.adfieldset;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdFieldsetRequest extends ApiRequest {
    public AdFieldsetRequest(String fieldsetid) {
        setServiceName("SERVICE_GET_AD_FIELDSET");
        setMethod("GET");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        addParam("fieldset", fieldsetid);
        setUrl("https://www.classifieds.example/api.php/v1/ad/fieldsdetail");
        setCacheEnabled(true);
    }

}
