/*
 * Builds an uncached GET that asks for one ad's position by its id. Unlike the other ad requests
 * here, it sends no country id.
 */
package com.renvarix.encuentra24.api.adposition;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdPositionRequest extends ApiRequest {

    public AdPositionRequest(long adId){
        super();

        setServiceName("SERVICE_GET_AD_POSITION");
        setMethod("GET");
        addParam("adid", String.valueOf(adId));
        setUrl("https://www.encuentra24.com/api.php/v1/ad/position");
        setCacheEnabled(false);
    }

}
