/*
 * Reads a repost status response into an AdRepostStatus. A "cost" key means success with that
 * cost. Otherwise a non-error status means success, with "inactive" clearing the active flag.
 * Anything else is failure with the raw errors.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdRepostStatusParser extends ResponseParser {

    @Override
    public Object parseResponse(final String response) {
        return parseStatus(response);
    }

    public AdRepostStatus parseStatus(final String response) {

        AdRepostStatus result = new AdRepostStatus();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                // Preset so that only an explicit "inactive" status turns it off.
                result.setActive(true);

                // When a cost is present the status is never examined; for example,
                // {"cost":5,"status":"inactive"} gives success with active still true.
                if( json.has("cost") ){
                    result.setCost(json.getDouble("cost"));
                    result.setSuccess(true);
                } else {
                    // A body with neither cost nor status is treated like an "error" status and
                    // fails.
                    if (json.has("status") && !json.getString("status").equals("error")) {

                        if( json.getString("status").equals("inactive")){
                            result.setActive(false);
                        }

                        result.setSuccess(true);
                    } else {
                        // show errors if any
                        final Object object = json.opt("errors");
                        result.setSuccess(false);
                        result.setErrors(object);
                    }
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }

}
