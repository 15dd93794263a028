package com.renvarix.encuentra24.net.ad.inspection;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class InspectionRequest extends ApiRequest {
    /**
     * GET for the form fields of an ad's car inspection of the given certification type.
     */
    public InspectionRequest(long adId, String type) {
        this.setServiceName("SERVICE_GET_AD_CAR_INSPECTION");
        this.setMethod("GET");
        this.addParam("adid", String.valueOf(adId));
        this.addParam("type", type);
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/carinspection");
    }
}
