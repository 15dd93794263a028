/*
 * Reads a single-phone API reply into a UserPhoneResponse: a status of "error" copies the server's
 * errors and fails, while any other status builds a UserPhone from the "data" object.
 */
package com.renvarix.encuentra24.net.api.userphone;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class UserPhoneParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return parseUserPhone(response);
    }

    public UserPhoneResponse parseUserPhone(String response) {
        UserPhoneResponse resp = new UserPhoneResponse();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                String status = json.optString("status");

                // Only the exact string "error" counts as failure; a missing status gives an empty
                // string and takes the data path.
                if ("error".equals(status)) {
                    resp.setSuccess(false);
                    resp.setErrors(json.opt("errors"));
                } else {
                    // A body without a "data" object throws here, so the catch marks the response
                    // failed with no phone set.
                    JSONObject responseEntityJsonObject = json.getJSONObject("data");
                    UserPhone phone = new UserPhone(responseEntityJsonObject);
                    resp.setPhone(phone);
                    resp.setSuccess(true);
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing UserPhoneList Option:" + e.getMessage());
                e.printStackTrace();
                resp.setSuccess(false);
            }
        }
        return resp;
    }
}
