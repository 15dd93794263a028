/*
 * Builds the POST that signs a user in with an identifier and password. When preferences hold a
 * push token, it also sends that token, the Android ID if one is returned, and the stored country
 * id as text.
 */
package com.renvarix.encuentra24.api.login;

import android.provider.Settings;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.LoginUtils;

public class LoginRequest extends ApiRequest {

    public LoginRequest(final String emailOrMobile, final String strPass) {
        super();
        setServiceName("SERVICE_LOGIN");
        setMethod("POST");
        setUrl("https://www.marketplace.example/api.php/v1/user/login");
        // The key follows the mobile-login feature flag. With the flag on, "5551234" is sent as
        // emailormobile; with it off, the same value goes under email.
        addParam(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? "emailormobile" : "email", emailOrMobile);
        addParam("password", strPass);

        // Device data is only sent once a push token is available
        String token = AppPreferences.getInstance().getFcmToken();
        if (token != null) {
            addParam("token", token);

            final String androidId = Settings.Secure.getString(Encuentra24Application.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // deviceid is sent only when the platform returns an ID; countryid is added either
            // way.
            if (androidId != null) {
                addParam("deviceid", androidId);
            }
            addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        }
    }
}
