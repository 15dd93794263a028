/*
 * Interprets the reply to a delete: the literal body "" (a JSON empty string, quotes included)
 * counts as success, and a JSON object with status error marks failure and copies its errors. Any
 * other object, or a body that fails to parse, returns without success ever being set.
 */
package com.renvarix.encuentra24.api.useremail.delete;

import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEmailDeleteParser extends ResponseParser {

    @Override
    public Object parseResponse(String response) {
        return parse(response);
    }

    public ServiceResponse parse(String output) {
        ServiceResponse result = new ServiceResponse();

        if ("\"\"".equals(output)) { //the SUCCESS of DELETION
            result.setSuccess(true);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(output);
                if ("error".equals(jsonObject.optString("status"))) {
                    result.setSuccess(false);
                    result.setErrors(jsonObject.opt("errors"));
                }
            } catch (JSONException e) {
                // A parse failure is only printed, and the result is returned as it stands.
                e.printStackTrace();
            }
        }
        return result;
    }
}
