/*
 * POST that completes a password reset. It sends the id, timestamp and token as id, ts and tk,
 * together with the new password, and reuses the service name of ForgotPasswordRequest.
 */
package com.renvarix.encuentra24.api.password;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class ResetPasswordRequest extends ApiRequest {

	public ResetPasswordRequest(final String id, final String timestamp, final String token, final String newPassword) {
		super();
		setServiceName("SERVICE_FORGOT_PASSWD");
		setMethod("POST");
		setUrl("https://www.marketplace.example/api.php/v1/user/resetpassword");
		addParam("id",id);
		addParam("ts",timestamp);
		addParam("tk",token);
		addParam("newpassword",newPassword);
	}

}
