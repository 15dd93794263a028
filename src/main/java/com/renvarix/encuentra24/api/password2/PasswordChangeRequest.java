/*
 * Builds a POST that sends the old and new password as the oldpassword and newpassword parameters,
 * with the request marked as not needing auth.
 */
package com.renvarix.encuentra24.api.password2;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PasswordChangeRequest extends ApiRequest {


	public PasswordChangeRequest(String oldPassword, String newPassword) {
		setServiceName("SERVICE_POST_USER");
		setMethod("POST");
		setUrl("https://www.listings.example/api.php/v1/user/password");
		setAuthRequired(false);
		addParam("oldpassword", oldPassword);
		addParam("newpassword", newPassword);
	}
}
