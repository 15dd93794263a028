/*
 * Builds the unauthenticated POST that signs a user in with a Facebook access token, sent as "at".
 * Device data is added only when preferences hold a push token: that token, the Android ID when
 * one is returned, and the stored country id as text.
 */
package com.renvarix.encuentra24.api.facebooklogin;

import android.provider.Settings;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class FacebookLoginRequest extends ApiRequest {

	public FacebookLoginRequest(final String accessToken) {
		super();
		setServiceName("SERVICE_FACEBOOK_LOGIN");
		setMethod("POST");
		setUrl("https://www.marketplace.example/api.php/v1/user/facebook");
		setAuthRequired(false);
		addParam("at", accessToken);

		// Device data is only sent once a push token is available
		String token = AppPreferences.getInstance().getFcmToken();
		if(token != null){
			addParam("token", token);

			final String androidId = Settings.Secure.getString(Encuentra24Application.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// Settings.Secure.getString returns null when the setting is absent, so deviceid is
			// then omitted rather than sent empty.
			if(androidId != null)
				addParam("deviceid", androidId);

			addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
		}

	}
}
