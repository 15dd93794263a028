/*
 * Reads the integer position field from the ad position reply object into an AdPositionResponse.
 */
package com.renvarix.encuentra24.api.adposition;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdPositionParser extends ResponseParser {

    public AdPositionParser() {
        super();
    }

    public AdPositionResponse parseAdPosition(String requestContent) {
        AdPositionResponse response = new AdPositionResponse();
        // A null reply leaves position at 0 and success unset. Invalid JSON, or a missing or
        // non-numeric position, is logged and marks the response unsuccessful, with position still
        // 0.
        if (requestContent != null) {
            try {
                JSONObject json = new JSONObject(requestContent);
                response.setPosition(json.getInt("position"));
                response.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                response.setSuccess(false);
            }
        }

        return response;
    }

    @Override
    public Object parse(String requestContent) {
        return parseAdPosition(requestContent);
    }
}
