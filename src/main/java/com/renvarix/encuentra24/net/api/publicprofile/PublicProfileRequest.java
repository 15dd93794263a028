/*
 * Builds an unauthenticated GET for one user's public profile, sending the numeric id as the
 * decimal string param "userid", so 42 becomes "42".
 */
package com.renvarix.encuentra24.net.api.publicprofile;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PublicProfileRequest extends ApiRequest {

    public PublicProfileRequest(long userid) {
        setServiceName("GET_PUBLIC_PROFILE");
        setMethod("GET");
        addParam("userid", String.valueOf(userid));
        setUrl("https://api.classifieds.example/api.php/v1/user/publicprofile");
        setAuthRequired(false);
    }
}
