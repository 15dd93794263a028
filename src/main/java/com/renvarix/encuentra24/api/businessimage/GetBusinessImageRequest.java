/*
 * Configures a GET request with no parameters to the same business image endpoint that the delete,
 * patch and post requests use.
 */
package com.renvarix.encuentra24.api.businessimage;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class GetBusinessImageRequest extends ApiRequest {
    public GetBusinessImageRequest() {
        setServiceName("GET_BUSINESS_IMAGE");
        setMethod("GET");
        setUrl("https://www.classifieds.example/api.php/v1/user/businessimage");
        setAuthRequired(false);
    }
}
