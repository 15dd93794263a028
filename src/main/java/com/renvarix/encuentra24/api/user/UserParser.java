/*
 * Parses a user response. A "status" of "error" becomes a failure with its raw "errors", and
 * anything else builds a User from the whole JSON object. Any exception, including bad JSON or a
 * failure inside the User constructor, gives a failed result with no user.
 */
package com.renvarix.encuentra24.api.user;

import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class UserParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return this.parseUser(response);
    }

    public UserResult parseUser(String response){
        UserResult result = new UserResult();
        if(response != null){
            try {
                JSONObject json = new JSONObject(response);
                // optString gives "" when "status" is absent, so a missing status is treated as
                // success.
                String status = json.optString("status");
                if("error".equals(status)){
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                }
                else{
                    User user = new User(json);
                    result.setUser(user);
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
