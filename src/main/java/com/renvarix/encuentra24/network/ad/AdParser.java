/*
 * Turns a JSON response body into an AdResult. A "status" of "error" yields a failed result
 * carrying the raw "errors" value. Any other body is handed whole to the Ad constructor and marked
 * successful.
 */
package com.renvarix.encuentra24.network.ad;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdParser extends ResponseParser {

    @Override
    public Object parseResponse(final String response) {
        return parseAd(response);
    }

    /**
     * A null response returns a result whose success flag is never set here. Malformed JSON, or an
     * exception from the Ad constructor, is caught and reported as failure.
     */
    public AdResult parseAd(final String response) {

        AdResult result = new AdResult();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                final String status = json.optString("status");

                if ("error".equals(status)) {
                    // show errors if any
                    final Object object = json.opt("errors");
                    result.setSuccess(false);
                    result.setErrors(object);
                }  else {
                    result.setAd(new Ad(json));
                    result.setSuccess(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }
}
