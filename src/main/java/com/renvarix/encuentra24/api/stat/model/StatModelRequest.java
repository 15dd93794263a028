/*
 * Builds an authenticated GET request for the models of one make, sending the stored country id
 * and the make id.
 */
package com.renvarix.encuentra24.api.stat.model;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class StatModelRequest extends ApiRequest {

    public StatModelRequest(String makeId){
        this.setServiceName("STAT_MODEL_GET");
        this.setMethod("GET");
        this.setUrl("https://www.classifieds.example/api.php/v1/stat/modelmenu");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.addParam("make",makeId);

        this.setAuthRequired(true);
    }
}
