/*
 * Turns the raw text from an ad contact call into an AdContactJobResponse. A literal quoted ok
 * string means success, a JSON object whose status is error carries its errors, and anything else
 * stays unsuccessful.
 */
package com.renvarix.encuentra24.adcontactjob;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdContactJobParser extends ResponseParser {
    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public AdContactJobResponse parse(String jsonResponse) {
        AdContactJobResponse adFieldsetResponse = new AdContactJobResponse();
        adFieldsetResponse.setSuccess(false);

        if (jsonResponse != null) {
            // The comparison includes the JSON quotes and the whole body, so a bare ok or one with
            // whitespace goes to the JSON branch, where parsing throws and the result stays false.
            if (jsonResponse.equals("\"ok\"")) {
                adFieldsetResponse.setSuccess(true);
            } else {
                try {
                    JSONObject json = new JSONObject(jsonResponse);

                    if("error".equals(json.optString("status"))) {
                        adFieldsetResponse.setSuccess(false);
                        Object jsonErrors = json.opt("errors");
                        adFieldsetResponse.setErrors(jsonErrors);
                    }
                } catch (Exception e) {
                    AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return adFieldsetResponse;
    }
}
