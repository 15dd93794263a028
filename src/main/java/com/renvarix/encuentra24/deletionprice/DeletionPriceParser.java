/*
 * Parses the deletion-price reply into cost, message and credits, and marks success only when all
 * three are read.
 */
package com.renvarix.encuentra24.deletionprice;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class DeletionPriceParser extends ResponseParser {
    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public DeletionPriceResponse parse(String jsonResponse){
        DeletionPriceResponse deletionPriceResponse = new DeletionPriceResponse();

        if (jsonResponse != null) {
            try {
                JSONObject json = new JSONObject(jsonResponse);

                // getDouble, getString and the Double conversion throw on a missing key or
                // non-numeric text. Any one failure drops to the catch and the response becomes
                // unsuccessful, though fields set before it keep their values.
                deletionPriceResponse.setCost(json.getDouble("cost"));
                deletionPriceResponse.setMessage(json.getString("message"));
                // Credits arrives as a string and is converted, so "12.5" becomes 12.5, while an
                // empty string throws.
                deletionPriceResponse.setCredits(Double.valueOf(json.getString("credits")));

                deletionPriceResponse.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                deletionPriceResponse.setSuccess(false);
            }
        }

        return deletionPriceResponse;
    }
}
