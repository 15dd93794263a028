/*
 * Builds an unauthenticated GET for the options of one field, sending the fixed fieldset auto
 * together with the field key and the query value as q.
 */
package com.renvarix.encuentra24.fieldoption;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class FieldOptionRequest extends ApiRequest {
    public FieldOptionRequest(String key, String value) {
        this.setServiceName("SERVICE_GET_AD_FIELDOPTION");
        this.setMethod("GET");

        this.addParam("fset", "auto");
        this.addParam("field", key);
        this.addParam("q", value);

        this.setUrl("https://www.classifieds.example/api.php/v1/ad/fieldoption");
        this.setAuthRequired(false);
    }

}
