/*
 * Turns a model-menu response, a flat JSON object, into key/value pairs on a StatModelResult. A
 * response whose "status" is "error" is stored as a failure with its raw "errors". The literal
 * body "[]" counts as a successful empty list, and any other parse error counts as a failure.
 */
package com.renvarix.encuentra24.api.stat.model;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONObject;

public class StatModelParser extends ResponseParser {

    @Override
    public Object parse(String response) {
        return parseModels(response);
    }

    public StatModelResult parseModels(String response) {
        StatModelResult result = new StatModelResult();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if(json.has("status") && json.getString("status").equals("error")){
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                }
                else {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        // optString turns values that are not strings, such as numbers or nested
                        // objects, into their text form.
                        String value = json.optString(key);
                        // A pair is dropped only when both the key and the value are empty, so
                        // ("", "x") is kept.
                        if(!key.equals("") || !value.equals("")) {
                            result.addValue(new PossibleValues(key, value));
                        }
                    }
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                // The constructor throws on "[]" because it is not an object, so that body means
                // no models.
                if (response.equals("[]")){
                    result.setSuccess(true);
                }
                else{
                    AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                    e.printStackTrace();
                    result.setSuccess(false);
                }

            }
        }
        return result;
    }
}
