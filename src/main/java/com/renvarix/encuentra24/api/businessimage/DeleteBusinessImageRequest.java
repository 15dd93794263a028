/*
 * Builds a DELETE request to the business image endpoint that names the image to remove through
 * the imagename parameter, with auth marked as not required.
 */
package com.renvarix.encuentra24.api.businessimage;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeleteBusinessImageRequest extends ApiRequest {
    public DeleteBusinessImageRequest(String imageName) {
        setServiceName("DELETE_BUSINESS_IMAGE");
        setMethod("DELETE");
        setUrl("https://www.classifieds.example/api.php/v1/user/businessimage");
        setAuthRequired(false);
        addParam("imagename", imageName);
    }
}
