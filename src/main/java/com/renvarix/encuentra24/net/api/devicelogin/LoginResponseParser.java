/*
 * Turns a device-login JSON body into a LoginResponse by copying the status and, only for the
 * status "true", the user id.
 */
package com.renvarix.encuentra24.net.api.devicelogin;

import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class LoginResponseParser extends ResponseParser {
    /**
     * Parse the response received from the server
     */
    @Override
    public Object parse(String response) {
        return parseLogin(response);
    }

    public LoginResponse parseLogin(String response) {
        LoginResponse resp = new LoginResponse();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                resp.setStatus(json.optString("status"));
                // optString yields an empty string for a missing key, so getStatus is never null
                // here; a body like {"status":"false"} still parses, just with no user id.
                if (resp.getStatus().equals("true")) {
                    resp.setUserId(json.optString("userid"));
                }
                // Success means the JSON parsed, not that the login was accepted, so callers must
                // also check the status. A null response skips all of this and is returned without
                // setSuccess being called.
                resp.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
                resp.setSuccess(false);
            }
        }
        return resp;
    }
}
