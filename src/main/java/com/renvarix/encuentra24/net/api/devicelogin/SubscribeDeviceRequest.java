/*
 * Builds the unauthenticated POST that registers a device's push token, together with the token it
 * replaces, the device id and the country id from app preferences.
 */
package com.renvarix.encuentra24.net.api.devicelogin;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java9.util.Optional;
import java9.util.function.Predicate;

public class SubscribeDeviceRequest extends ApiRequest {


    public SubscribeDeviceRequest(String token, String oldToken, String deviceId) {
        setServiceName("SUBSCRIBE_DEVICE");
        setMethod("POST");

        // With token "b", an oldToken of "a" sends oldtoken "a", while an oldToken of "b" passes
        // null to addParam; a null oldToken adds no oldtoken entry at all.
        addParam("token", token);
        // the old token is only sent when it differs from the current one
        if (oldToken != null)
            addParam("oldtoken", Optional.ofNullable(oldToken).filter(Predicate.not(Predicate.isEqual(token))).orElse(null));

        if (deviceId != null)
            addParam("deviceid", deviceId);

        // The country id is read from the AppPreferences singleton and turned into a string here,
        // so a later country change does not alter a request already built.
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));

        setUrl("https://api.classifieds.example/api.php/v1/user/subscribedevice");
        setAuthRequired(false);
    }


}
