/*
 * Reads the server reply to an ad deletion. A body that is exactly an empty JSON string counts as
 * success, and a JSON object with status error yields a failure with its errors attached.
 */
package com.renvarix.encuentra24.deletead;

import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONObject;

public class DeleteAdParser extends ResponseParser {
    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public ServiceResponse parse(String jsonResponse){
        ServiceResponse removeAdResponse = new ServiceResponse();

        // A null body, or a JSON object whose status is not error, leaves the success flag
        // untouched.
        if (jsonResponse != null) {
            try {
                if ("\"\"".equals(jsonResponse)) {
                    removeAdResponse.setSuccess(true);
                } else {
                    JSONObject json = new JSONObject(jsonResponse);
                    if("error".equals(json.optString("status"))) {
                        removeAdResponse.setSuccess(false);
                        Object jsonErrors = json.opt("errors");
                        removeAdResponse.setErrors(jsonErrors);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                removeAdResponse.setSuccess(false);
            }
        }


        return removeAdResponse;
    }
}
