/*
 * POST that asks the API to start a password reset. The value's key, emailormobile or email,
 * follows the same mobile-login feature flag used by LoginRequest.
 */
package com.renvarix.encuentra24.api.password;

import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.LoginUtils;

public class ForgotPasswordRequest extends ApiRequest {

	public ForgotPasswordRequest(final String emailOrMobile) {
		super();
		setServiceName("SERVICE_FORGOT_PASSWD");
		setMethod("POST");
		setUrl("https://www.marketplace.example/api.php/v1/user/forgot");
		addParam(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? "emailormobile" : "email", emailOrMobile);
	}
}
