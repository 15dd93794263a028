/*
 * GET that fetches the user's JWT, leaving the auth flag at the base class default.
 */
package com.renvarix.encuentra24.api.jwt;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class JwtRequest extends ApiRequest {

    public JwtRequest() {
        super();
        setServiceName("SERVICE_GET_JWT");
        setMethod("GET");
        setUrl("https://www.marketplace.example/api.php/v1/user/jwt");
    }
}
