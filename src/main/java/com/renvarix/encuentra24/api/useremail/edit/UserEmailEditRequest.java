/*
 * Builds a PUT request for the given email; calling sendSetLogin before the request is sent adds
 * cmd=setlogin to it.
 */
package com.renvarix.encuentra24.api.useremail.edit;

import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * params: cmd, email
 */
public class UserEmailEditRequest extends ApiRequest {

	public UserEmailEditRequest(String email) {
		setServiceName("USER_EMAIL_EDIT");
		setMethod("PUT");
		setUrl("https://www.classifieds.example/api.php/v1/user/email");
		addParam("email", email);
		setAuthRequired(false);
	}

	public void sendSetLogin() {
		addParam("cmd", "setlogin");
	}
}
