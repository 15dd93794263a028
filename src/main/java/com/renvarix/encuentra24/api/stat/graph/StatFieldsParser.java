/*
 * Reads the "fields" object of a stat-fields response and builds one StatField per entry on a
 * StatFieldsResult. A response whose "status" is "error" is stored as a failure with its raw
 * "errors". A missing "fields" object, or any other exception outside the per-field step, fails
 * the whole result.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StatFieldsParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return parseFields(response);
    }


    public StatFieldsResult parseFields(String response){
        StatFieldsResult result = new StatFieldsResult();
        if (response != null){
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("status") && json.getString("status").equals("error")){
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                }
                else{
                    // getJSONObject throws if "fields" is absent or is not an object, and the
                    // outer catch turns that into a failure.
                    JSONObject fieldsAux = json.getJSONObject("fields");
                    Iterator<String> iterator = fieldsAux.keys();

                    //iterate over the fields
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        // Each entry key is passed to StatField together with its object.
                        JSONObject field = fieldsAux.optJSONObject(key);
                        // The try is per field, so a JSONException from one field is logged and
                        // skips only that field, while the loop goes on.
                        try {
                            result.addField(new StatField(field,key));
                        }
                        catch (JSONException e){
                            AppLogger.error(String.format("Field %s skipped: %s",field.toString(), e.getMessage()));
                        }
                    }

                    // Success is set even if every field was skipped.
                    result.setSuccess(true);
                }

            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }
}
