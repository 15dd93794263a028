/*
 * Interprets the reply to a phone deletion: a body holding just a JSON empty string counts as
 * success, and a JSON object with status "error" counts as failure with the server's errors
 * attached.
 */
package com.renvarix.encuentra24.net.api.userphone.delete;

import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserPhoneParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return parseDeleteResponse(response);
    }

    public ServiceResponse parseDeleteResponse(String response) {
        ServiceResponse resp = new ServiceResponse();
        // The literal is two double-quote characters, the JSON encoding of an empty string, so a
        // truly empty body does not match and goes to the JSON branch instead.
        if ("\"\"".equals(response)) {
            resp.setSuccess(true);
        } else {
            try {
                JSONObject json = new JSONObject(response);
                String status = json.optString("status");

                if ("error".equals(status)) {
                    resp.setSuccess(false);
                    resp.setErrors(json.opt("errors"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }
}
