/*
 * Parses a JSON array of option objects into AdFieldChoice entries collected on a
 * FieldOptionResponse. The response is marked successful only when the whole array parses.
 */
package com.renvarix.encuentra24.fieldoption;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldOptionParser extends ResponseParser {
    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public FieldOptionResponse parse(String jsonResponse) {
        FieldOptionResponse adFieldsetResponse = new FieldOptionResponse();

        // A null body returns a response with no choices and an untouched success flag.
        if (jsonResponse != null) {
            try {
                JSONArray jsonFields = new JSONArray(jsonResponse);
                // A bad element stops the loop, so choices read before it stay in the response
                // while success is set to false. An empty array gives success with no choices.
                for (int i = 0; i < jsonFields.length(); i++) {
                    JSONObject json = jsonFields.getJSONObject(i);
                    AdFieldChoice choice = new AdFieldChoice(json);
                    adFieldsetResponse.addChoice(choice);
                }

                adFieldsetResponse.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset Option:" + e.getMessage());
                e.printStackTrace();
                adFieldsetResponse.setSuccess(false);
            }
        }

        return adFieldsetResponse;
    }
}
