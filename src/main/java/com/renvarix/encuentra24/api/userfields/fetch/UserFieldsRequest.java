/*
 * Authenticated GET for the user profile fields, setting the auth flag explicitly.
 */
package com.renvarix.encuentra24.api.userfields.fetch;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class UserFieldsRequest extends ApiRequest {

	public UserFieldsRequest() {
		super();
		setServiceName("USER_FIELDS");
		setMethod("GET");
		setUrl("https://www.marketplace.example/api.php/v1/user/fields");
		setAuthRequired(true);
	}
}
