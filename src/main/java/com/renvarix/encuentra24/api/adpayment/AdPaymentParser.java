/*
 * Parses the ad payment reply, a JSON array of objects, into an AdPaymentResponse with one
 * AdPayment per element.
 */
package com.renvarix.encuentra24.api.adpayment;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.AdPayment;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPaymentParser extends ResponseParser {

    public AdPaymentParser() {
        super();
    }

    public AdPaymentResponse parseAdPayments(String requestContent) {
        AdPaymentResponse response = new AdPaymentResponse();

        // Null content returns an empty response without setting success here.
        if (requestContent != null) {
            try {
                JSONObject adPaymentItem;
                JSONArray array = new JSONArray(requestContent);
                // There is no catch for each element here. One element that fails to build aborts
                // the loop and marks the response unsuccessful, and the payments added before it
                // remain in the response.
                for (int i = 0; i < array.length(); i++) {
                    adPaymentItem = array.getJSONObject(i);
                    response.addPayment(new AdPayment(adPaymentItem));
                }
                response.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad payment:" + e.getMessage());
                e.printStackTrace();
                response.setSuccess(false);
            }
        }

        return response;
    }

    @Override
    public Object parse(String requestContent) {
        return parseAdPayments(requestContent);
    }
}
