package com.renvarix.encuentra24.net.api.userphone.edit;

import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * Edits a phone with PUT. The operation is chosen by the "cmd" parameter that the methods below
 * add.
 */
public class EditUserPhoneRequest extends ApiRequest {

    public EditUserPhoneRequest(String phoneNumber) {
        setAction("USER_PHONE_EDIT");
        setMethod("PUT");
        setUrl("https://api.classifieds.example/api.php/v1/user/phone");
        addParameter("phonenumber", (Object) phoneNumber);
        setLoginRequired(false);
    }

    public void markDefault() {
        addParameter("cmd", (Object) "setdefault");
    }

    public void markLogin() {
        addParameter("cmd", (Object) "setlogin");
    }

    public void confirm() {
        addParameter("cmd", (Object) "confirm");
    }

    /**
     * Sends the "code" parameter together with the "confirm_verify" cmd.
     */
    public void verifyCode(String confirmationCode) {
        addParameter("cmd", (Object) "confirm_verify");
        addParameter("code", (Object) confirmationCode);
    }
}
