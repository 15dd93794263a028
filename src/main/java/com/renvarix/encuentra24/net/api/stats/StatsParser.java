/*
 * Reads the two price series of an ad's statistics answer into StatsResponse's maps, one
 * date-to-price entry per key of each series object.
 */
package com.renvarix.encuentra24.net.api.stats;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class StatsParser extends ResponseParser {

    /**
     * Expects {"build": {"<yyyy-MM-dd>": int, ...}, "current": {"<yyyy-MM-dd>": int, ...}}; a
     * missing series stays empty.
     */
    public StatsResponse parse(String response) {
        StatsResponse result = new StatsResponse();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // optJSONObject gives null for a missing key or a value that is not an object, so
                // either series may stay empty while the parse still succeeds.
                readSeries(json.optJSONObject("build"), result.getBuildPrices());
                readSeries(json.optJSONObject("current"), result.getCurrentPrices());
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing stats:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }

    private static void readSeries(JSONObject series, Map<String, Integer> values) {
        if (series == null) return;
        Iterator<String> dates = series.keys();
        while (dates.hasNext()) {
            String date = dates.next();
            // optInt turns a non-numeric value into 0 and truncates a decimal, so 12.7 is stored
            // as 12.
            values.put(date, series.optInt(date));
        }
    }
}
