/*
 * Reduces a status-only answer to success or failure with the server's errors; CachedCallService
 * reaches parse through ResponseParser.parseResponse.
 */
package com.renvarix.encuentra24.net.api.flag;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * For answers that carry only a status: any JSON value is success, except an object with
 * "status":"error", whose "errors" are kept.
 */
public class FlagAdResponseParser extends ResponseParser {

    public ServiceResponse parse(String response) {
        ServiceResponse result = new ServiceResponse();

        // A null body returns a response with success left at its default false and no errors.
        if (response != null) {
            try {
                Object json = new JSONTokener(response).nextValue();
                // Success needs no particular content: true, [] or {"status":"ok"} all count, and
                // only the exact string error under status fails.
                if (json instanceof JSONObject && "error".equals(((JSONObject) json).optString("status"))) {
                    result.setSuccess(false);
                    result.setErrors(((JSONObject) json).opt("errors"));
                } else {
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                // Text that cannot be read as JSON lands here: logged, marked failure, no errors
                // kept.
                AppLogger.error("Error while parsing:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
