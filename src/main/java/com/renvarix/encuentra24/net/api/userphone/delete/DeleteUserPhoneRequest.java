/*
 * Builds the unauthenticated DELETE for one phone number on the user phone endpoint, identified by
 * the "phonenumber" param.
 */
package com.renvarix.encuentra24.net.api.userphone.delete;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeleteUserPhoneRequest extends ApiRequest {

    public DeleteUserPhoneRequest(String phoneNumber) {
        setServiceName("USER_PHONE_DELETE");
        setMethod("DELETE");
        setUrl("https://api.classifieds.example/api.php/v1/user/phone");
        addParam("phonenumber", phoneNumber);
        setAuthRequired(false);
    }
}
