package com.renvarix.encuentra24.net.api.stats;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class StatsRequest extends ApiRequest {
    /**
     * GET for the price-per-meter series shown on one ad's detail.
     */
    public StatsRequest(String adId) {
        this.setServiceName("GET_STATS_FOR_AD");
        this.setMethod("GET");
        this.addParam("adid", adId);
        this.setUrl("https://api.classifieds.example/api.php/v1/stat/statsforad");
    }
}
