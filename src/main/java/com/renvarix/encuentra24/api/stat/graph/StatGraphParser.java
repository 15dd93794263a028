/*
 * Turns the "data" array of a graph response into ChartStatsValue entries on a StatGraphResult. A
 * response whose "status" is "error" is stored as a failure with its raw "errors". Any exception
 * while reading the rows marks the result as failed, and values added before that exception stay
 * in the list.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.ChartStatsValue;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatGraphParser extends ResponseParser{

    @Override
    public Object parse(String response) {
        return this.parseValues(response);
    }

    public StatGraphResult parseValues(String response){
        StatGraphResult result = new StatGraphResult();
        if(response != null){
            try {
                JSONObject json = new JSONObject(response);
                if(json.has("status") && json.getString("status").equals("error")){
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                }
                else {
                    // getJSONArray throws when "data" is missing or is not an array, and the catch
                    // below turns that into a failure.
                    JSONArray records = json.getJSONArray("data");
                    if (records != null){
                        for (int i = 0; i < records.length(); i++) {
                            // Each row must itself be an array, as in {"data":[[...],[...]]}, and
                            // a row of another type throws and fails the whole parse.
                            JSONArray jsonObj = records.getJSONArray(i);
                            ChartStatsValue value = new ChartStatsValue(jsonObj);
                            result.addValue(value);
                        }
                    }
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
