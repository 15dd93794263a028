/*
 * Builds an unauthenticated GET asking what deleting an ad would cost, passing the ad id and the
 * caller's cases value as the do parameter.
 */
package com.renvarix.encuentra24.deletionprice;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeletionPriceRequest extends ApiRequest{
    public DeletionPriceRequest(long adid, String cases) {
        this.setServiceName("SERVICE_GET_AD_DELETION_PRICE");
        this.setMethod("GET");
        this.addParam("adid", String.valueOf(adid));
        this.addParam("do", cases);
        this.setUrl("https://www.classifieds.example/api.php/v1/ad/deletionprice");
        this.setAuthRequired(false);
    }

}
