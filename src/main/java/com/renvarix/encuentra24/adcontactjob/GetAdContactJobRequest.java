/*
 * Builds a GET for the contact data of one ad, identified by its numeric id, and marks it as
 * needing authentication.
 */
package com.renvarix.encuentra24.adcontactjob;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class GetAdContactJobRequest extends ApiRequest {

    public GetAdContactJobRequest(long adid) {
        this.setServiceName("SERVICE_GET_AD_CONTACT_JOB");
        this.setMethod("GET");

        this.addParam("adid", String.valueOf(adid));

        this.setUrl("https://www.classifieds.example/api.php/v1/ad/adcontact");
        this.setAuthRequired(true);
    }
}
