/*
 * Builds the unauthenticated GET that signs a user in with a Google code, sent as "code". When a
 * push token is stored, it also attaches that token, the Android ID if present, and the stored
 * country id as text.
 */
package com.renvarix.encuentra24.api.googlelogin;

import android.provider.Settings;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class GoogleLoginRequest extends ApiRequest {

	public GoogleLoginRequest(final String code) {
		super();
		setServiceName("SERVICE_GOOGLE_LOGIN");
		setMethod("GET");
		setUrl("https://www.marketplace.example/api.php/v1/user/google");
		setAuthRequired(false);
		addParam("code", code);

		// Device data is only sent once a push token is available
		String token = AppPreferences.getInstance().getFcmToken();
		if (token != null) {
			addParam("token", token);

			final String androidId = Settings.Secure.getString(Encuentra24Application.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// A null Android ID only drops deviceid; token and countryid are still sent.
			if (androidId != null)
				addParam("deviceid", androidId);

			addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
		}

	}
}
