/*
 * Builds an authenticated GET request for one graph type, sending the stored country id with it.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class StatGraphRequest extends ApiRequest {

    public StatGraphRequest(String graphType){
        this.setServiceName("STAT_GRAPH_GET");
        this.setMethod("GET");
        this.setUrl("https://www.classifieds.example/api.php/v1/stat/graph");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.addParam("type",graphType);

        this.setAuthRequired(true);
    }
}
