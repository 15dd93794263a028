package com.renvarix.encuentra24.network.content.box;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class ContentBoxRequest extends ApiRequest {
    /**
     * GET for the HTML of one named content box (e.g. "content_ayuda_app").
     */
    public ContentBoxRequest(String boxName) {
        this.setServiceName("CONTENT_BOX");
        this.setMethod("GET");
        this.addParam("name", boxName);
        this.setUrl("https://www.marketplace.example/api.php/v1/content/boxes");
    }
}
