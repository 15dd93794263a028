/*
 * Builds an AdFieldsetResult from a JSON array, creating one AdField per element, and
 * parseResponse just forwards to parse. A bad single field is dropped, but a bad array fails the
 * whole result.
 */
package com.renvarix.encuentra24.api.adfieldset;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFieldsetParser extends ResponseParser {

    @Override
    public Object parseResponse(String responseText) {
        return parse(responseText);
    }

    public AdFieldsetResult parse(String responseText) {
        AdFieldsetResult res = new AdFieldsetResult();

        if (responseText != null) {
            try {
                JSONArray array = new JSONArray(responseText);

                for (int f = 0; f < array.length(); f++) {
                    // getJSONObject sits outside the inner try, so a non-object element ends the
                    // whole parse in the outer catch with success false.
                    JSONObject obj = array.getJSONObject(f);

                    try {
                        AdField af = new AdField(obj);
                        res.addField(af);
                    } catch (JSONException e) {
                        AppLogger.error(String.format("Field %s skipped: %s", obj.toString(), e.getMessage()));
                    }
                }

                // Reached even when every field was skipped, so success with an empty list is
                // possible. Null text never calls setSuccess.
                res.setSuccess(true);

            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                res.setSuccess(false);
            }
        }

        return res;
    }
}
