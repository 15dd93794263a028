package com.renvarix.encuentra24.net.ads.trackrequest;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdTrackRequest extends ApiRequest {
    /**
     * POST counting one contact of an ad's seller; type is "call" or "sms".
     */
    public AdTrackRequest(long adId, String type) {
        this.setServiceName("SERVICE_CALL");
        this.setMethod("POST");
        this.addParam("adid", String.valueOf(adId));
        this.addParam("type", type);
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/track");
    }
}
