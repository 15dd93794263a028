/*
 * Turns the ad option reply, a JSON array of objects, into an AdOptionsResponse holding one
 * AdOption for each element that builds without error.
 */
package com.renvarix.encuentra24.api.adoption;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdOption;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdOptionsParser extends ResponseParser {


    public AdOptionsParser() {
    }

    public AdOptionsResponse parseAdOptions(String requestContent) {
        AdOptionsResponse response = new AdOptionsResponse();
        // Null content returns the fresh, empty response without setting its success flag here.
        if (requestContent != null) {
            try {
                JSONObject adPlanItem;
                JSONArray array = new JSONArray(requestContent);
                for (int i = 0; i < array.length(); i++) {
                    adPlanItem = array.getJSONObject(i);
                    // A JSONException from one AdOption constructor is logged and skips only that
                    // element, so one bad entry does not fail the list. An element that is not an
                    // object throws from getJSONObject, outside this try, and aborts the whole
                    // parse.
                    try {
                        response.addOption(new AdOption(adPlanItem));
                    } catch (JSONException e) {
                        AppLogger.error(String.format("AdOption %s skipped: %s", adPlanItem.toString(), e.getMessage()));
                    }
                }
                response.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Plans:" + e.getMessage());
                e.printStackTrace();
                response.setSuccess(false);
            }
        }
        return response;
    }

    @Override
    public Object parse(String requestContent) {
        return parseAdOptions(requestContent);
    }
}
