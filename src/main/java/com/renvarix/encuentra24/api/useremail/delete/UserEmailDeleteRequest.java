/*
 * Builds a DELETE request that removes the given address, using the same email endpoint as the
 * edit and get requests.
 */
package com.renvarix.encuentra24.api.useremail.delete;

import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * params: email
 */
public class UserEmailDeleteRequest extends ApiRequest {

    /**
     * @param email the email to delete
     */
    public UserEmailDeleteRequest(String email) {
        setServiceName("USER_EMAIL_DELETE");
        setMethod("DELETE");
        setUrl("https://www.classifieds.example/api.php/v1/user/email");
        addParam("email", email);
        setAuthRequired(false);
    }
}
