/*
 * GET on the same user URL that PutUserRequest updates, leaving the auth flag at the base default.
 */
package com.renvarix.encuentra24.api.userinfo;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class UserInfoRequest extends ApiRequest {

    public UserInfoRequest() {
        super();
        setServiceName("USER_INFO");
        setMethod("GET");
        setUrl("https://www.marketplace.example/api.php/v1/user");
    }
}
