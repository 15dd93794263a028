/*
 * Builds the unauthenticated POST that creates a user account. It starts with the country id and a
 * true "tac" flag and, when a push token is stored, the token and the device's Android id. The
 * setters then add the sign-up fields, with email and password each sent twice, under a plain key
 * and a "_repeat" key.
 */
package com.renvarix.encuentra24.net.api.usersignup;

import android.provider.Settings;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class PostUserRequest extends ApiRequest {

    public PostUserRequest() {
        setServiceName("SERVICE_POST_USER");
        setMethod("POST");
        setUrl("https://api.classifieds.example/api.php/v1/user");
        setAuthRequired(false);

        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        // tac is passed as a Boolean object, unlike the String values of the other params.
        addParam("tac", Boolean.valueOf(true));

        // add token info
        String token = AppPreferences.getInstance().getFcmToken();
        // Without a stored token, neither token nor deviceid is sent.
        if (token != null) {
            addParam("token", token);
            // add device info
            String deviceid = Settings.Secure.getString(Encuentra24Application.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceid != null)
                addParam("deviceid", deviceid);
            addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        }
    }

    public void setEmail(String email) {
        addParam("email", email);
        addParam("email_repeat", email);
    }

    public void setPassword(String password) {
        addParam("pwd", password);
        addParam("pwd_repeat", password);
    }

    public void setFirstName(String firstName) {
        addParam("uf_fname", firstName);
    }

    /**
     * Joins the two parts with one space, so "507" and "61234567" give "507 61234567" as uf_phone.
     */
    public void setPhoneFromParts(String phoneCountry, String phone) {
        setPhone(phoneCountry + " " + phone);
    }

    public void setPhone(String phone) {
        addParam("uf_phone", phone);
    }
}
