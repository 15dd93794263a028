/*
 * Parses the fieldset response used when posting an ad into an AdResult. It builds an Ad from the
 * whole JSON only when the body has a "fieldset" key, and reports "error" status bodies as
 * failures carrying their errors.
 */
package com.renvarix.encuentra24.network.ad.post;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdFieldsetParser extends ResponseParser {

    @Override
    public Object parseResponse(final String response) {
        return parseFieldset(response);
    }

    public AdResult parseFieldset(final String response) {

        AdResult result = new AdResult();
        // Preset to failure, so a null response, or a non-error body without "fieldset", comes
        // back as failure with no ad.
        result.setSuccess(false);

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
                    // For example, {"status":"ok"} with no "fieldset" key yields failure with
                    // errors left unset.
                    if( json.has("fieldset")){
                        result.setAd(new Ad(json));
                        result.setSuccess(true);
                    }
                }

            } catch (Exception e) {
                // Malformed JSON or an exception from the Ad constructor is logged and turned into
                // failure.
                AppLogger.error("Error while parsing tree drop down:" +e.getMessage());
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }

}
