/*
 * Builds an unauthenticated GET to the contact-fields endpoint, sending the stored country id and
 * the caller's category as the fieldset, so the server returns the contact form fields for that
 * category.
 */
package com.renvarix.encuentra24.adcontactfields;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdContactFieldsetRequest extends ApiRequest {
    public AdContactFieldsetRequest(String category) {
        this.setServiceName("SERVICE_GET_AD_CONTACT");
        this.setMethod("GET");

        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.addParam("fieldset", category);
        this.setUrl("https://www.classifieds.example/api.php/v1/ad/fieldscontact");
        this.setAuthRequired(false);
    }

}
