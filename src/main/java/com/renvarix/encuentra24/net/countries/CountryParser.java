/*
 * Turns the countries endpoint's body into a CountryResponse by building a Country from each array
 * element and collecting it, then marking the response successful once the whole array has been
 * walked; a null body returns the response as constructed.
 */
package com.renvarix.encuentra24.net.countries;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser extends ResponseParser {

    /**
     * Expects a top-level JSON array of countries. A country whose constructor throws is logged
     * and skipped.
     */
    public CountryResponse parse(String response) {
        CountryResponse result = new CountryResponse();

        if (response != null) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject sits outside the inner try, so a non-object element ends the
                    // whole parse in the outer catch with success false, though countries added
                    // before it stay in the result.
                    JSONObject obj = array.getJSONObject(i);
                    try {
                        result.addCountry(new Country(obj));
                    } catch (JSONException | NumberFormatException e) {
                        AppLogger.error(String.format("Country %s skipped: %s", obj.toString(), e.getMessage()));
                    }
                }
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing countries:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
