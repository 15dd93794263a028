/*
 * Builds a POST request that uploads the file at the given path as Base64 text in the image
 * parameter; setPosition can add a pos parameter afterwards.
 */
package com.renvarix.encuentra24.api.businessimage;

import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.Base64Utils;

public class PostBusinessImageRequest extends ApiRequest {
    public PostBusinessImageRequest(String filePath) {
        setServiceName("POST_BUSINESS_IMAGE");
        setMethod("POST");
        setUrl("https://www.classifieds.example/api.php/v1/user/businessimage");
        setAuthRequired(false);
        // The file is encoded while the request is being constructed, so its content is fixed
        // before the request is sent.
        String imageAsBase64 = Base64Utils.encodeTobase64(filePath);
        addParam("image", imageAsBase64);
    }

    public void setPosition(int position) {
        addParam("pos", position);
    }
}
