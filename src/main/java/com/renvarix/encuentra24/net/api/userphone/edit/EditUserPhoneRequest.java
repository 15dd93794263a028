/*
 * Builds an unauthenticated PUT on the user phone endpoint for one number; the caller then selects
 * the action through one of the command methods, each of which adds a "cmd" param.
 */
package com.renvarix.encuentra24.net.api.userphone.edit;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class EditUserPhoneRequest extends ApiRequest {

    public EditUserPhoneRequest(String phoneNumber) {
        setServiceName("USER_PHONE_EDIT");
        setMethod("PUT");
        setUrl("https://api.classifieds.example/api.php/v1/user/phone");
        addParam("phonenumber", phoneNumber);
        setAuthRequired(false);
    }

    public void markDefault() {
        addParam("cmd", "setdefault");
    }

    public void markLogin() {
        addParam("cmd", "setlogin");
    }

    public void confirm() {
        addParam("cmd", "confirm");
    }

    /**
     * Besides the confirm_verify command, this sends the confirmation code as "code".
     */
    public void verifyCode(String confirmationCode) {
        addParam("cmd", "confirm_verify");
        addParam("code", confirmationCode);
    }
}
