package com.renvarix.encuentra24.network.services.deeplink;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeepLinkRequest extends ApiRequest {
    /**
     * GET asking the server which screen and values a web or app URL stands for.
     */
    public DeepLinkRequest(String url) {
        this.setServiceName("URL_INFO");
        this.setMethod("GET");
        this.addParam("url", url);
        this.setUrl("https://www.marketplace.example/api.php/v1/content/urlinfo");
    }
}
