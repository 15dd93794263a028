/*
 * Turns the URL info reply into a DeepLinkResponse: an error status keeps the server's errors and
 * marks failure, while any other object is wrapped in a DeepLink and marked successful. A null
 * body returns the response untouched, and invalid JSON or a throwing DeepLink constructor is
 * logged as failure.
 */
package com.renvarix.encuentra24.network.services.deeplink;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.DeepLink;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class DeepLinkParser extends ResponseParser {

    /**
     * The body is the deep link object itself ({"view": ..., "countryslug": ..., ...}); an object
     * with "status":"error" fails with its errors.
     */
    public DeepLinkResponse parse(String response) {
        DeepLinkResponse result = new DeepLinkResponse();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // optString never throws, so a body with no "status" key is read as a deep link.
                if ("error".equals(json.optString("status"))) {
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                } else {
                    result.setDeepLink(new DeepLink(json));
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing deep link:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
