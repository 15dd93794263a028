/*
 * Parses the single JSON object returned by the ad pay call into an AdPay stored in an
 * AdPayResponse.
 */
package com.renvarix.encuentra24.api.adpay;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdPay;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class AdPayParser extends ResponseParser {

    public AdPayParser() {
        super();
    }

    public AdPayResponse parseAdPay(String requestContent) {
        AdPayResponse response = new AdPayResponse();

        // Null content returns the empty response without setting success. Any exception, from
        // invalid JSON or from the AdPay constructor, is logged and marks the response
        // unsuccessful, with adPay left null.
        if (requestContent != null) {
            try {
                JSONObject json = new JSONObject(requestContent);

                response.setAdPay(new AdPay(json));
                response.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad pay:" + e.getMessage());
                e.printStackTrace();
                response.setSuccess(false);
            }
        }

        return response;
    }

    @Override
    public Object parse(String requestContent) {
        return parseAdPay(requestContent);
    }
}
