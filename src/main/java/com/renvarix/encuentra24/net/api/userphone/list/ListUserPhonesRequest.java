/*
 * Builds the unauthenticated GET for the user's phones; passing true adds loginallowed=1, while
 * false sends no loginallowed param at all instead of 0.
 */
package com.renvarix.encuentra24.net.api.userphone.list;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class ListUserPhonesRequest extends ApiRequest {

    public ListUserPhonesRequest(boolean loginAllowed) {
        setServiceName("USER_PHONE_LIST");
        setMethod("GET");
        setUrl("https://api.classifieds.example/api.php/v1/user/phone");
        if (loginAllowed)
            addParam("loginallowed", String.valueOf(1));

        setAuthRequired(false);
    }


}
