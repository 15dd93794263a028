/*
 * Holds an ad's two price series, each a map from date string to integer price, filled in place by
 * StatsParser.
 */
package com.renvarix.encuentra24.net.api.stats;

import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatsResponse extends ServiceResponse {

    /**
     * Price by date (yyyy-MM-dd), in the order received; never null.
     */
    private final Map<String, Integer> buildPrices = new LinkedHashMap<>();
    /**
     * Same shape and rules as buildPrices; LinkedHashMap keeps the order in which the dates were
     * inserted.
     */
    private final Map<String, Integer> currentPrices = new LinkedHashMap<>();

    public Map<String, Integer> getBuildPrices() {
        return buildPrices;
    }

    public Map<String, Integer> getCurrentPrices() {
        return currentPrices;
    }
}
