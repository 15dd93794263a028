/*
 * Builds an uncached GET for the ad payment list, parameterised only by the country id that
 * AppPreferences holds when the request is constructed. AdPaymentParser reads its reply.
 */
package com.renvarix.encuentra24.api.adpayment;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdPaymentRequest extends ApiRequest {

    public AdPaymentRequest(){
        super();

        setServiceName("SERVICE_GET_AD_PAYMENT");
        setMethod("GET");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        setUrl("https://www.encuentra24.com/api.php/v1/ad/payment");
        setCacheEnabled(false);
    }

}
