/*
 * Converts the user-email reply into a UserEmailResult. With status "error", the result fails and
 * keeps the errors; with status "ok", the "data" object is wrapped in a UserEmail.
 */
package com.renvarix.encuentra24.api.useremail;

import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class UserEmailParser extends ResponseParser {

    @Override
    public Object parse(String data) {
        return parseUserEmail(data);
    }

    public UserEmailResult parseUserEmail(final String data) {
        UserEmailResult result = new UserEmailResult();
        // A null body returns the result unchanged.
        if (data != null) {
            try {
                JSONObject res = new JSONObject(data);
                String status = res.optString("status");
                if ("error".equals(status)) {
                    result.setSuccess(false);
                    final Object errors = res.opt("errors");
                    result.setErrors(errors);
                } else if ("ok".equals(status)) {
                    result.setSuccess(true);
                    // getJSONObject throws when "data" is missing or is not an object, which sends
                    // the result to the catch as a failure.
                    JSONObject dataJson = res.getJSONObject("data");
                    UserEmail email = new UserEmail(dataJson);
                    result.setEmail(email);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.setSuccess(false);
            }
        }
        return result;
    }
}
