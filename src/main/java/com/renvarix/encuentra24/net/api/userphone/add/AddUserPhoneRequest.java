/*
 * Builds the unauthenticated POST that adds one phone number for the user, sent as "phonenumber"
 * to the same endpoint the edit, delete and list requests use.
 */
package com.renvarix.encuentra24.net.api.userphone.add;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class AddUserPhoneRequest extends ApiRequest {

    public AddUserPhoneRequest(String phoneNumber) {
        setServiceName("USER_PHONE_ADD");
        setMethod("POST");
        setUrl("https://api.classifieds.example/api.php/v1/user/phone");
        addParam("phonenumber", phoneNumber);
        setAuthRequired(false);
    }
}
