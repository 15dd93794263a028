/*
 * Parses a certification form answer into an InspectionResponse holding one InspectValuateField
 * per key of the "fields" object. Subclasses hook in through newResponse, to supply their own
 * response type, and readMore, to read keys beside the fields. parse always calls newResponse
 * first, and calls readMore only after every field has been read from an answer that is not an
 * error.
 */
package com.renvarix.encuentra24.net.ad.inspection;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.InspectValuateField;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Parses a certification form: {"fields": {"<name>": InspectValuateField, ...}} or an error object.
 */
public class InspectionParser extends ResponseParser {

    public InspectionResponse parse(String response) {
        InspectionResponse result = newResponse();

        // A null body returns the fresh response with nothing set on it.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // An error answer passes its "errors" value through and never reads the fields.
                if ("error".equals(json.optString("status"))) {
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                } else {
                    // A missing "fields" fails the whole result; a bad field is skipped.
                    JSONObject fields = json.getJSONObject("fields");
                    Iterator<String> it = fields.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // A value that is not an object reaches InspectValuateField as null.
                        JSONObject aux = fields.optJSONObject(key);
                        try {
                            result.addField(new InspectValuateField(aux, key));
                        } catch (JSONException e) {
                            AppLogger.error(String.format("Field %s skipped: %s", key, e.getMessage()));
                        }
                    }
                    readMore(json, result);
                    // Success is set last, so an exception from readMore leaves the response
                    // unsuccessful even though the fields already added stay in it.
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing certification form:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }

    protected InspectionResponse newResponse() {
        return new InspectionResponse();
    }

    /**
     * Reads what a subclass's answer holds beside the fields.
     */
    protected void readMore(JSONObject json, InspectionResponse result) throws JSONException {
    }
}
