/*
 * Builds a GET request that asks whether an email or mobile is registered, sending both as
 * parameters; it does not call setAuthRequired, so the ApiRequest default applies.
 */
package com.renvarix.encuentra24.api.registercheck;

import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * info params: email, mobile
 * info request: GET
 */
public class RegisterCheckRequest extends ApiRequest {

    public RegisterCheckRequest(String email, String mobile) {
        setServiceName("SERVICE_CHECK_REGISTER");
        setMethod("GET");
        setUrl("https://www.classifieds.example/api.php/v1/user/isregistered");

        addParam("email", email);
        addParam("mobile", mobile);
    }
}
