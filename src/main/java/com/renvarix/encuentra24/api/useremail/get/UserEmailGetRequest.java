package com.renvarix.encuentra24.api.useremail.get;

import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * info request: GET
 * aviable parameters: loginallowed
 */
public class UserEmailGetRequest extends ApiRequest {

    /**
     * @param onlyAllowed set the parameter 'loginallowed' to 1
     */
    public UserEmailGetRequest(boolean onlyAllowed) {
        setServiceName("USER_EMAIL");
        setMethod("GET");
        setUrl("https://www.classifieds.example/api.php/v1/user/email");
        // When false, loginallowed is left out entirely rather than sent as 0.
        if (onlyAllowed) {
            addParam("loginallowed", String.valueOf(1));
        }
        setAuthRequired(false);
    }
}
