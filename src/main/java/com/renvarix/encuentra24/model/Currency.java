/*
 * Builds one currency from JSON: an id, a float rate, and a name passed through
 * GenericUtils.fromHtml and converted to a String.
 */
package com.renvarix.encuentra24.model;

import com.renvarix.encuentra24.utils.GenericUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency {
    private String id;
    private Float rate;
    private String name;


    public Currency(JSONObject jObject) throws JSONException {
        this.id = jObject.getString("id");
        // A rate that Float.valueOf rejects falls back to 1, while a missing rate key still throws
        // JSONException.
        try {
            this.rate = Float.valueOf(jObject.getString("rate"));
        } catch (NumberFormatException e) {
            this.rate = 1f;
        }
        this.name = GenericUtils.fromHtml(jObject.getString("name")).toString();
    }

    public String getId() {
        return this.id;
    }

    public Float getRate() {
        return this.rate;
    }

    public String getName() {
        return this.name;
    }
}
