/*
 * Builds a POST logout request carrying the session token; the deviceid parameter is added only
 * when a device id is given.
 */
package com.renvarix.encuentra24.api.logout;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class LogoutRequest extends ApiRequest {
	public LogoutRequest(String token, String deviceid) {
		setServiceName("SERVICE_LOGOUT");
		setMethod("POST");
		setUrl("https://www.listings.example/api.php/v1/user/logout");
		addParam("token", token);
		if (deviceid!=null){
			addParam("deviceid", deviceid);
		}
	}
}
