/*
 * POST to the olxclaim endpoint. It sends the same email-or-mobile parameter as
 * ForgotPasswordRequest but uses its own service name.
 */
package com.renvarix.encuentra24.api.password;

import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.LoginUtils;

public class OlxForgotPasswordRequest extends ApiRequest {

    public OlxForgotPasswordRequest(final String emailOrMobile) {
        super();
        setServiceName("SERVICE_FORGOT_PASSWD_OLX");
        setMethod("POST");
        setUrl("https://www.marketplace.example/api.php/v1/user/olxclaim");
        addParam(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? "emailormobile" : "email", emailOrMobile);
    }
}
