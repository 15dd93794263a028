/*
 * Parses a public profile body into a PublicProfileResponse, handing both the whole JSON object
 * and its nested "user" object to the UserPublicProfile constructor.
 */
package com.renvarix.encuentra24.net.api.publicprofile;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.UserPublicProfile;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class PublicProfileParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return parsePublicProfile(response);
    }

    public PublicProfileResponse parsePublicProfile(String response) {
        PublicProfileResponse resp = new PublicProfileResponse();
        // A null response skips parsing and returns a response with no profile and without
        // setSuccess being called.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // getJSONObject throws if "user" is missing or is not an object, which lands in
                // the catch and marks the response failed with no profile set.
                JSONObject result = json.getJSONObject("user");
                UserPublicProfile profile = new UserPublicProfile(json, result);
                resp.setProfile(profile);
                resp.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing PublicProfile:" + e.getMessage());
                e.printStackTrace();
                resp.setSuccess(false);
            }
        }


        return resp;
    }
}
