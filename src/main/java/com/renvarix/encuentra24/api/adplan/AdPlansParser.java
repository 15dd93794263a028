/*
 * Parses the ad plan reply, a JSON array of objects, into an AdPlanResponse. Each element becomes
 * an AdPlan, and AdPlanResponse.addPlan then drops the disabled ones.
 */
package com.renvarix.encuentra24.api.adplan;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPlansParser extends ResponseParser {

    public AdPlansParser() {
        super();
    }

    public AdPlanResponse parseAdPlans(String requestContent) {
        AdPlanResponse response = new AdPlanResponse();
        // Null content returns an empty response without setting success.
        if (requestContent != null) {
            try {
                JSONObject adPlanItem;
                JSONArray array = new JSONArray(requestContent);
                // Any element that fails to build stops the loop and marks the response
                // unsuccessful. The plans added before that element are kept.
                for (int i = 0; i < array.length(); i++) {
                    adPlanItem = array.getJSONObject(i);
                    response.addPlan(new AdPlan(adPlanItem));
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
        return parseAdPlans(requestContent);
    }
}
