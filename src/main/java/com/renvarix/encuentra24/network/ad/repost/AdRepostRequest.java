/*
 * Uncached GET for the repost form of one ad, sending adid as a decimal string.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdRepostRequest extends ApiRequest {
    public AdRepostRequest(long adid) {
        super();
        setServiceName("SERVICE_GET_AD_REPOST");
        setMethod("GET");
        addParam("adid", String.valueOf(adid));
        setUrl("https://www.marketplace.example/api.php/v1/ad/repost");
        setCacheEnabled(false);
    }
}
