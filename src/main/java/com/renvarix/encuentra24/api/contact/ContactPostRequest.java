/*
 * Builds a POST contact message with the sender's name, email and message, plus the country id
 * from AppPreferences; the sender's user id, phone and a rating flag are added only when given.
 */
package com.renvarix.encuentra24.api.contact;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * info request: POST
 */
public class ContactPostRequest extends ApiRequest {

    public ContactPostRequest(String name, String email, String customerId, String phone, String message, boolean rating) {
        setServiceName("SERVICE_POST_CONTACT");
        setMethod("POST");
        setUrl("https://www.classifieds.example/api.php/v1/user/contact");
        setAuthRequired(false);
        // The country id is read when the request is constructed, so a later change to the
        // preference does not affect this request.
        String country = String.valueOf(AppPreferences.getInstance().getCountryId());
        addParam("countryid", country);
        addParam("fromname", name);
        addParam("fromemail", email);
        // customerId and phone must not be null, because isEmpty is called on them; an empty
        // string leaves the parameter out.
        if (!customerId.isEmpty()) {
            addParam("fromuserid", customerId);
        }
        if (!phone.isEmpty()) {
            addParam("phone", phone);
        }
        addParam("message", message);
        // Only true sends israting=1; false sends no flag at all.
        if (rating) {
            addParam("israting", 1);
        }
    }
}
