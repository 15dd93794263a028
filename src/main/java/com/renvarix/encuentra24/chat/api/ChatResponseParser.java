/*
 * Turns a chat API answer body into a ChatResponse: the JSON "status" decides success, and the
 * "errors" value is passed through as it is.
 */
package com.renvarix.encuentra24.chat.api;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

/**
 * Reads {"status": str, "errors": ...}: any status but "error" is success.
 */
public class ChatResponseParser extends ResponseParser {

    public ChatResponse parse(String response) {
        ChatResponse result = new ChatResponse();

        // A null body returns the new ChatResponse with nothing set on it.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                result.setStatus(json.optString("status"));
                // optString gives "" for a missing status, so {} counts as success; only the exact
                // text "error" fails.
                result.setSuccess(!"error".equals(result.getStatus()));
                result.setErrors(json.opt("errors"));
            } catch (Exception e) {
                AppLogger.error("Error while parsing chat answer:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
